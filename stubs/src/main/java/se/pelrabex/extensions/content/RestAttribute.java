// Stands in for the host program: an attribute type of the read model.
package se.pelrabex.extensions.content;

import se.pelrabex.mt.rest.RestLocale;

public interface RestAttribute {

    String getUUID();

    String getDataType();

    String getTitle(RestLocale locale);

    String getRefinement(RestLocale locale);
}
