/*
 * Editor panel that lists every repository language in a table, where the user ticks the languages
 * the layout includes and picks which included one is the default. Edits stay in
 * LanguagesTableModel until saveData writes them into the layout and then passes the layout's
 * resulting values to the two callbacks. The table model keeps at least one language included,
 * holds a single default and only lets an included language become the default.
 */
package se.pelrabex.pages.editor.widgets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.editor.SavableDtoLayout;
import se.pelrabex.pages.helpers.CheckBoxCellRenderer;

public class LanguageChooser extends JPanel implements SavableDtoLayout {

    private final LanguagesTableModel tableModel;
    private final Layout layout;
    private final Consumer<Set<LanguageDto>> onIncludedLanguagesChanged;
    private final Consumer<LanguageDto> onDefaultLanguageChanged;

    public LanguageChooser(Set<LanguageDto> allLanguagesInRepository,
                           Layout layout,
                           Consumer<Set<LanguageDto>> onIncludedLanguagesChanged,
                           Consumer<LanguageDto> onDefaultLanguageChanged) {
        // Working copy, so ticks that have not been saved never touch the layout's own collection.
        Set<LanguageDto> selectedLanguages = new HashSet<>(layout.getIncludedLanguages());
        LanguageDto defaultLanguage = getDefaultLanguage(layout.getDefaultLocale(), layout.getIncludedLanguages());

        this.layout = layout;
        this.onIncludedLanguagesChanged = onIncludedLanguagesChanged;
        this.onDefaultLanguageChanged = onDefaultLanguageChanged;
        JScrollPane scrollPane = new JScrollPane();
        JTable table = new JTable();
        this.tableModel = new LanguagesTableModel(allLanguagesInRepository, selectedLanguages, defaultLanguage);

        table.setModel(this.tableModel);
        table.setDefaultRenderer(Boolean.class, new CheckBoxCellRenderer());


        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        scrollPane.setViewportView(table);

        setLayout(new MigLayout("insets 0, width 300::, fillx"));
        add(scrollPane);
    }

    /**
     * Picks the included language whose locale is the same instance as the layout's default
     * locale, and falls back to the first one the collection yields. An empty collection makes
     * iterator().next() throw NoSuchElementException.
     */
    private LanguageDto getDefaultLanguage(RestLocale locale, Collection<LanguageDto> possibleLanguages) {
        LanguageDto randomLanguage = possibleLanguages.iterator().next();
        return possibleLanguages.stream()
                .filter((d) -> d.getLocale() == locale)
                .findAny()
                .orElse(randomLanguage);
    }

    /**
     * The included set is applied before the default locale, and the callbacks receive the
     * layout's values after the update rather than the table's.
     */
    @Override
    public void saveData() {
        layout.setIncludedLanguagesAndUpdate(tableModel.getSelectedLanguages());
        layout.setDefaultLocale(tableModel.getDefaultLanguage().getLocale());
        onIncludedLanguagesChanged.accept(layout.getIncludedLanguages());
        onDefaultLanguageChanged.accept(layout.getDefaultLanguage());
    }

    /**
     * Rows are all repository languages sorted by title; column 0 holds the title, 1 the include
     * tick and 2 the default tick.
     */
    private static class LanguagesTableModel extends AbstractTableModel {

        private static final ResourceBundle BUNDLE = ResourceBundle.getBundle( "/resources/UITranslations");

        private final List<LanguageDto> allLanguagesInRepository;
        private final Set<LanguageDto> selectedLanguages = new HashSet<>();
        private LanguageDto defaultLanguage;

        public LanguagesTableModel(Collection<LanguageDto> allLanguagesInRepository,
                                   Collection<LanguageDto> selectedLanguages,
                                   LanguageDto defaultLanguage) {
            this.allLanguagesInRepository = new ArrayList<>(allLanguagesInRepository);
            this.allLanguagesInRepository.sort(Comparator.comparing(LanguageDto::getTitle));
            this.selectedLanguages.addAll(selectedLanguages);
            this.defaultLanguage = defaultLanguage;
        }

        /**
         * Returns the live set rather than a copy, so saveData hands the model's own set to the
         * layout.
         */
        public Set<LanguageDto> getSelectedLanguages() {
            return selectedLanguages;
        }

        public LanguageDto getDefaultLanguage() {
            return defaultLanguage;
        }

        @Override
        public int getRowCount() {
            return allLanguagesInRepository.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            return switch (column) {
                case 0 -> BUNDLE.getString("PagesService.editor.labelLanguage");
                case 1 -> BUNDLE.getString("PagesService.editor.labelIncludeLanguage");
                case 2 -> BUNDLE.getString("PagesService.editor.labelDefaultLanguage");
                default -> " ";
            };
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return switch (columnIndex) {
                case 0 -> String.class;
                case 1, 2 -> Boolean.class;
                default -> null;
            };
        }

        /**
         * The default row's include box is locked so the default cannot be dropped, and only
         * included rows can become the default; the default is compared by reference.
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            LanguageDto language = allLanguagesInRepository.get(rowIndex);
            return switch (columnIndex) {
                case 1 -> language != defaultLanguage;
                case 2 -> selectedLanguages.contains(language);
                default -> false;
            };
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            LanguageDto language = allLanguagesInRepository.get(rowIndex);
            return switch (columnIndex) {
                case 0 -> language.getTitle();
                case 1 -> selectedLanguages.contains(language);
                case 2 -> language == defaultLanguage;
                default -> null;
            };
        }

        /**
         * Include ticks are always added, but an untick is ignored when only one language is left.
         * A default untick is ignored as well, since only true moves the default. The edited row
         * is refreshed either way, so a refused change reverts on screen.
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            LanguageDto language = allLanguagesInRepository.get(rowIndex);
            switch (columnIndex) {
                case 1 -> {
                    if ((boolean) aValue) {
                        selectedLanguages.add(language);
                    } else {
                        if (selectedLanguages.size() > 1) {
                            selectedLanguages.remove(language);
                        }
                    }
                }
                case 2 -> {
                    if ((boolean) aValue) {
                        // The old default's row is redrawn so its tick clears; if the old default
                        // is not in the list, indexOf gives -1 and nothing is redrawn.
                        int previousRow = allLanguagesInRepository.indexOf(defaultLanguage);
                        defaultLanguage = language;
                        if (previousRow >= 0) {
                            fireTableRowsUpdated(previousRow, previousRow);
                        }
                    }
                }
            }
            fireTableRowsUpdated(rowIndex, rowIndex);
        }
    }
}
