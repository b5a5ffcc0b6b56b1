// Stands in for the host program: a layer of a model type.
package se.pelrabex.extensions.content;

import se.pelrabex.mt.rest.RestLocale;

public interface RestLayer {

    long getId();

    String getUUID();

    String getModelType();

    String getIcon();

    String getTitle(RestLocale locale);
}
