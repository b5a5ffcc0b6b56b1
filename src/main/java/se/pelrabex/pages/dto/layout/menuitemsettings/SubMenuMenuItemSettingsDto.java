/*
 * Holds the items of a submenu menu item together with two flags, list and filterOnActiveModel. An
 * item can itself carry SubMenuMenuItemSettingsDto settings, so the items form a tree.
 * getMenuItemsRecursively flattens that tree through MenuDto, and removeInvalidItems walks it and
 * prunes leaf items that fail a predicate at every depth. Adding, removing, replacing and
 * reordering all act in place on the one backing list, which the getter exposes only as a
 * read-only view serialized as items.
 */
package se.pelrabex.pages.dto.layout.menuitemsettings;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Stream;

import se.pelrabex.pages.dto.layout.MenuDto;
import se.pelrabex.pages.dto.layout.MenuItemDto;
import se.pelrabex.pages.dto.layout.MenuItemSettingsDto;

public class SubMenuMenuItemSettingsDto implements MenuItemSettingsDto {

    private static final Logger LOG = Logger.getLogger(SubMenuMenuItemSettingsDto.class.getName());

    private final List<MenuItemDto> items = new ArrayList<>();
    private boolean list = false;
    private boolean filterOnActiveModel = false;

    public SubMenuMenuItemSettingsDto() {}

    public SubMenuMenuItemSettingsDto(boolean list,
                               boolean filterOnActiveModel,
                               List<MenuItemDto> items) {
        this.list = list;
        this.filterOnActiveModel = filterOnActiveModel;
        this.items.addAll(items);
    }

    @JsonIgnore
    public Stream<MenuItemDto> getMenuItemsRecursively() {
        return MenuDto.getAllMenuItemsRecursively(items);
    }

    @JsonProperty("items")
    public List<MenuItemDto> getMenuItems() {
        return Collections.unmodifiableList(items);
    }

    public void setMenuItems(List<MenuItemDto> newItems) {
        items.clear();
        items.addAll(newItems);
    }

    public void addMenuItem(MenuItemDto item) {
        // Rejects null with NullPointerException, so this method never puts a null into the list.
        this.items.add(Objects.requireNonNull(item));
    }

    public void removeMenuItem(MenuItemDto menuItemDto) {
        // Removes only the first item equal to the argument.
        items.remove(menuItemDto);
    }

    public void removeMenuItems(List<MenuItemDto> invalidMenuItems) {
        // Removes every occurrence of each listed item.
        items.removeAll(invalidMenuItems);
    }

    public boolean isList() {
        return list;
    }

    public void setList(boolean list) {
        this.list = list;
    }

    public boolean isFilterOnActiveModel() {
        return filterOnActiveModel;
    }

    public void setFilterOnActiveModel(boolean filterOnActiveModel) {
        this.filterOnActiveModel = filterOnActiveModel;
    }

    /**
     * Items holding submenu settings are not tested themselves; the call recurses into their
     * settings, so a submenu left empty stays in place. Other items are tested and removed through
     * the iterator, which keeps the walk from hitting a ConcurrentModificationException.
     */
    public void removeInvalidItems(Predicate<MenuItemDto> predicate) {
        ListIterator<MenuItemDto> it = items.listIterator();
        while (it.hasNext()) {
            MenuItemDto menuItem = it.next();
            menuItem.getSettings(SubMenuMenuItemSettingsDto.class)
                .ifPresentOrElse(settings -> settings.removeInvalidItems(predicate),
                    () -> testAndRemove(menuItem, predicate, it));
        }
    }

    private void testAndRemove(MenuItemDto menuItem, Predicate<MenuItemDto> predicate, ListIterator<MenuItemDto> it) {
        // Items for which the predicate returns false are the ones logged and removed.
        if (!predicate.test(menuItem)) {
            LOG.info("Removing invalid menu item: " + menuItem);
            it.remove();
        }
    }

    public void reorderMenuItem(int fromIndex, int toIndex) {
        // Both indices must lie in 0 to size minus 1; otherwise the call does nothing.
        if (fromIndex > -1 && fromIndex < items.size() &&
                toIndex > -1 && toIndex < items.size()) {
            MenuItemDto itemToMove = items.get(fromIndex);
            // The item is inserted at toIndex in the list after its removal, so moving index 0 to
            // 2 in [A, B, C] first gives [B, C] and then [B, C, A].
            items.remove(itemToMove);
            items.add(toIndex, itemToMove);
        }
    }
}
