/*
 * Builds the publish RestContext from the ContentService for the models the layout selects, with
 * expansions derived from the required content.
 */
package se.pelrabex.pages.publish.actionproviders;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.content.ContentService;
import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.RequiredContent;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.LoadModelsHelper;
import se.pelrabex.pages.helpers.PublishHelper;

public class StandardContextCreator implements ContextCreator{
    private final ContentService contentService;
    private final Map<String, Object> session;
    private final CachedStore store;

    public StandardContextCreator(Map<String, Object> session, ContentService contentService, CachedStore store) {
        this.contentService = contentService;
        this.session = session;
        this.store = store;
    }

    @Override
    public RestContext createContext(Layout layout, Set<RequiredContent> requiredContents) {
        // The model ids come from the layout and store and are copied into an unmodifiable list;
        // List.copyOf throws on a null id.
        List<Long> modelIDs = List.copyOf(LoadModelsHelper.getModelIds(layout, store));
        // A mutable HashSet is needed because Set.of is immutable and two types are removed next.
        Set<RestContext.DataType> allExceptDocuments = new HashSet<>(Set.of(RestContext.DataType.values()));
        allExceptDocuments.remove(RestContext.DataType.ALL);
        // Every DataType except ALL and DOCUMENT is requested as context data.
        allExceptDocuments.remove(RestContext.DataType.DOCUMENT);

        return contentService.createContext(modelIDs, allExceptDocuments, PublishHelper.getModelExpansions(requiredContents), PublishHelper.getDocumentExpansions(), PublishHelper.getObjectExpansions(requiredContents));
    }

    /**
     * Nothing is held that needs releasing, so closing does nothing.
     */
    @Override
    public void close() {
    }
}
