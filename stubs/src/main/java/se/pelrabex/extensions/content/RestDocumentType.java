// Stands in for the host program: a document type of the read model.
package se.pelrabex.extensions.content;

import se.pelrabex.mt.rest.RestLocale;

public interface RestDocumentType {

    long getId();

    String getUuid();

    String getTitle(RestLocale locale);
}
