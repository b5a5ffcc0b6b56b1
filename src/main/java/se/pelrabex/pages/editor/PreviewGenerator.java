/*
 * Builds a browsable preview of a published site in a temporary directory and keeps it current as
 * the layout, language or selected model changes. generatePreview resets per-preview state and
 * starts a background worker. That worker unpacks the frontend app, loads a content context for
 * the workspace's models, and writes JSONP files for the model index, model tree, lists,
 * documents, matrices, layout, sprites and logo. updatePreview starts a second worker that
 * rewrites only what is affected, then moves the tree to a new temporary directory. Both workers
 * write straight into the generator's fields, and the status field decides which public calls take
 * effect.
 */
package se.pelrabex.pages.editor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.content.ContentService;
import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestLayer;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.WebResourceProvider;
import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.pages.dto.DocumentDto;
import se.pelrabex.pages.dto.FilterSummaryDto;
import se.pelrabex.pages.dto.ModelSummaryDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.RequiredContent;
import se.pelrabex.pages.generators.ContentCallback;
import se.pelrabex.pages.generators.JsonGenerator;
import se.pelrabex.pages.generators.ListJsonSerializer;
import se.pelrabex.pages.generators.MatrixGenerator;
import se.pelrabex.pages.generators.ModelTreeBuilder;
import se.pelrabex.pages.generators.SpriteIcons;
import se.pelrabex.pages.helpers.FilterPublishHelper;
import se.pelrabex.pages.helpers.MenuProviderFacade;
import se.pelrabex.pages.helpers.PublishHelper;

/**
 * Worker threads set the generator's fields in doInBackground, and SwingWorker then runs done on
 * the event thread. A new worker is started only by generatePreview, which has no status check, or
 * by updatePreview, which needs INITIALIZED.
 */
public class PreviewGenerator {

    private static final Logger LOG = Logger.getLogger(PreviewGenerator.class.getName());

    /**
     * Used to serialise layouts to JSON strings, so that evaluatePreviewUpdate can find a layout
     * change by comparing text.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final MTStore store;
    private final ContentService contentService;
    /**
     * The reference itself, not its value, goes to JsonGenerator, ListJsonSerializer, DocumentDto
     * and PublishHelper.updateFunctionButtonIcons. This class only reads it through get().
     */
    private final AtomicReference<SpriteIcons> spriteIcons;

    private final ModelImageExporter modelImageExporter;
    private final PublishListProvider publishListProvider;
    /**
     * Filled once from the constructor arguments and later handed to JsonGenerator and
     * ListJsonSerializer.
     */
    private final Collection<AttributeDataType> attrDataTypes = new ArrayList<>();
    private final Collection<AttributePresenter> attrPresenter = new ArrayList<>();
    private final WebResourceProvider matrixResourceProvider;
    /**
     * The documents set and modelSummaryDtoMap, like the generated model and list sets, are cleared
     * by each generatePreview, which writes a new preview tree.
     */
    private final Set<RestDocument> documents = new HashSet<>();
    /**
     * Keyed by model id. It is written out as models-index.json and passed to JsonGenerator and to
     * the latest-changes and new-versions fillers.
     */
    private final Map<Long, ModelSummaryDto> modelSummaryDtoMap = new HashMap<>();
    /**
     * Filled by the initial worker, one entry per model, mapping web id to UUID. generatePreview
     * does not clear it, so entries from earlier runs stay until overwritten.
     */
    private final Map<String, String> modelWebIdUuidMap = new HashMap<>();
    /**
     * Holds the Uuids of the generated models.
     */
    private final Set<String> generatedModelUuids = new HashSet<>();
    /**
     * Holds the Uuids of the generated lists.
     */
    private final Set<String> generatedListUuids = new HashSet<>();
    private final MenuProviderFacade matrixMenuProvider;
    private final List<MTLanguage> languages = new ArrayList<>();
    /**
     * The workspace model ids that the initial worker loads into the context. Every per-model loop
     * walks this list.
     */
    private List<Long> modelIDs;
    /**
     * The language currently chosen by the caller. writeLayoutJson reads its locale, so it must be
     * set before any preview is generated.
     */
    private MTLanguage selectedLanguage;

    private RestContext context;

    private Path previewDir;
    private String contentDirName;
    private Path contentDir;
    private Path jsonDir;
    private Path modelsDir;
    private JsonGenerator jsonGenerator;
    private Set<RequiredContent> requiredContents;
    private Map<String, MTCachedList> selectedCustomRelations;
    private List<RestLayer> restLayers;
    private Path assetsDir;
    private ModelTreeBuilder treeBuilder;
    private Set<String> includedModelUuids;
    /**
     * JSON text of the layout last seen, set by the initial worker and by each
     * evaluatePreviewUpdate call while INITIALIZED.
     */
    private String lastGeneratedLayout = null;
    /**
     * Set only by evaluatePreviewUpdate and read by the update worker. evaluatePreviewUpdate must
     * therefore run before updatePreview for a layout edit to be rewritten.
     */
    private boolean layoutChanged = false;
    /**
     * The language layout.json was last written for. A difference from selectedLanguage counts as
     * a language change.
     */
    private MTLanguage lastSelectedLanguage;
    private String lastSelectedModelUuid = null;
    private Status status = Status.CREATED;
    /**
     * Supplied by the caller through setLogoImage. extractLogo writes it only when the layout
     * names a logo.
     */
    private BufferedImage logoImage;
    /**
     * Read from the unpacked app's banner before extractLogo replaces that file. It is used to
     * restore the default banner later.
     */
    private BufferedImage defaultLogoImage;

