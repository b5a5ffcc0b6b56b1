/*
 * A Swing action that, when fired, shows its settings panel as the view component of the given
 * button bar container; the title and icon become the action's name and small icon.
 */
package se.pelrabex.pages.helpers;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;

import se.pelrabex.mt.ui.buttons.UIButtonBarContainer;

public class SettingsAction extends AbstractAction {
    
    private final JPanel settingPanel;
    
    private final UIButtonBarContainer bc;
    
    public SettingsAction(String title, JPanel settingPanel, Icon icon, UIButtonBarContainer bc) {
        super(title, icon);
        this.settingPanel = settingPanel;
        this.bc = bc;
    }
    
    public JPanel getSettingPanel() {
        return settingPanel;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        bc.setViewComponent(settingPanel);
    }
    
    /**
     * putValue notifies the action's property listeners, so buttons built from this action pick up
     * the new icon.
     */
    public void setIcon(Icon icon) {
        putValue(Action.SMALL_ICON, icon);
    }
}
