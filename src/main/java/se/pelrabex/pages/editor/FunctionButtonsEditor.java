/*
 * A Swing panel that edits a layout's function buttons. It works on the list from
 * layout.getFunctionButtons() in place: it keeps layers and language buttons at the front and
 * search at the end, and rebuilds four row containers (search, layers, languages, the rest) inside
 * a scrolling viewport. Nothing is drawn until the button list, the report profiles and a selected
 * language are all set. load() fetches profiles and setContext fetches layers on the executor, and
 * both pass results back through SwingWorker.done on the event thread. The layout, layers and
 * profile setters first sync layout layers and drop report buttons whose profile is gone, then
 * rebuild the rows.
 */
package se.pelrabex.pages.editor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestLayer;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.dnd.RowAction;
import se.pelrabex.mt.ui.dnd.RowComponent;
import se.pelrabex.mt.ui.dnd.RowContainer;
import se.pelrabex.pages.dto.layout.FunctionButtonDto;
import se.pelrabex.pages.dto.layout.FunctionButtonType;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.functionButtonSettings.ReportFunctionButtonSettingsDto;
import se.pelrabex.pages.editor.widgets.NewFunctionButtonPopup;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.EditorContent;
import se.pelrabex.pages.helpers.PublishHelper;

public class FunctionButtonsEditor extends JPanel {
  private static final ResourceBundle BUNDLE =
      ResourceBundle.getBundle("/resources/UITranslations");
  private final UIDialog parentDialog;
  private final Set<LanguageDto> allLanguagesInRepository;
  private final CachedStore store;
  private final PublishProfileLocatorService publishProfileLocatorService;
  private final Collection<ModelType> modelTypes;
  /**
   * Only setLayers fills this list, by replacing its contents in place, so the popups and row
   * layouts that receive it keep seeing the current layers.
   */
  private final List<RestLayer> layers = new ArrayList<>();
  private final Consumer<Set<LanguageDto>> onIncludedLanguagesChanged;
  private final Consumer<LanguageDto> onDefaultLanguageChanged;
  private final ExecutorService executor;
  private final List<EdgeType> availableEdgeTypes;
  private final Collection<ModelFieldProvider> modelFieldProviders;
  private final Collection<VertexFieldProvider> vertexFieldProviders;
  private final EditorContent content;
  private final ContentSelectorFactory contentSelectorFactory;
  private final JScrollPane scrollPane;
  private final RowContainer rcSearch;
  private final RowContainer rcLayers;
  private final RowContainer rcLanguages;
  private final RowContainer rcFunctionButtons;
  private final JPanel pnlViewport;
  private final JLabel lblAddFunctionButton;
  private Layout layout;
  /**
   * Null until setLayout is called; the add popup, deletion, report pruning and drag reordering
   * all edit this same list.
   */
  private List<FunctionButtonDto> functionButtonDtos;
  private LanguageDto selectedLanguage;
  /**
   * Null until the first setReportProfiles call, and loadFunctionButtons draws nothing while it is
   * null.
   */
  private List<PublishProfile> reportProfiles;
  private RestContext context;
  /**
   * Read by the layers worker; setContext starts a load only while this holds at least one id.
   */
  private final List<Long> modelIds = new ArrayList<>();
  private final RepositoryConfiguration repositoryConfiguration;


  public FunctionButtonsEditor(
      final UIDialog parentDialog,
      final CachedStore store,
      final Set<LanguageDto> allLanguagesInRepository,
      final PublishProfileLocatorService publishProfileLocatorService,
      final Collection<ModelType> modelTypes,
      final Consumer<Set<LanguageDto>> onIncludedLanguagesChanged,
      final Consumer<LanguageDto> onDefaultLanguageChanged,
      final ExecutorService executor,
      final List<EdgeType> availableEdgeTypes,
      final Collection<ModelFieldProvider> modelFieldProviders,
      final Collection<VertexFieldProvider> vertexFieldProviders,
      final EditorContent content,
      final ContentSelectorFactory contentSelectorFactory,
      final RepositoryConfiguration repositoryConfiguration) {
    this.executor = executor;
    this.parentDialog = parentDialog;
    this.allLanguagesInRepository = allLanguagesInRepository;
    this.store = store;
    this.publishProfileLocatorService = publishProfileLocatorService;
    this.modelTypes = modelTypes;
    this.onIncludedLanguagesChanged = onIncludedLanguagesChanged;
    this.onDefaultLanguageChanged = onDefaultLanguageChanged;
    this.availableEdgeTypes = availableEdgeTypes;
    this.modelFieldProviders = modelFieldProviders;
    this.vertexFieldProviders = vertexFieldProviders;
    this.content = content;
    this.contentSelectorFactory = contentSelectorFactory;
    this.repositoryConfiguration = repositoryConfiguration;

    scrollPane = new JScrollPane();
    rcSearch = new RowContainer();
    rcLayers = new RowContainer();
    rcLanguages = new RowContainer();
    rcFunctionButtons = new RowContainer();
    pnlViewport = new JPanel();
    lblAddFunctionButton = new JLabel();
    // Runs last because it configures the components created just above.
    initComponents();
  }

