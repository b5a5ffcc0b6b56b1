// Stands in for the host program: a list renderer whose label subclasses adjust per item.
package se.pelrabex.mt.ui.dialog;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public abstract class UIListPopupRenderer<T> implements ListCellRenderer<T> {

    private final DefaultListCellRenderer delegate = new DefaultListCellRenderer();

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
            boolean isSelected, boolean cellHasFocus) {
        JLabel label = (JLabel) delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        label.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        updateRendererComponent(index, label, value);
        return label;
    }

    public abstract void updateRendererComponent(int index, JLabel label, T value);
}
