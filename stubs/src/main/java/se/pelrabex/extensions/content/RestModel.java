// Stands in for the host program: a model of the read model.
package se.pelrabex.extensions.content;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.mt.rest.RestLocale;

public interface RestModel extends RestData, RestAttributeEnabled {

    long getId();

    String getUUID();

    String getWebId();

    String getModelType();

    String getTitle(RestLocale locale);

    String getPrefix();

    ZonedDateTime getCreated();

    ZonedDateTime getLastModified();

    RestUser getOwner();

    RestUser getLastModifiedBy();

    RestGroup getGroup();

    Collection<RestVertex> getVertices();

    Collection<RestObject> getObjects();

    Collection<RestEdge> getEdges();

    Collection<Document.DocumentID> getDocumentIDs();

    Set<RestAttribute> getAttributes();

    Rectangle getBounds();

    void render(ModelImageExporter exporter, OutputStream out, RestLocale locale, Map<String, Object> properties)
            throws IOException;

    MTCompleteModel wrap();

    List<RestRevisionEntry> getRevisionLog();

    int getRevision();

    List<RestUser> getMaintainers();

    List<RestUser> getReviewers();

    List<RestUser> getApprovers();

    Collection<RestSubscriber> getSubscribers();

    enum ModelExpansions {
        DOCUMENTS, OBJECTS, VERTICES, PROPERTIES, EDGES, PLUGIN_DATA, ATTRIBUTES, REVISION_LOG, WORKFLOW_ROLES,
        SUBSCRIBERS
    }
}
