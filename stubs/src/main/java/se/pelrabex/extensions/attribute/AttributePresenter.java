// Stands in for the host program: renders attribute values of the data types it supports.
package se.pelrabex.extensions.attribute;

import java.util.Optional;

public interface AttributePresenter {

    boolean isSupported(AttributeDataType type);

    PreparedAttribute prepare(String rawValue, String refinement, AttributeDataType type, String objectUUID);

    String stringPresentation(PreparedAttribute attribute);

    Optional<String> htmlPresentation(PreparedAttribute attribute);
}
