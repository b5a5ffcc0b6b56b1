package se.pelrabex.pages.editor.menuitemsettingslayout;

import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.swing.JPanel;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.MenuItemDto;
import se.pelrabex.pages.editor.SavableDtoLayout;

// TODO(step 5): the model menu item settings (model chooser, custom title, saves the model and its titles).
public class ModelMenuItemSettingsLayout extends JPanel implements SavableDtoLayout {

    public ModelMenuItemSettingsLayout(MenuItemDto menuItemDto, LanguageDto selectedLanguage,
            Set<LanguageDto> allLanguagesInRepository, ContentSelectorFactory contentSelectorFactory,
            RestContext context, Runnable validDataCallback, Runnable menuItemEditorRefreshCallback,
            ExecutorService executorService) {
    }

    @Override
    public void saveData() {
    }
}