    public PreviewGenerator(MTStore store,
                            ContentService contentService,
                            ModelImageExporter modelImageExporter,
                            PublishListProvider publishListProvider,
                            Collection<AttributeDataType> attrDataTypes,
                            Collection<AttributePresenter> attrPresenter,
                            Collection<MenuProvider> menuProviders, WebResourceProvider matrixResourceProvider) {
        this.store = store;
        this.contentService = contentService;
        // Each generator gets its own sprite collection, and it lives across every preview it
        // generates.
        this.spriteIcons = new AtomicReference<>(new SpriteIcons());
        this.modelImageExporter = modelImageExporter;
        this.publishListProvider = publishListProvider;
        this.matrixResourceProvider = matrixResourceProvider;
        this.attrDataTypes.addAll(attrDataTypes);
        this.attrPresenter.addAll(attrPresenter);
        // The empty runnable means the facade gets no callback to act on.
        matrixMenuProvider = MenuProviderFacade.newInstance(menuProviders, () -> {});
    }


    /**
     * Starts a full regeneration and returns at once; the path reaches previewGeneratedCallback
     * later, on the event thread. Status is not checked here, so a running worker is not stopped.
     * The worker deletes any earlier preview directory before building a new one.
     */
    public void generatePreview(Consumer<Path> previewGeneratedCallback,
                                Layout layout,
                                String selectedModelUuid) {

        status = Status.INITIALIZING;
        documents.clear();
        modelSummaryDtoMap.clear();
        generatedModelUuids.clear();
        generatedListUuids.clear();
        // The identifier is recorded before the worker writes its JSON. evaluatePreviewUpdate
        // ignores it until status reaches INITIALIZED, which happens only after the worker
        // succeeds. A null identifier is stored as null and writes no model JSON.
        generatedModelUuids.add(selectedModelUuid);
        lastSelectedModelUuid = selectedModelUuid;
        // copyLayout marks the caller's layout as a preview and then works on a JSON copy. The
        // worker's edits, such as pruned menu items or the current locale, never reach the
        // caller's object.
        new InitialPreviewGeneratorWorker(this,
                PreviewGeneratorHelper.copyLayout(layout), previewGeneratedCallback, selectedModelUuid)
                .execute();
    }

    /**
     * Does nothing unless status is INITIALIZED, and the callback is then never called. The
     * identifier is recorded as generated before the worker has written its JSON.
     */
    public void updatePreview(Consumer<Path> previewUpdatedCallback,
                              Layout layout,
                              String selectedModelWebId) {
        // For example, a call made while an earlier update is still running finds UPDATING and is
        // dropped.
        if (status.equals(Status.INITIALIZED)) {
            status = Status.UPDATING;
            generatedModelUuids.add(selectedModelWebId);
            lastSelectedModelUuid = selectedModelWebId;
            new PreviewUpdateWorker(this, selectedModelWebId,
                    PreviewGeneratorHelper.copyLayout(layout), previewUpdatedCallback, store)
                    .execute();
        }
    }

    /**
     * Decides what a caller should do for a layout and model selection, and only returns something
     * other than DO_NOTHING while INITIALIZED. Each such call also stores the layout text and the
     * layoutChanged flag. Example: the stored layout is A and the call passes B, so layoutChanged
     * is true and the result is UPDATE. A second call with B then finds no layout change, even if
     * no update ran in between.
     */
    public EvaluationResult evaluatePreviewUpdate(Layout layout, String selectedModelUuid) {
        if (status.equals(Status.INITIALIZED)) {
            String layoutString;
            try {
                layoutString = OBJECT_MAPPER.writeValueAsString(layout);
            } catch (JsonProcessingException e) {
                throw new RuntimeException("Failed to get json for layout.");
            }
            // A null stored layout against any serialised layout counts as a change.
            layoutChanged = !Objects.equals(lastGeneratedLayout, layoutString);
            lastGeneratedLayout = layoutString;

            boolean languageChanged = !Objects.equals(lastSelectedLanguage, selectedLanguage);
            // A layout change, a language change, or an identifier with no written model JSON
            // needs a rebuild.
            if (layoutChanged || languageChanged ||
                    !generatedModelUuids.contains(selectedModelUuid)) {
                return EvaluationResult.UPDATE;
            } else if (Objects.equals(selectedModelUuid, lastSelectedModelUuid)) {
                return EvaluationResult.DO_NOTHING;
            } else if (generatedModelUuids.contains(selectedModelUuid)) {
                // The selection moves to a model whose JSON already exists, so the caller only
                // navigates. Storing it makes a repeat call return DO_NOTHING.
                lastSelectedModelUuid = selectedModelUuid;
                return EvaluationResult.NAVIGATE;
            }
        }
        return EvaluationResult.DO_NOTHING;
    }

    /**
     * Resolves only web ids seen by an initial generation. An unknown id throws
     * NullPointerException with the id in its message.
     */
    public String getModelUuidForWebId(String modelWebId) {
        return Objects.requireNonNull(modelWebIdUuidMap.get(modelWebId),
                "model not found with web id: " + modelWebId);
    }

