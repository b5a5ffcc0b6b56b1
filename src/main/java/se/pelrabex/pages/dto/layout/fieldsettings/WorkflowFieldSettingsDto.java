/*
 * Holds display settings for a workflow field: eight on/off flags choosing which workflow details
 * appear and seven per-locale label maps for their captions. A new instance has every flag true
 * and every label map empty. Labels are read one locale at a time, with an empty string when that
 * locale has no entry, or as a whole through read-only views. They are written one entry at a time
 * or by replacing a whole map. The seven maps are final, so every write lands in the same map
 * instances that earlier views wrap.
 */
package se.pelrabex.pages.dto.layout.fieldsettings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.dto.layout.FieldSettingsDto;

public class WorkflowFieldSettingsDto implements FieldSettingsDto {
    /**
     * Each flag is stored independently; nothing here ties showTimeAndDateApprovedDate to
     * showApprovedDate, so any combination of the two can be held.
     */
    private boolean showVersion;
    private boolean showApprovedDate;
    private boolean showTimeAndDateApprovedDate;
    private boolean showApprovedBy;
    private boolean showApprovalMessage;
    private boolean showMaintainers;
    private boolean showReviewers;
    private boolean showApprovers;
    /**
     * There are seven label maps, one for each flag except showTimeAndDateApprovedDate, which has
     * no label of its own.
     */
    private final Map<RestLocale, String> labelVersion;
    private final Map<RestLocale, String> labelApprovedDate;
    private final Map<RestLocale, String> labelApprovedBy;
    private final Map<RestLocale, String> labelApprovalMessage;
    private final Map<RestLocale, String> labelMaintainers;
    private final Map<RestLocale, String> labelReviewers;
    private final Map<RestLocale, String> labelApprovers;

    /**
     * All eight flags default to true, so an unconfigured field shows every detail, and all label
     * maps start empty, so each per-locale lookup yields an empty string.
     */
    public WorkflowFieldSettingsDto() {

        this.showVersion = true;
        this.showApprovedDate = true;
        this.showTimeAndDateApprovedDate = true;
        this.showApprovedBy = true;
        this.showApprovalMessage = true;
        this.showMaintainers = true;
        this.showReviewers = true;
        this.showApprovers = true;

        labelVersion = new HashMap<>();
        labelApprovedDate = new HashMap<>();
        labelApprovedBy = new HashMap<>();
        labelApprovalMessage = new HashMap<>();
        labelMaintainers = new HashMap<>();
        labelReviewers = new HashMap<>();
        labelApprovers = new HashMap<>();
    }

    public boolean isShowVersion() {
        return showVersion;
    }

    public void setShowVersion(boolean showVersion) {
        this.showVersion = showVersion;
    }

    public boolean isShowApprovedDate() {
        return showApprovedDate;
    }

    public void setShowApprovedDate(boolean showApprovedDate) {
        this.showApprovedDate = showApprovedDate;
    }

    public boolean isShowTimeAndDateApprovedDate() {
        return showTimeAndDateApprovedDate;
    }

    public void setShowTimeAndDateApprovedDate(boolean showTimeAndDateApprovedDate) {
        this.showTimeAndDateApprovedDate = showTimeAndDateApprovedDate;
    }

    public boolean isShowApprovedBy() {
        return showApprovedBy;
    }

    public void setShowApprovedBy(boolean showApprovedBy) {
        this.showApprovedBy = showApprovedBy;
    }

    public boolean isShowApprovalMessage() {
        return showApprovalMessage;
    }

    public void setShowApprovalMessage(boolean showApprovalMessage) {
        this.showApprovalMessage = showApprovalMessage;
    }

    public boolean isShowMaintainers() {
        return showMaintainers;
    }

    public void setShowMaintainers(boolean showMaintainers) {
        this.showMaintainers = showMaintainers;
    }

    public boolean isShowReviewers() {
        return showReviewers;
    }

    public void setShowReviewers(boolean showReviewers) {
        this.showReviewers = showReviewers;
    }

    public boolean isShowApprovers() {
        return showApprovers;
    }

    public void setShowApprovers(boolean showApprovers) {
        this.showApprovers = showApprovers;
    }

    /**
     * Per-locale lookups return the stored label, or an empty string when the locale has no key;
     * after setLabelVersion for one locale, asking for a different locale gives an empty string. A
     * key stored with a null label returns null, because getOrDefault falls back only on absent
     * keys.
     */
    public String getLabelVersion(RestLocale languageCode) {
        return labelVersion.getOrDefault(languageCode, "");
    }

