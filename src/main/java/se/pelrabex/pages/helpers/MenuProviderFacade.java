package se.pelrabex.pages.helpers;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import se.pelrabex.extensions.publish.MenuEditor;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.pages.dto.MatrixIndexDto;
import se.pelrabex.pages.dto.MatrixSummaryDto;

/**
 * Utility which wraps a {@link MenuProvider}. Handles asynchronous loading.
 */
public class MenuProviderFacade {

    /**
     * A provider whose UUID equals this constant is the one picked by isMatrixProvider and by the
     * collection overload of newInstance.
     */
    public static final String MATRIX_PROVIDER_UUID = "d6b65d76-0940-11e5-a6c0-1697f925ec7b";

    private static final Logger LOG = Logger.getLogger(MenuProviderFacade.class.getName());

    private final Map<String, MenuProvider.ProvidedMenuItem> menuItemsByUUID = new ConcurrentHashMap<>();
    private final MenuProvider menuProvider;
    private final AtomicBoolean loaded = new AtomicBoolean(false);
    private final Object lock = new Object();
    private Throwable loadFailure;

    public static boolean isMatrixProvider(MenuProvider provider) {
        return MATRIX_PROVIDER_UUID.equals(provider.getProviderUUID());
    }

    /**
     * Picks any provider that matches MATRIX_PROVIDER_UUID and throws RuntimeException if none
     * does. Loading starts before this returns.
     */
    public static MenuProviderFacade newInstance(Collection<MenuProvider> providers, Runnable loadedCallback) {
        MenuProvider mp = providers.stream()
                .filter(MenuProviderFacade::isMatrixProvider)
                .findAny()
                .orElseThrow(RuntimeException::new);
        return newInstance(mp, loadedCallback);
    }

    /**
     * Returns at once while items load on a CompletableFuture pool thread. The callback runs once
     * on that thread whether loading succeeded or failed, so it cannot assume isLoaded() is true.
     * After a failure the facade stays unloaded, and waitForLoad throws.
     */
    public static MenuProviderFacade newInstance(MenuProvider menuProvider, Runnable loadedCallback) {

        MenuProviderFacade facade = new MenuProviderFacade(menuProvider);

        CompletableFuture.supplyAsync(() -> {
            // Items are keyed by the part of their serialized key before the first colon. Lookups
            // that differ only after the colon therefore find the same item. Two items with the
            // same prefix make toMap throw, and that is handled as a load failure.
            return menuProvider.loadItems().stream().collect(Collectors.toMap(
                    (i) -> extractMatrixUUID(menuProvider.serializeMenuKey(i.getKey())),
                    Function.identity()));
        }).whenComplete((items, ex) -> {
            if (ex != null) {
                LOG.log(Level.SEVERE, "Failed to load provided menu items", ex);
                facade.setLoadFailure(ex);
            } else {
                facade.setMenuItems(items);
            }
            loadedCallback.run();
        });
        return facade;
    }

    private MenuProviderFacade(MenuProvider menuProvider) {
        this.menuProvider = menuProvider;
    }

    /**
     * Wait for asynchronous loading to complete.
     * @throws InterruptedException
     *  if the current thread is interrupted
     * @throws IllegalStateException
     *  if the loading failed
     */
    public void waitForLoad() throws InterruptedException {
        // The flag is checked under the same lock that setMenuItems holds while setting it and
        // notifying, so the notification cannot slip in between the check and the wait. If loading
        // failed, the flag is never set and this throws instead.
        synchronized (lock) {
            while (!loaded.get()) {
                if (loadFailure != null) {
                    throw new IllegalStateException("Failed to load provided menu items", loadFailure);
                }
                lock.wait();
            }
        }
    }

    /**
     * Get the wrapped menu provider
     * @return menu provider
     */
    public MenuProvider getWrappedProvider() {
        return this.menuProvider;
    }

    /**
     *
     * @return true, if asynchronous loading has completed
     */
    public boolean isLoaded() {
        return loaded.get();
    }

    /**
     *
     * @return true, if the provider has no menu items
     * @throws IllegalStateException
     *  if the loading is not completed yet (i.e. !isLoaded())
     */
    public boolean isEmpty() {
        if (!isLoaded()) {
            throw new IllegalStateException("MenuProviderFacade not loaded yet");
        }
        synchronized (lock) {
            return menuItemsByUUID.isEmpty();
        }
    }

