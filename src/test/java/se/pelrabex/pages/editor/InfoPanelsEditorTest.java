/*
 * Drives the profile editor's centre view through its info panels. A mouse move over the button
 * overlay reveals an area's buttons, confirmation popups are answered with OK, and a model-layout
 * tab is added, renamed and removed. The result is checked twice: first in layout.json read back
 * from the saved zip, then in layout.js of a published site. The static helpers here (click,
 * confirm, save, publish, center, hoverAndClick) are also used by the other editor tests, so
 * changing them changes those tests too.
 */
package se.pelrabex.pages.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.pages.editor.EditorDriver.button;
import static se.pelrabex.pages.editor.EditorDriver.edt;
import static se.pelrabex.pages.editor.EditorDriver.find;
import static se.pelrabex.pages.editor.EditorDriver.get;
import static se.pelrabex.pages.editor.EditorDriver.later;
import static se.pelrabex.pages.editor.EditorDriver.waitFor;
import static se.pelrabex.pages.editor.EditorDriver.window;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import se.pelrabex.mt.ui.dialog.UIPopup;

import se.pelrabex.pages.editor.widgets.TabHeader;

class InfoPanelsEditorTest {

    @TempDir
    Path dir;

    /**
     * Sends press, release and click, in that order, at the component's centre, with count as the
     * click count (2 for a double click); the events are dispatched directly, and callers run it
     * inside edt.
     */
    static void click(Component c, int count) {
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
            c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, c.getWidth() / 2, c.getHeight() / 2, count, false, MouseEvent.BUTTON1));
        }
    }

    /** Confirms the shown confirmation popup (a UIPopup with OK and Cancel). */
    static void confirm() throws Exception {
        // The popup is matched by type only, so the first UIPopup window found is taken; its OK
        // button is found by the look and feel's OK text.
        Window popup = waitFor(() -> window(UIPopup.class::isInstance).orElse(null));
        edt(() -> {
            button(popup, UIManager.getString("OptionPane.okButtonText")).doClick();
            return null;
        });
    }

    /** Saves through the editor's Save button and returns the saved layout.json. */
    static JsonNode save(EditorDriver run) throws Exception {
        run.save();
        // the zip may still be being written
        return waitFor(() -> {
            try {
                // A new reader is made on each try; a partly written zip gives an IOException and
                // returns null, so waitFor tries again.
                return new ObjectMapper().readTree(run.entry("layout.json"));
            } catch (java.io.IOException ex) {
                return null;
            }
        });
    }

    /** Publishes the saved zip and returns the published layout.js. */
    static String publish(EditorDriver run, Path site) throws Exception {
        run.launcher.publish(run.zip, site);
        try (Stream<Path> folders = Files.list(site)) {
            // Takes the first folder in the site whose name starts with pages-; orElseThrow fails
            // the test if publishing made none.
            Path content = folders.filter(p -> p.getFileName().toString().startsWith("pages-")).findFirst().orElseThrow();
            return Files.readString(content.resolve("assets/json/layout.js"));
        }
    }

    static CenterContainer center(EditorDriver run) {
        return get(run.editor, "centerContainer");
    }

    /** Moves the mouse over a hover area, then clicks one of its buttons once it shows. */
    /** Clicks the panel editor's model button once loading has enabled it, as a user can only then. */
    static void showModelLayout(InfoPanelEditor panel) throws Exception {
        // The private button is reached by field name through get, and it is clicked only after it
        // is enabled.
        AbstractButton model = get(panel, "tbtnModel");
        waitFor(() -> edt(model::isEnabled));
        edt(() -> {
            model.doClick();
            return null;
        });
    }

    /**
     * A MOUSE_MOVED at the centre of the area's bounds, given in the overlay's coordinates, makes
     * the overlay show that area's buttons. The button is clicked with later once it shows, so
     * that a modal confirmation it opens cannot hold up the test thread.
     */
    static void hoverAndClick(CenterContainer center, String area, String button) throws Exception {
        Component overlay = get(center, "pnlButtonOverlay");
        Component pnlArea = get(center, area);
        edt(() -> {
            overlay.dispatchEvent(new MouseEvent(overlay, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0,
                    pnlArea.getX() + pnlArea.getWidth() / 2, pnlArea.getY() + pnlArea.getHeight() / 2, 0, false));
            return null;
        });
        JButton b = get(center, button);
        waitFor(() -> edt(b::isShowing));
        later(b::doClick);
    }

    @Test
    void panelsAndTabsAreAddedRenamedAndRemoved() throws Exception {
        EditorDriver run = new EditorDriver(dir);
        // The bottom and right panels are removed, each confirmed, and the right one is then added
        // back; the later count check shows it starts with one model tab.
        hoverAndClick(center(run), "pnlBottomPanelArea", "btnRemoveBottomPanel");
        confirm();
        hoverAndClick(center(run), "pnlRightPanelArea", "btnRemoveRightPanel");
        confirm();
        hoverAndClick(center(run), "pnlRightPanelArea", "btnAddRightPanel");

        InfoPanelEditor right = get(center(run), "rightPanelEditor");
        ModelObjectLayout models = get(right, "modelLayout");
        JTabbedPane tabs = get(models, "tabbedPane");
        showModelLayout(right);
        edt(() -> {
            // Adds a second tab. Its header at index 1 is double-clicked to show the title field,
            // and posting an action event commits Roles.
            click(get(models, "dtcAddTab"), 1);
            TabHeader added = (TabHeader) tabs.getTabComponentAt(1);
            click(find(added, JLabel.class, l -> true), 2);
            JTextField title = find(added, JTextField.class, JTextField::isVisible);
            title.setText("Roles");
            title.postActionEvent();
            return null;
        });
        // The first button in tab 0's header removes that tab; it is queued with later because
        // confirm must answer the popup it opens.
        later(() -> find(tabs.getTabComponentAt(0), JButton.class, b -> true).doClick());
        confirm();
        waitFor(() -> edt(() -> tabs.getTabCount() == 1));

        JsonNode panels = save(run).get("panels");
        // A removed panel is saved as JSON null, not left out.
        assertTrue(panels.get("bottom").isNull());
        JsonNode modelTabs = panels.get("right").get("model").get(0).get("tabs");
        assertEquals(1, modelTabs.size());
        // The rename set only the en_GB title, so sv_SE keeps the default New tab.
        assertEquals("Roles", modelTabs.get(0).get("titles").get("en_GB").asText());
        assertEquals("New tab", modelTabs.get(0).get("titles").get("sv_SE").asText());

        String published = publish(run, dir.resolve("site"));
        // The whole published text is passed as the failure message, so a mismatch prints
        // layout.js.
        assertTrue(published.contains("\"bottom\":null"), published);
        assertTrue(published.contains("\"Roles\""));
    }
}
