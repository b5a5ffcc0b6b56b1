/*
 * Swing panel for editing the menu items of one menu, chosen from the menus of a publish profile
 * layout. A combo box lists the menus. Choosing one sets selectedMenu, and loadMenuItems then
 * rebuilds the drag-and-drop row container from that menu's items, wrapping each item in a row
 * with edit and delete actions. Adding, removing and dragging rows write straight into
 * selectedMenu, so the row order and the MenuDto order stay in step. setSelectedLanguage must be
 * called before setMenus or setPublishProfileLayout, because filling the combo box reads the
 * selected language's locale.
 */
package se.pelrabex.pages.editor;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.dnd.RowAction;
import se.pelrabex.mt.ui.dnd.RowComponent;
import se.pelrabex.mt.ui.dnd.RowContainer;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.pages.dto.layout.CustomLayoutable;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.MenuDto;
import se.pelrabex.pages.dto.layout.MenuItemDto;
import se.pelrabex.pages.dto.layout.MenuItemType;
import se.pelrabex.pages.dto.layout.menuitemsettings.DocumentMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.ListMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.MatrixMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.SubMenuMenuItemSettingsDto;
import se.pelrabex.pages.editor.widgets.NewMenuItemPopup;
import se.pelrabex.pages.editor.widgets.SubMenuPopup;
import se.pelrabex.pages.editor.widgets.customlayoutselectors.CustomLayoutEditor;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.CustomLayoutComboBoxRenderer;
import se.pelrabex.pages.helpers.MenuProviderFacade;
import se.pelrabex.pages.helpers.UIHelper;

/**
 * Holds the menu list, the current selection and at most one tracked submenu popup. These are
 * shared by the combo box, the row container and the popups it opens.
 */
public class MenuEditor extends JPanel {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");
    private static final Logger LOG = Logger.getLogger(MenuEditor.class.getName());
    
    private final UIDialog parentDialog;
    private final JLayeredPane workspace;
    private final ContentSelectorFactory contentSelectorFactory;
    private final AtomicReference<QueryBuilderFactory> queryBuilderFactory;
    private final Set<LanguageDto> allLanguagesInRepository;
    private final MenuProviderFacade matrixMenuProvider;

    private final JPanel pnlTop;
    private final JComboBox<CustomLayoutable> cbCustomLayout;
    private final JButton btnEditCustomLayout;
    private final JLabel lblHelpEditCustomLayout;
    private final JPanel pnlBottom;
    private final JScrollPane scrollPane;
    private final JLabel lblAddMenuItem;
    private final CachedStore store;
    /**
     * Published lists are used to validate LIST items and are passed to every item layout and
     * popup. fillLists refills this list in place rather than reassigning it.
     */
    private final List<PublishListProvider.PublishedList> lists = new ArrayList<>();
    /**
     * Mirrored by the combo box items. getMenus exposes it read-only.
     */
    private final List<MenuDto> menus = new ArrayList<>();
    private final RowContainer menuContainer;
    private final ExecutorService executor;
    /**
     * Run after a MODEL or OBJECT item is added or removed, since those change what has to be
     * published.
     */
    private final Runnable updateModelsToPublishCount;
    /**
     * Null until setSelectedLanguage is called. The combo box renderer and the custom layout
     * editor both read its locale.
     */
    private LanguageDto selectedLanguage;
    /**
     * Null until the first selection. setSelectedLanguage and setContext only reload rows once it
     * is set.
     */
    private MenuDto selectedMenu;
    /**
     * The popup last opened by showSubMenu, or null once it has been closed by a second click on
     * the same submenu.
     */
    private SubMenuPopup subMenuPopup;
    private RestContext context;
    /**
     * Null until setPublishProfileLayout runs. The custom layout callback checks for this before
     * writing menus back.
     */
    private Layout publishProfileLayout;

