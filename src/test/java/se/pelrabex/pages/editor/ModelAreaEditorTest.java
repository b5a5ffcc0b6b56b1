/*
 * Edits the model area in its own ModelAreaEditor window, opened from the model area's hover
 * button, and checks modelAreaSettingsDto in the saved layout.json. One test picks a breakdown
 * icon and switches on the popup, adding a tab to it. The other starts from an empty popupSettings
 * array and saves without changes.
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
import static se.pelrabex.pages.editor.EditorDriver.waitWindow;
import static se.pelrabex.pages.editor.InfoPanelsEditorTest.center;
import static se.pelrabex.pages.editor.InfoPanelsEditorTest.click;
import static se.pelrabex.pages.editor.InfoPanelsEditorTest.hoverAndClick;
import static se.pelrabex.pages.editor.InfoPanelsEditorTest.save;

import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.mt.ui.images.UIImageChooser;
import se.pelrabex.pages.publish.TestProfiles;

class ModelAreaEditorTest {

    @TempDir
    Path dir;

    @Test
    void modelAreaIconsAndThePopupTabAreSaved() throws Exception {
        EditorDriver run = new EditorDriver(dir);
        hoverAndClick(center(run), "pnlModelArea", "btnEditModel");
        ModelAreaEditor editor = waitWindow(ModelAreaEditor.class);

        // the breakdown icon is the second of the repository's breakdown images
        ModelAreaSettingsLayout settings = get(editor, "settingsLayout");
        // The click is queued with later so the test thread is free to wait for the image chooser
        // it opens.
        later(((JButton) get(settings, "btnBreakdownIcons"))::doClick);
        UIImageChooser chooser = waitWindow(UIImageChooser.class);
        edt(() -> {
            JList<?> images = find(chooser, JList.class, l -> true);
            // The sample repository offers three breakdown images; index 1 picks the second, whose
            // key the save check expects.
            assertEquals(3, images.getModel().getSize());
            images.setSelectedIndex(1);
            button(chooser, UIManager.getString("OptionPane.okButtonText")).doClick();
            return null;
        });

        // the popup is switched on and gets a second tab
        ModelObjectLayout popup = get(editor, "modelObjectLayout");
        JTabbedPane tabs = get(popup, "tabbedPane");
        // The tab count before the change is read on the event thread and serves as the base for
        // the later checks.
        int before = edt(tabs::getTabCount);
        edt(() -> {
            ((OnOffButton) get(editor, "oobShowPopup")).doClick();
            return null;
        });
        // the add-tab label answers once the popup's containers have loaded
        waitFor(() -> edt(() -> ((java.awt.Component) get(popup, "dtcAddTab")).isEnabled()));
        edt(() -> {
            // A single click on the add label, so the wait that follows expects exactly before + 1
            // tabs.
            click(get(popup, "dtcAddTab"), 1);
            return null;
        });
        waitFor(() -> edt(() -> tabs.getTabCount() == before + 1));
        edt(() -> {
            // The window's own Save is pressed before the profile is saved through the shared
            // helper.
            button(editor, "Save").doClick();
            return null;
        });

        JsonNode area = save(run).get("modelAreaSettingsDto");
        assertEquals("icon:o16/nav_right.png", area.get("breakdownIcons").asText());
        assertTrue(area.get("showPopup").asBoolean());
        // The first popup container keeps the added tab, so it has before + 1 tabs.
        assertEquals(before + 1, area.get("popupSettings").get(0).get("tabs").size());
    }

    @Test
    void aProfileWithoutPopupContainersOpensWithADefaultOne() throws Exception {
        // The layout's popupSettings is replaced by an empty array before the editor opens.
        TestProfiles.profile(dir, "profile", layout -> ((ObjectNode) layout.get("modelAreaSettingsDto")).putArray("popupSettings"));
        EditorDriver run = new EditorDriver(dir);
        hoverAndClick(center(run), "pnlModelArea", "btnEditModel");
        ModelAreaEditor editor = waitWindow(ModelAreaEditor.class);
        edt(() -> {
            button(editor, "Save").doClick();
            return null;
        });

        JsonNode popupSettings = save(run).get("modelAreaSettingsDto").get("popupSettings");
        assertEquals(1, popupSettings.size());
        // The container created on opening has no query, which is saved as JSON null; the message
        // names it.
        assertTrue(popupSettings.get(0).get("serializedQuery").isNull(), "the default container");
    }
}
