/*
 * Holds the mutable design settings of a published layout: a font family, five colour strings and
 * a sprite map. The no-argument constructor fills in the defaults, and each setter overwrites one
 * value as given, with no checks.
 */
package se.pelrabex.pages.dto.layout;

import java.util.Map;

/**
 * Colours are "#rrggbb" strings that Color.decode accepts. A fresh Theme holds the default design.
 */
public class Theme {
    private String fontFamily;
    private String accentColor;
    private String secondaryColor;
    private String headerBackgroundColor;
    private String headerTextColor;
    private String headerTextHoverColor;
    /**
     * CSS class to sprite index, set during publishing; null until then.
     */
    private Map<String, Integer> sprite;

    /**
     * The accent colour and the header hover colour start with the same value but are separate
     * fields, so changing one leaves the other as it was. Headers start as black text on a white
     * background.
     */
    public Theme() {
        this.fontFamily = "Arial";
        this.accentColor = "#ff9326";
        this.secondaryColor = "#eeeeee";
        this.headerBackgroundColor = "#ffffff";
        this.headerTextColor = "#000000";
        this.headerTextHoverColor = "#ff9326";
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public String getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(String accentColor) {
        this.accentColor = accentColor;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    public void setSecondaryColor(String secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public String getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    public void setHeaderBackgroundColor(String headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }

    public String getHeaderTextColor() {
        return headerTextColor;
    }

    public void setHeaderTextColor(String headerTextColor) {
        this.headerTextColor = headerTextColor;
    }

    public String getHeaderTextHoverColor() {
        return headerTextHoverColor;
    }

    public void setHeaderTextHoverColor(String headerTextHoverColor) {
        this.headerTextHoverColor = headerTextHoverColor;
    }

    /**
     * Returns the stored map itself, not a copy, so changes a caller makes to it appear in this
     * theme.
     */
    public Map<String, Integer> getSprite() {
        return sprite;
    }

    /**
     * Stores the caller's map without copying it, and null is accepted.
     */
    public void setSprite(Map<String, Integer> sprite) {
        this.sprite = sprite;
    }
}
