// Stands in for the host program: an on/off switch firing the bound property "on".
package se.pelrabex.mt.ui.custom;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JToggleButton;

public class OnOffButton extends JToggleButton {

    public OnOffButton(boolean on) {
        setSelected(on);
        setPreferredSize(new Dimension(36, 20));
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        addItemListener(e -> firePropertyChange("on", !isSelected(), isSelected()));
    }

    public boolean isOn() {
        return isSelected();
    }

    public void setOn(boolean on) {
        setSelected(on);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int h = getHeight() - 2;
        int w = getWidth() - 2;
        g2.setColor(!isEnabled() ? Color.LIGHT_GRAY : isOn() ? new Color(0x3C8D40) : Color.GRAY);
        g2.fillRoundRect(1, 1, w, h, h, h);
        g2.setColor(Color.WHITE);
        g2.fillOval(isOn() ? w - h + 3 : 3, 3, h - 4, h - 4);
        g2.dispose();
    }
}
