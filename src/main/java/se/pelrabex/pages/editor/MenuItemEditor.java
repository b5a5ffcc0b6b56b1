/*
 * A modal dialog for editing one menu item. The constructor picks a settings panel by the item's
 * type and adds Save and Cancel buttons below it. showMenuItemEditor shows the dialog and then
 * returns whether the user saved. Because the dialog is modal, setVisible blocks until dispose()
 * is called, so the result read afterwards is final. MODEL, OBJECT and DOCUMENT items start with
 * Save disabled. Their panels get enableSaveButton to turn it on, and most panels get pack so they
 * can resize the dialog when their content changes.
 */
package se.pelrabex.pages.editor;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.MenuItemDto;
import se.pelrabex.pages.dto.layout.MenuItemType;
import se.pelrabex.pages.editor.menuitemsettingslayout.DocumentMenuItemSettingsLayout;
import se.pelrabex.pages.editor.menuitemsettingslayout.DropDownMenuItemSettingsLayout;
import se.pelrabex.pages.editor.menuitemsettingslayout.LatestChangesMenuItemSettingsLayout;
import se.pelrabex.pages.editor.menuitemsettingslayout.ListMenuItemSettingsLayout;
import se.pelrabex.pages.editor.menuitemsettingslayout.MatrixMenuItemSettingsLayout;
import se.pelrabex.pages.editor.menuitemsettingslayout.ModelMenuItemSettingsLayout;
import se.pelrabex.pages.editor.menuitemsettingslayout.NewVersionsMenuItemSettingsLayout;
import se.pelrabex.pages.editor.menuitemsettingslayout.ObjectMenuItemSettingsLayout;
import se.pelrabex.pages.helpers.MenuProviderFacade;

public class MenuItemEditor extends UIDialog {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

    private final MenuItemDto menuItemDto;
    private final JPanel pnlSettings;
    private final JButton btnSave;
    private final JButton btnCancel;

    /**
     * Starts as CANCELLED and becomes SAVED only in the Save handler, so closing the window or
     * pressing Cancel both report CANCELLED.
     */
    private Result result;

    public MenuItemEditor(MenuItemDto menuItemDto,
                          LanguageDto selectedLanguage,
                          Set<LanguageDto> allLanguagesInRepository,
                          UIDialog parent,
                          RestContext context,
                          List<PublishListProvider.PublishedList> lists,
                          MenuProviderFacade matrixMenuProvider,
                          ContentSelectorFactory contentSelectorFactory,
                          se.pelrabex.pages.dto.layout.Layout layout,
                          ExecutorService executorService) {
        // The second argument makes the dialog modal, which is what lets showMenuItemEditor read
        // the result right after setVisible returns.
        super(parent, true);

        this.result = Result.CANCELLED;
        this.menuItemDto = menuItemDto;

        this.btnSave = new JButton(BUNDLE.getString("PagesService.editor.buttonSave"));
        this.btnCancel = new JButton(BUNDLE.getString("PagesService.editor.buttonCancel"));
        // These three types are the ones whose panels receive enableSaveButton, so Save stays off
        // until the panel calls it back.
        if (menuItemDto.getType().equals(MenuItemType.MODEL) ||
                menuItemDto.getType().equals(MenuItemType.OBJECT) ||
                menuItemDto.getType().equals(MenuItemType.DOCUMENT)) {
            btnSave.setEnabled(false);
        }

        // Each supported type maps to its own settings panel. Any other type yields null, and
        // initComponents then lays out only the buttons.
        pnlSettings = switch (menuItemDto.getType()) {
            case MODEL -> new ModelMenuItemSettingsLayout(menuItemDto, selectedLanguage, allLanguagesInRepository, contentSelectorFactory, context, this::enableSaveButton, this::pack, executorService);
            case OBJECT -> new ObjectMenuItemSettingsLayout(menuItemDto, selectedLanguage, allLanguagesInRepository, context, contentSelectorFactory, this::enableSaveButton, this::pack, executorService);
            case DOCUMENT -> new DocumentMenuItemSettingsLayout(menuItemDto, selectedLanguage, allLanguagesInRepository, contentSelectorFactory, context, this::enableSaveButton, this::pack, executorService);
            case LIST -> new ListMenuItemSettingsLayout(menuItemDto, selectedLanguage, allLanguagesInRepository, lists, this::pack);
            case MATRIX -> MatrixMenuItemSettingsLayout.newInstance(menuItemDto, selectedLanguage, allLanguagesInRepository, matrixMenuProvider, this::pack);
            case LATEST_CHANGES -> new LatestChangesMenuItemSettingsLayout(menuItemDto, selectedLanguage, layout);
            case NEW_VERSIONS -> new NewVersionsMenuItemSettingsLayout(menuItemDto, selectedLanguage);
            case SUB_MENU -> new DropDownMenuItemSettingsLayout(menuItemDto, selectedLanguage);
            default -> null;
        };

        initComponents();
    }

