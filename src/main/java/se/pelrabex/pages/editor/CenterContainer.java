/*
 * Shows a live preview of a publish profile layout in an embedded JavaFX web view and lets the
 * user edit that layout through translucent hover areas stacked above it. Moving the mouse over
 * the button overlay fades in the area under the pointer: menu, function buttons, left, bottom or
 * right panel, or model area. Clicking an area or its button swaps the button overlay for a
 * darkened editor overlay with the matching editor; closing it writes the editor's result back
 * into the Layout, rebuilds the areas and refreshes the preview. A refresh runs updatePreview,
 * then showPreview, which asks PreviewGenerator to generate, update or just navigate, then
 * loadUrlInWebContainer, which loads the resulting index.html on the JavaFX thread; navigation
 * inside the page feeds the new model id back through a location listener. setPublishProfileLayout
 * has to run before any area is clicked, since their handlers dereference the layout.
 */
package se.pelrabex.pages.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.json.JsonObject;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.pages.dto.layout.FunctionButtonType;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.PanelDto;
import se.pelrabex.pages.dto.layout.PanelsDto;
import se.pelrabex.pages.editor.preview.PreviewGenerator;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.EditorContent;
import se.pelrabex.pages.helpers.MenuProviderFacade;
import se.pelrabex.pages.helpers.PublishHelper;
import se.pelrabex.pages.helpers.UIHelper;

/**
 * The pane has no layout manager, so its children are sized by hand. The web container sits in
 * DEFAULT_LAYER, and the button overlay or the editor overlay is swapped in and out of
 * PALETTE_LAYER above it.
 */
public class CenterContainer extends JLayeredPane {

    private static final Logger LOG = Logger.getLogger(CenterContainer.class.getName());
    /**
     * Loaded once when the class initialises; getString on a key the bundle lacks throws
     * MissingResourceException at the point of use.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

    private static final int ICON_SIZE = 24;

    /**
     * Starting border colour of every ButtonAreaPanel. The fade animation later replaces the
     * border with copies of this colour at other alpha values, keeping the RGB part.
     */
    private static final Color BUTTON_AREA_BORDER_COLOR = new Color(196, 225, 230);

    private final UIDialog parent;

    private final JFXPanel webContainer;

    /**
     * Transparent, full-size container for the six hover areas, positioned with absolute MigLayout
     * "pos" constraints that updateButtonAreaSizes rewrites whenever the layout changes.
     */
    private final JPanel pnlButtonOverlay = new JPanel();

    /**
     * Each area starts hidden and is faded in or out by the mouse-motion handlers in
     * initComponents, depending on whether the pointer lies inside its bounds.
     */
    private final ButtonAreaPanel pnlLeftPanelArea = new ButtonAreaPanel();
    private final ButtonAreaPanel pnlBottomPanelArea = new ButtonAreaPanel();
    private final ButtonAreaPanel pnlRightPanelArea = new ButtonAreaPanel();
    /**
     * The menu area can exclude its bottom-right corner, where the function button strip overlaps
     * it when no search button exists; see MenuButtonArea.
     */
    private final MenuButtonArea pnlMenuArea = new MenuButtonArea();
    private final ButtonAreaPanel pnlFunctionButtonArea = new ButtonAreaPanel();
    private final ButtonAreaPanel pnlModelArea = new ButtonAreaPanel();

    /**
     * Each button instance belongs to one area and is removed and re-added by
     * updateButtonVisibility, so a button is never in two containers at once.
     */
    private final JButton btnDesignMenu;
    private final JButton btnEditMenu;
    private final JButton btnEditFunctions;
    private final JButton btnAddLeftPanel;
    private final JButton btnEditLeftPanel;
    private final JButton btnRemoveLeftPanel;
    private final JButton btnAddBottomPanel;
    private final JButton btnEditBottomPanel;
    private final JButton btnRemoveBottomPanel;
    private final JButton btnAddRightPanel;
    private final JButton btnEditRightPanel;
    private final JButton btnRemoveRightPanel;
    private final JButton btnEditModel;

    /**
     * Full-size backdrop that hosts the editors while one is open; a click that lands on the
     * backdrop itself ends editing.
     */
    private final JPanel pnlEditorOverlay ;

    private final InfoPanelEditor leftPanelEditor;
    private final InfoPanelEditor rightPanelEditor;
    private final InfoPanelEditor bottomPanelEditor;

    private final MenuEditor menuEditor;
    private final FunctionButtonsEditor functionButtonsEditor;

    private final PreviewGenerator previewGenerator;

    private final CachedStore store;

    private final Set<LanguageDto> allLanguagesInRepository;
    private final List<EdgeType> availableEdgeTypes;
    private final Collection<ModelFieldProvider> modelFieldProviders;
    private final Collection<VertexFieldProvider> vertexFieldProviders;
    private final EditorContent content;

    private final ContentSelectorFactory contentSelectorFactory;

    /**
     * Callbacks into the surrounding dialog: enable the top bar, show the progress bar, and
     * disable the components around this pane while an editor is open.
     */
    private final Consumer<Boolean> setEnabledTopBar;
    private final Consumer<Boolean> setProgressBarVisibility;
    private final Consumer<Boolean> disableSurroundingComponents;

    /**
     * Handed on as the same reference to every sub-editor, so they all read whichever factory is
     * stored in it at the time of use.
     */
    private final AtomicReference<QueryBuilderFactory> queryBuilderFactory;

    private final ExecutorService executor;

    private LanguageDto selectedLanguage;

    private final Consumer<Boolean> setVisibleMenuDesignEditor;

    /**
     * The Layout under edit, null until setPublishProfileLayout. The editors read from it and
     * closeEditors stores their results back into this same object.
     */
    private Layout publishProfileLayout;

    /**
     * Which editor is open, or null when none is; closeEditors uses it to decide what to copy back
     * and what to hide.
     */
    private Editors activeEditor;

    /**
     * Model shown in the preview; a USER_CHANGED_SETTINGS refresh keeps showing it instead of
     * jumping back to the start model.
     */
    private String selectedModelWebId;

    /**
     * Overlay that enableInteractivePreview took down, so disableInteractivePreview can put the
     * same one back.
     */
    private Component lastOverlay = null;

    /**
     * Created on the JavaFX thread in initFX and null before that, which is why every use below
     * checks it first.
     */
    private WebEngine webEngine;
    /**
     * Model id the code itself last loaded; the location listener ignores navigation to this id,
     * so loading a preview URL does not trigger another preview of the same model.
     */
    private String lastNavigatedModelWebId;
    private boolean loadContentAfterInitializing = false;
    /**
     * When true, setBounds gives the web container only the middle third of this pane's width.
     */
    private boolean mobilePreview = false;

    /**
     * Set when updatePreview wants a refresh and cleared when showPreview actually starts one. If
     * the generator was busy, the flag stays set and the next loadUrlInWebContainer re-runs
     * showPreview. Read and written only through the accessors below, which insist on the Event
     * Dispatch Thread.
     */
    private boolean previewUpdateQueued;
    /**
     * Id passed to the latest showPreview call, used when a queued refresh is re-run.
     */
    private String lastPreviewedModelWebId;

    /**
     * Instruction message shown with the current editor; replaced each time an editor opens and
     * removed from the backdrop in closeEditors.
     */
    private JPanel pnlEditorMessageOverlay;

    /**
     * True when the editor overlay, not the button overlay, was hidden for interactive preview, so
     * disableInteractivePreview knows whether to disable the surrounding components again.
     */
    private boolean isPanelEditingActive;

    private RestContext restContext;

    private final RepositoryConfiguration repositoryConfiguration;

