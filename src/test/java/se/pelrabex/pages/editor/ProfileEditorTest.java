/*
 * Covers the profile editor as a whole. Saving writes the renamed title, an accent colour and an
 * edited translation into the zip; the centre view shows a page loaded through the preview:
 * scheme; and Cancel or closing the window asks before changes are dropped. Swing work runs
 * through edt or later, while the JavaFX web engine is read on the JavaFX thread.
 */
package se.pelrabex.pages.editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.pages.editor.EditorDriver.button;
import static se.pelrabex.pages.editor.EditorDriver.edt;
import static se.pelrabex.pages.editor.EditorDriver.find;
import static se.pelrabex.pages.editor.EditorDriver.get;
import static se.pelrabex.pages.editor.EditorDriver.later;
import static se.pelrabex.pages.editor.EditorDriver.waitFor;
import static se.pelrabex.pages.editor.EditorDriver.waitWindow;
import static se.pelrabex.pages.editor.EditorDriver.window;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

import se.pelrabex.mt.ui.colors.UIColorPickerButton;

class ProfileEditorTest {

    @TempDir
    Path dir;

    @Test
    void savingWritesTheNameAThemeColourAndATranslationIntoTheZip() throws Exception {
        // the sample profile plus an info.xml, which a save rewrites with the profile's name
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Paths.get("target/sample-profile.zip")));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(dir.resolve("profile.zip")))) {
            // Only the sample zip's first entry is copied, under the name layout.json; info.xml is
            // added with an old title that the save must replace.
            in.getNextEntry();
            out.putNextEntry(new ZipEntry("layout.json"));
            in.transferTo(out);
            out.putNextEntry(new ZipEntry("info.xml"));
            out.write("<info><title>old</title></info>".getBytes());
        }
        EditorDriver driver = new EditorDriver(dir);
        RightBar rightBar = get(driver.editor, "rightBar");
        edt(() -> {
            // The first text field and the first colour picker found in the right bar are used as
            // the profile name and the accent colour.
            find(rightBar, JTextField.class, f -> true).setText("Renamed profile");
            find(rightBar, UIColorPickerButton.class, b -> true).setColor(new Color(0x12, 0x34, 0x56));
            return null;
        });
        // Queued with later because the AdvancedSettings window it opens is awaited next.
        later(() -> ((javax.swing.AbstractButton) get(rightBar, "btnAdvanceSettings")).doClick());
        AdvancedSettings settings = waitWindow(AdvancedSettings.class);
        edt(() -> {
            button(settings, "Translations").doClick();
            // Only a showing JTable is taken after switching to Translations, and the English
            // column is found by its header.
            JTable table = find(settings, JTable.class, t -> t.isShowing());
            int english = table.getColumnModel().getColumnIndex("English");
            for (int row = 0; row < table.getRowCount(); row++) {
                // Column 0 holds the translation key, and each row keyed loading gets the English
                // text.
                if ("loading".equals(table.getValueAt(row, 0))) {
                    table.setValueAt("Please wait", row, english);
                }
            }
            button(settings, "Save").doClick();
            return null;
        });

        // Saves through the driver, after which the zip's entries are read directly.
        driver.save();

        JsonNode layout = new ObjectMapper().readTree(driver.entry("layout.json"));
        assertEquals("#123456", layout.get("theme").get("accentColor").asText());
        JsonNode translations = new ObjectMapper().readTree(driver.entry("translations.json"));
        assertEquals("Please wait", translations.get("loading").get("en_GB").asText());
        assertTrue(driver.entry("info.xml").contains("<title>Renamed profile</title>"));
    }

    @Test
    void theEditorShowsAGeneratedPreviewServedThroughThePreviewScheme() throws Exception {
        EditorDriver driver = new EditorDriver(dir);
        WebEngine engine = get(get(driver.editor, "centerContainer"), "webEngine");

        // A WebEngine may only be used on the JavaFX thread, so the check runs there through
        // Platform.runLater and the future carries the answer back. It gives null until the
        // location uses the preview: scheme, which lets waitFor try again.
        String title = waitFor(() -> {
            CompletableFuture<String> shown = new CompletableFuture<>();
            Platform.runLater(() -> shown.complete(engine.getLocation().startsWith("preview:") ? engine.getTitle() : null));
            return shown.get();
        });
        assertEquals("Order to cash", title, "the start model's page");
        // Closes the editor without saving, so the test leaves no editor open.
        driver.cancel();
    }

    @Test
    void cancelAndClosingAskBeforeDroppingChanges() throws Exception {
        EditorDriver driver = new EditorDriver(dir);
        // The zip's bytes before any change, compared with the zip after the editor closes.
        byte[] before = Files.readAllBytes(driver.zip);
        edt(() -> {
            find(get(driver.editor, "rightBar"), JTextField.class, f -> true).setText("Changed");
            return null;
        });

        later(() -> button(driver.editor, "Cancel").doClick());
        // Cancel in the prompt only closes the prompt, so the editor must still be showing.
        answer("Cancel");
        assertTrue(edt(driver.editor::isShowing), "cancelling the prompt keeps the editor open");
        // A WINDOW_CLOSING event stands for the window's close button and brings up the same
        // prompt.
        later(() -> driver.editor.dispatchEvent(new WindowEvent(driver.editor, WindowEvent.WINDOW_CLOSING)));
        answer("Don't save");

        assertTrue(driver.closed(30000));
        // Don't save leaves the zip byte for byte as it was.
        assertArrayEquals(before, Files.readAllBytes(driver.zip));
    }

    /** Waits for the save-changes prompt and presses one of its buttons. */
    private static void answer(String choice) throws Exception {
        // The prompt is matched as a JDialog titled Save changes, and the wait after the click
        // ends only once it is hidden.
        Window prompt = waitFor(() -> window(w -> w instanceof JDialog d && "Save changes".equals(d.getTitle())).orElse(null));
        edt(() -> {
            button(prompt, choice).doClick();
            return null;
        });
        waitFor(() -> edt(() -> !prompt.isShowing()));
    }
}
