// Stands in for the host program: a panel of RowComponents that the user reorders by dragging their handles.
package se.pelrabex.mt.ui.dnd;

import java.awt.Component;
import java.awt.Point;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RowContainer extends JPanel {

    @FunctionalInterface
    public interface RowOrderListener {
        void rowOrderChanged(int fromIndex, int toIndex);
    }

    private final List<RowOrderListener> listeners = new CopyOnWriteArrayList<>();
    private final boolean vertical;

    public RowContainer() {
        this(true);
    }

    /** vertical: rows stacked top to bottom; otherwise side by side. */
    public RowContainer(boolean vertical) {
        super(vertical ? new MigLayout("insets 0, fillx, wrap 1", "[grow, fill]")
                       : new MigLayout("insets 0, filly", "", "[grow, fill]"));
        this.vertical = vertical;
    }

    public void addRowOrderListener(RowOrderListener listener) {
        listeners.add(listener);
    }

    /** Called after a row has moved from dragIndex to dropIndex (its index after the move). */
    protected void fireRowOrderChanged(int dragIndex, int dropIndex) {
        listeners.forEach(l -> l.rowOrderChanged(dragIndex, dropIndex));
    }

    /** Moves the row in front of the first other row whose centre lies beyond the drop point. */
    void moveRow(Component row, Point drop) {
        int from = getComponentZOrder(row);
        int to = 0;
        for (Component c : getComponents()) {
            if (c != row && (vertical ? drop.y > c.getY() + c.getHeight() / 2 : drop.x > c.getX() + c.getWidth() / 2)) {
                to++;
            }
        }
        if (from < 0 || from == to) {
            return;
        }
        Object constraints = getLayout() instanceof MigLayout mig ? mig.getComponentConstraints(row) : null;
        remove(row);
        add(row, constraints, to);
        revalidate();
        repaint();
        fireRowOrderChanged(from, to);
    }
}
