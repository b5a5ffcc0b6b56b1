/*
 * Runs a modal dialog that lists the custom layouts in priority order, with the default layout
 * always pinned last. The user can add, edit, delete and drag-reorder the layouts. Every change
 * renumbers priorities from list order and rebuilds the view. A counted rebuild also starts an
 * ElementCountUpdaterWorker, whose callback fills in the counts and rebuilds once more without
 * counting. Editing takes two hops on the executor: MTQueryCreatorWorker parses the stored XML for
 * the popup, and QuerySerializerWorker turns the confirmed query back into XML before
 * addOrEditCustomLayoutable stores it. Save hands the list, with the default appended, to the
 * setter.
 */
package se.pelrabex.pages.editor.widgets.customlayoutselectors;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.miginfocom.swing.MigLayout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.dnd.RowAction;
import se.pelrabex.mt.ui.dnd.RowComponent;
import se.pelrabex.mt.ui.dnd.RowContainer;
import se.pelrabex.pages.dto.layout.ContainerDto;
import se.pelrabex.pages.dto.layout.CustomLayoutable;
import se.pelrabex.pages.dto.layout.MenuDto;
import se.pelrabex.pages.dto.layout.SettingsForObjects;
import se.pelrabex.pages.editor.ModelObjectLayout;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.UIHelper;

/**
 * Dialog used to edit and prioritize the custom layouts, each of which selects
 * models or objects by a query.
 */
public class CustomLayoutEditor extends UIDialog {

  /**
   * Chooses which DTO class addOrEditCustomLayoutable builds when a new layout is created.
   */
  public enum CustomLayoutType {
    PANEL, MENU, MODEL_AREA_OBJECTS
  }

  private static final Logger LOG = Logger.getLogger(CustomLayoutEditor.class.getName());
  private static final ResourceBundle BUNDLE =
          ResourceBundle.getBundle("/resources/UITranslations");

  private static final int DEFAULT_PRIORITY = 0;

  private final JLabel lblAddFilter;
  private final RowContainer rowContainer;
  private final JPanel pnlNumbers;
  private final JPanel pnlContent;

  /**
   * Receives the final list on save, with the default layout as the last element.
   */
  private final Consumer<List<? extends CustomLayoutable>> customLayoutableSetter;
  /**
   * Non-default layouts in display order; a layout's index plus one becomes its priority on every
   * view rebuild.
   */
  private final List<CustomLayoutable> customLayoutables;
  /**
   * The layout flagged as default is kept out of customLayoutables, so it can't be dragged or
   * deleted and is always drawn below the others.
   */
  private final CustomLayoutable defaultCustomLayoutable;
  private final CachedStore store;
  private final ModelObjectLayout.LayoutType layoutType;
  private final CustomLayoutType customLayoutType;
  /**
   * Read each time the popup is requested; while it holds null, add and edit do nothing.
   */
  private final AtomicReference<QueryBuilderFactory> queryBuilderFactory;
  private final RestLocale selectedLanguage;
  private final ExecutorService executor;

  /**
   * The latest count worker; it is flagged cancelled before being replaced so its late result is
   * dropped.
   */
  private ElementCountUpdaterWorker elementCountUpdaterWorker;

