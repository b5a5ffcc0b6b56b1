// Stands in for the host program: a repository item with a UUID.
package se.pelrabex.extensions.store;

public interface MTNamedObject {

    String getUUID();
}
