/*
 * The renderer lets DefaultListCellRenderer set colours and the default text, then replaces the
 * text with the list's title.
 */
package se.pelrabex.pages.helpers;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.pages.dto.layout.LanguageDto;

/**
 * Shows a published list's title in the selected language. A null value keeps the empty text.
 */
public class ListComboBoxRenderer extends DefaultListCellRenderer {

    private final LanguageDto selectedLanguage;

    public ListComboBoxRenderer(LanguageDto selectedLanguage) {
        this.selectedLanguage = selectedLanguage;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value != null) {
            // Any non-null item that is not a PublishedList throws ClassCastException here.
            // toMTLanguage gives the language form that getTitle takes.
            setText(((PublishListProvider.PublishedList) value).getTitle(selectedLanguage.toMTLanguage()));
        }
        return this;
    }
}