  /**
   * Rows are rebuilt because every FunctionButtonLayout is built for the selected language.
   */
  public void setSelectedLanguage(final LanguageDto selectedLanguage) {
    this.selectedLanguage = selectedLanguage;
    loadFunctionButtons();
  }

  /**
   * This overloads Container.setLayout by parameter type, so the MigLayout call in initComponents
   * still reaches the Swing method. The layout must be non-null. The order is: reorder the list,
   * sync layers, prune report buttons, then render.
   */
  public void setLayout(final Layout layout) {
    this.layout = layout;
    functionButtonDtos = layout.getFunctionButtons();
    fixFunctionButtonsOrder();
    fillAddedLayersToExistingLayersFunction();
    updateAddedReportFunctionButtons();
    loadFunctionButtons();
  }

  public void setLayers(final List<RestLayer> layers) {
    this.layers.clear();
    this.layers.addAll(layers);
    // Syncing here as well as in setLayout means whichever of the two arrives second brings the
    // layout's layers up to date.
    fillAddedLayersToExistingLayersFunction();
    loadFunctionButtons();
  }

  public void setReportProfiles(final Collection<PublishProfile> publishProfiles) {
    if (reportProfiles == null) {
      reportProfiles = new ArrayList<>();
    }
    // Keeps only profiles whose type equals the report profile type string and appends them. An
    // empty result still turns the null field into an empty list, which lets rendering start in a
    // repository with no report profiles.
    reportProfiles.addAll(
        publishProfiles.stream()
            .filter(
                publishProfile ->
                    publishProfile.getType().equals("2conciliate_report_profile"))
            .collect(Collectors.toSet()));
    updateAddedReportFunctionButtons();
    loadFunctionButtons();
  }

  /**
   * Does not load anything by itself; it must be called before setContext for layers to be
   * fetched.
   */
  public void setModelIds(final Set<Long> modelIds) {
    this.modelIds.clear();
    this.modelIds.addAll(modelIds);
  }

  public void setContext(RestContext context) {
    this.context = context;
    // When there are no ids, no context, or the executor is shut down, nothing is loaded and the
    // layers list keeps its previous contents.
    if (!modelIds.isEmpty() && context != null && !executor.isShutdown()) {
      executor.execute(
          new LayersLoaderWorker(this.store, this.modelIds, context, this::setLayers));
    }
  }

  public void load() {
    // The first render waits for this worker, because loadFunctionButtons needs reportProfiles to
    // be non-null.
    executor.execute(
        new PublishProfilesLoaderWorker(publishProfileLocatorService, this::setReportProfiles));
  }

