/*
 * Holds one function button of a layout: its icon, kind, per-locale titles and kind-specific
 * settings, and reports what content the button needs. The titles live in a final map that the
 * setters refill and the getter exposes read-only. Required content is computed from the kind and,
 * for accessibility views, delegated to the settings object.
 */
package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.dto.layout.functionButtonSettings.AccessibilityViewSettingsDto;

public class FunctionButtonDto {
    private String icon;
    private FunctionButtonType type;
    private final Map<RestLocale, String> titles;
    private FunctionButtonSettingsDto settings;

    public FunctionButtonDto() {
        titles = new HashMap<>();
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public FunctionButtonType getType() {
        return type;
    }

    /**
     * Calls equals on the stored type, so the type must be set first or this throws
     * NullPointerException.
     */
    public boolean isType(FunctionButtonType type) {
        return this.type.equals(type);
    }

    public void setType(FunctionButtonType type) {
        this.type = type;
    }

    public String getTitle(RestLocale languageCode) {
        return titles.getOrDefault(languageCode, "");
    }

    public void setTitle(RestLocale language, String title) {
        this.titles.put(language, title);
    }

    public Map<RestLocale, String> getTitles() {
        return Collections.unmodifiableMap(titles);
    }

    public void setTitles(Map<RestLocale, String> titles) {
        this.titles.clear();
        this.titles.putAll(titles);
    }

    public FunctionButtonSettingsDto getSettings() {
        return settings;
    }

    public void setSettings(FunctionButtonSettingsDto settings) {
        this.settings = settings;
    }

    /**
     * Kept out of the JSON, and the type must be non-null. SEARCH needs SEARCH content, while
     * ACCESSIBILITY_VIEW asks its settings, which must then be a non-null
     * AccessibilityViewSettingsDto or the call throws. Any other kind needs nothing.
     */
    @JsonIgnore
    public Stream<RequiredContent> getRequiredContent() {
        if (type.equals(FunctionButtonType.SEARCH)) {
            return Stream.of(RequiredContent.SEARCH);
        }
        if (type.equals(FunctionButtonType.ACCESSIBILITY_VIEW)) {
            return ((AccessibilityViewSettingsDto) settings).getRequiredContent();
        }
        return Stream.empty();
    }

}
