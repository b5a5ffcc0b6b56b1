/*
 * Shows an undecorated popup where the user picks one attribute type from a selector of one of
 * four kinds. OK, or a change event that reports content as chosen, stores the selection, disposes
 * the dialog and then runs selectedCallback, so the callback can read the value through
 * getSelectedAttribute. Cancel clears the value and closes without the callback. Losing window
 * focus also closes the dialog, unless the mouse listener has cleared the shared disposable flag.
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

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.helpers.UIHelper;

public class AttributeChooser extends UIDialog {

	private static final int BUTTON_SIZE = 25;

	/**
	 * The constructor's switch over this type has no default, so a new constant will not compile
	 * until it gets a case.
	 */
	public enum AttributeChooserType {
		MODEL_DESCRIPTION, OBJECT_DESCRIPTION, MODEL_FIELD, OBJECT_FIELD
	}

	private final SingleSelector<MTAttributeType> selector;
	private MTAttributeType selectedAttribute;
	/**
	 * Starts true, so the dialog closes on focus loss until a mouse exit is seen; each exit then
	 * sets it afresh.
	 */
	private boolean disposable = true;

	public AttributeChooser(final JDialog parent, final ContentSelectorFactory contentSelectorFactory,
			final Runnable selectedCallback, LanguageDto language, AttributeChooserType type) {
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

		// A null type makes this switch throw NullPointerException before any button exists.
		selector = switch (type) {
			case MODEL_DESCRIPTION -> contentSelectorFactory.createSingleModelDescriptionSelector(false,
					language.toMTLanguage());
			case OBJECT_DESCRIPTION -> contentSelectorFactory.createSingleObjectDescriptionSelector(false,
					language.toMTLanguage());
			case MODEL_FIELD -> contentSelectorFactory.createSingleModelFieldSelector(false, language.toMTLanguage());
			case OBJECT_FIELD -> contentSelectorFactory.createSingleObjectFieldSelector(false, language.toMTLanguage());
		};

		// requireNonNull makes construction fail at once with NullPointerException when an icon is
		// not on the classpath.
		var btnOk = UIHelper.getIconButton(Objects.requireNonNull(UIDialog.class.getResource("/icons/small/check-smaller.png")).toString(), null);
		var btnCancel = UIHelper.getIconButton(Objects.requireNonNull(UIDialog.class.getResource("/icons/tiny/cancel.png")).toString(), null);

		btnCancel.setPreferredSize(new Dimension(BUTTON_SIZE, BUTTON_SIZE));

		btnOk.addActionListener(e -> {
			// With nothing selected this stores null and the callback still runs, so callers must
			// handle a null from getSelectedAttribute.
			selectedAttribute = selector.getSingleSelectedContent().orElse(null);
			dispose();
			selectedCallback.run();
		});

		btnCancel.addActionListener(e -> {
			selectedAttribute = null;
			dispose();
		});

		selector.addChangeListener(evt -> {
			if (selector.isContentChosen()) {
				selectedAttribute = selector.getSingleSelectedContent().orElse(null);
				dispose();
				selectedCallback.run();
			} else {
				// Content that is only selected, not chosen, just enables OK; with no selection OK
				// is disabled.
				btnOk.setEnabled(selector.isContentSelected());
			}
		});

		setLayout(new MigLayout("inset 0 0 10 0", "[]", "[]0![]"));
		add(selector.getSelectorUI(), "grow, wrap");
		add(btnOk, "gapbefore push, split 2");
		add(btnCancel, "gapx 0 10");

		pack();
	}

	@Override
	protected void setSize(boolean reposition) {
	}

	public MTAttributeType getSelectedAttribute() {
		return selectedAttribute;
	}

}
