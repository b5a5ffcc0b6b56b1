// Stands in for the host program: a row of a RowContainer, with a drag handle and action buttons.
package se.pelrabex.mt.ui.dnd;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RowComponent extends JPanel {

    private final Component wrapped;

    private RowComponent(Component wrapped, List<RowAction> actions, boolean draggable, String layoutConstraints) {
        super(new MigLayout(layoutConstraints != null ? layoutConstraints : "insets 0, fill"));
        this.wrapped = wrapped;
        if (draggable) {
            JLabel handle = new JLabel(new GripIcon());
            handle.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            handle.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    if (getParent() instanceof RowContainer container && container.isEnabled()) {
                        container.moveRow(RowComponent.this, SwingUtilities.convertPoint(handle, e.getPoint(), container));
                    }
                }
            });
            add(handle);
        }
        add(wrapped, "grow, push");
        for (RowAction action : actions) {
            JButton button = new JButton(new HiDpiIcon(action.getIcon()));
            button.setBorderPainted(false);
            button.setContentAreaFilled(false);
            button.setFocusPainted(false);
            button.addActionListener(e -> action.perform(button));
            add(button);
        }
    }

    public static RowComponent wrap(Component component, List<RowAction> actions) {
        return new RowComponent(component, actions, true, null);
    }

    public static RowComponent wrap(Component component, List<RowAction> actions, boolean draggable) {
        return new RowComponent(component, actions, draggable, null);
    }

    /** layoutConstraints are MigLayout constraints for the row itself; null takes the default. */
    public static RowComponent wrap(Component component, List<RowAction> actions, String layoutConstraints) {
        return new RowComponent(component, actions, true, layoutConstraints);
    }

    public Component getWrapped() {
        return wrapped;
    }

    private static class GripIcon implements Icon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(Color.GRAY);
            for (int row = 0; row < 3; row++) {
                g.fillRect(x, y + 2 + row * 5, 2, 2);
                g.fillRect(x + 4, y + 2 + row * 5, 2, 2);
            }
        }

        @Override
        public int getIconWidth() {
            return 6;
        }

        @Override
        public int getIconHeight() {
            return 14;
        }
    }
}
