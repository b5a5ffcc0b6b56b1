// Stands in for the host program: an item of the read model that carries attribute values.
package se.pelrabex.extensions.content;

import java.util.Optional;

import se.pelrabex.mt.rest.RestLocale;

public interface RestAttributeEnabled {

    Optional<String> getAttributeValue(RestAttribute attribute, RestLocale locale);
}
