// Stands in for the host program: a type (model, symbol, edge type or symbol variant).
package se.pelrabex.extensions.type;

public interface Type {

    String getID();
}
