// Stands in for the host program: the matrix plug-in's editor for a matrix menu item or field, a list of its matrices.
package se.pelrabex.standin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.function.Consumer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import se.pelrabex.extensions.publish.MenuEditor;
import se.pelrabex.extensions.publish.MenuProvider.MenuKey;
import se.pelrabex.extensions.publish.MenuProvider.ProvidedMenuItem;
import se.pelrabex.extensions.store.MTLanguage;

public class MatrixMenuEditor extends JPanel implements MenuEditor {

    private final JList<ProvidedMenuItem> list;

    MatrixMenuEditor(Collection<ProvidedMenuItem> items, MTLanguage language, MenuKey selected, Consumer<Boolean> okButtonEnabled) {
        super(new BorderLayout());
        DefaultListModel<ProvidedMenuItem> model = new DefaultListModel<>();
        items.forEach(model::addElement);
        list = new JList<>(model);
        list.setName("matrixList");
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected, boolean focus) {
                return super.getListCellRendererComponent(l, ((ProvidedMenuItem) value).getTitle(language), index, isSelected, focus);
            }
        });
        items.stream().filter(item -> item.getKey().equals(selected)).findFirst()
                .ifPresent(item -> list.setSelectedValue(item, true));
        list.addListSelectionListener(e -> okButtonEnabled.accept(!list.isSelectionEmpty()));
        okButtonEnabled.accept(!list.isSelectionEmpty());
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    @Override
    public MenuKey getSelectedKey() {
        return list.getSelectedValue() == null ? null : list.getSelectedValue().getKey();
    }

    @Override
    public JComponent getEditorComponent() {
        return this;
    }

    // The stand-in's matrices have no option that changes the cost of a publish, so no property changes.
    @Override
    public void addPropertyListener(PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyListener(PropertyChangeListener listener) {
    }
}
