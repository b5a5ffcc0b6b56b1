/*
 * Registers a script provider, a web resource provider and a publish actions hook on the pages
 * service. It then publishes the sample profile into a temporary site and checks what each one
 * contributed and when the hooks ran. Launcher.bind hands each plug-in to the named method of the
 * pages service before publishing. The hooks append to a shared calls list, whose order is then
 * checked. beforeWriteSteps comes first, then the model calls. beforeUpload follows while
 * index.html is still absent, and uploadFinished comes once it exists.
 */
package se.pelrabex.pages.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.publish.PublishActions;
import se.pelrabex.extensions.publish.ScriptProvider;
import se.pelrabex.extensions.publish.ScriptSources;
import se.pelrabex.extensions.publish.WebResourceProvider;
import se.pelrabex.extensions.publish.WebResources;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.standin.Launcher;
import se.pelrabex.standin.Repository;

class PluginsPublishTest {

    @TempDir
    Path site;

    @Test
    void scriptAndWebResourceProvidersAndPublishActionsTakePart() throws Exception {
        Launcher launcher = new Launcher(Repository.loadSample());
        List<String> calls = new ArrayList<>();
        // The script text depends on the filter passed in, so the written file shows how many
        // languages the filter held.
        Launcher.bind(launcher.pagesService, "addScriptProvider", (ScriptProvider) filter -> new ScriptSources() {
            public Collection<String> getSourceNames() {
                return List.of("plugin.js");
            }

            public String getSourceContent(String name) {
                return "var languages = " + filter.getLanguages().size() + ";";
            }
        });
        Launcher.bind(launcher.pagesService, "addWebResourceProvider", (WebResourceProvider) filter -> new WebResources() {
            public Collection<Path> getResourcePaths() {
                // The resource path is relative and is expected to land under the content folder.
                return List.of(Paths.get("plugin/data.txt"));
            }

            public InputStream getResourceContent(Path relativePath) {
                return new ByteArrayInputStream("data".getBytes(StandardCharsets.UTF_8));
            }
        });
        Launcher.bind(launcher.pagesService, "addPublishActions", new PublishActions() {
            public void beforeWriteSteps(File contentDir) {
                // Records whether the content folder already exists when the write steps begin.
                calls.add("before " + contentDir.exists());
            }

            public void afterWriteModel(MTCompleteModel model, Collection<MTCompleteVertex> vertices) {
                calls.add("model");
            }

            public void beforeUpload(UploadProfile profile, File contentDir) {
                // Records whether index.html is in the site yet. It is expected absent here, so
                // the site folder is filled only after beforeUpload.
                calls.add("upload " + Files.exists(site.resolve("index.html")));
            }

            public void uploadFinished(boolean notifySubscribers) {
                calls.add("finished " + Files.exists(site.resolve("index.html")));
            }
        });
        launcher.publish(Paths.get("target/sample-profile.zip"), site);

        Path content = TestProfiles.content(site);
        // The sample has two languages, so the filter reports 2.
        assertEquals("var languages = 2;", Files.readString(content.resolve("plugin.js")));
        String index = Files.readString(site.resolve("index.html"));
        // The plug-in script must be the first script tag in the entry page, referenced through
        // the content folder's name.
        assertTrue(index.indexOf("<script") == index.indexOf("<script src=\"" + content.getFileName() + "/plugin.js\""), index);
        assertEquals("data", Files.readString(content.resolve("plugin/data.txt")));
        // one call per written model (the sample's start model, an older revision, adds one), between the others
        assertTrue(calls.stream().filter("model"::equals).count() >= 3, calls.toString());
        // Leaving out the model calls, the hooks must run in exactly this order: before, upload,
        // finished. The content folder must already exist at the start, and index.html must appear
        // only by the end.
        assertEquals(List.of("before true", "upload false", "finished true"), calls.stream().filter(c -> !c.equals("model")).toList());
        // Model entries at index 1 and at size minus 3 mean the model calls directly follow
        // beforeWriteSteps and run up to the two upload entries. For example, with three models
        // the list is [before, model, model, model, upload, finished], size 6, and index 3 is a
        // model.
        assertEquals(List.of("model", "model"), List.of(calls.get(1), calls.get(calls.size() - 3)), calls.toString());
    }
}
