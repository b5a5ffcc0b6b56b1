/*
 * Publishes the sample repository with one report function button and checks the report files it
 * produces. The profile helper adds a button with a fixed UUID, a report profile id and a format.
 * Reports land under assets/reports, then the button UUID, an id, the language and the Swedish
 * title, with a .pdf or .docx ending. A button whose profile id is unknown or null produces no
 * reports folder and is left out of the published layout.
 */
package se.pelrabex.pages.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.pages.publish.SamplePublish.SV;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.StreamSupport;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import se.pelrabex.pages.dto.layout.functionButtonSettings.ReportFunctionButtonSettingsDto;
import se.pelrabex.standin.Repository;

class ReportsPublishTest {

    /**
     * Fixed button UUID, used as the first folder under assets/reports.
     */
    static final String BUTTON = "b7000000-0000-4000-8000-000000000001";

    @TempDir
    Path dir;

    /** The sample profile with a report button for the report profile of that id (or none), in that format. */
    Path profileWithReportButton(Long reportProfileId, String format) throws IOException {
        // Jackson's put with a null Long writes a JSON null, which the third test uses for a
        // profile that was never chosen.
        return TestProfiles.profile(dir, "report", layout -> {
            ObjectNode button = ((ArrayNode) layout.get("functionButtons")).addObject().put("type", "report");
            button.putObject("titles").put("en_GB", "Report");
            button.putObject("settings").put("class", ReportFunctionButtonSettingsDto.class.getName())
                    .put("uuid", BUTTON).put("reportProfileId", reportProfileId).put("reportFormat", format);
        });
    }

    /**
     * Counts buttons of type report in the published layout.js by streaming the functionButtons
     * array's elements.
     */
    static long reportButtons(Path content) throws IOException {
        return StreamSupport.stream(SamplePublish.jsonp(content.resolve("assets/json/layout.js")).get("functionButtons").spliterator(), false)
                .filter(button -> button.get("type").asText().equals("report")).count();
    }

    @Test
    void aReportButtonGivesAPdfPerModelAndLanguage() throws IOException {
        Path content = SamplePublish.publish(dir, Repository.loadSample(), profileWithReportButton(901L, "PDF"));

        Path report = content.resolve("assets/reports/" + BUTTON + "/a0000000-0000-4000-8000-000000000103/" + SV + "/Hantera order.pdf");
        try (PDDocument pdf = Loader.loadPDF(report.toFile())) {
            String text = new PDFTextStripper().getText(pdf);
            // The Swedish report begins with the model's code and Swedish title and lists its
            // activities as dash items.
            assertTrue(text.startsWith("P1.1 Hantera order"), text);
            assertTrue(text.contains("- Kontrollera lager"), text);
        }
        assertEquals(1, reportButtons(content));
    }

    @Test
    void aWordReportButtonGivesADocxPerModelAndLanguage() throws IOException {
        Path content = SamplePublish.publish(dir, Repository.loadSample(), profileWithReportButton(901L, "WORD"));

        Path report = content.resolve("assets/reports/" + BUTTON + "/a0000000-0000-4000-8000-000000000103/" + SV + "/Hantera order.docx");
        try (XWPFWordExtractor word = new XWPFWordExtractor(new XWPFDocument(Files.newInputStream(report)))) {
            String text = word.getText();
            assertTrue(text.startsWith("P1.1 Hantera order"), text);
            assertTrue(text.contains("- Kontrollera lager"), text);
        }
    }

    @Test
    void aReportButtonWhoseProfileIsGoneOrNeverChosenIsDropped() throws IOException {
        // Each id is published into its own subfolder, named 999 or null by String.valueOf, so the
        // two runs never share a site.
        for (Long reportProfileId : new Long[] {999L, null}) {
            Path content = SamplePublish.publish(dir.resolve(String.valueOf(reportProfileId)), Repository.loadSample(),
                    profileWithReportButton(reportProfileId, "PDF"));

            // Neither an unknown id nor a null one may write any report.
            assertFalse(Files.exists(content.resolve("assets/reports")));
            assertEquals(0, reportButtons(content));
        }
    }
}
