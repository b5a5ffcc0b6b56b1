package se.pelrabex.pages.helpers;

import java.awt.Component;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.dto.layout.CustomLayoutable;

/**
 * Shows a layout's title in the given locale. Default layouts carry only English and Swedish
 * titles, so they are shown in English when the JVM default language starts with "en", otherwise
 * in Swedish (as CustomLayoutPanel does).
 */
public class CustomLayoutComboBoxRenderer extends DefaultListCellRenderer {

    private final RestLocale locale;

    public CustomLayoutComboBoxRenderer(RestLocale locale) {
        this.locale = locale;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof CustomLayoutable) {
            CustomLayoutable customLayoutable = (CustomLayoutable) value;
            if (customLayoutable.isDefaultLayout()) {
                setText(customLayoutable.getTitle(Locale.getDefault().getLanguage().startsWith("en") ? RestLocale.en_GB : RestLocale.sv_SE));
            } else {
                setText(customLayoutable.getTitle(locale));
            }
        }
        return this;
    }
}
