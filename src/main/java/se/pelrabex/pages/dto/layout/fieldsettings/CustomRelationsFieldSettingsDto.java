/*
 * Holds a custom relations field's layout settings: a string identifier for the relation and a
 * custom-heading flag, each behind a plain getter and setter.
 */
package se.pelrabex.pages.dto.layout.fieldsettings;

import se.pelrabex.pages.dto.layout.FieldSettingsDto;

public class CustomRelationsFieldSettingsDto implements FieldSettingsDto {
    private String customRelationUUID;
    private boolean useCustomHeading;

    /**
     * The flag starts off, and customRelationUUID stays null until its setter runs.
     */
    public CustomRelationsFieldSettingsDto() {
        useCustomHeading = false;
    }

    public String getCustomRelationUUID() {
        return customRelationUUID;
    }

    public void setCustomRelationUUID(String customRelationUUID) {
        this.customRelationUUID = customRelationUUID;
    }

    public boolean isUseCustomHeading() {
        return useCustomHeading;
    }

    public void setUseCustomHeading(boolean useCustomHeading) {
        this.useCustomHeading = useCustomHeading;
    }
}
