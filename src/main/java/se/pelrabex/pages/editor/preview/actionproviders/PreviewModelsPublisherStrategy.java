/*
 * Publishes the models of a preview through a single ModelPublisher while writing a JSON file only
 * for the model being previewed. writeModels reads the current link resolver and sprite icons from
 * their references, builds a publisher from them and the constructor's providers, store and image
 * exporter, then walks every model id in the publish content, looks each model up in the content's
 * context and publishes it. The publisher is closed when the loop ends or throws.
 */
package se.pelrabex.pages.editor.preview.actionproviders;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.generators.LinkResolver;
import se.pelrabex.pages.generators.SpriteIcons;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.PublishActionsHelper;
import se.pelrabex.pages.helpers.TimeLogger;
import se.pelrabex.pages.publish.CustomLayoutSelector;
import se.pelrabex.pages.publish.ModelPublisher;
import se.pelrabex.pages.publish.PublishContent;
import se.pelrabex.pages.publish.Publisher;
import se.pelrabex.pages.publish.actionproviders.ModelPublisherStrategy;

/**
 * For previewing, the json file is only written for the model to preview.
 */
public class PreviewModelsPublisherStrategy implements ModelPublisherStrategy {

    private static final Logger LOG = Logger.getLogger(PreviewModelsPublisherStrategy.class.getName());

    private final Collection<AttributeDataType> attrDataTypes;
    private final Collection<AttributePresenter> attrPresenter;
    private final Collection<ModelFieldProvider> modelFieldProviders;
    private final Collection<VertexFieldProvider> vertexFieldProviders;
    private final CachedStore store;
    private final ModelImageExporter modelImageExporter;
    /**
     * Web id of the model under preview; it is compared with each model's web id to decide whether
     * that model's JSON is written.
     */
    private final String modelToPreview;

    public PreviewModelsPublisherStrategy(
            Collection<AttributeDataType> attrDataTypes,
            Collection<AttributePresenter> attrPresenter,
            Collection<ModelFieldProvider> modelFieldProviders,
            Collection<VertexFieldProvider> vertexFieldProviders,
            CachedStore store,
            ModelImageExporter modelImageExporter,
            String modelToPreview) {
        this.attrDataTypes = attrDataTypes;
        this.attrPresenter = attrPresenter;
        this.modelFieldProviders = modelFieldProviders;
        this.vertexFieldProviders = vertexFieldProviders;
        this.store = store;
        this.modelImageExporter = modelImageExporter;
        this.modelToPreview = modelToPreview;
    }

    @Override
    public void writeModels(Path assetsDir,
            Path jsonDir, Path modelsDir,
            Layout layout,
            CustomLayoutSelector layoutSelector,
            AtomicReference<LinkResolver> linkResolver,
            PublishContent publishContent,
            AtomicReference<SpriteIcons> spriteIcons,
            ProgressCallback progress,
            Optional<PublishActionsHelper> publishActions,
            TimeLogger timer) throws Publisher.AbortedException, IOException {
        // The references are read once here, so the publisher works with the link resolver and
        // sprite icons they hold at this moment. Try-with-resources closes the publisher even when
        // publishing aborts or fails.
        try (var modelPublisher = createModelPublisher(assetsDir, layout, layoutSelector, linkResolver.get(), jsonDir, modelsDir,
                publishContent, spriteIcons.get(), attrDataTypes, attrPresenter, modelFieldProviders, vertexFieldProviders,
                store, modelImageExporter, publishActions)) {
            // Every model id goes to publishModel; only the JSON flag depends on the preview
            // selection.
            for (var modelId : publishContent.getModelIDs()) {
                var ctx = publishContent.getContext();
                var model = ctx.model(modelId);
                // A model id with no model in the context is logged and skipped instead of
                // stopping the loop.
                if (model != null) {
                    // Only write json if the model is selected to be previewed.
                    var writeJsonFile = model.getWebId().equals(modelToPreview);
                    // For example, if modelToPreview matches the second of three models, only that
                    // call passes true for writing JSON and the other two pass false; the third
                    // argument is false for every call.
                    modelPublisher.publishModel(modelId, writeJsonFile, false, publishContent.getCustomRelations(), timer, progress);
                } else {
                    LOG.severe("Model id=" + modelId + " not found in context.");
                }
            }
        }
    }

    /**
     * Only reorders the given arguments into the ModelPublisher constructor; it reads no fields
     * itself.
     */
    private ModelPublisher createModelPublisher(Path assetsDir, Layout layout, CustomLayoutSelector layoutSelector,
            LinkResolver linkResolver, Path jsonDir, Path modelsDir, PublishContent content,
            SpriteIcons spriteIcons, Collection<AttributeDataType> attrDataTypes, Collection<AttributePresenter> attrPresenter,
            Collection<ModelFieldProvider> modelFieldProviders, Collection<VertexFieldProvider> vertexFieldProviders,
            CachedStore store, ModelImageExporter modelImageExporter, Optional<PublishActionsHelper> publishActions
    ) {
        return new ModelPublisher(assetsDir, attrDataTypes, attrPresenter, modelFieldProviders, vertexFieldProviders,
                layout, layoutSelector, linkResolver, store, modelImageExporter, jsonDir, modelsDir, publishActions, content,
                spriteIcons);
    }

}
