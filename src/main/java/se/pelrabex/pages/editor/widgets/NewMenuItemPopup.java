/*
 * Shows a pop-up list of menu item types, and for the picked type creates a MenuItemDto with
 * default titles and a settings object, then opens MenuItemEditor on it. Mouse handling in the
 * constructor makes hovering select a row and a release on a row close the popup. onConfirm, and
 * onHide through it, hand the selected type to onSelection. A saved item goes to
 * newMenuItemConsumer before the optional callback runs, and the popup keeps no list of items
 * itself. MODEL, OBJECT and DOCUMENT need a non-null RestContext: without one they are drawn
 * disabled and ignored.
 */
package se.pelrabex.pages.editor.widgets;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.dialog.UIListPopupRenderer;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.MenuItemDto;
import se.pelrabex.pages.dto.layout.MenuItemType;
import se.pelrabex.pages.dto.layout.menuitemsettings.DocumentMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.LatestChangesMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.ListMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.MatrixMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.ModelMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.NewVersionsMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.ObjectMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.SubMenuMenuItemSettingsDto;
import se.pelrabex.pages.editor.MenuItemEditor;
import se.pelrabex.pages.helpers.MenuProviderFacade;

public class NewMenuItemPopup extends UIPopup {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

    /**
     * Single-selection list of offered types; its selected value drives onSelection.
     */
    private final JList<MenuItemType> list;
    /**
     * Receives the new item only after the editor reports SAVED; where it is stored is up to the
     * caller.
     */
    private final Consumer<MenuItemDto> newMenuItemConsumer;
    private final Runnable newMenuItemAddedCallback;
    private final LanguageDto selectedLanguage;
    private final Set<LanguageDto> allLanguagesInRepository;
    private final UIDialog parentDialog;
    /**
     * May be null; then the MODEL, OBJECT and DOCUMENT rows are disabled in the renderer and
     * ignored in onSelection.
     */
    private final RestContext context;
    private final Layout layout;
    /**
     * Published lists; whether this is empty decides if LIST is offered, and it is handed on to
     * MenuItemEditor.
     */
    private final List<PublishListProvider.PublishedList> lists;
    /**
     * Its isLoaded and isEmpty results decide whether MATRIX is offered; it is also handed on to
     * MenuItemEditor.
     */
    private final MenuProviderFacade matrixMenuProvider;
    private final ContentSelectorFactory contentSelectorFactory;
    private final ExecutorService executorService;

