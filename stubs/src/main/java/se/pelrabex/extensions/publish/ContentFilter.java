// Stands in for the host program: which content a script or web-resource provider may publish.
package se.pelrabex.extensions.publish;

import java.util.Set;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTLanguage;

public interface ContentFilter {

    Set<MTLanguage> getLanguages();

    boolean isModelIncluded(String uuid);

    boolean isSymbolIncluded(String uuid);

    boolean isDocumentIncluded(Document.DocumentID id);

    default boolean isShowModelPrefix() {
        return false;
    }

    default boolean isShowObjectPrefix() {
        return false;
    }

    default boolean isShowDocumentPrefix() {
        return false;
    }
}
