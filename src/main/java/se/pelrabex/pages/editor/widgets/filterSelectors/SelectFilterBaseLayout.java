/*
 * Places a filter list panel next to a vertical toolbar and connects the two. The toolbar's
 * buttons call the list panel's move, remove, add and edit methods through method references. All
 * the filter data and callbacks passed to the constructor go straight to the list panel, which
 * holds the filter state for one layout type.
 */
package se.pelrabex.pages.editor.widgets.filterSelectors;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.pages.dto.layout.FilterDto;
import se.pelrabex.pages.editor.ModelObjectLayout;

public class SelectFilterBaseLayout extends JPanel {
    private final FilterSelectionMainPanel mainPanel;
    private final FilterSelectionToolPanel toolPanel;

    public SelectFilterBaseLayout(final ContentSelectorFactory contentSelectorFactory,
                                  final MTStore store,
                                  final ModelObjectLayout.LayoutType layoutType,
                                  List<FilterDto> filterDtos,
                                  Runnable loadFilters,
                                  Consumer<FilterDto> removeFilter,
                                  Function<ModelObjectLayout.LayoutType, Long> getCurrentFilterId) {
        // Must be built before the toolbar, because the method references passed on the next line
        // are bound to this instance.
        this.mainPanel = new FilterSelectionMainPanel(filterDtos, contentSelectorFactory, store, layoutType, loadFilters, removeFilter, getCurrentFilterId);
        // The argument order must match the toolbar constructor: up, down, remove, add, edit.
        this.toolPanel = new FilterSelectionToolPanel(mainPanel::moveFilterUpwards, mainPanel::moveFilterDownwards,
                                                    mainPanel::removeSelectedFilter, mainPanel::addNewFilter, mainPanel::editFilter);
        this.setLayout(new MigLayout("fillx,filly", "[grow]", "[grow]"));
        // Split 2 puts both panels in the single growing cell, and the list takes the extra space.
        this.add(this.mainPanel, "split 2, grow");
        // Keeps the toolbar at its natural height at the top instead of stretching it beside the
        // list.
        this.add(this.toolPanel, "top");
    }
}
