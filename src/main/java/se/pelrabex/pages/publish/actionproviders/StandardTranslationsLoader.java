/*
 * Supplies publish translations by delegating to PublishHelper with the publish profile given at
 * construction.
 */
package se.pelrabex.pages.publish.actionproviders;

import javax.json.JsonObject;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.pages.helpers.PublishHelper;

public class StandardTranslationsLoader implements TranslationsLoader {

    final private PublishProfile profile;

    public StandardTranslationsLoader( PublishProfile profile )
    {
        this.profile = profile;
    }

    @Override
    public JsonObject loadTranslations() 
    {
        // Reloads on every call; nothing is cached here.
        return PublishHelper.loadTranslations( profile );
    }
}
