/*
 * Adds showPrefix = true to advancedSettingsDto when it is missing, keeps any existing value, and
 * stamps the layout as version 4.
 */
package se.pelrabex.pages.helpers.layoutUpdateSteps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class LayoutUpdateStepForVersion4 implements LayoutUpdateStep {
    @Override
    public JsonNode update(JsonNode oldLayout) {
        // advancedSettingsDto must be present as an object. If it is absent, the has call throws a
        // NullPointerException.
        ObjectNode advancedSettings = (ObjectNode) oldLayout.get("advancedSettingsDto");

        if (!advancedSettings.has("showPrefix")) {
            advancedSettings.put("showPrefix", true);
        }

        ((ObjectNode)oldLayout).put("version", 4);
        return oldLayout;
    }
}
