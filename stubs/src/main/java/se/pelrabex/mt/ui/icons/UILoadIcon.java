// Stands in for the host program: a spinning "working" icon, animated between start() and stop().
package se.pelrabex.mt.ui.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.Timer;

public class UILoadIcon implements Icon {

    private static final int SIZE = 16;

    private final Timer timer = new Timer(60, e -> tick());
    private int angle;
    private Component lastPainted;

    public void start() {
        timer.start();
    }

    public void stop() {
        timer.stop();
    }

    private void tick() {
        angle = (angle + 30) % 360;
        if (lastPainted != null) {
            lastPainted.repaint();
        }
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        lastPainted = c;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setStroke(new BasicStroke(2f));
        g2.setColor(Color.GRAY);
        g2.drawArc(x + 2, y + 2, SIZE - 4, SIZE - 4, -angle, 270);
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return SIZE;
    }

    @Override
    public int getIconHeight() {
        return SIZE;
    }
}
