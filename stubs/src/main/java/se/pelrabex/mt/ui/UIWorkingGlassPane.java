// Stands in for the host program: a glass pane that blocks input and shows a spinner while visible.
package se.pelrabex.mt.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.Timer;

public class UIWorkingGlassPane extends JComponent {

    public enum TickerType {
        MEDIUM(32);

        private final int size;

        TickerType(int size) {
            this.size = size;
        }
    }

    private final TickerType type;
    private int angle;
    private final Timer timer = new Timer(60, e -> {
        angle = (angle + 30) % 360;
        repaint();
    });

    public UIWorkingGlassPane(TickerType type) {
        this.type = type;
        MouseAdapter blocker = new MouseAdapter() { };
        addMouseListener(blocker);
        addMouseMotionListener(blocker);
        addMouseWheelListener(blocker);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            timer.start();
        } else {
            timer.stop();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(new Color(255, 255, 255, 160));
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setStroke(new BasicStroke(3f));
        g2.setColor(Color.GRAY);
        int s = type.size;
        g2.drawArc((getWidth() - s) / 2, (getHeight() - s) / 2, s, s, -angle, 270);
        g2.dispose();
    }
}
