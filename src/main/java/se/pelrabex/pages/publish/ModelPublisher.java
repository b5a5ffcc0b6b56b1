/*
 * Publishes a single model. It registers the model's summary, used layers and breakdowns in the
 * shared PublishContent and, when asked, renders one SVG per included language and writes the
 * model's JSON script file. Rendering and JSON writing both consult the CustomLayoutSelector,
 * whose layouts must already be assigned for choices made for individual objects to take effect.
 * The JsonGenerator is built once in the constructor and reused for every model published through
 * this instance. Optional publish actions run after each model whether or not JSON was written.
 */
package se.pelrabex.pages.publish;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestLayer;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.content.RestVertex;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.dto.ModelSummaryDto;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.SettingsForObjects;
import se.pelrabex.pages.generators.JsonGenerator;
import se.pelrabex.pages.generators.LinkResolver;
import se.pelrabex.pages.generators.SpriteIcons;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.PublishActionsHelper;
import se.pelrabex.pages.helpers.PublishHelper;
import se.pelrabex.pages.helpers.TimeLogger;

/**
 * Publishes one model.
 */
public class ModelPublisher implements AutoCloseable {

    private final Layout layout;
    private final LinkResolver linkResolver;
    private final ModelImageExporter modelImageExporter;
    private final Path jsonDir;
    private final Path modelsDir;
    private final PublishContent publishContent;
    private final RestContext context;
    private final SpriteIcons spriteIcons;
    private final Optional<PublishActionsHelper> publishActions;
    private final JsonGenerator jsonGenerator;
    private final CustomLayoutSelector layoutSelector;

    /**
     * Most arguments only feed the JsonGenerator; the RestContext is taken from the PublishContent
     * rather than passed separately.
     */
    public ModelPublisher(
            Path assetsDir,
            Collection<AttributeDataType> attrDataTypes,
            Collection<AttributePresenter> attrPresenter,
            Collection<ModelFieldProvider> modelFieldProviders,
            Collection<VertexFieldProvider> vertexFieldProviders,
            Layout layout,
            CustomLayoutSelector layoutSelector,
            LinkResolver linkResolver,
            CachedStore store,
            ModelImageExporter modelImageExporter,
            Path jsonDir,
            Path modelsDir,
            Optional<PublishActionsHelper> publishActions,
            PublishContent content, SpriteIcons spriteIcons) {
        this.layout = layout;
        this.linkResolver = linkResolver;
        this.modelImageExporter = modelImageExporter;
        this.jsonDir = jsonDir;
        this.modelsDir = modelsDir;
        this.publishActions = publishActions;
        this.publishContent = content;
        this.context = content.getContext();
        this.spriteIcons = spriteIcons;
        // The sprite icons and link resolver are handed over wrapped in new AtomicReferences that
        // hold the same instances this publisher keeps.
        this.jsonGenerator = new JsonGenerator(context,
                layout,
                content,
                attrPresenter,
                attrDataTypes,
                new AtomicReference<>(spriteIcons),
                new AtomicReference<>(linkResolver),
                modelFieldProviders,
                vertexFieldProviders,
                assetsDir,
                store);
        this.layoutSelector = layoutSelector;
    }

    /**
     * Publishes one model.
     *
     * @param modelId the model to publish
     * @param writeJsonFile true if json should be written
     * @param buildCustomRelations true to build custom relations
     * @param includedCustomRelations only include these custom relation types
     * @param timer to report timings
     * @param progressCallback called with progress
     *
     */
    public void publishModel(long modelId, boolean writeJsonFile, boolean buildCustomRelations,
                             List<MTCachedList> includedCustomRelations,
                             TimeLogger timer, ProgressCallback progressCallback) throws IOException {
        timer.start("Getting model from context");
        final RestModel model = context.model(modelId);
        // There is one title for every included language, keyed by its locale.
        final Map<RestLocale, String> modelTitles = getModelTitles(model);
        final ModelSummaryDto modelSummaryDto = new ModelSummaryDto(model.getId(),
                model.getUUID(),
                model.getWebId(),
                model.getModelType(),
                modelTitles,
                spriteIcons.getCssClassNameForUrl(model),
                model.getPrefix(),
                model.getLastModified());

        // Summaries gathered here are later passed to the JSON writer through getModelSummaries.
        publishContent.addModelSummary(model.getUUID(), modelSummaryDto);

        timer.start("Collection model information");
        // Each vertex's layer is recorded as used; the SVG step below filters the reported used
        // layers by the layout's included layer ids.
        model.getVertices()
                .stream()
                .map(RestVertex::getLayer)
                .forEach(publishContent::addUsedLayer);
        publishContent.collectBreakdowns(model);

        if (writeJsonFile) {
            timer.start("Creating model SVG");
            final Map<RestLocale, String> modelSVGImages;
            // Only layers that are both reported as used and included by the layout become visible
            // in the image.
            modelSVGImages = createModelSVG(model,
                    publishContent.getUsedLayers()
                            .stream()
                            .filter(restLayer -> layout.getIncludedLayerIDs().contains(restLayer.getId()))
                            .collect(Collectors.toSet()));

            timer.start("Writing model JSON");
            // The file name is the model's web id with a .js suffix inside modelsDir; e.g. web id
            // abc gives abc.js.
            final Path modelJsonFile = modelsDir.resolve(model.getWebId() + ".js");
            writeModelJson(model, modelSVGImages, includedCustomRelations, modelJsonFile,
                    buildCustomRelations, progressCallback);
            // Document ids of the model and of each of its objects are recorded only when JSON is
            // written.
            publishContent.addUsedDocuments(model.getDocumentIDs());
            model.getObjects().forEach(obj -> publishContent.addUsedDocuments(obj.getDocumentIDs()));
        }
        timer.start("Running after write actions");
        // Runs after the JSON step, or straight after collection when no JSON is written.
        publishActions.ifPresent(pa -> pa.afterWriteModel(model));
    }

