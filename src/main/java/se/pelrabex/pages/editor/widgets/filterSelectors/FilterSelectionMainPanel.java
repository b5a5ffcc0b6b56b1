/*
 * Lists the filters of one layout type as ordered rows and lets the user select, reorder, add,
 * edit and remove them. The shared filterDtos list is the source of truth: each change edits the
 * list and then calls updateFiltersView, which renumbers priorities, sorts the list and rebuilds
 * the rows. selectedFilter and selectedIndex track the highlighted row. Adding or editing opens a
 * selector popup; on confirm, a background worker runs and serializes the chosen query, and
 * addOrEditFilter writes the result back on the event thread.
 */
package se.pelrabex.pages.editor.widgets.filterSelectors;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.util.Pair;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingWorker;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.miginfocom.swing.MigLayout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.pages.dto.layout.FilterDto;
import se.pelrabex.pages.editor.ModelObjectLayout.LayoutType;
import se.pelrabex.pages.editor.widgets.VerticalScrollableJPanel;
import se.pelrabex.pages.helpers.UIHelper;

public class FilterSelectionMainPanel extends JPanel {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");
    private final JPanel pnlFields;
    private final JScrollPane scrollPane;
    private final List<FilterDto> filterDtos;
    private final MTStore store;
    private final LayoutType layoutType;
    private final ContentSelectorFactory contentSelectorFactory;
    private final Runnable loadFilters;
    private final Consumer<FilterDto> removeFilter;
    private FilterLayout selectedFilter;
    /**
     * A row position in pnlFields, not a position in filterDtos. The value -1 means no selection,
     * and addOrEditFilter reads -1 as a request to create a new filter.
     */
    private int selectedIndex = -1;
    /**
     * Set by the popup's confirm handler and read later by addOrEditFilter when the worker
     * finishes, so the typed name survives the background step.
     */
    private String editingFilterTitle = "";
    private final Function<LayoutType, Long> getCurrentFilterId;

    public FilterSelectionMainPanel(List<FilterDto> filterDtos,
                                    ContentSelectorFactory contentSelectorFactory,
                                    MTStore store,
                                    LayoutType layoutType,
                                    Runnable loadFilters,
                                    Consumer<FilterDto> removeFilter,
                                    Function<LayoutType, Long> getCurrentFilterId) {
        this.filterDtos = filterDtos;
        this.contentSelectorFactory = contentSelectorFactory;
        this.store = store;
        this.layoutType = layoutType;
        this.loadFilters = loadFilters;
        this.removeFilter = removeFilter;
        this.getCurrentFilterId = getCurrentFilterId;
        setLayout(new MigLayout("fill", "[grow]", "[]"));
        pnlFields = new VerticalScrollableJPanel();
        pnlFields.setLayout(new MigLayout("insets 2", "[grow]", ""));
        scrollPane = new JScrollPane();
        scrollPane.setViewportView(pnlFields);
        scrollPane.setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        add(scrollPane, "height 100%,width 100%");
        updateFiltersView(-1);
        setVisible(true);
    }

    /**
     * Moves a filter to list position order, rebuilds the rows and selects the moved row. Negative
     * positions are ignored, and so are filters whose priority is Integer.MAX_VALUE. Because the
     * filter is removed first, order counts positions in the list without it: moving A in [A, B,
     * C] to position 2 gives [B, C, A].
     */
    private void changeOrderOfFilterLayout(FilterDto filterDto, int order) {
        if (order < 0 || filterDto.getPriority() == Integer.MAX_VALUE) return;
        removeFilterLayout(filterDto);
        filterDtos.add(order, filterDto);
        // The rebuild finds the moved row by its id so the row can be highlighted.
        FilterLayout movedFilter = updateFiltersView(filterDto.getId());
        filterSelected(movedFilter);
    }

    private void removeFilterLayout(FilterDto filterDto) {
        filterDtos.remove(filterDto);
        revalidate();
        repaint();
    }

