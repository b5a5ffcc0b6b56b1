/*
 * Plain settings for a list menu item: the uuid of the list to show, plus two flags for filtering
 * on the active model and for showing the list as a submenu, both false by default.
 */
package se.pelrabex.pages.dto.layout.menuitemsettings;

import se.pelrabex.pages.dto.layout.MenuItemSettingsDto;

public class ListMenuItemSettingsDto implements MenuItemSettingsDto {

    private String listUuid;
    private boolean filterOnActiveModel;
    private boolean showAsSubMenu;

    public String getListUuid() {
        return listUuid;
    }

    public void setListUuid(String listUuid) {
        this.listUuid = listUuid;
    }

    public boolean isFilterOnActiveModel() {
        return filterOnActiveModel;
    }

    public void setFilterOnActiveModel(boolean filterOnActiveModel) {
        this.filterOnActiveModel = filterOnActiveModel;
    }

    public boolean isShowAsSubMenu() {
        return showAsSubMenu;
    }

    public void setShowAsSubMenu(boolean showAsSubMenu) {
        this.showAsSubMenu = showAsSubMenu;
    }

}
