/*
 * Marker for menu settings; its JSON carries the concrete class name under "class".
 */
package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS,
              property = "class")
public interface MenuItemSettingsDto
{
}
