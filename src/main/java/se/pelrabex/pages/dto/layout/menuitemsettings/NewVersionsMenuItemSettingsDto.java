/*
 * Configures a new-versions menu item with a day count, which is null until set, and a list of
 * Long model values.
 */
package se.pelrabex.pages.dto.layout.menuitemsettings;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.pages.dto.layout.MenuItemSettingsDto;

public class NewVersionsMenuItemSettingsDto implements MenuItemSettingsDto {

    private Integer numOfDays;
    private final List<Long> models = new ArrayList<>();

    public Integer getNumOfDays() {
        return numOfDays;
    }

    public void setNumOfDays(Integer numOfDays) {
        this.numOfDays = numOfDays;
    }

    public List<Long> getModels() {
        // Returns the live list and there is no setter, so callers fill it in place.
        return models;
    }

}
