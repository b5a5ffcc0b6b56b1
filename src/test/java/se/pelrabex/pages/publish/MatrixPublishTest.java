/*
 * Publishes the sample repository with a FLOW matrix menu item, a REPORTS_TO matrix field on the
 * first model tab, and matrix PDFs turned on. It then checks the matrix index, the per-matrix data
 * files, the shared objects file, the viewer page and a PDF. Matrix keys come from
 * MatrixMenuProvider.serializeMenuKey. The part of a key before its first colon names that
 * matrix's files.
 */
package se.pelrabex.pages.publish;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.pages.publish.TestProfiles.addMenuItem;
import static se.pelrabex.pages.publish.TestProfiles.content;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.pages.dto.layout.fieldsettings.MatrixFieldSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.MatrixMenuItemSettingsDto;
import se.pelrabex.standin.Launcher;
import se.pelrabex.standin.MatrixMenuProvider;
import se.pelrabex.standin.Repository;

class MatrixPublishTest {

    @TempDir
    Path dir;

    @Test
    void aMatrixMenuItemAndAMatrixFieldPublishTheirMatrices() throws IOException {
        MatrixMenuProvider provider = new MatrixMenuProvider(Repository.loadSample());
        String flow = provider.serializeMenuKey(new MatrixMenuProvider.MatrixKey("FLOW"));
        String reportsTo = provider.serializeMenuKey(new MatrixMenuProvider.MatrixKey("REPORTS_TO"));
        Path zip = TestProfiles.profile(dir, "matrices", layout -> {
            addMenuItem(layout, "matrix", MatrixMenuItemSettingsDto.class).put("matrixKey", flow);
            ObjectNode field = ((ArrayNode) layout.at("/panels/left/model/0/tabs/0/fields")).addObject().put("type", "matrix");
            field.putObject("settings").put("class", MatrixFieldSettingsDto.class.getName()).put("matrixKey", reportsTo);
            TestProfiles.advancedSettings(layout).put("generatePDFFilesForMatrices", true);
        });
        new Launcher(Repository.loadSample()).publish(zip, dir.resolve("site"));

        Path content = content(dir.resolve("site"));
        String index = Files.readString(content.resolve("assets/json/matrix-index.js"));
        // matrix-index.js maps each serialized key to its titles. The Swedish title "Rapporterar
        // till" shows that the field's matrix is indexed too, not just the menu item's.
        assertTrue(index.contains("\"" + flow + "\":{\"titles\":{") && index.contains("\"Rapporterar till\""), index);
        assertTrue(Files.readString(content.resolve("assets/json/layout.js")).contains(flow), "the menu item stays");
        Path matrices = content.resolve("assets/matrices");
        // the organisation: Warehouse reports to Sales
        assertTrue(Files.readString(matrices.resolve(reportsTo.split(":")[0] + ".js")).contains(
                "\"rows\":[\"b0000000-0000-4000-8000-000000000208\"],\"columns\":[\"b0000000-0000-4000-8000-000000000207\"],\"cells\":[[0,0,1]]"));
        // The FLOW matrix gets its own data file as well, named by the key's part before the
        // colon.
        assertTrue(Files.exists(matrices.resolve(flow.split(":")[0] + ".js")));
        // the provider's model UUIDs became web ids
        String objects = Files.readString(matrices.resolve("matrix-objects.js"));
        // Each object in matrix-objects.js carries its web id, the web ids of the models it
        // appears in, and its owning model's web id.
        assertTrue(objects.contains("\"webId\":\"check-stock\",\"ctx\":[\"handle-order\"],\"owningModelRef\":\"handle-order\""), objects);
        assertFalse(objects.contains("a0000000-"), objects);
        assertTrue(Files.readString(matrices.resolve("matrix-viewer.html")).contains("matrix-viewer.js"));
        // The bundled jQuery copy is identified by its license header.
        assertTrue(Files.readString(matrices.resolve("jquery-1.6.3.min.js")).startsWith("/*!\n * jQuery JavaScript Library v1.6.3"));
        // The PDF is decoded as ISO-8859-1 so that each byte maps to one char and the %PDF
        // signature can be compared as text.
        assertTrue(new String(Files.readAllBytes(matrices.resolve("pdf/" + flow.split(":")[0] + "_sv_SE.pdf")), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }
}
