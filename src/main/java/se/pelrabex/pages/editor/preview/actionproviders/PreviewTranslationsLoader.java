/*
 * Hands the publish pipeline a translations object supplied up front; loadTranslations returns
 * that same constructor argument on every call without reading anything.
 */
package se.pelrabex.pages.editor.preview.actionproviders;

import javax.json.JsonObject;

import se.pelrabex.pages.publish.actionproviders.TranslationsLoader;

public class PreviewTranslationsLoader implements TranslationsLoader {

    private final JsonObject translations;

    public PreviewTranslationsLoader(JsonObject translations) {
        this.translations = translations;
    }

    @Override
    public JsonObject loadTranslations() {
        return this.translations;
    }

}
