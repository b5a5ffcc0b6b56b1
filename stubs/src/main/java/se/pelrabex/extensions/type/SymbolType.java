// Stands in for the host program: a symbol type.
package se.pelrabex.extensions.type;

import java.util.Collection;
import java.util.Locale;

public interface SymbolType extends Type {

    String getName(Locale locale);

    Collection<SymbolVariant> getVariants();
}
