// Stands in for the host program: the result of a repository query.
package se.pelrabex.extensions.store.query;

import java.util.List;

import se.pelrabex.extensions.store.MTIterator;

public interface MTQueryResult {

    /**
     * The IDs of the results of this type.
     */
    List getIDs(Class<?> type);

    <T> MTIterator<T> getIterator(Class<T> type);

    <T> MTIterator<T> getHeaderIterator(Class<T> type);
}
