// Stands in for the host program: an object (symbol) of the read model.
package se.pelrabex.extensions.content;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.mt.rest.RestLocale;

public interface RestObject extends RestData, RestAttributeEnabled {

    long getId();

    String getUUID();

    String getWebId();

    String getObjectType();

    String getVariant();

    String getTitle(RestLocale locale);

    String getPrefix();

    String getOwningModelRef();

    List<RestModel> getModels();

    Collection<RestModel> getModelsInAllRevisions();

    Collection<RestModel> getBreakdowns();

    Collection<Document.DocumentID> getDocumentIDs();

    Collection<Document.DocumentID> getResponsibleForIDs();

    Set<RestAttribute> getAttributes();

    Map<String, String> getProperties(String providerUUID);

    ZonedDateTime getCreated();

    ZonedDateTime getLastModified();

    RestUser getOwner();

    RestUser getLastModifiedBy();

    RestGroup getGroup();

    enum ObjectExpansions {
        DOCUMENTS, BREAKDOWNS, PROPERTIES, PLUGIN_DATA, ATTRIBUTES, MODELS, RESPONSIBLE_FOR
    }
}