    public String getLabelApprovedDate(RestLocale languageCode) {
        return labelApprovedDate.getOrDefault(languageCode, "");
    }

    public String getLabelApprovedBy(RestLocale languageCode) {
        return labelApprovedBy.getOrDefault(languageCode, "");
    }

    public String getLabelApprovalMessage(RestLocale languageCode) {
        return labelApprovalMessage.getOrDefault(languageCode, "");
    }

    public String getLabelMaintainers(RestLocale languageCode) {
        return labelMaintainers.getOrDefault(languageCode, "");
    }

    public String getLabelReviewers(RestLocale languageCode) {
        return labelReviewers.getOrDefault(languageCode, "");
    }

    public String getLabelApprovers(RestLocale languageCode) {
        return labelApprovers.getOrDefault(languageCode, "");
    }

    /**
     * Whole-map getters return unmodifiable views over the live maps: a put or clear through a
     * view throws UnsupportedOperationException, while setter calls made after the view was
     * obtained are visible through it.
     */
    public Map<RestLocale, String> getLabelVersion() {
        return Collections.unmodifiableMap(labelVersion);
    }

    public Map<RestLocale, String> getLabelApprovedDate() {
        return Collections.unmodifiableMap(labelApprovedDate);
    }

    public Map<RestLocale, String> getLabelApprovedBy() {
        return Collections.unmodifiableMap(labelApprovedBy);
    }

    public Map<RestLocale, String> getLabelApprovalMessage() {
        return Collections.unmodifiableMap(labelApprovalMessage);
    }

    public Map<RestLocale, String> getLabelMaintainers() {
        return Collections.unmodifiableMap(labelMaintainers);
    }

    public Map<RestLocale, String> getLabelReviewers() {
        return Collections.unmodifiableMap(labelReviewers);
    }

    public Map<RestLocale, String> getLabelApprovers() {
        return Collections.unmodifiableMap(labelApprovers);
    }

    /**
     * Single-entry setters add a new locale or overwrite the label already stored for it and leave
     * other locales untouched; setting the same locale twice keeps only the second label.
     */
    public void setLabelVersion(RestLocale language, String label) {
        labelVersion.put(language, label);
    }

    public void setLabelApprovedDate(RestLocale language, String label) {
        labelApprovedDate.put(language, label);
    }

    public void setLabelApprovedBy(RestLocale language, String label) {
        labelApprovedBy.put(language, label);
    }

    public void setLabelApprovalMessage(RestLocale language, String label) {
        labelApprovalMessage.put(language, label);
    }

    public void setLabelMaintainers(RestLocale language, String label) {
        labelMaintainers.put(language, label);
    }

    public void setLabelReviewers(RestLocale language, String label) {
        labelReviewers.put(language, label);
    }

    public void setLabelApprovers(RestLocale language, String label) {
        labelApprovers.put(language, label);
    }

    /**
     * Whole-map setters clear the target and then copy every entry of the argument, so the result
     * equals the argument rather than a merge; with three stored locales and an argument holding
     * one, one locale remains. The argument must be non-null, and because its entries are copied,
     * later changes to it do not reach this object.
     */
    public void setLabelVersion(Map<RestLocale, String> labelVersion) {
        this.labelVersion.clear();
        this.labelVersion.putAll(labelVersion);
    }

    public void setLabelApprovedDate(Map<RestLocale, String> labelApprovedDate) {
        this.labelApprovedDate.clear();
        this.labelApprovedDate.putAll(labelApprovedDate);
    }

    public void setLabelApprovedBy(Map<RestLocale, String> labelApprovedBy) {
        this.labelApprovedBy.clear();
        this.labelApprovedBy.putAll(labelApprovedBy);
    }

    public void setLabelApprovalMessage(Map<RestLocale, String> labelApprovalMessage) {
        this.labelApprovalMessage.clear();
        this.labelApprovalMessage.putAll(labelApprovalMessage);
    }

    public void setLabelMaintainers(Map<RestLocale, String> labelMaintainers) {
        this.labelMaintainers.clear();
        this.labelMaintainers.putAll(labelMaintainers);
    }

    public void setLabelReviewers(Map<RestLocale, String> labelReviewers) {
        this.labelReviewers.clear();
        this.labelReviewers.putAll(labelReviewers);
    }

    /**
     * Last of the seven replacements; like the others it keeps the same map instance, so views
     * taken from getLabelApprovers show the new contents.
     */
    public void setLabelApprovers(Map<RestLocale, String> labelApprovers) {
        this.labelApprovers.clear();
        this.labelApprovers.putAll(labelApprovers);
    }
}
