/*
 * Stores the report profile and output format that a report function button uses, and gives each
 * instance its own random identifier.
 */
package se.pelrabex.pages.dto.layout.functionButtonSettings;

import java.util.UUID;

import se.pelrabex.pages.dto.layout.FunctionButtonSettingsDto;

public class ReportFunctionButtonSettingsDto implements FunctionButtonSettingsDto {

    /**
     * Each format pairs a display name with a content type string, both readable through getters.
     */
    public enum ReportFormat {
        PDF("PDF", "application/pdf"),
        WORD("Word", "application/docx");

        private final String name;
        private final String contentType;

        private ReportFormat(String name, String contentType) {
            this.name = name;
            this.contentType = contentType;
        }

        public String getName() {
            return name;
        }

        public String getContentType() {
            return contentType;
        }
    }

    /**
     * A fresh random UUID is made whenever an instance is constructed, and with no setter it stays
     * fixed for the object's life.
     */
    private final String uuid = UUID.randomUUID().toString();

    /**
     * Boxed, so it stays null until a profile is set.
     */
    private Long reportProfileId;

    private ReportFormat reportFormat;

    public String getUuid() {
        return uuid;
    }

    public Long getReportProfileId() {
        return reportProfileId;
    }

    public void setReportProfileId(Long reportProfileId) {
        this.reportProfileId = reportProfileId;
    }

    public ReportFormat getReportFormat() {
        return reportFormat;
    }

    public void setReportFormat(ReportFormat reportFormat) {
        this.reportFormat = reportFormat;
    }
}