    public NewMenuItemPopup(Consumer<MenuItemDto> newMenuItemConsumer, Runnable newMenuItemAddedCallback, LanguageDto selectedLanguage, Set<LanguageDto> allLanguagesInRepository,
                            UIDialog parentDialog, RestContext context, List<PublishListProvider.PublishedList> lists, MenuProviderFacade matrixMenuProvider,
                            ContentSelectorFactory contentSelectorFactory, Layout layout, ExecutorService executorService) {
        super(null, false, true);
        this.newMenuItemConsumer = newMenuItemConsumer;
        this.newMenuItemAddedCallback = newMenuItemAddedCallback;
        this.selectedLanguage = selectedLanguage;
        this.allLanguagesInRepository = allLanguagesInRepository;
        this.parentDialog = parentDialog;
        this.context = context;
        this.layout = layout;
        this.lists = lists;
        this.matrixMenuProvider = matrixMenuProvider;
        this.contentSelectorFactory = contentSelectorFactory;
        this.executorService = executorService;

        DefaultListModel<MenuItemType> listModel = new DefaultListModel<>();
        this.list = new JList<>(listModel);
        this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setLayout(new MigLayout("insets 0 0 0 0"));
        add(list);

        list.addMouseListener(new MouseAdapter() {
            // Marks that a release on a row closed the popup, so the later exit event keeps the
            // selection for onConfirm or onHide.
            private boolean closed = false;
            @Override
            public void mouseReleased(MouseEvent e) {
                int idx = list.locationToIndex(e.getPoint());
                // A release below the last row still maps to the nearest index, so the row's
                // bounds must contain the point before the popup closes.
                if (idx != -1 && list.getCellBounds(idx, idx).contains(e.getPoint())) {
                    closed = true;
                    close(true);
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (!closed) {
                    list.clearSelection();
                }
            }
        });

        list.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // The selection follows the pointer, making the highlighted row the one confirmed
                // on release or hide.
                list.setSelectedIndex(list.locationToIndex(e.getPoint()));
            }
        });

        // NOT_AVAILABLE_IN_PREVIEW is never offered. LIST needs at least one published list and
        // MATRIX a loaded, non-empty matrix provider; lists must not be null.
        Arrays.stream(MenuItemType.values())
            .filter(menuItemType -> menuItemType != MenuItemType.NOT_AVAILABLE_IN_PREVIEW)
            .filter(menuItemType -> menuItemType != MenuItemType.LIST || !lists.isEmpty())
            .filter(menuItemType -> menuItemType != MenuItemType.MATRIX || (matrixMenuProvider.isLoaded() && !matrixMenuProvider.isEmpty()))
            .forEach(listModel::addElement);

        // Goes through the public setCellRenderer below, which installs the renderer on the inner
        // list.
        setCellRenderer(new UIListPopupRenderer<MenuItemType>() {
            @Override
            public void updateRendererComponent(int index, JLabel label, MenuItemType value) {
                label.setIcon(new HiDpiIcon(URLS.createURL(value.icon)));
                // The bundle needs a key of this prefix plus the type's name for each offered
                // type, or getString throws MissingResourceException.
                label.setText(BUNDLE.getString("PagesService.editor.menuType" + value.name));

                if (context == null && (value.equals(MenuItemType.MODEL) || value.equals(MenuItemType.OBJECT) || value.equals(MenuItemType.DOCUMENT))) {
                    label.setEnabled(false);
                }
            }
        });
    }

    protected void onConfirm() {
        if (list.getSelectedValue() != null) {
            onSelection(list.getSelectedValue());
        }
    }

    protected void onCancel() {
    }

    protected void onHide() {
        onConfirm();
    }

    /**
     * Exposes the inner list's model, holding the types that passed the constructor's filters.
     */
    public ListModel<MenuItemType> getModel() {
        return list.getModel();
    }

    public void setCellRenderer(ListCellRenderer<MenuItemType> renderer) {
        list.setCellRenderer(renderer);
    }

    private void onSelection(MenuItemType selectedMenuItemType) {
        // Skips MODEL, OBJECT and DOCUMENT when context is null, matching the disabled rows in the
        // renderer; every other type goes on.
        if (!(context == null && (selectedMenuItemType.equals(MenuItemType.MODEL) || selectedMenuItemType.equals(MenuItemType.OBJECT) || selectedMenuItemType.equals(MenuItemType.DOCUMENT)))) {
            MenuItemDto menuItemDto = new MenuItemDto();
            menuItemDto.setType(selectedMenuItemType);

            // Default titles for each repository language: SUB_MENU gets the new-dropdown text,
            // NEW_VERSIONS and LATEST_CHANGES their translated type name, and every other type the
            // custom heading text.
            switch (menuItemDto.getType()) {
                case SUB_MENU:
                    allLanguagesInRepository.forEach(language ->
                        menuItemDto.setTitle(language.getLocale(), BUNDLE.getString("PagesService.editor.newDropdownMenu"))
                    );
                    break;
                case NEW_VERSIONS:
                case LATEST_CHANGES:
                    allLanguagesInRepository.forEach(language ->
                        menuItemDto.setTitle(language.getLocale(), BUNDLE.getString("PagesService.editor.menuType" + menuItemDto.getType().name))
                    );
                    break;
                default:
                    allLanguagesInRepository.forEach(language ->
                        menuItemDto.setTitle(language.getLocale(), BUNDLE.getString("PagesService.editor.CustomHeading"))
                    );
                    break;
            }
            // Each listed type gets its own fresh settings object; a type without a case here gets
            // no settings set by this method.
            switch (selectedMenuItemType) {
                case SUB_MENU:
                    menuItemDto.setSettings(new SubMenuMenuItemSettingsDto());
                    // Only SUB_MENU is marked to use its custom title.
                    menuItemDto.setUseCustomTitle(true);
                    break;
                case NEW_VERSIONS:
                    menuItemDto.setSettings(new NewVersionsMenuItemSettingsDto());
                    break;
                case LATEST_CHANGES:
                    menuItemDto.setSettings(new LatestChangesMenuItemSettingsDto());
                    break;
                case MODEL:
                    menuItemDto.setSettings(new ModelMenuItemSettingsDto());
                    break;
                case OBJECT:
                    menuItemDto.setSettings(new ObjectMenuItemSettingsDto());
                    break;
                case DOCUMENT:
                    menuItemDto.setSettings(new DocumentMenuItemSettingsDto());
                    break;
                case LIST:
                    menuItemDto.setSettings(new ListMenuItemSettingsDto());
                    break;
                case MATRIX:
                    menuItemDto.setSettings(new MatrixMenuItemSettingsDto());
                    break;
            }

            // The returned result decides whether the item is kept; anything but SAVED drops it.
            MenuItemEditor.Result result = MenuItemEditor.showMenuItemEditor(menuItemDto, selectedLanguage, allLanguagesInRepository, parentDialog, context, lists, matrixMenuProvider, contentSelectorFactory, layout, executorService);

            if (result.equals(MenuItemEditor.Result.SAVED)) {
                newMenuItemConsumer.accept(menuItemDto);

                // The callback is optional and runs only after the consumer has taken the new
                // item.
                if (newMenuItemAddedCallback != null) {
                    newMenuItemAddedCallback.run();
                }
            }
        }
    }
}
