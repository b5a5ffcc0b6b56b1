/*
 * Runs a modal Swing editor for one publish profile, with a top bar, center container, right bar
 * and bottom bar. It starts background workers on the supplied executor to load the profile
 * layout, logo, favicon, translations and their bundled defaults, and each worker's result reaches
 * the UI through SwingWorker.done on the event thread. Once the layout is applied, the selected
 * model IDs are resolved. Each new set of IDs disposes the current RestContext, if any, and loads
 * a fresh one, which is then passed to the right bar and the center container. Change detection
 * compares a JSON-plus-title snapshot taken after loading with a fresh one at close. Saving
 * rebuilds the profile's zip data in a worker, and then the editor, preview generator and executor
 * shut down.
 */
package se.pelrabex.pages.editor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonWriter;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.ContentService;
import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.ui.UIWorkingGlassPane;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.pages.dto.layout.AdvancedSettingsDto;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.ModelAreaSettingsDto;
import se.pelrabex.pages.editor.preview.PreviewGenerator;
import se.pelrabex.pages.editor.tutorial.TutorialService;
import se.pelrabex.pages.editor.widgets.TransparentOverlay;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.EditorContent;
import se.pelrabex.pages.helpers.LoadModelsHelper;
import se.pelrabex.pages.helpers.PublishHelper;

/**
 * Owns the single Layout instance and the language set that are shared with the child components.
 * It also provides the callbacks through which those components ask the dialog to coordinate
 * selection, context loading and overlays.
 */
public class PagesProfileEditor extends UIDialog {

    private static final Logger LOG = Logger.getLogger(PagesProfileEditor.class.getName());

    /**
     * One mapper produces both the change-detection snapshot and the saved layout.json, so both
     * come from the same serialization of Layout.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /* Component width specifications
     *
     * gapbefore/gapafter !: sets margin to or from other components
     * 996: width of Center Container
     * 255: width of Right-Bar */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");
    /**
     * Entry names at the root of the profile zip handled by ProfileSaveWorker. Entries named LOGO
     * or FAVICON in the old archive are never copied through as they are; they are only rewritten
     * from the editor's current state or dropped.
     */
    private static final String LAYOUT_JSON = "layout.json";
    private static final String LOGO = "banner.png";
    private static final String FAVICON = "favicon.ico";
    private static final String TRANSLATIONS_JSON = "translations.json";
    private static final String INFO_XML = "info.xml";
    /**
     * Baseline for isChanged, holding the layout JSON followed by the profile title. It is static,
     * so a value left by an earlier editor in the same JVM stays until this editor's layout
     * finishes loading. While it is null, isChanged reports a change.
     */
    private static final AtomicReference<String> initialLayout = new AtomicReference<>();

    private final JButton btnCancel;
    private final JButton btnSave;
    /**
     * JLayeredPane has no layout manager, so resetLayerPaneBounds sizes its children by hand. It
     * holds either the right-bar scroll pane on the default layer with the overlay on the modal
     * layer, or the menu design editor on the palette layer.
     */
    private final JLayeredPane rightBarContainer;
    /**
     * Holds the bottom bar on the default layer and, while surrounding components are disabled,
     * the bottom overlay on the palette layer.
     */
    private final JLayeredPane bottomBarContainer;
    private final TopBar topBar;
    private final RightBar rightBar;
    private final MenuDesignEditor menuDesignEditor;
    private final CenterContainer centerContainer;
    private final JPanel bottomBar;
    private final PreviewGenerator previewGenerator;
    private final UIWorkingGlassPane tickerPane;
    private final JProgressBar progressBar;
    /**
     * Mutated only by saveAndShutdown and ProfileSaveWorker: title, description and then the
     * rebuilt zip bytes.
     */
    private final MutablePublishProfile profile;
    private final Runnable editCallBack;
    private final CachedStore store;
    private final ContentService contentService;
    /**
     * Filled in place by ProfileLoaderWorker, because menuDesignEditor already holds this instance
     * from the constructor. It is later handed to the right bar and the center container and
     * serialized on save.
     */
    private final Layout layout;
    /**
     * Copy-on-write because clearContext hands this live set to a background loader, which reads
     * it while the event thread may replace its contents.
     */
    private final Set<Long> modelIds = new CopyOnWriteArraySet<>();
    /**
     * Passed by reference to the center container, top bar and right bar.
     * publishProfileLayoutUpdated clears and refills it in place so they see the repository
     * languages without being handed a new set.
     */
    private final Set<LanguageDto> allLanguagesInRepository = new CopyOnWriteArraySet<>();

    private final List<ModelExtension> modelExtensions = new CopyOnWriteArrayList<>();
    private final JScrollPane rightBarSP;

    private final TransparentOverlay rightBarOverlay;
    private final TransparentOverlay bottomBarOverlay;
    private final EditorContent content;
    /**
     * Supplied by the caller and shut down in shutdown(). Every background task runs here except
     * the reload started from clearContext.
     */
    private final ThreadPoolExecutor executor;

    /**
     * The loaded context for the current modelIds. It is null until the first load finishes and
     * while a reload is in progress, and it is disposed when replaced or at shutdown.
     */
    private RestContext context;
    /**
     * Null until a component reports a selection, and updateStartModel does nothing while it is
     * null.
     */
    private LanguageDto selectedLanguage;
    private TutorialService tutorialService;

    private final RepositoryConfiguration repositoryConfiguration;

