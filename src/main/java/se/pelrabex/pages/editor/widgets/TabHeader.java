/*
 * Serves as the custom tab component of a JTabbedPane, so it must be set with setTabComponentAt
 * before getTabDto can find its tab. Renaming swaps the label for a text field. Enter or focus
 * loss keeps the new title and Escape drops it, and only a kept title reaches the TabDto. Remove
 * asks for confirmation and then passes the tab's TabDto to removeTab.
 */
package se.pelrabex.pages.editor.widgets;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.dto.layout.TabDto;
import se.pelrabex.pages.editor.TabLayout;
import se.pelrabex.pages.helpers.UIHelper;

/**
 * The header of one info-panel tab: its title, renamed in place for the locale by a double
 * click, and a remove button when the tab may be removed. The tab's TabDto is found through the
 * tabbed pane, from the TabLayout this header belongs to.
 */
public class TabHeader extends JPanel {

    private final JLabel lblTitle;
    /**
     * The field is hidden except while renaming, and hidemode 3 frees its space while hidden.
     */
    private final JTextField txtTitle = new JTextField(10);
    private final JTabbedPane tabbedPane;
    private final RestLocale locale;

    /**
     * With editing true, the header is in rename mode as soon as it is built. Without removable,
     * no remove button is added.
     */
    public TabHeader(String title, Icon icon, String toolTip, boolean removable, boolean editing,
            Function<TabDto, CompletableFuture<Void>> removeTab, JTabbedPane tabbedPane, RestLocale locale) {
        this.tabbedPane = tabbedPane;
        this.locale = locale;
        this.lblTitle = new JLabel(title, icon, JLabel.LEADING);
        lblTitle.setToolTipText(toolTip);
        setOpaque(false);
        setLayout(new MigLayout("insets 0, gap 4"));
        add(lblTitle);
        add(txtTitle, "hidemode 3");
        txtTitle.setVisible(false);
        if (removable) {
            final JButton btnRemove = UIHelper.getIconButton("icon:o16/delete.png", null);
            btnRemove.setName("removeTab");
            // The TabDto is looked up when removal is confirmed, so the tab's current index is
            // used even after a drag has moved the tab.
            btnRemove.addActionListener(e -> UIHelper.deleteConfirmationPopup(btnRemove, lblTitle.getText(),
                    UIHelper.getPagesProfileEditor(this), () -> removeTab.apply(getTabDto())));
            add(btnRemove);
        }

        // Presses and releases go on to the tabbed pane, so that a click selects the tab and a
        // drag moves it; a double click starts renaming.
        lblTitle.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                forward(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                forward(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click does not start renaming while the tabbed pane is disabled.
                if (e.getClickCount() == 2 && tabbedPane.isEnabled()) {
                    startEditing();
                }
            }
        });
        txtTitle.addActionListener(e -> stopEditing(true));
        // Escape is bound only while the field has focus.
        txtTitle.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        txtTitle.getActionMap().put("cancel", new AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                stopEditing(false);
            }
        });
        txtTitle.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Clicking elsewhere keeps the typed title, as Enter does.
                stopEditing(true);
            }
        });
        if (editing) {
            startEditing();
        }
    }

    private void forward(MouseEvent e) {
        // convertMouseEvent moves the event's point from label to tabbed-pane coordinates, so the
        // pane acts on the tab under the pointer.
        tabbedPane.dispatchEvent(SwingUtilities.convertMouseEvent(lblTitle, e, tabbedPane));
    }

    private TabDto getTabDto() {
        // indexOfTabComponent gives -1 when this header is not a tab component, and getComponentAt
        // then throws. The component at that index must be a TabLayout.
        return ((TabLayout) tabbedPane.getComponentAt(tabbedPane.indexOfTabComponent(this))).getTabDto();
    }

    private void startEditing() {
        // The field starts with the current title fully selected, so typing replaces it.
        txtTitle.setText(lblTitle.getText());
        lblTitle.setVisible(false);
        txtTitle.setVisible(true);
        // revalidate makes MigLayout give the label's space to the field.
        revalidate();
        txtTitle.selectAll();
        txtTitle.requestFocusInWindow();
    }

    /** Keeps a new non-blank title in the tab's TabDto for the locale. */
    private void stopEditing(boolean keep) {
        // This guard makes repeated calls harmless. Enter hides the field, and the focus loss that
        // may follow calls stopEditing again to no effect.
        if (!txtTitle.isVisible()) {
            return;
        }
        // Input of only spaces trims to empty and leaves the old title in place.
        final String title = txtTitle.getText().trim();
        if (keep && !title.isEmpty()) {
            getTabDto().setTitle(locale, title);
            lblTitle.setText(title);
        }
        txtTitle.setVisible(false);
        lblTitle.setVisible(true);
        revalidate();
    }
}
