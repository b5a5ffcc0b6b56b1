package se.pelrabex.pages.editor.widgets.filterSelectors;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.dialog.UIDialog;

/** Class that creates a pop-up dialog for filter selection. */

public abstract class FiltersPopUp extends UIDialog {

	private static final ResourceBundle BUNDLE = ResourceBundle
			.getBundle("/resources/UITranslations");
	private final JButton btnOk;
	private final Component layout;

	/**
	 * Abstract modal filter-list dialog with a single OK button. The title is set before the
	 * components are built.
	 */
	public FiltersPopUp(JDialog parent, Component layout, String title) {
		super(parent, true);
		setTitle(title);
		this.btnOk = new JButton(BUNDLE.getString("PagesService.editor.buttonOk"));
		this.layout = layout;
		this.initComponents();
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
	}

	/**
	 * Initialization of graphical components in the dialog.
	 */
	private void initComponents() {
		// Minimum size is 500x400. "0!" fixes the gap between the content row and the button row
		// at zero.
		this.setLayout(new MigLayout("width 500::,height 400::,filly", "[grow]", "[]0![]"));
		this.btnOk.addActionListener(this::btnOkActionPerformed);
		if (this.layout != null) {
			// The content fills the cell and is pinned to the top.
			this.add(this.layout, "height 100%,width 100%,top,wrap");
		}

		this.add(this.btnOk, "gapbefore push");
		// Enter in the dialog triggers OK.
		this.getRootPane().setDefaultButton(this.btnOk);
		this.pack();
	}

	/**
	 * When the user presses the confirm button, calls onConfirm() and closes
	 * the dialog.
	 */
	private void btnOkActionPerformed(ActionEvent evt) {
		this.onConfirm();
		this.dispose();
	}

	/** Method for displaying a pop-up dialog. */
	public void showDialog() {
		this.setVisible(true);
	}

	protected abstract void onConfirm();
}
