/*
 * Bean holding the advanced publish settings of a layout: a prefix settings object, feature flags
 * and free-text values, each with a getter and a setter. Every flag starts false, every string
 * starts empty, and prefixSettings starts as a fresh PrefixSettingsDto. A new instance therefore
 * has no null values until a setter stores one, and so does one a deserializer fills from JSON
 * that lacks some keys.
 */
package se.pelrabex.pages.dto.layout;

public class AdvancedSettingsDto {

    /**
     * Each instance gets its own PrefixSettingsDto; setPrefixSettings stores whatever is passed,
     * null included.
     */
    private PrefixSettingsDto prefixSettings = new PrefixSettingsDto();
    private boolean generatePDFFilesForLists = false;
    private boolean generateXLSFilesForLists = false;
    private boolean expandColumns = false;
    private boolean useExternalSearchEngine = false;
    private boolean useFileEndingASPX = false;
    /**
     * Strings default to the empty string rather than null, so a caller can test them with isEmpty
     * without a null check.
     */
    private String externalSearchEngineURL = "";
    private String customHTML = "";
    private String webpageTitle = "";
    private boolean generateSearchIndex = false;
    /**
     * This field has no initializer, but a boolean field defaults to false, so it starts like the
     * other flags.
     */
    private boolean generatePDFFilesForMatrices;

    public PrefixSettingsDto getPrefixSettings() {
        return prefixSettings;
    }

    public void setPrefixSettings(PrefixSettingsDto prefixSettings) {
        this.prefixSettings = prefixSettings;
    }

    public boolean isGeneratePDFFilesForLists() {
        return generatePDFFilesForLists;
    }

    public void setGeneratePDFFilesForLists(boolean generatePDFFilesForLists) {
        this.generatePDFFilesForLists = generatePDFFilesForLists;
    }

    public boolean isGenerateXLSFilesForLists() {
        return generateXLSFilesForLists;
    }

    public void setGenerateXLSFilesForLists(boolean generateXLSFilesForLists) {
        this.generateXLSFilesForLists = generateXLSFilesForLists;
    }

    public boolean isExpandColumns() {
        return expandColumns;
    }

    public void setExpandColumns(boolean expandColumns) {
        this.expandColumns = expandColumns;
    }

    public boolean isUseExternalSearchEngine() {
        return useExternalSearchEngine;
    }

    public void setUseExternalSearchEngine(boolean useExternalSearchEngine) {
        this.useExternalSearchEngine = useExternalSearchEngine;
    }

    public boolean isUseFileEndingASPX() {
        return useFileEndingASPX;
    }

    public void setUseFileEndingASPX(boolean useFileEndingASPX) {
        this.useFileEndingASPX = useFileEndingASPX;
    }

    public String getExternalSearchEngineURL() {
        return externalSearchEngineURL;
    }

    public void setExternalSearchEngineURL(String externalSearchEngineURL) {
        this.externalSearchEngineURL = externalSearchEngineURL;
    }

    public String getCustomHTML() {
        return customHTML;
    }

    public void setCustomHTML(String customHTML) {
        this.customHTML = customHTML;
    }

    public String getWebpageTitle() {
        return webpageTitle;
    }

    public void setWebpageTitle(String webpageTitle) {
        this.webpageTitle = webpageTitle;
    }

    public boolean isGenerateSearchIndex() {
        return generateSearchIndex;
    }

    public void setGenerateSearchIndex(boolean generateSearchIndex) {
        this.generateSearchIndex = generateSearchIndex;
    }

    public boolean isGeneratePDFFilesForMatrices() {
        return generatePDFFilesForMatrices;
    }

    public void setGeneratePDFFilesForMatrices(boolean generatePDFFilesForMatrices) {
        this.generatePDFFilesForMatrices = generatePDFFilesForMatrices;
    }
}
