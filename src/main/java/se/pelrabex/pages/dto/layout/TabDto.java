/*
 * Holds one tab: titles for each locale and an ordered list of fields. Required content comes from
 * each field's type for the given layout type. Fields can be added, removed and moved, setters
 * copy into the owned collections, and getters return read-only views.
 */
package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.editor.ModelObjectLayout;

@JsonPropertyOrder({"titles", "showOnDesktop", "showOnMobile", "fields"})
public class TabDto
{
  private final Map<RestLocale, String> titles = new HashMap<>();
  private final List<FieldDto> fields = new ArrayList<>();

  @JsonIgnore
  public Stream<RequiredContent> getRequiredContent(ModelObjectLayout.LayoutType layout)
  {
    return fields.stream().map(FieldDto::getType).flatMap(type -> type.getRequiredContent(layout));
  }

  @JsonIgnore
  public Stream<FieldDto> getUsedFields()
  {
    return fields.stream();
  }

  public String getTitle(RestLocale locale)
  {
    return titles.getOrDefault(locale, "");
  }

  // Rejects a null locale or title with NullPointerException before anything is stored.
  public void setTitle(RestLocale locale, String newTitle)
  {
    this.titles.put(Objects.requireNonNull(locale, "locale is null"),
                    Objects.requireNonNull(newTitle, "newTitle is null"));
  }

  public Map<RestLocale, String> getTitles()
  {
    return Collections.unmodifiableMap(titles);
  }

  public void setTitles(Map<RestLocale, String> titles)
  {
    this.titles.clear();
    this.titles.putAll(titles);
  }

  public List<FieldDto> getFields()
  {
    return Collections.unmodifiableList(fields);
  }

  public void setFields(List<FieldDto> fields)
  {
    this.fields.clear();
    this.fields.addAll(fields);
  }

  // removeAll drops every equal element, so a field that appears twice is removed both times.
  public void removeFields(Collection<FieldDto> fieldsToRemove)
  {
    fields.removeAll(fieldsToRemove);
  }

  // Indices out of range do nothing. toIndex counts in the list after the removal: with [a,b,c,d],
  // moving 0 to 2 gives [b,c,a,d].
  public void reorderFields(int fromIndex, int toIndex)
  {
    if(fromIndex > -1 && fromIndex < fields.size() && toIndex > -1 && toIndex <= fields.size()) {
      FieldDto fieldToMove = fields.get(fromIndex);
      // Removes the first equal element, which is not the one at fromIndex if an equal field
      // appears earlier.
      fields.remove(fieldToMove);
      // the list is one shorter after the removal, so an index at the old end appends
      fields.add(Math.min(toIndex, fields.size()), fieldToMove);
    }
  }

  public void addField(FieldDto fieldDto)
  {
    fields.add(Objects.requireNonNull(fieldDto));
  }

  // Removes only the first equal field.
  public void removeField(FieldDto fieldDto)
  {
    fields.remove(fieldDto);
  }
}
