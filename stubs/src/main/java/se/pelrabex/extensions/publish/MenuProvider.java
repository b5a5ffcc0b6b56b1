// Stands in for the host program: provides extra menu items (such as matrices) and publishes them.
package se.pelrabex.extensions.publish;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import se.pelrabex.extensions.store.MTLanguage;

public interface MenuProvider {

    String getProviderUUID();

    Collection<ProvidedMenuItem> loadItems();

    String serializeMenuKey(MenuKey key);

    MenuKey deserializeMenuKey(String serialized);

    MenuEditor loadMenuItemEditor(Consumer<Boolean> okButtonEnabled, MenuKey selected);

    void publish(Path targetDir, Collection<MenuKey> keys, Set<String> includedModelUUIDs, List<MTLanguage> languages)
            throws IOException;

    interface MenuKey {
    }

    interface ProvidedMenuItem {

        MenuKey getKey();

        String getTitle(MTLanguage language);
    }
}
