// Stands in for the host program: a document of the read model.
package se.pelrabex.extensions.content;

import java.util.Collection;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.mt.rest.RestLocale;

public interface RestDocument extends RestData {

    Document.DocumentID getID();

    String getContentType();

    boolean copyOnPublish();

    String getContent(RestLocale locale);

    String getTitle(RestLocale locale);

    String getIcon();

    boolean showInPanel();

    String getPrefix();

    Collection<RestDocumentType> getDocumentTypes();

    enum DocumentExpansions {
        DOCUMENT_TYPES, USAGES
    }
}
