/*
 * Each popup owns one SubMenuMenuItemSettingsDto and rebuilds its rows from that DTO after every
 * change, so the DTO holds the items and their order. Popups form a chain through parentPopup and
 * childPopup. showSubMenu keeps at most one child, hidePopup closes the child before itself, and
 * setContext passes a new context down the chain. The constructor builds and fills the popup but
 * does not show it. showPopup adds it to the workspace and ties it to the invoker row through a
 * hierarchy listener.
 */
package se.pelrabex.pages.editor.widgets;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.dnd.RowAction;
import se.pelrabex.mt.ui.dnd.RowComponent;
import se.pelrabex.mt.ui.dnd.RowContainer;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.MenuItemDto;
import se.pelrabex.pages.dto.layout.MenuItemType;
import se.pelrabex.pages.dto.layout.menuitemsettings.SubMenuMenuItemSettingsDto;
import se.pelrabex.pages.editor.MenuItemLayout;
import se.pelrabex.pages.helpers.MenuProviderFacade;

/**
 * Edits the items of one sub-menu: a column of rows in the workspace's popup layer, under the
 * sub-menu row that opened it (level 1) or beside it in the parent popup (deeper levels). Items
 * are added, edited, removed and dragged into order as in the menu editor; a sub-menu item opens
 * a popup one level deeper. The popup hides when its invoker row leaves the screen.
 */
public class SubMenuPopup extends JPanel {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");
    /**
     * The invoker's sub-menu button shows ICON_OPEN while this popup is shown and ICON_CLOSED
     * after hidePopup.
     */
    private static final String ICON_OPEN = "icon:o16/navigate_up.png";
    private static final String ICON_CLOSED = "icon:o16/navigate_down.png";

    private final SubMenuMenuItemSettingsDto settingsDto;
    private final MenuItemLayout invoker;
    private final JLayeredPane workspace;
    /**
     * This is null for a level-1 popup. Otherwise it is the popup that opened this one, and it is
     * used only for placement.
     */
    private final SubMenuPopup parentPopup;
    private final LanguageDto selectedLanguage;
    private final Set<LanguageDto> allLanguagesInRepository;
    private final UIDialog parentDialog;
    private final List<PublishListProvider.PublishedList> lists;
    private final MenuProviderFacade matrixMenuProvider;
    private final ContentSelectorFactory contentSelectorFactory;
    private final Layout publishProfileLayout;
    private final ExecutorService executor;

    private final RowContainer itemContainer = new SubMenuDnDContainer();
    private final JLabel lblAddMenuItem = new JLabel();
    /**
     * This field is not final because setContext replaces it. Rows rebuilt afterwards, new items
     * and new child popups take the current value.
     */
    private RestContext context;
    /**
     * This is the single nested popup opened from one of this popup's rows, or null.
     */
    private SubMenuPopup childPopup;
    /**
     * It is created in initComponents and added to the invoker in showPopup, and the same instance
     * is removed in hidePopup.
     */
    private HierarchyListener invokerListener;

    /** The level is not used: a popup opens under its invoker, or beside its parent popup. */
    public SubMenuPopup(SubMenuMenuItemSettingsDto settingsDto, MenuItemLayout invoker, JLayeredPane workspace,
            SubMenuPopup parentPopup, LanguageDto selectedLanguage, Set<LanguageDto> allLanguagesInRepository,
            UIDialog parentDialog, RestContext context, List<PublishListProvider.PublishedList> lists,
            MenuProviderFacade matrixMenuProvider, ContentSelectorFactory contentSelectorFactory, int level,
            Layout publishProfileLayout, ExecutorService executor) {
        this.settingsDto = settingsDto;
        this.invoker = invoker;
        this.workspace = workspace;
        this.parentPopup = parentPopup;
        this.selectedLanguage = selectedLanguage;
        this.allLanguagesInRepository = allLanguagesInRepository;
        this.parentDialog = parentDialog;
        this.context = context;
        this.lists = lists;
        this.matrixMenuProvider = matrixMenuProvider;
        this.contentSelectorFactory = contentSelectorFactory;
        this.publishProfileLayout = publishProfileLayout;
        this.executor = executor;

        initComponents();
        loadMenuItems();
    }

