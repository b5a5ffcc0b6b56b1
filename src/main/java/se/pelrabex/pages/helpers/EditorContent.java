/*
 * Hands out futures for editor page data, starting each CachedStore lookup on the common fork-join
 * pool the first time it is requested and returning the same future afterwards. The synchronized
 * accessors ensure at most one lookup of each kind is started. The lookups themselves still run
 * one at a time, because CachedStore's methods lock the store.
 */
package se.pelrabex.pages.helpers;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.PublishListProvider.PublishedList;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTList;

/**
 * This class is intended to provide clients with page content, loaded
 * asynchronously and cached once requested.
 *
 */
public class EditorContent {

    private final CachedStore store;

    private CompletableFuture<List<MTAttributeType>> attributeTypes;

    private CompletableFuture<List<MTList>> customRelations;

    private CompletableFuture<List<PublishedList>> publishLists;

    private MenuProvider matrixMenuProvider;

    private CompletableFuture<MenuProviderFacade> menuProvider;

    public EditorContent(CachedStore store) {
        this.store = store;
    }

    public synchronized CompletableFuture<List<MTAttributeType>> attributeTypes() {
        if (this.attributeTypes == null) {
            // supplyAsync without an executor runs on ForkJoinPool.commonPool(). An exception from
            // the store completes the future exceptionally instead of reaching the caller.
            this.attributeTypes = CompletableFuture.supplyAsync(store::findAttributeTypes);
        }

        return this.attributeTypes;
    }

    /**
     * Retrieves all Published lists.
     *
     * @see PublishListProvider
     * @return a completable list of PublishedLists
     */
    public synchronized CompletableFuture<List<PublishedList>> publishLists() {
        if (this.publishLists == null) {
            // Uses findAllPublishLists, the variant cached for neither locked nor initial
            // revisions.
            this.publishLists = CompletableFuture.supplyAsync(store::findAllPublishLists);
        }

        return this.publishLists;
    }

    public synchronized CompletableFuture<List<MTList>> customRelations() {
        if (this.customRelations == null) {
            this.customRelations = CompletableFuture.supplyAsync(store::findAllCustomRelations);
        }

        return this.customRelations;
    }

    public synchronized CompletableFuture<MenuProviderFacade> menuProvider() {
        if (this.menuProvider == null) {
            // The facade is fetched on the calling thread while this object's lock is held; only
            // waiting for it to finish loading is moved to the pool.
            MenuProviderFacade facade = this.store.getMenuProvider();
            this.menuProvider = CompletableFuture.supplyAsync(() -> {
                try {
                    facade.waitForLoad();
                    return facade;
                } catch (InterruptedException ex) {
                    // An interrupt while waiting completes the future exceptionally, with the
                    // InterruptedException as the cause.
                    throw new RuntimeException(ex);
                }
            });
        }

        return this.menuProvider;
    }
}