    public MenuEditor(UIDialog parentDialog,
            JLayeredPane workspace,
            ContentSelectorFactory contentSelectorFactory,
            Set<LanguageDto> allLanguagesInRepository,
            CachedStore store, MenuProviderFacade matrixMenuProvider,
            AtomicReference<QueryBuilderFactory> queryBuilderFactory,
            ExecutorService executor,
            Runnable updateModelsToPublishCount) {
        // All collaborators and child widgets are assigned before initComponents, which lays out
        // and wires these fields.
        this.executor = executor;
        this.parentDialog = parentDialog;
        this.workspace = workspace;
        this.contentSelectorFactory = contentSelectorFactory;
        this.allLanguagesInRepository = allLanguagesInRepository;
        this.matrixMenuProvider = matrixMenuProvider;
        this.store = store;
        this.queryBuilderFactory = queryBuilderFactory;
        this.updateModelsToPublishCount = updateModelsToPublishCount;
        this.pnlTop = new JPanel();
        this.cbCustomLayout = new JComboBox<>();
        this.btnEditCustomLayout = UIHelper.getIconButton("icon:o24/pencil.png", UIColorScheme.PELRABEX_TAB_BACKGROUND);
        this.lblHelpEditCustomLayout = UIHelper.getHelpTooltipLabel(BUNDLE.getString("PagesService.editor.helpTooltip.MenuFilter"));
        this.pnlBottom = new JPanel();
        this.scrollPane = new JScrollPane();
        // The inner container type forwards drag reorders to selectedMenu.
        this.menuContainer = new MenuBarDnDContainer();
        this.lblAddMenuItem = new JLabel();

        initComponents();
    }

    /**
     * Builds a predicate telling whether an item's target still exists. MODEL, OBJECT and any type
     * not listed always pass. LIST passes only if some published list has the same UUID, so an
     * empty lists collection rejects every LIST item. MATRIX passes when the provider resolves the
     * serialized key. Each settings cast assumes the settings class matches the item type.
     */
    public static Predicate<MenuItemDto> createMenuItemValidator(RestContext context,
            List<PublishListProvider.PublishedList> lists,
            MenuProviderFacade matrixMenuProvider) {
        return menuItemDto -> {
            switch (menuItemDto.getType()) {
                case MODEL:
                case OBJECT:
                    return true;
                case DOCUMENT:
                    DocumentMenuItemSettingsDto documentMenuItemSettingsDto = (DocumentMenuItemSettingsDto) menuItemDto.getSettings();
                    // Without a context the document cannot be looked up, so the item is accepted.
                    return context == null || context.document(documentMenuItemSettingsDto.toDocumentID()) != null;
                case LIST:
                    ListMenuItemSettingsDto listMenuItemSettingsDto = (ListMenuItemSettingsDto) menuItemDto.getSettings();
                    return lists.stream().anyMatch(publishedList -> listMenuItemSettingsDto.getListUuid()
                        .equals(publishedList.getUUID()));
                case MATRIX:
                    MatrixMenuItemSettingsDto matrixMenuItemSettingsDto = (MatrixMenuItemSettingsDto) menuItemDto.getSettings();
                    return matrixMenuProvider.getMenuItemBySerializedKey(matrixMenuItemSettingsDto.getMatrixKey()).isPresent();
                default: 
                    return true;
            }
        };
    }

    /**
     * The indices come straight from the row container's drag event and are applied unchanged to
     * the menu's item order.
     */
    private static void changeOrderOfMenuItems(int dragIndex, int dropIndex, MenuDto menuDto) {

        menuDto.reorderMenuItem(dragIndex, dropIndex);

    }

    /**
     * The view reflects later changes to menus, and any attempt to modify it throws
     * UnsupportedOperationException.
     */
    public List<MenuDto> getMenus() {
        return Collections.unmodifiableList(menus);
    }