    @Override
    public void close() {
    }

    private Map<RestLocale, String> getModelTitles(RestModel model) {
        final Map<RestLocale, String> modelTitles = new HashMap<>();
        for (LanguageDto language : publishContent.getIncludedLanguages()) {
            modelTitles.put(language.getLocale(), model.getTitle(language.getLocale()));
        }
        return modelTitles;
    }

    private void writeModelJson(RestModel model, Map<RestLocale, String> images,
                                List<MTCachedList> includedCustomRelations, Path modelJsonFile,
                                boolean buildCustomRelations, ProgressCallback progressCallback)
            throws IOException
    {
        jsonGenerator.writeModelJson(model,
                images,
                includedCustomRelations,
                publishContent.getModelSummaries(),
                layoutSelector,
                publishContent.getSelectedExtensionFieldProviderIDs(),
                modelJsonFile,
                buildCustomRelations,
                progressCallback);
    }

    /**
     * Renders the model once per included language into an in-memory stream and stores the encoded
     * SVG by locale. The canvas size is the bottom-right corner of the model bounds plus a margin:
     * bounds x=20, y=30, width 400, height 200 give a width of 430 px and a height of 245 px. The
     * list of text-object ids does not depend on the locale, so it is computed once before the
     * loop.
     */
    private Map<RestLocale, String> createModelSVG(RestModel model, Set<RestLayer> layers) throws IOException {
        final Map<RestLocale, String> modelSVGImages = new HashMap<>();
        final String textObjectsThatFollowsLinks = getTextObjectIDsThatFollowsLinks(model);
        for (LanguageDto language : publishContent.getIncludedLanguages()) {
            final RestLocale locale = language.getLocale();
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Map<String, Object> modelImageProperties = new HashMap<>();
            Rectangle bounds = model.getBounds();
            modelImageProperties.put("height",
                    new Length(bounds.getY() + bounds.getHeight() + 15, Unit.PX).toCanonicalString());
            modelImageProperties.put("width",
                    new Length(bounds.getX() + bounds.getWidth() + 10, Unit.PX).toCanonicalString());
            modelImageProperties.put("fillImgDirectory", jsonDir.toString());
            modelImageProperties.put("linkResolver", linkResolver.getTextObjectLinkResolver());
            modelImageProperties.put("useShadow", layout.getModelAreaSettingsDto().isShadowsOnObjects());
            modelImageProperties.put("draw.web.component", true);
            modelImageProperties.put("textObjectsThatFollowLinks", textObjectsThatFollowsLinks);
            // Visible layers are the layer UUIDs joined with colons; a fixed UUID is passed
            // instead when the set is empty.
            modelImageProperties.put("visibleLayers", layers.isEmpty() ?
                    "031b4d07-931e-4ca1-8dfd-c74a697f01f9" : layers.stream().map(RestLayer::getUUID).collect(Collectors.joining(":")));
            modelImageProperties.put("reduceFontSizeBy", 0.5f);
            // When symbol prefixes are hidden, a fixed id is passed under disabledDecorators.
            if (!layout.getAdvancedSettingsDto().getPrefixSettings().isShowSymbolPrefix()) {
                modelImageProperties.put("disabledDecorators", "5fedf160-1eda-11e3-8224-0800200c9a66");
            }
            model.render(modelImageExporter, baos, locale, modelImageProperties);
            modelSVGImages.put(locale, PublishHelper.encodeSVGFile(baos.toByteArray()));
        }
        return modelSVGImages;
    }

    /**
     * Collects the ids of TEXT objects whose model-area settings, found through the layout
     * selector, say FOLLOW_BREAKDOWN or OPEN_DOCUMENT, and joins them with commas; e.g. objects 12
     * and 45 give 12,45. The result is an empty string when none qualify, and objects without
     * model-area settings are excluded.
     */
    private String getTextObjectIDsThatFollowsLinks(RestModel model) {
        return model.getObjects()
                        .stream()
                        .filter(restObject -> "TEXT".equals(restObject.getObjectType()))
                        .filter(restObject -> {
                            Optional<SettingsForObjects> settingsForObjects = layoutSelector.getSettingsForObject(restObject);
                            if (settingsForObjects.isPresent()) {
                                SettingsForObjects settings = settingsForObjects.get();
                                return settings.getFollowLinks().equals(JsonGenerator.FollowLinks.FOLLOW_BREAKDOWN)
                                        || settings.getFollowLinks().equals(JsonGenerator.FollowLinks.OPEN_DOCUMENT);
                            } else {
                                return false;
                            }
                        })
                        .map(RestObject::getId)
                        .map(String::valueOf)
                        .collect(Collectors.joining(","));
    }
}
