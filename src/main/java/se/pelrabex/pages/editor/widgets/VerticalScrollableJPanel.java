/*
 * Answers the Scrollable queries a JScrollPane makes of its view, with fixed 10-pixel line steps
 * and page steps of one visible extent less 10 pixels.
 */
package se.pelrabex.pages.editor.widgets;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Tracks the viewport width but not its height, so the content wraps to the panel width and
 * scrolls vertically.
 */
public class VerticalScrollableJPanel extends JPanel implements Scrollable {

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 10;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // For example, a view 300 pixels high scrolls 290 per page, keeping 10 pixels of the
        // previous page in sight.
        return (orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width) - 10;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
