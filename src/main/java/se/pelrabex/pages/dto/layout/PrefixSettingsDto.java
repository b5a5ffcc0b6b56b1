/*
 * Holds three flags for showing model, symbol and document prefixes.
 */
package se.pelrabex.pages.dto.layout;

public class PrefixSettingsDto
{
  /**
   * All three start true, so a JSON body without these fields leaves every prefix shown.
   */
  private boolean showModelPrefix = true;
  private boolean showSymbolPrefix = true;
  private boolean showDocumentPrefix = true;

  public void setShowModelPrefix(boolean showModelPrefix)
  {
    this.showModelPrefix = showModelPrefix;
  }

  public void setShowSymbolPrefix(boolean showSymbolPrefix)
  {
    this.showSymbolPrefix = showSymbolPrefix;
  }

  public void setShowDocumentPrefix(boolean showDocumentPrefix)
  {
    this.showDocumentPrefix = showDocumentPrefix;
  }

  public boolean isShowModelPrefix()
  {
    return showModelPrefix;
  }

  public boolean isShowSymbolPrefix()
  {
    return showSymbolPrefix;
  }

  public boolean isShowDocumentPrefix()
  {
    return showDocumentPrefix;
  }
}
