// Stands in for the host program: plain Swing selectors and query builders over the repository.
package se.pelrabex.standin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;

public class StandInSelectors implements ContentSelectorFactory, QueryBuilderFactory {

    private static final String RICH_TEXT = "se.pelrabex.rich.text";
    private final StandInStore store;

    public StandInSelectors(StandInStore store) {
        this.store = store;
    }

    @Override
    public ContentSelector<MTQuery> createModelSelector(boolean multiple, MTQuery initialQuery) {
        return new CheckList(false, false, false, initialQuery);
    }

    @Override
    public ContentSelector<MTQuery> createSymbolSelector(boolean multiple, MTQuery initialQuery) {
        return new CheckList(true, false, false, initialQuery);
    }

    @Override
    public QueryBuilder createBuilder(boolean readOnly, boolean currentRevisionsOnly, QueryType... types) {
        return new CheckList(types.length > 0 && types[0] == QueryType.SYMBOL, readOnly, currentRevisionsOnly, null);
    }

    @Override
    public SingleSelector<MTModelHeader> createSingleModelSelector(MTQuery scope, boolean multiple, MTLanguage language) {
        List<MTModelHeader> items = scope == null ? List.copyOf(Repository.revisions(store.repository.models, false, false))
                : scope.models().execute().getHeaderIterator(MTModelHeader.class).stream().collect(Collectors.toList());
        return new Single<>(items, m -> m.getTitle(language));
    }

    @Override
    public SingleSelector<MTSymbolHeader> createSingleSymbolSelector(MTQuery scope, boolean multiple, MTLanguage language) {
        List<MTSymbolHeader> items = scope == null ? List.copyOf(Repository.revisions(store.repository.objects, false, false))
                : scope.symbols().execute().getHeaderIterator(MTSymbolHeader.class).stream().collect(Collectors.toList());
        return new Single<>(items, o -> o.getTitle(language));
    }

    @Override
    public SingleSelector<MTAttributeType> createSingleModelDescriptionSelector(boolean multiple, MTLanguage language) {
        return attributes(a -> a.models && RICH_TEXT.equals(a.dataType), language);
    }

    @Override
    public SingleSelector<MTAttributeType> createSingleObjectDescriptionSelector(boolean multiple, MTLanguage language) {
        return attributes(a -> !a.symbolTypes.isEmpty() && RICH_TEXT.equals(a.dataType), language);
    }

    @Override
    public SingleSelector<MTAttributeType> createSingleModelFieldSelector(boolean multiple, MTLanguage language) {
        return attributes(a -> a.models, language);
    }

    @Override
    public SingleSelector<MTAttributeType> createSingleObjectFieldSelector(boolean multiple, MTLanguage language) {
        return attributes(a -> !a.symbolTypes.isEmpty(), language);
    }

    private SingleSelector<MTAttributeType> attributes(Predicate<Repository.AttributeTypeDef> filter, MTLanguage language) {
        return new Single<>(store.repository.attributeTypes.stream().filter(filter).collect(Collectors.toList()),
                a -> a.getTitle(language));
    }

    @Override
    public SingleSelector<Document> createSingleDocumentSourceSelector(boolean multiple, MTLanguage language) {
        return new Single<>(List.copyOf(store.repository.documents),
                d -> Repository.DocumentDef.text(((Repository.DocumentDef) d).titles, language.getLocale().name()));
    }

    @Override
    public SingleSelector<MTList> createSingleCustomRelationForModelsSelector(boolean multiple, MTLanguage language) {
        return relations(true, language);
    }

    @Override
    public SingleSelector<MTList> createSingleCustomRelationForObjectSelector(boolean multiple, MTLanguage language) {
        return relations(false, language);
    }

    /** Relations on a model selection act on "selection@model"; all others act on objects. */
    private SingleSelector<MTList> relations(boolean forModels, MTLanguage language) {
        return new Single<>(store.findRelativeLists().stream()
                .filter(l -> "selection@model".equalsIgnoreCase(l.getActionObject()) == forModels)
                .collect(Collectors.toList()), l -> l.getTitle(language));
    }

    /** A list of items shown by title; a double-click is the final choice. */
    static class Single<T> implements SingleSelector<T> {
        private final JList<T> list;
        private final JScrollPane ui;
        private final List<ChangeListener> listeners = new ArrayList<>();
        private boolean chosen;

