/*
 * Builds a static web publication from the repository into a new timestamped directory under the
 * target directory, then optionally uploads it. The publish method runs one fixed sequence: load
 * the layout and data into a PublishContent, unpack the frontend app, then write models, model
 * index, model tree, lists, documents, matrices, export files, reports, plugins, translations,
 * icons and finally layout.js. Most JSON output goes into assets/json as .js files wrapped in an
 * ng_jsonp_callback_handler call. A LinkResolver and a SpriteIcons instance are shared through
 * AtomicReferences by every step, so links and icons found by early steps reach later ones. The
 * progress callback is checked for a user abort at each step boundary.
 */
package se.pelrabex.pages.publish;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.xml.stream.XMLStreamException;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.content.ContentService;
import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.publish.ContentFilter;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.ScriptProvider;
import se.pelrabex.extensions.publish.WebResourceProvider;
import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.dto.ModelSummaryDto;
import se.pelrabex.pages.dto.layout.ContentDto;
import se.pelrabex.pages.dto.layout.FunctionButtonType;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.RelationDto;
import se.pelrabex.pages.dto.layout.RequiredContent;
import se.pelrabex.pages.dto.layout.fieldsettings.RelationsFieldSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.DocumentMenuItemSettingsDto;
import se.pelrabex.pages.generators.LinkResolver;
import se.pelrabex.pages.generators.ListJsonSerializer;
import se.pelrabex.pages.generators.ListPDFGenerator;
import se.pelrabex.pages.generators.SpriteIcons;
import se.pelrabex.pages.generators.XLSWriter;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.CustomRelationsCache;
import se.pelrabex.pages.helpers.FileRemover;
import se.pelrabex.pages.helpers.MenuProviderFacade;
import se.pelrabex.pages.helpers.PublishActionsHelper;
import se.pelrabex.pages.helpers.PublishHelper;
import se.pelrabex.pages.helpers.TimeLogger;
import se.pelrabex.pages.publish.actionproviders.ContextCreator;
import se.pelrabex.pages.publish.actionproviders.CustomRelationsStrategy;
import se.pelrabex.pages.publish.actionproviders.DocumentWriterStrategy;
import se.pelrabex.pages.publish.actionproviders.LayoutLoader;
import se.pelrabex.pages.publish.actionproviders.LogoImageExtractor;
import se.pelrabex.pages.publish.actionproviders.MatrixPublishStrategy;
import se.pelrabex.pages.publish.actionproviders.ModelPublisherStrategy;
import se.pelrabex.pages.publish.actionproviders.SearchIndexGenerationStrategy;
import se.pelrabex.pages.publish.actionproviders.TranslationsLoader;

