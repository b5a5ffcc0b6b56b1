/*
 * Migrates a layout JSON tree to version 1 in place. It moves the two global icon flags out of
 * modelAreaSettingsDto into a default settingsForObjects entry and makes sure a search function
 * button exists. It then sets version 1 and replaces each single "title" with a per-language
 * "titles" map for panel containers, menus and object settings. The node passed in is mutated and
 * returned. The language list supplies the keys for custom titles.
 */
package se.pelrabex.pages.helpers.layoutUpdateSteps;

import static se.pelrabex.pages.editor.ModelObjectLayout.LayoutType.MODEL;
import static se.pelrabex.pages.editor.ModelObjectLayout.LayoutType.OBJECT;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.pages.editor.ModelObjectLayout.LayoutType;

public class LayoutUpdateStepForVersion1 implements LayoutUpdateStep {
    /**
     * Each language's combined ISO code becomes a key that receives the old custom title.
     */
    private final List<MTLanguage> languages;

    public LayoutUpdateStepForVersion1(List<MTLanguage> languages) {
        this.languages = languages;
    }

    @Override
    public JsonNode update(JsonNode oldLayout) {
        // modelAreaSettingsDto must be present as an object. Each flag defaults to true when
        // absent, and remove both reads the flag and drops it from the settings.
        ObjectNode modelAreaSettingsDto = (ObjectNode) oldLayout.get("modelAreaSettingsDto");
        boolean showBreakdownIcons = true;
        if (modelAreaSettingsDto.has("showBreakdownIcons")) {
            showBreakdownIcons = modelAreaSettingsDto.remove("showBreakdownIcons").asBoolean();
        }

        boolean showInformationIcons = true;
        if (modelAreaSettingsDto.has("showInformationIcons")) {
            showInformationIcons = modelAreaSettingsDto.remove("showInformationIcons").asBoolean();
        }

        // The default entry is built only when settingsForObjects is absent. If the array already
        // exists, the flags read above are dropped without being copied anywhere.
        if (!modelAreaSettingsDto.has("settingsForObjects")) {
            ArrayNode settingsForObjects = modelAreaSettingsDto.putArray("settingsForObjects");
            ObjectNode defaultSettingsForObjects = settingsForObjects.addObject();
            defaultSettingsForObjects.put("type", "OBJECT");
            defaultSettingsForObjects.put("layoutId", 5250789336510182281L);
            ObjectNode titles = defaultSettingsForObjects.putObject("titles");
            titles.put("en_GB", "Default for all objects");
            titles.put("sv_SE", "Standard för alla objekt");
            defaultSettingsForObjects.putNull("serializedQuery");
            defaultSettingsForObjects.put("lastElementCount", -1);
            // The flags are inverted. Example: showBreakdownIcons false and showInformationIcons
            // missing give hideBreakdownIcon true and hideInformationIcon false.
            defaultSettingsForObjects.put("hideBreakdownIcon", !showBreakdownIcons);
            defaultSettingsForObjects.put("hideInformationIcon", !showInformationIcons);
            defaultSettingsForObjects.put("followLink", "NONE");
        }

        // functionButtons must be an array, and every button must have a "type". The AtomicBoolean
        // lets the lambda set a flag that the code reads afterwards.
        ArrayNode functionButtons = (ArrayNode) oldLayout.get("functionButtons");
        AtomicBoolean hasSearch = new AtomicBoolean(false);
        functionButtons.forEach(functionButton -> {
            if (functionButton.get("type").asText().equals("search")) {
                hasSearch.set(true);
            }
        });
        if (!hasSearch.get()) {
            // A search button is appended at the end only if no existing button has type "search".
            ObjectNode searchFunction = functionButtons.addObject();
            searchFunction.putNull("icon");
            searchFunction.put("type", "search");
            ObjectNode searchTitles = searchFunction.putObject("titles");
            searchTitles.put("sv_SE", "Sök");
            searchTitles.put("en_GB", "Search");
            searchFunction.putNull("settings");
        }

        ((ObjectNode)oldLayout).put("version", 1);

        // A missing panels object skips this part. When panels is present, each of left, bottom
        // and right must exist, and a JSON null value for one of them is skipped.
        ObjectNode panels = (ObjectNode) oldLayout.get("panels");
        if (panels != null) {
            for (String panelName: List.of("left", "bottom", "right")) {
                JsonNode panelNode = panels.get(panelName);
                if (!panelNode.isNull()) {
                    ObjectNode panel = (ObjectNode)panelNode;
                    for(String panelType : List.of("model", "object")) {
                        JsonNode containersNode = panel.get(panelType);
                        if (!containersNode.isNull()) {
                            ArrayNode containers = (ArrayNode) containersNode;
                            containers.forEach(container -> {
                                if (!container.isNull()) {
                                    ObjectNode containerObj = (ObjectNode) container;
                                    // Containers under "model" get the model defaults and those
                                    // under "object" get the object defaults. JSON null containers
                                    // are skipped.
                                    updateTitles(
                                            containerObj,
                                            panelType.equals("model") ? MODEL : OBJECT
                                    );
                                }
                            });
                        }
                    }
                }
            }
        }

        ArrayNode menus = (ArrayNode) oldLayout.get("menus");
        if (menus != null) {
            // Every menu is converted with the model defaults.
            menus.forEach(menu -> updateTitles((ObjectNode) menu, MODEL));
        }

        ArrayNode settingsForObjects = (ArrayNode) oldLayout.get("modelAreaSettingsDto").get("settingsForObjects");
        if (settingsForObjects != null) {
            settingsForObjects.forEach(settingForObjects -> {
                // Entries created above already carry "titles" and no "title", so the has check
                // skips them.
                if (settingForObjects.has("title")) {
                    updateTitles((ObjectNode) settingForObjects, OBJECT);
                }
            });
        }

        return oldLayout;
    }

    /**
     * Requires "title" and "serializedQuery" fields. A null query marks a default layoutable,
     * which gets fixed English and Swedish default names whatever the old title was.
     */
    private void updateTitles(ObjectNode customLayoutable, LayoutType type) {
        String customLayoutName = customLayoutable.get("title").asText();
        customLayoutable.remove("title");
        ObjectNode titles = customLayoutable.putObject("titles");

        if (customLayoutable.get("serializedQuery").isNull()) {
            titles.put("en_GB", type.equals(MODEL) ? "Default for all models" : "Default for all objects");
            titles.put("sv_SE", type.equals(MODEL) ? "Standard för alla modeller" : "Standard för alla objekt");
        } else {
            // Example: title "Sales" with English and Swedish languages gives {en_GB: Sales,
            // sv_SE: Sales}. An empty language list leaves the titles map empty.
            languages.forEach(language ->
                    titles.put(
                            language.getLocale().getCombinedISOCode(),
                            customLayoutName)
            );
        }
    }
}
