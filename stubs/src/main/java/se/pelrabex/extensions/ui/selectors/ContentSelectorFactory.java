// Stands in for the host program: creates the repository content selectors.
package se.pelrabex.extensions.ui.selectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQuery;

public interface ContentSelectorFactory {

    ContentSelector<MTQuery> createModelSelector(boolean multiple, MTQuery initialQuery);

    ContentSelector<MTQuery> createSymbolSelector(boolean multiple, MTQuery initialQuery);

    /** scope limits the offered models; null offers all. */
    SingleSelector<MTModelHeader> createSingleModelSelector(MTQuery scope, boolean multiple, MTLanguage language);

    /** scope limits the offered objects; null offers all. */
    SingleSelector<MTSymbolHeader> createSingleSymbolSelector(MTQuery scope, boolean multiple, MTLanguage language);

    SingleSelector<MTAttributeType> createSingleModelDescriptionSelector(boolean multiple, MTLanguage language);

    SingleSelector<MTAttributeType> createSingleObjectDescriptionSelector(boolean multiple, MTLanguage language);

    SingleSelector<MTAttributeType> createSingleModelFieldSelector(boolean multiple, MTLanguage language);

    SingleSelector<MTAttributeType> createSingleObjectFieldSelector(boolean multiple, MTLanguage language);

    SingleSelector<Document> createSingleDocumentSourceSelector(boolean multiple, MTLanguage language);

    SingleSelector<MTList> createSingleCustomRelationForModelsSelector(boolean multiple, MTLanguage language);

    SingleSelector<MTList> createSingleCustomRelationForObjectSelector(boolean multiple, MTLanguage language);
}