  public CustomLayoutEditor(JDialog parent,
                            CachedStore store,
                            ModelObjectLayout.LayoutType layoutType,
                            List<? extends CustomLayoutable> customLayoutables,
                            CustomLayoutType customLayoutType,
                            Consumer<List<? extends CustomLayoutable>> customLayoutableSetter,
                            AtomicReference<QueryBuilderFactory> queryBuilderFactory,
                            RestLocale selectedLanguage,
                            ExecutorService executor) {
    super(parent, true);
    
    this.executor = executor;
    this.customLayoutableSetter = customLayoutableSetter;
    // Copies the list so that reordering and removal never touch the caller's list, then moves the
    // default layout out of it.
    this.customLayoutables = new ArrayList<>(customLayoutables);
    defaultCustomLayoutable = this.customLayoutables.stream()
      .filter(CustomLayoutable::isDefaultLayout).findAny().orElse(null);
    this.customLayoutables.remove(defaultCustomLayoutable);

    this.store = store;
    this.layoutType = layoutType;
    this.customLayoutType = customLayoutType;
    this.queryBuilderFactory = queryBuilderFactory;
    this.selectedLanguage = selectedLanguage;

    setTitle(BUNDLE.getString("PagesService.editor.layoutEditorTitle"));
    setLayout(new MigLayout("insets 15 14 15 14, width 500::,height 400::,filly",
                            "[grow]",
                            "[][grow][]"));

    lblAddFilter = new JLabel(BUNDLE.getString("PagesService.editor.lableAddFilter"),
                                              new ImageIcon(URLS.createURL("icon:o16/plus.png")),
                                              SwingConstants.LEADING);

    rowContainer = new RowContainer();
    rowContainer.addRowOrderListener(this::reorderCustomLayouts);
    pnlNumbers = new JPanel();
    pnlNumbers.setLayout(new MigLayout("insets 0", "[grow, center]", "[]0![]"));

    pnlContent = new JPanel();
    pnlContent.setLayout(new MigLayout("insets 0", "[grow]", "[]0![]"));
    pnlContent.add(rowContainer, "grow, wrap");

    JPanel pnlViewPort = new JPanel();
    pnlViewPort.setLayout(new MigLayout("insets 0", "[18!][grow]", "[]"));
    pnlViewPort.add(pnlNumbers, "growx");
    pnlViewPort.add(pnlContent, "growx");

    JScrollPane scrollPane = new JScrollPane();
    scrollPane.setViewportView(pnlViewPort);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    scrollPane.setHorizontalScrollBarPolicy(
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

    JButton btnSave = new JButton(BUNDLE.getString("PagesService.editor.buttonSave"));
    JButton btnCancel = new JButton(BUNDLE.getString("PagesService.editor.buttonCancel"));

    lblAddFilter.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        addNewCustomLayout(lblAddFilter);
      }
    });

    btnSave.addActionListener(this::btnSaveActionPerformed);
    btnCancel.addActionListener(this::btnCancelActionPerformed);

    add(lblAddFilter, "wrap");
    add(scrollPane, "split 2, grow, wrap");
    add(btnSave, "gapbefore push, split 2");
    add(btnCancel, "gapbefore 6!");

    // The first build also starts the initial element count.
    updateCustomLayoutsView(true);
    getRootPane().setDefaultButton(btnSave);
    pack();
  }

  /**
   * Cancels counting after passing on the result, so that a worker still running can't rebuild a
   * disposed dialog.
   */
  private void btnSaveActionPerformed(ActionEvent event) {
    customLayoutableSetter.accept(getCustomLayoutables());
    cancelElementCounting();
    dispose();
  }

  private void btnCancelActionPerformed(ActionEvent event) {
    cancelElementCounting();
    dispose();
  }

  /**
   * toIndex may equal size, which means a drop after the last row. Removing the element first
   * shrinks the list, so Math.min clamps the insert position. For example, with 3 layouts, moving
   * 0 to 3 removes it (size 2) and inserts at min(3,2)=2, the end; moving 2 to 0 inserts at the
   * front. Out-of-range indices are ignored.
   */
  private void reorderCustomLayouts(int fromIndex, int toIndex) {
    if (fromIndex > -1 && fromIndex < customLayoutables.size()
        && toIndex > -1 && toIndex <= customLayoutables.size()) {
      CustomLayoutable layoutToMove = customLayoutables.get(fromIndex);

      customLayoutables.remove(layoutToMove);
      customLayoutables.add(Math.min(toIndex, customLayoutables.size()), layoutToMove);

      updateCustomLayoutsView(true);
    }
  }

  /**
   * The default layout is never deletable. Removal happens only in the confirmation callback,
   * which finds the entry by equals and then rebuilds with fresh counts.
   */
  private void removeCustomLayout(CustomLayoutPanel customLayoutPanel, Component invoker) {
    if (customLayoutPanel != null && !customLayoutPanel.getCustomLayoutable().isDefaultLayout()) {
      UIHelper.deleteConfirmationPopup(invoker,
                                       customLayoutPanel.getCustomLayoutable().getTitle(selectedLanguage),
                                       UIHelper.getPagesProfileEditor(this),
                                       () -> customLayoutables.stream().filter(filterable ->
                                             Objects.equals(customLayoutPanel.getCustomLayoutable(), filterable))
                                              .findAny().ifPresent(filterable -> {
                                                customLayoutables.remove(filterable);
                                                updateCustomLayoutsView(true);
                                              }));
    }
  }

  /**
   * Rebuilds both columns from scratch, left numbers and right rows. With updateCounts set, it
   * restarts element counting first. The counts callback calls back here with false, which redraws
   * the counts without launching another worker and so avoids an endless loop.
   */
  private void updateCustomLayoutsView(boolean updateCounts) {
    rowContainer.removeAll();
    pnlContent.removeAll();
    pnlNumbers.removeAll();

    pnlContent.add(rowContainer, "grow, wrap");
    // Save the layout sort order in the priorities
    for (int i = 0; i < customLayoutables.size(); i++) {
      CustomLayoutable customLayoutable = customLayoutables.get(i);
      customLayoutable.setPriority(i + 1);
    }
    // Priorities were just assigned in list order, and List.sort is stable, so this sort leaves
    // the order unchanged.
    customLayoutables.sort(Comparator.comparing(CustomLayoutable::getPriority));

    if (updateCounts) {
      // Counts are reset to -1 while the new count is pending, so stale numbers from the previous
      // order are not shown.
      customLayoutables.forEach(customLayoutable -> customLayoutable.setLastElementCount(-1));
      if(elementCountUpdaterWorker != null){
        elementCountUpdaterWorker.cancel();
      }
      elementCountUpdaterWorker = new ElementCountUpdaterWorker(
        customLayoutables, defaultCustomLayoutable, store, layoutType,
        (counts) -> {
          customLayoutables.forEach(
              customLayoutable -> {
                // The map can lack layouts, for example when the worker stopped early or a layout
                // was added after its snapshot; those keep their current count.
                if (counts.containsKey(customLayoutable.getLayoutId())) {
                  customLayoutable.setLastElementCount(counts.get(customLayoutable.getLayoutId()));
                }
              });
              defaultCustomLayoutable.setLastElementCount(counts.get(defaultCustomLayoutable.getLayoutId()));
              updateCustomLayoutsView(false);
        });

      // The executor runs doInBackground on its own thread, and SwingWorker delivers done, and
      // with it the callback, on the event thread.
      executor.execute(elementCountUpdaterWorker);
    }

    for (int i = 0; i < customLayoutables.size(); i++) {
      CustomLayoutable customLayoutable = customLayoutables.get(i);
      CustomLayoutPanel customLayoutPanel = new CustomLayoutPanel(
          customLayoutable, store, selectedLanguage);

      rowContainer.add(RowComponent.wrap(customLayoutPanel,
                                         List.of(RowAction.createRowAction(URLS.createURL("icon:o24/pencil.png"),
                                                                 c -> editCustomLayout(customLayoutPanel, c)),
                                                 RowAction.createRowAction(URLS.createURL("icon:o24/trash.png"),
                                                                c -> removeCustomLayout(customLayoutPanel, c)))));
      // The fixed 40-pixel height keeps each number aligned with its row in the neighbouring
      // column.
      pnlNumbers.add(getNumberLabel(i + 1), "height 40!, wrap");
    }

    CustomLayoutPanel defaultCustomLayoutPanel = new CustomLayoutPanel(defaultCustomLayoutable, store,
                                                                       selectedLanguage);
    pnlContent.add(defaultCustomLayoutPanel, "grow");
    // The default layout is numbered last, for example 4 when there are three custom layouts.
    pnlNumbers.add(getNumberLabel(customLayoutables.size() + 1), "height 40!");

    this.revalidate();
    this.repaint();
  }

  /**
   * A null layout and null query make the popup create a new layout instead of editing one.
   */
  public void addNewCustomLayout(Component invoker) {
    selectModelsAndObjects(null, null, invoker);
  }

  private JLabel getNumberLabel(int num) {
    JLabel label = new JLabel(String.valueOf(num));
    label.setFont(label.getFont().deriveFont(label.getFont().getSize() + 1f));
    return label;
  }

  /**
   * Only layouts with a stored query can be edited. The XML is parsed on the executor, and the
   * popup then opens from the worker's done on the event thread.
   */
  private void editCustomLayout(CustomLayoutPanel customLayoutPanel, Component invoker) {
    if (customLayoutPanel != null && customLayoutPanel.getCustomLayoutable().getSerializedQuery() != null) {
      executor.execute(new MTQueryCreatorWorker(store,
                                                customLayoutPanel.getCustomLayoutable(),
                                                (c, m) -> selectModelsAndObjects(c, m, invoker)));
    }
  }

  /**
   * On confirm, the query is serialized on the executor before addOrEditCustomLayoutable runs. A
   * null customLayoutable there means a new layout.
   */
  private void selectModelsAndObjects(CustomLayoutable customLayoutable,
                                      MTQuery mtQuery,
                                      Component invoker) {
    if (queryBuilderFactory.get() != null) {
      CustomLayoutEditorPopUp popup = new CustomLayoutEditorPopUp(
        UIHelper.getPagesProfileEditor(this), layoutType, queryBuilderFactory,
        customLayoutable == null ? BUNDLE.getString("PagesService.editor.newFilter")
                                 : customLayoutable.getTitle(selectedLanguage),
        (customLayoutName, query) -> {
          executor.execute(new QuerySerializerWorker(query,
                              (serializedQuery) -> addOrEditCustomLayoutable(
                                serializedQuery, customLayoutName, customLayoutable)));
        });
      popup.setQuery(mtQuery);
      // Anchors the popup at the centre of the component that was clicked.
      popup.show(invoker, invoker.getWidth() / 2, invoker.getHeight() / 2, false);
    }
  }

  /**
   * A new layout is built according to customLayoutType and gets the entered name as its title in
   * every repository language. It is appended to the list, so it takes the next priority: with two
   * layouts it becomes 3 and the default becomes 4. Both new and existing layouts then get the
   * selected-language title and the query.
   */
  private void addOrEditCustomLayoutable(String serializedQuery,
                                         String customLayoutName,
                                         CustomLayoutable customLayoutable){
    if (customLayoutable == null) {
      switch (customLayoutType) {
        case PANEL -> customLayoutable = layoutType == ModelObjectLayout.LayoutType.MODEL ?
                                         ContainerDto.newModelContainer() : ContainerDto.newObjectContainer();
        case MENU -> customLayoutable = new MenuDto(ModelObjectLayout.LayoutType.MODEL, Integer.MAX_VALUE);
        case MODEL_AREA_OBJECTS -> customLayoutable = new SettingsForObjects(ModelObjectLayout.LayoutType.OBJECT,
                                                                             Integer.MAX_VALUE);
      }

      customLayoutable.setTitles(store.getAllMTLanguagesInRepository().stream()
              .map(language -> RestLocale.fromMTLocale(language.getLocale().name()))
              .collect(Collectors.toUnmodifiableMap(Function.identity(), locale -> customLayoutName)));

      customLayoutables.add(customLayoutable);
    }

    customLayoutable.setTitle(selectedLanguage, customLayoutName);
    customLayoutable.setSerializedQuery(serializedQuery);
    updateCustomLayoutsView(true);
  }

  /**
   * Returns a read-only copy with the default layout appended last, the same shape the setter
   * receives on save.
   */
  public List<CustomLayoutable> getCustomLayoutables() {
    List<CustomLayoutable> customLayoutables = new ArrayList<>(this.customLayoutables);
    customLayoutables.add(defaultCustomLayoutable);
    return Collections.unmodifiableList(customLayoutables);
  }

  /**
   * Only sets a flag. The worker stops after the layout it is currently counting and then skips
   * its callback.
   */
  public void cancelElementCounting(){
    if(elementCountUpdaterWorker != null){
      elementCountUpdaterWorker.cancel();
    }
  }

  /**
   * Parses a layout's stored XML query off the event thread and hands the layout and the parsed
   * query to the callback in done. A parse failure surfaces there as a RuntimeException wrapping
   * the exception from get.
   */
  private static class MTQueryCreatorWorker extends SwingWorker<MTQuery, Void> {

    private final CachedStore store;
    private final CustomLayoutable customLayoutable;
    private final BiConsumer<CustomLayoutable, MTQuery> selectModelsCallBack;

    public MTQueryCreatorWorker(CachedStore store,
                                CustomLayoutable customLayoutable,
                                BiConsumer<CustomLayoutable, MTQuery> selectModelsCallBack) {
      this.store = store;
      this.customLayoutable = customLayoutable;
      this.selectModelsCallBack = selectModelsCallBack;
    }

    @Override
    protected MTQuery doInBackground() {
      return store.createQueryFromXML(customLayoutable.getSerializedQuery());
    }

    @Override
    protected void done() {
      try {
        selectModelsCallBack.accept(customLayoutable, get());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Serializes a query into a DOM document under a "query" root element and writes it out as a
   * string with an identity Transformer. The string goes to the callback on the event thread.
   */
  private static class QuerySerializerWorker extends SwingWorker<String, Void>{

    private final MTQuery query;
    private final Consumer<String> customLayoutChangeCallBack;

    public QuerySerializerWorker(MTQuery query, Consumer<String> customLayoutChangeCallBack){
      this.query = query;
      this.customLayoutChangeCallBack = customLayoutChangeCallBack;
    }

    @Override
    protected String doInBackground() {
      try {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element element = doc.createElement("query");
        doc.appendChild(element);
        query.serialize(element);

        StringWriter sw = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
                                                                    new StreamResult(sw));
        return sw.toString();
      } catch (Exception e){
        throw new RuntimeException(e);
      }
    }

    @Override
    protected void done() {
      try {
        customLayoutChangeCallBack.accept(get());
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * Counts, for each layout, the workspace elements its query matches that no higher-priority
   * layout has already claimed. Whatever no layout claims is credited to the default layout.
   */
  private static class ElementCountUpdaterWorker extends SwingWorker<Map<Long, Integer>, Void>{

    private final List<CustomLayoutable> customLayoutables;
    private final CustomLayoutable defaultCustomLayoutable;
    private final CachedStore store;
    private final ModelObjectLayout.LayoutType layoutType;
    private final Consumer<Map<Long, Integer>> countsSetter;
    private boolean cancelled = false;

    public ElementCountUpdaterWorker(List<CustomLayoutable> customLayoutables, CustomLayoutable defaultCustomLayoutable,
                                     CachedStore store, ModelObjectLayout.LayoutType layoutType, Consumer<Map<Long, Integer>> countsSetter){
      // Works on a snapshot, so that the sort below and later edits in the dialog don't affect
      // each other.
      this.customLayoutables = new ArrayList<>(customLayoutables);
      this.defaultCustomLayoutable = defaultCustomLayoutable;
      this.store = store;
      this.layoutType = layoutType;
      this.countsSetter = countsSetter;
    }

    @Override
    protected Map<Long, Integer> doInBackground() {
      Map<Long, Integer> counts = new HashMap<>();
      customLayoutables.sort(Comparator.comparing(CustomLayoutable::getPriority));
      // A mutable list of every object or model ID in the workspace, depending on layoutType.
      // Matched IDs are removed as layouts claim them.
      List<Long> allElements = new ArrayList<>(layoutType.equals(ModelObjectLayout.LayoutType.OBJECT) ?
                                         store.findAllObjectIDsInCurrentWorkspace() :
                                         store.findAllModelIDsInCurrentWorkspace());
      for (CustomLayoutable customLayoutable : customLayoutables) {
        MTQuery mtQuery = store.createQueryFromXML(customLayoutable.getSerializedQuery());
        MTQueryResult content = mtQuery.execute();
        final List<Long> modelAndObjectIDs;
        if (layoutType.equals(ModelObjectLayout.LayoutType.OBJECT)) {
          modelAndObjectIDs = content.getIDs(MTCompleteSymbol.class);
        } else {
          modelAndObjectIDs = content.getIDs(MTCompleteModel.class);
        }
        // Each element is counted only for the first layout that matches it
        int count = (int) modelAndObjectIDs.stream()
                .filter(allElements::contains)
                .peek(allElements::remove)
                .count();
        // Example: the workspace holds {1,2,3,4}, A matches {1,2} and B matches {2,3}. Then A gets
        // 2 and B gets 1, because 2 is already taken, and the default later gets 1 for element 4.
        counts.put(customLayoutable.getLayoutId(), count);
        // The flag is checked only after a whole layout is counted, so cancelling leaves the
        // remaining layouts out of the map.
        if(cancelled) break;
      }

      // Whatever no layout matched is counted for the default layout.
      counts.put(defaultCustomLayoutable.getLayoutId(), allElements.size());
      return counts;
    }

    @Override
    protected void done() {
      // A cancelled worker discards its result. Failures are logged instead of being applied.
      if (!cancelled) {
        try {
          countsSetter.accept(get());
        } catch (ExecutionException e) {
          LOG.log(Level.WARNING, "Failed to generate search index.", e.getCause());
        } catch (InterruptedException e) {
          LOG.log(Level.WARNING, "Failed to generate search index", e);
        }
      }
    }

    /**
     * Cooperative only: nothing is interrupted, and the flag is read by doInBackground and done.
     */
    public void cancel(){
      cancelled = true;
    }
  }
}
