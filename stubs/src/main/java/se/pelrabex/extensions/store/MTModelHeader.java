// Stands in for the host program: the header data of a model.
package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.ModelType;

public interface MTModelHeader extends MTHistoryEnabled {

    String getReferenceID();

    String getTitle(MTLanguage language);

    ModelType getType();
}
