// Stands in for the host program: a symbol with its content.
package se.pelrabex.extensions.store;

public interface MTCompleteSymbol extends MTSymbol {
}
