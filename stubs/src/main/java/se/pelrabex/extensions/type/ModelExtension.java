// Stands in for the host program: a set of model, symbol and edge types.
package se.pelrabex.extensions.type;

import java.util.Collection;

public interface ModelExtension {

    Collection<EdgeType> getEdgeTypes();

    Collection<ModelType> getModelTypes();

    Collection<SymbolType> getSymbolTypes();
}
