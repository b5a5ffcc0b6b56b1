package se.pelrabex.pages.dto.layout.fieldsettings;

import java.util.HashMap;
import java.util.Map;

import se.pelrabex.pages.dto.layout.FieldSettingsDto;

public class ExtensionFieldSettingsDto implements FieldSettingsDto {
    private String providerId;
    private Map<String, String> settings;

    /**
     * The provider ID is null until set; the settings start as an empty map.
     */
    public ExtensionFieldSettingsDto() {
        settings = new HashMap<>();
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    /**
     * Copies the entries, so later changes to the caller's map do not affect this DTO.
     */
    public void setSettings(Map<String, String> settings) {
        this.settings = new HashMap<>(settings);
    }
}
