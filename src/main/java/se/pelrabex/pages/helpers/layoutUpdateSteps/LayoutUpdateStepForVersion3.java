/*
 * Adds an "edit" flag set to false when the layout lacks one and keeps any existing value. The
 * version field is not changed.
 */
package se.pelrabex.pages.helpers.layoutUpdateSteps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class LayoutUpdateStepForVersion3 implements LayoutUpdateStep {
    @Override
    public JsonNode update(JsonNode oldLayout) {
        if (!oldLayout.has("edit")) {
            ((ObjectNode)oldLayout).put("edit", false);
        }
        return oldLayout;
    }
}
