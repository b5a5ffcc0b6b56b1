/*
 * Collects host services in atomic references and copy-on-write collections as they arrive. Each
 * publish or edit call then builds its own CachedStore and passes that store, together with the
 * collected services, into one of two things: a Publisher with one instance of each standard
 * strategy, or a PreviewGenerator and PagesProfileEditor. Between calls, only the collected
 * services and the single PublishActionsHelper are shared. Each call reads every reference once,
 * with get, so a service not bound by then is passed on as null. The matrix resource provider is
 * looked up again among the menu providers on every call.
 */
package se.pelrabex.pages;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.content.ContentService;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishActions;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.ScriptProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.publish.WebResourceProvider;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.pages.editor.PagesProfileEditor;
import se.pelrabex.pages.editor.preview.PreviewGenerator;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.FileRemover;
import se.pelrabex.pages.helpers.MenuProviderFacade;
import se.pelrabex.pages.helpers.PublishActionsHelper;
import se.pelrabex.pages.helpers.PublishHelper;
import se.pelrabex.pages.publish.Publisher;
import se.pelrabex.pages.publish.actionproviders.StandardContextCreator;
import se.pelrabex.pages.publish.actionproviders.StandardCustomRelationsStrategy;
import se.pelrabex.pages.publish.actionproviders.StandardDocumentWriterStrategy;
import se.pelrabex.pages.publish.actionproviders.StandardLayoutLoader;
import se.pelrabex.pages.publish.actionproviders.StandardLogoExtractor;
import se.pelrabex.pages.publish.actionproviders.StandardMatrixPublishStrategy;
import se.pelrabex.pages.publish.actionproviders.StandardModelsPublisherStrategy;
import se.pelrabex.pages.publish.actionproviders.StandardSearchIndexGenerationStrategy;
import se.pelrabex.pages.publish.actionproviders.StandardTranslationsLoader;

/**
 * The publish service of Pages profiles: the class the host calls to publish and edit them. The
 * host hands it its services through the bind (one service) and add (several) methods.
 */
public class PagesService implements PublishService {

    /**
     * getProfileType returns this value and isCompatible compares against it, so a profile matches
     * only when its type string is exactly equal (case-sensitive).
     */
    public static final String PROFILE_TYPE = "se.pelrabex.pages";

    /**
     * AtomicReference makes a bind on one thread visible to a publish or edit on another. Each
     * call reads the value once at its start, so a later rebind affects only calls started
     * afterwards.
     */
    private final AtomicReference<MTStore> store = new AtomicReference<>();
    private final AtomicReference<PublishListProvider> publishListProvider = new AtomicReference<>();
    private final AtomicReference<ContentService> contentService = new AtomicReference<>();
    private final AtomicReference<ModelImageExporter> modelImageExporter = new AtomicReference<>();
    private final AtomicReference<MTExportService> exportService = new AtomicReference<>();
    private final AtomicReference<PublishProfileLocatorService> publishProfileLocator = new AtomicReference<>();
    /**
     * Copy-on-write sets let publish and edit iterate a snapshot while services are still being
     * added, without ConcurrentModificationException. A provider equal to one already present is
     * not added twice.
     */
    private final Set<MenuProvider> menuProviders = new CopyOnWriteArraySet<>();
    private final Set<AttributeDataType> attrDataTypes = new CopyOnWriteArraySet<>();
    private final Set<AttributePresenter> attrPresenters = new CopyOnWriteArraySet<>();
    private final Set<ScriptProvider> scriptProviders = new CopyOnWriteArraySet<>();
    private final Set<WebResourceProvider> webResourceProviders = new CopyOnWriteArraySet<>();
    /**
     * A list, unlike the sets around it, keeps a service added twice as two entries and keeps the
     * order of addition.
     */
    private final List<PublishService> publishServices = new CopyOnWriteArrayList<>();
    private final Set<ModelExtension> modelExtensions = new CopyOnWriteArraySet<>();
    private final Set<ModelFieldProvider> modelFieldProviders = new CopyOnWriteArraySet<>();
    private final Set<VertexFieldProvider> vertexFieldProviders = new CopyOnWriteArraySet<>();
    /**
     * One helper for the whole service. Every Publisher built in publish receives this same
     * instance.
     */
    private final PublishActionsHelper publishActions = new PublishActionsHelper();
    private final AtomicReference<ContentSelectorFactory> contentSelectorFactory = new AtomicReference<>();
    private final AtomicReference<RepositoryConfiguration> repositoryConfiguration = new AtomicReference<>();
    /** Optional: the editor checks it for null before it builds queries. */
    private final AtomicReference<QueryBuilderFactory> queryBuilderFactory = new AtomicReference<>();

