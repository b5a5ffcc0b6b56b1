/*
 * Builds a bordered row showing a custom layout's title next to a count of its elements. All text
 * is computed once in the constructor, so the row does not follow later changes to the layoutable.
 * getCustomLayoutable returns the object the row was built from.
 */
package se.pelrabex.pages.editor.widgets.customlayoutselectors;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.pages.dto.layout.CustomLayoutable;
import se.pelrabex.pages.editor.ModelObjectLayout;
import se.pelrabex.pages.helpers.CachedStore;

public class CustomLayoutPanel extends JPanel {

  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");
  private final CustomLayoutable customLayoutable;

  public CustomLayoutPanel(CustomLayoutable customLayoutable, CachedStore store, RestLocale selectedLanguage) {
    this.customLayoutable = customLayoutable;
    final JLabel lblTitle = new JLabel();
    // Default layouts ignore selectedLanguage. Their title follows the JVM default locale: English
    // UK when its language starts with "en" (for example "en" from en_US), Swedish otherwise. The
    // label is disabled, which greys it out.
    if(customLayoutable.isDefaultLayout()) {
      lblTitle.setText(customLayoutable.getTitle(Locale.getDefault().getLanguage().startsWith("en") ? RestLocale.en_GB : RestLocale.sv_SE));
      lblTitle.setEnabled(false);
    } else {
      lblTitle.setText(customLayoutable.getTitle(selectedLanguage));
    }

    JLabel lblElementCount;
    // A last element count of -1 leaves the label empty. Otherwise the number is followed by a
    // bundle suffix picked by layout type and count. For example, a MODEL layout with 1 gets the
    // model singular suffix, and any other type with 3 gets the object plural suffix.
    if(customLayoutable.getLastElementCount() == -1){
      lblElementCount = new JLabel("");
    }else {
      lblElementCount = new JLabel(customLayoutable.getType() == ModelObjectLayout.LayoutType.MODEL ?
          customLayoutable.getLastElementCount() + " " +
              (customLayoutable.getLastElementCount() == 1 ? BUNDLE.getString("PagesService.editor.modelCountSuffixSingular") : BUNDLE.getString("PagesService.editor.modelCountSuffixPlural"))
          :
          customLayoutable.getLastElementCount() + " " +
              (customLayoutable.getLastElementCount() == 1 ? BUNDLE.getString("PagesService.editor.objectCountSuffixSingular") : BUNDLE.getString("PagesService.editor.objectCountSuffixPlural"))
      );
    }

    lblElementCount.setEnabled(false);
    setLayout(new MigLayout("fill", "[][]"));
    // The MigLayout width 0:200:200 lets the title shrink to nothing but never grow past 200,
    // while the count keeps a fixed 100.
    add(lblTitle, "width 0:200:200");
    add(lblElementCount, "width 100");
    setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));
  }

  public CustomLayoutable getCustomLayoutable() {
    return customLayoutable;
  }
}
