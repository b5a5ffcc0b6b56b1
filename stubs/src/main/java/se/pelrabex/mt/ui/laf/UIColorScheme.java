// Stands in for the host program: the host's colour constants.
package se.pelrabex.mt.ui.laf;

import java.awt.Color;

public final class UIColorScheme {

    public static final Color MAIN_COLOR_MEDIUM = new Color(0x2F6DB5);
    public static final Color PELRABEX_BACKGROUND = new Color(0xF4F5F7);
    public static final Color PELRABEX_BORDER_COLOR = new Color(0xC9CDD3);
    public static final Color PELRABEX_GRAY_LIGHT = new Color(0xE6E8EB);
    public static final Color PELRABEX_SELECTION = new Color(0xCFE2F7);
    public static final Color PELRABEX_TAB_BACKGROUND = new Color(0xEBEDF0);
    public static final Color PELRABEX_WINDOW_BORDER = new Color(0xA7ADB5);

    private UIColorScheme() {
    }
}