        Single(List<T> items, Function<T, String> title) {
            DefaultListModel<T> model = new DefaultListModel<>();
            items.forEach(model::addElement);
            list = new JList<>(model);
            list.setName("selectorList");
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                @SuppressWarnings("unchecked")
                public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
                    return super.getListCellRendererComponent(l, title.apply((T) value), index, selected, focus);
                }
            });
            list.addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    fire();
                }
            });
            list.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                        chosen = true;
                        fire();
                    }
                }
            });
            ui = new JScrollPane(list);
            ui.setPreferredSize(new Dimension(300, 250));
        }

        private void fire() {
            listeners.forEach(l -> l.stateChanged(new ChangeEvent(this)));
        }

        @Override
        public JComponent getSelectorUI() {
            return ui;
        }

        @Override
        public Optional<T> getSingleSelectedContent() {
            return Optional.ofNullable(list.getSelectedValue());
        }

        @Override
        public boolean isContentChosen() {
            return chosen;
        }

        @Override
        public boolean isContentSelected() {
            return !list.isSelectionEmpty();
        }

        @Override
        public void addChangeListener(ChangeListener listener) {
            listeners.add(listener);
        }
    }

    /**
     * Check boxes over the models or objects (their current revisions), a type and a revision
     * choice; the result is a query selecting the checked items of that type (none checked: all).
     */
    class CheckList extends JPanel implements ContentSelector<MTQuery>, QueryBuilder {
        private static final String[] REVISIONS = {"Current revisions", "Latest locked revisions", "Latest locked, else current revisions"};
        private final boolean symbols;
        private final List<? extends Repository.Revisioned> items;
        private final JComboBox<Object> type = new JComboBox<>();
        private final JComboBox<String> revisions = new JComboBox<>(REVISIONS);
        private final DefaultTableModel rows;
        private final List<ChangeListener> listeners = new ArrayList<>();
        private final List<Consumer<MTQuery>> queryListeners = new ArrayList<>();
        private Predicate<? super Object> alwaysSelected = o -> false;

        CheckList(boolean symbols, boolean readOnly, boolean currentRevisionsOnly, MTQuery initial) {
            super(new BorderLayout());
            this.symbols = symbols;
            this.items = symbols ? Repository.revisions(store.repository.objects, false, false)
                    : Repository.revisions(store.repository.models, false, false);
            type.addItem("All types");
            (symbols ? store.repository.symbolTypes : store.repository.modelTypes).forEach(type::addItem);
            rows = new DefaultTableModel(new Object[]{"", symbols ? "Object" : "Model", "Type"}, 0) {
                @Override
                public Class<?> getColumnClass(int column) {
                    return column == 0 ? Boolean.class : String.class;
                }

                @Override
                public boolean isCellEditable(int row, int column) {
                    return column == 0 && !readOnly && !always(items.get(row));
                }
            };
            MTLanguage language = store.getCurrentLanguage();
            items.forEach(r -> rows.addRow(new Object[]{false, r.getTitle(language), typeName(r.type)}));
            JTable table = new JTable(rows);
            table.setName("selectorTable");
            table.getColumnModel().getColumn(0).setMaxWidth(30);
            JScrollPane scroll = new JScrollPane(table);
            scroll.setPreferredSize(new Dimension(420, 260));
            JPanel top = new JPanel();
            top.add(type);
            if (!currentRevisionsOnly) {
                top.add(revisions);
            }
            add(top, BorderLayout.NORTH);
            add(scroll, BorderLayout.CENTER);
            add(new JLabel("Nothing checked selects all of the type."), BorderLayout.SOUTH);
            type.setEnabled(!readOnly);
            revisions.setEnabled(!readOnly);
            setQuery(initial);
            rows.addTableModelListener(e -> fire());
            type.addActionListener(e -> fire());
            revisions.addActionListener(e -> fire());
        }

        private String typeName(String id) {
            for (int i = 1; i < type.getItemCount(); i++) {
                if (((Repository.TypeDef) type.getItemAt(i)).id.equals(id)) {
                    return type.getItemAt(i).toString();
                }
            }
            return id;
        }

        private boolean always(Repository.Revisioned item) {
            // any revision of the item may be the one the predicate knows
            List<? extends Repository.Revisioned> all = symbols ? store.repository.objects : store.repository.models;
            return all.stream().filter(r -> r.uuid.equals(item.uuid)).anyMatch(alwaysSelected);
        }

        private void fire() {
            listeners.forEach(l -> l.stateChanged(new ChangeEvent(this)));
            MTQuery query = getQuery();
            queryListeners.forEach(l -> l.accept(query));
        }

        @Override
        public JComponent getSelectorUI() {
            return this;
        }

        @Override
        public JComponent getBuilderUI() {
            return this;
        }

        @Override
        public MTQuery getSelectedContent() {
            return getQuery();
        }

        @Override
        public MTQuery getQuery() {
            StandInQuery<?> query = symbols ? new StandInQuery.Symbols(store) : new StandInQuery.Models(store);
            query.locked = revisions.getSelectedIndex() > 0;
            query.includeInitial = revisions.getSelectedIndex() == 2;
            if (type.getSelectedItem() instanceof Repository.TypeDef t) {
                query.types.add(t.id);
            }
            for (int row = 0; row < items.size(); row++) {
                if (Boolean.TRUE.equals(rows.getValueAt(row, 0))) {
                    query.uuids.add(items.get(row).uuid);
                }
            }
            return query;
        }

        /** Takes the revision choice, type and selected items of a stand-in query. */
        @Override
        public void setQuery(MTQuery query) {
            if (!(query instanceof StandInQuery<?> q)) {
                return;
            }
            revisions.setSelectedIndex(!q.locked ? 0 : q.includeInitial ? 2 : 1);
            type.setSelectedIndex(0);
            for (int i = 1; i < type.getItemCount(); i++) {
                if (q.types.contains(((Repository.TypeDef) type.getItemAt(i)).id)) {
                    type.setSelectedIndex(i);
                }
            }
            List<? extends Repository.Revisioned> all = symbols ? store.repository.objects : store.repository.models;
            Set<String> selected = all.stream().filter(r -> q.uuids.contains(r.uuid) || q.ids.contains(r.id))
                    .map(r -> r.uuid).collect(Collectors.toSet());
            for (int row = 0; row < items.size(); row++) {
                rows.setValueAt(selected.contains(items.get(row).uuid), row, 0);
            }
        }

        @Override
        public void setAlwaysSelected(Predicate<? super Object> alwaysSelected) {
            this.alwaysSelected = alwaysSelected;
            for (int row = 0; row < items.size(); row++) {
                if (always(items.get(row))) {
                    rows.setValueAt(true, row, 0);
                }
            }
        }

        @Override
        public void addChangeListener(ChangeListener listener) {
            listeners.add(listener);
        }

        @Override
        public void addChangeListener(Consumer<MTQuery> listener) {
            queryListeners.add(listener);
        }

        @Override
        public void dispose() {
            listeners.clear();
            queryListeners.clear();
        }
    }
}