    public void showPopup() {
        // For level 1 the popup goes just below the invoker's bottom-left corner, in workspace
        // coordinates. For example, an invoker at workspace (40, 100) that is 30 high gives (40,
        // 130).
        Point location = SwingUtilities.convertPoint(invoker, 0, invoker.getHeight(), workspace);
        if (parentPopup != null) {
            // Deeper levels open beside the parent popup, level with the invoking row.
            location = new Point(parentPopup.getX() + parentPopup.getWidth(), location.y - invoker.getHeight());
        }
        // For a deeper level, x is the parent popup's right edge and y is the invoker's top. For
        // example, a parent at x 200 that is 180 wide, with the converted point at y 130 and an
        // invoker 30 high, gives (380, 100).
        setLocation(location);
        // POPUP_LAYER puts the popup above the default and palette layers of the workspace.
        workspace.add(this, JLayeredPane.POPUP_LAYER);
        // Removing before adding keeps a repeated showPopup from registering the listener twice.
        invoker.removeHierarchyListener(invokerListener);
        invoker.addHierarchyListener(invokerListener);
        updateSize();
        invoker.changeSubMenuButtonIcon(ICON_OPEN);
    }

    public void hidePopup() {
        // Children close first, so the whole chain below this popup leaves the workspace.
        if (childPopup != null) {
            childPopup.hidePopup();
            childPopup = null;
        }
        // getParent is null when the popup was never shown or is already hidden, so hidePopup can
        // be called again without effect.
        if (getParent() != null) {
            workspace.remove(this);
            // The freed area is repainted explicitly, because remove alone does not repaint it.
            workspace.repaint(getBounds());
        }
        invoker.removeHierarchyListener(invokerListener);
        invoker.changeSubMenuButtonIcon(ICON_CLOSED);
    }

    public SubMenuMenuItemSettingsDto getSettingsDto() {
        return settingsDto;
    }

    /**
     * The rows are rebuilt so that each new MenuItemLayout gets the new context, and an open child
     * is updated the same way, down the chain.
     */
    public void setContext(RestContext context) {
        this.context = context;
        loadMenuItems();
        if (childPopup != null) {
            childPopup.setContext(context);
        }
    }

    private void initComponents() {
        // Clicks inside the popup must not reach the editor overlay below it, which would close
        // the menu editor.
        addMouseListener(new MouseAdapter() {
        });
        // Rows are rebuilt on edits and the menu editor can be closed; a popup whose invoking row
        // is gone hides with it.
        invokerListener = e -> {
            // Only a change of the showing state counts, and only while this popup is in the
            // workspace. Parent or displayability changes alone are ignored. A child whose invoker
            // row was dropped by a rebuild hides through this listener.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !invoker.isShowing() && getParent() != null) {
                hidePopup();
            }
        };

