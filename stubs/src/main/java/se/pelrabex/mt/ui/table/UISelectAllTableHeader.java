// Stands in for the host program: a check-box column header that selects or clears the whole Boolean column.
package se.pelrabex.mt.ui.table;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class UISelectAllTableHeader extends JCheckBox implements TableCellRenderer {

    public UISelectAllTableHeader(JTableHeader header) {
        setHorizontalAlignment(CENTER);
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int viewColumn = header.columnAtPoint(e.getPoint());
                if (viewColumn < 0
                        || header.getColumnModel().getColumn(viewColumn).getHeaderRenderer() != UISelectAllTableHeader.this) {
                    return;
                }
                JTable table = header.getTable();
                TableModel model = table.getModel();
                int column = table.convertColumnIndexToModel(viewColumn);
                Boolean select = !allSelected(model, column);
                for (int row = 0; row < model.getRowCount(); row++) {
                    if (model.isCellEditable(row, column)) {
                        model.setValueAt(select, row, column);
                    }
                }
                table.repaint();
                header.repaint();
            }
        });
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        setSelected(allSelected(table.getModel(), table.convertColumnIndexToModel(column)));
        return this;
    }

    private static boolean allSelected(TableModel model, int column) {
        for (int row = 0; row < model.getRowCount(); row++) {
            if (!Boolean.TRUE.equals(model.getValueAt(row, column))) {
                return false;
            }
        }
        return model.getRowCount() > 0;
    }
}
