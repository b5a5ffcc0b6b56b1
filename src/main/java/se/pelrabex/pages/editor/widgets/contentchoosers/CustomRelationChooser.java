/*
 * Shows an undecorated popup where the user picks one custom relation list, for models or for
 * objects depending on CustomRelationChooserType. The value reaches the caller through
 * selectedCustomRelation: OK or a chosen-content change sets it before disposing and running
 * selectedCallback, so the callback may read getSelectedCustomRelation. Cancel sets it to null and
 * closes with no callback. Focus loss closes the dialog without a callback and without changing
 * the value, unless the mouse listener has cleared disposable.
 */
package se.pelrabex.pages.editor.widgets.contentchoosers;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Objects;

import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.helpers.UIHelper;

public class CustomRelationChooser extends UIDialog {

	private static final int BUTTON_SIZE = 25;

	public enum CustomRelationChooserType {
		MODEL, OBJECT
	}

	private final SingleSelector<MTList> selector;
	private MTList selectedCustomRelation;
	/**
	 * Set only by the mouse listener after its initial true, and read only by the focus listener.
	 */
	private boolean disposable = true;

	public CustomRelationChooser(final JDialog parent, final ContentSelectorFactory contentSelectorFactory,
			final Runnable selectedCallback, LanguageDto language, CustomRelationChooserType type) {
		super(parent, false);

		setUndecorated(true);
		getRootPane().setWindowDecorationStyle(JRootPane.NONE);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				// Stay open on focus loss while the pointer is still over one of the dialog's own components
				final var child = SwingUtilities.getDeepestComponentAt(e.getComponent(), e.getX(), e.getY());
				disposable = (child == null) || !SwingUtilities.isDescendingFrom(child, e.getComponent());
			}
		});

		addWindowFocusListener(new WindowFocusListener() {

			@Override
			public void windowGainedFocus(WindowEvent e) {
			}

			@Override
			public void windowLostFocus(WindowEvent e) {
				if (disposable) {
					dispose();
				}
			}
		});

		// Exhaustive over both constants with no default; a null type throws NullPointerException
		// here.
		selector = switch (type) {
			case MODEL -> contentSelectorFactory.createSingleCustomRelationForModelsSelector(false, language.toMTLanguage());
			case OBJECT -> contentSelectorFactory.createSingleCustomRelationForObjectSelector(false, language.toMTLanguage());
		};

		var btnOk = UIHelper.getIconButton(Objects.requireNonNull(UIDialog.class.getResource("/icons/small/check-smaller.png")).toString(), null);
		var btnCancel = UIHelper.getIconButton(Objects.requireNonNull(UIDialog.class.getResource("/icons/tiny/cancel.png")).toString(), null);

		btnCancel.setPreferredSize(new Dimension(BUTTON_SIZE, BUTTON_SIZE));

		btnOk.addActionListener(e -> {
			selectedCustomRelation = selector.getSingleSelectedContent().orElse(null);
			// Disposing comes before the callback, so the dialog is already closed when the caller
			// acts on the result.
			dispose();
			selectedCallback.run();
		});

		btnCancel.addActionListener(e -> {
			selectedCustomRelation = null;
			dispose();
		});

		// When the selector reports content as chosen, it is taken at once, just as if OK were
		// pressed.
		selector.addChangeListener(evt -> {
			if (selector.isContentChosen()) {
				selectedCustomRelation = selector.getSingleSelectedContent().orElse(null);
				dispose();
				selectedCallback.run();
			} else {
				btnOk.setEnabled(selector.isContentSelected());
			}
		});

		// Ten pixels of bottom inset, and a fixed zero gap between the selector row and the button
		// row.
		setLayout(new MigLayout("inset 0 0 10 0", "[]", "[]0![]"));
		add(selector.getSelectorUI(), "grow, wrap");
		add(btnOk, "gapbefore push, split 2");
		add(btnCancel, "gapx 0 10");

		pack();
	}

	@Override
	protected void setSize(boolean reposition) {
	}

	public MTList getSelectedCustomRelation() {
		return selectedCustomRelation;
	}

}
