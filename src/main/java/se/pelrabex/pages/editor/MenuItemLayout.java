/*
 * A fixed-width row panel that shows one menu item's type icon and title. SUB_MENU rows also get a
 * button that hands the item's settings and the row to showSubMenuCallback. The title is either
 * the item's custom title or is resolved by type: through the RestContext for MODEL, OBJECT and
 * DOCUMENT, from the published lists for LIST, or from the matrix menu provider for MATRIX.
 * editMenu opens MenuItemEditor modally, then refreshes the title and runs menuItemEditedCallback.
 * The context may arrive later through setContext; until then, content-backed items show a loading
 * text. getNewMenuItemLayout returns null for items that MenuEditor's validator rejects.
 */
package se.pelrabex.pages.editor;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.MenuItemDto;
import se.pelrabex.pages.dto.layout.MenuItemType;
import se.pelrabex.pages.dto.layout.menuitemsettings.DocumentMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.ListMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.MatrixMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.ModelMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.ObjectMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.SubMenuMenuItemSettingsDto;
import se.pelrabex.pages.helpers.MenuProviderFacade;
import se.pelrabex.pages.helpers.UIHelper;

public class MenuItemLayout extends JPanel {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

    private final MenuItemDto menuItemDto;
    private final LanguageDto selectedLanguage;
    private final Set<LanguageDto> allLanguagesInRepository;

    private final JLabel lblIcon;
    private final JLabel lblTitle;
    private final JButton btnOpenSubMenu;

    private final Consumer<MenuItemDto> menuItemRemoveCallback;
    private final UIDialog parentDialog;
    private final List<PublishListProvider.PublishedList> lists;
    private final MenuProviderFacade matrixMenuProvider;
    private final BiConsumer<SubMenuMenuItemSettingsDto, MenuItemLayout> showSubMenuCallback;
    private final Runnable menuItemEditedCallback;
    private final ContentSelectorFactory contentSelectorFactory;
    private final Layout layout;

    private final ExecutorService executorService;

    /**
     * This is not final because it can be null at construction and supplied later through
     * setContext. updateTitle checks it before any REST lookup.
     */
    private RestContext context;

    public MenuItemLayout(MenuItemDto menuItemDto,
                          LanguageDto selectedLanguage,
                          Set<LanguageDto> allLanguagesInRepository,
                          UIDialog parentDialog,
                          RestContext context,
                          List<PublishListProvider.PublishedList> lists,
                          MenuProviderFacade matrixMenuProvider,
                          Consumer<MenuItemDto> menuItemRemoveCallback,
                          BiConsumer<SubMenuMenuItemSettingsDto, MenuItemLayout> showSubMenuCallback,
                          Runnable menuItemEditedCallback,
                          ContentSelectorFactory contentSelectorFactory,
                          Layout layout,
                          ExecutorService executorService) {
        this.menuItemDto = menuItemDto;
        this.selectedLanguage = selectedLanguage;
        this.allLanguagesInRepository = allLanguagesInRepository;
        this.parentDialog = parentDialog;
        this.context = context;
        this.lists = lists;
        this.matrixMenuProvider = matrixMenuProvider;
        this.menuItemRemoveCallback = menuItemRemoveCallback;
        this.showSubMenuCallback = showSubMenuCallback;
        this.menuItemEditedCallback = menuItemEditedCallback;
        this.contentSelectorFactory = contentSelectorFactory;
        this.layout = layout;
        this.executorService = executorService;

        // setText also sets the tooltip, so a title clipped by the fixed 150-pixel row can still
        // be read in full on hover.
        this.lblTitle = new JLabel() {

            @Override
            public void setText(String text) {
                super.setText(text);
                setToolTipText(text);
            }
        };

        this.btnOpenSubMenu = UIHelper.getIconButton("icon:o16/navigate_down.png", null);
        this.lblIcon = new JLabel();
        try {
            // The type's icon field must form a valid URL. A malformed one is rethrown unchecked,
            // which aborts construction.
            lblIcon.setIcon(new ImageIcon(new URL(menuItemDto.getType().icon)));
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }

        // Components are added first, and then updateTitle fills the label from the item and its
        // context.
        initComponents();
        updateTitle();
    }