  private void initComponents() {
    lblAddFunctionButton.setIcon(new ImageIcon(URLS.createURL("icon:o16/plus.png")));
    lblAddFunctionButton.setText(BUNDLE.getString("PagesService.editor.labelAddFunction"));

    lblAddFunctionButton.addMouseListener(
        new MouseAdapter() {
          @Override
          public void mouseReleased(MouseEvent e) {
            // The popup gets the live button list, not a copy. Its callback puts a new layers or
            // language button at the front, as setLayout does, and reloads the rows. It opens
            // where the mouse was released, relative to the label.
            final NewFunctionButtonPopup newFunctionButtonPopup =
                new NewFunctionButtonPopup(
                    functionButtonDtos,
                    () -> {
                      fixFunctionButtonsOrder();
                      loadFunctionButtons();
                    },
                    parentDialog,
                    allLanguagesInRepository,
                    selectedLanguage,
                    layers,
                    modelTypes,
                    reportProfiles,
                    store,
                    layout,
                    onIncludedLanguagesChanged,
                    onDefaultLanguageChanged,
                    parentDialog,
                    availableEdgeTypes,
                    modelFieldProviders,
                    vertexFieldProviders,
                    content,
                    executor,
                    contentSelectorFactory,
                    context,
                    repositoryConfiguration);
            newFunctionButtonPopup.show(lblAddFunctionButton, e.getX(), e.getY());
          }
        });

    // The container reports row indexes, which functionButtonsOrderChanged shifts to indexes in
    // the full button list.
    rcFunctionButtons.addRowOrderListener(this::functionButtonsOrderChanged);

    rcSearch.addMouseListener(
        new MouseAdapter() {
          @Override
          public void mouseExited(MouseEvent e) {
            super.mouseExited(e);
          }
        });

    rcLayers.addMouseListener(
        new MouseAdapter() {
          @Override
          public void mouseExited(MouseEvent e) {
            super.mouseExited(e);
          }
        });

    rcLanguages.addMouseListener(
        new MouseAdapter() {
          @Override
          public void mouseExited(MouseEvent e) {
            super.mouseExited(e);
          }
        });

    rcFunctionButtons.addMouseListener(
        new MouseAdapter() {
          @Override
          public void mouseExited(MouseEvent e) {
            super.mouseExited(e);
          }
        });

    // Four rows with zero gaps, one for each row container, in the order search, layers,
    // languages, other buttons.
    pnlViewport.setLayout(new MigLayout("insets 0, fill", "", "[]0![]0![]0![]"));

    // With no horizontal scrolling, the rows are sized to the viewport width.
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    scrollPane.setViewportView(pnlViewport);

    rcSearch.setLayout(new MigLayout("insets 0, fillx"));
    rcLayers.setLayout(new MigLayout("insets 0, fillx"));
    rcLanguages.setLayout(new MigLayout("insets 0, fillx"));
    rcFunctionButtons.setLayout(new MigLayout("insets 0, fillx"));

    // A LayoutManager argument selects Container.setLayout, not the Layout setter above.
    setLayout(new MigLayout("insets 7, fill"));
  }

  private void loadFunctionButtons() {
    // Each of these three is set by a different caller at a different time, so every call is a
    // no-op until the last of them arrives.
    if (functionButtonDtos == null || reportProfiles == null || selectedLanguage == null) {
      return;
    }

    rcSearch.removeAll();
    rcLayers.removeAll();
    rcLanguages.removeAll();
    rcFunctionButtons.removeAll();
    pnlViewport.removeAll();

    // Language buttons are shown only when the repository has at least two languages. With a
    // single language the button stays in the list but gets no row.
    functionButtonDtos.stream()
        .filter(btn -> !btn.isType(FunctionButtonType.LANGUAGE) || allLanguagesInRepository.size() > 1)
        .forEach(
        functionButtonDto -> {
          final FunctionButtonLayout functionButtonLayout =
              new FunctionButtonLayout(
                  functionButtonDto,
                  this::deleteFunctionButton,
                  selectedLanguage,
                  parentDialog,
                  reportProfiles,
                  store,
                  layout,
                  modelTypes,
                  allLanguagesInRepository,
                  parentDialog,
                  availableEdgeTypes,
                  modelFieldProviders,
                  vertexFieldProviders,
                  content,
                  executor,
                  contentSelectorFactory,
                  context,
                  onIncludedLanguagesChanged,
                  onDefaultLanguageChanged,
                  repositoryConfiguration);

          final List<RowAction> rowAction;
          // A layers button gets an edit action only once layers have loaded, and it never gets a
          // delete action. Language buttons get edit only, and every other type gets both edit and
          // delete.
          if (functionButtonDto.isType(FunctionButtonType.LAYERS)) {
            rowAction =
                layers.isEmpty()
                    ? List.of()
                    :  List.of(
                            RowAction.createRowAction(
                                URLS.createURL("icon:o24/pencil.png"),
                                functionButtonLayout::btnEditActionPerformed));
          } else if (functionButtonDto.isType(FunctionButtonType.LANGUAGE)) {
            rowAction =
                List.of(
                    RowAction.createRowAction(
                        URLS.createURL("icon:o24/pencil.png"),
                        functionButtonLayout::btnEditActionPerformed));
          } else {
            rowAction =
                List.of(
                    RowAction.createRowAction(
                        URLS.createURL("icon:o24/pencil.png"),
                        functionButtonLayout::btnEditActionPerformed),
                    RowAction.createRowAction(
                        URLS.createURL("icon:o24/trash.png"),
                        functionButtonLayout::btnRemoveActionPerformed));
          }

          // The last argument is false for search, layers and language rows, the same types that
          // functionButtonsOrderChanged refuses to move.
          final RowComponent rowComponent =
              RowComponent.wrap(
                  functionButtonLayout,
                  rowAction,
                  functionButtonDto.getType() != FunctionButtonType.SEARCH
                      && functionButtonDto.getType() != FunctionButtonType.LAYERS
                      && functionButtonDto.getType() != FunctionButtonType.LANGUAGE);

           switch (functionButtonDto.getType()) {
             case LAYERS -> rcLayers.add(rowComponent, "growx, wrap");
             case LANGUAGE -> rcLanguages.add(rowComponent, "growx, wrap");
             case SEARCH -> rcSearch.add(rowComponent, "growx, wrap");
             default -> rcFunctionButtons.add(rowComponent, "growx, wrap");
           }
    });

    // Empty containers are left out so they do not add a blank row to the viewport.
    if (rcSearch.getComponents().length > 0) {
      pnlViewport.add(rcSearch, "grow, wrap");
    }
    if (rcLayers.getComponents().length > 0) {
      pnlViewport.add(rcLayers, "grow, wrap");
    }
    if (rcLanguages.getComponents().length > 0) {
      pnlViewport.add(rcLanguages, "grow, wrap");
    }
    if (rcFunctionButtons.getComponents().length > 0) {
      pnlViewport.add(rcFunctionButtons, "grow");
    }

    removeAll();
    // The scroll pane is added whenever the list is non-empty, even if filtering left it with no
    // rows. An example is a list holding only a language button in a one-language repository.
    if (!functionButtonDtos.isEmpty()) {
      add(scrollPane, "grow, wrap");
    }
    add(lblAddFunctionButton);

    // Both calls are needed after swapping children so that Swing lays out and paints the new
    // rows.
    revalidate();
    repaint();
  }

