/*
 * Only stamps the layout as version 6; no other field changes.
 */
package se.pelrabex.pages.helpers.layoutUpdateSteps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class LayoutUpdateStepForVersion6 implements LayoutUpdateStep {
    @Override
    public JsonNode update(JsonNode oldLayout) {
        ((ObjectNode)oldLayout).put("version", 6);
        return oldLayout;
    }
}
