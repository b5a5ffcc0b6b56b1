/*
 * Defaults two advanced settings to false when they are missing, keeps any existing values, and
 * stamps the layout as version 5.
 */
package se.pelrabex.pages.helpers.layoutUpdateSteps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class LayoutUpdateStepForVersion5 implements LayoutUpdateStep {
    @Override
    public JsonNode update(JsonNode oldLayout) {
        ObjectNode advancedSettings = (ObjectNode) oldLayout.get("advancedSettingsDto");
        // Without advancedSettingsDto the defaults are skipped, but the version is still set to 5.
        if (advancedSettings != null) {
            if (!advancedSettings.has("generatePDFFilesForMatrices")) {
                advancedSettings.put("generatePDFFilesForMatrices", false);
            }
            if (!advancedSettings.has("useFileEndingASPX")) {
                advancedSettings.put("useFileEndingASPX", false);
            }
        }

        ((ObjectNode)oldLayout).put("version", 5);
        return oldLayout;
    }
}
