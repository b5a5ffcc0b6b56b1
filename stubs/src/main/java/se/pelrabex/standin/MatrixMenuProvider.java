// Stands in for the host program: the matrix plug-in, one matrix per edge type, computed from the repository's edges.
package se.pelrabex.standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import se.pelrabex.extensions.publish.ContentFilter;
import se.pelrabex.extensions.publish.MenuEditor;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.ScriptProvider;
import se.pelrabex.extensions.publish.ScriptSources;
import se.pelrabex.extensions.publish.WebResourceProvider;
import se.pelrabex.extensions.publish.WebResources;
import se.pelrabex.extensions.store.MTLanguage;

public class MatrixMenuProvider implements MenuProvider, WebResourceProvider, ScriptProvider {

    public static final String UUID_OF_PROVIDER = "d6b65d76-0940-11e5-a6c0-1697f925ec7b";

    private final Repository repository;

    public MatrixMenuProvider(Repository repository) {
        this.repository = repository;
    }

    /** A matrix: the objects connected by edges of one edge type. */
    public record MatrixKey(String edgeType) implements MenuKey {
        String uuid() {
            return UUID.nameUUIDFromBytes(("matrix:" + edgeType).getBytes(StandardCharsets.UTF_8)).toString();
        }
    }

    @Override
    public String getProviderUUID() {
        return UUID_OF_PROVIDER;
    }

    @Override
    public Collection<ProvidedMenuItem> loadItems() {
        return repository.edgeTypes.stream().map(type -> new ProvidedMenuItem() {
            @Override
            public MenuKey getKey() {
                return new MatrixKey(type.id);
            }

            @Override
            public String getTitle(MTLanguage language) {
                return type.getName(new Locale(language.getLocale().getLanguageISOCode()));
            }
        }).collect(Collectors.toList());
    }

    @Override
    public String serializeMenuKey(MenuKey key) {
        MatrixKey matrix = (MatrixKey) key;
        return matrix.uuid() + ":" + matrix.edgeType();
    }

    @Override
    public MenuKey deserializeMenuKey(String serialized) {
        return new MatrixKey(serialized.substring(serialized.indexOf(':') + 1));
    }

    @Override
    public MenuEditor loadMenuItemEditor(Consumer<Boolean> okButtonEnabled, MenuKey selected) {
        throw new UnsupportedOperationException("the matrix editor comes with step 5");
    }

    @Override
    public void publish(Path targetDir, Collection<MenuKey> keys, Set<String> includedModelUUIDs, List<MTLanguage> languages) {
        throw new UnsupportedOperationException("matrices come with step 3");
    }

    @Override
    public WebResources getResources(ContentFilter filter) {
        throw new UnsupportedOperationException("matrices come with step 3");
    }

    @Override
    public ScriptSources getScriptSources(ContentFilter filter) {
        throw new UnsupportedOperationException("matrices come with step 3");
    }
}