    //<editor-fold defaultstate="collapsed" desc="host services">
    protected void bindStore(MTStore store) {
        // Replaces any earlier store. The same holds for each bind method below: the new value is
        // seen by calls that start after it.
        this.store.set(store);
    }

    protected void bindPublishListProvider(PublishListProvider provider) {
        this.publishListProvider.set(provider);
    }

    protected void bindContentService(ContentService service) {
        this.contentService.set(service);
    }

    protected void bindModelImageExporter(ModelImageExporter exporter) {
        this.modelImageExporter.set(exporter);
    }

    protected void bindExportService(MTExportService service) {
        this.exportService.set(service);
    }

    protected void bindPublishProfileLocator(PublishProfileLocatorService locator) {
        this.publishProfileLocator.set(locator);
    }

    protected void bindContentSelectorFactory(ContentSelectorFactory factory) {
        this.contentSelectorFactory.set(factory);
    }

    protected void bindRepositoryConfiguration(RepositoryConfiguration configuration) {
        this.repositoryConfiguration.set(configuration);
    }

    protected void bindQueryBuilderFactory(QueryBuilderFactory factory) {
        this.queryBuilderFactory.set(factory);
    }

    protected void addMenuProvider(MenuProvider provider) {
        menuProviders.add(provider);
    }

    protected void addAttributeDataType(AttributeDataType type) {
        attrDataTypes.add(type);
    }

    protected void addAttributePresenter(AttributePresenter presenter) {
        attrPresenters.add(presenter);
    }

    protected void addScriptProvider(ScriptProvider provider) {
        scriptProviders.add(provider);
    }

    protected void addWebResourceProvider(WebResourceProvider provider) {
        webResourceProviders.add(provider);
    }

    /** The other publish services: report profiles are published through them. */
    protected void addPublishService(PublishService service) {
        publishServices.add(service);
    }

    protected void addPublishActions(PublishActions actions) {
        // The actions are merged into the shared helper instead of being stored here, so every
        // Publisher built afterwards receives them.
        publishActions.addActions(actions);
    }

    protected void addModelExtension(ModelExtension extension) {
        modelExtensions.add(extension);
    }

    protected void addModelFieldProvider(ModelFieldProvider provider) {
        modelFieldProviders.add(provider);
    }

    protected void addVertexFieldProvider(VertexFieldProvider provider) {
        vertexFieldProviders.add(provider);
    }
    //</editor-fold>

    @Override
    public String getProfileType() {
        return PROFILE_TYPE;
    }

    @Override
    public boolean isCompatible(PublishProfile profile) {
        // A profile whose type is null is not compatible, because the constant is the receiver of
        // equals.
        return PROFILE_TYPE.equals(profile.getType());
    }

