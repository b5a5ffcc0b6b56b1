// Stands in for the host program: the revision an item belongs to.
package se.pelrabex.extensions.store;

public interface MTRevision {

    int getRevision();
}
