/*
 * Holds the state of one publish run. Layout settings are fixed at construction, the RestContext
 * is loaded on demand, and other publish steps fill sets while walking models: model summaries,
 * used layers, used documents and breakdown links. Readers then take copies or derived results,
 * such as loadAllUsedDocuments, which resolves the recorded documents through the context and the
 * content service, or createModelTree, which builds a tree from the collected breakdowns.
 */
package se.pelrabex.pages.publish;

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
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.extensions.content.ContentService;
import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestLayer;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.pages.dto.ModelSummaryDto;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.ModelTreeDto;
import se.pelrabex.pages.dto.layout.RequiredContent;
import se.pelrabex.pages.generators.ModelTreeBuilder;

/**
 * Loads and contains the content needed to publish
 *
 * Used to collect
 *  - publish settings
 *  - extension field configuration
 *  - model summaries, used layers and documents
 *
 */
public class PublishContent {

    private static final Logger LOG = Logger.getLogger(PublishContent.class.getName());

    /**
     * Keyed by the summary's own ID; a later summary with the same ID replaces the earlier one.
     */
    private final Map<Long, ModelSummaryDto> idToModelSummary = new ConcurrentHashMap<>();

    private final Set<LanguageDto> includedLanguages;

    private final Set<String> selectedExtensionFieldProviderIDs;

    private final List<PublishListProvider.PublishedList> allLists;

    /**
     * IDs of documents that must be fetched, next to documents already at hand that can be
     * converted without a fetch; loadAllUsedDocuments merges the two.
     */
    private final Set<Document.DocumentID> usedDocuments = new HashSet<>();
    private final Set<Document> preloadedDocuments = new HashSet<>();

    private final Set<String> usedModelUUIDs = new HashSet<>();

    private final Set<RestLayer> usedLayers = new HashSet<>();

    private final Set<Long> includedLayerIDs = new HashSet<>();

    /**
     * Maps a model ID to the IDs of the models its objects and edges break down to, limited to
     * models present in the context.
     */
    private final Map<Long, Set<Long>> breakdowns = new HashMap<>();

    private final Set<RequiredContent> requiredContents;

    private final RestContext context;

    private final List<MTCachedList> includedCustomRelations;

    private final ContentService contentService;

    public PublishContent(Layout layout,
                          List<PublishListProvider.PublishedList> allPublishedLists,
                          List<MTCachedList> includedCustomRelations,
                          ContentService contentService,
                          RestContext context) {

        this.context = context;
        this.includedCustomRelations = includedCustomRelations;

        // Set.copyOf gives an unmodifiable snapshot, collapses duplicate entries, and throws if
        // the layout's collection holds a null.
        this.requiredContents = Set.copyOf(layout.getRequiredContent());
        this.includedLanguages = layout.getIncludedLanguages();

        // A read-only view of the layout's set, not a copy.
        this.selectedExtensionFieldProviderIDs = Collections.unmodifiableSet(layout.getSelectedFieldProviderIDs());

        this.allLists = allPublishedLists;

        this.contentService = contentService;

        this.includedLayerIDs.addAll(layout.getIncludedLayerIDs());

    }

    /**
     * Loads the context only if it is not already loaded. On a user abort, the progress listener
     * throws a private exception to break out of load. That exception is caught here, so the
     * method returns normally after progress.aborted() has been called, and the abort is visible
     * only through the callback.
     */
    public void loadContext(ProgressCallback progress) {
        if(!context.isLoaded()) {
            try {
                this.context.load((task, at) -> {
                    if(progress.isUserAborting()) {
                        progress.aborted();
                        throw new StopContextLoadingException();
                    }
                });
            } catch (StopContextLoadingException ex) {
                LOG.info("Publish aborted while loading context");
            }
        }
    }

    public List<MTCachedList> getCustomRelations() {
        return includedCustomRelations;
    }

    public Set<Long> getModelIDs() {
        return context.modelIDs();
    }

    public RestContext getContext() {
        return context;
    }
    public List<PublishListProvider.PublishedList> getAllLists() {
        return allLists;
    }

    public Set<LanguageDto> getIncludedLanguages() {
        return includedLanguages;
    }

    /**
     * Returns an unmodifiable snapshot, so summaries added later do not show in it.
     */
    public Map<Long, ModelSummaryDto> getModelSummaries() {
        return Map.copyOf(idToModelSummary);
    }

    public void addModelSummary(String uuid, ModelSummaryDto model) {
        this.idToModelSummary.put(model.getId(), model);
        this.usedModelUUIDs.add(uuid);
    }

