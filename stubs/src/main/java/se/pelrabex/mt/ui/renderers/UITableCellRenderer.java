// Stands in for the host program: a table cell renderer whose label subclasses adjust per value.
package se.pelrabex.mt.ui.renderers;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class UITableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setIcon(null);
        updateRendererComponent(this, value);
        return this;
    }

    public void updateRendererComponent(JLabel label, Object value) {
    }
}
