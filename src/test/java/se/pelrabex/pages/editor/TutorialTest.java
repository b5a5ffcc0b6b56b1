/*
 * Walks through the editor's tutorial. A copy of the sample profile with showTutorial switched on
 * is opened, the entry overlay's Start tour begins the steps, and each step's bubble is read and
 * moved on until Done. The first step is also painted to an image to check that the highlighted
 * area is left uncovered, and a final save must write showTutorial as false.
 */
package se.pelrabex.pages.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.pages.editor.EditorDriver.button;
import static se.pelrabex.pages.editor.EditorDriver.edt;
import static se.pelrabex.pages.editor.EditorDriver.find;
import static se.pelrabex.pages.editor.EditorDriver.get;
import static se.pelrabex.pages.editor.EditorDriver.later;
import static se.pelrabex.pages.editor.EditorDriver.waitFor;
import static se.pelrabex.pages.editor.EditorDriver.waitWindow;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

import se.pelrabex.pages.editor.tutorial.TutorialEntryOverlay;
import se.pelrabex.pages.editor.tutorial.TutorialStepOverlay;
import se.pelrabex.pages.editor.tutorial.UITutorialBubble;
import se.pelrabex.standin.Launcher;
import se.pelrabex.standin.Repository;

class TutorialTest {

    @TempDir
    Path dir;

    static void release(Component c) {
        // Sends only a release, at (2, 2) with time 0; the test uses it on the tutorial's buttons
        // and panels.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void theTutorialStepsThroughItsBubblesOnceAndIsNotShownAgain() throws Exception {
        // the sample profile with showTutorial set; EditorDriver waits for a hidden glass pane, so the editor is opened here
        Path zip = dir.resolve("profile.zip");
        try (ZipFile sample = new ZipFile("target/sample-profile.zip"); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (ZipEntry entry : Collections.list(sample.entries())) {
                // Each entry is read as UTF-8 text and written back with the flag replaced; the
                // match depends on the exact spacing of "showTutorial" : false.
                String data = new String(sample.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data.replace("\"showTutorial\" : false", "\"showTutorial\" : true").getBytes(StandardCharsets.UTF_8));
            }
        }
        Launcher launcher = new Launcher(Repository.loadSample());
        // The editor is started on its own thread so this thread can wait for its window and drive
        // it; a failure there is rethrown as IllegalStateException on that thread.
        new Thread(() -> {
            try {
                launcher.edit(zip);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }).start();
        PagesProfileEditor editor = waitWindow(PagesProfileEditor.class);
        // Polls until the glass pane is a visible TutorialEntryOverlay.
        TutorialEntryOverlay intro = waitFor(() -> edt(() -> editor.getGlassPane() instanceof TutorialEntryOverlay o && o.isVisible() ? o : null));
        edt(() -> {
            release(find(intro, JButton.class, b -> "Start tour".equals(b.getText())));
            return null;
        });

        // with two included languages there are eight steps; next moves on until done
        List<String> steps = new ArrayList<>();
        while (true) {
            // Each pass reads the current bubble and checks that the glass pane is now a
            // TutorialStepOverlay.
            UITutorialBubble bubble = edt(() -> find(editor.getGlassPane(), UITutorialBubble.class, b -> true));
            assertEquals(TutorialStepOverlay.class, edt(() -> editor.getGlassPane().getClass()));
            // The label starting with Step gives the progress text, such as Step 1 of 8.
            steps.add(edt(() -> find(bubble, JLabel.class, l -> l.getText() != null && l.getText().startsWith("Step")).getText()));
            if (steps.size() == 1) {
                // the step's component (the right bar) is left clear of the grey cover
                int[] alpha = edt(() -> {
                    TutorialStepOverlay overlay = (TutorialStepOverlay) editor.getGlassPane();
                    // highlighted is read by field name, and its first rectangle is the area of
                    // the current step.
                    Rectangle spot = ((List<Rectangle>) get(overlay, "highlighted")).get(0);
                    BufferedImage image = new BufferedImage(overlay.getWidth(), overlay.getHeight(), BufferedImage.TYPE_INT_ARGB);
                    overlay.paint(image.getGraphics());
                    // Shifting right by 24 keeps only the alpha byte of an ARGB pixel. The corner
                    // must be covered (alpha above 0) and the centre of the highlight must be
                    // clear (alpha 0).
                    return new int[] {image.getRGB(0, 0) >>> 24, image.getRGB((int) spot.getCenterX(), (int) spot.getCenterY()) >>> 24};
                });
                assertTrue(alpha[0] > 0);
                assertEquals(0, alpha[1]);
            }
            // After the eighth step, the first child of the Done panel is released instead of
            // Next's, and the loop ends.
            boolean last = steps.size() == 8;
            edt(() -> {
                release(((JPanel) get(bubble, last ? "pnlDone" : "pnlNext")).getComponent(0));
                return null;
            });
            if (last) {
                break;
            }
        }
        assertEquals("Step 1 of 8", steps.get(0));
        assertEquals("Step 8 of 8", steps.get(7));
        // Done hides the glass pane.
        assertFalse(edt(() -> editor.getGlassPane().isVisible()));

        byte[] before = Files.readAllBytes(zip);
        later(() -> button(editor, "Save").doClick());
        // Waits for the zip's bytes to change; the short sleep after it gives the write time to
        // finish before the zip is opened.
        waitFor(() -> !Arrays.equals(before, Files.readAllBytes(zip)));
        Thread.sleep(200);
        try (ZipFile saved = new ZipFile(zip.toFile())) {
            // Finishing the tour leaves showTutorial false in the saved layout.json.
            assertFalse(new ObjectMapper().readTree(saved.getInputStream(saved.getEntry("layout.json"))).get("showTutorial").asBoolean());
        }
    }
}
