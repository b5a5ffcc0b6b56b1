// Stands in for the host program: the base dialog, which remembers its size per dialog class.
package se.pelrabex.mt.ui.dialog;

import java.awt.Dimension;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JDialog;

public class UIDialog extends JDialog {

    private static final Map<Class<?>, Dimension> SIZES = new ConcurrentHashMap<>();

    public UIDialog(JDialog owner, boolean modal) {
        super(owner, modal);
    }

    /** The size this kind of dialog had when it was last closed, or null. */
    protected Dimension getPreviousSize() {
        return SIZES.get(getClass());
    }

    /** Called when the dialog is shown: applies the previous size, lays it out and centres it on the owner. */
    protected void setSize(boolean reposition) {
        Dimension size = getPreviousSize();
        if (size != null) {
            setSize(size);
        }
        addNotify();
        validate();
        if (reposition) {
            setLocationRelativeTo(getOwner());
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible && !isVisible()) {
            setSize(true);
        }
        super.setVisible(visible);
    }

    @Override
    public void dispose() {
        if (isShowing()) {
            SIZES.put(getClass(), getSize());
        }
        super.dispose();
    }
}
