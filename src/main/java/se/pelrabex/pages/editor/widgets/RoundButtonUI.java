/*
 * Draws a filled oval behind a centred icon and acts as a clickable button. Entering switches to
 * the hover colour, leaving or releasing restores the background colour, and releasing also runs
 * the callback. Its size is fixed to the icon plus padding.
 */
package se.pelrabex.pages.editor.widgets;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RoundButtonUI extends JPanel {
    /**
     * Added to both icon width and height; a 16 by 16 icon gives a 22 by 22 panel.
     */
    private final int PADDING = 6;
    private final HiDpiIcon icon;
    private Color circleColor;

    public RoundButtonUI(HiDpiIcon icon, Color backgroundColor, Color hoverColor, Callable<Void> callback) {
        this.icon = icon;
        circleColor = backgroundColor;
        setMaximumSize(new Dimension(icon.getIconWidth() + PADDING, icon.getIconHeight() + PADDING));
        setPreferredSize(new Dimension(icon.getIconWidth() + PADDING, icon.getIconHeight() + PADDING));
        setLayout(new MigLayout("alignx center, aligny center"));
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        add(new JLabel(icon));

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                setColor(hoverColor);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setColor(backgroundColor);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                setColor(backgroundColor);

                try {
                    // A checked or unchecked exception from the callback is rethrown wrapped in a
                    // RuntimeException on the event thread.
                    callback.call();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
    }

    @Override
    public void paintComponent(Graphics g){
        g.setColor(circleColor);
        // Fills an oval over the whole panel, so it is a circle only when width equals height.
        g.fillOval(0, 0, getWidth(), getHeight());
    }

    public void setColor(Color color) {
        circleColor = color;
        this.revalidate();
        this.repaint();
        // Needs three levels of parents; with fewer, a getParent call returns null and this throws
        // a NullPointerException.
        this.getParent().getParent().getParent().repaint();
    }

}
