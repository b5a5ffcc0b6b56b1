// Stands in for the host program: a clickable "tab" (such as a "+" tab) that NiceTabbedPaneUI shows after the tabs.
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;

public abstract class DefaultActionTab extends JLabel {

    public DefaultActionTab(String text, String toolTip, Icon icon) {
        super(text, icon, LEADING);
        setToolTipText(toolTip);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (isEnabled()) {
                    actionPerformed();
                }
            }
        });
    }

    public abstract void actionPerformed();
}
