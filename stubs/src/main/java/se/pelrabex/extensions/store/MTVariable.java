// Stands in for the host program: a repository variable.
package se.pelrabex.extensions.store;

public interface MTVariable {

    String getKey();

    String getValue();
}
