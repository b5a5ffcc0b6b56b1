/*
 * Keeps the publish profile, languages, model extensions and store given at construction. It
 * passes them unchanged to Layout.loadLayout each time loadLayout is called, so every call builds
 * its layout from the same inputs.
 */
package se.pelrabex.pages.publish.actionproviders;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.helpers.CachedStore;

public class StandardLayoutLoader implements LayoutLoader {
    private final PublishProfile profile;
    private final List<MTLanguage> languages;
    private final Collection<ModelExtension> modelExtensions;
    private final CachedStore store;

    public StandardLayoutLoader(PublishProfile profile, List<MTLanguage> languages,
                                Collection<ModelExtension> modelExtensions, CachedStore store) {
        this.profile = profile;
        this.languages = languages;
        this.modelExtensions = modelExtensions;
        this.store = store;
    }

    @Override
    public Layout loadLayout() throws IOException {
        return Layout.loadLayout(profile, languages, modelExtensions, store);
    }
}
