// Stands in for the host program: an evaluated custom relation.
package se.pelrabex.extensions.store;

import java.util.Collection;

public interface MTCachedList {

    void buildResults();

    MTList getList();

    /**
     * Long IDs for model and symbol results, Document.DocumentID for document results.
     */
    Collection<?> getResultIDs(long sourceId);
}
