package se.pelrabex.pages.editor.tutorial;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.JPanel;

/**
 * Glass pane of one tutorial step: a translucent grey over the frame with the step's components
 * left clear. It swallows input, so only the bubble placed on it can be used.
 */
public class TutorialStepOverlay extends JPanel {

    private final Rectangle frameBoundary;
    private final List<Rectangle> highlighted;

    public TutorialStepOverlay(Rectangle frameBoundary, List<Rectangle> highlighted) {
        this.frameBoundary = frameBoundary;
        this.highlighted = List.copyOf(highlighted);
        setOpaque(false);
        // As in TutorialEntryOverlay: listeners keep the events from the components underneath.
        addMouseListener(new MouseAdapter() { });
        addKeyListener(new KeyAdapter() { });
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        var g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setPaint(new Color(128, 128, 128, 64));
        var area = new Area(new Rectangle2D.Double(0, 0, frameBoundary.getWidth(), frameBoundary.getHeight()));
        highlighted.forEach(r -> area.subtract(new Area(r)));
        g2d.fill(area);
    }
}
