/*
 * Builds profile zips for the publish tests by reading the sample layout JSON, letting the test's
 * callback change it in place, and writing it as the only entry of <name>.zip. The other helpers
 * edit or read the layout tree, so they only take effect when called inside that callback, before
 * the zip is written.
 */
package se.pelrabex.pages.publish;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Profile zips for the publish tests: the sample profile's layout, changed by the test. */
public final class TestProfiles {

    static final ObjectMapper JSON = new ObjectMapper();

    private TestProfiles() {
    }

    public static Path profile(Path dir, String name, Consumer<ObjectNode> change) throws IOException {
        // The path is relative, so the tests must run with the project root as working directory.
        ObjectNode layout = (ObjectNode) JSON.readTree(Paths.get("stubs/sample-profile/layout.json").toFile());
        change.accept(layout);
        // A second profile with the same name in the same folder overwrites the first zip.
        Path zip = dir.resolve(name + ".zip");
        // The zip is only complete once try-with-resources closes the stream.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("layout.json"));
            out.write(JSON.writeValueAsBytes(layout));
        }
        return zip;
    }

    static ObjectNode advancedSettings(ObjectNode layout) {
        // The returned node is live, so values put into it change the layout; a layout without
        // advancedSettingsDto gives null here.
        return (ObjectNode) layout.get("advancedSettingsDto");
    }

    /** Adds a menu item (of the first menu) with the given type and settings. */
    static ObjectNode addMenuItem(ObjectNode layout, String type, Class<?> settings) {
        // JsonNode.at gives a missing node when the path is absent, which fails the cast, so the
        // layout needs a first menu with an items array.
        ObjectNode item = ((ArrayNode) layout.at("/menus/0/items")).addObject().put("type", type);
        item.putObject("titles").put("en_GB", type);
        // Returns the new item's settings node, not the item, so callers can add settings to it.
        return item.putObject("settings").put("class", settings.getName());
    }

    /** The publication's content folder (pages-<time>) in the site. */
    static Path content(Path site) throws IOException {
        try (Stream<Path> entries = Files.list(site)) {
            // If no pages- folder exists, orElseThrow throws NoSuchElementException.
            return entries.filter(p -> p.getFileName().toString().startsWith("pages-")).findFirst().orElseThrow();
        }
    }
}
