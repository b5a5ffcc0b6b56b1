/*
 * Publishes the sample repository with one file document whose English file exists and whose
 * Swedish file does not. It checks that the publish warns rather than fails. The repository JSON
 * is read from the resource and its mtDocumentRoot variable is pointed at a temporary docs folder.
 * The third document's contents are rewritten before the Launcher loads the data. The publish call
 * then goes straight through the pages service, so the ConsoleProgress can be inspected for
 * warnings afterwards.
 */
package se.pelrabex.pages.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.standin.ConsoleProgress;
import se.pelrabex.standin.FolderUploadProfile;
import se.pelrabex.standin.Launcher;
import se.pelrabex.standin.Repository;

class DocumentsPublishTest {

    @TempDir
    Path dir;

    @Test
    void fileDocumentsAreCopiedAndAnUnreachableOneOnlyWarns() throws Exception {
        Path docs = Files.createDirectories(dir.resolve("docs"));
        Files.writeString(docs.resolve("packing-checklist.txt"), "1. Pack the goods");
        ObjectNode data = (ObjectNode) TestProfiles.JSON.readTree(Repository.class.getResourceAsStream("/sample-repository.json"));
        ((ObjectNode) data.get("variables")).put("mtDocumentRoot", "file:" + docs);
        // the FILE document (copyOnPublish): its English file exists, its Swedish one does not
        ((ObjectNode) data.withArray("documents").get(2).get("contents"))
                .put("en_GB", "${mtDocumentRoot}/packing-checklist.txt").put("sv_SE", "${mtDocumentRoot}/missing.txt");
        // The edited JSON is written back to bytes because Repository.load reads from a stream.
        Launcher launcher = new Launcher(Repository.load(new ByteArrayInputStream(TestProfiles.JSON.writeValueAsBytes(data))));
        Path site = dir.resolve("site");
        ConsoleProgress progress = new ConsoleProgress();
        // Publishing through the pages service with a folder upload target and this progress
        // object lets the collected warnings be read after the run.
        launcher.pagesService.publish(launcher.addProfile(Paths.get("target/sample-profile.zip")), new FolderUploadProfile(site),
                progress, new HashMap<>(), false, new HashMap<>());

        // Exactly one warning is expected, and it names the document by its Swedish title,
        // "Packlista".
        assertEquals(List.of("The document \"Packlista\" could not be reached and was left out."), progress.getWarnings());
        String documents = Files.readString(TestProfiles.content(site).resolve("assets/json/documents.js"));
        // The copied file sits under a pages- folder's assets/documents, with a doc- prefixed name
        // that ends in the original file name. The capture group is that path relative to the site
        // root.
        Matcher copy = Pattern.compile("\"en_GB\":\"(\\./pages-[^\"]*/assets/documents/doc-[^\"]*packing-checklist\\.txt)\"").matcher(documents);
        assertTrue(copy.find(), documents);
        // The copy, resolved against the site root, must hold the original file's text.
        assertEquals("1. Pack the goods", Files.readString(site.resolve(copy.group(1))));
        assertTrue(documents.contains("\"en_GB\":\"file:" + docs + "/invoicing-en.html\""), "the URL document's root resolved");
        assertTrue(documents.contains("<p>Every order is confirmed within one working day.</p>"), "the managed document");
        assertTrue(Files.exists(TestProfiles.content(site).resolve("assets/json/layout.js")), "the run went on");
    }
}
