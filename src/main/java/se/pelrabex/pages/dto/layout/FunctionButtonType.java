/*
 * Lists the function button kinds, each with the string Jackson writes for it (for example,
 * ACCESSIBILITY_VIEW as "accessibilityView") and a default icon path.
 */
package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonValue;

public enum FunctionButtonType {
    LAYERS("layers", "icon:t16/layers.png"),
    LANGUAGE("language", "icon:t16/environment.png"),
    EMAIL_LINK("emailLink", "icon:t16/mail.png"),
    PRINT_MODEL("printModel", "icon:t16/printer.png"),
    REPORT("report", "icon:t16/document_text.png"),
    EXPORT_FILE("exportFile", "icon:t16/box_out.png"),
    SEARCH("search", "icon:t16/magnifying_glass.png"),
    ACCESSIBILITY_VIEW("accessibilityView", "icon:t16/window_split_ver.png"),
    ;

    @JsonValue
    public final String name;
    public final String icon;

    FunctionButtonType(String name, String icon) {
        this.name = name;
        this.icon = icon;
    }
}
