/*
 * Holds an attribute field's layout settings: a string identifier and a custom-heading flag, each
 * behind a plain getter and setter.
 */
package se.pelrabex.pages.dto.layout.fieldsettings;

import se.pelrabex.pages.dto.layout.FieldSettingsDto;

public class AttributeFieldSettingsDto implements FieldSettingsDto {
    private String attributeUUID;
    private boolean useCustomHeading;

    /**
     * The flag starts off, and attributeUUID stays null until its setter runs.
     */
    public AttributeFieldSettingsDto() {
        useCustomHeading = false;
    }

    public String getAttributeUUID() {
        return attributeUUID;
    }

    public void setAttributeUUID(String attributeUUID) {
        this.attributeUUID = attributeUUID;
    }

    public boolean isUseCustomHeading() {
        return useCustomHeading;
    }

    public void setUseCustomHeading(boolean useCustomHeading) {
        this.useCustomHeading = useCustomHeading;
    }
}
