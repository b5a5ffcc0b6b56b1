// Stands in for the host program: a placed symbol in a model.
package se.pelrabex.extensions.store;

public interface MTCompleteVertex {

    MTCompleteSymbol getSymbol();
}