public class Publisher implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(Publisher.class.getName());
    /**
     * Holds the localized labels shown for each progress step.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");
    /**
     * One shared mapper serializes the model index, the model tree and the layout; Jackson mappers
     * can be shared across threads once configured.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final Collection<AttributeDataType> attrDataTypes;
    private final Collection<AttributePresenter> attrPresenter;
    private final Collection<ScriptProvider> scriptProviders;
    private final Collection<WebResourceProvider> webResourceProviders;
    private final List<PublishService> publishServices;
    private final MTExportService exportService;
    private final CachedStore store;
    private final Collection<SymbolVariant> symbolVariants;

    /**
     * Collects every language the layout reports for the repository. It is added to on each
     * publish and not cleared by this class, so on a reused instance it also holds languages from
     * earlier runs. It feeds function-button pruning and the language list of every export file.
     * The copy-on-write set allows reads while another thread adds to it.
     */
    private final Set<LanguageDto> allLanguagesInRepository = new CopyOnWriteArraySet<>();

    private final PublishProfileLocatorService publishProfileLocatorService;
    private final ContentService cs;
    private final LayoutLoader layoutLoader;
    private final ContextCreator contextCreator;
    /**
     * Wrapped in an Optional because a null helper is accepted; every hook call below goes through
     * ifPresent, so with no helper the before-write, before-upload and upload-finished hooks are
     * skipped.
     */
    private final Optional<PublishActionsHelper> publishActions;
    private final ModelPublisherStrategy modelsPublisher;
    private final LogoImageExtractor logoImageExtractor;
    private final TranslationsLoader translationsLoader;
    private final MatrixPublishStrategy matrixPublishStrategy;
    private final SearchIndexGenerationStrategy searchIndexGenerationStrategy;
    private final CustomRelationsStrategy customRelationsStrategy;
    private final DocumentWriterStrategy writeDocumentsStrategy;

    public Publisher(final Collection<AttributeDataType> attrDataTypes, final Collection<AttributePresenter> attrPresenter,
                     final Collection<ScriptProvider> scriptProviders, final Collection<WebResourceProvider> webResourceProviders,
                     final List<PublishService> publishServices, final MTExportService exportService,
                     final CachedStore store, final Collection<SymbolVariant> symbolVariants,
                     final PublishProfileLocatorService publishProfileLocatorService, final LayoutLoader layoutLoader,
                     final ContextCreator contextCreator, final PublishActionsHelper publishActions,
                     final ModelPublisherStrategy modelsPublisher, final LogoImageExtractor logoImageExtractor,
                     final TranslationsLoader translationsLoader, final MatrixPublishStrategy matrixPublishStrategy,
                     final SearchIndexGenerationStrategy searchIndexGenerationStrategy,
                     final CustomRelationsStrategy customRelationsStrategy, final DocumentWriterStrategy writeDocumentsStrategy, final ContentService cs) {
        this.attrDataTypes = attrDataTypes;
        this.attrPresenter = attrPresenter;
        this.scriptProviders = scriptProviders;
        this.webResourceProviders = webResourceProviders;
        this.publishServices = publishServices;
        this.exportService = exportService;
        this.store = store;
        this.symbolVariants = symbolVariants;
        this.publishProfileLocatorService = publishProfileLocatorService;
        this.layoutLoader = layoutLoader;
        this.contextCreator = contextCreator;
        this.publishActions = Optional.ofNullable(publishActions);
        this.modelsPublisher = modelsPublisher;
        this.logoImageExtractor = logoImageExtractor;
        this.translationsLoader = translationsLoader;
        this.matrixPublishStrategy = matrixPublishStrategy;
        this.searchIndexGenerationStrategy = searchIndexGenerationStrategy;
        this.customRelationsStrategy = customRelationsStrategy;
        this.writeDocumentsStrategy = writeDocumentsStrategy;
        this.cs = cs;
    }

    /**
     * Runs the whole publication. Throws AbortedException when the user cancels at a step
     * boundary, when the start model cannot be read, or when the thread is interrupted. In preview
     * mode it skips the browser icon, export files, reports, list PDF and XLS files, the ASPX
     * renaming, disposal of the content and the upload.
     */
    public void publish(Path targetDir, PublishProfile profile, UploadProfile uploadProfile, ProgressCallback progress,
                        boolean notifySubscribers, final Map<String, Object> session, boolean preview) throws IOException,
            AbortedException {

        final TimeLogger timer = new TimeLogger();
        timer.start("Init");
        // The name follows the yyyyMMdd_HHmmss pattern, which isPagesDir recognizes later when
        // uploading. Two runs in the same second share one directory, because createDirectories
        // does not fail on an existing directory.
        final Path contentDir = targetDir.resolve("pages-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")));
        Files.createDirectories(contentDir);

        // Twenty steps are announced; the step numbers passed below run from 0 to 19.
        progress.startProgress(20);
        startStep(progress, 0, BUNDLE.getString("Publisher.loadingLayout"), true);
        timer.start("Loading layout");
        final Layout layout = layoutLoader.loadLayout();
        // The layout's start model is overridden from the session only when the session carries a
        // model selection.
        if (session.containsKey("modelIDs")) {
            layout.setStartModelId((Long) session.get("startModelID"));
        }
        // The returned languages come from the store and are kept for the export files and for
        // function-button pruning.
        allLanguagesInRepository.addAll(layout.loadAndUpdateLanguages(store));

        startStep(progress, 1, BUNDLE.getString("Publisher.loadingData"), false);
        timer.start("Loading custom relations");
        // Custom relations are built only when the layout requires them; otherwise an empty list
        // is passed on.
        final List<MTCachedList> customRelations = layout.getRequiredContent().contains(RequiredContent.CUSTOM_RELATIONS) ? loadCustomRelations(layout, customRelationsStrategy, preview) : Collections.EMPTY_LIST;

        timer.start("Loading lists");
        // The two flags from the content settings decide whether locked revisions and initial
        // model revisions are included in the published lists.
        final List<PublishListProvider.PublishedList> allPublishedLists = store.findAllPublishedLists(layout.getContentDto().isWithLockedRevisions(), layout.getContentDto().isIncludeInitialModelRevisions());

        timer.start("Loading data");
        startStep(progress, 2, BUNDLE.getString("Publisher.loadingData"), true);
        final PublishContent publishContent = createPublishContent(layout, allPublishedLists, customRelations, cs, contextCreator, progress);
        // The start model must be readable in the loaded context; otherwise a warning is logged
        // and the run aborts before any files other than the empty content directory are written.
        final RestModel startModel = publishContent.getContext().model(layout.getStartModelId());
        if (startModel == null) {
            progress.logWarning(BUNDLE.getString("Publisher.startModelNotReadable"));
            throw new AbortedException();
        }
        // Layers are first taken from all loaded models so the included layer IDs can be recorded;
        // updateLayout later replaces them with only the layers actually used.
        layout.updateLayers(PublishHelper.loadLayers(store, publishContent.getModelIDs(), publishContent.getContext()), publishContent.getIncludedLanguages());
        publishContent.setIncludedLayerIDs(layout.getLayers().keySet());

        startStep(progress, 2, BUNDLE.getString("Publisher.beforeActions"), false);
        timer.start("Before actions");
        publishActions.ifPresent(pa -> pa.beforeWriteSteps(contentDir));
        // Holds one thread per included language for search index generation.
        // Executors.newFixedThreadPool rejects a size of zero, so at least one included language
        // is needed here.
        ExecutorService searchIndexExecutorService = Executors.newFixedThreadPool(publishContent.getIncludedLanguages().size());
        try {
            startStep(progress, 3, BUNDLE.getString("Publisher.unpackingResources"), false);
            timer.start("Unpacking resources");
            PublishHelper.unzipAndModifyFrontendApp(contentDir, targetDir, layout.getAdvancedSettingsDto().getCustomHTML(), store);
            final Path assetsDir = contentDir.resolve("assets");
            final Path jsonDir = assetsDir.resolve("json");
            final Path modelsDir = jsonDir.resolve("models");
            // Clearing and recreating the models directory makes it start empty even if the
            // unpacked frontend app already contained one.
            FileRemover.removeDirectoryIfExists(modelsDir);
            Files.createDirectories(modelsDir);

            // The resolver reports each document it links to through addUsedDocument. That is why
            // models, the layout update and lists must run before loadAllUsedDocuments, or linked
            // documents would be left out.
            final AtomicReference<LinkResolver> linkResolver = new AtomicReference<>(new LinkResolver(publishContent.getContext(), publishContent::addUsedDocument));
            // Both references are handed to every writing step, so all steps register icons in one
            // sprite set. Any instance a callee stores in them is seen by later steps.
            final AtomicReference<SpriteIcons> spriteIcons = new AtomicReference<>(new SpriteIcons(symbolVariants));

            startStep(progress, 4, BUNDLE.getString("Publisher.calculateLayout"), false);
            timer.start("Calculate layout");
            final CustomLayoutSelector layoutSelector = new CustomLayoutSelector(layout, publishContent.getContext());
            // Layouts must be assigned before writeModels, which receives the selector.
            layoutSelector.assignLayouts(store);

            startStep(progress, 5, BUNDLE.getString("Publisher.writingModels"), false);
            modelsPublisher.writeModels(assetsDir, jsonDir, modelsDir, layout, layoutSelector, linkResolver, publishContent,
                    spriteIcons, progress, publishActions, timer);

            startStep(progress, 6, BUNDLE.getString("Publisher.updatingLayout"), true);
            timer.start("Updating layout");
            // This also adds documents picked in document menu items to the used documents, so it
            // must run before documents are loaded.
            updateLayout(layout, publishContent, store.getMenuProvider(), spriteIcons, progress, preview);

            startStep(progress, 7, BUNDLE.getString("Publisher.writingModelIndex"), true);
            timer.start("Writing model index");
            writeModelIndex(jsonDir, publishContent);

            startStep(progress, 8, BUNDLE.getString("Publisher.writingModelTree"), true);
            timer.start("Writing model tree");
            writeModelTree(publishContent, jsonDir, layout);

            startStep(progress, 9, BUNDLE.getString("Publisher.writingLists"), true);
            if (publishContent.isRequiredContents(RequiredContent.LISTS)) {
                timer.start("Writing lists");
                writeLists(jsonDir, assetsDir, publishContent, spriteIcons, linkResolver, layout, preview);
            }

            startStep(progress, 10, BUNDLE.getString("Publisher.writingDocuments"), true);
            timer.start("Loading documents");
            // Loads every document collected so far by link resolution and by menu items;
            // documents referenced only after this point are not written.
            Collection<RestDocument> allIncludedDocuments = publishContent.loadAllUsedDocuments();

            timer.start("Writing documents");
            writeDocumentsStrategy.writeDocuments(jsonDir, assetsDir, publishContent.getIncludedLanguages(), allIncludedDocuments, spriteIcons, progress, linkResolver);
            List<Future<Void>> searchIndexGenerators = null;
            if (publishContent.isRequiredContents(RequiredContent.SEARCH)) {
                // Search indices are built on the executor in parallel with the later steps and
                // are awaited only after matrices, export files and reports. The list of futures
                // stays null when search is not required, and the wait below is guarded by the
                // same condition.
                searchIndexGenerators = searchIndexGenerationStrategy.startSearchIndexGenerators(searchIndexExecutorService, publishContent,
                        targetDir, jsonDir, store.getMenuProvider(), spriteIcons, linkResolver, layout, allIncludedDocuments);
            }
            // A sample page for the generated search index is copied from the classpath into the
            // publication root.
            if (layout.getAdvancedSettingsDto().isGenerateSearchIndex()) {
                final Path searchIndexExamplePath = contentDir.resolve("search-index-example.html");
                try (final InputStream input = getClass().getResourceAsStream("/resources/search-index-example.html")) {
                    Files.copy(input, searchIndexExamplePath);
                }
            }

            timer.start("Extracting logo");
            logoImageExtractor.extractLogo(layout.getMenuDesignDto().getLogo(), assetsDir);

            if (!preview) {
                PublishHelper.extractWebBrowserIcon(contentDir, profile);
            }

            startStep(progress, 11, BUNDLE.getString("Publisher.writingMatrices"), true);
            if (publishContent.isRequiredContents(RequiredContent.MATRIX)) {
                timer.start("Writing matrices");
                matrixPublishStrategy.publishMatrices(jsonDir, assetsDir, publishContent, layout, store.getMenuProvider());
            }
            if (!preview) {
                // Step 12 is shown before step 14; the search wait that follows uses step 13.
                startStep(progress, 12, BUNDLE.getString("Publisher.writingExportFiles"), false);
                if (isExportFunctionButtonUsed(layout)) {
                    timer.start("Writing export files");
                    writeExportFiles(assetsDir, publishContent, progress);
                }
                startStep(progress, 14, BUNDLE.getString("Publisher.writingReports"), true);
                timer.start("Writing reports");
                writeReports(assetsDir, layout, progress, publishContent);
            }

            if (publishContent.isRequiredContents(RequiredContent.SEARCH)) {
                startStep(progress, 13, BUNDLE.getString("Publisher.writingSearchIndices"), true);
                timer.start("Waiting for search indices");
                // Blocks until every generator has finished; an InterruptedException here ends the
                // run as an abort.
                searchIndexGenerationStrategy.waitForSearchIndexGenerators(searchIndexGenerators);
            }

            startStep(progress, 15, BUNDLE.getString("Publisher.writingPlugins"), true);
            timer.start("Writing plugins");
            writePlugins(contentDir, publishContent);

            startStep(progress, 16, BUNDLE.getString("Publisher.writingTranslations"), true);
            timer.start("Writing translations");
            writeTranslations(jsonDir, layout);

            startStep(progress, 17, BUNDLE.getString("Publisher.writingIcons"), true);
            timer.start("Writing icons");
            // Runs near the end so the sprite image includes every icon registered by the earlier
            // steps; it must precede writeLayout, which serializes the theme's sprite data.
            writeIcons(contentDir, layout, spriteIcons);

            startStep(progress, 18, BUNDLE.getString("Publisher.writingLayout"), true);
            timer.start("Writing layout");
            // Written last so layout.js reflects every change made by the earlier steps.
            writeLayout(layout, jsonDir, publishContent, preview);

        } catch (XMLStreamException e) {
            // Only the export-file step declares XMLStreamException; it is rethrown as a
            // PublishException.
            throw new PublishException("Failed to create export files.", e);
        } catch (InterruptedException ex) {
            // The interruption is turned into an AbortedException so callers treat it like a user
            // cancel.
            Thread.interrupted();
            throw new AbortedException();
        } finally {
            if (!preview) {
                publishContent.dispose();
            }
            searchIndexExecutorService.shutdown();
        }
        // Renaming happens after the finally block, so it runs only when every write step
        // succeeded.
        if (!preview && layout.getAdvancedSettingsDto().isUseFileEndingASPX()) {
            renameFilesToASPX(contentDir, targetDir);
        }
        startStep(progress, 19, BUNDLE.getString("Publisher.uploading"), true);
        if (!preview) {
            timer.start("Uploading");
            // The browsable entry point matches the ending chosen for the index file by the ASPX
            // renaming.
            uploadPublication(targetDir, contentDir, uploadProfile, progress, notifySubscribers, layout.getAdvancedSettingsDto().isUseFileEndingASPX() ? "index.aspx" : "index.html");
        }
        progress.finished();

        timer.stop();
        LOG.info("Publish time report:\n" + timer.getReport());
    }

    /**
     * Nothing is held open between runs, so closing does nothing.
     */
    @Override
    public void close() throws Exception {
    }

    /**
     * Signals a cancelled or impossible publication, as opposed to a failure.
     */
    public static class AbortedException extends Exception {
    }

    /**
     * Checking for a user abort before every step is what makes the run cancellable; a cancel is
     * noticed only at these boundaries and in the export loop.
     */
    private void startStep(ProgressCallback progress, int step, String description, boolean indeterminate) throws Publisher.AbortedException {
        if (progress.isUserAborting()) {
            throw new Publisher.AbortedException();
        }
        progress.startStep(step, description, indeterminate);
    }

    /**
     * Builds a fresh cache for this run and asks it for the custom relations selected in the
     * layout, with the same revision flags as the published lists and the preview flag.
     */
    private List<MTCachedList> loadCustomRelations(final Layout layout, final CustomRelationsStrategy customRelationsStrategy, boolean preview) {
        final CustomRelationsCache crc = customRelationsStrategy.createCustomRelationsCache();
        final ContentDto content = layout.getContentDto();
        return crc.buildCustomRelations(layout.getSelectedCustomRelations(), content.isWithLockedRevisions(), content.isIncludeInitialModelRevisions(), preview);
    }

    private PublishContent createPublishContent(final Layout layout,
                                                final List<PublishListProvider.PublishedList> publishedLists, final List<MTCachedList> includedCustomRelations,
                                                final ContentService cs, ContextCreator contextCreator,
                                                ProgressCallback progress) {
        // Passes the context creator an unmodifiable copy of the required content, so it cannot
        // change the layout's own collection; Set.copyOf rejects null elements.
        final RestContext ctx = contextCreator.createContext(layout, Set.copyOf(layout.getRequiredContent()));

        final PublishContent publishContent = new PublishContent(layout, publishedLists, includedCustomRelations, cs, ctx);

        // The context is filled before returning, so callers can resolve models from it right
        // away.
        publishContent.loadContext(progress);
        return publishContent;
    }

    private void updateLayout(final Layout layout, final PublishContent publishContent, final MenuProviderFacade menuProvider,
                              final AtomicReference<SpriteIcons> spriteIcons, final ProgressCallback progress, final boolean preview) throws InterruptedException {
        // The start model was already checked to be non-null in publish, so its web ID can be read
        // directly.
        layout.setStartModelWebId(publishContent.getContext().model(layout.getStartModelId()).getWebId());
        layout.removeInvalidMenuItems(publishContent.getAllLists(), menuProvider, publishContent.getContext());

        // Fields, menu items and titles are checked against the store and the loaded lists, so the
        // layout only refers to content that exists in this publication.
        layout.removeInvalidFields(store.findAttributeTypes(), store.findAllPublishLists(), store.findAllCustomRelations(), menuProvider);
        layout.updateMatrixInfoFieldTitles(menuProvider);
        layout.updateMenuItemTitles(publishContent.getAllLists(), menuProvider, publishContent.getContext(),
                layout.getIncludedLanguages());
        layout.updateListMenuItems(publishContent.getContext(), publishContent.getAllLists(), publishContent.getIncludedLanguages(), preview);
        // Uses every repository language, not only the included ones.
        layout.pruneFunctionButtons(allLanguagesInRepository);
        layout.updateFunctionButtonIcons(spriteIcons);

        layout.updateModelAreaIcons(progress);
        layout.updateLayers(publishContent.getUsedLayers(), publishContent.getIncludedLanguages());
        // Each layer icon, given as a URL string, is replaced by the CSS class name that the
        // sprite set returns for it.
        layout.getLayers().values().forEach(layerDto -> layerDto.setIcon(spriteIcons.get().getCssClassNameForStringUrl(layerDto.getIcon())));

        // Documents chosen in document menu items are registered as used, so they are written even
        // if no model links to them.
        layout.getAllMenuItemSettingsRecursively(DocumentMenuItemSettingsDto.class)
                .map(DocumentMenuItemSettingsDto::toDocumentID)
                .forEach(publishContent::addUsedDocument);

        // Each relations field keeps only its selected relations, so unselected ones are not
        // serialized into layout.js.
        layout.getUsedFieldSettings(RelationsFieldSettingsDto.class).forEach(relationsFieldSettingsDto
                -> relationsFieldSettingsDto.setRelations(relationsFieldSettingsDto.getRelations().stream()
                .filter(RelationDto::isSelected).collect(Collectors.toList())));
    }

    private void writeIcons(final Path contentDir, final Layout layout, final AtomicReference<SpriteIcons> spriteIcons)
            throws IOException {
        spriteIcons.get().writeSpritesImage(contentDir);
        // The theme receives the sprite data so writeLayout can serialize it.
        layout.getTheme().setSprite(spriteIcons.get().getSprites());
    }

    private void writeTranslations(final Path jsonDir, final Layout layout) throws IOException {
        // When the loader returns null, no translations.js is written.
        final JsonObject translations = translationsLoader.loadTranslations();
        if (translations != null) {
            final JsonObject updatedTranslations = updateTranslations(translations, layout.getIncludedLanguages());
            Files.writeString(jsonDir.resolve("translations.js"),
                    PublishHelper.getJsonp(updatedTranslations.toString(), "ng_jsonp_callback_handler(%s);"));
        }
    }

    private void writePlugins(final Path contentDir, final PublishContent publishContent) throws IOException {
        // One filter built from the included languages and the context is applied to both script
        // and web resource providers.
        final ContentFilter contentFilter = PublishHelper.getContentFilter(publishContent.getIncludedLanguages(), publishContent.getContext());
        PublishHelper.publishScripts(scriptProviders, contentFilter, contentDir);
        PublishHelper.publishWebResources(webResourceProviders, contentFilter, contentDir);
    }

    private void writeReports(final Path assetsDir, final Layout layout,
                              final ProgressCallback progress, final PublishContent publishContent)
            throws IOException {
        // Maps each readable model's web ID to its UUID. Models the context cannot resolve are
        // skipped, and when two models share a web ID the first one wins.
        final Map<String, String> modelWebIdUUIDMap = publishContent.getModelIDs().stream()
                .map(id -> publishContent.getContext().model(id))
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(RestModel::getWebId, RestModel::getUUID, (value1, value2) -> value1));
        PublishHelper.generateReportsForFunctionButtons(publishProfileLocatorService, layout, assetsDir,
                progress, publishContent.getIncludedLanguages(), publishServices, publishContent.getModelIDs(),
                modelWebIdUUIDMap, publishContent.getContext()::model);
    }

    private void writeModelIndex(final Path jsonDir, final PublishContent publishContent)
            throws IOException {
        // Serializes the model summaries and writes them as a JSONP script.
        final String modelIndexJsonString = OBJECT_MAPPER.writeValueAsString(publishContent.getModelSummaries());
        Files.writeString(jsonDir.resolve("models-index.js"),
                PublishHelper.getJsonp(modelIndexJsonString, "ng_jsonp_callback_handler(%s);"));
    }

    private void writeExportFiles(final Path assetsDir, final PublishContent publishContent,
                                  final ProgressCallback callback) throws IOException, XMLStreamException,
            Publisher.AbortedException {
        final Path exportFilesDir = assetsDir.resolve("export");
        if (!Files.exists(exportFilesDir)) {
            Files.createDirectories(exportFilesDir);
        }
        // Copied into a list so the loop can use the index for the progress percentage.
        final List<ModelSummaryDto> models = new ArrayList<>(publishContent.getModelSummaries().values());
        int size = models.size();

        for (int i = 0; i < size; i++) {
            final ModelSummaryDto modelSummaryDto = models.get(i);
            if (callback.isUserAborting()) {
                throw new Publisher.AbortedException();
            }

            // A new config is built per model, so each export file holds exactly one complete
            // model, named after its web ID with a .bmt ending.
            final MTExportConfig cfg = exportService.createConfig();
            cfg.setLanguages(allLanguagesInRepository.stream()
                    .map(LanguageDto::toMTLanguage)
                    .collect(Collectors.toList()));
            final File expFile = new File(exportFilesDir.toFile(), String.format("%s.bmt", modelSummaryDto.getWebId()));
            cfg.setExportFile(expFile);
            cfg.setExportRemovalHistory(false);
            final MTModelQuery query = store.createSingleModelQuery(modelSummaryDto.getId());
            cfg.addContent(MTCompleteModel.class, query);
            exportService.runExport(cfg);
            // The percentage counts finished models. With 3 models it reports 200/3f = 66.67,
            // rounded to 67, after the second and 100 after the third. An empty list never enters
            // the loop, so there is no division by zero.
            final int percent = Math.round((i + 1) * 100 / (float) size);
            callback.stepProgress(percent);
        }
    }

    private boolean isExportFunctionButtonUsed(Layout layout) {
        // Export files are written only when at least one function button has the export type.
        return layout.getFunctionButtons().stream().anyMatch(functionButtonDto -> functionButtonDto.getType().equals(FunctionButtonType.EXPORT_FILE));
    }

    private void writeLayout(final Layout layout, final Path jsonDir, final PublishContent publishContent, boolean isPreview) throws IOException {
        // Latest changes and new versions are filled only when the layout requires them, right
        // before serialization.
        if (publishContent.isRequiredContents(RequiredContent.LATEST_CHANGES)) {
            layout.fillLatestChanges(publishContent.getModelSummaries());
        }
        if (publishContent.isRequiredContents(RequiredContent.NEW_VERSIONS)) {
            layout.fillNewVersions(publishContent.getModelSummaries(), publishContent.getContext());
        }
        // The preview flag is serialized, so the published app can tell a preview apart.
        layout.setPreview(isPreview);
        String layoutJsonString = OBJECT_MAPPER.writeValueAsString(layout);
        Files.writeString(jsonDir.resolve("layout.js"),
                PublishHelper.getJsonp(layoutJsonString, "ng_jsonp_callback_handler(%s);"));
    }

    private void uploadPublication(final Path targetDir, Path contentDir, final UploadProfile uploadProfile,
                                   final ProgressCallback progress, final boolean notifySubscribers, final String browsablePath) throws IOException {
        // The order is fixed: the before-upload hook, then the browsable path, then the upload of
        // the whole target directory with the removal filter, then the finished hook with the
        // subscriber flag.
        publishActions.ifPresent(pa -> pa.beforeUpload(uploadProfile, contentDir));
        uploadProfile.setBrowsablePath(browsablePath);
        uploadProfile.upload(targetDir.toFile(), getRemoveExistingFilter(), progress);
        publishActions.ifPresent(pa -> pa.uploadFinished(notifySubscribers));
    }

    /**
     * Switches the publication to .aspx pages. The main script's references are rewritten first,
     * then the files are renamed. The index file lives in the target directory; the other pages
     * live under the content directory, and each is moved only if it exists.
     */
    private void renameFilesToASPX(final Path contentDir, final Path targetDir) {
        try {
            final Path mainJsFile = PublishHelper.findFile(contentDir, "main..*.js");
            // Without the main script the references cannot be rewritten, so the run fails with a
            // NullPointerException carrying this message.
            Objects.requireNonNull(mainJsFile, "Failed to find main.js file.");
            String mainJsContent = Files.readString(mainJsFile);

            // replaceAll takes a regular expression, so the dots are escaped to match only a
            // literal dot. Rewriting matrix-viewer before viewer leaves matrix-viewer.aspx intact,
            // because it no longer contains viewer.html.
            mainJsContent = mainJsContent.replaceAll("index\\.html", "index.aspx");
            mainJsContent = mainJsContent.replaceAll("404\\.html", "404.aspx");
            mainJsContent = mainJsContent.replaceAll("matrix-viewer\\.html", "matrix-viewer.aspx");
            mainJsContent = mainJsContent.replaceAll("viewer\\.html", "viewer.aspx");

            Files.writeString(mainJsFile, mainJsContent);
            final Path index = targetDir.resolve("index.html");
            if (Files.exists(index)) {
                Files.move(index, targetDir.resolve("index.aspx"));
            }
            final Path notFound = contentDir.resolve("assets/html/404.html");
            if (Files.exists(notFound)) {
                Files.move(notFound, contentDir.resolve("assets/html/404.aspx"));
            }
            final Path matrixViewer = contentDir.resolve("assets/matrices/matrix-viewer.html");
            if (Files.exists(matrixViewer)) {
                Files.move(matrixViewer, contentDir.resolve("assets/matrices/matrix-viewer.aspx"));
            }
            final Path pdfViewer = contentDir.resolve("assets/pdfViewer/viewer.html");
            if (Files.exists(pdfViewer)) {
                Files.move(pdfViewer, contentDir.resolve("assets/pdfViewer/viewer.aspx"));
            }
        } catch (IOException e) {
            // Any I/O failure while rewriting or moving ends the run as a PublishException.
            throw new PublishException("Failed to change file endings to ASPX.", e);
        }
    }


    /**
     * Matches names like those built in publish: pages- followed by eight digits, an underscore
     * and six digits.
     */
    private final static Pattern pagesDirPattern = Pattern.compile("pages-\\d{8}\\_\\d{6}");

    private static boolean isPagesDir(final String name) {
        return pagesDirPattern.matcher(name).matches();
    }

    private BiFunction<Path, String, Boolean> getRemoveExistingFilter() {
        // True for a name that already exists under the given source directory, for index.html,
        // and for any timestamped pages directory; the upload profile decides how it applies this
        // predicate.
        return (source, name) -> Files.exists(source.resolve(name)) || "index.html".equals(name) || isPagesDir(name);
    }

    private void writeLists(Path jsonDir, Path assetsDir, final PublishContent publishContent,
                            AtomicReference<SpriteIcons> spriteIcons,
                            AtomicReference<LinkResolver> linkResolver, final Layout layout,
                            final boolean preview) throws IOException {
        final Path listsDir = jsonDir.resolve("lists");
        // The lists directory is recreated empty, even when no list is selected.
        FileRemover.removeDirectoryIfExists(listsDir);
        Files.createDirectories(listsDir);
        final Set<String> selectedLists = layout.getSelectedLists();
        if (!selectedLists.isEmpty()) {
            final ListJsonSerializer listJsonSerializer = new ListJsonSerializer(publishContent.getAllLists(), publishContent.getIncludedLanguages(),
                    publishContent.getContext(), attrDataTypes, attrPresenter, spriteIcons, linkResolver);
            for (String listUuid : selectedLists) {
                // The serializer returns one JSON object per language UUID. Each included language
                // must have an entry, or the run fails; the output is lists/<language UUID>/<list
                // UUID>.js.
                Map<String, JsonObject> listAsJson = listJsonSerializer.serializeList(listUuid, publishContent, preview);
                for (final LanguageDto language : publishContent.getIncludedLanguages()) {
                    final JsonObject languageJson = listAsJson.get(language.getUuid());
                    if (languageJson == null) {
                        throw new PublishException("Missing JSON for language: " + language.getUuid() + " in list: " + listUuid);
                    }
                    final String listAsJsonStr = PublishHelper.getJsonp(languageJson.toString(), "ng_jsonp_callback_handler(%s);");
                    final Path languageDir = listsDir.resolve(language.getUuid());
                    Files.createDirectories(languageDir);
                    Files.writeString(languageDir.resolve(listUuid + ".js"), listAsJsonStr);
                }
            }

            // PDF and XLS files are generated only outside preview, and each in its own recreated
            // directory.
            if (layout.getAdvancedSettingsDto().isGeneratePDFFilesForLists() && !preview) {
                final Path listsPDFDir = assetsDir.resolve("listsPDF");
                FileRemover.removeDirectoryIfExists(listsPDFDir);
                Files.createDirectories(listsPDFDir);
                // The first model ID is passed as a model for the PDF generator, so at least one
                // model ID must be present here.
                ListPDFGenerator.writePDFFilesForLists(listsPDFDir, publishContent.getAllLists(), layout.getContentDto().isWithLockedRevisions(),
                        layout.getContentDto().isIncludeInitialModelRevisions(), publishServices, publishContent.getIncludedLanguages(),
                        store, publishContent.getContext().model(publishContent.getModelIDs().iterator().next()), selectedLists);
            }
            if (layout.getAdvancedSettingsDto().isGenerateXLSFilesForLists() && !preview) {
                final Path listsXLSDir = assetsDir.resolve("listsXLS");
                FileRemover.removeDirectoryIfExists(listsXLSDir);
                Files.createDirectories(listsXLSDir);
                XLSWriter.write(layout.getAdvancedSettingsDto().isExpandColumns(), publishContent, selectedLists, listsXLSDir);
            }
        }
    }

    private void writeModelTree(final PublishContent publishContent, Path jsonDir, final Layout layout)
            throws IOException {
        // Checked again here because this method reads the start model on its own; a missing one
        // raises PublishException instead of an abort.
        RestModel startModel = publishContent.getContext().model(layout.getStartModelId());
        if (startModel == null) {
            throw new PublishException("No start model found: '" + layout.getStartModelId() + "'");
        }
        final String modelTreeJsonString = OBJECT_MAPPER.writeValueAsString(publishContent.createModelTree(startModel.getId()));
        Files.writeString(jsonDir.resolve("model-tree.js"),
                PublishHelper.getJsonp(modelTreeJsonString, "ng_jsonp_callback_handler(%s);"));
    }

    /**
     * Keeps only keys that also exist in the default translations, and fills every included
     * language that lacks a term with the en_GB term: first from the entry itself, then from the
     * defaults, else the run fails. For example, if an entry has en_GB and Swedish terms and the
     * languages are Swedish and German, German receives the en_GB text.
     */
    private JsonObject updateTranslations(final JsonObject translations, final Set<LanguageDto> languages) {
        JsonObjectBuilder result = Json.createObjectBuilder();
        final JsonObject defaultTranslations = PublishHelper.loadDefaultTranslations();
        translations.forEach((key, value) -> {
            if (!defaultTranslations.containsKey(key)) {
                return;
            }
            // Each value must be a JSON object of locale-to-term pairs; any other value type fails
            // the cast.
            final JsonObject translation = (JsonObject) value;
            JsonObjectBuilder translationBuilder = Json.createObjectBuilder();
            // The existing terms are copied first, so only missing locales are added and present
            // ones are never replaced.
            translation.forEach(translationBuilder::add);
            languages.forEach(languageDto -> {
                if (!translation.containsKey(languageDto.getLocaleStr())) {
                    final String translated;
                    if (translation.containsKey(RestLocale.en_GB.toString())) {
                        translated = translation.getString(RestLocale.en_GB.toString());
                    } else {
                        if (defaultTranslations.containsKey(key) && defaultTranslations.getJsonObject(key).containsKey(RestLocale.en_GB.toString())) {
                            translated = defaultTranslations.getJsonObject(key).getString(RestLocale.en_GB.toString());
                        } else {
                            throw new PublishException("Failed to find en_GB term for translation key : " + key);
                        }
                    }
                    translationBuilder.add(languageDto.getLocaleStr(), translated);
                }
            });
            result.add(key, translationBuilder.build());
        });
        return result.build();
    }
}
