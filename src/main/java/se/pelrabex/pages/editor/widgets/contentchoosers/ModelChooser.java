/*
 * Shows an undecorated popup where the user picks one model header from a selector created with a
 * null first argument. There are two ways to choose: pressing OK, or a change event for which the
 * selector reports content as chosen. Both store the header in selectedModel, dispose the dialog
 * and then run selectedCallback. Cancel stores null and runs nothing. Focus loss closes the dialog
 * only while disposable is true.
 */
package se.pelrabex.pages.editor.widgets.contentchoosers;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.helpers.UIHelper;

public class ModelChooser extends UIDialog {

	private static final int BUTTON_SIZE = 25;

	private final SingleSelector<MTModelHeader> selector;
	private final LanguageDto language;
	private MTModelHeader selectedModel;
	/**
	 * Shared by the two window listeners: the mouse listener writes it on each exit and the focus
	 * listener reads it.
	 */
	private boolean disposable = true;

	public ModelChooser(final JDialog parent, final ContentSelectorFactory contentSelectorFactory,
			final Runnable selectedCallback, LanguageDto language) {
		super(parent, false);

		this.language = language;
		setUndecorated(true);
		getRootPane().setWindowDecorationStyle(JRootPane.NONE);


		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				// Stay open on focus loss while the pointer is still over one of the dialog's own components
				final var child = SwingUtilities.getDeepestComponentAt(e.getComponent(), e.getX(), e.getY());
				if (child != null && SwingUtilities.isDescendingFrom(child, e.getComponent())) {
					disposable = false;
				} else {
					disposable = true;
				}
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

		selector = contentSelectorFactory.createSingleModelSelector(null, false, language.toMTLanguage());

		var btnOk = UIHelper.getIconButton(UIDialog.class.getResource("/icons/small/check-smaller.png").toString(), null);
		var btnCancel = UIHelper.getIconButton(UIDialog.class.getResource("/icons/tiny/cancel.png").toString(), null);

		// Only Cancel is forced to 25 by 25 pixels; OK keeps the size UIHelper gives it.
		btnCancel.setPreferredSize(new Dimension(BUTTON_SIZE, BUTTON_SIZE));

		btnOk.addActionListener(e -> {
			selectedModel = selector.getSingleSelectedContent().orElse(null);
			dispose();
			selectedCallback.run();
		});

		// After Cancel, getSelectedModel returns null even if an earlier OK had stored a model.
		btnCancel.addActionListener(e -> {
			selectedModel = null;
			dispose();
		});

		selector.addChangeListener(evt -> {
			if (selector.isContentChosen()) {
				selectedModel = selector.getSingleSelectedContent().orElse(null);
				dispose();
				selectedCallback.run();
			} else {
				// Keeps OK enabled only while the selector has a selection.
				btnOk.setEnabled(selector.isContentSelected());
			}
		});

		setLayout(new MigLayout("inset 0 0 10 0", "[]", "[]0![]"));
		add(selector.getSelectorUI(), "grow, wrap");
		add(btnOk, "gapbefore push, split 2");
		add(btnCancel, "gapx 0 10");

		pack();
	}

	/**
	 * Empty override: calling setSize(boolean) on this dialog does nothing, so the size is the one
	 * pack() set.
	 */
	@Override
	protected void setSize(boolean reposition) {
	}

	public MTModelHeader getSelectedModel() {
		return selectedModel;
	}

}
