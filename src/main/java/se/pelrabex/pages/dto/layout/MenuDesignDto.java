/*
 * Carries the menu's design settings: a logo, an advanced-menu flag, a background image with its
 * position, and a height, all through plain getters and setters.
 */
package se.pelrabex.pages.dto.layout;

import se.pelrabex.pages.editor.LogoEditor;

public class MenuDesignDto {

    private String logo;
    private boolean showAdvancedMenu;
    private String backgroundImage;
    private LogoEditor.BackgroundImagePosition backgroundImagePosition;
    /**
     * The setter makes no range check, so zero or negative values are stored as given.
     */
    private int height;

    /**
     * Defaults are an empty logo string, the advanced menu off, no background image (null, so
     * readers must allow for it), a centred position and a height of 100.
     */
    public MenuDesignDto() {
        this.logo = "";
        this.showAdvancedMenu = false;
        this.backgroundImage = null;
        this.backgroundImagePosition = LogoEditor.BackgroundImagePosition.CENTER;
        this.height = 100;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public boolean isShowAdvancedMenu() {
        return showAdvancedMenu;
    }

    public void setShowAdvancedMenu(boolean showAdvancedMenu) {
        this.showAdvancedMenu = showAdvancedMenu;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public LogoEditor.BackgroundImagePosition getBackgroundImagePosition() {
        return backgroundImagePosition;
    }

    public void setBackgroundImagePosition(LogoEditor.BackgroundImagePosition backgroundImagePosition) {
        this.backgroundImagePosition = backgroundImagePosition;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

}
