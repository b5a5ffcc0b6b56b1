/*
 * Holds display settings for a properties field: six on/off flags for which metadata items to show
 * and four per-locale label maps for their captions. Each label map is reached three ways: a
 * per-locale getter that falls back to an empty string, a per-locale setter that adds or
 * overwrites one entry, and a whole-map pair whose getter returns a read-only view and whose
 * setter replaces every entry in place. Because the maps are never reassigned, views handed out
 * earlier keep reflecting later writes.
 */
package se.pelrabex.pages.dto.layout.fieldsettings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.dto.layout.FieldSettingsDto;

public class PropertiesFieldSettingsDto implements FieldSettingsDto {
    private boolean showGroup;
    private boolean showCreationDate;
    private boolean showLastModifiedDate;
    private boolean showLastModifiedBy;
    private boolean showTimeAndDateCreationDate;
    private boolean showTimeAndDateLastModified;
    /**
     * These final maps are created once in the constructor, and every setter writes into the same
     * HashMap instance instead of swapping it.
     */
    private final Map<RestLocale, String> labelGroup;
    private final Map<RestLocale, String> labelCreated;
    private final Map<RestLocale, String> labelLastModified;
    private final Map<RestLocale, String> labelLastModifiedBy;

    /**
     * A new instance shows everything: all six flags are true and all four label maps are empty.
     */
    public PropertiesFieldSettingsDto() {

        this.showGroup = true;
        this.showCreationDate = true;
        this.showLastModifiedDate = true;
        this.showLastModifiedBy = true;
        this.showTimeAndDateCreationDate = true;
        this.showTimeAndDateLastModified = true;

        labelGroup = new HashMap<>();
        labelCreated = new HashMap<>();
        labelLastModified = new HashMap<>();
        labelLastModifiedBy = new HashMap<>();
    }

    public boolean isShowGroup() {
        return showGroup;
    }

    public void setShowGroup(boolean showGroup) {
        this.showGroup = showGroup;
    }

    public boolean isShowCreationDate() {
        return showCreationDate;
    }

    public void setShowCreationDate(boolean showCreationDate) {
        this.showCreationDate = showCreationDate;
    }

    public boolean isShowLastModifiedDate() {
        return showLastModifiedDate;
    }

    public void setShowLastModifiedDate(boolean showLastModifiedDate) {
        this.showLastModifiedDate = showLastModifiedDate;
    }

    public boolean isShowLastModifiedBy() {
        return showLastModifiedBy;
    }

    public void setShowLastModifiedBy(boolean showLastModifiedBy) {
        this.showLastModifiedBy = showLastModifiedBy;
    }

    public boolean isShowTimeAndDateCreationDate() {
        return showTimeAndDateCreationDate;
    }

    public void setShowTimeAndDateCreationDate(boolean showTimeAndDateCreationDate) {
        this.showTimeAndDateCreationDate = showTimeAndDateCreationDate;
    }

    public boolean isShowTimeAndDateLastModified() {
        return showTimeAndDateLastModified;
    }

    public void setShowTimeAndDateLastModified(boolean showTimeAndDateLastModified) {
        this.showTimeAndDateLastModified = showTimeAndDateLastModified;
    }

    /**
     * Returns the stored label, or an empty string when the locale has no key; a key stored with a
     * null label still returns null, since getOrDefault only falls back on absent keys.
     */
    public String getLabelGroup(RestLocale languageCode) {
        return labelGroup.getOrDefault(languageCode, "");
    }

    /**
     * Adds or overwrites one entry and leaves other locales alone; setting one locale to A and
     * then to B leaves a single entry, B.
     */
    public void setLabelGroup(RestLocale languageCode, String label) {
        labelGroup.put(languageCode, label);
    }

    /**
     * Returns a live read-only view: writes through it throw UnsupportedOperationException, while
     * later setter calls show up in it.
     */
    public Map<RestLocale, String> getLabelGroup() {
        return Collections.unmodifiableMap(labelGroup);
    }

    /**
     * The argument must be non-null; with two stored locales and an argument holding one, exactly
     * that one entry remains.
     */
    public void setLabelGroup(Map<RestLocale, String> labelGroup) {
        this.labelGroup.clear();
        this.labelGroup.putAll(labelGroup);
    }

    public String getLabelCreated(RestLocale languageCode) {
        return labelCreated.getOrDefault(languageCode, "");
    }

    public void setLabelCreated(RestLocale languageCode, String label) {
        labelCreated.put(languageCode, label);
    }

    public Map<RestLocale, String> getLabelCreated() {
        return Collections.unmodifiableMap(labelCreated);
    }

    public void setLabelCreated(Map<RestLocale, String> labelCreated) {
        this.labelCreated.clear();
        this.labelCreated.putAll(labelCreated);
    }

    public String getLabelLastModified(RestLocale languageCode) {
        return labelLastModified.getOrDefault(languageCode, "");
    }


    public void setLabelLastModified(RestLocale languageCode, String label) {
        labelLastModified.put(languageCode, label);
    }

    public Map<RestLocale, String> getLabelLastModified() {
        return Collections.unmodifiableMap(labelLastModified);
    }

    public void setLabelLastModified(Map<RestLocale, String> labelLastModified) {
        this.labelLastModified.clear();
        this.labelLastModified.putAll(labelLastModified);
    }

    public String getLabelLastModifiedBy(RestLocale languageCode) {
        return labelLastModifiedBy.getOrDefault(languageCode, "");
    }

    public void setLabelLastModifiedBy(RestLocale languageCode, String label) {
        labelLastModifiedBy.put(languageCode, label);
    }

    public Map<RestLocale, String> getLabelLastModifiedBy() {
        return Collections.unmodifiableMap(labelLastModifiedBy);
    }

    /**
     * Clearing before copying is what makes this a full replacement rather than a merge, as with
     * the other three label maps.
     */
    public void setLabelLastModifiedBy(Map<RestLocale, String> labelLastModifiedBy) {
        this.labelLastModifiedBy.clear();
        this.labelLastModifiedBy.putAll(labelLastModifiedBy);
    }
}