    /**
     * Copies the given entries, so an unmodifiable input list is fine. It refills the combo box,
     * then selects the previously selected menu again. If that menu is gone, or none was selected,
     * selectMenuForCustomLayout falls back to the default layout.
     */
    public void setMenus(List<MenuDto> menus) {
        this.menus.clear();
        this.menus.addAll(menus);
        initCbCustomLayoutComboBox();
        selectMenuForCustomLayout(selectedMenu);
    }

    /**
     * The layout must be non-null, since its menus become this editor's menus at once.
     */
    public void setPublishProfileLayout(Layout layout) {
        this.publishProfileLayout = layout;
        setMenus(publishProfileLayout.getMenus());
    }

    /**
     * The renderer is rebuilt so menu names are shown in the current locale. This throws if no
     * language has been set yet.
     */
    private void initCbCustomLayoutComboBox() {
        cbCustomLayout.setRenderer(new CustomLayoutComboBoxRenderer(selectedLanguage.getLocale()));
        cbCustomLayout.removeAllItems();

        menus.forEach(cbCustomLayout::addItem);
    }

    /**
     * Prefers a menu flagged as default. When none is flagged, a new default MenuDto is built that
     * is not part of menus until selectMenuForCustomLayout adds it. Any failure is rethrown
     * unchecked.
     */
    private MenuDto getDefaultCustomLayout() {
        try {
            return menus.stream()
                    .filter(CustomLayoutable::isDefaultLayout)
                    .findAny()
                    .orElseGet(MenuDto::newDefaultMenuDto);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Swapping the renderer changes how menu names appear. Reloading the rows makes each item
     * layout pick up the new language.
     */
    public void setSelectedLanguage(LanguageDto selectedLanguage) {
        this.selectedLanguage = selectedLanguage;
        cbCustomLayout.setRenderer(new CustomLayoutComboBoxRenderer(selectedLanguage.getLocale()));
        if (selectedMenu != null)
            loadMenuItems();
    }

    /**
     * The context is used for document lookups by the item layouts, so the rows are rebuilt with
     * it.
     */
    public void setContext(RestContext context) {
        this.context = context;
        if (selectedMenu != null) {
            loadMenuItems();
            // Pass the new context on to an existing submenu popup
            if (subMenuPopup != null) {
                subMenuPopup.setContext(context);
            }
        }
    }

    public void fillLists(List<PublishListProvider.PublishedList> lists) {
        this.lists.clear();
        this.lists.addAll(lists);
    }

    public void showSubMenu(SubMenuMenuItemSettingsDto settingsDto, MenuItemLayout invoker) {
        // Only one submenu popup is shown at a time. Invoking it again for the
        // submenu whose popup is showing closes it; invoking it for another
        // submenu replaces the showing popup with a new one.
        if (subMenuPopup == null) {
            subMenuPopup = getNewSubMenuPopup(settingsDto, invoker);
            subMenuPopup.showPopup();
        } else {
            if (subMenuPopup.isShowing()) {
                subMenuPopup.hidePopup();
                // Two popups count as the same submenu when their settings DTOs are equal.
                if (!Objects.equals(subMenuPopup.getSettingsDto(), settingsDto)) {
                    subMenuPopup = getNewSubMenuPopup(settingsDto, invoker);
                    subMenuPopup.showPopup();
                } else
                    subMenuPopup = null;
            } else {
                // A tracked popup that is no longer showing is always replaced, even for the same
                // submenu, because it was closed some other way.
                subMenuPopup = getNewSubMenuPopup(settingsDto, invoker);
                subMenuPopup.showPopup();
            }
        }
    }

    private void initComponents() {

        // Deferred to a later event so the horizontal scroll bar's visibility is read after
        // pending layout work has run.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                SwingUtilities.invokeLater(() -> updateLayout(scrollPane.getHorizontalScrollBar().isVisible()));
            }
        });

        pnlBottom.setBackground(UIColorScheme.PELRABEX_GRAY_LIGHT);

