/*
 * Holds one menu entry: its type, titles per locale, an optional prefix, a custom-title flag and a
 * settings object of any MenuItemSettingsDto class. Required content is not stored but taken from
 * the type. The titles map is owned here: setTitles copies into it and getTitles returns a
 * read-only view.
 */
package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import se.pelrabex.mt.rest.RestLocale;

public class MenuItemDto
{
  private MenuItemType type;
  private final Map<RestLocale, String> titles = new HashMap<>();
  private String prefix = null;
  private boolean useCustomTitle = false;
  private MenuItemSettingsDto settings;

  /**
   * Hidden from JSON; throws NullPointerException if no type has been set, because it calls
   * straight into the type.
   */
  @JsonIgnore
  public Stream<RequiredContent> getRequiredContent()
  {
    return type.getRequiredContent();
  }

  public MenuItemType getType()
  {
    return type;
  }

  public void setType(MenuItemType type)
  {
    this.type = type;
  }

  public String getTitle(RestLocale languageCode)
  {
    return titles.getOrDefault(languageCode, "");
  }

  public void setTitle(RestLocale languageCode, String title)
  {
    titles.put(languageCode, title);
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

  public String getPrefix()
  {
    return prefix;
  }

  public void setPrefix(String prefix)
  {
    this.prefix = prefix;
  }

  public boolean isUseCustomTitle()
  {
    return useCustomTitle;
  }

  public void setUseCustomTitle(boolean useCustomTitle)
  {
    this.useCustomTitle = useCustomTitle;
  }

  /**
   * Unchecked cast: the caller chooses T, so a wrong choice fails with ClassCastException where
   * the result is used, not here.
   */
  @SuppressWarnings("unchecked")
  public <T extends MenuItemSettingsDto> T getSettings()
  {
    return (T) settings;
  }

  /**
   * Returns empty when settings is null or of another class, so callers can probe without casting.
   */
  public <T> Optional<T> getSettings(Class<T> type)
  {
    return type.isInstance(settings) ? Optional.of(type.cast(settings)) : Optional.empty();
  }

  public void setSettings(MenuItemSettingsDto settings)
  {
    this.settings = settings;
  }

  /**
   * The prefix is left out of this text.
   */
  @Override
  public String toString()
  {
    return "MenuItemDto{" +
           "type=" + type +
           ", titles=" + titles +
           ", useCustomTitle=" + useCustomTitle +
           ", settings=" + settings +
           '}';
  }
}
