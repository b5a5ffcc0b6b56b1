/*
 * Holds one layout field: its kind, per-locale headings, three visibility flags and an optional
 * settings object, with Jackson writing the properties in a fixed order. A new instance is a TITLE
 * field shown on desktop and mobile, with its heading hidden, English and Swedish headings filled
 * in and settings null. The headings live in one private map that the setters fill and the getters
 * expose only read-only. Settings are read either through an unchecked cast or through a
 * type-checked Optional lookup.
 */
package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import se.pelrabex.mt.rest.RestLocale;

@JsonPropertyOrder({"type", "headings", "showHeading", "showOnDesktop", "showOnMobile", "settings"})
public class FieldDto {

    private FieldType type;
    private Map<RestLocale, String> headings;
    private boolean showHeading;
    private boolean showOnDesktop;
    private boolean showOnMobile;
    private FieldSettingsDto settings;

    public FieldDto() {
        headings = new HashMap<>();
        showHeading = false;
        showOnDesktop = true;
        showOnMobile = true;
        type = FieldType.TITLE;
        headings.put(RestLocale.en_GB, "Title");
        headings.put(RestLocale.sv_SE, "Titel");
    }

    public FieldType getType() {
        return type;
    }

    public void setType(FieldType type) {
        this.type = type;
    }

    // Returns an empty string, not null, for a locale that has no heading.
    public String getHeading(RestLocale languageCode) {
        return headings.getOrDefault(languageCode, "");
    }

    public void setHeading(RestLocale languageCode, String heading) {
        this.headings.put(languageCode, heading);
    }

    public Map<RestLocale, String> getHeadings() {
        // This is a read-only view of the live map, so later setHeading calls show through it.
        return Collections.unmodifiableMap(headings);
    }
 
    public void setHeadings(Map<RestLocale, String> headings) {
        // Replaces the contents rather than the reference, so the caller's map is copied in and is
        // not kept.
        this.headings.clear();       
        this.headings.putAll(headings);
    }

    public boolean isShowHeading() {
        return showHeading;
    }

    public void setShowHeading(boolean showHeading) {
        this.showHeading = showHeading;
    }

    public boolean isShowOnDesktop() {
        return showOnDesktop;
    }

    public void setShowOnDesktop(boolean showOnDesktop) {
        this.showOnDesktop = showOnDesktop;
    }

    public boolean isShowOnMobile() {
        return showOnMobile;
    }

    public void setShowOnMobile(boolean showOnMobile) {
        this.showOnMobile = showOnMobile;
    }

    // The caller chooses T, so a settings object of another class fails with ClassCastException
    // where the result is assigned, not here. A null settings object comes back as null.
    @SuppressWarnings("unchecked")
    public <T extends FieldSettingsDto> T getSettings() {
        return (T) settings;
    }

    // isInstance is false for null, so a missing settings object and one of another class both
    // give an empty Optional.
    public <T> Optional<T> getSettings(Class<T> type) {
        return type.isInstance(settings)
                ? Optional.of(type.cast(settings)) : Optional.empty();
    }

    public void setSettings(FieldSettingsDto settings) {
        this.settings = settings;
    }

}