        lblAddMenuItem.setIcon(new ImageIcon(URLS.createURL("icon:o16/plus.png")));
        lblAddMenuItem.setText(BUNDLE.getString("PagesService.editor.addMenuItem"));
        lblAddMenuItem.setHorizontalAlignment(SwingConstants.CENTER);
        lblAddMenuItem.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // The chooser of new item types opens at the release point, in the label's
                // coordinates.
                showNewMenuItemPopup(e.getPoint());
            }
        });

        setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));
        setBackground(UIColorScheme.PELRABEX_GRAY_LIGHT);
        // The container is transparent so that the popup's light grey background shows behind the
        // rows.
        itemContainer.setOpaque(false);
        // The layout is one column that fills the width: the rows first, then the add label at a
        // fixed 24-pixel height.
        setLayout(new MigLayout("insets 5, wrap 1", "[grow, fill]"));
        add(itemContainer);
        add(lblAddMenuItem, "height 24!");
    }

    /**
     * Rebuilds the rows from the DTO; items that cannot be laid out are removed from it, as in the
     * menu editor.
     */
    private void loadMenuItems() {
        itemContainer.removeAll();
        List<MenuItemDto> invalidMenuItems = new ArrayList<>();
        settingsDto.getMenuItems().forEach(menuItemDto -> {
            // Each row gets callbacks back into this popup: removeMenuItem to delete it,
            // showSubMenu to toggle its nested popup, and loadMenuItems to rebuild.
            MenuItemLayout menuItem = MenuItemLayout.getNewMenuItemLayout(menuItemDto, selectedLanguage,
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
            if (menuItem != null) {
                // Each row carries edit and remove actions. Sub-menu rows pass their own
                // constraints ("fill, ins 0 5 0 25") and other rows pass null.
                itemContainer.add(RowComponent.wrap(menuItem,
                        List.of(RowAction.createRowAction(URLS.createURL("icon:o24/pencil.png"), () -> menuItem.editMenu()),
                                RowAction.createRowAction(URLS.createURL("icon:o24/trash.png"), c -> menuItem.removeMenu(c))),
                        menuItemDto.getType().equals(MenuItemType.SUB_MENU) ? "fill, ins 0 5 0 25" : null));
            } else {
                invalidMenuItems.add(menuItemDto);
            }
        });
        // Invalid items are collected and removed after the loop, so the DTO's list is not changed
        // while forEach walks it.
        settingsDto.removeMenuItems(invalidMenuItems);
        // The number of rows changes the preferred height, so the popup is resized on every
        // rebuild.
        updateSize();
    }

    /**
     * JLayeredPane has no layout manager, so the popup sizes itself to its content.
     */
    private void updateSize() {
        Dimension size = getPreferredSize();
        setSize(size);
        revalidate();
        repaint();
    }

    private void showNewMenuItemPopup(Point point) {
        // The new popup gets settingsDto::addMenuItem to store a new item and loadMenuItems to
        // rebuild the rows.
        NewMenuItemPopup newMenuItemPopup = new NewMenuItemPopup(settingsDto::addMenuItem, this::loadMenuItems,
                selectedLanguage,
                allLanguagesInRepository,
                parentDialog,
                context,
                lists,
                matrixMenuProvider,
                contentSelectorFactory,
                publishProfileLayout,
                executor);
        newMenuItemPopup.show(lblAddMenuItem, (int) point.getX(), (int) point.getY());
    }

    private void removeMenuItem(MenuItemDto menuItemDto) {
        // The DTO changes first, and the rebuild then shows the shorter list.
        settingsDto.removeMenuItem(menuItemDto);
        loadMenuItems();
    }

    /**
     * One nested popup at a time, toggled from its row's button as in the menu editor.
     */
    private void showSubMenu(SubMenuMenuItemSettingsDto subMenuSettingsDto, MenuItemLayout subMenuInvoker) {
        // same is true only when the open child shows an equal DTO, and then the click just closes
        // it. Clicking one row twice opens and then closes its popup. Clicking another row closes
        // the first child and opens a new one.
        boolean same = childPopup != null && childPopup.getParent() != null
                && Objects.equals(childPopup.getSettingsDto(), subMenuSettingsDto);
        if (childPopup != null) {
            childPopup.hidePopup();
            childPopup = null;
        }
        if (!same) {
            // The child gets this popup as its parent, so it opens at this popup's right edge.
            childPopup = new SubMenuPopup(subMenuSettingsDto, subMenuInvoker, workspace, this,
                    selectedLanguage,
                    allLanguagesInRepository,
                    parentDialog,
                    context,
                    lists,
                    matrixMenuProvider,
                    contentSelectorFactory,
                    0,
                    publishProfileLayout,
                    executor);
            childPopup.showPopup();
        }
    }

    /**
     * Dragged rows also reorder the DTO, so the next loadMenuItems keeps the new order.
     */
    private class SubMenuDnDContainer extends RowContainer {
        SubMenuDnDContainer() {
            super(true);
        }

        @Override
        protected void fireRowOrderChanged(int dragIndex, int dropIndex) {
            // The container's own handling runs first, and then the same move, with the same
            // indices, is applied to the DTO's list.
            super.fireRowOrderChanged(dragIndex, dropIndex);
            settingsDto.reorderMenuItem(dragIndex, dropIndex);
        }
    }
}
