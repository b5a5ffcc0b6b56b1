// Stands in for the host program: an attribute value made ready for presentation.
package se.pelrabex.extensions.attribute;

public interface PreparedAttribute {
}
