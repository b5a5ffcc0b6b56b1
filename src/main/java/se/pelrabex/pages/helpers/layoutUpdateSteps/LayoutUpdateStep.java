/*
 * Contract for one migration step: it takes a layout JSON tree and returns the updated tree.
 */
package se.pelrabex.pages.helpers.layoutUpdateSteps;

import com.fasterxml.jackson.databind.JsonNode;

public interface LayoutUpdateStep {
    JsonNode update(JsonNode oldLayout);
}
