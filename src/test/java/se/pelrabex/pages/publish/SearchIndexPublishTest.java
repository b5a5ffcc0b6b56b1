/*
 * Publishes the sample repository with a profile whose advanced settings turn on
 * generateSearchIndex, then checks three outputs: the per-language JSONP index in the content
 * folder, a plain JSON index at the site root, and an example page in the content folder that
 * points at that plain index.
 */
package se.pelrabex.pages.publish;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.standin.Launcher;
import se.pelrabex.standin.Repository;

class SearchIndexPublishTest {

    /**
     * JUnit gives each test a fresh temporary folder, so the profile zip and the published site
     * start empty.
     */
    @TempDir
    Path dir;

    @Test
    void theSearchIndexIsWrittenPerLanguageAndAsPlainJsonWhenAsked() throws Exception {
        // the sample profile has a search button; this one also asks for the plain index
        Path zip = TestProfiles.profile(dir, "search", layout -> TestProfiles.advancedSettings(layout).put("generateSearchIndex", true));
        Path site = dir.resolve("site");
        new Launcher(Repository.loadSample()).publish(zip, site);

        Path content = TestProfiles.content(site);
        // The Swedish index is wrapped in the JSONP callback, so it is checked as text rather than
        // parsed.
        String swedish = Files.readString(content.resolve("assets/json/search/search-index-sv_SE.js"));
        assertTrue(swedish.startsWith("ng_jsonp_callback_handler([") && swedish.contains("Packa varor"), swedish);
        // The plain index lies at the site root, outside the pages-<time> content folder, and is
        // plain JSON with no callback wrapper.
        JsonNode plain = TestProfiles.JSON.readTree(site.resolve("search-index-en_gb.json").toFile());
        // Passes if any element links to the pack-goods object in the handle-order view; the whole
        // index is the failure message.
        assertTrue(StreamSupport.stream(plain.spliterator(), false).anyMatch(entry ->
                entry.path("part-url").asText().equals("index.html#/handle-order?object=pack-goods")), plain.toString());
        assertTrue(Files.readString(content.resolve("search-index-example.html")).contains("search-index-en_gb.json"));
    }
}
