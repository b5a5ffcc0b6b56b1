/*
 * Provides a base dialog that places a caller-supplied component above an OK and a Cancel button.
 * Subclasses decide what each button does. OK runs onConfirm and Cancel runs onCancel, each
 * followed by dispose, and callers open the dialog with showDialog.
 */
package se.pelrabex.pages.editor;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.dialog.UIDialog;

public abstract class ConfirmationPopUp extends UIDialog {

  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

  private final JButton btnOk;
  private final JButton btnCancel;
  private final Component layout;

  public ConfirmationPopUp(JDialog parent, Component layout, String title) {
    // Uses the translated default label for the OK button.
    this(parent, layout, BUNDLE.getString("PagesService.editor.buttonOk"), title);
  }

  public ConfirmationPopUp(JDialog parent, Component layout, String okayButtonText, String title) {
    super(parent, true);
    setTitle(title);

    btnOk = new JButton(okayButtonText);
    btnCancel = new JButton(BUNDLE.getString("PagesService.editor.buttonCancel"));
    this.layout = layout;

    initComponents();
  }

  private void initComponents() {
    setLayout(
        new MigLayout(
            "insets 15 14 15 14, width 500:700:,height 400::,fillx",
            "[grow]",
            "[grow][]"
        )
    );

    btnOk.addActionListener(this::btnOkActionPerformed);
    btnCancel.addActionListener(this::btnCancelActionPerformed);

    // A null component leaves only the button row.
    if (layout != null) {
      add(layout, "growx,growy,wrap");
    }

    add(btnOk, "gapbefore push, split 2");
    add(btnCancel);

    // Enter triggers OK, but only while that button is enabled.
    getRootPane().setDefaultButton(btnOk);
    pack();
  }

  private void btnOkActionPerformed(java.awt.event.ActionEvent event) {
    // onConfirm runs before dispose, so it can still read the component's state; if it throws, the
    // dialog stays open.
    onConfirm();
    dispose();
  }

  private void btnCancelActionPerformed(java.awt.event.ActionEvent event) {
    onCancel();
    dispose();
  }

  protected abstract void onConfirm();

  protected abstract void onCancel();

  public void showDialog() {
    setVisible(true);
  }

  public void enableOkBtn(boolean enable) {
    // Disables only OK; Cancel always stays available.
    btnOk.setEnabled(enable);
  }
}