    /**
     * Publishes into a fresh temporary folder, which the upload profile uploads; the folder is
     * removed afterwards. An abort (by the user, or an unreadable start model) is reported to the
     * progress callback, not thrown.
     */
    @Override
    public void publish(PublishProfile profile, UploadProfile uploadProfile, ProgressCallback progress,
                        Map<String, Object> properties, boolean notifySubscribers, Map<String, Object> session) throws IOException {
        // One store and one publisher per call: both hold what they read for their whole life.
        final CachedStore cachedStore = new CachedStore(store.get(), publishListProvider.get(), menuProviders);
        // Every strategy that needs a store gets the same cachedStore, so all of them see one
        // store instance for the whole publish. getMatrixResourceProvider may return null when no
        // matching menu provider is registered; that null is passed on as is.
        final Publisher publisher = new Publisher(attrDataTypes, attrPresenters, scriptProviders, webResourceProviders,
                publishServices, exportService.get(), cachedStore, PublishHelper.getAllSymbolVariants(modelExtensions),
                publishProfileLocator.get(),
                new StandardLayoutLoader(profile, cachedStore.getAllMTLanguagesInRepository(), modelExtensions, cachedStore),
                new StandardContextCreator(session, contentService.get(), cachedStore),
                publishActions,
                new StandardModelsPublisherStrategy(attrDataTypes, attrPresenters, modelFieldProviders, vertexFieldProviders, cachedStore, modelImageExporter.get()),
                new StandardLogoExtractor(profile),
                new StandardTranslationsLoader(profile),
                new StandardMatrixPublishStrategy(getMatrixResourceProvider(), cachedStore),
                new StandardSearchIndexGenerationStrategy(attrDataTypes, attrPresenters),
                new StandardCustomRelationsStrategy(cachedStore),
                new StandardDocumentWriterStrategy(cachedStore),
                contentService.get());
        // The folder is created in the system temp directory under the prefix "pages-". If
        // creating it fails, an IOException is thrown before anything is published and before the
        // try block is entered.
        final Path targetDir = Files.createTempDirectory("pages-");
        try {
            publisher.publish(targetDir, profile, uploadProfile, progress, notifySubscribers, session, false);
        } catch (Publisher.AbortedException ex) {
            // Only AbortedException is turned into a callback. Any other exception, including
            // IOException, still propagates to the caller.
            progress.aborted();
        } finally {
            // Runs on success, on abort and on failure alike, so no temporary folder outlives the
            // call.
            FileRemover.removeDirectoryIfExists(targetDir);
        }
    }

    /**
     * Opens the profile editor, modal, with its own store, executor and preview generator;
     * onSaved runs after the editor has saved the profile data. A profile without data starts
     * from the default layout.
     */
    public void editProfile(JDialog parent, MutablePublishProfile profile, Runnable onSaved) throws IOException {
        // Null data and zero-length data are both treated as a profile without data.
        if (profile.getProfileData() == null || profile.getProfileData().length == 0) {
            // try-with-resources closes the classpath stream after its bytes have been copied into
            // the profile.
            try (InputStream defaultLayout = PagesService.class.getResourceAsStream("/resources/default-layout.json")) {
                profile.setProfileData(defaultLayout.readAllBytes());
            }
        }
        // A separate store from any publish, used for as long as the editor and its preview
        // generator use it.
        final CachedStore cachedStore = new CachedStore(store.get(), publishListProvider.get(), menuProviders);
        final int threads = Runtime.getRuntime().availableProcessors();
        // Core size equals maximum size, so the pool keeps exactly one thread per processor (8
        // processors give 8 threads) and the 60-second keep-alive never applies. The unbounded
        // queue means submitted tasks wait instead of being rejected.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        final PreviewGenerator previewGenerator = new PreviewGenerator(cachedStore, modelImageExporter.get(), attrDataTypes,
                attrPresenters, modelFieldProviders, vertexFieldProviders, scriptProviders, webResourceProviders,
                publishServices, getMatrixResourceProvider(), executor, contentService.get());
        // queryBuilderFactory is passed as the reference itself, not its current value, so the
        // editor sees a factory bound after it opened. The other services are passed as the values
        // read now.
        final PagesProfileEditor editor = new PagesProfileEditor(parent, profile, onSaved, contentService.get(), cachedStore,
                modelExtensions, previewGenerator, contentSelectorFactory.get(), publishProfileLocator.get(),
                modelFieldProviders, vertexFieldProviders, queryBuilderFactory, executor, repositoryConfiguration.get());
        // editProfile returns nothing; the only report of a save is the onSaved callback.
        editor.setVisible(true);
    }

    /** The matrix menu provider also provides the matrix viewer's web resources and scripts. */
    private WebResourceProvider getMatrixResourceProvider() {
        // Picks a menu provider that MenuProviderFacade reports as the matrix provider and that
        // also implements WebResourceProvider. If several match, findAny over the set gives no
        // defined choice; if none match, the result is null.
        return menuProviders.stream()
                .filter(MenuProviderFacade::isMatrixProvider)
                .filter(WebResourceProvider.class::isInstance)
                .map(WebResourceProvider.class::cast)
                .findAny()
                .orElse(null);
    }
}
