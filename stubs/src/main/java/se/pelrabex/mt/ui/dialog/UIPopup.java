// Stands in for the host program: an undecorated popup window with confirm/cancel/hide hooks.
package se.pelrabex.mt.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

public abstract class UIPopup extends JDialog {

    private final boolean confirmable;
    private boolean closed;

    /**
     * @param owner  the owning window; null takes the active window, so a modal editor does not block the popup
     * @param confirmable  modal, with OK and Cancel buttons under the content
     * @param hideOnFocusLost  closes (calling onHide) when the popup loses focus
     */
    public UIPopup(Window owner, boolean confirmable, boolean hideOnFocusLost) {
        super(owner != null ? owner : KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                confirmable ? ModalityType.DOCUMENT_MODAL : ModalityType.MODELESS);
        this.confirmable = confirmable;
        setUndecorated(true);
        if (hideOnFocusLost) {
            addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowLostFocus(WindowEvent e) {
                    if (!closed) {
                        closed = true;
                        dispose();
                        onHide();
                    }
                }
            });
        }
    }

    protected abstract void onConfirm();

    protected abstract void onCancel();

    /** Called when the popup closes without OK or Cancel. */
    protected abstract void onHide();

    public void close(boolean confirm) {
        if (closed) {
            return;
        }
        closed = true;
        dispose();
        if (confirm) {
            onConfirm();
        } else {
            onCancel();
        }
    }

    public void show(Component invoker, int x, int y) {
        show(invoker, x, y, false);
    }

    /** Shows the popup at (x, y) of the invoker: its top-left corner there, or its centre. */
    public void show(Component invoker, int x, int y, boolean centered) {
        if (confirmable) {
            JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
            JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
            ok.addActionListener(e -> close(true));
            cancel.addActionListener(e -> close(false));
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(ok);
            buttons.add(cancel);
            JPanel outer = new JPanel(new BorderLayout());
            outer.add(getContentPane(), BorderLayout.CENTER);
            outer.add(buttons, BorderLayout.SOUTH);
            setContentPane(outer);
            getRootPane().setDefaultButton(ok);
        }
        getRootPane().setBorder(BorderFactory.createLineBorder(Color.GRAY));
        pack();
        Point p = invoker.getLocationOnScreen();
        p.translate(x, y);
        if (centered) {
            p.translate(-getWidth() / 2, -getHeight() / 2);
        }
        setLocation(p);
        setVisible(true);
    }
}
