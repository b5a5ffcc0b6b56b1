// Stands in for the host program: what a list's result holds.
package se.pelrabex.extensions.store;

public interface MTListHeader {

    ResultType getResultType();

    enum ResultType {
        MODEL, SYMBOL, DOCUMENT
    }
}
