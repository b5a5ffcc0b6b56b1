// Stands in for the host program: a bar of toggle buttons, one per action, one selected at a time.
package se.pelrabex.mt.ui.buttons;

import java.awt.FlowLayout;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class UIButtonBar extends JPanel {

    private final ButtonGroup group = new ButtonGroup();
    private final boolean showText;

    UIButtonBar(boolean vertical, boolean showText) {
        this.showText = showText;
        if (vertical) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        } else {
            setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
        }
    }

    public void addButton(Action action) {
        JToggleButton button = new JToggleButton(action);
        button.setHideActionText(!showText);
        group.add(button);
        add(button);
    }

    /** Only marks the button as selected; its action is not run. */
    public void setSelectedIndex(int index) {
        ((AbstractButton) getComponent(index)).setSelected(true);
    }
}
