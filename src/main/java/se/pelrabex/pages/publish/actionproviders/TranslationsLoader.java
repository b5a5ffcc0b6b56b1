/*
 * Abstraction for obtaining translations as a JSON object.
 */
package se.pelrabex.pages.publish.actionproviders;

import javax.json.JsonObject;

public interface TranslationsLoader {

    JsonObject loadTranslations();
}