    public String serializeMenuKey(MenuProvider.MenuKey key) {
        return menuProvider.serializeMenuKey(key);
    }

    /**
     * Get menu item (if provided by this provider)
     * @param serializedKey
     *  serialized key
     * @return menu item
     * @throws IllegalStateException
     *  if the loading is not completed yet (i.e. !isLoaded())
     */
    public Optional<MenuProvider.ProvidedMenuItem> getMenuItemBySerializedKey(String serializedKey) {
        // A null key returns before the loaded check, so it never throws.
        if (serializedKey == null) {
            return Optional.empty();
        }
        if (!isLoaded()) {
            throw new IllegalStateException("MenuProviderFacade not loaded yet");
        }
        synchronized (lock) {
            return Optional.ofNullable(menuItemsByUUID.get(extractMatrixUUID(serializedKey)));
        }
    }

    /**
     * "abc:42" gives "abc". A key without a colon is returned whole.
     */
    private static String extractMatrixUUID(String serializedKey) {
        int idx = serializedKey.indexOf(":");
        return idx < 0 ? serializedKey
                : serializedKey.substring(0, idx);
    }

    /**
     * Open menu editor
     * @param consumer
     *  receiver callback of editor component
     * @param selectedSerializedKey
     *  initial selected menu item
     * @param okButtonEnabled
     *  consumer for OK button state changes
     */
    public void loadEditor(Consumer<MenuEditor> consumer,
        String selectedSerializedKey, Consumer<Boolean> okButtonEnabled) {

        // Deserializing the key and building the editor both run off the event thread. Only the
        // handoff to consumer goes through invokeLater. On failure consumer is never called.
        CompletableFuture.supplyAsync(() -> {
            MenuProvider.MenuKey key = null;
            if (selectedSerializedKey != null) {
                key = menuProvider.deserializeMenuKey(selectedSerializedKey);
            }
            return menuProvider.loadMenuItemEditor(okButtonEnabled, key);
        }).whenComplete((editor, ex) -> {
            if (ex != null) {
                LOG.log(Level.SEVERE, "Failed to load menu editor", ex);
            } else {
                SwingUtilities.invokeLater(() -> {
                    consumer.accept(editor);
                });
            }
        });
    }

    /**
     * The map is filled and the flag set under the lock before notifyAll, so a woken waiter sees
     * the items.
     */
    private void setMenuItems(Map<String, MenuProvider.ProvidedMenuItem> items) {
        synchronized (lock) {
            menuItemsByUUID.putAll(items);
            loaded.set(true);
            lock.notifyAll();
        }
    }

    private void setLoadFailure(Throwable failure) {
        synchronized (lock) {
            loadFailure = failure;
            lock.notifyAll();
        }
    }

    /**
     * Create matrix index by applying provided titles in selected languages
     * @param matrixKeys
     *  matrix uuid:key
     * @param includedLanguages
     *  languages
     * @return matrix index
     */
    public MatrixIndexDto createIndex(Collection<String> matrixKeys, List<MTLanguage> includedLanguages) {
        // Keys with no matching item are left out. Index keys are the serialized keys as passed
        // in, not the extracted prefixes. Any non-null key throws IllegalStateException before
        // loading completes.
        Map<String, MatrixSummaryDto> matrixKeyToTitles = new HashMap<>();
        for (String matrixKey : matrixKeys) {
            Optional<MenuProvider.ProvidedMenuItem> optMenuItem = getMenuItemBySerializedKey(matrixKey);
            if (optMenuItem.isPresent()) {
                MenuProvider.ProvidedMenuItem menuItem = optMenuItem.get();
                // Two languages with the same combined ISO code, or a null title, make toMap
                // throw.
                Map<String, String> titles = includedLanguages.stream()
                        .collect(Collectors.toMap(
                                (language) -> language.getLocale().getCombinedISOCode(),
                                (language) -> menuItem.getTitle(language)
                        ));
                matrixKeyToTitles.put(matrixKey, new MatrixSummaryDto(titles));
            }
        }
        return new MatrixIndexDto(matrixKeyToTitles);
    }
}
