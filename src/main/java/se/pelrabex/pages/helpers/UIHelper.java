/*
 * Static Swing helpers for the pages editor. They build icon buttons, help-tooltip labels and a
 * round button wrapped in a panel, and they open an image chooser and a delete confirmation popup.
 * Other helpers find the enclosing UIDialog, pick an icon for a relation from its action object,
 * and show a spinner on a button until a future completes. Two pieces of class-wide state are
 * shared by every caller: the translation bundle and the cached editor dialog, which is reused
 * while it stays valid.
 */
package se.pelrabex.pages.helpers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIHelpIcon;
import se.pelrabex.mt.ui.icons.UILoadIcon;
import se.pelrabex.mt.ui.images.UIImageChooser;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.pages.dto.layout.CustomLayoutable;
import se.pelrabex.pages.editor.widgets.RoundButtonUI;

public class UIHelper {

    /**
     * Loaded once when the class initialises. If the bundle cannot be found, ResourceBundle throws
     * and the class fails to initialise.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

    /**
     * Adds the layoutable to the list and to the combo box unless the list already holds it, so a
     * newly built default is kept and saved. Returns the layoutable.
     */
    public static <T extends CustomLayoutable> T addIfMissing(T layoutable, List<T> layoutables, JComboBox<CustomLayoutable> comboBox) {
        // The check uses the list's contains, which compares with equals. An equal but distinct
        // instance already in the list blocks the add, and the argument, not the stored element,
        // is still returned.
        if (!layoutables.contains(layoutable)) {
            layoutables.add(layoutable);
            comboBox.addItem(layoutable);
        }
        return layoutable;
    }

    /**
     * Uses a fixed question-mark icon path. The overload below takes the icon path from the
     * caller.
     */
    public static JLabel getHelpTooltipLabel(String tooltip) {
        return new UIHelpIcon(tooltip, "icon:t16/question.png");
    }

    public static JLabel getHelpTooltipLabel(String tooltip, String iconURL) {
        return new UIHelpIcon(tooltip, iconURL);
    }

    /**
     * The icon string is resolved through URLS.createURL, so scheme-style paths such as "icon:..."
     * work here. A null background keeps the look-and-feel default.
     */
    public static JButton getIconButton(String icon, Color backgroundColor) {
        JButton button = new JButton(new HiDpiIcon(URLS.createURL(icon)));
        button.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
        button.setMargin(new Insets(4, 4, 4, 4));
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setOpaque(false);
        if (backgroundColor != null) {
            button.setBackground(backgroundColor);
        }
        return button;
    }

