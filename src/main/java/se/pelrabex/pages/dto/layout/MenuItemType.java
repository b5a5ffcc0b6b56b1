/*
 * Lists the kinds of menu item, each with the string used for it in JSON and an icon reference,
 * and maps a few kinds to the content they need.
 */
package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.stream.Stream;

public enum MenuItemType
{
  MODEL("model", "icon:t16/document_empty_landscape.png"),
  OBJECT("object", "icon:t16/objects.png"),
  DOCUMENT("document", "icon:t16/document_empty.png"),
  LIST("list", "icon:t16/list.png"),
  MATRIX("matrix", "icon:o16/table.png"),
  LATEST_CHANGES("latestChanges", "icon:t16/calendar_clock.png"),
  NEW_VERSIONS("newVersions", "icon:t16/clock_back.png"),
  SUB_MENU("submenu", "icon:t16/drop_down_list.png"),
  NOT_AVAILABLE_IN_PREVIEW("notAvailableInPreview", "");

  /**
   * Serialised as this string instead of the constant name, e.g. LATEST_CHANGES becomes
   * "latestChanges".
   */
  @JsonValue
  public String name;
  public String icon;

  MenuItemType(String name, String icon)
  {
    this.name = name;
    this.icon = icon;
  }

  /**
   * Only LIST, MATRIX, LATEST_CHANGES and NEW_VERSIONS need content, one item each; every other
   * kind yields an empty stream.
   */
  public Stream<RequiredContent> getRequiredContent()
  {
    switch(this) {
      case LIST:
        return Stream.of(RequiredContent.LISTS);
      case MATRIX:
        return Stream.of(RequiredContent.MATRIX);
      case LATEST_CHANGES:
        return Stream.of(RequiredContent.LATEST_CHANGES);
      case NEW_VERSIONS:
        return Stream.of(RequiredContent.NEW_VERSIONS);
      default:
        return Stream.empty();
    }
  }
}
