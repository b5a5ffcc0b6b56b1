// Stands in for the host program: a model type.
package se.pelrabex.extensions.type;

import java.util.Locale;

public interface ModelType extends Type {

    String getName();

    String getName(Locale locale);

    ModelFamily getFamily();
}
