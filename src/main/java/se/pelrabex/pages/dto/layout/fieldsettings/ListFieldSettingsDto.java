/*
 * Holds a list field's layout settings: a string identifier for the list, a custom-heading flag
 * and a flag for filtering on the active model, each behind a plain getter and setter.
 */
package se.pelrabex.pages.dto.layout.fieldsettings;

import se.pelrabex.pages.dto.layout.FieldSettingsDto;

public class ListFieldSettingsDto implements FieldSettingsDto {
    private String listUUID;
    private boolean useCustomHeading;
    private boolean filterOnActiveModel;

    /**
     * Both flags start off, and listUUID stays null until its setter runs.
     */
    public ListFieldSettingsDto() {
        useCustomHeading = false;
        filterOnActiveModel = false;
    }

    public String getListUUID() {
        return listUUID;
    }

    public void setListUUID(String listUUID) {
        this.listUUID = listUUID;
    }

    public boolean isUseCustomHeading() {
        return useCustomHeading;
    }

    public void setUseCustomHeading(boolean useCustomHeading) {
        this.useCustomHeading = useCustomHeading;
    }

    public boolean isFilterOnActiveModel() {
        return filterOnActiveModel;
    }

    public void setFilterOnActiveModel(boolean filterOnActiveModel) {
        this.filterOnActiveModel = filterOnActiveModel;
    }
}
