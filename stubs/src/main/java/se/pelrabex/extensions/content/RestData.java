// Stands in for the host program: common super-type of the read model's items.
package se.pelrabex.extensions.content;

public interface RestData {
}
