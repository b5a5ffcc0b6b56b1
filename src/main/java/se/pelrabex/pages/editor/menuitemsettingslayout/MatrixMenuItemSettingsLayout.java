package se.pelrabex.pages.editor.menuitemsettingslayout;

import java.util.Set;

import javax.swing.JPanel;

import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.MenuItemDto;
import se.pelrabex.pages.editor.SavableDtoLayout;
import se.pelrabex.pages.helpers.MenuProviderFacade;

// TODO(step 5): the matrix menu item settings (matrix editor from the menu provider, custom title, saves the matrix key and titles).
public class MatrixMenuItemSettingsLayout extends JPanel implements SavableDtoLayout {

    private MatrixMenuItemSettingsLayout() {
    }

    public static MatrixMenuItemSettingsLayout newInstance(MenuItemDto menuItemDto, LanguageDto selectedLanguage,
            Set<LanguageDto> allLanguagesInRepository, MenuProviderFacade matrixMenuProvider,
            Runnable menuItemEditorRefreshCallback) {
        return new MatrixMenuItemSettingsLayout();
    }

    public void removeOnOffButtonListener() {
    }

    @Override
    public void saveData() {
    }
}
