package se.pelrabex.pages.editor.widgets;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.menuitemsettings.SubMenuMenuItemSettingsDto;
import se.pelrabex.pages.editor.MenuItemLayout;
import se.pelrabex.pages.helpers.MenuProviderFacade;

// TODO(step 5): the sub-menu editor popup (rows of the sub-menu's items, add/remove/reorder, shown in the workspace under the invoker).
public class SubMenuPopup extends JPanel {

    private final SubMenuMenuItemSettingsDto settingsDto;
    private RestContext context;

    public SubMenuPopup(SubMenuMenuItemSettingsDto settingsDto, MenuItemLayout invoker, JLayeredPane workspace,
            SubMenuPopup parentPopup, LanguageDto selectedLanguage, Set<LanguageDto> allLanguagesInRepository,
            UIDialog parentDialog, RestContext context, List<PublishListProvider.PublishedList> lists,
            MenuProviderFacade matrixMenuProvider, ContentSelectorFactory contentSelectorFactory, int level,
            Layout publishProfileLayout, ExecutorService executor) {
        this.settingsDto = settingsDto;
        this.context = context;
    }

    public void showPopup() {
    }

    public void hidePopup() {
    }

    public SubMenuMenuItemSettingsDto getSettingsDto() {
        return settingsDto;
    }

    public void setContext(RestContext context) {
        this.context = context;
    }
}