    /**
     * The center container receives method references to this dialog before topBar and rightBar
     * are assigned, so callbacks that touch those fields check them for null.
     */
    public PagesProfileEditor(JDialog parent, MutablePublishProfile profile,
            Runnable editCallBack, ContentService contentService,
            CachedStore store, Collection<ModelExtension> modelExtensions,
            PreviewGenerator previewGenerator, ContentSelectorFactory contentSelectorFactory,
            PublishProfileLocatorService publishProfileLocatorService,
            Collection<ModelFieldProvider> modelFieldProviders,
            Collection<VertexFieldProvider> vertexFieldProviders,
            AtomicReference<QueryBuilderFactory> queryBuilderFactory,
            ThreadPoolExecutor executor,
            RepositoryConfiguration repositoryConfiguration) {

        super(parent, true);
        this.executor = executor;
        this.profile = profile;
        this.editCallBack = editCallBack;
        this.store = store;
        this.contentService = contentService;
        this.previewGenerator = previewGenerator;
        this.layout = new Layout();
        this.modelExtensions.addAll(modelExtensions);
        this.repositoryConfiguration = repositoryConfiguration;
        // The store's current language is the initial selection for both the top bar and the right
        // bar.
        LanguageDto currentLanguage = new LanguageDto(store.getCurrentMTLanguage());
        this.content = new EditorContent(store);

        rightBarOverlay = new TransparentOverlay();
        bottomBarOverlay = new TransparentOverlay();
        rightBarContainer = new JLayeredPane();
        bottomBarContainer = new JLayeredPane();

        btnSave = new JButton();
        btnCancel = new JButton();

        this.centerContainer = new CenterContainer(this, store, allLanguagesInRepository,
                modelExtensions, previewGenerator, this::setEnabledTopBar,
                contentSelectorFactory, publishProfileLocatorService, modelFieldProviders,
                vertexFieldProviders, this::setProgressBarVisibility, queryBuilderFactory,
                this::setIncludedLanguages, this::setSelectedLanguage,
                this::disableSurroundingComponents, content, executor, this::updateModelsToPublishCount,
                this::setVisibleMenuDesignEditor, repositoryConfiguration);

        this.topBar = new TopBar(currentLanguage, allLanguagesInRepository,
                this::setSelectedLanguage, this::setInteractivePreview,
                centerContainer::previewMobileView, this::showTutorialOverlay);
        this.rightBar = new RightBar(contentSelectorFactory, currentLanguage,
                this::setModelIds, centerContainer::updatePreview, centerContainer::setTranslations,
                store, allLanguagesInRepository, executor);
        menuDesignEditor = new MenuDesignEditor(layout, executor, previewGenerator);

        this.bottomBar = new JPanel();
        this.tickerPane = new UIWorkingGlassPane(UIWorkingGlassPane.TickerType.MEDIUM);
        this.progressBar = new JProgressBar();
        rightBarSP = new JScrollPane();
        rightBarSP.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        rightBarSP.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        rightBarSP.setBorder(BorderFactory.createEmptyBorder());
        rightBarSP.setViewportView(rightBar);
        // Added with zero size; resetLayerPaneBounds gives it the container's size once the dialog
        // has bounds.
        rightBarContainer.add(rightBarSP, JLayeredPane.DEFAULT_LAYER);
        tutorialService = new TutorialService(this, this::showTutorialOverlay);
        // Must come last because init reads every component built above and starts the background
        // loads.
        init();
    }

    /**
     * Requests every data type except ALL and DOCUMENT, plus every model, document and object
     * expansion. It then loads the context, forwarding only the integer progress to
     * updateProgress, and returns it. It is called from ContextLoaderWorker.doInBackground, off
     * the event thread.
     */
    private static RestContext getCompleteRestContext(Set<Long> modelIds, ContentService contentService,
            Consumer<Integer> updateProgress) {
        // Set.of returns an immutable set, so it is copied into a HashSet before the two remove
        // calls, which would otherwise throw.
        Set<RestContext.DataType> allExceptDocuments = new HashSet<>(Set.of(RestContext.DataType.values()));
        allExceptDocuments.remove(RestContext.DataType.ALL);
        allExceptDocuments.remove(RestContext.DataType.DOCUMENT);

        RestContext context = contentService.createContext(modelIds, allExceptDocuments,
                Arrays.asList(RestModel.ModelExpansions.values()),
                Arrays.asList(RestDocument.DocumentExpansions.values()),
                Arrays.asList(RestObject.ObjectExpansions.values()));
        context.load((state, progress) -> updateProgress.accept(progress));
        return context;
    }

    /**
     * Appending the profile name makes a title change alone count as a change. For example, the
     * same layout with "Intranet" versus "Intranet 2" yields different strings.
     */
    private static String getCurrentStateString(Layout layout, String profileName) throws JsonProcessingException {
        return OBJECT_MAPPER.writeValueAsString(layout) + profileName;
    }

    @Override
    protected Dimension getPreviousSize() {
        // Ensures that the editor does not open up larger than the screen.
        return clipSize(super.getPreviousSize());
    }

