/*
 * Adds object display options to what CustomLayoutable provides: hiding the breakdown and
 * information icons, and a link-following mode that starts at NONE. A factory builds the entry
 * titled for all objects, with English and Swedish titles.
 */
package se.pelrabex.pages.dto.layout;

import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.editor.ModelObjectLayout;
import se.pelrabex.pages.generators.JsonGenerator;

public class SettingsForObjects extends CustomLayoutable
{
  private boolean hideBreakdownIcon = false;
  private boolean hideInformationIcon = false;
  private JsonGenerator.FollowLinks followLinks = JsonGenerator.FollowLinks.NONE;

  /**
   * Uses the OBJECT layout type and the largest int as its priority, so no other int priority can
   * be higher.
   */
  public static SettingsForObjects newDefaultSettingsForObjects()
  {
    SettingsForObjects defSettingsForObjects = new SettingsForObjects(ModelObjectLayout.LayoutType.OBJECT,
                                                                      Integer.MAX_VALUE);
    defSettingsForObjects.setTitle(RestLocale.en_GB, "Default for all objects");
    defSettingsForObjects.setTitle(RestLocale.sv_SE, "Standard för alla objekt");
    return defSettingsForObjects;
  }

  /**
   * Leaves type and priority as the parent's no-argument constructor sets them.
   */
  public SettingsForObjects()
  {
  }

  public SettingsForObjects(ModelObjectLayout.LayoutType type, int priority)
  {
    super(type, priority);
  }

  public boolean isHideBreakdownIcon()
  {
    return hideBreakdownIcon;
  }

  public void setHideBreakdownIcon(boolean hideBreakdownIcon)
  {
    this.hideBreakdownIcon = hideBreakdownIcon;
  }

  public boolean isHideInformationIcon()
  {
    return hideInformationIcon;
  }

  public void setHideInformationIcon(boolean hideInformationIcon)
  {
    this.hideInformationIcon = hideInformationIcon;
  }

  public JsonGenerator.FollowLinks getFollowLinks()
  {
    return followLinks;
  }

  public void setFollowLink(JsonGenerator.FollowLinks followLinks)
  {
    this.followLinks = followLinks;
  }
}