    /**
     * Disposes the context and deletes the preview tree only when INITIALIZED. In any other state
     * it just marks the generator CLEANED. A worker still running at that point finishes later,
     * and its done sets status back to INITIALIZED.
     */
    public void clean() {
        if (status.equals(Status.INITIALIZED)) {
            if (context != null) {
                // Disposal runs on a worker thread, and execute returns before it finishes. The
                // directory deletion below does not wait for it.
                new ContextDisposeWorker(context).execute();
            }
            try {
                // A failed delete is only logged, and status still becomes CLEANED.
                FileUtil.deltree(previewDir.toFile());
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Failed to delete preview directory.");
            }
        }

        status = Status.CLEANED;
    }

    public Status getStatus() {
        return status;
    }

    public Path getPreviewDir() {
        return previewDir;
    }

    /**
     * Stores the caller's language. The recorded last language catches up right away only the
     * first time, or while INITIALIZING, UPDATING or CLEANED. While INITIALIZED, a switch from en
     * to sv leaves last at en, so evaluatePreviewUpdate reports UPDATE. The update worker records
     * sv after rewriting layout.json.
     */
    public void setSelectedLanguage(MTLanguage selectedLanguage) {
        this.selectedLanguage = selectedLanguage;
        if (lastSelectedLanguage == null || (status != Status.INITIALIZED && status != Status.CREATED)) {
            lastSelectedLanguage = selectedLanguage;
        }
    }

    public void setLogoImage(BufferedImage logoImage) {
        this.logoImage = logoImage;
    }

    /**
     * Runs the full generation off the event thread. It fills the generator's paths, context,
     * summaries and helper objects, then hands the preview root to the callback.
     */
    private static class InitialPreviewGeneratorWorker extends SwingWorker<Path, Void> {
        private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
        /**
         * Format string given to PublishHelper.getJsonp for every file this worker writes. Its %s
         * receives the JSON text.
         */
        private static final String JSONP_FORMAT = "ng_jsonp_callback_handler(%s);";
        private final PreviewGenerator previewGenerator;
        private final Layout layout;
        private final Consumer<Path> previewGeneratedCallBack;
        private final String selectedModelUuid;

        public InitialPreviewGeneratorWorker(PreviewGenerator previewGenerator,
                                             Layout layout,
                                             Consumer<Path> previewGeneratedCallBack,
                                             String selectedModelUuid) {

            this.previewGenerator = previewGenerator;
            this.layout = layout;
            this.previewGeneratedCallBack = previewGeneratedCallBack;
            this.selectedModelUuid = selectedModelUuid;
        }

        @Override
        protected Path doInBackground() throws Exception {
            // Uses the layout copy, whose preview flag copyLayout already set, so a later
            // evaluatePreviewUpdate with the same edits finds no change.
            previewGenerator.lastGeneratedLayout = OBJECT_MAPPER.writeValueAsString(layout);
            // On regeneration the earlier temporary tree is removed before a new one is created.
            if (previewGenerator.previewDir != null) {
                FileUtil.deltree(previewGenerator.previewDir.toFile());
            }
            previewGenerator.previewDir = Files.createTempDirectory("pages-");
            // The content folder name carries a timestamp with the pattern yyyyMMdd_HHmmss. Its
            // name is kept so the update worker can find it again after copying the tree
            // elsewhere.
            previewGenerator.contentDir = previewGenerator.previewDir.resolve("pages-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")));
            previewGenerator.contentDirName = previewGenerator.contentDir.getFileName().toString();

            Files.createDirectory(previewGenerator.contentDir);

            // Unpacks the frontend app into the content folder, applying the layout's custom HTML.
            // The assets paths below exist only after this step.
            PublishHelper.unzipAndModifyFrontendApp(previewGenerator.contentDir, previewGenerator.previewDir, layout.getAdvancedSettingsDto().getCustomHTML());

            previewGenerator.assetsDir = previewGenerator.contentDir.resolve("assets");

            // The default banner is read before extractLogo deletes or replaces this file. If
            // ImageIO finds no reader for it, the result is null and extractLogo skips the
            // restore.
            previewGenerator.defaultLogoImage = ImageIO.read(previewGenerator.assetsDir.resolve("images").resolve("banner.png").toFile());

            previewGenerator.modelIDs = previewGenerator.store.getCurrentWorkspace().findModelIDs();
            // The context asks for all data types and every model and object expansion. Model,
            // layer and document lookups later rely on this.
            previewGenerator.context = previewGenerator.contentService.createContext(previewGenerator.modelIDs,
                    Collections.singleton(RestContext.DataType.ALL),
                    Arrays.stream(RestModel.ModelExpansions.values()).collect(Collectors.toSet()),
                    PublishHelper.getDocumentExpansions(),
                    Arrays.stream(RestObject.ObjectExpansions.values()).collect(Collectors.toSet()));
            // The progress callback is empty. The lookups below need load to have completed first.
            previewGenerator.context.load((task, at) -> {
            });

