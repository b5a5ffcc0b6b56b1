/*
 * Describes a relation kind by a type string, a name and forward and reverse labels for each
 * locale, and a selected flag that starts true. Each map is owned here: bulk setters replace its
 * contents and map getters return read-only views.
 */
package se.pelrabex.pages.dto.layout;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.mt.rest.RestLocale;

public class RelationDto
{
  private String type;
  private final Map<RestLocale, String> name = new HashMap<>();
  private final Map<RestLocale, String> labelForward = new HashMap<>();
  private final Map<RestLocale, String> labelReverse = new HashMap<>();
  private boolean selected = true;

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  /**
   * Returns null for a locale with no name, unlike the label getters, which return an empty
   * string.
   */
  public String getName(RestLocale locale)
  {
    return name.get(locale);
  }

  public void setName(RestLocale locale, String name)
  {
    this.name.put(locale, name);
  }

  public Map<RestLocale, String> getName()
  {
    return Collections.unmodifiableMap(name);
  }

  /**
   * Clears first, so a null map throws NullPointerException after the old names are already gone.
   */
  public void setName(Map<RestLocale, String> name)
  {
    this.name.clear();
    this.name.putAll(name);
  }

  /**
   * An unset locale yields "", e.g. a label set only for en_GB gives "" for sv_SE.
   */
  public String getLabelForward(RestLocale languageCode)
  {
    return labelForward.getOrDefault(languageCode, "");
  }

  public void setLabelForward(RestLocale language, String label)
  {
    this.labelForward.put(language, label);
  }

  public Map<RestLocale, String> getLabelForward()
  {
    return Collections.unmodifiableMap(labelForward);
  }

  public void setLabelForward(Map<RestLocale, String> labelForward)
  {
    this.labelForward.clear();
    this.labelForward.putAll(labelForward);
  }

  public String getLabelReverse(RestLocale languageCode)
  {
    return labelReverse.getOrDefault(languageCode, "");
  }

  public void setLabelReverse(RestLocale language, String label)
  {
    this.labelReverse.put(language, label);
  }

  public Map<RestLocale, String> getLabelReverse()
  {
    return Collections.unmodifiableMap(labelReverse);
  }

  public void setLabelReverse(Map<RestLocale, String> labelReverse)
  {
    this.labelReverse.clear();
    this.labelReverse.putAll(labelReverse);
  }

  public boolean isSelected()
  {
    return selected;
  }

  public void setSelected(boolean selected)
  {
    this.selected = selected;
  }
}
