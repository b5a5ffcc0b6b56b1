/*
 * Moves the top-level logo into a new menuDesignDto with default menu settings, adds header
 * colours to the theme, and stamps the layout as version 7.
 */
package se.pelrabex.pages.helpers.layoutUpdateSteps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class LayoutUpdateStepForVersion7 implements LayoutUpdateStep {
    @Override
    public JsonNode update(JsonNode oldLayout) {
        JsonNode logoNode = oldLayout.get("logo");
        String logo;
        // A missing logo and a JSON null logo both become a null logo in menuDesignDto. The
        // top-level field is removed only when it is present.
        if (logoNode != null) {
            logo = logoNode.isNull() ? null : logoNode.asText();
            ((ObjectNode)oldLayout).remove("logo");
        } else {
            logo = null;
        }
        // putObject replaces any existing menuDesignDto, so the defaults below overwrite earlier
        // values.
        ObjectNode menuDesignDto = ((ObjectNode)oldLayout).putObject("menuDesignDto");

        if (logo == null) {
            menuDesignDto.putNull("logo");
        } else {
            menuDesignDto.put("logo", logo);
        }
        menuDesignDto.put("showAdvancedMenu", false);
        menuDesignDto.putNull("backgroundImage");
        menuDesignDto.put("height", 100);

        // add header colors
        ObjectNode theme = (ObjectNode) oldLayout.get("theme");
        if (theme != null) {
            theme.put("headerBackgroundColor", "#ffffff");
            theme.put("headerTextColor", "#000000");
            // The hover colour copies accentColor, which must exist in the theme. All three header
            // colours overwrite any existing values.
            theme.put("headerTextHoverColor", theme.get("accentColor").asText());
        }

        ((ObjectNode)oldLayout).put("version", 7);
        return oldLayout;
    }
}