    void removeSelectedFilter() {
        // There is nothing to remove without a selection, and a default filter is never removed.
        if (selectedFilter == null || selectedFilter.getFilterDto().isDefault()) return;
        Object[] options = {BUNDLE.getString("PagesService.editor.btnYes"), BUNDLE.getString("PagesService.editor.btnNo")};
        // The dialog opens with No preselected. Only the first option, Yes, maps to YES_OPTION.
        int confirmation = JOptionPane.showOptionDialog(this, BUNDLE.getString("PagesService.editor.msgFilterRemoveConfirmation"),
                BUNDLE.getString("PagesService.editor.msgFilterRemoveConfirmationTitle"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[1]);
        if (confirmation == JOptionPane.YES_OPTION) {
            // selectedFilter still points to the old row after the rebuild, so its dto is still
            // available to the removeFilter callback below.
            removeFilterLayout(selectedFilter.getFilterDto());
            updateFiltersView(-1);
            loadFilters.run();
            removeFilter.accept(selectedFilter.getFilterDto());
            selectedFilter = null;
            selectedIndex = -1;
        }
    }

    /**
     * Rebuilds the rows from filterDtos. It returns the row whose filter id equals selectedFilterId,
     * or null if none does.
     */
    private FilterLayout updateFiltersView(long selectedFilterId) {
        pnlFields.removeAll();
        FilterLayout selectedLayout = null;
        for(int i = 0; i < this.filterDtos.size(); i++) {
            FilterDto filterDto = filterDtos.get(i);
            // Sets each priority to its list position plus one, so [X, Y] gets 1 and 2. Entries at
            // Integer.MAX_VALUE keep that value.
            if (filterDto.getPriority() != Integer.MAX_VALUE) filterDto.setPriority(i+1);
        }
        // Collections.sort is stable, so entries at Integer.MAX_VALUE keep their relative order
        // and end up last. For example, [A(MAX), B, C] becomes B=2 and C=3 and sorts to [B, C, A].
        Collections.sort(filterDtos, Comparator.comparing(FilterDto::getPriority));
        for(int i = 0; i < this.filterDtos.size(); i++)  {
            FilterDto filterDto = this.filterDtos.get(i);
            // A default filter gets no row, so a row position can differ from the filter's list
            // position.
            if(!filterDto.isDefault()) {
                FilterLayout filterLayout = new FilterLayout(filterDto, this::changeOrderOfFilterLayout, this::filterSelected,
                        this::editFilter);
                if (filterDto.getId() == selectedFilterId) selectedLayout = filterLayout;
                pnlFields.add(filterLayout, "height 30!,growx,span,wrap");
            }
        }
        revalidate();
        repaint();
        return selectedLayout;
    }

    /**
     * Clears every row's highlight, records the index of the given row, and highlights that row
     * unless it is null or default. With null, no row matches, so selectedIndex keeps its old
     * value; for this reason addNewFilter sets it to -1 first.
     */
    private void filterSelected(FilterLayout filterLayout) {
        selectedFilter = filterLayout;
        for (int i = 0; i < pnlFields.getComponents().length; i++) {
            // The cast holds because updateFiltersView adds only FilterLayout rows to pnlFields.
            FilterLayout component = (FilterLayout) pnlFields.getComponent(i);
            component.setBackground(UIColorScheme.PELRABEX_BACKGROUND);
            component.revalidate();
            component.repaint();
            if (filterLayout == component) selectedIndex = i;
        }
        if (selectedFilter == null || selectedFilter.getFilterDto().isDefault()) return;
        selectedFilter.setBackground(UIColorScheme.PELRABEX_SELECTION);
    }

    /**
     * Moves the selected row up one place and wraps from the top to the bottom: with 3 rows, index
     * 0 becomes 3 and then 2.
     */
    void moveFilterUpwards() {
        if (selectedFilter == null || selectedFilter.getFilterDto().isDefault()) return;
        if (selectedIndex == 0) selectedIndex = pnlFields.getComponents().length;
        changeOrderOfFilterLayout(selectedFilter.getFilterDto(), --selectedIndex);
    }

    /**
     * Moves the selected row down one place and wraps from the bottom to the top: with 3 rows,
     * index 2 becomes -1 and then 0.
     */
    void moveFilterDownwards() {
        if (selectedFilter == null || selectedFilter.getFilterDto().isDefault()) return;
        if (selectedIndex == pnlFields.getComponents().length -1) selectedIndex = -1;
        changeOrderOfFilterLayout(selectedFilter.getFilterDto(), ++selectedIndex);
    }

    /**
     * Clearing the selection first makes addOrEditFilter create a new filter once the popup and
     * the worker finish.
     */
    void addNewFilter() {
        selectedIndex = -1;
        filterSelected(null);
        selectModelsAndObjects(null, BUNDLE.getString("PagesService.editor.newFilter"));
    }

    /**
     * Parses the stored query off the event thread, then reopens the selector with that query and
     * the filter's current title.
     */
    void editFilter() {
        if (selectedFilter == null || selectedFilter.getFilterDto().isDefault()) return;
        String query = selectedFilter.getFilterDto().getSerializedQuery();
        if (query != null) new EditFilterWorker(query, store,
                selectedFilter.getFilterDto().getTitle(), this::selectModelsAndObjects).execute();
    }

    /**
     * Opens the model selector or the symbol selector, chosen by layout type and preset with
     * mtQuery (null for a new filter), inside a popup; without a selector factory it does nothing.
     * Cancel leaves all state unchanged. Confirm saves the typed name and then starts the worker
     * that counts and serializes the selection.
     */
    void selectModelsAndObjects(MTQuery mtQuery, String title) {
        if (contentSelectorFactory != null) {
            ContentSelector<MTQuery> selector = (layoutType == LayoutType.MODEL) ?
                    contentSelectorFactory.createModelSelector(true,
                            mtQuery) :
                    contentSelectorFactory.createSymbolSelector(true,
                            mtQuery);
            FilterSelectionPopUp popup = new FilterSelectionPopUp(UIHelper.getPagesProfileEditor(this),
                    selector.getSelectorUI(), title) {
                @Override
                protected void onCancel() { }

                @Override
                protected void onConfirm() {
                    editingFilterTitle = getFilterName();
                    showFilterSelectionPopup(selector);
                }
            };
            popup.setTitle(title);
            popup.setVisible(true);
        }
    }
    void showFilterSelectionPopup(ContentSelector<MTQuery> selector) {

        new ModelAndObjectSelectWorker(selector, this::addOrEditFilter, layoutType).execute();
    }

    /**
     * At selectedIndex -1, this builds a new filter with an id from getCurrentFilterId and the
     * panel's layout type. Otherwise it overwrites the selected filter's title, query and count.
     */
    void addOrEditFilter(Integer count, String serializedQuery) {
        FilterDto editingDto = (selectedIndex == -1) ? new FilterDto() : selectedFilter.getFilterDto();
        editingDto.setTitle(editingFilterTitle);
        editingDto.setSerializedQuery(serializedQuery);
        editingDto.setLastElementCount(count);
        if (selectedIndex == -1) {
            editingDto.setId(getCurrentFilterId.apply(layoutType));
            editingDto.setType(layoutType);
            filterDtos.add(editingDto);
        }

        updateFiltersView(selectedIndex);
        // Runs the reload callback after the list has changed.
        loadFilters.run();
    }

    /**
     * Turns a stored query string back into an MTQuery in the background, then hands that query
     * and the title to the select callback on the event thread. Any failure while parsing or
     * building is wrapped in a RuntimeException.
     */
    private static class EditFilterWorker extends SwingWorker<Pair<MTQuery, String>, Void> {

        private final String query;
        private final MTStore store;
        private final String title;
        private final BiConsumer<MTQuery, String> selectModelsCallBack;

        public EditFilterWorker(String query, MTStore store, String title,
                                BiConsumer<MTQuery, String> selectModelsCallBack) {
            this.query = query;
            this.store = store;
            this.title = title;
            this.selectModelsCallBack = selectModelsCallBack;
        }


        @Override
        protected Pair<MTQuery, String> doInBackground() throws Exception {
            MTQuery mtQuery = null;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // stored queries never carry a DTD; refusing one blocks external entities
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document doc = factory.newDocumentBuilder()
                        .parse(new InputSource(new StringReader(query)));
                Element element = doc.getDocumentElement();
                // The store's current workspace builds the query from the XML root element.
                mtQuery = store.getCurrentWorkspace().createQuery(element);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return new Pair<MTQuery, String>(mtQuery, title);
        }

        @Override
        protected void done() {
            try {
                // get() wraps a background failure in an ExecutionException, which is rethrown
                // here on the event thread, so the callback does not run.
                Pair<MTQuery, String> returnedValue = get();
                selectModelsCallBack.accept(returnedValue.getKey(), returnedValue.getValue());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs the selector's query in the background and counts the matching ids, symbol ids for
     * OBJECT layouts and model ids otherwise. It then serializes the query to an XML string, and
     * done() hands the count and the string to the callback on the event thread.
     */
    private static class ModelAndObjectSelectWorker extends SwingWorker<Pair<Integer, String>, Void> {

        private final MTQuery query;
        private final BiConsumer<Integer, String> filterChangeCallBack;
        private final LayoutType layoutType;

        public ModelAndObjectSelectWorker(ContentSelector<MTQuery> selector,
                                          BiConsumer<Integer, String> filterChangeCallBack,
                                          LayoutType layoutType) {
            // Reads the selection in the constructor, on the calling thread, rather than inside
            // doInBackground.
            this.query = selector.getSelectedContent();
            this.filterChangeCallBack = filterChangeCallBack;
            this.layoutType = layoutType;
        }

        @Override
        protected Pair<Integer, String> doInBackground() throws Exception {
            MTQueryResult content = query.execute();
            List<String> modelAndObjectIDs = null;
            if (layoutType == LayoutType.OBJECT) modelAndObjectIDs = content.getIDs(MTCompleteSymbol.class);
            else modelAndObjectIDs = content.getIDs(MTCompleteModel.class);
            int count = modelAndObjectIDs.size();
            try {
                Document doc = DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder().newDocument();
                // The query writes itself under a "query" root element. An identity Transformer
                // then turns the document into text, which EditFilterWorker later parses back.
                Element element = doc.createElement("query");
                doc.appendChild(element);
                query.serialize(element);
                StringWriter sw = new StringWriter();
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
                return new Pair(count, sw.toString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void done() {
            try {
                // A background failure comes out of get() here and is rethrown as a
                // RuntimeException, so the callback does not run.
                Pair<Integer, String> returned = get();
                filterChangeCallBack.accept(returned.getKey(), returned.getValue());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