    public static MenuItemLayout getNewMenuItemLayout(MenuItemDto menuItemDto,
                                                      LanguageDto selectedLanguage,
                                                      Set<LanguageDto> allLanguagesInRepository,
                                                      UIDialog parentDialog,
                                                      RestContext context,
                                                      List<PublishListProvider.PublishedList> lists,
                                                      MenuProviderFacade matrixMenuProvider,
                                                      Consumer<MenuItemDto> menuItemRemoveCallback,
                                                      BiConsumer<SubMenuMenuItemSettingsDto, MenuItemLayout> showSubMenuCallback,
                                                      Runnable menuItemEditedCallback,
                                                      ContentSelectorFactory contentSelectorFactory,
                                                      Layout layout,
                                                      ExecutorService executorService) {
        // The validator is built from the same context, lists and matrix provider used for title
        // lookup. A rejected item yields null, so callers must check the result before adding the
        // row.
        if (MenuEditor.createMenuItemValidator(context, lists, matrixMenuProvider).test(menuItemDto)) {
            return new MenuItemLayout(menuItemDto,
                    selectedLanguage,
                    allLanguagesInRepository,
                    parentDialog,
                    context,
                    lists,
                    matrixMenuProvider,
                    menuItemRemoveCallback,
                    showSubMenuCallback,
                    menuItemEditedCallback,
                    contentSelectorFactory,
                    layout,
                    executorService);
        } else {
            return null;
        }
    }

    public void changeSubMenuButtonIcon(String icon) {
        this.btnOpenSubMenu.setIcon(new HiDpiIcon(icon));
    }

    /**
     * Re-resolving the title here replaces the loading text that updateTitle shows while the
     * context is null.
     */
    public void setContext(RestContext context) {
        this.context = context;
        updateTitle();
    }

