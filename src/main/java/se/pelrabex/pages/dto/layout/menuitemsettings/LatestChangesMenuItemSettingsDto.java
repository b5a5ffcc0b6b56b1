/*
 * Configures a latest-changes menu item: how many entries to show, starting at 5, and a list of
 * Long model values.
 */
package se.pelrabex.pages.dto.layout.menuitemsettings;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.pages.dto.layout.MenuItemSettingsDto;

public class LatestChangesMenuItemSettingsDto implements MenuItemSettingsDto {

    private int numOfItems = 5;
    private final List<Long> models = new ArrayList<>();

    public int getNumOfItems() {
        return numOfItems;
    }

    public void setNumOfItems(int numOfItems) {
        this.numOfItems = numOfItems;
    }

    public List<Long> getModels() {
        // Returns an immutable copy, so changes must go through setModels; List.copyOf throws if
        // the list holds a null.
        return List.copyOf(models);
    }

    public void setModels(List<Long> models) {
        this.models.clear();
        this.models.addAll(models);
    }

}