        // The menu bar is a single scrolling row. Only a horizontal bar appears, and only when the
        // items are wider than the viewport.
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setViewportView(menuContainer);
        // Showing or hiding the scroll bar switches the top panel between its two fixed-height
        // layouts.
        scrollPane.getHorizontalScrollBar().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                updateLayout(true);
            }
            @Override
            public void componentHidden(ComponentEvent e) {
                updateLayout(false);
            }
        });

        lblAddMenuItem.setIcon(new ImageIcon(URLS.createURL("icon:o16/plus.png")));
        lblAddMenuItem.setText(BUNDLE.getString("PagesService.editor.addMenuItem"));
        lblAddMenuItem.setHorizontalAlignment(SwingConstants.CENTER);
        lblAddMenuItem.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // The popup opens at the release point, in the label's coordinates.
                showNewMenuItemPopup(lblAddMenuItem, e.getPoint());
            }
        });

        // This first layout is replaced by updateLayout as soon as the panel is shown or the
        // scroll bar toggles.
        pnlTop.setLayout(new MigLayout("insets 10, fill", "[grow][]", "[]"));
        pnlTop.add(scrollPane, "growx");
        pnlTop.add(lblAddMenuItem, "gapbefore push, height 24!");

        pnlBottom.setLayout(new MigLayout("insets 10 10 10 10"));

        pnlBottom.add(cbCustomLayout, "width 200!");
        pnlBottom.add(btnEditCustomLayout);
        pnlBottom.add(lblHelpEditCustomLayout);

        // No gaps around the content. The top row grows with the panel while the bottom row keeps
        // its natural height.
        setLayout(new MigLayout("", "0![grow, fill]0!", "0![grow, fill]0![]0!"));
        add(pnlTop, "wrap");
        add(pnlBottom);

        // Listeners are added last, so building and filling the widgets above fires no selection
        // handling.
        btnEditCustomLayout.addActionListener(this::btnEditCustomLayoutActionPerformed);
        cbCustomLayout.addActionListener(this::cbCustomLayoutActionPerformed);
    }

    private void cbCustomLayoutActionPerformed(ActionEvent event) {
        // Reaches selectMenuForCustomLayout with null when the combo box has no selection, which
        // leads to the default layout.
        selectMenuForCustomLayout((CustomLayoutable) cbCustomLayout.getSelectedItem());
    }

    private void selectMenuForCustomLayout(CustomLayoutable customLayoutable) {

        // The recursive call passes the default layout, so this branch is taken at most once per
        // selection.
        if (customLayoutable == null) {
            LOG.info("no menu selected, will use default");
            selectMenuForCustomLayout(getDefaultCustomLayout());
            return;
        }

        // When we manually update the custom layouts, we update the combobox.
        // Therefore, we must check before setting it in the combobox or else
        // we will wind up in a loop.
        if (cbCustomLayout.getSelectedItem() != null && !cbCustomLayout.getSelectedItem().equals(customLayoutable))
            cbCustomLayout.setSelectedItem(customLayoutable);

        // The layoutable should equal an entry of menus; otherwise the default layout is
        // selected. A default that menus does not hold yet is added to menus and the combo box,
        // as ModelAreaSettingsLayout does, so the items put into it are saved.
        Optional<MenuDto> matchedMenu = menus.stream()
                .filter(menuDto -> Objects.equals(menuDto, customLayoutable))
                .findAny();

        selectedMenu = matchedMenu.orElseGet(() -> UIHelper.addIfMissing(getDefaultCustomLayout(), menus, cbCustomLayout));
        loadMenuItems();
    }

    // Menu items that cannot be laid out are removed from the selected menu.
    private void loadMenuItems() {
        // Rows are always rebuilt from scratch. Item layouts also get this method as a callback,
        // to refresh after their own edits.
        this.menuContainer.removeAll();
        List<MenuItemDto> invalidMenuItems = new ArrayList<>();
        selectedMenu.getMenuItems().forEach(menuItemDto -> {
            final MenuItemLayout menuItem = MenuItemLayout.getNewMenuItemLayout(menuItemDto, selectedLanguage,
                    allLanguagesInRepository,
                    parentDialog,
                    context,
                    lists,
                    matrixMenuProvider, this::removeMenuItem,
                    this::showSubMenu,
                    this::loadMenuItems,
                    contentSelectorFactory,
                    publishProfileLayout,
                    executor);
            // A null layout marks an item that cannot be shown. Such items are collected and
            // removed from the menu after the loop, not while iterating its items.
            if (menuItem != null) {
                RowComponent rowComponent = RowComponent.wrap(menuItem,
                        List.of(RowAction.createRowAction(URLS.createURL("icon:o24/pencil.png"), () -> menuItem.editMenu()),
                                RowAction.createRowAction(URLS.createURL("icon:o24/trash.png"), c -> menuItem.removeMenu(c))),
                        menuItemDto.getType().equals(MenuItemType.SUB_MENU) ? "fill, ins 0 5 0 25" : null);

                menuContainer.add(rowComponent);
            } else {
                invalidMenuItems.add(menuItemDto);
            }
        });
        selectedMenu.removeMenuItems(invalidMenuItems);
        revalidate();
        repaint();
    }

    private void showNewMenuItemPopup(Component invoker, Point point) {
        // The popup reports the created item through addMenuItem.
        final NewMenuItemPopup newMenuItemPopup = new NewMenuItemPopup(this::addMenuItem, null,
                selectedLanguage,
                allLanguagesInRepository,
                parentDialog,
                context,
                lists,
                matrixMenuProvider,
                contentSelectorFactory,
                publishProfileLayout,
                executor);
        newMenuItemPopup.show(invoker, (int) point.getX(), (int) point.getY());
    }

    /**
     * Appends one row and one menu item without rebuilding the other rows. The row is added to the
     * container before the DTO is added to selectedMenu.
     */
    public void addMenuItem(MenuItemDto menuItemDto) {
        final MenuItemLayout menuItem = MenuItemLayout.getNewMenuItemLayout(menuItemDto, selectedLanguage, 
                allLanguagesInRepository,                
                parentDialog,
                context,
                lists,
                matrixMenuProvider,
                this::removeMenuItem,
                this::showSubMenu, 
                this::loadMenuItems, 
                contentSelectorFactory,
                publishProfileLayout,
                executor);

        RowComponent rowComponent = RowComponent.wrap(menuItem,
                List.of(RowAction.createRowAction(URLS.createURL("icon:o24/pencil.png"), () -> menuItem.editMenu()),
                        RowAction.createRowAction(URLS.createURL("icon:o24/trash.png"), c -> menuItem.removeMenu(c))),
                menuItemDto.getType().equals(MenuItemType.SUB_MENU) ? "fill, ins 0 5 0 25" : null);

        menuContainer.add(rowComponent);
        selectedMenu.addMenuItem(Objects.requireNonNull(menuItemDto));
        revalidate();
        repaint();

        // Deferred so that it runs after the revalidated layout has been applied
        SwingUtilities.invokeLater(() -> postAddItemAction(menuItem));
    }

    /**
     * Runs after the new row has been laid out. Setting the bar to the container's width scrolls
     * to the right end, because the scroll bar model clamps the value to its maximum.
     */
    private void postAddItemAction(MenuItemLayout menuItem) {

        if (scrollPane.getHorizontalScrollBar().isVisible()) {
            scrollPane.getHorizontalScrollBar().setValue(menuContainer.getWidth());
        }

        if (menuItem.getMenuItemDto().getType().equals(MenuItemType.SUB_MENU)) {
            // A new submenu opens its popup straight away, so its entries can be added.
            showSubMenu((SubMenuMenuItemSettingsDto) menuItem.getMenuItemDto().getSettings(), menuItem);
        }

        if (MenuItemType.MODEL.equals(menuItem.getMenuItemDto().getType()) ||
                MenuItemType.OBJECT.equals(menuItem.getMenuItemDto().getType())
        ) {
            updateModelsToPublishCount.run();
        }

    }

    /**
     * The item is removed from the menu first, so loadMenuItems rebuilds the rows without it.
     */
    private void removeMenuItem(MenuItemDto menuItemDto) {
        selectedMenu.removeMenuItem(menuItemDto);
        loadMenuItems();

        // Removing a model or an object changes the count of models to publish
        if (MenuItemType.MODEL.equals(menuItemDto.getType()) ||
                MenuItemType.OBJECT.equals(menuItemDto.getType())
        ) {
            // Deferred to a later event, after the rebuilt rows have been queued for repaint.
            SwingUtilities.invokeLater(updateModelsToPublishCount);
        }
    }

    /**
     * Each call builds a new popup with the current language, context and lists. No earlier popup
     * is reused.
     */
    private SubMenuPopup getNewSubMenuPopup(SubMenuMenuItemSettingsDto settingsDto, MenuItemLayout invoker) {
        return new SubMenuPopup(settingsDto, invoker, workspace, null,
                selectedLanguage,
                allLanguagesInRepository,
                parentDialog,
                context,
                lists,
                matrixMenuProvider,
                contentSelectorFactory,
                1,
                publishProfileLayout,
                executor);
    }

    private void btnEditCustomLayoutActionPerformed(ActionEvent event) {

        // The editor gets a read-only view of the menus. Its callback replaces them with the
        // edited list and then writes them back to the publish profile layout when one is set.
        CustomLayoutEditor popup = new CustomLayoutEditor(UIHelper.getPagesProfileEditor(this),
                store,
                ModelObjectLayout.LayoutType.MODEL,
                this.getMenus(),
                CustomLayoutEditor.CustomLayoutType.MENU,
                customLayoutables -> {
                    setMenus(customLayoutables.stream()
                            .map(MenuDto.class::cast)
                            .collect(Collectors.toUnmodifiableList()));
                    if (publishProfileLayout != null)
                        publishProfileLayout.setMenus(this.getMenus());
                },
                queryBuilderFactory,
                selectedLanguage.getLocale(),
                executor);

        popup.setVisible(true);
    }

    /**
     * Rebuilds the top panel for one of two row heights. With the scroll bar showing, the row is
     * fixed at 44 instead of 24, leaving room for the bar under the items, and the add label is
     * pinned to the top.
     */
    private void updateLayout(boolean isScrollBarVisible) {
        pnlTop.removeAll();
        if (isScrollBarVisible) {
            pnlTop.setLayout(new MigLayout("insets 10, fill", "[]", "[44!]"));
            pnlTop.add(scrollPane, "split 2, height 44!");
            pnlTop.add(lblAddMenuItem, "top, height 24!");
        } else {
            pnlTop.setLayout(new MigLayout("insets 10, fill", "[]", "[24!]"));
            pnlTop.add(scrollPane, "split 2, height 24!");
            pnlTop.add(lblAddMenuItem, "height 24!");
        }
        revalidate();
        repaint();
    }

    /**
     * Row container whose drag reorders are also applied to selectedMenu, so the saved item order
     * matches what the user sees.
     */
    private class MenuBarDnDContainer extends RowContainer {
        public MenuBarDnDContainer() {
            super(false);
        }

        @Override
        protected void fireRowOrderChanged(int dragIndex, int dropIndex) {
            super.fireRowOrderChanged(dragIndex, dropIndex);
            // The base class handles the move first, then the same indices go to the menu. For
            // example, dragging row 0 to index 2 calls reorderMenuItem(0, 2).
            changeOrderOfMenuItems(dragIndex, dropIndex, selectedMenu);
        }
    }

}
