// Stands in for the host program: a help icon label that shows its text as a tooltip.
package se.pelrabex.mt.ui.icons;

import javax.swing.JLabel;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class UIHelpIcon extends JLabel {

    public UIHelpIcon(String tooltip, String iconURL) {
        super(new HiDpiIcon(iconURL));
        setToolTipText(tooltip);
    }
}