    public static Result showMenuItemEditor(MenuItemDto menuItemDto,
                                            LanguageDto selectedLanguage,
                                            Set<LanguageDto> allLanguagesInRepository,
                                            UIDialog parentDialog,
                                            RestContext context,
                                            List<PublishListProvider.PublishedList> lists,
                                            MenuProviderFacade matrixMenuProvider,
                                            ContentSelectorFactory contentSelectorFactory,
                                            se.pelrabex.pages.dto.layout.Layout layout,
                                            ExecutorService executorService) {
        MenuItemEditor menuItemEditor = new MenuItemEditor(menuItemDto, selectedLanguage, allLanguagesInRepository, parentDialog, context, lists, matrixMenuProvider, contentSelectorFactory, layout, executorService);
        menuItemEditor.setLocationRelativeTo(parentDialog);
        menuItemEditor.revalidate();
        menuItemEditor.repaint();
        menuItemEditor.setVisible(true);
        return menuItemEditor.getResult();
    }

    public Result getResult() {
        return result;
    }

    private void initComponents() {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The type-specific part of the title comes from a bundle key built from the type's name
        // field, so each type needs a "PagesService.editor.menuType" key ending in that name.
        setTitle(BUNDLE.getString("PagesService.editor.editorTitlePrefix") + " " + BUNDLE.getString("PagesService.editor.menuType" + menuItemDto.getType().name));

        btnSave.addActionListener(this::btnSaveActionPerformed);
        btnCancel.addActionListener(this::btnCancelActionPerformed);

        // The insets are 14, the minimum width is 350, and there is one growing, filling column,
        // so the settings panel spans the full width.
        setLayout(new MigLayout("insets 14, width 350::, fillx", "[grow, fill]"));
        if (pnlSettings != null) {
            add(pnlSettings, "gapbottom 14, growx, wrap");
        }
        // "split 2" puts Save and Cancel in one cell, and "gapbefore push" moves that pair to the
        // right edge.
        add(btnSave, "gapbefore push, split 2");
        add(btnCancel);

        // Enter activates Save, but only while the button is enabled.
        getRootPane().setDefaultButton(btnSave);

        pack();

        // The focus request is queued on the event thread, so it runs once the modal dialog is
        // showing rather than during construction.
        if (!menuItemDto.getType().equals(MenuItemType.SUB_MENU)) {
            // Focus the save button unless this is a sub menu
            SwingUtilities.invokeLater(btnSave::grabFocus);
        }
    }

    /**
     * saveData runs before result is set, so an exception thrown there leaves the result as
     * CANCELLED. Listeners are detached before dispose().
     */
    private void btnSaveActionPerformed(ActionEvent event) {
        ((SavableDtoLayout) pnlSettings).saveData();
        result = Result.SAVED;
        removeListeners();
        dispose();
    }

    private void btnCancelActionPerformed(ActionEvent event) {
        removeListeners();
        // Cancel disposes the dialog and leaves result as CANCELLED.
        dispose();
    }

    /**
     * This is called back by the content panels. Besides enabling Save, it moves focus to the
     * button so Enter confirms straight away.
     */
    private void enableSaveButton() {
        btnSave.setEnabled(true);
        btnSave.grabFocus();
    }

    /**
     * The body is empty, so calling this has no effect on the dialog. Its size comes from pack().
     */
    protected void setSize(boolean reposition) {
    }

    /**
     * Only the MATRIX panel holds an editor listener to detach. This runs on Save and Cancel but
     * not when the window is closed directly.
     */
    private void removeListeners() {
        if (menuItemDto.getType() == MenuItemType.MATRIX) {
            ((MatrixMenuItemSettingsLayout) pnlSettings).removeEditorListener();
        }
    }

    /**
     * This is what showMenuItemEditor returns to its caller.
     */
    public enum Result {
        SAVED, CANCELLED
    }
}