    private void initComponents() {
        if (menuItemDto.getType().equals(MenuItemType.SUB_MENU)) {
            // The listener is attached only for SUB_MENU items, whose settings are cast to
            // SubMenuMenuItemSettingsDto. The row itself is passed too, so the callback knows
            // which row opened the sub menu.
            btnOpenSubMenu.addActionListener((e) -> showSubMenuCallback.accept((SubMenuMenuItemSettingsDto) menuItemDto.getSettings(), this));
        }
        // The row has a fixed width of 150 and three columns: icon, growing title, and optional
        // sub-menu button.
        setLayout(new MigLayout("insets 1, fill, width 150!", "[][grow][]"));
        setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));
        add(lblIcon, "width 16!");
        // A minimum width of "0%" lets the title shrink below its text width inside the fixed row
        // instead of pushing the button out.
        add(lblTitle, "width 0%::");
        if (menuItemDto.getType().equals(MenuItemType.SUB_MENU)) {
            add(btnOpenSubMenu, "gapbefore push");
        }
    }

    /**
     * The dialog's Result is ignored, so the title refresh and menuItemEditedCallback run after
     * both Save and Cancel. Because the editor is modal, both run only once it has closed.
     */
    public void editMenu() {
        MenuItemEditor.showMenuItemEditor(menuItemDto, selectedLanguage, allLanguagesInRepository, this.parentDialog, this.context, this.lists, this.matrixMenuProvider, this.contentSelectorFactory, this.layout, this.executorService);
        updateTitle();

        menuItemEditedCallback.run();
    }

    /**
     * The current label text and a removal action are handed to the confirmation popup. The item
     * reaches menuItemRemoveCallback only through that action.
     */
    public void removeMenu(Component component) {
        UIHelper.deleteConfirmationPopup(component, lblTitle.getText(), this.parentDialog, () -> {
            menuItemRemoveCallback.accept(this.menuItemDto);
        });
    }

    private void updateTitle() {
        // A custom title takes precedence and needs no context, so it displays even before the
        // context arrives.
        if (menuItemDto.isUseCustomTitle()) {
            lblTitle.setText(menuItemDto.getTitle(selectedLanguage.getLocale()));
        } else {
            // Only these three types look content up through the context. The other types resolve
            // from lists, the matrix provider or the item itself, so they never need it.
            if (context == null && (menuItemDto.getType().equals(MenuItemType.MODEL) || menuItemDto.getType().equals(MenuItemType.OBJECT) || menuItemDto.getType().equals(MenuItemType.DOCUMENT))) {
                lblTitle.setText(BUNDLE.getString("PagesService.loadingData"));
            } else {
                switch (menuItemDto.getType()) {
                    case MODEL -> {
                        ModelMenuItemSettingsDto modelMenuItemSettingsDto = (ModelMenuItemSettingsDto) menuItemDto.getSettings();
                        // If the model is not found, the label keeps its previous text, for
                        // example a loading text shown earlier. The object and document branches
                        // behave the same way.
                        RestModel restModel = context.model(modelMenuItemSettingsDto.getModelUuid());
                        if (restModel != null) {
                            lblTitle.setText(restModel.getTitle(selectedLanguage.getLocale()));
                        }
                    }
                    case OBJECT -> {
                        ObjectMenuItemSettingsDto objectMenuItemSettingsDto = (ObjectMenuItemSettingsDto) menuItemDto.getSettings();
                        RestObject restObject = context.object(objectMenuItemSettingsDto.getObjectUuid());
                        if (restObject != null) {
                            lblTitle.setText(restObject.getTitle(selectedLanguage.getLocale()));
                        }
                    }
                    case DOCUMENT -> {
                        DocumentMenuItemSettingsDto documentMenuItemSettingsDto = (DocumentMenuItemSettingsDto) menuItemDto.getSettings();
                        RestDocument restDocument = context.document(documentMenuItemSettingsDto.toDocumentID());
                        if (restDocument != null) {
                            lblTitle.setText(restDocument.getTitle(selectedLanguage.getLocale()));
                        }
                    }
                    case LIST -> {
                        ListMenuItemSettingsDto listMenuItemSettingsDto = (ListMenuItemSettingsDto) menuItemDto.getSettings();
                        // Every list is checked. If none matches, the old text stays; if several
                        // match, the last match wins.
                        lists.forEach(list -> {
                            if (list.getUUID().equals(listMenuItemSettingsDto.getListUuid())) {
                                lblTitle.setText(list.getTitle(selectedLanguage.toMTLanguage()));
                            }
                        });
                    }
                    case MATRIX -> {
                        MatrixMenuItemSettingsDto matrixMenuItemSettingsDto = (MatrixMenuItemSettingsDto) menuItemDto.getSettings();
                        // orElseThrow throws NoSuchElementException when the key is unknown to the
                        // provider, so an unresolvable matrix item fails here rather than showing
                        // a blank title.
                        MenuProvider.ProvidedMenuItem matrixMenuItem = matrixMenuProvider.getMenuItemBySerializedKey(matrixMenuItemSettingsDto.getMatrixKey()).orElseThrow();
                        lblTitle.setText(matrixMenuItem.getTitle(selectedLanguage.toMTLanguage()));
                    }
                    // LATEST_CHANGES, NEW_VERSIONS, SUB_MENU and any other remaining types show
                    // the item's own title for the selected locale.
                    default -> {
                        lblTitle.setText(menuItemDto.getTitle(selectedLanguage.getLocale()));
                    }
                }
            }
        }
        // A new title can change the label's preferred size, so the row is laid out and painted
        // again.
        revalidate();
        repaint();
    }

    public MenuItemDto getMenuItemDto() {
        return menuItemDto;
    }
}
