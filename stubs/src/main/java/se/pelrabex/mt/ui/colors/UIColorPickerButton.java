// Stands in for the host program: a colour swatch button that opens a JColorChooser and fires the bound property "color".
package se.pelrabex.mt.ui.colors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

public class UIColorPickerButton extends JButton {

    private Color color = Color.WHITE;

    public UIColorPickerButton() {
        setIcon(new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                g.setColor(color);
                g.fillRect(x, y, 32, 16);
                g.setColor(Color.GRAY);
                g.drawRect(x, y, 31, 15);
            }

            @Override
            public int getIconWidth() {
                return 32;
            }

            @Override
            public int getIconHeight() {
                return 16;
            }
        });
        addActionListener(e -> {
            Color chosen = JColorChooser.showDialog(this, null, color);
            if (chosen != null) {
                setColor(chosen);
            }
        });
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        Color old = this.color;
        this.color = color;
        repaint();
        firePropertyChange("color", old, color);
    }
}
