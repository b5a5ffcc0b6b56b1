// Stands in for the host program: a variant (look) of a symbol type.
package se.pelrabex.extensions.type;

public interface SymbolVariant extends Type {
}
