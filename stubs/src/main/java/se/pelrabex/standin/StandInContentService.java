// Stands in for the host program: the content service, building read contexts over a Repository.
package se.pelrabex.standin;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.ContentService;
import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.documents.Document;

public class StandInContentService implements ContentService {

    private final Repository repository;

    public StandInContentService(Repository repository) {
        this.repository = repository;
    }

    @Override
    public RestContext createContext(Collection<Long> modelIDs, Set<RestContext.DataType> dataTypes,
            Collection<RestModel.ModelExpansions> modelExpansions,
            Collection<RestDocument.DocumentExpansions> documentExpansions,
            Collection<RestObject.ObjectExpansions> objectExpansions) {
        return new StandInContext(repository, modelIDs);
    }

    @Override
    public Collection<RestDocument> documents(Set<Document.DocumentID> ids, List<RestDocument.DocumentExpansions> expansions,
            RestContext context) {
        return ids.stream().map(context::document).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
