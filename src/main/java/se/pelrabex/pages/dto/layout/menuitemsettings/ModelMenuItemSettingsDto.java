/*
 * Refers a menu item to a model by its uuid, with an optional web id stored alongside; both are
 * plain mutable strings.
 */
package se.pelrabex.pages.dto.layout.menuitemsettings;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import se.pelrabex.pages.dto.layout.MenuItemSettingsDto;

/**
 * Unknown JSON properties are skipped when reading, so stored settings that carry extra fields
 * still deserialize.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ModelMenuItemSettingsDto implements MenuItemSettingsDto {

    private String modelUuid;

    private String modelWebId;

    public ModelMenuItemSettingsDto() {

    }
    /**
     * Leaves modelWebId null; it has to be set separately.
     */
    public ModelMenuItemSettingsDto(String modelUuid) {
        this.modelUuid = modelUuid;
    }

    public String getModelUuid() {
        return modelUuid;
    }

    public void setModelUuid(String modelUuid) {
        this.modelUuid = modelUuid;
    }

    public void setModelWebId(String modelWebId) {
        this.modelWebId = modelWebId;
    }

    public String getModelWebId() {
        return modelWebId;
    }

    @Override
    public String toString() {
        return "ModelMenuItemSettingsDto{" +
                "modelUuid='" + modelUuid + '\'' +
                ", modelWebId='" + modelWebId + '\'' +
                '}';
    }
}
