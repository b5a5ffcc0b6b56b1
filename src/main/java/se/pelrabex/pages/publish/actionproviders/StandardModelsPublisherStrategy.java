/*
 * Publishes every model listed in the publish content through a single ModelPublisher and reports
 * progress to the caller as a running percentage. The constructor keeps the extension collections,
 * the cached store and the image exporter. writeModels reads the current link resolver and sprite
 * icons from their atomic references once, builds the publisher from them and those kept values,
 * and publishes model IDs in iteration order. The publisher is closed when the loop ends, whether
 * it finishes, is aborted by the user or fails with an IOException.
 */
package se.pelrabex.pages.publish.actionproviders;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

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

public class StandardModelsPublisherStrategy implements ModelPublisherStrategy {

    /**
     * Extension collections kept for the lifetime of the strategy and handed to every
     * ModelPublisher it creates.
     */
    final private Collection<AttributeDataType>     attrDataTypes;

    final private Collection<AttributePresenter>    attrPresenter;

    final private Collection<ModelFieldProvider>    modelFieldProviders;

    final private Collection<VertexFieldProvider>   vertexFieldProviders;

    final private CachedStore                     store;

    final private ModelImageExporter                modelImageExporter;

    /**
     * Stores the given references as they are, with no null checks, so later changes to these
     * collections are seen by later publishes.
     */
    public StandardModelsPublisherStrategy( Collection<AttributeDataType>     attrDataTypes,
                                              Collection<AttributePresenter>    attrPresenter,
                                              Collection<ModelFieldProvider>    modelFieldProviders,
                                              Collection<VertexFieldProvider>   vertexFieldProviders,
                                              CachedStore                     store,
                                              ModelImageExporter                modelImageExporter )
    {
        this.attrDataTypes             = attrDataTypes;
        this.attrPresenter             = attrPresenter;
        this.modelFieldProviders       = modelFieldProviders;
        this.vertexFieldProviders      = vertexFieldProviders;
        this.store                   = store;
        this.modelImageExporter        = modelImageExporter;
    }

    /**
     * Progress goes from 0 toward 100 across all models, and an abort is detected only between
     * models, never in the middle of one.
     */
    @Override
    public void writeModels( Path assetsDir,
                               Path jsonDir,
                               Path modelsDir,
                               Layout layout,
                               CustomLayoutSelector layoutSelector,
                               AtomicReference<LinkResolver> linkResolver,
                               PublishContent publishContent,
                               AtomicReference<SpriteIcons> spriteIcons,
                               ProgressCallback progress,
                               Optional<PublishActionsHelper> publishActions,
                               TimeLogger timer ) throws Publisher.AbortedException, IOException
    {
        double modelPercentage        = 0;
        // Each model's share of the total, e.g. 4 models give 25.0. With no model IDs this is
        // Infinity, but the loop below never runs, so it is never used.
        double oneModelPercentage     = 100.0 / publishContent.getModelIDs().size();

        // The atomic references are read once here, so a resolver or icon set swapped in later is
        // not used by this run. Try-with-resources closes the publisher on the abort exception as
        // well.
        try( ModelPublisher modelPublisher = createModelPublisher( assetsDir, layout, layoutSelector, linkResolver.get(), jsonDir, modelsDir, publishContent, 
                                                                     spriteIcons.get(), attrDataTypes, attrPresenter, modelFieldProviders, vertexFieldProviders, 
                                                                     store, modelImageExporter, publishActions ) )
        {
            for (Long modelId : publishContent.getModelIDs()) {
                // Every model receives the same custom relations, timer and progress callback.
                modelPublisher.publishModel(modelId, true, true, publishContent.getCustomRelations(), timer, progress);
                // The share is added before the abort check, so the running total already counts
                // the model that just finished.
                modelPercentage += oneModelPercentage;
                // Checked after the model has been written, so an abort still leaves the current
                // model complete, and throwing here skips the progress update for it.
                if (progress.isUserAborting())
                    throw new Publisher.AbortedException();
                // Passes the running total truncated to an int, not the increment, e.g. with 4
                // models the values are 25, 50, 75 and 100.
                progress.stepProgress((int) modelPercentage);
            }
        }
    }

    private ModelPublisher createModelPublisher( Path               assetsDir,
                                                   Layout             layout,
                                                   CustomLayoutSelector layoutSelector,
                                                   LinkResolver       linkResolver,
                                                   Path               jsonDir,
                                                   Path               modelsDir,
                                                   PublishContent content,
                                                   SpriteIcons        spriteIcons,
                                                   Collection<AttributeDataType>    attrDataTypes,
                                                   Collection<AttributePresenter>   attrPresenter,
                                                   Collection<ModelFieldProvider>   modelFieldProviders,
                                                   Collection<VertexFieldProvider>  vertexFieldProviders,
                                                   CachedStore                      store,
                                                   ModelImageExporter               modelImageExporter,
                                                   Optional<PublishActionsHelper> publishActions
                                               )
    {
        // ModelPublisher takes these values in a different order from this method's parameters, so
        // check each position when changing either signature.
        return new ModelPublisher( assetsDir, attrDataTypes, attrPresenter,
                                   modelFieldProviders, vertexFieldProviders,
                                   layout, layoutSelector,
                                   linkResolver, store, modelImageExporter,
                                   jsonDir, modelsDir, publishActions, content, spriteIcons );
    }
}