    /**
     * Height is never set below the preferred height. A request of 600 with a preferred height of
     * 860 becomes 860, while a wider or narrower width passes through. The layered children are
     * then resized to match.
     */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, Math.max(height, getPreferredSize().height));
        resetLayerPaneBounds();
    }

    /**
     * Sizes every child that can appear in the layered panes, including the menu design editor
     * while it is not added, so each already fills its container when swapped in. The null checks
     * cover calls that arrive before the containers are assigned.
     */
    private void resetLayerPaneBounds() {
        if (rightBarContainer != null) {
            rightBarSP.setBounds(0, 0, rightBarContainer.getBounds().width, rightBarContainer.getBounds().height);
            rightBarOverlay.setBounds(0, 0, rightBarContainer.getBounds().width, rightBarContainer.getBounds().height);
            menuDesignEditor.setBounds(0, 0, rightBarContainer.getBounds().width, rightBarContainer.getBounds().height);
        }
        if (bottomBarContainer != null) {
            bottomBar.setBounds(0, 0, bottomBarContainer.getBounds().width, bottomBarContainer.getBounds().height);
            bottomBarOverlay.setBounds(0, 0, bottomBarContainer.getBounds().width,
                    bottomBarContainer.getBounds().height);
        }
    }

    /**
     * Runs initComponents first, which shows the ticker and hides the progress bar. The progress
     * bar is then made visible here, and the loads below start.
     */
    private void init() {
        initComponents();
        rightBar.setProfileName(profile.getTitle());
        rightBar.setProfileDescription(profile.getDescription());
        progressBar.setIndeterminate(true);
        progressBar.setVisible(true);

        // The publish lists arrive on a CompletableFuture thread, so filling them is handed to the
        // event thread.
        content.publishLists().thenAccept(lists -> SwingUtilities
                .invokeLater(() -> centerContainer.fillLists(lists)));

        // These loaders run concurrently on the executor. Each delivers its result in done on the
        // event thread, so the setters never run off the event thread. The layout loader's success
        // path ends in publishProfileLayoutUpdated, and its failure path calls hideTicker.
        executor.execute(new ProfileLoaderWorker(profile, layout, this::publishProfileLayoutUpdated,
                this::hideTicker, store.getAllMTLanguagesInRepository(), modelExtensions, store));
        executor.execute(new LogoImageLoaderWorker(profile, menuDesignEditor::setLogoImage));
        executor.execute(new WebBrowserIconLoaderWorker(profile, rightBar::setWebBrowserIcon));
        executor.execute(new DefaultWebBrowserIconLoaderWorker(rightBar::setDefaultWebBrowserIcon));
        executor.execute(new TranslationsLoaderWorker(profile, rightBar::setTranslations));
        executor.execute(new DefaultTranslationsLoaderWorker(rightBar::setDefaultTranslations));

        // The window's close button must not dispose the dialog directly; it goes through the same
        // unsaved-changes prompt as the cancel button.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                closeActionPerformed();
            }
        });
    }

    /**
     * With custom options, showOptionDialog returns the index of the chosen button. Index 0
     * (YES_OPTION) saves, and index 1 (NO_OPTION) discards. Index 2 or closing the prompt
     * (CLOSED_OPTION, -1) leaves the editor open, and without changes the editor closes at once.
     */
    private void closeActionPerformed() {
        if (isChanged()) {
            Object[] options = new Object[3];
            options[0] = BUNDLE.getString("PagesService.editor.buttonSave");
            options[1] = BUNDLE.getString("PagesService.editor.buttonDontSave");
            options[2] = BUNDLE.getString("PagesService.editor.buttonCancel");

            int confirmation = JOptionPane.showOptionDialog(this,
                    BUNDLE.getString("PagesService.editor.msgSaveChangesConfirmation"),
                    BUNDLE.getString("PagesService.editor.msgSaveChangesConfirmationTitle"),
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[0]);
            if (confirmation == JOptionPane.YES_OPTION) {
                saveAndShutdown();
            } else if (confirmation == JOptionPane.NO_OPTION) {
                shutdown();
            }
        } else {
            shutdown();
        }
    }

    private void initComponents() {

        // A default of 1658 x 860 is reduced to the usable screen area, so it never opens larger
        // than the screen.
        setSize(clipSize(new Dimension(1658, 860)));

        // The ticker glass pane covers the dialog until hideTicker runs after the layout load
        // succeeds or fails.
        showTicker();

        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);

        btnSave.setText(BUNDLE.getString("PagesService.editor.buttonSave"));
        btnSave.addActionListener(this::btnSaveActionPerformed);

        btnCancel.setText(BUNDLE.getString("PagesService.editor.buttonCancel"));
        btnCancel.addActionListener(this::btnCancelActionPerformed);
        bottomBar.setLayout(new MigLayout("insets 10 0 10 0", "[grow][][]", "[grow]"));

        // Component alignment at the bottom of the editor
        bottomBar.add(progressBar, "width 996::, growx, gapbefore 10!"); // Width of Center Container: 996
        // The push gap takes the free space, keeping Save and Cancel at the right edge after the
        // growing progress bar.
        bottomBar.add(btnSave, "gapbefore push");
        bottomBar.add(btnCancel, "gapafter 10!");

        bottomBarContainer.add(bottomBar, JLayeredPane.DEFAULT_LAYER);

        // Columns: the center grows and the right bar keeps its size, with no gap between them.
        // Rows: the top bar, the growing center row aligned to the top, and the filled bottom row.
        setLayout(new MigLayout("insets 0", "[grow]0![]", "[]0![grow, align top]0![fill]"));

        add(topBar, "span, wrap");

        add(centerContainer, "width 996::, height 350:350:, grow"); // Minimum width of Center Container: 996
        // With hidemode 2, MigLayout sizes the right bar to zero while setInteractivePreview hides
        // it, so the center can take the width.
        add(rightBarContainer, "hidemode 2, growy, width 255::, height 350:350:, wrap"); // Width of Right-Bar: 255
        add(bottomBarContainer, "span, growx, width 1251::, height 45::"); // Center Container + Right-Bar = 1251

        getRootPane().setDefaultButton(btnSave);
        SwingUtilities.invokeLater(btnSave::grabFocus); // ensures that the default button gets focus
    }

    /**
     * The disposer is queued before executor.shutdown, because a shut-down ThreadPoolExecutor
     * rejects new tasks but still runs the ones already queued. That includes the save worker
     * queued by saveAndShutdown just before this call. After shutdown, setContext, updateContext
     * and setModelIds ignore late results.
     */
    public void shutdown() {
        LOG.info("Shutting down PagesProfileEditor (" + executor.getActiveCount() + " active workers)");
        if (context != null) {
            executor.execute(new ContextDisposerWorker(context, () -> {
            }));
        }
        previewGenerator.shutdown();
        dispose();
        executor.shutdown();
        startExecutorShutdownWatcher();
    }

    /**
     * The palette layer places the menu design editor, which replaces the scroll pane and overlay.
     * Hiding it restores the scroll pane on the default layer with the overlay on the modal layer
     * above it. Revalidate and repaint apply the swap.
     */
    private void setVisibleMenuDesignEditor(boolean visible) {
        if (visible) {
            rightBarContainer.remove(rightBarOverlay);
            rightBarContainer.remove(rightBarSP);
            rightBarContainer.add(menuDesignEditor, JLayeredPane.PALETTE_LAYER);
        } else {
            rightBarContainer.remove(menuDesignEditor);
            rightBarContainer.add(rightBarSP, JLayeredPane.DEFAULT_LAYER);
            rightBarContainer.add(rightBarOverlay, JLayeredPane.MODAL_LAYER);
        }
        revalidate();
        repaint();
    }

    /**
     * Waits on a common-pool thread for up to one day for queued workers to finish and only logs
     * the outcome. The dialog does not wait for it.
     */
    private void startExecutorShutdownWatcher() {
        CompletableFuture.runAsync(() -> {
            try {
                executor.awaitTermination(1L, TimeUnit.DAYS);
                LOG.info("All workers in Pages editor has now finished");
            } catch (InterruptedException ex) {
                LOG.info("Executor shutdown watcher was interrupted");
            }
        });
    }

    private void btnSaveActionPerformed(ActionEvent evt) {
        saveAndShutdown();
    }

    /**
     * closeEditors runs before the panels are read back from the center container. The profile
     * gets the title and description typed in the right bar, not the values it was loaded with.
     */
    private void saveAndShutdown() {
        centerContainer.closeEditors();
        profile.setTitle(rightBar.getProfileName());
        profile.setDescription(rightBar.getProfileDescription());
        layout.setPanels(centerContainer.getPublishProfileLayout().getPanels());
        // A start model that was picked automatically by updateStartModel is not saved: it is
        // reset to ID 0 with no web ID.
        if (!rightBar.isUserSelectedStartModel()) {
            layout.setStartModelId(0L);
            layout.setStartModelWebId(null);
        }
        // publishProfileLayoutUpdated set edit to true for the session, and it is cleared before
        // the layout is serialized into the zip.
        layout.setEdit(false);
        // The worker takes the logo, favicon bytes and translations as they are now. editCallBack
        // runs only after the rebuilt zip has been stored in the profile.
        executor.execute(new ProfileSaveWorker(profile, layout, editCallBack,
                menuDesignEditor.getLogoImage(),
                rightBar.getWebBrowserIcon(),
                rightBar.getTranslations()));
        shutdown();
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        closeActionPerformed();
    }

    /**
     * The new language is pushed to each of the three components except the one that reported it,
     * so a change from the top bar goes only to the center container and right bar. The start
     * model is then re-evaluated, because the automatic choice sorts by title in the selected
     * locale.
     */
    private void setSelectedLanguage(LanguageDto language, Object invoker) {
        selectedLanguage = language;
        if (centerContainer != null && !(invoker instanceof CenterContainer)) {
            centerContainer.setSelectedLanguage(language);
        }
        if (rightBar != null && !(invoker instanceof RightBar)) {
            rightBar.setLanguage(language);
        }
        if (topBar != null && !(invoker instanceof TopBar)) {
            topBar.setSelectedLanguage(language);
        }
        updateStartModel();
    }

    private void setIncludedLanguages(Set<LanguageDto> includedLanguages) {
        if (topBar != null) {
            topBar.setIncludedLanguages(includedLanguages);
        }
    }

    private void setEnabledTopBar(boolean enabled) {
        if (topBar != null) {
            topBar.setEnabled(enabled);
        }
    }

    /**
     * A context that finishes loading after the editor closed, when the preview generator or
     * executor is shut down, is dropped. Otherwise it becomes current and the top bar is enabled.
     */
    private void setContext(RestContext context) {
        if (previewGenerator.getStatus() != PreviewGenerator.Status.SHUT_DOWN && !executor.isShutdown()) {
            progressBar.setVisible(false);
            progressBar.setIndeterminate(true);
            this.context = context;
            updateStartModel();
            topBar.setEnabled(true);
            rightBar.setContext(context);
            centerContainer.setContext(context);
        }
    }

    /**
     * Used for reloads started by clearContext. A null context is still passed to both bars and
     * the center container, but the progress bar and top bar are updated only for a real context.
     */
    private void updateContext(RestContext context) {
        if (executor.isShutdown()) {
            return;
        }
        if (context != null) {
            progressBar.setVisible(false);
            progressBar.setIndeterminate(true);
            updateStartModel();
            topBar.setEnabled(true);
        }
        this.context = context;
        rightBar.setContext(context);
        centerContainer.updateContext(context);
    }

    /**
     * Runs on the event thread after the old context is disposed. It disables the top bar,
     * switches the progress bar to determinate mode fed by load progress, and reloads for the
     * current modelIds. It uses SwingWorker.execute, so this load runs on SwingWorker's own thread
     * pool, not on the editor's executor.
     */
    private void clearContext() {
        context = null;
        topBar.setEnabled(false);
        rightBar.setContext(null);
        centerContainer.updateContext(null);
        progressBar.setIndeterminate(false);
        progressBar.setVisible(true);
        new ContextLoaderWorker(this::updateContext, contentService, modelIds, progressBar::setValue).execute();
    }

    /**
     * Copies the IDs into this dialog's set before anything else. The center container is told
     * even when the executor is already shut down. The first call loads a context directly. Later
     * calls dispose the current one and reload through clearContext and updateContext.
     */
    private void setModelIds(Set<Long> modelIds) {
        this.modelIds.clear();
        this.modelIds.addAll(modelIds);
        this.centerContainer.setModelIds(modelIds);
        if (executor.isShutdown() || executor.isTerminated()) {
            LOG.warning("Attempted to submit task to shutdown executor in setModelIds; skipping task.");
            return;
        }
        if (this.context != null) {
            executor.execute(new ContextDisposerWorker(context, this::clearContext));
        } else {
            executor.execute(new ContextLoaderWorker(this::setContext, contentService,
                    modelIds, progressBar::setValue));
        }
    }

    /**
     * Update UI fields with loaded publish profile layout.
     */
    private void publishProfileLayoutUpdated() {
        // Runs on the event thread after ProfileLoaderWorker has filled the layout. Languages and
        // relation fields are updated before the snapshot is taken, so isChanged does not report
        // these adjustments as user changes.
        layout.setEdit(true);
        updateStartModel();
        allLanguagesInRepository.clear();
        allLanguagesInRepository.addAll(layout.loadAndUpdateLanguages(store));
        layout.updateRelationFields(PublishHelper.getAllEdgeTypes(modelExtensions), allLanguagesInRepository);
        try {
            initialLayout.set(getCurrentStateString(layout, profile.getTitle()));
        } catch (JsonProcessingException e) {
            LOG.log(Level.WARNING, "Failed to generate initial state string.", e);
        }
        rightBar.setPublishProfileLayout(layout);
        centerContainer.setPublishProfileLayout(layout);
        menuDesignEditor.setPublishProfileLayout(layout);
        // Only then are the right bar, center container, menu design editor and top bar given the
        // loaded layout.
        topBar.setInitialLanguages(layout.getIncludedLanguages());

        // Selects the repository language whose ISO code matches the store's current language. If
        // none matches, the top bar keeps its selection.
        allLanguagesInRepository.stream()
                .filter(language -> language.getLocale().getLanguageISOCode()
                        .equals(store.getCurrentMTLanguage().getLocale().getLanguageISOCode()))
                .findAny()
                .ifPresent(topBar::setSelectedLanguage);

        // The model IDs are resolved asynchronously and delivered to setModelIds, which starts the
        // first context load.
        LoadModelsHelper.getModelIdsAsync(layout, store, this::setModelIds, executor);
        hideTicker();
    }

    /**
     * Does nothing until the layout, a context, a selected language and at least one model ID are
     * all present. A stored start model that is still among the selected IDs keeps its ID and only
     * has its web ID refreshed from the context.
     */
    private void updateStartModel() {
        if (layout != null && context != null && selectedLanguage != null && !modelIds.isEmpty()) {
            if (layout.getStartModelWebId() != null && modelIds.contains(layout.getStartModelId())) {
                layout.setStartModelWebId(context.model(layout.getStartModelId()).getWebId());
            } else {
                // Otherwise the model whose title sorts first in the selected locale is chosen.
                // For example, IDs {7 "Sales", 3 "Finance"} give 3. IDs missing from the context
                // map to null and are skipped. The choice is marked as not user-selected and the
                // preview is reloaded.
                RestLocale locale = selectedLanguage.getLocale();
                List<RestModel> restModels = modelIds.stream()
                        .map(context::model)
                        .filter(Objects::nonNull)
                        .sorted(Comparator.comparing(model -> model.getTitle(locale)))
                        .collect(Collectors.toList());

                if (restModels.size() > 0) {
                    RestModel firstModelFoundForStart = restModels.get(0);
                    layout.setStartModelWebId(firstModelFoundForStart.getWebId());
                    layout.setStartModelId(firstModelFoundForStart.getId());
                    rightBar.setUserSelectedStartModel(false);
                    centerContainer.updatePreview(CenterContainer.PreviewUpdateType.LOADING);
                } else {
                    LOG.warning("Trying to update start model but no models found");
                }
            }
        }
    }

    private void updateModelsToPublishCount() {
        if (rightBar != null) {
            rightBar.updateModelsToPublishLabel();
        }
    }

    /**
     * Clips the current size to the maximum drawable area of the current screen.
     * <p>
     * Returns the current size, limited to the maximum width and height of the
     * screen area not covered by screen insets.
     *
     * @param current the current size requested to be presented to a user
     * @return a bounded size that lies within the maximum drawable area, or null if current is null
     */
    private Dimension clipSize(Dimension current) {
        if (current == null) {
            return null;
        }
        // Example: on a 1920 x 1080 screen with a 40-pixel bottom inset, the limit is 1920 x 1040.
        // A 1658 x 860 request then passes unchanged, while on 1366 x 768 with the same inset it
        // becomes 1366 x 728.
        Rectangle maximumBounds = new Rectangle(getGraphicsConfiguration().getBounds());
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
        maximumBounds.width -= (insets.left + insets.right);
        maximumBounds.height -= (insets.top + insets.bottom);
        return new Dimension(Math.min(current.width, maximumBounds.width),
                Math.min(current.height, maximumBounds.height));
    }

    /**
     * Clears the preview flag on the shared layout before serializing, so preview mode never
     * counts as a change. It compares against the name now in the right bar, because the profile's
     * title is only updated on save. A serialization failure is rethrown unchecked.
     */
    private boolean isChanged() {
        layout.setPreview(false);
        try {
            String currentLayout = getCurrentStateString(layout, rightBar.getProfileName());
            return !currentLayout.equals(initialLayout.get());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Installs the ticker as the glass pane, replacing any tutorial overlay that was there.
     */
    private void showTicker() {
        setGlassPane(tickerPane);
        getGlassPane().setVisible(true);
    }

    /**
     * Called both after a successful layout load and from ProfileLoaderWorker's error path. When
     * the layout asks for the tutorial, the intro overlay replaces the ticker and the flag is
     * cleared, so a later save stores it as off.
     */
    private void hideTicker() {
        getGlassPane().setVisible(false);

        if (layout.isShowTutorial()) {
            setGlassPane(tutorialService.getIntroOverlay());
            getGlassPane().setVisible(true);
            revalidate();
            repaint();
            layout.setShowTutorial(false);
        }
    }

    /**
     * With a step, the component map is rebuilt from the current UI and that step's overlay
     * becomes the glass pane. With an empty step, only the visibility of whatever glass pane is
     * current changes.
     */
    private void showTutorialOverlay(boolean show, Optional<Integer> tutorialStep) {
        tutorialStep.ifPresent(step -> {
            initializeTutorial();
            setGlassPane(tutorialService.getOverlay(step));
        });

        getGlassPane().setVisible(show);
        revalidate();
        repaint();
    }

    /**
     * LinkedHashMap keeps the keys in the order they are put. The language panel is included only
     * when the top bar has more than one included language.
     */
    private void initializeTutorial() {
        Map<String, List<JComponent>> map = new LinkedHashMap<>();
        map.put("rightBar", List.of(rightBar));

        if (topBar.getIncludedLanguages().size() > 1) {
            map.put("languagePanel", List.of(topBar.getPnlLanguage()));
        }

        map.put("viewControlPanel", List.of(topBar.getPnlViewControl()));
        map.put("menuPanel", List.of(centerContainer.getPnlMenuArea()));
        map.put("functionsPanel", List.of(centerContainer.getPnlFunctionButtonArea()));

        map.put("leftPanel", List.of(centerContainer.getPnlLeftPanelArea()));
        map.put("otherPanels", List.of(centerContainer.getPnlBottomPanelArea(),
                centerContainer.getPnlRightPanelArea()));

        map.put("tutorialPanel", List.of(topBar.getLblHelp()));

        tutorialService.initializeTutorial(map);
    }

    /**
     * Hides the right bar for the interactive preview and refits the layered children to the new
     * container sizes.
     */
    private void setInteractivePreview(boolean interactive) {
        rightBarContainer.setVisible(!interactive);
        centerContainer.setInteractivePreview(interactive);
        resetLayerPaneBounds();
    }

    private void setProgressBarVisibility(boolean visibility) {
        progressBar.setVisible(visibility);
    }

    // Covers the right bar and the bottom bar with overlays while disabled
    private void disableSurroundingComponents(boolean disable) {
        // The overlays go on layers above the default layer, so they cover the right bar and
        // bottom bar contents.
        if (disable) {
            rightBarContainer.add(rightBarOverlay, JLayeredPane.MODAL_LAYER);
            bottomBarContainer.add(bottomBarOverlay, JLayeredPane.PALETTE_LAYER);
        } else {
            rightBarContainer.remove(rightBarOverlay);
            bottomBarContainer.remove(bottomBarOverlay);
        }

        revalidate();
        repaint();
    }

    /**
     * Loads the saved layout off the event thread and copies it into the shared Layout instead of
     * replacing it. The success or failure handling then runs on the event thread.
     */
    private static class ProfileLoaderWorker extends SwingWorker<Void, Void> {

        private final MutablePublishProfile profile;
        private final Layout layout;
        private final Runnable layoutSetter;
        private final Runnable hideTicker;
        private final List<MTLanguage> languages;
        private final List<ModelExtension> modelExtensions;
        private final CachedStore store;

        public ProfileLoaderWorker(MutablePublishProfile profile, Layout layout, Runnable layoutSetter,
                Runnable hideTicker, List<MTLanguage> languages, List<ModelExtension> modelExtensions,
                CachedStore store) {
            this.profile = profile;
            this.layout = layout;
            this.layoutSetter = layoutSetter;
            this.hideTicker = hideTicker;
            this.languages = languages;
            this.modelExtensions = modelExtensions;
            this.store = store;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // Both calls write to the shared layout from the worker thread. The UI reads it only
            // after done runs on the event thread.
            populateLayout(Layout.loadLayout(profile, languages, modelExtensions, store));
            layout.updateSelectedModelCount(store);
            return null;
        }

        @Override
        protected void done() {
            // get rethrows any failure from doInBackground as an ExecutionException. On failure
            // the ticker is hidden and the exception is rethrown on the event thread, and
            // layoutSetter is not run.
            try {
                get();
                layoutSetter.run();
            } catch (Exception e) {
                handleError();
                throw new RuntimeException(e);
            }
        }

        /**
         * A failure while hiding the ticker is logged, so the original load error is the one that
         * propagates.
         */
        private void handleError() {
            try {
                hideTicker.run();
            } catch (Exception ex) {
                LOG.warning("Failed to hide ticker when handling exception: " + ex.getMessage());
            }
        }

        /**
         * Top-level values are assigned directly. The model-area and advanced settings are copied
         * field by field into the sub-objects the target layout already has, and only when the
         * loaded layout has them. The menu design object is replaced only when present, or else
         * the target's own is kept.
         */
        private void populateLayout(Layout loadedLayout) {
            layout.setLayers(loadedLayout.getLayers());

            // Load panels data
            layout.setPanels(loadedLayout.getPanels());
            layout.setStartModelWebId(loadedLayout.getStartModelWebId());
            layout.setStartModelId(loadedLayout.getStartModelId());
            layout.setTheme(loadedLayout.getTheme());
            layout.setMenus(loadedLayout.getMenus());
            layout.setFunctionButtons(loadedLayout.getFunctionButtons());
            layout.setContentDto(loadedLayout.getContentDto());
            layout.setIncludedLanguages(loadedLayout.getIncludedLanguages());
            layout.setDefaultLocale(loadedLayout.getDefaultLocale());
            layout.setShowTutorial(loadedLayout.isShowTutorial());
            layout.setVersion(loadedLayout.getVersion());

            // Load model area settings
            if (loadedLayout.getModelAreaSettingsDto() != null) {
                ModelAreaSettingsDto modelAreaSettingsDto = loadedLayout.getModelAreaSettingsDto();
                layout.getModelAreaSettingsDto().setBreadcrumbs(modelAreaSettingsDto.isBreadcrumbs());
                layout.getModelAreaSettingsDto().setShadowsOnObjects(modelAreaSettingsDto.isShadowsOnObjects());
                layout.getModelAreaSettingsDto().setBreakdownIcons(modelAreaSettingsDto.getBreakdownIcons());
                layout.getModelAreaSettingsDto().setInformationIcons(modelAreaSettingsDto.getInformationIcons());

                layout.getModelAreaSettingsDto().setStrokeColor(modelAreaSettingsDto.getStrokeColor());
                layout.getModelAreaSettingsDto().setStrokeWidth(modelAreaSettingsDto.getStrokeWidth());
                layout.getModelAreaSettingsDto().setFillColor(modelAreaSettingsDto.getFillColor());
                layout.getModelAreaSettingsDto().setUseFillColor(modelAreaSettingsDto.getUseFillColor());
                layout.getModelAreaSettingsDto().setSettingsForObjects(modelAreaSettingsDto.getSettingsForObjects());

                layout.getModelAreaSettingsDto().setShowPopup(modelAreaSettingsDto.isShowPopup());
                layout.getModelAreaSettingsDto().setPopupSettings(modelAreaSettingsDto.getPopupSettings());
                layout.getModelAreaSettingsDto().setScrollableModel(modelAreaSettingsDto.isScrollableModel());
                layout.getModelAreaSettingsDto().setShowMiniMap(modelAreaSettingsDto.isShowMiniMap());
            }

            // Load advanced settings
            if (loadedLayout.getAdvancedSettingsDto() != null) {
                AdvancedSettingsDto advancedSettingsDto = loadedLayout.getAdvancedSettingsDto();
                layout.getAdvancedSettingsDto().getPrefixSettings()
                        .setShowModelPrefix(advancedSettingsDto.getPrefixSettings().isShowModelPrefix());
                layout.getAdvancedSettingsDto().getPrefixSettings()
                        .setShowSymbolPrefix(advancedSettingsDto.getPrefixSettings().isShowSymbolPrefix());
                layout.getAdvancedSettingsDto().getPrefixSettings()
                        .setShowDocumentPrefix(advancedSettingsDto.getPrefixSettings().isShowDocumentPrefix());
                layout.getAdvancedSettingsDto()
                        .setGeneratePDFFilesForLists(advancedSettingsDto.isGeneratePDFFilesForLists());
                layout.getAdvancedSettingsDto()
                        .setGenerateXLSFilesForLists(advancedSettingsDto.isGenerateXLSFilesForLists());
                layout.getAdvancedSettingsDto().setExpandColumns(advancedSettingsDto.isExpandColumns());
                layout.getAdvancedSettingsDto()
                        .setUseExternalSearchEngine(advancedSettingsDto.isUseExternalSearchEngine());
                layout.getAdvancedSettingsDto()
                        .setExternalSearchEngineURL(advancedSettingsDto.getExternalSearchEngineURL());
                layout.getAdvancedSettingsDto().setCustomHTML(advancedSettingsDto.getCustomHTML());
                layout.getAdvancedSettingsDto().setWebpageTitle(advancedSettingsDto.getWebpageTitle());

                layout.getAdvancedSettingsDto().setUseFileEndingASPX(advancedSettingsDto.isUseFileEndingASPX());
                layout.getAdvancedSettingsDto().setGenerateSearchIndex(advancedSettingsDto.isGenerateSearchIndex());
                layout.getAdvancedSettingsDto()
                        .setGeneratePDFFilesForMatrices(advancedSettingsDto.isGeneratePDFFilesForMatrices());
            }

            // Load menu design data if available
            if (loadedLayout.getMenuDesignDto() != null) {
                layout.setMenuDesignDto(loadedLayout.getMenuDesignDto());
            }
        }
    }

    /**
     * Builds new profile zip bytes from the old archive plus the editor's state and stores them in
     * the profile. It then runs the edit callback on the event thread.
     */
    private static class ProfileSaveWorker extends SwingWorker<Void, Void> {

        private final MutablePublishProfile profile;
        private final Layout layout;
        private final Runnable editCallBack;
        private final BufferedImage logoImage;
        private final byte[] webBrowserIcon;
        private final JsonObject translations;

        public ProfileSaveWorker(MutablePublishProfile profile,
                Layout layout,
                Runnable editCallBack,
                BufferedImage logoImage,
                byte[] webBrowserIcon,
                JsonObject translations) {
            this.profile = profile;
            this.layout = layout;
            this.editCallBack = editCallBack;
            this.logoImage = logoImage;
            this.webBrowserIcon = webBrowserIcon;
            this.translations = translations;
        }

        @Override
        protected Void doInBackground() throws Exception {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ZipOutputStream zos = new ZipOutputStream(baos);
                    ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(profile.getProfileData()));) {

                ZipEntry zipEntry;
                boolean isLayoutJsonWritten = false;
                boolean isFaviconWritten = false;
                boolean isTranslationsWritten = false;

                // Entries are streamed in their original order. layout.json, translations.json
                // (when translations exist), favicon.ico (when the icon is non-empty) and info.xml
                // are regenerated in place, and every other entry except banner.png and an
                // unreplaced favicon.ico is copied unchanged.
                while ((zipEntry = zis.getNextEntry()) != null) {
                    if (zipEntry.getName().equals(LAYOUT_JSON)) {
                        writeLayoutIntoZipOutputStream(zos);
                        isLayoutJsonWritten = true;
                    } else if (webBrowserIcon.length > 0 && zipEntry.getName().equals(FAVICON)) {
                        writeFaviconIntoZipOutputStream(zos);
                        isFaviconWritten = true;
                    } else if (translations != null && zipEntry.getName().equals(TRANSLATIONS_JSON)) {
                        writeTranslationsIntoZipOutputStream(zos);
                        isTranslationsWritten = true;
                    } else if (zipEntry.getName().equals(INFO_XML)) {
                        writeInfoFileIntoZipOutputStream(zos);
                    } else if (!zipEntry.getName().equals(FAVICON) && !zipEntry.getName().equals(LOGO)) {
                        // The entry object read from the old archive is reused for the new one.
                        // transferTo copies only the current entry's bytes, because ZipInputStream
                        // reports end of stream at the end of each entry.
                        zos.putNextEntry(zipEntry);
                        zis.transferTo(zos);
                        zos.closeEntry();
                    }
                }

                // Check if layout JSON has been written
                if (!isLayoutJsonWritten) {
                    writeLayoutIntoZipOutputStream(zos);
                }

                // banner.png is written only when the menu design names a non-blank logo.
                // Otherwise the saved archive has no logo entry.
                if (layout.getMenuDesignDto().getLogo() != null && !layout.getMenuDesignDto().getLogo().isBlank()) {
                    writeLogoIntoZipOutputStream(zos);
                }

                if (webBrowserIcon.length > 0 && !isFaviconWritten) {
                    writeFaviconIntoZipOutputStream(zos);
                }

                if (translations != null && !isTranslationsWritten) {
                    writeTranslationsIntoZipOutputStream(zos);
                }

                // finish writes the zip's central directory. The streams close only after
                // toByteArray has been read, so without finish the stored bytes would not form a
                // complete archive.
                zos.finish();
                profile.setProfileData(baos.toByteArray());
            } catch (Exception e) {
                throw e;
            }

            return null;
        }

        @Override
        protected void done() {
            // get surfaces any failure from doInBackground, and the unwrapped cause is rethrown.
            // editCallBack runs only when the zip was written.
            try {
                get();
            } catch (InterruptedException e) {
                throw new RuntimeException("Failed to write publish profile.", e);
            } catch (ExecutionException e) {
                throw new RuntimeException("Failed to write publish profile.", e.getCause());
            }
            editCallBack.run();
        }

        private void writeLayoutIntoZipOutputStream(ZipOutputStream zos) throws IOException {
            // The layout is stored as UTF-8 JSON from the same mapper that builds the
            // change-detection snapshot.
            byte[] layoutJsonBytes = OBJECT_MAPPER.writeValueAsString(layout).getBytes(StandardCharsets.UTF_8);
            ZipEntry layoutZipEntry = new ZipEntry(LAYOUT_JSON);
            zos.putNextEntry(layoutZipEntry);
            zos.write(layoutJsonBytes, 0, layoutJsonBytes.length);
            zos.closeEntry();
        }

        private void writeLogoIntoZipOutputStream(ZipOutputStream zos) throws IOException {
            ZipEntry logoZipEntry = new ZipEntry(LOGO);
            zos.putNextEntry(logoZipEntry);
            // The logo is always re-encoded as PNG, whatever format it had when loaded.
            ImageIO.write(logoImage, "png", zos);
            zos.closeEntry();
        }

        private void writeFaviconIntoZipOutputStream(ZipOutputStream zos) throws IOException {
            ZipEntry faviconZipEntry = new ZipEntry(FAVICON);
            zos.putNextEntry(faviconZipEntry);
            zos.write(webBrowserIcon, 0, webBrowserIcon.length);
            zos.closeEntry();
        }

        private void writeTranslationsIntoZipOutputStream(ZipOutputStream zos) throws IOException {
            ZipEntry translationsZipEntry = new ZipEntry(TRANSLATIONS_JSON);
            zos.putNextEntry(translationsZipEntry);

            // Closing a JSON-P writer also closes its output stream, which here is the zip stream,
            // so only the entry is closed.
            JsonWriter jsonWriter = Json.createWriter(zos);
            jsonWriter.writeObject(translations);
            zos.closeEntry();
        }

        private void writeInfoFileIntoZipOutputStream(ZipOutputStream zos) throws IOException {
            ZipEntry infoZipEntry = new ZipEntry(INFO_XML);
            zos.putNextEntry(infoZipEntry);

            // The info file bytes are built from the profile as it is at save time, after its
            // title and description were updated.
            zos.write(PublishHelper.createInfoXMLBytes(profile));
            zos.closeEntry();
        }
    }

    /**
     * Loads a full context off the event thread and hands it to the setter on the event thread.
     * Progress values are reported from the loading thread.
     */
    private static class ContextLoaderWorker extends SwingWorker<RestContext, Void> {

        private final Consumer<RestContext> contextSetter;
        private final ContentService contentService;
        private final Set<Long> modelIds;
        private final Consumer<Integer> updateProgress;

        public ContextLoaderWorker(Consumer<RestContext> contextSetter, ContentService contentService,
                Set<Long> modelIds, Consumer<Integer> updateProgress) {
            this.contextSetter = contextSetter;
            this.contentService = contentService;
            this.modelIds = modelIds;
            this.updateProgress = updateProgress;
        }

        @Override
        protected RestContext doInBackground() {
            return getCompleteRestContext(modelIds, contentService, updateProgress);
        }

        @Override
        protected void done() {
            try {
                // If loading fails, the setter is not called and the error is rethrown on the
                // event thread.
                contextSetter.accept(get());
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException("Error occurred when loading context.", e);
            }
        }
    }

    /**
     * Disposes a context off the event thread. The callback runs in done without calling get, so
     * it runs even if dispose threw.
     */
    private static class ContextDisposerWorker extends SwingWorker<Void, Void> {

        private final RestContext context;
        private final Runnable callback;

        private ContextDisposerWorker(RestContext context, Runnable callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground() {
            context.dispose();
            return null;
        }

        @Override
        protected void done() {
            callback.run();
        }
    }

    /**
     * A null logo from the profile leaves the setter uncalled, so the menu design editor keeps its
     * current image.
     */
    private static class LogoImageLoaderWorker extends SwingWorker<BufferedImage, Void> {

        private final PublishProfile profile;
        private final Consumer<BufferedImage> logoImageSetter;

        public LogoImageLoaderWorker(PublishProfile profile, Consumer<BufferedImage> logoImageSetter) {
            this.profile = profile;
            this.logoImageSetter = logoImageSetter;
        }

        @Override
        protected BufferedImage doInBackground() {
            return PublishHelper.loadLogoImage(profile);
        }

        @Override
        protected void done() {
            try {
                if (get() != null) {
                    logoImageSetter.accept(get());
                }
            } catch (InterruptedException e) {
                throw new RuntimeException("Failed to load logo image from profile.", e);
            } catch (ExecutionException e) {
                throw new RuntimeException("Failed to load logo image from profile.", e.getCause());
            }
        }
    }

    /**
     * A null result leaves the right bar's icon untouched; an array, even an empty one, is passed
     * on.
     */
    private static class WebBrowserIconLoaderWorker extends SwingWorker<byte[], Void> {

        private final PublishProfile profile;
        private final Consumer<byte[]> webBrowserIconSetter;

        public WebBrowserIconLoaderWorker(PublishProfile profile, Consumer<byte[]> webBrowserIconSetter) {
            this.profile = profile;
            this.webBrowserIconSetter = webBrowserIconSetter;
        }

        @Override
        protected byte[] doInBackground() {
            return PublishHelper.loadFavicon(profile);
        }

        @Override
        protected void done() {
            try {
                if (get() != null) {
                    webBrowserIconSetter.accept(get());
                }
            } catch (InterruptedException e) {
                throw new RuntimeException("Failed to load web browser icon from profile.", e);
            } catch (ExecutionException e) {
                throw new RuntimeException("Failed to load web browser icon from profile.", e.getCause());
            }
        }
    }

    /**
     * Reads the bundled frontend.zip from the classpath and returns the bytes of its root-level
     * favicon.ico entry, or null when the archive has none.
     */
    private static class DefaultWebBrowserIconLoaderWorker extends SwingWorker<byte[], Void> {

        private final String FRONTEND_ZIP_FILE = "/resources/frontend.zip";
        private final String WEB_BROWSER_ICON_FILE = "favicon.ico";
        private final Consumer<byte[]> defaultWebBrowserIconSetter;

        public DefaultWebBrowserIconLoaderWorker(Consumer<byte[]> defaultWebBrowserIconSetter) {
            this.defaultWebBrowserIconSetter = defaultWebBrowserIconSetter;
        }

        @Override
        protected byte[] doInBackground() throws Exception {
            try (ZipInputStream zipInputStream = new ZipInputStream(
                    PublishHelper.class.getResourceAsStream(FRONTEND_ZIP_FILE))) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipEntry zipEntry;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    // Only an exact, non-directory name at the archive root matches; a favicon.ico
                    // inside a folder is skipped.
                    if (!zipEntry.isDirectory() && zipEntry.getName().equals(WEB_BROWSER_ICON_FILE)) {
                        break;
                    }
                }

                // The loop leaves zipEntry null only when it ran through every entry without a
                // match.
                if (zipEntry == null) {
                    return null;
                }

                // The stream is positioned at the matched entry, and transferTo reads just that
                // entry's bytes.
                zipInputStream.transferTo(baos);
                return baos.toByteArray();
            }
        }

        @Override
        protected void done() {
            try {
                if (get() != null) {
                    defaultWebBrowserIconSetter.accept(get());
                }
            } catch (InterruptedException e) {
                throw new RuntimeException("Failed to load default web browser icon.", e);
            } catch (ExecutionException e) {
                throw new RuntimeException("Failed to load default web browser icon.", e.getCause());
            }
        }
    }

    /**
     * Loads the profile's own translations in the background. A null result leaves the right bar's
     * translations unset.
     */
    private static class TranslationsLoaderWorker extends SwingWorker<JsonObject, Void> {

        private final PublishProfile profile;
        private final Consumer<JsonObject> translationsSetter;

        public TranslationsLoaderWorker(PublishProfile profile, Consumer<JsonObject> translationsSetter) {
            this.profile = profile;
            this.translationsSetter = translationsSetter;
        }

        @Override
        protected JsonObject doInBackground() {
            return PublishHelper.loadTranslations(profile);
        }

        @Override
        protected void done() {
            try {
                if (get() != null) {
                    translationsSetter.accept(get());
                }
            } catch (InterruptedException e) {
                throw new RuntimeException("Failed to load translations from profile.", e);
            } catch (ExecutionException e) {
                throw new RuntimeException("Failed to load translations from profile.", e.getCause());
            }
        }
    }

    /**
     * Reads the default translations bundled on the classpath as one JSON object and passes it to
     * the right bar. Closing the reader also closes the resource stream.
     */
    private static class DefaultTranslationsLoaderWorker extends SwingWorker<JsonObject, Void> {

        private final String DEFAULT_TRANSLATIONS_FILE = "/resources/default-translations.json";

        private final Consumer<JsonObject> defaultTranslationsSetter;

        public DefaultTranslationsLoaderWorker(Consumer<JsonObject> defaultTranslationsSetter) {
            this.defaultTranslationsSetter = defaultTranslationsSetter;
        }

        @Override
        protected JsonObject doInBackground() {
            try (JsonReader jsonReader = Json
                    .createReader(PublishHelper.class.getResourceAsStream(DEFAULT_TRANSLATIONS_FILE))) {
                return jsonReader.readObject();
            }
        }

        @Override
        protected void done() {
            try {
                if (get() != null) {
                    defaultTranslationsSetter.accept(get());
                }
            } catch (InterruptedException e) {
                throw new RuntimeException("Failed to load default translations file.", e);
            } catch (ExecutionException e) {
                throw new RuntimeException("Failed to load default translations file.", e.getCause());
            }
        }
    }
}
