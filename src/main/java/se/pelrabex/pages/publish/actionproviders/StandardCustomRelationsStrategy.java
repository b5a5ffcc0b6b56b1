/*
 * Builds a CustomRelationsCache from every custom relation list the CachedStore returns, asking
 * the store afresh on each call to createCustomRelationsCache.
 */
package se.pelrabex.pages.publish.actionproviders;

import java.util.List;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.CustomRelationsCache;

public class StandardCustomRelationsStrategy implements CustomRelationsStrategy{
    private final CachedStore store;

    public StandardCustomRelationsStrategy(CachedStore store) {
        this.store = store;
    }

    @Override
    public CustomRelationsCache createCustomRelationsCache() {
        List<MTList> allRelativeLists = store.findAllCustomRelations();
        return new CustomRelationsCache(store, allRelativeLists);
    }
}