            // Prunes the layout copy's menu items against the loaded context before required
            // content and languages are read from it.
            PublishHelper.removeInvalidMenuItems(layout, previewGenerator.publishListProvider, previewGenerator.matrixMenuProvider, previewGenerator.context);
            previewGenerator.requiredContents = layout.getRequiredContent();
            // Cleared and refilled in place, because this same list object is given to
            // JsonGenerator and the other serializers.
            previewGenerator.languages.clear();
            previewGenerator.languages.addAll(PreviewGeneratorHelper.getLanguages(layout, previewGenerator));
            previewGenerator.jsonGenerator = new JsonGenerator(previewGenerator.context,
                    previewGenerator.requiredContents,
                    previewGenerator.languages, previewGenerator.attrPresenter, previewGenerator.attrDataTypes, previewGenerator.spriteIcons);

            FilterSummaryDto defaultObjectFilter = FilterPublishHelper.getDefaultObjectFilters(layout);
            FilterSummaryDto defaultModelFilter = FilterPublishHelper.getDefaultModelFilters(layout);
            // Gets defaultModelFilter before its menu filter id is read for getModelFilters just
            // below.
            FilterPublishHelper.getDefaultMenuFilter(layout, defaultModelFilter);
            Map<Long, FilterSummaryDto> filterSummaryObjects = FilterPublishHelper.getObjectFilters(layout, previewGenerator.store);
            Map<Long, FilterSummaryDto> filterSummaryModels = FilterPublishHelper.getModelFilters(layout,
                    previewGenerator.store,
                    defaultModelFilter.getMenuFilterId());
            FilterPublishHelper.getMenuFilters(layout, previewGenerator.store, filterSummaryModels);

            previewGenerator.jsonDir = previewGenerator.assetsDir.resolve("json");
            previewGenerator.modelsDir = previewGenerator.jsonDir.resolve("models");
            // Any models folder left from unpacking is removed. Only models selected in this
            // preview get a file.
            FileUtil.deltree(previewGenerator.modelsDir.toFile());
            Files.createDirectory(previewGenerator.modelsDir);

            previewGenerator.treeBuilder = new ModelTreeBuilder();
            // When custom relations are not required, the field keeps whatever value it had
            // before, null on the first run.
            if (previewGenerator.requiredContents.contains(RequiredContent.CUSTOM_RELATIONS)) {
                previewGenerator.selectedCustomRelations = PublishHelper.getSelectedCustomRelations(layout, previewGenerator.store);
            }
            previewGenerator.includedModelUuids = new HashSet<>();
            Set<Long> layerIds = new HashSet<>();

            // Every model gets a summary, a web id entry, its layers, its documents and its tree
            // breakdowns. Only the selected model's JSON is rendered here; other models are
            // written by later updates when they are selected.
            for (Long modelId : previewGenerator.modelIDs) {
                RestModel model = previewGenerator.context.model(modelId);
                previewGenerator.includedModelUuids.add(model.getUUID());
                Map<String, String> modelTitles = PublishHelper.createLanguageMap(previewGenerator.languages, model::getTitle);
                ModelSummaryDto modelSummaryDto = new ModelSummaryDto(model.getId(),
                        model.getModelType(),
                        model.getWebId(),
                        modelTitles,
                        previewGenerator.spriteIcons.get().getCssClassNameForUrl(model),
                        model.getPrefix());
                modelSummaryDto.setLastModified(model.getLastModified());
                previewGenerator.modelSummaryDtoMap.put(model.getId(), modelSummaryDto);
                previewGenerator.modelWebIdUuidMap.put(model.getWebId(), model.getUUID());
                
                //if the user chose a model to start with, generate its JSON.
                if (selectedModelUuid != null && model.getWebId().equals(selectedModelUuid)) {
                    PreviewGeneratorHelper.writeModelJson(model,
                            previewGenerator,
                            filterSummaryModels,
                            filterSummaryObjects,
                            defaultModelFilter,
                            defaultObjectFilter,
                            layout);
                }

                // Collecting layer ids in a set means a layer used by many vertices or models is
                // resolved only once.
                model.getVertices().forEach(vertex -> layerIds.add(vertex.getLayer().getId()));
                // The set merges documents that several models return, as far as RestDocument
                // equality allows.
                previewGenerator.documents.addAll(model.getDocuments());

                previewGenerator.treeBuilder.collectBreakdowns(model);
            }

            // Layers are resolved once, after every model has added its ids. updateLayers later
            // uses this list.
            previewGenerator.restLayers = layerIds.stream().map(previewGenerator.context::layer).collect(Collectors.toList());

            // Update models-index.json:
            String modelIndexJsonString = OBJECT_MAPPER.writeValueAsString(previewGenerator.modelSummaryDtoMap);

            // The index is a JSON object keyed by model id, wrapped in the JSONP handler call.
            Files.writeString(previewGenerator.jsonDir.resolve("models-index.json"),
                    PublishHelper.getJsonp(modelIndexJsonString, JSONP_FORMAT));

            //model tree: json for the model tree
            if (previewGenerator.requiredContents.contains(RequiredContent.MODEL_TREE)) {
                // Uses the breakdowns gathered in the loop above, so it must follow the loop.
                PreviewGeneratorHelper.writeModelTree(layout, previewGenerator);
            }

