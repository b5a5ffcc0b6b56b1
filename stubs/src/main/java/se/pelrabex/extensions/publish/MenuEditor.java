// Stands in for the host program: the editor a MenuProvider gives for one menu item.
package se.pelrabex.extensions.publish;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

public interface MenuEditor {

    MenuProvider.MenuKey getSelectedKey();

    JComponent getEditorComponent();

    void addPropertyListener(PropertyChangeListener listener);

    void removePropertyListener(PropertyChangeListener listener);
}
