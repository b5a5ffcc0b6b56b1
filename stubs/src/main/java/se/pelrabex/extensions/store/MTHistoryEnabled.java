// Stands in for the host program: a repository item with revisions, each with its own ID.
package se.pelrabex.extensions.store;

public interface MTHistoryEnabled extends MTNamedObject {

    long getID();
}
