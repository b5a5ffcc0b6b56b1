package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Jackson writes the concrete class name into a "class" property, so settings are read back as
 * their real type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "class")
public interface FieldSettingsDto {
	/* marker interface - all field settings must implement this */
}
