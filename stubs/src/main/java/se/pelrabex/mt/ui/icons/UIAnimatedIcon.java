// Stands in for the host program: shows a UILoadIcon (which repaints itself while running).
package se.pelrabex.mt.ui.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class UIAnimatedIcon implements Icon {

    private final UILoadIcon icon;

    public UIAnimatedIcon(UILoadIcon icon) {
        this.icon = icon;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        icon.paintIcon(c, g, x, y);
    }

    @Override
    public int getIconWidth() {
        return icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return icon.getIconHeight();
    }
}
