// Stands in for the host program: a layer type of a model type.
package se.pelrabex.extensions.store;

import java.net.URL;

import se.pelrabex.extensions.type.ModelType;

public interface MTLayerType extends MTNamedObject {

    long getID();

    ModelType getModelType();

    URL getIconURL();

    String getTitle(MTLanguage language);
}
