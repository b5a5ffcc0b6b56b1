package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Jackson stores the concrete class name under "class", so settings are read back as their
 * implementing type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "class")
public interface FunctionButtonSettingsDto {
    /* marker interface - all function button settings must implement this */
}
