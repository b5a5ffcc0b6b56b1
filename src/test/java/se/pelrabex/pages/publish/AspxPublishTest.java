/*
 * Publishes the sample repository with small profile changes and checks the written site. One test
 * turns on useFileEndingASPX together with a matrix menu item, then checks that both the entry
 * page and the matrix viewer end in .aspx. The other checks that customHTML lands in the entry
 * page unchanged. Each test builds its profile zip in the temporary directory through TestProfiles
 * and publishes it into a site folder there.
 */
package se.pelrabex.pages.publish;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.pages.dto.layout.menuitemsettings.MatrixMenuItemSettingsDto;
import se.pelrabex.standin.Launcher;
import se.pelrabex.standin.MatrixMenuProvider;
import se.pelrabex.standin.Repository;

class AspxPublishTest {

    @TempDir
    Path dir;

    @Test
    void useFileEndingASPXRenamesTheEntryPageAndTheMatrixViewer() throws Exception {
        // The serialized FLOW matrix key feeds a matrix menu item, so the publish writes a matrix
        // viewer whose file ending can be checked.
        String flow = new MatrixMenuProvider(Repository.loadSample()).serializeMenuKey(new MatrixMenuProvider.MatrixKey("FLOW"));
        Path zip = TestProfiles.profile(dir, "aspx", layout -> {
            TestProfiles.advancedSettings(layout).put("useFileEndingASPX", true);
            TestProfiles.addMenuItem(layout, "matrix", MatrixMenuItemSettingsDto.class).put("matrixKey", flow);
        });
        Path site = dir.resolve("site");
        new Launcher(Repository.loadSample()).publish(zip, site);

        assertTrue(Files.exists(site.resolve("index.aspx")));
        assertFalse(Files.exists(site.resolve("index.html")));
        Path matrices = TestProfiles.content(site).resolve("assets/matrices");
        assertTrue(Files.exists(matrices.resolve("matrix-viewer.aspx")));
        assertFalse(Files.exists(matrices.resolve("matrix-viewer.html")));
    }

    @Test
    void customHTMLGoesIntoTheEntryPageAsWritten() throws Exception {
        // The script contains a dollar sign and a backslash, which Java regex replacement strings
        // treat specially. A literal contains check therefore shows they reach the page unaltered.
        String script = "<script>var price = '$1 \\ 2';</script>";
        Path zip = TestProfiles.profile(dir, "custom-html", layout -> TestProfiles.advancedSettings(layout).put("customHTML", script));
        Path site = dir.resolve("site");
        new Launcher(Repository.loadSample()).publish(zip, site);

        assertTrue(Files.readString(site.resolve("index.html")).contains(script));
    }
}
