/*
 * Publishes the sample repository with a list menu item for the processes list and a list field
 * for the activities list. Both XLSX and PDF list exports are turned on, and the test then reads
 * the JSON, Excel and PDF outputs. Output paths are built from the list UUID, the language and,
 * for the files, the list title in that language. The second test removes the Swedish title of the
 * second list and expects the publish to throw before any site folder exists.
 */
package se.pelrabex.pages.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.pages.publish.SamplePublish.EN;
import static se.pelrabex.pages.publish.SamplePublish.SV;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import se.pelrabex.pages.dto.layout.fieldsettings.ListFieldSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.ListMenuItemSettingsDto;
import se.pelrabex.standin.Repository;

class ListsPublishTest {

    /**
     * These list UUIDs appear both in the profile settings and as folder or file names in the
     * output paths.
     */
    static final String PROCESSES = "71000000-0000-4000-8000-000000000701";
    static final String ACTIVITIES = "71000000-0000-4000-8000-000000000702";

    @TempDir
    Path dir;

    /** The sample profile with a list menu item (processes), a list field on objects (activities) and both exports on. */
    Path profileWithLists() throws IOException {
        return TestProfiles.profile(dir, "lists", layout -> {
            TestProfiles.addMenuItem(layout, "list", ListMenuItemSettingsDto.class).put("listUuid", PROCESSES);
            // The field's settings key is spelled listUUID, while the menu item's key is listUuid.
            SamplePublish.addField(layout, "/panels/left/object/0/tabs/0/fields", "list", ListFieldSettingsDto.class).put("listUUID", ACTIVITIES);
            TestProfiles.advancedSettings(layout).put("generateXLSFilesForLists", true).put("generatePDFFilesForLists", true);
        });
    }

    @Test
    void listsAreWrittenAsJsonXlsxAndPdfInEveryLanguage() throws IOException, InvalidFormatException {
        Path content = SamplePublish.publish(dir, Repository.loadSample(), profileWithLists());

        JsonNode activities = SamplePublish.jsonp(content.resolve("assets/json/lists/" + SV + "/" + ACTIVITIES + ".js"));
        // In the Swedish activities list, column 2 is the lead time and row 2 is check-stock,
        // whose lead-time cell holds the localized text "2 timmar".
        assertEquals("Ledtid", activities.at("/columns/2").asText());
        assertEquals("Kontrollera lager", activities.at("/rows/2/cells/0/title").asText());
        assertEquals("2 timmar", activities.at("/rows/2/cells/2/title").asText());
        // ref joins the owning model's web id and the object's web id with a slash.
        assertEquals("handle-order/check-stock", activities.at("/rows/2/ref").asText());
        assertTrue(Files.exists(content.resolve("assets/json/lists/" + EN + "/" + PROCESSES + ".js")));

        // The XLSX path is assets/listsXLS, then the list UUID, the language and the English
        // title; row 0 holds the headers.
        try (XSSFWorkbook workbook = new XSSFWorkbook(content.resolve("assets/listsXLS/" + PROCESSES + "/" + EN + "/Processes.xlsx").toFile())) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("Description", sheet.getRow(0).getCell(2).getStringCellValue());
            assertEquals("How an order is handled, from the stock check to packing.", sheet.getRow(2).getCell(2).getStringCellValue());
        }
        try (PDDocument pdf = Loader.loadPDF(content.resolve("assets/listsPDF/" + ACTIVITIES + "/" + SV + "/Aktiviteter.pdf").toFile())) {
            // Each row is expected in the PDF text as its cells joined by " | ": title, type, lead
            // time and owning model.
            assertTrue(new PDFTextStripper().getText(pdf).contains("Kontrollera lager | Aktivitet | 2 timmar | Hantera order"));
        }
    }

    @Test
    void aListWithoutATitleInAnIncludedLanguageStopsThePublish() throws IOException {
        // The Swedish title is removed from the second list in the repository JSON, while Swedish
        // is still a language the publish includes.
        Repository repository = SamplePublish.sampleRepository(json -> ((ObjectNode) json.at("/lists/1/titles")).remove("sv_SE"));
        Path profile = profileWithLists();

        assertThrows(RuntimeException.class, () -> SamplePublish.publish(dir, repository, profile));
        // Any RuntimeException passes. No site folder existing afterwards shows the missing title
        // stopped the run before anything was written.
        assertFalse(Files.exists(dir.resolve("site")));
    }
}
