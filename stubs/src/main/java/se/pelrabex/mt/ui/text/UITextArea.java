// Stands in for the host program: a text area that shows a grey placeholder while empty.
package se.pelrabex.mt.ui.text;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextArea;

public class UITextArea extends JTextArea {

    private String placeholder;

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (placeholder != null && getDocument().getLength() == 0) {
            Insets insets = getInsets();
            g.setColor(Color.GRAY);
            g.setFont(getFont());
            g.drawString(placeholder, insets.left, insets.top + g.getFontMetrics().getAscent());
        }
    }
}
