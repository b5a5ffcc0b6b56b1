// Stands in for the host program: a button bar above (or beside) a view area.
package se.pelrabex.mt.ui.buttons;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class UIButtonBarContainer extends JPanel {

    private final UIButtonBar buttonBar;
    private JComponent view;

    /**
     * @param vertical  the bar runs down the left side instead of along the top
     * @param showText  the buttons show their action's text beside the icon
     */
    public UIButtonBarContainer(boolean vertical, boolean showText) {
        super(new BorderLayout());
        buttonBar = new UIButtonBar(vertical, showText);
        add(buttonBar, vertical ? BorderLayout.WEST : BorderLayout.NORTH);
    }

    public UIButtonBar getButtonBar() {
        return buttonBar;
    }

    public void setViewComponent(JComponent component) {
        if (view != null) {
            remove(view);
        }
        view = component;
        add(view, BorderLayout.CENTER);
        revalidate();
        repaint();
    }
}
