// Stands in for the host program: a symbol (object).
package se.pelrabex.extensions.store;

public interface MTSymbol extends MTSymbolHeader {

    MTRevision getRevision();
}