  /**
   * Receives the editor's own modelIds list rather than a copy, and hands the loaded layers to the
   * setter on the event thread.
   */
  private static class LayersLoaderWorker extends SwingWorker<List<RestLayer>, Void> {
    private final CachedStore store;
    private final List<Long> modelIds;
    private final RestContext context;
    private final Consumer<List<RestLayer>> layersSetter;

    public LayersLoaderWorker(
        CachedStore store, List<Long> modelIds,
        RestContext context, Consumer<List<RestLayer>> layersSetter) {
      this.store = store;
      this.modelIds = modelIds;
      this.context = context;
      this.layersSetter = layersSetter;
    }

    @Override
    protected List<RestLayer> doInBackground() {
      return PublishHelper.loadLayers(store, modelIds, context);
    }

    @Override
    protected void done() {
      // A failure is rethrown on the event thread. For ExecutionException the wrapper is stripped,
      // so the original cause is attached.
      try {
        layersSetter.accept(get());
      } catch (InterruptedException e) {
        throw new RuntimeException("Failed to load layers.", e);
      } catch (ExecutionException e) {
        throw new RuntimeException("Failed to load layers.", e.getCause());
      }
    }
  }

  /**
   * Fetches all publish profiles off the event thread. The setter then filters them down to report
   * profiles.
   */
  private static class PublishProfilesLoaderWorker
      extends SwingWorker<Collection<PublishProfile>, Void> {
    private final PublishProfileLocatorService publishProfileLocatorService;
    private final Consumer<Collection<PublishProfile>> publishProfilesSetter;

    private PublishProfilesLoaderWorker(
        PublishProfileLocatorService publishProfileLocatorService,
        Consumer<Collection<PublishProfile>> publishProfilesSetter) {
      this.publishProfileLocatorService = publishProfileLocatorService;
      this.publishProfilesSetter = publishProfilesSetter;
    }

    @Override
    protected Collection<PublishProfile> doInBackground() throws Exception {
      return publishProfileLocatorService.findProfiles();
    }

    @Override
    protected void done() {
      try {
        publishProfilesSetter.accept(get());
      } catch (InterruptedException e) {
        throw new RuntimeException("Failed to load report profiles.", e);
      } catch (ExecutionException e) {
        throw new RuntimeException("Failed to load report profiles.", e.getCause());
      }
    }
  }

  // Syncs the layout's layers with the currently loaded layers
  private void fillAddedLayersToExistingLayersFunction() {
    // Nothing happens until both the layout and the loaded layers exist.
    if (layout == null || layers.isEmpty()) { return; }

    if (layout.getLayers() == null) {
      // updateLayers is given an empty map to work on when the layout has none yet.
      layout.setLayers(new HashMap<>());
    }

    // All repository languages are passed along with the loaded layers.
    layout.updateLayers(layers, allLanguagesInRepository);
  }

  private void deleteFunctionButton(FunctionButtonDto functionButtonDto) {
    // Removes the first entry equal to the given button, then rebuilds the rows.
    functionButtonDtos.remove(functionButtonDto);
    loadFunctionButtons();
  }

