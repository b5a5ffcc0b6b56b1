/*
 * Holds a menu layout as an ordered list of items, where submenu items carry their own children
 * inside SubMenuMenuItemSettingsDto. Tree-wide work goes through getAllMenuItemsRecursively, which
 * both collecting required content and refreshing titles and prefixes from documents, models,
 * objects, lists and matrices rely on. The add, remove and reorder methods touch only the top
 * level. removeInvalidItems prunes the top level itself and hands each submenu the same predicate.
 */
package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.dto.layout.menuitemsettings.DocumentMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.ListMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.MatrixMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.ModelMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.ObjectMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.SubMenuMenuItemSettingsDto;
import se.pelrabex.pages.editor.ModelObjectLayout;
import se.pelrabex.pages.helpers.MenuProviderFacade;
import se.pelrabex.pages.helpers.PublishHelper;

public class MenuDto extends CustomLayoutable {

    private static final Logger LOG = Logger.getLogger(MenuDto.class.getName());
    private final List<MenuItemDto> menuItems;

    /**
     * Builds the fallback menu: a MODEL layout with priority Integer.MAX_VALUE, English and
     * Swedish titles, and no items.
     */
    public static MenuDto newDefaultMenuDto() {
        MenuDto defMenuDto = new MenuDto(ModelObjectLayout.LayoutType.MODEL, Integer.MAX_VALUE);
        defMenuDto.setTitle(RestLocale.en_GB, "Default for all models");
        defMenuDto.setTitle(RestLocale.sv_SE, "Standard för alla modeller");
        return defMenuDto;
    }

    @SuppressWarnings("unused")
    public MenuDto() {
        this.menuItems = new ArrayList<>();
    }

    public MenuDto(ModelObjectLayout.LayoutType type, int priority) {
        super(type, priority);
        this.menuItems = new ArrayList<>();
    }

    /**
     * Hidden from JSON. The content needed by every item at any depth is concatenated as is, so
     * two items needing the same content yield it twice.
     */
    @JsonIgnore
    public Stream<RequiredContent> getRequiredContent() {
        return getAllMenuItemsRecursively().flatMap(MenuItemDto::getRequiredContent);
    }

    /**
     * Serialized under "items". Callers get a read-only view and must change the list through the
     * methods below.
     */
    @JsonProperty("items")
    public List<MenuItemDto> getMenuItems() {
        return Collections.unmodifiableList(menuItems);
    }

    public void setMenuItems(List<MenuItemDto> newItems) {
        menuItems.clear();
        menuItems.addAll(newItems);
    }

    /**
     * Rejects null with NullPointerException, so this path never adds a null entry.
     */
    public void addMenuItem(MenuItemDto menuItemDto) {
        menuItems.add(Objects.requireNonNull(menuItemDto));
    }

    /**
     * Works on the top level only and removes every element equal to one in the argument.
     */
    public void removeMenuItems(List<MenuItemDto> invalidMenuItems) {
        menuItems.removeAll(invalidMenuItems);
    }

    public void removeMenuItem(MenuItemDto menuItemDto) {
        menuItems.remove(menuItemDto);
    }

    /**
     * Both indices must lie in 0..size-1, or nothing happens. toIndex counts in the list after the
     * removal: with [A, B, C], moving 0 to 2 gives [B, C, A] and moving 2 to 0 gives [C, A, B].
     */
    public void reorderMenuItem(int fromIndex, int toIndex) {
        if (fromIndex > -1 && fromIndex < menuItems.size() && toIndex > -1 && toIndex < menuItems.size()) {
            MenuItemDto itemToMove = menuItems.get(fromIndex);
            menuItems.remove(itemToMove);
            menuItems.add(toIndex, itemToMove);
        }
    }

    @JsonIgnore
    public Stream<MenuItemDto> getAllMenuItemsRecursively() {
        return getAllMenuItemsRecursively(menuItems);
    }

    /**
     * The predicate returns true for items to keep. A submenu item is never tested itself: its
     * settings apply the predicate to its children, so a submenu emptied this way stays. Other
     * top-level items that fail are removed through the iterator, which keeps the loop valid where
     * menuItems.remove would end it with ConcurrentModificationException.
     */
    public void removeInvalidItems(Predicate<MenuItemDto> predicate) {
        ListIterator<MenuItemDto> it = menuItems.listIterator();

        while (it.hasNext()) {
            MenuItemDto menuItem = it.next();
            menuItem.getSettings(SubMenuMenuItemSettingsDto.class)
                    .ifPresentOrElse((settings) -> settings.removeInvalidItems(predicate),
                            () -> testAndRemove(menuItem, predicate, it));
        }
    }

