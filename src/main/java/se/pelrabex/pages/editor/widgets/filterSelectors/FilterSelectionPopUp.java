/*
 * Builds a dialog for naming and saving a filter: an editable name field on top, an optional
 * caller-supplied component in the middle and Save/Cancel buttons at the bottom right. Subclasses
 * supply onConfirm and onCancel, and each button runs its hook and then disposes the dialog.
 * Inside those hooks, getFilterName returns whatever the user typed, which may differ from the
 * name passed to the constructor.
 */
package se.pelrabex.pages.editor.widgets.filterSelectors;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Class that creates a pop-up dialog for settings filters.
 */

public abstract class FilterSelectionPopUp extends UIDialog {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");
    private final JButton btnSave;
    private final JButton btnCancel;
    /**
     * May be null, in which case the dialog shows only the name field and the buttons.
     */
    private final Component layout;
    private final JTextField tfFilterName;

    public FilterSelectionPopUp(JDialog parent, Component layout, String filterName) {
        super(parent, true);
        this.btnSave = new JButton(BUNDLE.getString("PagesService.editor.buttonSave"));
        this.btnCancel = new JButton(BUNDLE.getString("PagesService.editor.buttonCancel"));
        this.layout = layout;
        this.tfFilterName = new JTextField(filterName);
        // Must come last, because initComponents adds the buttons and the text field and attaches
        // listeners to them, so they have to exist already.
        this.initComponents();
    }

    /**
     * Initialization of graphical components in the dialog.
     */
    private void initComponents() {
        // Sets a minimum size of 600 by 500 with three rows, where only the middle row grows, so
        // extra height goes to the supplied component and not to the name field or the buttons.
        this.setLayout(new MigLayout("width 600::,height 500::,fillx", "[grow]", "[][grow][]"));
        this.btnSave.addActionListener(this::btnSaveActionPerformed);
        this.btnCancel.addActionListener(this::btnCancelActionPerformed);
        this.tfFilterName.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click selects the whole name, so the user can retype it without
                // clearing it by hand; single clicks keep normal caret placement.
                if (e.getClickCount() == 2) {
                    tfFilterName.requestFocus(true);
                    tfFilterName.selectAll();
                }

            }
        });
        // The field is fixed at 200 wide and wraps, so the supplied component starts on its own
        // row.
        this.add(tfFilterName, "width 200, span, wrap");
        if (this.layout != null) {
            this.add(this.layout, "growx,growy,wrap");
        }

        // The push gap moves both buttons to the right edge, and split 2 keeps Cancel in the same
        // cell next to Save.
        this.add(this.btnSave, "gapbefore push, split 2");
        this.add(this.btnCancel);
        // Pressing Enter anywhere in the dialog fires Save, so it runs onConfirm the same way as a
        // click.
        this.getRootPane().setDefaultButton(this.btnSave);
        this.pack();
    }

    /**
     * Runs the subclass hook before dispose; if onConfirm throws, dispose is skipped and the
     * dialog stays open.
     */
    private void btnSaveActionPerformed(ActionEvent event) {
        this.onConfirm();
        this.dispose();
    }

    private void btnCancelActionPerformed(ActionEvent event) {
        this.onCancel();
        this.dispose();
    }

    protected abstract void onConfirm();

    protected abstract void onCancel();

    public void showDialog() {
        this.setVisible(true);
    }

    public String getFilterName() {
        return this.tfFilterName.getText();
    }
}
