/*
 * Holds display settings for a model area: navigation and icon options, stroke and fill styling,
 * settings per object layout, popup containers and view toggles. Each new instance starts with one
 * default object container in the popup list. Both lists are owned here: setters replace their
 * contents and getters return read-only views. isDefaultSettings checks only the styling values
 * against the public defaults and is kept out of JSON.
 */
package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class ModelAreaSettingsDto
{
  /**
   * These constants feed both the field initialisers and isDefaultSettings, so changing one value
   * changes both.
   */
  public static final String DEFAULT_STROKE_COLOR = "#4a4a4a";
  public static final int DEFAULT_STROKE_WIDTH = 1;
  public static final String DEFAULT_FILL_COLOR = "#ff9326";
  public static final boolean DEFAULT_USE_FILL_COLOR = false;

  private boolean breadcrumbs = true;
  private boolean shadowsOnObjects = false;
  private String breakdownIcons = "icon:o16/nav_down.png";
  private String informationIcons = "icon:o16/information.png";
  private String strokeColor = DEFAULT_STROKE_COLOR;
  private int strokeWidth = DEFAULT_STROKE_WIDTH;
  private String fillColor = DEFAULT_FILL_COLOR;
  private boolean useFillColor = DEFAULT_USE_FILL_COLOR;
  private final List<SettingsForObjects> settingsForObjects = new ArrayList<>();
  private boolean scrollableModel = false;
  private boolean showPopup = false;
  private final List<ContainerDto> popupSettings = new ArrayList<>();
  private boolean showMiniMap = false;

  /**
   * The popup list is never empty on a fresh instance; setPopupSettings replaces this default
   * entry, even with an empty list.
   */
  public ModelAreaSettingsDto()
  {
    popupSettings.add(ContainerDto.newDefaultObjectContainer());
  }

  public boolean isBreadcrumbs()
  {
    return breadcrumbs;
  }

  public void setBreadcrumbs(boolean breadcrumbs)
  {
    this.breadcrumbs = breadcrumbs;
  }

  public boolean isShadowsOnObjects()
  {
    return shadowsOnObjects;
  }

  public void setShadowsOnObjects(boolean shadowsOnObjects)
  {
    this.shadowsOnObjects = shadowsOnObjects;
  }

  public String getBreakdownIcons()
  {
    return breakdownIcons;
  }

  public void setBreakdownIcons(String breakdownIcons)
  {
    this.breakdownIcons = breakdownIcons;
  }

  public String getInformationIcons()
  {
    return informationIcons;
  }

  public void setInformationIcons(String informationIcons)
  {
    this.informationIcons = informationIcons;
  }

  public String getStrokeColor()
  {
    return strokeColor;
  }

  public void setStrokeColor(String strokeColor)
  {
    this.strokeColor = strokeColor;
  }

  public int getStrokeWidth()
  {
    return strokeWidth;
  }

  public void setStrokeWidth(int strokeWidth)
  {
    this.strokeWidth = strokeWidth;
  }

  public String getFillColor()
  {
    return fillColor;
  }

  public void setFillColor(String fillColor)
  {
    this.fillColor = fillColor;
  }

  /**
   * Named getUseFillColor rather than isUseFillColor; Jackson still reads it as the useFillColor
   * property.
   */
  public boolean getUseFillColor()
  {
    return useFillColor;
  }

  public void setUseFillColor(boolean useFillColor)
  {
    this.useFillColor = useFillColor;
  }

  public List<SettingsForObjects> getSettingsForObjects()
  {
    return Collections.unmodifiableList(settingsForObjects);
  }

  /**
   * Matches on layout id; if several entries share an id, findAny may return any of them, and an
   * unmatched id gives empty.
   */
  public Optional<SettingsForObjects> getSettingsForObjectsByLayoutId(long layoutId)
  {
    return settingsForObjects.stream().filter(settings -> settings.getLayoutId() == layoutId).findAny();
  }

  /**
   * Copies the elements, so later changes to the caller's list do not reach this object; a null
   * list throws NullPointerException after clear has already emptied the current list.
   */
  public void setSettingsForObjects(List<SettingsForObjects> settingsForObjects)
  {
    this.settingsForObjects.clear();
    this.settingsForObjects.addAll(settingsForObjects);
  }

  public boolean isScrollableModel()
  {
    return scrollableModel;
  }

  public void setScrollableModel(boolean scrollableModel)
  {
    this.scrollableModel = scrollableModel;
  }

  public boolean isShowPopup()
  {
    return showPopup;
  }

  public void setShowPopup(boolean showPopup)
  {
    this.showPopup = showPopup;
  }

  public List<ContainerDto> getPopupSettings()
  {
    return Collections.unmodifiableList(popupSettings);
  }

  public void setPopupSettings(List<ContainerDto> popupSettings)
  {
    this.popupSettings.clear();
    this.popupSettings.addAll(popupSettings);
  }

  public boolean isShowMiniMap()
  {
    return showMiniMap;
  }

  public void setShowMiniMap(boolean showMiniMap)
  {
    this.showMiniMap = showMiniMap;
  }

  /**
   * Only fill colour, stroke colour and stroke width count: with "#4a4a4a", width 1 and "#ff9326"
   * this is true even if useFillColor or breadcrumbs changed, while width 2 makes it false.
   */
  @JsonIgnore
  public boolean isDefaultSettings()
  {
    return DEFAULT_FILL_COLOR.equals(fillColor) &&
           DEFAULT_STROKE_COLOR.equals(strokeColor) &&
           DEFAULT_STROKE_WIDTH == strokeWidth;
  }

}
