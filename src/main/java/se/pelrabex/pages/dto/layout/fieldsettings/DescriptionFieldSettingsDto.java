/*
 * Holds a description field's layout settings: a string identifier and a custom-heading flag, each
 * behind a plain getter and setter.
 */
package se.pelrabex.pages.dto.layout.fieldsettings;

import se.pelrabex.pages.dto.layout.FieldSettingsDto;

public class DescriptionFieldSettingsDto implements FieldSettingsDto {
    private String descriptionUUID;
    private boolean useCustomHeading;

    /**
     * The flag starts off, and descriptionUUID stays null until its setter runs.
     */
    public DescriptionFieldSettingsDto() {
        useCustomHeading = false;
    }

    public String getDescriptionUUID() {
        return descriptionUUID;
    }

    public void setDescriptionUUID(String descriptionUUID) {
        this.descriptionUUID = descriptionUUID;
    }

    public boolean isUseCustomHeading() {
        return useCustomHeading;
    }

    public void setUseCustomHeading(boolean useCustomHeading) {
        this.useCustomHeading = useCustomHeading;
    }
}
