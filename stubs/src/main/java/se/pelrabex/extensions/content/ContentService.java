// Stands in for the host program: builds read contexts over the repository content.
package se.pelrabex.extensions.content;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import se.pelrabex.extensions.documents.Document;

public interface ContentService {

    RestContext createContext(Collection<Long> modelIDs, Set<RestContext.DataType> dataTypes,
            Collection<RestModel.ModelExpansions> modelExpansions,
            Collection<RestDocument.DocumentExpansions> documentExpansions,
            Collection<RestObject.ObjectExpansions> objectExpansions);

    Collection<RestDocument> documents(Set<Document.DocumentID> ids, List<RestDocument.DocumentExpansions> expansions,
            RestContext context);
}