    /**
     * Unlike getIconButton, the icon must be an absolute URL string that java.net.URL can parse. A
     * malformed one is rethrown unchecked, wrapped in a RuntimeException.
     */
    public static JToggleButton getIconToggleButton(String icon, Color backgroundColor) {
        JToggleButton button;
        try {
            button = new JToggleButton(new ImageIcon(new URL(icon)));
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        button.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
        button.setMargin(new Insets(4, 4, 4, 4));
        // setSize sets the current size, not the preferred size, so a layout manager may still
        // resize the button.
        button.setSize(new Dimension(32, 32));
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setOpaque(false);
        if (backgroundColor != null) {
            button.setBackground(backgroundColor);
        }
        return button;
    }

    public static JPanel getRoundButtonInContainer(HiDpiIcon icon, Color backgroundColor, Color hoverColor, Callable<Void> callback) {
        // Zero insets let the panel hug the button, and the panel takes the button's background
        // colour.
        JPanel container = new JPanel(new MigLayout("inset 0 0 0 0"));
        container.setBackground(backgroundColor);
        RoundButtonUI roundButtonUI = new RoundButtonUI(icon, backgroundColor, hoverColor, callback);

        container.add(roundButtonUI);

        return container;
    }

    /**
     * Opens a 48-pixel image chooser with no extra tags. It is positioned at the invoker's
     * horizontal centre and bottom edge.
     */
    public static void selectIcon(CachedStore store, Component invoker, UIImageChooser.ImageTag selectedTag, Consumer<URL> urlConsumer) {
        UIImageChooser chooser = new UIImageChooser(store.getRawRepository(), 48, null,
                selectedTag, new UIImageChooser.ImageTag[0]) {
            @Override
            protected void onConfirm() {
                // Only a confirm with a chosen image reaches urlConsumer. Cancel, hide and a
                // confirm without a URL do nothing.
                getImageURL().ifPresent(urlConsumer);
            }

            @Override
            protected void onCancel() {
            }

            @Override
            protected void onHide() {
            }
        };
        chooser.show(invoker, invoker.getWidth()/2, invoker.getHeight());
    }

    public static void deleteConfirmationPopup(Component component, String name,  UIDialog parentDialog, Runnable deleteCallback) {
        // The text is the translated prompt followed by the quoted name and a question mark. For
        // example, a name of Home gives the prompt, then a space, then "Home"?.
        JLabel lblConfirmation = new JLabel(
            BUNDLE.getString("PagesService.editor.labelDelete") + " \"" + name + "\"?"
        );
        UIPopup confirmationPopup = new UIPopup(parentDialog, true, true) {
            @Override
            protected void onConfirm() {
                // The delete runs only on confirm. Cancelling or hiding the popup leaves
                // everything unchanged.
                deleteCallback.run();
            }

            @Override
            protected void onCancel() {

            }

            @Override
            protected void onHide() {

            }
        };
        confirmationPopup.setLayout(new MigLayout("insets 0 0 0 0"));
        confirmationPopup.add(lblConfirmation);
        // Shown at the centre of the given component.
        confirmationPopup.show(component, component.getWidth()/2, component.getHeight()/2, true);
    }

    /**
     * Static cache shared by all callers, so every container gets the same dialog while it remains
     * valid.
     */
    private static UIDialog pagesProfileEditor = null;
    public static UIDialog getPagesProfileEditor(Container queryingContainer) {
        // The cache is refreshed when it is empty or when the cached dialog reports isValid false.
        // Otherwise the dialog is returned without looking at queryingContainer.
        if (pagesProfileEditor == null || !pagesProfileEditor.isValid()){
            Container container = queryingContainer;
            // Walks up the parents until a UIDialog is found. If no ancestor is one, the walk
            // reaches null and throws a NullPointerException.
            while (!(container instanceof UIDialog)) {
                container = container.getParent();
            }
            pagesProfileEditor = (UIDialog) container;
        }
        return pagesProfileEditor;
    }

    public static Icon getRelationIcon(MTList relation) {
        String type = relation.getActionObject();
        // Example: an action object of "s@selection@model" becomes "selection@model" and gets the
        // document icon, while "s@foo" gives "type-icon:symbol/24/foo".
        if (type.startsWith("s@")) {
            // remove the prefix
            type = type.substring(2);
        }

        // The comparison ignores case. Every other type falls through to a type-icon URL built
        // from the type text.
        if (type.equalsIgnoreCase("selection@model")) {
            return new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape.png"));
        }

        return new HiDpiIcon(URLS.createURL("type-icon:symbol/24/" + type));
    }

    public static void showLoadingUntil(CompletableFuture<Void> f, AbstractButton button) {
        // An already finished future leaves the button untouched.
        if (f.isDone()) {
             return;
        }

        UILoadIcon buttonTicker = new UILoadIcon();
        // The button is disabled first so it cannot be pressed again while the spinner runs. The
        // wider icon-text gap leaves room for the spinner.
        button.setEnabled(false);
        button.setIcon(new UIAnimatedIcon(buttonTicker));
        button.setIconTextGap(20);
        buttonTicker.start();
        // The button and spinner are updated on the event thread. A failure is rethrown on the
        // event thread, and the button then stays disabled with its spinner stopped.
        f.whenComplete((none, ex) -> SwingUtilities.invokeLater(() -> {
            buttonTicker.stop();
            if (ex != null) {
                throw new RuntimeException("Failed to load info panel", ex);
            }
            // The reset sets no icon and a gap of 0, not the icon and gap the button had before
            // the call.
            button.setEnabled(true);
            button.setIcon(null);
            button.setIconTextGap(0);
        }));
    }

}