    public Set<String> getSelectedExtensionFieldProviderIDs() {
        return selectedExtensionFieldProviderIDs;
    }

    public List<RestLayer> getUsedLayers() {
        return List.copyOf(usedLayers);
    }
    public void addUsedLayer(RestLayer layer) {
        usedLayers.add(layer);
    }

    /**
     * Clears and refills the final set, replacing the layout's IDs taken in the constructor.
     */
    public void setIncludedLayerIDs(Set<Long> includedLayerIDs) {
        this.includedLayerIDs.clear();
        this.includedLayerIDs.addAll(includedLayerIDs);
    }

    public boolean isLayerIncluded(RestLayer restLayer) {
        // A layer with ID -1 counts as included whatever the included IDs are.
        return includedLayerIDs.contains(restLayer.getId()) || restLayer.getId() == -1L;
    }

    public Set<String> getIncludedModelUUIDs() {
        return Set.copyOf(usedModelUUIDs);
    }

    public boolean isObjectIncluded(String uuid) {
        // Returns false without a context or before it is loaded, so the lookup never runs on an
        // unloaded context.
        return context != null && context.isLoaded() && context.object(uuid) != null;
    }

    public void addUsedDocument(Document.DocumentID document) {
        usedDocuments.add(Objects.requireNonNull(document));
    }

    public void addUsedDocuments(Collection<Document.DocumentID> documents) {
        // Every element is checked before any is added, so a null element throws and leaves the
        // set unchanged.
        documents.forEach(Objects::requireNonNull);
        usedDocuments.addAll(documents);
    }

    public void addUsedDocument(Document doc) {
        preloadedDocuments.add(Objects.requireNonNull(doc));
    }

    /**
     * Preloaded documents are converted through the context and their IDs are removed from the
     * fetch set, so only the remaining IDs are fetched, in one call with every expansion. Example:
     * used IDs {a,b,c} and a preloaded document with ID b give b from the preload and a fetch of
     * {a,c}. A preloaded document whose ID was never recorded is still returned, and preloaded
     * results come first in the list.
     */
    public Collection<RestDocument> loadAllUsedDocuments() {
        List<RestDocument> loadedDocuments = new ArrayList<>();
        int preloadHit = 0;
        Set<Document.DocumentID> idsToLoad = new HashSet<>(usedDocuments);

        for (Document preload : preloadedDocuments) {
            loadedDocuments.add(context.document(preload));
            if(idsToLoad.remove(preload.getGlobalID())) {
                preloadHit++;
            }
        }

        if(!idsToLoad.isEmpty()) {
            loadedDocuments.addAll(contentService.documents(idsToLoad, Arrays.asList(RestDocument.DocumentExpansions.values()), context));
        }


        return loadedDocuments;
    }

    /**
     * Repeated calls for the same model add to its existing set, and breakdown targets missing
     * from the context's model IDs are dropped. The entry is created even when nothing qualifies,
     * so the model is present with an empty set.
     */
    public void collectBreakdowns(RestModel model) {
        final Stream<RestModel> breaksDownToModels = Stream.concat(
            model.getObjects().stream().flatMap(o -> o.getBreakdowns().stream()),
            model.getEdges().stream().flatMap(e -> e.getBreakdowns().stream())
        );
        breakdowns.computeIfAbsent(model.getId(), key -> new HashSet<>())
            .addAll(
                breaksDownToModels.map(RestModel::getId)
                    .filter(this::containsModelID)
                    .collect(Collectors.toSet())
            );
    }

    /**
     * The builder receives the breakdowns map as it stands, so collectBreakdowns should already
     * have run for the models the tree should reach.
     */
    public ModelTreeDto createModelTree(long startModelId) {
        ModelTreeBuilder treeBuilder = new ModelTreeBuilder(breakdowns);
        return treeBuilder.createModelTree(startModelId);
    }

    public boolean isRequiredContents(RequiredContent rc) {
        return requiredContents.contains(rc);
    }

    public Set<RequiredContent> getRequiredContents() {
        return this.requiredContents;
    }

    public void dispose() {
        this.context.dispose();
    }

    /**
     * Asks the context for its model ID set on every call, once per breakdown candidate in
     * collectBreakdowns.
     */
    private boolean containsModelID(long modelId) {
        return getModelIDs().contains(modelId);
    }

    /**
     * Serves only as a signal to stop loading from inside the progress listener.
     */
    private static class StopContextLoadingException extends RuntimeException {
    }
}