    public void updateMenuItemTitles(List<PublishListProvider.PublishedList> allLists, MenuProviderFacade matrixMenuProvider,
                                     RestContext context, Set<LanguageDto> languages) {
        // Covers items at every depth but skips those with a custom title. For the rest, the
        // titles are overwritten from the current source, and for documents, models and objects
        // the prefix is too. When the source is not found, the item keeps its old values.
        getAllMenuItemsRecursively().filter(menuItemDto -> !menuItemDto.isUseCustomTitle()).forEach(menuItemDto -> {
            switch (menuItemDto.getType()) {
                case DOCUMENT:
                    menuItemDto.getSettings(DocumentMenuItemSettingsDto.class)
                            .ifPresent(documentMenuItemSettingsDto -> {
                                RestDocument document = context.document(documentMenuItemSettingsDto.toDocumentID());
                                if (document != null) {
                                    menuItemDto.setTitles(PublishHelper.createLanguageMap(languages, document::getTitle));
                                    menuItemDto.setPrefix(document.getPrefix());
                                }
                            });
                    break;
                case LIST:
                    // The published list is matched by UUID equality. Collectors.toMap throws
                    // IllegalStateException if two languages share a locale and
                    // NullPointerException if a title is null.
                    menuItemDto.getSettings(ListMenuItemSettingsDto.class)
                            .flatMap(listMenuItemSettingsDto ->
                                    allLists.stream().filter(publishedList -> publishedList.getUUID().equals(listMenuItemSettingsDto.getListUuid())).findAny())
                            .ifPresent(publishedList ->
                                    menuItemDto.setTitles(languages.stream().collect(Collectors.toMap(LanguageDto::getLocale, language ->
                                            publishedList.getTitle(language.toMTLanguage())))));
                    break;
                case MATRIX:
                    // The matrix is looked up by its serialized key, and an empty Optional leaves
                    // the item unchanged.
                    menuItemDto.getSettings(MatrixMenuItemSettingsDto.class)
                            .flatMap(matrixMenuItemSettingsDto -> matrixMenuProvider.getMenuItemBySerializedKey(matrixMenuItemSettingsDto.getMatrixKey()))
                            .ifPresent(providedMenuItem ->
                                    menuItemDto.setTitles(languages.stream().collect(Collectors.toMap(LanguageDto::getLocale, language ->
                                            providedMenuItem.getTitle(language.toMTLanguage())))));
                    break;
                case MODEL:
                    menuItemDto.getSettings(ModelMenuItemSettingsDto.class).ifPresent(modelMenuItemSettingsDto -> {
                        RestModel model = context.model(modelMenuItemSettingsDto.getModelUuid());
                        if (model != null) {
                            menuItemDto.setTitles(PublishHelper.createLanguageMap(languages, model::getTitle));
                            menuItemDto.setPrefix(model.getPrefix());
                        }
                    });
                    break;
                case OBJECT:
                    menuItemDto.getSettings(ObjectMenuItemSettingsDto.class).ifPresent(objectMenuItemSettingsDto -> {
                        RestObject object = context.object(objectMenuItemSettingsDto.getObjectUuid());
                        if (object != null) {
                            menuItemDto.setTitles(PublishHelper.createLanguageMap(languages, object::getTitle));
                            menuItemDto.setPrefix(object.getPrefix());
                        }
                    });
                    break;
                // Other item types keep their titles and prefixes.
                default:
                    break;
            }
        });
    }

    /**
     * Must be called right after it.next() returned this same item, because ListIterator.remove
     * removes the last element returned. Each removal is logged at INFO.
     */
    private static void testAndRemove(MenuItemDto menuItem, Predicate<MenuItemDto> predicate, ListIterator<MenuItemDto> it) {
        if (!predicate.test(menuItem)) {
            LOG.info("Removing invalid menu item: " + menuItem);
            it.remove();
        }
    }

    /**
     * Lazily flattens any collection: each item comes first, followed by the stream its submenu
     * settings return, so a submenu item appears before its descendants. Nothing is walked until
     * the stream is consumed.
     */
    public static Stream<MenuItemDto> getAllMenuItemsRecursively(Collection<MenuItemDto> menuItems) {
        return menuItems.stream().flatMap(menuItemDto ->
                menuItemDto.getSettings(SubMenuMenuItemSettingsDto.class)
                        .map(settingsDto -> Stream.concat(Stream.of(menuItemDto), settingsDto.getMenuItemsRecursively()))
                        .orElse(Stream.of(menuItemDto)));
    }

}
