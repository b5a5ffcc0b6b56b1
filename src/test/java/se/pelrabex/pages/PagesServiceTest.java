/*
 * Publishes the sample repository with the launcher into a JUnit temp folder and checks the site
 * written there: the JSON-P model files, their titles and attribute values, the layout's start
 * model, the banner image and three sprite sheets. It also checks that a second publish leaves a
 * single content folder and that a profile without a start model writes nothing. Content folders
 * are found by their "pages-" name prefix.
 */
package se.pelrabex.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.standin.Launcher;
import se.pelrabex.standin.Repository;

class PagesServiceTest {

    /**
     * The path is resolved against the working directory when the tests run.
     */
    static final Path SAMPLE_PROFILE = Paths.get("target/sample-profile.zip");

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards.
     */
    @TempDir
    Path site;

    static List<Path> pagesFolders(Path site) throws IOException {
        try (Stream<Path> entries = Files.list(site)) {
            // Only direct children are listed. Try-with-resources closes the stream, which holds
            // an open directory handle.
            return entries.filter(p -> p.getFileName().toString().startsWith("pages-")).collect(Collectors.toList());
        }
    }

    @Test
    void publishingTheSampleWritesTheSite() throws IOException {
        new Launcher(Repository.loadSample()).publish(SAMPLE_PROFILE, site);

        assertTrue(Files.readString(site.resolve("index.html")).contains("pages-"));
        // get(0) throws IndexOutOfBoundsException and fails the test when no content folder was
        // written.
        Path content = pagesFolders(site).get(0);
        Path json = content.resolve("assets/json");
        String model = Files.readString(json.resolve("models/order-to-cash.js"));
        assertTrue(model.startsWith("ng_jsonp_callback_handler("));
        assertTrue(model.contains("Order till betalning"), "Swedish title");
        assertTrue(model.contains("\"contents\":{\"en_GB\":\"1 day\",\"sv_SE\":\"1 dag\"}"), "an object's attribute values");
        assertTrue(Files.readString(json.resolve("models/handle-order.js")).contains("Hantera order"));
        for (String file : List.of("layout.js", "models-index.js", "model-tree.js", "translations.js")) {
            assertTrue(Files.size(json.resolve(file)) > 0, file);
        }
        assertTrue(Files.readString(json.resolve("layout.js")).contains("\"startModel\":\"order-to-cash\""));
        assertTrue(Files.exists(content.resolve("assets/images/banner.png")));
        try (Stream<Path> files = Files.list(content)) {
            // Exactly three files must match: one sprite sheet for each size 24, 48 and 72, with
            // some text between the size and ".png".
            assertEquals(3, files.filter(p -> p.getFileName().toString().matches("sprites(24|48|72)\\..*\\.png")).count());
        }
    }

    @Test
    void aSecondPublishReplacesTheFirst() throws Exception {
        Launcher launcher = new Launcher(Repository.loadSample());
        launcher.publish(SAMPLE_PROFILE, site);
        Path first = pagesFolders(site).get(0);
        // the folder name holds the time to the second
        Thread.sleep(1100);
        launcher.publish(SAMPLE_PROFILE, site);

        List<Path> folders = pagesFolders(site);
        assertEquals(1, folders.size());
        // One folder remains and it is not the first one, so a publish replaces the earlier output
        // rather than adding to it.
        assertFalse(folders.contains(first));
    }

    @Test
    void aProfileWithoutAReadableStartModelEndsWithoutASite() throws IOException {
        // a missing zip gives the default profile, which names no start model
        boolean published = new Launcher(Repository.loadSample()).publish(site.resolve("missing.zip"), site.resolve("out"));

        assertFalse(published, "the launcher's publish command ends with a non-zero status");
        // Nothing is created at the output path either.
        assertFalse(Files.exists(site.resolve("out")));
    }
}
