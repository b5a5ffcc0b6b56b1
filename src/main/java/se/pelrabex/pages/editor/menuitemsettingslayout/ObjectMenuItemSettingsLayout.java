package se.pelrabex.pages.editor.menuitemsettingslayout;

import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.swing.JPanel;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.MenuItemDto;
import se.pelrabex.pages.editor.SavableDtoLayout;

// TODO(step 5): the object menu item settings (object chooser, custom title, saves the object and its titles).
public class ObjectMenuItemSettingsLayout extends JPanel implements SavableDtoLayout {

    public ObjectMenuItemSettingsLayout(MenuItemDto menuItemDto, LanguageDto selectedLanguage,
            Set<LanguageDto> allLanguagesInRepository, RestContext context,
            ContentSelectorFactory contentSelectorFactory, Runnable validDataCallback,
            Runnable menuItemEditorRefreshCallback, ExecutorService executorService) {
    }

    @Override
    public void saveData() {
    }
}
