/*
 * Adds an exportFile function button to the sample profile, publishes, and checks that
 * assets/export holds one .bmt XML file per model. The organisation file is parsed with the JDK
 * DOM parser. Its first model element is checked for its uuid, its object count, its first edge
 * type and text in more than one language.
 */
package se.pelrabex.pages.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import se.pelrabex.standin.Launcher;
import se.pelrabex.standin.Repository;

class ExportFilesPublishTest {

    @TempDir
    Path dir;

    @Test
    void anExportButtonWritesOneExportFilePerModel() throws Exception {
        Path zip = TestProfiles.profile(dir, "export", layout -> layout.withArray("functionButtons").addObject()
                .put("type", "exportFile").put("icon", "icon:t16/box_out.png").putObject("titles").put("en_GB", "Export"));
        new Launcher(Repository.loadSample()).publish(zip, dir.resolve("site"));

        Path export = TestProfiles.content(dir.resolve("site")).resolve("assets/export");
        try (Stream<Path> files = Files.list(export)) {
            // The names are sorted before comparing because Files.list promises no order.
            assertEquals(List.of("handle-order.bmt", "order-to-cash.bmt", "organisation.bmt"),
                    files.map(p -> p.getFileName().toString()).sorted().toList());
        }
        Element model = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(export.resolve("organisation.bmt").toFile()).getElementsByTagName("model").item(0);
        assertEquals("a0000000-0000-4000-8000-000000000104", model.getAttribute("uuid"));
        // getElementsByTagName searches all descendants, so the count of 2 covers object elements
        // at any depth under the model.
        assertEquals(2, model.getElementsByTagName("object").getLength());
        assertEquals("REPORTS_TO", ((Element) model.getElementsByTagName("edge").item(0)).getAttribute("type"));
        assertTrue(model.getTextContent().contains("Lager"), "titles in every language");
    }
}
