package se.pelrabex.pages.editor.widgets;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;

/**
 * Translucent cover that greys out the components under it and takes their mouse input, so they
 * cannot be used while it is shown. Its bounds are set by the owner.
 */
public class TransparentOverlay extends JComponent {

    private static final Color COVER_COLOR = new Color(255, 255, 255, 128);

    public TransparentOverlay() {
        setOpaque(false);
        // Any mouse listener makes Swing deliver mouse events here rather than to the components
        // underneath.
        MouseAdapter swallow = new MouseAdapter() {
        };
        addMouseListener(swallow);
        addMouseMotionListener(swallow);
        addMouseWheelListener(swallow);
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(COVER_COLOR);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
