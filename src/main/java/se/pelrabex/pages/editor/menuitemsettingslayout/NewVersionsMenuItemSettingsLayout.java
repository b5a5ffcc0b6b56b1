package se.pelrabex.pages.editor.menuitemsettingslayout;

import javax.swing.JPanel;

import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.MenuItemDto;
import se.pelrabex.pages.editor.SavableDtoLayout;

// TODO(step 5): the new-versions menu item settings (number of days, custom title; saves setNumOfDays).
public class NewVersionsMenuItemSettingsLayout extends JPanel implements SavableDtoLayout {

    public NewVersionsMenuItemSettingsLayout(MenuItemDto menuItemDto, LanguageDto selectedLanguage) {
    }

    @Override
    public void saveData() {
    }
}
