// Stands in for the host program: a model.
package se.pelrabex.extensions.store;

public interface MTModel extends MTModelHeader {
}
