package se.pelrabex.pages.helpers;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * For Boolean items: false shows the date only, true the date and time. A null value keeps the
 * empty text.
 */
public class FormatComboboxRenderer extends DefaultListCellRenderer {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value != null) {
            if ((Boolean) value) {
                setText(BUNDLE.getString("PagesService.editor.labelFormatDateAndTime"));
            } else {
                setText(BUNDLE.getString("PagesService.editor.labelFormatDate"));
            }
        }
        return this;
    }
}