  // Removes report buttons whose report profile no longer exists
  private void updateAddedReportFunctionButtons() {
    // An empty profile list is skipped, because noneMatch over no profiles returns true and would
    // mark every report button as deleted.
    if (functionButtonDtos == null ||
        reportProfiles == null || reportProfiles.isEmpty()) {
      return;
    }

    List<FunctionButtonDto> reportFunctionButtons = functionButtonDtos.stream()
        .filter(functionButtonDto -> functionButtonDto.getType().equals(FunctionButtonType.REPORT))
        .collect(Collectors.toList());

    if (!reportFunctionButtons.isEmpty()) {
      List<FunctionButtonDto> reportFunctionButtonsWithDeletedReportProfiles =
          new ArrayList<>();

      reportFunctionButtons.forEach(reportFunctionButton -> {
        // Assumes every REPORT button carries report settings and every profile is a
        // MutablePublishProfile; anything else fails with ClassCastException.
        ReportFunctionButtonSettingsDto settingsDto =
            (ReportFunctionButtonSettingsDto) reportFunctionButton.getSettings();
        // Example: with profiles of id 4 and 9, a button that refers to id 7 matches none of them
        // and is collected for removal.
        final boolean deleted =
            reportProfiles.stream().
                noneMatch(publishProfile -> ((MutablePublishProfile) publishProfile).getID()
                    == settingsDto.getReportProfileId().longValue());

        if (deleted) {
          reportFunctionButtonsWithDeletedReportProfiles.add(reportFunctionButton);
        }
      });

      // removeAll removes entries by equals, so every collected button leaves the live list.
      functionButtonDtos.removeAll(reportFunctionButtonsWithDeletedReportProfiles);
    }
  }

  // Offset to skip the layers and language buttons kept at the front of the list
  private void functionButtonsOrderChanged(int fromIndex, int toIndex) {
    // This offset counts the layers and language buttons that fixFunctionButtonsOrder put at the
    // front of the list. The draggable container never shows those or the search button, so row 0
    // there is the first list index after them. For example, with both present, a drag from row 1
    // to row 3 moves list entry 3 to index 5.
    final int offset = (int) functionButtonDtos.stream()
        .filter(btn -> btn.isType(FunctionButtonType.LAYERS)
            || btn.isType(FunctionButtonType.LANGUAGE))
        .count();
    fromIndex += offset;
    toIndex += offset;
    // Indexes outside the list are ignored, and search, layers and language entries are never
    // moved.
    if (fromIndex > -1 && toIndex > -1 && fromIndex < functionButtonDtos.size() &&
        toIndex < functionButtonDtos.size() &&
        !functionButtonDtos.get(fromIndex).getType().equals(FunctionButtonType.SEARCH) &&
        !functionButtonDtos.get(fromIndex).getType().equals(FunctionButtonType.LAYERS) &&
        !functionButtonDtos.get(fromIndex).getType().equals(FunctionButtonType.LANGUAGE)) {
      // toIndex is applied after the removal. For example, [A, B, C] with a move from 0 to 2
      // becomes [B, C, A].
      final FunctionButtonDto functionButtonToMove = functionButtonDtos.remove(fromIndex);
      functionButtonDtos.add(toIndex, functionButtonToMove);
    }
  }

  /**
   * Moves the layers button to index 0, the language button after it, and the search button to the
   * end. For example, [R, Search, Lang, Layers, X] becomes [Layers, Lang, R, X, Search].
   */
  private void fixFunctionButtonsOrder() {
    if (functionButtonDtos == null || functionButtonDtos.isEmpty()) {return;}

    FunctionButtonDto layersButton = null;
    FunctionButtonDto languageButton = null;
    FunctionButtonDto searchButton = null;

    // When a type occurs more than once, only the last one found is moved.
    for (final FunctionButtonDto functionButtonDto : functionButtonDtos) {
      switch (functionButtonDto.getType()) {
        case LAYERS -> layersButton = functionButtonDto;
        case LANGUAGE -> languageButton = functionButtonDto;
        case SEARCH -> searchButton = functionButtonDto;
      }
    }

    // Layers goes in first at index 0, so the language button inserted at index 1 lands right
    // after it, or at index 0 when there is no layers button. Swapping these two blocks would
    // change that order.
    if (layersButton != null) {
      functionButtonDtos.remove(layersButton);
      functionButtonDtos.add(0, layersButton);
    }

    if (languageButton != null) {
      functionButtonDtos.remove(languageButton);
      functionButtonDtos.add(layersButton != null ? 1 : 0, languageButton);
    }

    // Removing search and appending it puts it at the end, after every other button.
    if (searchButton != null) {
      functionButtonDtos.remove(searchButton);
      functionButtonDtos.add(searchButton);
    }
  }
}