    /**
     * Order matters here: fields are assigned first, then the web container, the buttons and the
     * editors that share the same store, languages, providers and executor.
     * functionButtonsEditor.load() runs before initComponents, and initComponents comes last
     * because it wires listeners onto those buttons and editors. initFX is only scheduled on the
     * JavaFX thread, so webEngine may still be null when the constructor returns.
     */
    public CenterContainer(
            UIDialog parent,
            CachedStore store,
            Set<LanguageDto> allLanguagesInRepository,
            Collection<ModelExtension> modelExtensions,
            PreviewGenerator previewGenerator,
            Consumer<Boolean> setEnabledTopBar,
            ContentSelectorFactory contentSelectorFactory,
            PublishProfileLocatorService publishProfileLocatorService,
            Collection<ModelFieldProvider> modelFieldProviders,
            Collection<VertexFieldProvider> vertexFieldProviders,
            Consumer<Boolean> setProgressBarVisibility,
            AtomicReference<QueryBuilderFactory> queryBuilderFactory,
            Consumer<Set<LanguageDto>> onIncludedLanguagesChanged,
            BiConsumer<LanguageDto, Object> onDefaultLanguageChanged,
            Consumer<Boolean> disableSurroundingComponents,
            EditorContent content,
            ExecutorService executor,
            Runnable updateModelsToPublishCount,
            Consumer<Boolean> setVisibleMenuDesignEditor,
            RepositoryConfiguration repositoryConfiguration) {

        this.executor = executor;
        this.parent = parent;
        this.previewGenerator = previewGenerator;
        this.store = store;
        this.allLanguagesInRepository = allLanguagesInRepository;
        this.modelFieldProviders = modelFieldProviders;
        this.vertexFieldProviders = vertexFieldProviders;
        this.content = content;
        this.contentSelectorFactory = contentSelectorFactory;
        this.setEnabledTopBar = setEnabledTopBar;
        this.setProgressBarVisibility = setProgressBarVisibility;
        this.disableSurroundingComponents = disableSurroundingComponents;
        this.queryBuilderFactory = queryBuilderFactory;
        this.setVisibleMenuDesignEditor = setVisibleMenuDesignEditor;
        this.repositoryConfiguration = repositoryConfiguration;

        // JFXPanel whose setBounds trims width and height on scaled displays, using capScaleToInt
        // below.
        this.webContainer = new JFXPanel() {
            /**
             * Decrements the number, at most four times, while number * scale
             * ends in a .25, .5 or .75 fraction.
             */
            private int capScaleToInt(int number, double scale) {
                int i = 0;

                // Worked case with scale 1.25: 103 gives 128.75, 102 gives 127.5, 101 gives 126.25
                // and 100 gives 125.0, so 103 becomes 100 after three steps. At scale 1.0 the
                // string ends in ".0" and the number is returned unchanged. The cap of four steps
                // bounds the loop for scales whose products keep a quarter fraction.
                double ws = (number * scale);
                while (i < 4 && (Double.toString(ws).endsWith(".25")
                        || Double.toString(ws).endsWith(".75")
                        || Double.toString(ws).endsWith(".5"))) {
                    ws = (--number * scale);
                    i++;
                }

                return number;
            }

            @Override
            public void setBounds(int x, int y, int width, int height) {
                // Before the panel is displayable there is no graphics configuration and so no
                // scale to read, so the requested size is passed through untouched.
                if (getGraphicsConfiguration()  != null) {
                    // The default transform's scale is the display scaling factor, for example
                    // 1.25 or 1.5 on a HiDPI screen.
                    double scaleX = this.getGraphicsConfiguration().getDefaultTransform().getScaleX();
                    double scaleY = this.getGraphicsConfiguration().getDefaultTransform().getScaleY();

                    int w = capScaleToInt(width, scaleX);
                    int h = capScaleToInt(height, scaleY);
                    super.setBounds(x, y, w, h);
                } else {
                    super.setBounds(x, y, width, height);
                }
            }
        };
        this.btnDesignMenu = getDesignIconButton();
        this.btnEditMenu = getEditIconButton();
        this.btnEditFunctions = getEditIconButton();
        this.btnAddLeftPanel = getAddIconButton();
        this.btnEditLeftPanel = getEditIconButton();
        this.btnRemoveLeftPanel = getRemoveIconButton();
        this.btnAddBottomPanel = getAddIconButton();
        this.btnEditBottomPanel = getEditIconButton();
        this.btnRemoveBottomPanel = getRemoveIconButton();
        this.btnAddRightPanel = getAddIconButton();
        this.btnEditRightPanel = getEditIconButton();
        this.btnRemoveRightPanel = getRemoveIconButton();
        this.btnEditModel = getEditIconButton();
        // initComponents makes this panel non-opaque, so super.paintComponent would not fill it;
        // filling by hand draws the half-transparent black backdrop over the preview.
        this.pnlEditorOverlay = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
                super.paintComponent(g);
            }
        };

        // Computed once from the model extensions and shared by the panel, function-button and
        // model-area editors.
        this.availableEdgeTypes = PublishHelper.getAllEdgeTypes(modelExtensions);

        // The three side-panel editors differ only in their PanelLocation; everything else is the
        // same shared state.
        this.leftPanelEditor = new InfoPanelEditor(
                InfoPanelEditor.PanelLocation.LEFT,
                parent, store, allLanguagesInRepository,
                availableEdgeTypes, modelFieldProviders, vertexFieldProviders, queryBuilderFactory, content, executor, contentSelectorFactory, repositoryConfiguration);
        this.bottomPanelEditor = new InfoPanelEditor(
                InfoPanelEditor.PanelLocation.BOTTOM,
                parent, store, allLanguagesInRepository,
                availableEdgeTypes, modelFieldProviders, vertexFieldProviders, queryBuilderFactory, content, executor, contentSelectorFactory, repositoryConfiguration);
        this.rightPanelEditor = new InfoPanelEditor(
                InfoPanelEditor.PanelLocation.RIGHT,
                parent, store, allLanguagesInRepository,
                availableEdgeTypes, modelFieldProviders, vertexFieldProviders, queryBuilderFactory, content, executor, contentSelectorFactory, repositoryConfiguration);
        MenuProviderFacade menuProvider = store.getMenuProvider();
        this.menuEditor = new MenuEditor(parent, this, contentSelectorFactory, allLanguagesInRepository, store, menuProvider, queryBuilderFactory, executor, updateModelsToPublishCount);
        this.functionButtonsEditor = new FunctionButtonsEditor(
                parent, store, allLanguagesInRepository, publishProfileLocatorService, PublishHelper.getAllModelTypes(modelExtensions),
                onIncludedLanguagesChanged, languageDto -> onDefaultLanguageChanged.accept(languageDto, this), executor,
                availableEdgeTypes, modelFieldProviders, vertexFieldProviders, content, contentSelectorFactory, repositoryConfiguration);
        this.functionButtonsEditor.load();

        initComponents();
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);

        if (pnlButtonOverlay != null) {
            pnlButtonOverlay.setBounds(0, 0, width, height);
        }
        if (pnlEditorOverlay != null) {
            pnlEditorOverlay.setBounds(0, 0, width, height);
        }
        if (webContainer != null) {
            if (mobilePreview) {
                // Mobile view: for a 1200 px wide pane the web container gets x 400 and width 400.
                // Its own setBounds may then trim the width further for display scaling.
                webContainer.setBounds((int) (getBounds().getWidth() / 3), 0, (int) (getBounds().getWidth() / 3), (int) getBounds().getHeight());
            } else {
                webContainer.setBounds(0, 0, (int) getBounds().getWidth(), (int) getBounds().getHeight());
            }
        }
    }

    public Layout getPublishProfileLayout() {
        return publishProfileLayout;
    }

    /**
     * Replaces null panels, menus and function-button lists on the given object with empty ones,
     * so later code can dereference them without checks. It then rebuilds the area buttons and
     * refreshes with LOADING, which shows the layout's start model.
     */
    public void setPublishProfileLayout(Layout publishProfileLayout) {
        this.publishProfileLayout = publishProfileLayout;
        if (this.publishProfileLayout.getPanels() == null) {
            this.publishProfileLayout.setPanels(new PanelsDto());
        }
        if (this.publishProfileLayout.getMenus() == null) {
            this.publishProfileLayout.setMenus(new ArrayList<>());
        }
        if (this.publishProfileLayout.getFunctionButtons() == null) {
            this.publishProfileLayout.setFunctionButtons(new ArrayList<>());
        }

        updateButtonVisibility();
        updatePreview(PreviewUpdateType.LOADING);
    }

    /**
     * Passes the language to every sub-editor and the preview generator before refreshing, so the
     * regenerated preview already uses it; the current model stays selected.
     */
    public void setSelectedLanguage(LanguageDto selectedLanguage) {
        this.selectedLanguage = selectedLanguage;

        leftPanelEditor.setSelectedLanguage(selectedLanguage);
        bottomPanelEditor.setSelectedLanguage(selectedLanguage);
        rightPanelEditor.setSelectedLanguage(selectedLanguage);
        menuEditor.setSelectedLanguage(selectedLanguage);
        previewGenerator.setSelectedLanguage(selectedLanguage);
        functionButtonsEditor.setSelectedLanguage(selectedLanguage);
        updatePreview(PreviewUpdateType.USER_CHANGED_SETTINGS);
    }

    /**
     * Decision path: with no layout nothing happens; with zero selected models the splash page is
     * shown; with no start model id nothing happens; otherwise the refresh flag is set and the
     * update type picks which model id to preview.
     */
    public void updatePreview(PreviewUpdateType updateType) {
        if (publishProfileLayout != null) {
            if (publishProfileLayout.getContentDto().getSelectedModels() == 0) {
                showSplashScreen();
                // With a null directory this loads no URL; it still re-runs a queued refresh,
                // re-enables the top bar, hides the progress bar and clears the last navigated id.
                loadUrlInWebContainer(null, null);
            } else if (publishProfileLayout.getStartModelWebId() != null) {
                // Set before showPreview, which clears it only when the generator is ready to
                // start work. Otherwise it stays set for loadUrlInWebContainer to pick up later.
                setPreviewUpdateRequired();

                switch (updateType) {
                    // Both a fresh load and an explicit start-model choice reset the preview and
                    // the selected model to the layout's start model.
                    case LOADING:
                    case USER_SELECTED_START_MODEL:
                        showPreview(publishProfileLayout.getStartModelWebId());
                        selectedModelWebId = publishProfileLayout.getStartModelWebId();
                        break;
                    // A settings change keeps the model the user navigated to, falling back to the
                    // start model the first time.
                    case USER_CHANGED_SETTINGS:
                        if (selectedModelWebId != null) {
                            showPreview(selectedModelWebId);
                        } else {
                            showPreview(publishProfileLayout.getStartModelWebId());
                            selectedModelWebId = publishProfileLayout.getStartModelWebId();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Needs a layout already set. The edit flag is the inverse of interactive and is written
     * before the refresh, so the regenerated preview reflects the mode; the overlays are then
     * taken down or put back.
     */
    public void setInteractivePreview(boolean interactive) {
        publishProfileLayout.setEdit(!interactive);
        updatePreview(PreviewUpdateType.USER_CHANGED_SETTINGS);
        if (interactive) {
            enableInteractivePreview();
        } else {
            disableInteractivePreview();
        }
    }

    /**
     * Only the border changes here; the middle-third geometry is applied by setBounds, which reads
     * mobilePreview. The reload runs on the JavaFX thread and is skipped while initFX has not yet
     * created the engine.
     */
    public void previewMobileView(boolean mobile) {
        this.mobilePreview = mobile;
        if (mobile) {
            webContainer.setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));
        } else {
            webContainer.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, Color.LIGHT_GRAY));
        }
        Platform.runLater(() -> {
            if (webEngine != null) {
                webEngine.reload();
            }
        });
    }

    /**
     * Unlike updateContext, this also passes the context to the three panel editors and refreshes
     * unconditionally with LOADING, which returns the preview to the start model.
     */
    public void setContext(RestContext context) {
        this.restContext = context;
        previewGenerator.setContext(context);
        menuEditor.setContext(context);
        functionButtonsEditor.setContext(context);
        updatePreview(PreviewUpdateType.LOADING);

        leftPanelEditor.setRestContext(context);
        bottomPanelEditor.setRestContext(context);
        rightPanelEditor.setRestContext(context);
    }

    public void updateContext(RestContext context) {
        restContext = context;
        previewGenerator.setContext(context);
        menuEditor.setContext(context);
        functionButtonsEditor.setContext(context);
        // The refresh is skipped when the context is cleared to null or once the executor has been
        // shut down; otherwise the selected model is kept.
        if (context != null && !executor.isShutdown()) {
            updatePreview(PreviewUpdateType.USER_CHANGED_SETTINGS);
        }
    }

    public void setModelIds(Set<Long> modelIds) {
        functionButtonsEditor.setModelIds(modelIds);
    }

    public void fillLists(List<PublishListProvider.PublishedList> lists) {
        menuEditor.fillLists(lists);
    }

    public void setTranslations(JsonObject translations) {
        previewGenerator.setTranslations(translations);
    }

    /**
     * These three accessors all run assertEDT, so the flag is confined to the Event Dispatch
     * Thread and needs no synchronisation.
     */
    private boolean isPreviewUpdateRequired() {
        assertEDT();
        return previewUpdateQueued;
    }

    private void setPreviewUpdateRequired() {
        assertEDT();
        previewUpdateQueued = true;
    }

    private void clearPreviewUpdateRequired() {
        assertEDT();
        previewUpdateQueued = false;
    }

    /**
     * Fails fast with a RuntimeException when called from the JavaFX thread or an executor thread.
     */
    private void assertEDT() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("This method must be called on the Event Dispatch Thread (EDT)");
        }
    }

    /**
     * Sets up the overlays and their mouse handling, adds the web container to the bottom layer,
     * builds both overlays, and finally starts JavaFX initialisation.
     */
    private void initComponents() {
        pnlButtonOverlay.setOpaque(false);
        pnlEditorOverlay.setOpaque(false);
        pnlEditorOverlay.setBackground(new Color(0, 0, 0, 128));
        pnlEditorOverlay.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Swing delivers a mouse event to the deepest component that has a listener for
                // it. Clicks inside an editor therefore reach the editor's clickConsumer, and only
                // clicks on the bare backdrop end editing.
                if (e.getComponent().equals(pnlEditorOverlay)) {
                    panelStopEditActionPerformed();
                }
            }
        });
        // On each move, each area fades in exactly when the pointer is inside it.
        // ButtonAreaPanel.contains tests against getBounds, so the overlay's own coordinates can
        // be passed in directly. Example with a 110 px menu and no left panel: the left area spans
        // x 0 to 40 from y 110 down, so the point (20, 300) shows only that area.
        pnlButtonOverlay.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                Stream.of(pnlLeftPanelArea, pnlRightPanelArea, pnlBottomPanelArea, pnlMenuArea, pnlFunctionButtonArea, pnlModelArea).forEach(panel -> {
                    panel.setVisibleByFade(panel.contains(e.getPoint()));
                });
            }
        });
        // Once the pointer is over the menu area, motion events go to that area instead of the
        // overlay. The area sits at 0,0, so its local point equals the overlay point. Visibility
        // is recomputed only when the pointer is in the excluded corner of its rectangle, which
        // lets the function-button strip fade in there.
        pnlMenuArea.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                if (!pnlMenuArea.contains(e.getPoint())) {
                    Stream.of(pnlLeftPanelArea, pnlRightPanelArea, pnlBottomPanelArea, pnlMenuArea, pnlFunctionButtonArea, pnlModelArea).forEach(panel -> {
                        panel.setVisibleByFade(panel.contains(e.getPoint()));
                    });
                }
            }
        });
        // Registering a listener makes Swing send clicks inside the editors to them, so the
        // backdrop's close handler does not fire. Consuming the event adds nothing to that.
        MouseAdapter clickConsumer = new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                e.consume();
            }
        };
        leftPanelEditor.addMouseListener(clickConsumer);
        bottomPanelEditor.addMouseListener(clickConsumer);
        rightPanelEditor.addMouseListener(clickConsumer);
        menuEditor.addMouseListener(clickConsumer);
        functionButtonsEditor.addMouseListener(clickConsumer);
        // A component that has not been laid out has 0x0 bounds, so the real size arrives later
        // through setBounds.
        webContainer.setBounds(0, 0, (int) getBounds().getWidth(), (int) getBounds().getHeight());
        webContainer.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, Color.LIGHT_GRAY));
        add(webContainer, JLayeredPane.DEFAULT_LAYER);
        initButtonsOverlay();
        initEditorsOverlay();

        // Creating a JFXPanel starts the JavaFX runtime, which is why runLater can be used here.
        // setImplicitExit(false) keeps that runtime alive after its last window closes, so later
        // runLater calls still run.
        Platform.setImplicitExit(false);
        // The WebView must be created on the JavaFX thread; until this runs, webEngine stays null.
        Platform.runLater(() -> initFX(webContainer));
    }

    /**
     * Wires each area and its buttons to the same actions: clicking a side area adds a default
     * panel when none exists and otherwise edits it, and the remove buttons go through a
     * confirmation first.
     */
    private void initButtonsOverlay() {
        pnlMenuArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                btnEditMenuActionPerformed();
            }
        });
        btnDesignMenu.addActionListener(e -> btnDesignMenuActionPerformed());
        btnEditMenu.addActionListener(e -> btnEditMenuActionPerformed());

        pnlFunctionButtonArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                btnEditFunctionsActionPerformed();
            }
        });
        btnEditFunctions.addActionListener(e -> btnEditFunctionsActionPerformed());

        pnlModelArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                btnEditModelActionPerformed();
            }
        });
        btnEditModel.addActionListener(e -> btnEditModelActionPerformed());

        pnlLeftPanelArea.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // Reads the layout's panels on every click, so this handler relies on
                    // setPublishProfileLayout having run and having replaced null panels.
                    if(publishProfileLayout.getPanels().getLeftPanel() == null) {
                        btnAddLeftPanelActionPerformed();
                    } else {
                        btnEditLeftPanelActionPerformed();
                    }
                }
            });
        btnAddLeftPanel.addActionListener(e -> btnAddLeftPanelActionPerformed());
        btnEditLeftPanel.addActionListener(e -> btnEditLeftPanelActionPerformed());
        btnRemoveLeftPanel.addActionListener(e -> removePanelAction(btnRemoveLeftPanel, SwingConstants.LEFT));
        pnlBottomPanelArea.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    if(publishProfileLayout.getPanels().getBottomPanel() == null) {
                        btnAddBottomPanelActionPerformed();
                    } else {
                        btnEditBottomPanelActionPerformed();
                    }
                }
            });
        btnAddBottomPanel.addActionListener(e -> btnAddBottomPanelActionPerformed());
        btnEditBottomPanel.addActionListener(e -> btnEditBottomPanelActionPerformed());
        btnRemoveBottomPanel.addActionListener(e -> removePanelAction(btnRemoveBottomPanel, SwingConstants.BOTTOM));
        pnlRightPanelArea.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    if(publishProfileLayout.getPanels().getRightPanel() == null) {
                        btnAddRightPanelActionPerformed();
                    } else {
                        btnEditRightPanelActionPerformed();
                    }
                }
            });
        btnAddRightPanel.addActionListener(e -> btnAddRightPanelActionPerformed());
        btnEditRightPanel.addActionListener(e -> btnEditRightPanelActionPerformed());
        btnRemoveRightPanel.addActionListener(e -> removePanelAction(btnRemoveRightPanel, SwingConstants.RIGHT));

        // "nogrid" with absolute "pos x1 y1 x2 y2" constraints gives each area its four edges
        // directly, as offsets from the container edges.
        pnlButtonOverlay.setLayout(new MigLayout("nogrid"));

        pnlMenuArea.add(btnDesignMenu, "cell 0 0, top, right");
        pnlMenuArea.add(btnEditMenu, "cell 0 0, top, right");
        pnlFunctionButtonArea.add(btnEditFunctions, "top, right");
        pnlModelArea.add(btnEditModel, "top, right");
        pnlLeftPanelArea.add(btnAddLeftPanel, "center");
        pnlBottomPanelArea.add(btnAddBottomPanel, "center");
        pnlRightPanelArea.add(btnAddRightPanel, "center");

        // Initial geometry for a 1000x700 overlay: menu 0,0 to 680,100; function buttons 680,0 to
        // 1000,100; left 0,100 to 40,700; model 40,100 to 960,660; bottom 40,660 to 960,700; right
        // 960,100 to 1000,700. updateButtonAreaSizes replaces these once a layout is set.
        pnlButtonOverlay.add(pnlMenuArea, "pos 0px 0px (container.x2 - 320px) 100px");
        pnlButtonOverlay.add(pnlFunctionButtonArea, "pos (container.x2 - 320px) 0px container.x2 100px");
        pnlButtonOverlay.add(pnlLeftPanelArea, "pos 0px 100px 40px container.y2");
        pnlButtonOverlay.add(pnlModelArea, "pos 40px 100px (container.x2 - 40px) (container.y2 - 40px)");
        pnlButtonOverlay.add(pnlBottomPanelArea, "pos 40px (container.y2 - 40px) (container.x2 - 40px) container.y2");
        pnlButtonOverlay.add(pnlRightPanelArea, "pos (container.x2 - 40px) 100px container.x2 container.y2");

        pnlButtonOverlay.setBounds(0, 0, (int) getBounds().getWidth(), (int) getBounds().getHeight());
        // PALETTE_LAYER lies above DEFAULT_LAYER, so the areas draw over the web view.
        add(pnlButtonOverlay, JLayeredPane.PALETTE_LAYER);
    }

    /**
     * Rebuilds each side area from the layout: with no panel it holds only the centred add button,
     * otherwise edit and remove stacked at the top right. removeAll comes first because the same
     * button instances are re-added. Sizes are then recomputed and revalidate/repaint applies the
     * new constraints.
     */
    private void updateButtonVisibility() {
        if (publishProfileLayout != null) {
            if (publishProfileLayout.getPanels().getLeftPanel() == null) {
                pnlLeftPanelArea.removeAll();
                pnlLeftPanelArea.add(btnAddLeftPanel, "center");
            } else {
                pnlLeftPanelArea.removeAll();
                pnlLeftPanelArea.add(btnEditLeftPanel, "cell 0 0, flowy, top, right");
                pnlLeftPanelArea.add(btnRemoveLeftPanel, "cell 0 0, flowy, top, right");
            }

            if (publishProfileLayout.getPanels().getBottomPanel() == null) {
                pnlBottomPanelArea.removeAll();
                pnlBottomPanelArea.add(btnAddBottomPanel, "center");
            } else {
                pnlBottomPanelArea.removeAll();
                pnlBottomPanelArea.add(btnEditBottomPanel, "cell 0 0, flowy, top, right");
                pnlBottomPanelArea.add(btnRemoveBottomPanel, "cell 0 0, flowy, top, right");
            }

            if (publishProfileLayout.getPanels().getRightPanel() == null) {
                pnlRightPanelArea.removeAll();
                pnlRightPanelArea.add(btnAddRightPanel, "center");
            } else {
                pnlRightPanelArea.removeAll();
                pnlRightPanelArea.add(btnEditRightPanel, "cell 0 0, flowy, top, right");
                pnlRightPanelArea.add(btnRemoveRightPanel, "cell 0 0, flowy, top, right");
            }
        }

        updateButtonAreaSizes();

        revalidate();
        repaint();
    }

    /**
     * The bottom editor is taken off the editor overlay here and only put back, placed to match
     * the side panels, by updateBottomPanelEditorSize when bottom editing starts.
     */
    private void updateButtonAreaSizes() {
        pnlEditorOverlay.remove(bottomPanelEditor);
        if (publishProfileLayout != null) {
            // The menu strip is at least 110 px tall: a designed height of 80 gives 110, and 150
            // stays 150.
            int menuHeight = Math.max(publishProfileLayout.getMenuDesignDto().getHeight(), 110);
            // With a search button the function area takes the full top-right block from y 0 and
            // the menu stops 320 px short of the right edge. Without one, the menu spans the full
            // width and the function area is a 40 px strip at the bottom of the menu's right end;
            // for a 110 px menu that is y 70 to 110.
            boolean searchOn = publishProfileLayout.getFunctionButtons().stream()
                    .anyMatch(functionButtonDto -> functionButtonDto.isType(FunctionButtonType.SEARCH));

            String menuWidth = searchOn ? "(container.x2 - 320px)" : "container.x2";
            int functionsAreaTop = searchOn ? 0 : menuHeight - 40;
            // A side panel that exists widens its area and the model area's matching edge from 40
            // px to 300 px; a bottom panel raises the bottom edge from 40 px to 200 px.
            String leftPanelRight = publishProfileLayout.getPanels().getLeftPanel() != null ? "300px" : "40px";
            String modelPanelLeft = publishProfileLayout.getPanels().getLeftPanel() != null ? "300px" : "40px";
            String modelPanelBottom = publishProfileLayout.getPanels().getBottomPanel() != null ? "(container.y2 - 200px)" : "(container.y2 - 40px)";
            String modelPanelRight = publishProfileLayout.getPanels().getRightPanel() != null ? "(container.x2 - 300px)" : "(container.x2 - 40px)";
            String rightPanelLeft = publishProfileLayout.getPanels().getRightPanel() != null ? "(container.x2 - 300px)" : "(container.x2 - 40px)";
            String bottomPanelTop = publishProfileLayout.getPanels().getBottomPanel() != null ? "(container.y2 - 200px)" : "(container.y2 - 40px)";
            String bottomPanelLeft = publishProfileLayout.getPanels().getLeftPanel() != null ? "300px" : "40px";
            String bottomPanelRight = publishProfileLayout.getPanels().getRightPanel() != null ? "(container.x2 - 300px)" : "(container.x2 - 40px)";

            // The areas are removed and re-added so that their new constraint strings take effect.
            pnlButtonOverlay.remove(pnlMenuArea);
            pnlButtonOverlay.remove(pnlFunctionButtonArea);
            pnlButtonOverlay.remove(pnlLeftPanelArea);
            pnlButtonOverlay.remove(pnlModelArea);
            pnlButtonOverlay.remove(pnlRightPanelArea);
            pnlButtonOverlay.remove(pnlBottomPanelArea);

            // Notch corner for the menu shape. In a 1000 px overlay without search, with a 110 px
            // menu, this is (680, 70). With search the point is (680, 0) and the menu is 680 px
            // wide, so MenuButtonArea falls back to a plain rectangle.
            pnlMenuArea.setPoint(new Point(pnlButtonOverlay.getWidth() - 320, functionsAreaTop));
            pnlButtonOverlay.add(pnlMenuArea, String.format("pos 0px 0px %s %dpx", menuWidth, menuHeight));
            pnlButtonOverlay.add(pnlFunctionButtonArea, String.format("pos (container.x2 - 320px) %dpx container.x2 %dpx", functionsAreaTop, menuHeight));
            pnlButtonOverlay.add(pnlLeftPanelArea, String.format("pos 0px %dpx %s container.y2", menuHeight, leftPanelRight));
            pnlButtonOverlay.add(pnlModelArea, String.format("pos %s %dpx %s %s", modelPanelLeft, menuHeight, modelPanelRight, modelPanelBottom));
            pnlButtonOverlay.add(pnlRightPanelArea, String.format("pos %s %dpx container.x2 container.y2", rightPanelLeft, menuHeight));
            pnlButtonOverlay.add(pnlBottomPanelArea, String.format("pos %s %s %s container.y2", bottomPanelLeft, bottomPanelTop, bottomPanelRight));
        }
    }

    /**
     * Places the bottom editor between whichever side panels exist, 217 px tall from the bottom.
     * With only a left panel in a 1000 px overlay it spans x 300 to 1000.
     */
    private void updateBottomPanelEditorSize() {
        pnlEditorOverlay.remove(bottomPanelEditor);
        if (publishProfileLayout != null) {
            if (this.publishProfileLayout.getPanels().getLeftPanel() != null && this.publishProfileLayout.getPanels().getRightPanel() != null) {
                pnlEditorOverlay.add(bottomPanelEditor, "pos 300px (container.y2 - 217px) (container.x2 - 300px) container.y2");
            } else if (this.publishProfileLayout.getPanels().getLeftPanel() != null) {
                pnlEditorOverlay.add(bottomPanelEditor, "pos 300px (container.y2 - 217px) container.x2 container.y2");
            } else if (this.publishProfileLayout.getPanels().getRightPanel() != null) {
                pnlEditorOverlay.add(bottomPanelEditor, "pos 0px (container.y2 - 217px) (container.x2 - 300px) container.y2");
            } else {
                pnlEditorOverlay.add(bottomPanelEditor, "pos 0px (container.y2 - 217px) container.x2 container.y2");
            }
        }
    }

    /**
     * Every editor is added once and hidden, and the edit actions make one visible. The menu
     * editor gives no bottom edge, so it keeps its preferred height, and the function buttons
     * editor grows vertically but no taller than 300 px.
     */
    private void initEditorsOverlay() {
        pnlEditorOverlay.setLayout(new MigLayout());
        pnlEditorOverlay.add(menuEditor, "pos 170px 0px (container.x2 - 320px)");
        menuEditor.setVisible(false);
        pnlEditorOverlay.add(functionButtonsEditor, "pos (container.x2 - 320px) 50px container.x2, growy, height ::300");
        functionButtonsEditor.setVisible(false);
        pnlEditorOverlay.add(leftPanelEditor, "pos 0px 100px 300px container.y2");
        leftPanelEditor.setVisible(false);
        pnlEditorOverlay.add(bottomPanelEditor, "pos 300px (container.y2 - 217px) (container.x2 - 300px) container.y2");
        bottomPanelEditor.setVisible(false);
        pnlEditorOverlay.add(rightPanelEditor, "pos (container.x2 - 314px) 100px container.x2 container.y2");
        rightPanelEditor.setVisible(false);
    }

    /**
     * No editor inside the overlay is shown for menu design: the host shows its design editor
     * through the callback, and closeEditors hides it again for MENU_DESIGN.
     */
    private void btnDesignMenuActionPerformed() {
        activeEditor = Editors.MENU_DESIGN;
        enableEditors();
        setVisibleMenuDesignEditor.accept(true);
    }

    private void btnEditMenuActionPerformed() {
        activeEditor = Editors.MENU;
        // Puts the message's top-left corner 200 px left of and 150 px above the model area's
        // centre. For a model area at 40,110 sized 920x550 that gives 300,235.
        final int xCoordinateEditorMessage = pnlModelArea.getX() + (pnlModelArea.getWidth() / 2) - 200;
        final int yCoordinateEditorMessage = pnlModelArea.getY() + (pnlModelArea.getHeight() / 2) - 150;

        enableEditors();
        // The menu editor works on the current layout; closeEditors copies its menus back into it.
        menuEditor.setPublishProfileLayout(publishProfileLayout);
        menuEditor.setVisible(true);
        pnlEditorMessageOverlay = new EditorMessageOverlay(BUNDLE.getString("PagesService.editor.labelStopEditingMenu"));
        pnlEditorOverlay.add(pnlEditorMessageOverlay, String.format("pos %s %s", xCoordinateEditorMessage, yCoordinateEditorMessage));
    }

    private void btnEditFunctionsActionPerformed() {
        activeEditor = Editors.FUNCTION_BUTTONS;
        final int xCoordinateEditorMessage = pnlModelArea.getX() + (pnlModelArea.getWidth() / 2) - 200;
        final int yCoordinateEditorMessage = pnlModelArea.getY() + (pnlModelArea.getHeight() / 2) - 150;

        enableEditors();
        functionButtonsEditor.setLayout(publishProfileLayout);
        functionButtonsEditor.setVisible(true);
        pnlEditorMessageOverlay = new EditorMessageOverlay(BUNDLE.getString("PagesService.editor.labelStopEditingFunctions"));
        pnlEditorOverlay.add(pnlEditorMessageOverlay, String.format("pos %s %s", xCoordinateEditorMessage, yCoordinateEditorMessage));
    }

    /**
     * The model area editor is a separate window. panelStopEditActionPerformed runs once
     * setVisible returns; since MODEL_AREA matches no write-back case in closeEditors, that step
     * just restores the button overlay and refreshes the preview.
     */
    private void btnEditModelActionPerformed() {
        activeEditor = Editors.MODEL_AREA;
        enableEditors();
        ModelAreaEditor modelAreaEditor = new ModelAreaEditor(
                UIHelper.getPagesProfileEditor(this), publishProfileLayout, store, queryBuilderFactory,
                selectedLanguage, executor, allLanguagesInRepository, availableEdgeTypes,
                modelFieldProviders, vertexFieldProviders, content, contentSelectorFactory, restContext, repositoryConfiguration);
        modelAreaEditor.setLocationRelativeTo(UIHelper.getPagesProfileEditor(this));
        modelAreaEditor.setVisible(true);
        panelStopEditActionPerformed();
    }

    /**
     * The default panel is stored in the layout before the editor opens, so the panel stays even
     * if the user closes the editor without changes. The bottom and right variants below work the
     * same way.
     */
    private void btnAddLeftPanelActionPerformed() {
        publishProfileLayout.getPanels().setLeftPanel(PanelDto.createDefaultPanelDto());
        btnEditLeftPanelActionPerformed();
    }

    private void btnAddBottomPanelActionPerformed() {
        publishProfileLayout.getPanels().setBottomPanel(PanelDto.createDefaultPanelDto());
        btnEditBottomPanelActionPerformed();
    }

    private void btnAddRightPanelActionPerformed() {
        publishProfileLayout.getPanels().setRightPanel(PanelDto.createDefaultPanelDto());
        btnEditRightPanelActionPerformed();
    }

    private void btnEditLeftPanelActionPerformed() {
        activeEditor = Editors.LEFT;
        final int xCoordinateEditorMessage = pnlModelArea.getX() + (pnlModelArea.getWidth() / 2) - 200;
        final int yCoordinateEditorMessage = pnlModelArea.getY() + (pnlModelArea.getHeight() / 2) - 150;

        enableEditors();
        leftPanelEditor.setPublishProfileLayout(publishProfileLayout);
        leftPanelEditor.setPanelDto(publishProfileLayout.getPanels().getLeftPanel());
        leftPanelEditor.setVisible(true);
        leftPanelEditor.unselectLayoutButtons();
        pnlEditorMessageOverlay = new EditorMessageOverlay(BUNDLE.getString("PagesService.editor.labelStopEditingPanel"));
        pnlEditorOverlay.add(pnlEditorMessageOverlay, String.format("pos %s %s", xCoordinateEditorMessage, yCoordinateEditorMessage));
    }

    private void btnEditBottomPanelActionPerformed() {
        activeEditor = Editors.BOTTOM;
        final int xCoordinateEditorMessage = pnlModelArea.getX() + (pnlModelArea.getWidth() / 2) - 200;
        final int yCoordinateEditorMessage = pnlModelArea.getY() + (pnlModelArea.getHeight() / 2) - 150;

        // Repositions the bottom editor for the current side panels before showing it.
        updateBottomPanelEditorSize();

        enableEditors();
        bottomPanelEditor.setPublishProfileLayout(publishProfileLayout);
        bottomPanelEditor.setPanelDto(publishProfileLayout.getPanels().getBottomPanel());
        bottomPanelEditor.setVisible(true);
        pnlEditorMessageOverlay = new EditorMessageOverlay(BUNDLE.getString("PagesService.editor.labelStopEditingPanel"));
        pnlEditorOverlay.add(pnlEditorMessageOverlay, String.format("pos %s %s", xCoordinateEditorMessage, yCoordinateEditorMessage));
    }

    private void btnEditRightPanelActionPerformed() {
        activeEditor = Editors.RIGHT;

        enableEditors();
        rightPanelEditor.setPublishProfileLayout(publishProfileLayout);
        rightPanelEditor.setPanelDto(publishProfileLayout.getPanels().getRightPanel());
        rightPanelEditor.setVisible(true);
        pnlEditorMessageOverlay = new EditorMessageOverlay(BUNDLE.getString("PagesService.editor.labelStopEditingPanel"));
        // Centred on the whole overlay rather than on the model area: in a 1000x700 overlay the
        // message's top-left lands at 300,200.
        pnlEditorOverlay.add(pnlEditorMessageOverlay, "pos (container.x2 / 2 - 200px) (container.y2 / 2 - 150px)");
    }

    /**
     * Maps the orientation to a translated panel name for the popup, anchored at the clicked
     * button. The removal itself is handed over as a callback instead of running here.
     */
    private void removePanelAction(Component component, int orientation) {
        String panelName = "";

        switch (orientation) {
            case SwingConstants.LEFT:
                panelName = BUNDLE.getString("PagesService.editor.leftPanel");
                break;
            case SwingConstants.BOTTOM:
                panelName = BUNDLE.getString("PagesService.editor.bottomPanel");
                break;
            case SwingConstants.RIGHT:
                panelName = BUNDLE.getString("PagesService.editor.rightPanel");
                break;
            default:
                break;
        }

        UIHelper.deleteConfirmationPopup(component, panelName, parent, () -> removePanel(orientation));
    }

    /**
     * Clears the chosen panel in the layout, rebuilds the area so its add button returns, and
     * refreshes the preview. An unknown orientation changes nothing but still refreshes.
     */
    private void removePanel(int orientation) {
       switch (orientation) {
            case SwingConstants.LEFT:
                publishProfileLayout.getPanels().setLeftPanel(null);
                break;
            case SwingConstants.BOTTOM:
                publishProfileLayout.getPanels().setBottomPanel(null);
                break;
            case SwingConstants.RIGHT:
                publishProfileLayout.getPanels().setRightPanel(null);
                break;
            default:
                break;
        }
        updateButtonVisibility();
        updatePreview(PreviewUpdateType.USER_CHANGED_SETTINGS);
    }

    /**
     * The order matters: closeEditors first writes the editor's data into the layout,
     * enableButtons then rebuilds the areas from that updated layout, and the preview is
     * regenerated from it last.
     */
    private void panelStopEditActionPerformed() {
        closeEditors();
        enableButtons();
        updatePreview(PreviewUpdateType.USER_CHANGED_SETTINGS);
    }

    /**
     * Public so the host can close an open editor as well. It copies the side-panel DTO or the
     * menus back into the layout, removes the message and hides the editor; resetting activeEditor
     * makes a second call do nothing.
     */
    public void closeEditors() {
        if (activeEditor != null) {
            switch (activeEditor) {
                case LEFT -> {
                    publishProfileLayout.getPanels().setLeftPanel(leftPanelEditor.getPanelDto());
                    pnlEditorOverlay.remove(pnlEditorMessageOverlay);
                    leftPanelEditor.setVisible(false);
                }
                case BOTTOM -> {
                    publishProfileLayout.getPanels().setBottomPanel(bottomPanelEditor.getPanelDto());
                    pnlEditorOverlay.remove(pnlEditorMessageOverlay);
                    bottomPanelEditor.setVisible(false);
                }
                case RIGHT -> {
                    publishProfileLayout.getPanels().setRightPanel(rightPanelEditor.getPanelDto());
                    pnlEditorOverlay.remove(pnlEditorMessageOverlay);
                    rightPanelEditor.setVisible(false);
                }
                case MENU -> {
                    publishProfileLayout.setMenus(menuEditor.getMenus());
                    pnlEditorOverlay.remove(pnlEditorMessageOverlay);
                    menuEditor.setVisible(false);
                }
                case FUNCTION_BUTTONS -> {
                    functionButtonsEditor.setVisible(false);
                    pnlEditorOverlay.remove(pnlEditorMessageOverlay);
                }
                case MENU_DESIGN -> setVisibleMenuDesignEditor.accept(false);
                default -> {
                }
            }
            activeEditor = null;
        }
    }

    /**
     * Swaps the button overlay for the full-size editor overlay and has the host disable the
     * surrounding components.
     */
    private void enableEditors() {
        remove(pnlButtonOverlay);
        pnlEditorOverlay.setBounds(0, 0, (int) getBounds().getWidth(), (int) getBounds().getHeight());
        add(pnlEditorOverlay, JLayeredPane.PALETTE_LAYER);
        disableSurroundingComponents.accept(true);
    }

    /**
     * The reverse of enableEditors. Button visibility is rebuilt first, so the restored overlay
     * reflects any panel that was added or removed.
     */
    private void enableButtons() {
        updateButtonVisibility();
        remove(pnlEditorOverlay);
        pnlButtonOverlay.setBounds(0, 0, (int) getBounds().getWidth(), (int) getBounds().getHeight());
        add(pnlButtonOverlay, JLayeredPane.PALETTE_LAYER);
        disableSurroundingComponents.accept(false);
    }

    /**
     * Takes down whichever overlay is present, so mouse input reaches the web view, and records it
     * in lastOverlay; if neither is present, lastOverlay keeps its earlier value. Surrounding
     * components stay enabled while the preview is interactive.
     */
    private void enableInteractivePreview() {
        if (Arrays.asList(getComponents()).contains(pnlEditorOverlay)) {
            remove(pnlEditorOverlay);
            lastOverlay = pnlEditorOverlay;
            isPanelEditingActive = true;
        }
        if (Arrays.asList(getComponents()).contains(pnlButtonOverlay)) {
            remove(pnlButtonOverlay);
            lastOverlay = pnlButtonOverlay;
            isPanelEditingActive = false;
        }
        disableSurroundingComponents.accept(false);
        revalidate();
        repaint();
    }

    /**
     * Puts back the recorded overlay, or the button overlay when none was recorded, and restores
     * the disabled state that matches it.
     */
    private void disableInteractivePreview() {
        if (lastOverlay != null) {
            add(lastOverlay, JLayeredPane.PALETTE_LAYER);
        } else {
            add(pnlButtonOverlay, JLayeredPane.PALETTE_LAYER);
        }
        if (isPanelEditingActive) {
            disableSurroundingComponents.accept(true);
        } else {
            disableSurroundingComponents.accept(false);
        }
    }

    private JButton getEditIconButton() {
        return getIconButton("icon:o24/pencil.png", BUNDLE.getString("PagesService.editor.btnEdit"));
    }

    private JButton getDesignIconButton() {
        return getIconButton("icon:o24/painters_palette_brush.png", BUNDLE.getString("PagesService.editor.btnDesign"));
    }

    private JButton getRemoveIconButton() {
        return getIconButton("icon:o24/trash.png", BUNDLE.getString("PagesService.editor.labelDelete"));
    }

    /**
     * Edit, design and remove buttons carry a label and a bordered 115x28 size; the add button
     * from getAddIconButton is icon-only.
     */
    private JButton getIconButton(String icon, String label) {
        JButton button = getButton(icon);
        button.setText(label);
        button.setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));
        button.setBorderPainted(true);
        button.setFocusPainted(true);
        button.setPreferredSize(new Dimension(115, 28));

        return button;
    }

    private JButton getAddIconButton() {
        return getButton("icon:o24/plus.png");
    }

    private JButton getButton(String icon) {
        return UIHelper.getIconButton(icon, null);
    }

    /**
     * Runs on the JavaFX thread. It builds the WebView, records its engine, listens for in-page
     * navigation and shows the splash page.
     */
    private void initFX(JFXPanel jfxPanel) {
        WebView webView = new WebView();
        webEngine = webView.getEngine();

        webEngine.locationProperty().addListener((observable, oldValue, newValue) -> {
            String[] urlParts = newValue.split("#/");

            if (urlParts.length == 2 && oldValue != null) {
                String modelWebId;
                if (urlParts[1].contains("?")) {
                    modelWebId = urlParts[1].split("\\?")[0];
                } else {
                    modelWebId = urlParts[1];
                }

                // Hops to the Event Dispatch Thread because showPreview touches Swing state and
                // its flag accessors assert that thread. Navigation to the id the code itself just
                // loaded is skipped.
                SwingUtilities.invokeLater(() -> {
                    if (!modelWebId.equals(lastNavigatedModelWebId)) {
                        showPreview(modelWebId);
                        lastNavigatedModelWebId = modelWebId;
                        selectedModelWebId = modelWebId;
                    }
                });
            }
        });

        StackPane stackPane = new StackPane();
        Scene scene = new Scene(stackPane);
        stackPane.getChildren().add(webView);
        jfxPanel.setScene(scene);
        if (loadContentAfterInitializing) {
            LOG.warning("When initializing JavaFx loadContentAfterInitializing was true, we expected this to be false");
        }
        // Fills the fresh engine with the splash page right after setup.
        showSplashScreen();
    }

    /**
     * Reads the page on the common ForkJoin pool, choosing the "_sv" file when the default
     * locale's language is Swedish and "_en" otherwise. A missing resource or a read error is
     * logged and rethrown, so the future completes exceptionally.
     */
    private CompletableFuture<String> loadSplashContent(String resource) {
        return CompletableFuture.supplyAsync(() -> {
            String resourceHTML = Locale.getDefault().getLanguage().equals("sv") ? resource + "_sv.html" : resource + "_en.html";
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(resourceHTML), StandardCharsets.UTF_8))) {
                return reader.lines().collect(Collectors.joining("\n"));
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to generate webview preview", ex);
                throw new RuntimeException("Failed to generate webview preview", ex);
            }
        });
    }

    /**
     * Uses the no-models page when a layout exists with zero selected models, and the general
     * splash otherwise. The content is loaded on the JavaFX thread and is dropped if the engine is
     * not yet created or the read failed.
     */
    private CompletableFuture<Void> showSplashScreen() {
        String resource = "/resources/webview-splash";
        if (publishProfileLayout != null && publishProfileLayout.getContentDto().getSelectedModels() == 0) {
            resource = "/resources/webview-no-models";
        }

        return loadSplashContent(resource).thenAccept(content -> Platform.runLater(() -> {
            if (webEngine != null) {
                webEngine.loadContent(content);
            }
        }));
    }

    /**
     * Records the id first so a queued refresh re-runs the latest request. When initialized, the
     * generator decides between UPDATE (regenerate asynchronously, then load) and NAVIGATE (reuse
     * the existing directory, load and reload). When only created, it does a first generation with
     * the top bar disabled until loadUrlInWebContainer re-enables it. In any other state nothing
     * starts and the refresh flag stays set.
     */
    private void showPreview(String modelWebId) {
        lastPreviewedModelWebId = modelWebId;
        if (previewGenerator.getStatus().equals(PreviewGenerator.Status.INITIALIZED)) {
            clearPreviewUpdateRequired();
            PreviewGenerator.EvaluationResult evaluationResult = previewGenerator.evaluatePreviewUpdate(
                    publishProfileLayout, modelWebId);
            if (evaluationResult.equals(PreviewGenerator.EvaluationResult.UPDATE)) {
                setProgressBarVisibility.accept(true);
                previewGenerator.updatePreview((Path previewDir) -> {
                    loadUrlInWebContainer(previewDir, modelWebId);
                }, publishProfileLayout, modelWebId);
            } else if (evaluationResult.equals(PreviewGenerator.EvaluationResult.NAVIGATE)) {
                loadUrlInWebContainer(previewGenerator.getPreviewDir(), modelWebId);
                // Both runLater tasks, the load inside loadUrlInWebContainer and this reload,
                // execute on the JavaFX thread in the order they were posted.
                Platform.runLater(() -> {
                    if (webEngine != null) {
                        webEngine.reload();
                    }
                });
            }
        } else if (previewGenerator.getStatus().equals(PreviewGenerator.Status.CREATED)) {
            setProgressBarVisibility.accept(true);
            clearPreviewUpdateRequired();
            setEnabledTopBar.accept(false);
            previewGenerator.generatePreview((Path previewDir) -> {
                        loadUrlInWebContainer(previewDir, modelWebId);
                    },
                    publishProfileLayout, modelWebId);
        }
    }

    private void loadUrlInWebContainer(Path previewDir, String modelWebId) {
        if (isPreviewUpdateRequired()) {
            showPreview(lastPreviewedModelWebId);
        }

        if (previewDir != null) {
            String url = "preview:///" + previewDir.resolve("index.html").toString()
                    + "#/" + modelWebId + "?previewLoaded=true";
            if (webEngine != null) {
                System.out.println("Will now show URL: " + url);
                Platform.runLater(() -> {
                    webEngine.load(url);
                });
            } else {
                System.out.println("Will delay showing URL: " + url);
                loadContentAfterInitializing = false;
            }
        }

        setEnabledTopBar.accept(true);
        setProgressBarVisibility.accept(false);
        lastNavigatedModelWebId = modelWebId;
    }

    public ButtonAreaPanel getPnlFunctionButtonArea() {
        return pnlFunctionButtonArea;
    }

    public ButtonAreaPanel getPnlMenuArea() {
        return pnlMenuArea;
    }

    public ButtonAreaPanel getPnlLeftPanelArea() {
        return pnlLeftPanelArea;
    }

    public ButtonAreaPanel getPnlRightPanelArea() {
        return pnlRightPanelArea;
    }

    public ButtonAreaPanel getPnlBottomPanelArea() {
        return pnlBottomPanelArea;
    }

    /**
     * Picks which model updatePreview shows: the start model for LOADING and
     * USER_SELECTED_START_MODEL, the current one for USER_CHANGED_SETTINGS.
     */
    public enum PreviewUpdateType {
        LOADING, USER_CHANGED_SETTINGS, USER_SELECTED_START_MODEL
    }

    private enum Editors {
        LEFT, BOTTOM, RIGHT, MENU, FUNCTION_BUTTONS, MODEL_AREA, MENU_DESIGN
    }

    /**
     * Translucent highlight area. visibleByFade is the target state, while isVisible only changes
     * at the start of a fade-in or the end of a fade-out.
     */
    private static class ButtonAreaPanel extends JPanel {
        private boolean visibleByFade;
        private final HighlightPanelAnimation animation;

        public ButtonAreaPanel() {
            this.animation = new HighlightPanelAnimation(this);

            setOpaque(true);
            // A one-cell grid with a one-pixel inset; each child's own constraints place it
            // centred or at the top right.
            setLayout(new MigLayout("insets 1", "[grow]", "[grow]"));
            setBorder(BorderFactory.createLineBorder(BUTTON_AREA_BORDER_COLOR));
            // Starts at the target alpha used by the fade-in (78).
            setBackground(new Color(152, 206, 212, HighlightPanelAnimation.REQUIRED_OPACITY));
            // Calls the overridden setVisible, which uses animation, so animation has to be
            // assigned above first.
            setVisible(false);
        }

        /**
         * Sets if the component will be visible without firing the standard
         * setVisible() method. This method will start a fade-in or fade-out
         * animation with the new state if it changes the state of the component.
         *
         * @param newVisibleByFade the new state.
         */
        public void setVisibleByFade(boolean newVisibleByFade) {
            if (newVisibleByFade != visibleByFade) {
                this.visibleByFade = newVisibleByFade;
                if (visibleByFade) {
                    animation.restartFadeIn();
                } else {
                    animation.restartFadeOut();
                }
            }
        }

        /**
         * Returns the last state set with setVisibleByFade(), this state will not
         * be available in isVisible() while an animation is active.
         */
        public boolean isVisibleByFade() {
            return visibleByFade;
        }

        /**
         * Stops any ongoing animation and sets a new state immediately.
         */
        @Override
        public void setVisible(boolean visible) {
            // Stopping first keeps a running fade-out timer from hiding the panel afterwards.
            // restartFadeIn also passes through here via component.setVisible(true), which stops
            // the old timer before fade schedules a new one.
            animation.stop();
            this.visibleByFade = visible;
            super.setVisible(visibleByFade);
        }

        @Override
        public boolean contains(Point point) {
            return getBounds().contains(point);
        }
    }

    /**
     * Menu area whose shape can drop its bottom-right corner, from point.x rightwards and below
     * point.y, where the function button strip overlaps it.
     */
    private static class MenuButtonArea extends ButtonAreaPanel {

        private Point point;

        public void setPoint(Point point) {
            this.point = point;
        }

        @Override
        public boolean contains(Point point) {
            Rectangle bounds = getBounds();
            boolean contains;
            // With no point, or a notch at or beyond the right edge (the search case), the shape
            // is the plain rectangle.
            if (this.point == null || bounds.width <= this.point.x) {
                contains = super.contains(point);
            } else {
                if (point.y >= bounds.height) {
                    contains = false;
                } else if (point.y > this.point.y) {
                    contains = point.x >= bounds.x && point.x < this.point.x;
                } else {
                    contains = point.x >= bounds.x && point.x < bounds.width;
                }
            }
            return contains;
        }

        /**
         * Fills the notched outline instead of the full rectangle, so the highlight does not cover
         * the function strip. Insets come from the one-pixel LineBorder.
         */
        @Override
        protected void paintComponent(Graphics g) {
            Rectangle bounds = getBounds();
            Insets insets = getInsets();

            if (this.point == null || bounds.width <= this.point.x) {
                super.paintComponent(g);
            } else {
                Graphics2D g2 = (Graphics2D) g;

                // ensure antialiased background drawing
                Object antialiasHint = Toolkit.getDefaultToolkit()
                        .getDesktopProperty("awt.font.desktophints");
                // The desktop property may be missing or may hold a map of font hints; hints are
                // added only in the map case, and antialiasing is switched on either way.
                if (antialiasHint instanceof Map<?, ?> hints) {
                    g2.addRenderingHints(hints);
                }
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

                g2.setColor(getBackground());
                // Seven points trace the outline and close it. For 1000x110, insets 1 and point
                // (680, 70): x = 1,1,680,680,999,999,1 and y = 1,109,109,70,70,1,1.
                int[] x = {bounds.x + insets.left, bounds.x + insets.left, this.point.x, this.point.x, bounds.width - insets.right, bounds.width - insets.right, bounds.x + insets.left};
                int[] y = {bounds.y + insets.top, bounds.height - insets.bottom, bounds.height - insets.bottom, this.point.y, this.point.y, bounds.y + insets.top, bounds.y + insets.top};
                g2.fillPolygon(x, y, 7);
            }
        }

        /**
         * Draws the border along the same notched outline. This happens only while the border is a
         * LineBorder, which the fade animation keeps replacing with new LineBorders.
         */
        @Override
        protected void paintBorder(Graphics g) {
            Rectangle bounds = getBounds();

            if (this.point == null || bounds.width <= this.point.x) {
                super.paintBorder(g);
            } else {
                Graphics2D g2 = (Graphics2D) g;

                if (getBorder() instanceof LineBorder border) {
                    Insets insets = border.getBorderInsets(this);
                    g2.setColor(border.getLineColor());
                    g2.setStroke(new BasicStroke());
                    int[] x = {bounds.x + insets.left, bounds.x + insets.left, this.point.x, this.point.x, bounds.width - insets.right, bounds.width - insets.right, bounds.x + insets.left};
                    int[] y = {bounds.y + insets.top, bounds.height - insets.bottom, bounds.height - insets.bottom, this.point.y, this.point.y, bounds.y + insets.top, bounds.y + insets.top};
                    g2.drawPolyline(x, y, 7);
                }
            }
        }
    }

    /**
     * Fades a panel's background and border alpha on a Swing timer. Alpha comes from elapsed time:
     * the background over 170 ms and the border over 60 ms, both clamped between 0 and 78. At 85
     * ms into a fade-in the background is 39 and the border already 78; at 85 ms into a fade-out
     * the background is 39 and the border 0.
     */
    private static class HighlightPanelAnimation {

        private static final long BACKGROUND_DURATION_MS = 170;
        private static final long BORDER_DURATION_MS = 60;

        /**
         * Target alpha of a fully shown area; ButtonAreaPanel also uses it as its initial
         * background alpha.
         */
        private static final int REQUIRED_OPACITY = 78;

        private final JComponent component;
        /**
         * +1 for fade-in, -1 for fade-out; fractionOfOpacity reads it on every tick.
         */
        private int direction;
        private long started;
        private Timer timer = null;

        public HighlightPanelAnimation(JComponent component) {
            this.component = component;
        }

        public void restartFadeIn() {
            // Resets both colours to alpha 0 and shows the panel before fading, so the fade-in
            // starts from transparent. The cast holds because borders here come from
            // BorderFactory.createLineBorder.
            component.setBackground(derive(component.getBackground(), 0));
            component.setBorder(BorderFactory.createLineBorder(derive(((LineBorder) component.getBorder()).getLineColor(), 0)));
            component.setVisible(true);
            fade(+1);
        }

        /**
         * Starts from the current colours; the first tick recomputes alpha from the new start
         * time.
         */
        public void restartFadeOut() {
            fade(-1);
        }

        /**
         * Stops any ongoing animation.
         */
        public void stop() {
            if (timer != null && timer.isRunning()) {
                timer.stop();
            }
        }

        /**
         * Records the direction and start time that the interpolation reads, then replaces any
         * running timer.
         */
        private void fade(int direction) {
            this.direction = direction;
            started = System.currentTimeMillis();
            schedule();
        }

        /**
         * Each tick recomputes both alphas from elapsed time and applies them. The end test looks
         * at the background alone because the 60 ms border is finished before the 170 ms
         * background is.
         */
        private void tick(ActionEvent e) {
            // interpolate background opacity
            Color currentBackground = component.getBackground();
            int nextBackgroundAlpha = interpolateBackground();
            Color nextBackground = derive(currentBackground, nextBackgroundAlpha);
            component.setBackground(nextBackground);

            // interpolate border opacity
            Color currentBorderColor = ((LineBorder) component.getBorder()).getLineColor();
            int nextBorderAlpha = interpolateBorder();
            Color nextBorder = derive(currentBorderColor, nextBorderAlpha);
            component.setBorder(BorderFactory.createLineBorder(nextBorder));

            // Repainting the parent redraws what lies under the translucent area, so each frame
            // blends onto fresh content.
            component.getParent().repaint();

            // check if we need to stop
            if (direction == +1 && nextBackgroundAlpha == REQUIRED_OPACITY) {
                stop();
            } else if (direction == -1 && nextBackgroundAlpha == 0) {
                // A finished fade-out hides the panel; for ButtonAreaPanel this goes through its
                // setVisible override, which also stops the timer.
                component.setVisible(false);
                stop();
            }
        }

        /**
         * Keeps the RGB values and replaces alpha; the clamps in the interpolators keep alpha
         * within 0 to 78, inside Color's accepted range.
         */
        private static Color derive(Color c, int a) {
            return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
        }

        private int interpolateBackground() {
            // compute next opacity for background
            int nextAlpha = Math.round(REQUIRED_OPACITY * fractionOfOpacity(BACKGROUND_DURATION_MS));
            return Math.min(Math.max(0, nextAlpha), REQUIRED_OPACITY);
        }

        private int interpolateBorder() {
            // compute next opacity for border
            int nextAlpha = Math.round(REQUIRED_OPACITY * fractionOfOpacity(BORDER_DURATION_MS));
            return Math.min(Math.max(0, nextAlpha), REQUIRED_OPACITY);
        }

        private float fractionOfOpacity(long duration) {
            float completed = fractionOfAnimationCompleted(duration);
            // Fade-out uses the remaining fraction measured from the start of the fade-out, so its
            // alpha counts down from 78 whatever the panel showed before.
            return direction == 1 ? completed : 1 - completed;
        }

        private float fractionOfAnimationCompleted(long duration) {
            // Not clamped: it grows past 1 once the duration has elapsed, and the interpolators
            // clamp the result.
            return (System.currentTimeMillis() - started) / (float) duration;
        }

        /**
         * Stops the previous timer so one animation runs at a time. A Swing Timer fires on the
         * Event Dispatch Thread, and with a 1 ms delay it fires as often as the event queue
         * allows.
         */
        private void schedule() {
            stop();
            timer = new Timer(1, this::tick);
            timer.start();
        }
    }
}
