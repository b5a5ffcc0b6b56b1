/*
 * Keeps one lazily built cached list per relative list, keyed by UUID, and hands them out for a
 * requested set of UUIDs. All entries share the revision filter last asked for. A call with
 * different filter flags resets every entry, so the next request rebuilds each list through
 * CachedStore.createCachedList with the new flags.
 */
package se.pelrabex.pages.helpers;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTList;

public class CustomRelationsCache {

    private final CachedStore store;
    /**
     * Built once in the constructor; Collectors.toMap throws IllegalStateException if two relative
     * lists share a UUID.
     */
    private final Map<String, CustomRelationEntry> relativeListsByUUID;
    /**
     * These are the revision flags the current entries were built for. Field initializers run
     * before the constructor body, so entries created there use false, false.
     */
    private boolean cacheWithLockedRevisions = false;
    private boolean cacheIncludeInitialVersions = false;

    public CustomRelationsCache(CachedStore store, Collection<MTList> allRelativeLists) {
        this.store = store;
        this.relativeListsByUUID = allRelativeLists.stream()
                .collect(Collectors.toMap(MTHistoryEnabled::getUUID, this::createEntry));
    }

    public List<MTCachedList> buildCustomRelations(Set<String> customRelationsUUIDs, boolean withLockedRevisions, boolean includeInitialVersions, boolean preview) {
        // we have to clear the cache if the revision filters changed
        this.clearCacheIfInvalid(withLockedRevisions, includeInitialVersions);

        // UUIDs with no matching relative list are dropped rather than failing, and the result
        // order follows the set's iteration order. With preview true, lists are created but
        // buildResults is not called.
        return customRelationsUUIDs.stream()
                .map(relativeListsByUUID::get)
                .filter(Objects::nonNull)
                .map(entry -> entry.getAndLoad(!preview))
                .collect(Collectors.toList());
    }

    private CustomRelationEntry createEntry(MTList relativeList) {
        return new CustomRelationEntry(this.store, relativeList, this.cacheWithLockedRevisions, this.cacheIncludeInitialVersions);
    }

    /**
     * For example, if the cache holds false/false and a call passes true, false, every entry is
     * reset; repeating false/false keeps the lists already built.
     */
    private void clearCacheIfInvalid(boolean withLockedRevisions, boolean includeInitialVersions) {
        if (withLockedRevisions != this.cacheWithLockedRevisions
                || includeInitialVersions != this.cacheIncludeInitialVersions) {
            // The flags are stored before clearing because clearEntry reads these fields and
            // passes them on to each entry.
            this.cacheWithLockedRevisions = withLockedRevisions;
            this.cacheIncludeInitialVersions = includeInitialVersions;
            this.relativeListsByUUID.values().stream()
                    .forEach(this::clearEntry);
        }
    }

    private void clearEntry(CustomRelationEntry entry) {
        entry.clear(cacheWithLockedRevisions, cacheIncludeInitialVersions);
    }

    private static class CustomRelationEntry {

        private final CachedStore store;
        private final MTList list;
        private boolean withLockedRevisions;
        private boolean includeInitialVersions;
        private MTCachedList cachedList;

        public CustomRelationEntry(CachedStore store, MTList list,
                boolean withLockedRevisions, boolean includeInitialVersions) {
            this.store = Objects.requireNonNull(store);
            this.list = Objects.requireNonNull(list);
            this.withLockedRevisions = withLockedRevisions;
            this.includeInitialVersions = includeInitialVersions;
        }

        public void clear(boolean withLockedRevisions, boolean includeInitialVersions) {
            this.withLockedRevisions = withLockedRevisions;
            this.includeInitialVersions = includeInitialVersions;
            this.cachedList = null;
        }

        public String getUUID() {
            return list.getUUID();
        }

        /**
         * The load flag only takes effect on the call that creates the list. Once cachedList is
         * set, later calls return it as it is until clear resets it.
         */
        public MTCachedList getAndLoad(boolean load) {
            if (this.cachedList == null) {
                this.cachedList = this.store.createCachedList(this.list, this.withLockedRevisions, this.includeInitialVersions);

                if (load) {
                    this.cachedList.buildResults();
                }
            }

            return this.cachedList;
        }
    }
}