            // Update list info menu items & write list information:
            PublishHelper.updateListMenuItems(layout, previewGenerator.context, previewGenerator.publishListProvider, previewGenerator.languages);
            // The generated-list set was cleared by generatePreview, so writeLists first wipes and
            // recreates the lists folder.
            if (previewGenerator.requiredContents.contains(RequiredContent.LISTS)) {
                PreviewGeneratorHelper.writeLists(layout, previewGenerator);
            }

            // documents.json is written whatever the required content says.
            PreviewGeneratorHelper.writeDocuments(previewGenerator);
            if (previewGenerator.requiredContents.contains(RequiredContent.MATRIX)) {
                PreviewGeneratorHelper.writeMatrices(layout, previewGenerator);
            }

            // Layer icons become sprite class names before writeSpriteIcons checks for sprite
            // changes and before layout.json is serialised.
            PreviewGeneratorHelper.updateLayers(layout, previewGenerator);
            PreviewGeneratorHelper.writeSpriteIcons(layout, previewGenerator);

            PreviewGeneratorHelper.writeLayoutJson(layout, previewGenerator);

            // Runs last, after layout.json, and puts either the custom or the default banner in
            // place.
            PreviewGeneratorHelper.extractLogo(layout, previewGenerator);

            return previewGenerator.previewDir;
        }

        /**
         * Runs on the event thread. The callback gets the path before status becomes INITIALIZED,
         * so an updatePreview or evaluatePreviewUpdate call made from inside the callback is
         * ignored. On failure, the exception is rethrown wrapped on the event thread.
         */
        @Override
        protected void done() {
            try {
                previewGeneratedCallBack.accept(get());
                // The identifier is already in the set, since generatePreview added it, so this
                // adds nothing.
                previewGenerator.generatedModelUuids.add(selectedModelUuid);
                previewGenerator.status = Status.INITIALIZED;

            } catch (InterruptedException | ExecutionException e) {
                previewGenerator.status = Status.CREATED;
                throw new RuntimeException("Error occurred while generating the preview", e);
            }

        }

    }

    /**
     * Rewrites only the parts touched by a layout, language or model change. It then copies the
     * whole tree to a new temporary directory, so each update returns a different path.
     */
    private static class PreviewUpdateWorker extends SwingWorker<Path, Void> {
        private final PreviewGenerator previewGenerator;
        private final String selectedModelWebId;
        private final Layout layout;
        private final Consumer<Path> previewUpdatedCallback;
        private final MTStore store;

        public PreviewUpdateWorker(PreviewGenerator previewGenerator,
                                   String selectedModelWebId,
                                   Layout layout,
                                   Consumer<Path> previewUpdatedCallback,
                                   MTStore store) {

            this.previewGenerator = previewGenerator;
            this.selectedModelWebId = selectedModelWebId;
            this.layout = layout;
            this.previewUpdatedCallback = previewUpdatedCallback;
            this.store = store;
        }

        @Override
        protected Path doInBackground() throws Exception {
            // These fields are set only by a successful or partly finished initial worker. Without
            // them nothing below can run.
            if (previewGenerator.previewDir == null) {
                throw new IllegalStateException("Initial preview should be generated before updating the preview.");
            }
            if (previewGenerator.context == null) {
                throw new IllegalStateException("Rest Context should be created before updating preview.");
            }

            // Filters are computed again from the current layout copy, because the editor may have
            // changed them since the last run.
            FilterSummaryDto defaultObjectFilter = FilterPublishHelper.getDefaultObjectFilters(layout);
            FilterSummaryDto defaultModelFilter = FilterPublishHelper.getDefaultModelFilters(layout);
            FilterPublishHelper.getDefaultMenuFilter(layout, defaultModelFilter);
            Map<Long, FilterSummaryDto> filterSummaryObjects = FilterPublishHelper.getObjectFilters(layout, store);
            Map<Long, FilterSummaryDto> filterSummaryModels = FilterPublishHelper.getModelFilters(layout,
                    store,
                    defaultModelFilter.getMenuFilterId());
            FilterPublishHelper.getMenuFilters(layout, store, filterSummaryModels);

            // The web id is turned into a UUID through the map filled during initial generation.
            // An id missing from the map passes null to the context lookup.
            RestModel model = previewGenerator.context.model(previewGenerator.modelWebIdUuidMap.get(selectedModelWebId));

            // Reflects the most recent evaluatePreviewUpdate call, not a comparison made inside
            // this worker.
            if (previewGenerator.layoutChanged) {
                previewGenerator.requiredContents = layout.getRequiredContent();
                previewGenerator.languages.clear();
                previewGenerator.languages.addAll(PreviewGeneratorHelper.getLanguages(layout, previewGenerator));
                // JsonGenerator keeps its own required-content set, so a changed layout must be
                // pushed to it explicitly.
                previewGenerator.jsonGenerator.updateRequiredContents(previewGenerator.requiredContents);

                // When custom relations are no longer required, the earlier selection stays in the
                // field.
                if (previewGenerator.requiredContents.contains(RequiredContent.CUSTOM_RELATIONS)) {
                    previewGenerator.selectedCustomRelations = PublishHelper.getSelectedCustomRelations(layout, previewGenerator.store);
                }

                if (previewGenerator.requiredContents.contains(RequiredContent.MODEL_TREE)) {
                    PreviewGeneratorHelper.writeModelTree(layout, previewGenerator);
                }

                PublishHelper.removeInvalidMenuItems(layout, previewGenerator.publishListProvider, previewGenerator.matrixMenuProvider, previewGenerator.context);
                if (previewGenerator.requiredContents.contains(RequiredContent.LISTS)) {
                    PreviewGeneratorHelper.writeLists(layout, previewGenerator);
                }

                if (previewGenerator.requiredContents.contains(RequiredContent.MATRIX)) {
                    PreviewGeneratorHelper.writeMatrices(layout, previewGenerator);
                }

                PreviewGeneratorHelper.updateLayers(layout, previewGenerator);
            } else if (!Objects.equals(previewGenerator.lastSelectedLanguage, previewGenerator.selectedLanguage)) {
                PreviewGeneratorHelper.writeLayoutJson(layout, previewGenerator);
                previewGenerator.lastSelectedLanguage = previewGenerator.selectedLanguage;
            }

            // Update list info menu items:
            PublishHelper.updateListMenuItems(layout, previewGenerator.context, previewGenerator.publishListProvider, previewGenerator.languages);
            // The selected model's file is written on every update, whether or not one already
            // exists, using the current languages and filters.
            PreviewGeneratorHelper.writeModelJson(model, previewGenerator, filterSummaryModels, filterSummaryObjects, defaultModelFilter, defaultObjectFilter, layout);

            // Function buttons are pruned before writeSpriteIcons turns their icons into sprite
            // entries.
            PublishHelper.pruneFunctionButtons(layout);
            PreviewGeneratorHelper.writeSpriteIcons(layout, previewGenerator);

            // layout.json is always rewritten, so the language branch above can write it twice in
            // one run.
            PreviewGeneratorHelper.writeLayoutJson(layout, previewGenerator);

            PreviewGeneratorHelper.extractLogo(layout, previewGenerator);

            // Custom HTML is applied to the current tree before it is copied, so the new directory
            // includes it.
            PublishHelper.updateCustomHTML(previewGenerator.previewDir, layout.getAdvancedSettingsDto().getCustomHTML());

            // Copies the tree, deletes the old one, and rebuilds every derived path from the
            // stored content folder name. Later writes then land in the new tree.
            Path newPreviewDir = Files.createTempDirectory("pages-");
            FileUtil.copyDirectory(previewGenerator.previewDir.toFile(), newPreviewDir.toFile());
            FileUtil.deltree(previewGenerator.previewDir.toFile());
            previewGenerator.previewDir = newPreviewDir;
            previewGenerator.contentDir = previewGenerator.previewDir.resolve(previewGenerator.contentDirName);
            previewGenerator.assetsDir = previewGenerator.contentDir.resolve("assets");
            previewGenerator.jsonDir = previewGenerator.assetsDir.resolve("json");
            previewGenerator.modelsDir = previewGenerator.jsonDir.resolve("models");
            return previewGenerator.previewDir;
        }

        /**
         * Status returns to INITIALIZED in finally whether the update succeeded or not. The
         * callback gets the new path before that happens.
         */
        @Override
        protected void done() {
            try {
                previewUpdatedCallback.accept(get());

            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException("Error occurred while generating the preview", e);
            } finally {
                // A failed update keeps the earlier preview, so later updates and clean still act
                // on it.
                previewGenerator.status = Status.INITIALIZED;
            }

        }
    }

    /**
     * Releases the content context on a worker thread, away from the event thread.
     */
    private static class ContextDisposeWorker extends SwingWorker<Void, Void> {

        private final RestContext context;

        private ContextDisposeWorker(RestContext context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground() {
            context.dispose();
            return null;
        }
    }


    /**
     * Static writers shared by both workers. Each reads and writes the generator's fields
     * directly, and most of them write one JSONP file under the json folder.
     */
    private static class PreviewGeneratorHelper {
        private static final Logger LOG = Logger.getLogger(PreviewGeneratorHelper.class.getName());
        private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
        private static final String JSONP_FORMAT = "ng_jsonp_callback_handler(%s);";

        /**
         * Renders one SVG per preview language and stores each under its ISO code. It then writes
         * models/<webId>.json holding JsonGenerator's output for the model, the images and the
         * filter maps.
         */
        private static void writeModelJson(RestModel model,
                                           PreviewGenerator previewGenerator,
                                           Map<Long, FilterSummaryDto> filterSummaryModels,
                                           Map<Long, FilterSummaryDto> filterSummaryObjects,
                                           FilterSummaryDto defaultModelFilter,
                                           FilterSummaryDto defaultObjectFilter,
                                           Layout layout) throws IOException {
            Map<String, String> images = new HashMap<>();
            for (MTLanguage language : previewGenerator.languages) {
                String langCode = language.getLocale().getLanguageISOCode();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Map<String, Object> modelImageProperties = new HashMap<>();
                Rectangle bounds = model.getBounds();
                // The canvas size is the far edge of the model's bounds plus a 10 px margin.
                // Example: y=40 and height 200 give a height of 250 PX, and x=20 and width 300
                // give a width of 330 PX.
                modelImageProperties.put("height", new Length(bounds.getY() + bounds.getHeight() + 10, Unit.PX).toCanonicalString());
                modelImageProperties.put("width", new Length(bounds.getX() + bounds.getWidth() + 10, Unit.PX).toCanonicalString());
                // Points the exporter at the json folder as the directory for fill images.
                modelImageProperties.put("fillImgDirectory", previewGenerator.jsonDir.toString());
                modelImageProperties.put("useShadow", layout.getModelAreaSettingsDto().isShadowsOnObjects());
                model.render(previewGenerator.modelImageExporter, baos, langCode, modelImageProperties);

                images.put(langCode, PublishHelper.encodeSVGFile(baos.toByteArray()));
            }
            Files.writeString(previewGenerator.modelsDir.resolve(model.getWebId() + ".json"),
                    PublishHelper.getJsonp(previewGenerator.jsonGenerator.getJsonForModel(model,
                            images,
                            previewGenerator.selectedCustomRelations,
                            previewGenerator.modelSummaryDtoMap,
                            filterSummaryModels,
                            filterSummaryObjects,
                            defaultModelFilter,
                            defaultObjectFilter)
                            .toString(), JSONP_FORMAT));
        }

        /**
         * Applies layer settings for the resolved layers and languages. It then replaces each
         * layer's icon URL in the layout with its sprite CSS class name.
         */
        private static void updateLayers(Layout layout, PreviewGenerator previewGenerator) {
            PublishHelper.updateLayers(layout, previewGenerator.restLayers, previewGenerator.languages);

            layout.getLayers()
                    .values()
                    .forEach(layerDto -> layerDto.setIcon(previewGenerator.spriteIcons.get().getCssClassNameForStringUrl(layerDto.getIcon())));
        }

        /**
         * Keeps the store's language order and keeps only languages whose ISO code is a key in the
         * layout's language map. Example: store en, sv, de and layout {sv, en} give [en, sv].
         */
        private static List<MTLanguage> getLanguages(Layout layout, PreviewGenerator previewGenerator) {
            return previewGenerator.store.getCurrentLanguages()
                    .stream()
                    .filter(language -> layout.getLanguages()
                            .containsKey(
                                    language.getLocale().getLanguageISOCode()))
                    .collect(Collectors.toList());
        }

        /**
         * The sprite image is rewritten only when SpriteIcons reports a change. The theme always
         * gets the current sprite list, so layout.json matches it.
         */
        private static void writeSpriteIcons(Layout layout, PreviewGenerator previewGenerator) throws IOException {
            PublishHelper.updateFunctionButtonIcons(layout.getFunctionButtons(), previewGenerator.spriteIcons);

            if (previewGenerator.spriteIcons.get().isUpdated()) {
                previewGenerator.spriteIcons.get().writeSpritesImage(previewGenerator.contentDir);
            }
            layout.getTheme().setSprite(previewGenerator.spriteIcons.get().getSprites());
        }

        /**
         * Fills latest changes and new versions when required, updates object menu item ids, and
         * sets the current locale from selectedLanguage before serialising. A null selected
         * language fails here.
         */
        private static void writeLayoutJson(Layout layout, PreviewGenerator previewGenerator) throws IOException {
            if (previewGenerator.requiredContents.contains(RequiredContent.LATEST_CHANGES)) {
                PublishHelper.fillLatestChanges(previewGenerator.modelSummaryDtoMap, layout);
            }

            if (previewGenerator.requiredContents.contains(RequiredContent.NEW_VERSIONS)) {
                PublishHelper.fillNewVersions(previewGenerator.modelSummaryDtoMap, layout, previewGenerator.context);
            }

            PublishHelper.updateObjectMenuItemIds(layout, previewGenerator.context);

            layout.setCurrentLocale(previewGenerator.selectedLanguage.getLocale().getLanguageISOCode());
            String layoutJsonString = OBJECT_MAPPER.writeValueAsString(layout);
            Files.writeString(previewGenerator.jsonDir.resolve("layout.json"), PublishHelper.getJsonp(layoutJsonString, JSONP_FORMAT));
        }

        /**
         * Builds the tree from the breakdowns the initial worker collected, starting at the
         * layout's start model. An unknown start model web id raises PublishException.
         */
        private static void writeModelTree(Layout layout, PreviewGenerator previewGenerator) throws IOException {
            RestModel startModel = previewGenerator.context.model(layout.getStartModelWebId());
            if (startModel == null) {
                throw new PublishException("No start model found: '" + layout.getStartModelWebId() + "'");
            }
            String modelTreeJsonString = OBJECT_MAPPER.writeValueAsString(previewGenerator.treeBuilder.createModelTree(startModel.getId()));
            Files.writeString(previewGenerator.jsonDir.resolve("model-tree.json"), PublishHelper.getJsonp(modelTreeJsonString, JSONP_FORMAT));
        }

        private static void writeLists(Layout layout, PreviewGenerator previewGenerator) throws IOException {
            Path listsDir = previewGenerator.jsonDir.resolve("lists");
            // The lists directory is wiped only before the first list of a preview is written.
            // After that, lists are generated incrementally: only newly selected lists are
            // written, and files for deselected lists stay on disk.
            if (previewGenerator.generatedListUuids.isEmpty()) {
                FileUtil.deltree(listsDir.toFile());
                Files.createDirectory(listsDir);
            }
            Set<String> selectedLists = PublishHelper.getSelectedLists(layout);
            Set<String> listsToBeGenerated = selectedLists.stream()
                    .filter(listUuid -> !previewGenerator.generatedListUuids.contains(listUuid))
                    .collect(Collectors.toSet());
            ListJsonSerializer listJsonSerializer =
                    new ListJsonSerializer(previewGenerator.publishListProvider,
                            previewGenerator.languages,
                            previewGenerator.context,
                            previewGenerator.attrDataTypes,
                            previewGenerator.attrPresenter, previewGenerator.spriteIcons);
            // Each list not yet written gets its own <uuid>.json. An empty ContentCallback is
            // passed to the serializer.
            for (String listUuid : listsToBeGenerated) {
                Files.writeString(
                        listsDir.resolve(listUuid + ".json"),
                        PublishHelper.getJsonp(listJsonSerializer.serializeList(listUuid, new ContentCallback() {
                        }).toString(),
                                JSONP_FORMAT));
            }
            // Recording the written lists makes the next call skip them and keeps the folder from
            // being wiped again.
            previewGenerator.generatedListUuids.addAll(listsToBeGenerated);
        }

        /**
         * The matrices folder is wiped and recreated on every call. Without a resource provider it
         * stays empty and only a log entry is made.
         */
        private static void writeMatrices(Layout layout, PreviewGenerator previewGenerator) throws IOException {
            Path matrixDir = previewGenerator.assetsDir.resolve("matrices");
            FileUtil.deltree(matrixDir.toFile());
            Files.createDirectory(matrixDir);

            if (previewGenerator.matrixResourceProvider != null) {
                Set<String> selectedMatrixKeys = PublishHelper.getSelectedMatrixKeys(layout);
                MatrixGenerator matrixGenerator = new MatrixGenerator(matrixDir,
                        previewGenerator.jsonDir,
                        previewGenerator.matrixMenuProvider,
                        selectedMatrixKeys,
                        previewGenerator.includedModelUuids,
                        previewGenerator.matrixResourceProvider,
                        previewGenerator.languages, previewGenerator.store);
                matrixGenerator.generateMatrices();

            } else {
                LOG.log(Level.SEVERE, "Matrices generation failed. Resource provider not present.");
            }

        }

        /**
         * Keys are the encoded document ids. Collectors.toMap throws IllegalStateException if two
         * documents encode to the same key.
         */
        private static void writeDocuments(PreviewGenerator previewGenerator) throws IOException {
            Map<String, DocumentDto> documentDtoMap = previewGenerator.documents.stream()
                    .map(restDocument -> new DocumentDto(restDocument, previewGenerator.spriteIcons, previewGenerator.languages))
                    .collect(Collectors.toMap(d -> d.getId().encode(), Function.identity()));
            String documentsJsonString = OBJECT_MAPPER.writeValueAsString(documentDtoMap);
            Files.writeString(previewGenerator.jsonDir.resolve("documents.json"), PublishHelper.getJsonp(documentsJsonString, JSONP_FORMAT));
        }

        /**
         * Sets the preview flag on the caller's layout itself, then returns a deep copy made by a
         * JSON round trip. The copy carries the flag too.
         */
        private static Layout copyLayout(Layout layout) {
            layout.setPreview(true);
            try {
                return OBJECT_MAPPER.readValue(OBJECT_MAPPER.writeValueAsString(layout), Layout.class);
            } catch (JsonProcessingException e) {
                throw new RuntimeException("Failed to make a copy of layout to generate the preview.", e);
            }
        }


        /**
         * Replaces the logo in the frontend application.
         * <p>
         * This method checks whether a new logo file is available. If a valid logo file exists in the `layout`, it
         * replaces the default logo in the file system with the logo file.
         * Otherwise, it restores the default logo if it is available.
         *
         * @throws IOException If an I/O error occurs during the file operations.
         */
        private static void extractLogo(Layout layout, PreviewGenerator previewGenerator) throws IOException {
            // Needs to be exactly the same name as the default logo in the frontend app so it can be overwritten and has the desired effect
            final String LOGO_FILENAME = "banner.png";
            // Defines where the logo should be placed
            Path logoPath = previewGenerator.assetsDir.resolve("images").resolve(LOGO_FILENAME);

            // The old banner is deleted first, so when no image is available no banner file
            // remains.
            if (Files.exists(logoPath)) {
                Files.delete(logoPath);
            }

            // A non-blank logo value picks the caller's image. If that image is null, no banner is
            // written.
            if (!layout.getLogo().isBlank()) {
                if (previewGenerator.logoImage != null) {
                    ImageIO.write(previewGenerator.logoImage, "png", logoPath.toFile());
                }
            } else {
                if (previewGenerator.defaultLogoImage != null) {
                    ImageIO.write(previewGenerator.defaultLogoImage, "png", logoPath.toFile());
                }
            }
        }
    }

    /**
     * Lifecycle: CREATED → INITIALIZING → INITIALIZED ⇄ UPDATING, and any state → CLEANED. A
     * failed initialisation returns to CREATED, and a failed update to INITIALIZED.
     */
    public enum Status {CREATED, INITIALIZING, INITIALIZED, UPDATING, CLEANED}

    /**
     * Returned by evaluatePreviewUpdate. UPDATE means something must be rewritten, NAVIGATE means
     * the chosen model's JSON already exists, and DO_NOTHING covers an unchanged selection or any
     * status other than INITIALIZED.
     */
    public enum EvaluationResult {UPDATE, NAVIGATE, DO_NOTHING}
}
