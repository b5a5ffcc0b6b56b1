// Stands in for the host program: the family a model type belongs to, with its symbol types.
package se.pelrabex.extensions.type;

import java.util.Collection;

public interface ModelFamily {

    Collection<SymbolType> getSymbolTypes();
}
