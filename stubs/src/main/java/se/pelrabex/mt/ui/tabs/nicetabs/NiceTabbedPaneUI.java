// Stands in for the host program: a tabbed pane UI with draggable tabs and an action tab, driven by client properties.
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class NiceTabbedPaneUI extends BasicTabbedPaneUI {

    public static final String ACTION_TAB = "__action_tab_component__";
    public static final String TAB_CONTAINER_BG = "__tab_container_bg_color__";
    public static final String TAB_ORDER_CHANGED = "__tab_order_changed_property__";

    /** Holds the action tab; a UIResource, so JTabbedPane adds it as a plain child and not as a tab. */
    private static class ActionTabHolder extends JPanel implements UIResource {
        ActionTabHolder(Component actionTab) {
            super(new BorderLayout());
            setOpaque(false);
            add(actionTab);
        }
    }

    private final PropertyChangeListener actionTabListener = e -> installActionTab();
    private final MouseAdapter dragHandler = new MouseAdapter() {
        private int from = -1;

        @Override
        public void mousePressed(MouseEvent e) {
            from = moveTabs && tabPane.isEnabled() ? tabForCoordinate(tabPane, e.getX(), e.getY()) : -1;
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            int to = tabForCoordinate(tabPane, e.getX(), e.getY());
            if (from >= 0 && to >= 0 && from != to) {
                moveTab(from, to);
            }
            from = -1;
        }
    };
    private boolean moveTabs;
    private ActionTabHolder holder;
    /** The visual order announced with TAB_ORDER_CHANGED, while the listeners run. */
    private List<Component> pendingOrder;

    public static ComponentUI createUI(JComponent c) {
        return new NiceTabbedPaneUI();
    }

    public void setMoveTabs(boolean moveTabs) {
        this.moveTabs = moveTabs;
    }

    /** The visual position of a tab's component. */
    public static int getOrderFor(JTabbedPane pane, Component tab) {
        if (pane.getUI() instanceof NiceTabbedPaneUI ui && ui.pendingOrder != null) {
            return ui.pendingOrder.indexOf(tab);
        }
        return pane.indexOfComponent(tab);
    }

    @Override
    protected void installListeners() {
        super.installListeners();
        tabPane.addPropertyChangeListener(ACTION_TAB, actionTabListener);
        tabPane.addMouseListener(dragHandler);
        installActionTab();
    }

    @Override
    protected void uninstallListeners() {
        tabPane.removePropertyChangeListener(ACTION_TAB, actionTabListener);
        tabPane.removeMouseListener(dragHandler);
        if (holder != null) {
            tabPane.remove(holder);
            holder = null;
        }
        super.uninstallListeners();
    }

    private void installActionTab() {
        if (holder != null) {
            tabPane.remove(holder);
            holder = null;
        }
        if (tabPane.getClientProperty(ACTION_TAB) instanceof Component actionTab) {
            holder = new ActionTabHolder(actionTab);
            tabPane.add(holder);
        }
        tabPane.revalidate();
        tabPane.repaint();
    }

    /** Announces the new order, then moves the tab; the selected tab stays selected. */
    private void moveTab(int from, int to) {
        List<Component> order = new ArrayList<>();
        for (int i = 0; i < tabPane.getTabCount(); i++) {
            order.add(tabPane.getComponentAt(i));
        }
        order.add(to, order.remove(from));
        pendingOrder = order;
        try {
            tabPane.firePropertyChange(TAB_ORDER_CHANGED, from, to);
        } finally {
            pendingOrder = null;
        }
        Component selected = tabPane.getSelectedComponent();
        Component content = tabPane.getComponentAt(from);
        String title = tabPane.getTitleAt(from);
        String tip = tabPane.getToolTipTextAt(from);
        Icon icon = tabPane.getIconAt(from);
        Component header = tabPane.getTabComponentAt(from);
        tabPane.removeTabAt(from);
        tabPane.insertTab(title, icon, content, tip, to);
        tabPane.setTabComponentAt(to, header);
        tabPane.setSelectedComponent(selected);
    }

    @Override
    protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {
        if (tabPlacement == TOP && tabPane.getClientProperty(TAB_CONTAINER_BG) instanceof Color color) {
            Insets insets = tabPane.getInsets();
            g.setColor(color);
            g.fillRect(insets.left, insets.top, tabPane.getWidth() - insets.left - insets.right,
                    calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight));
        }
        super.paintTabArea(g, tabPlacement, selectedIndex);
    }

    @Override
    protected LayoutManager createLayoutManager() {
        return new TabbedPaneLayout() {
            @Override
            public void layoutContainer(Container parent) {
                super.layoutContainer(parent);
                if (holder != null) {
                    Dimension size = holder.getPreferredSize();
                    int count = tabPane.getTabCount();
                    Rectangle last = count > 0 ? rects[count - 1] : null;
                    int x = last != null ? last.x + last.width + 4 : tabPane.getInsets().left + 4;
                    int y = Math.max(tabPane.getInsets().top, last != null ? last.y + (last.height - size.height) / 2 : 0);
                    holder.setBounds(x, y, size.width, size.height);
                }
            }
        };
    }
}
