/*
 * Edits the ordered tabs of one selected container for a single panel location and layout type.
 * Each TabDto is shown as a TabLayout in a reorderable tabbed pane, with a container combo box
 * below it. Call setSelectedLanguage before setContainerDtos, because loading tabs and the combo
 * renderer both read its locale. Choosing a container, adding, removing or reordering tabs all
 * rebuild the pane through loadTabs, whose future completes once every tab has loaded.
 * lastClickedIndex keeps the user's selected tab across those rebuilds, and the edit button
 * replaces the container list and writes it back into the publish profile layout.
 */
package se.pelrabex.pages.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.TabbedPaneUI;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.tabs.nicetabs.DefaultActionTab;
import se.pelrabex.mt.ui.tabs.nicetabs.NiceTabbedPaneUI;
import se.pelrabex.pages.dto.layout.Availability;
import se.pelrabex.pages.dto.layout.ContainerDto;
import se.pelrabex.pages.dto.layout.CustomLayoutable;
import se.pelrabex.pages.dto.layout.FieldType;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.TabDto;
import se.pelrabex.pages.editor.widgets.TabHeader;
import se.pelrabex.pages.editor.widgets.customlayoutselectors.CustomLayoutEditor;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.CustomLayoutComboBoxRenderer;
import se.pelrabex.pages.helpers.EditorContent;
import se.pelrabex.pages.helpers.UIHelper;

public class ModelObjectLayout extends JPanel {

    /**
     * Chooses the help text, which field types the tabs offer, which default container is built
     * and which profile slot savePanel fills.
     */
    public enum LayoutType {
        MODEL,
        OBJECT;
    }

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");
    private final JComboBox<CustomLayoutable> cbCustomLayoutable = new JComboBox<>();
    private final JButton btnEditFilter = UIHelper.getIconButton("icon:o24/pencil.png", UIColorScheme.PELRABEX_TAB_BACKGROUND);
    private final JLabel lblHelpFilterComboBox;
    private final JTabbedPane tabbedPane = new JTabbedPane();

    private final ChangeListener tabbedPaneChangeListener;
    private final DefaultActionTab dtcAddTab;
    private final LayoutType layoutType;
    private final InfoPanelEditor.PanelLocation infoPanelLocation;
    private final UIDialog parentDialog;
    private final CachedStore store;
    private final List<EdgeType> availableEdgeTypes;
    private final AtomicReference<QueryBuilderFactory> queryBuilderFactory;
    /**
     * Owned list that is replaced wholesale by setContainerDtos; getContainerDtos exposes it only
     * as a read-only view.
     */
    private final List<ContainerDto> containerDtos = new ArrayList<>();
    private final Collection<ModelFieldProvider> modelFieldProviders;
    private final Collection<VertexFieldProvider> vertexFieldProviders;
    private final ExecutorService executor;

    /**
     * Container whose tabs are shown; null until a container is first selected, so
     * setSelectedLanguage reloads tabs only once it is set.
     */
    private ContainerDto currentContainer;
    private LanguageDto selectedLanguage;
    /**
     * Index of the tab the user last selected, null until the first selection; removeTab and
     * updateTabOrder shift it so it keeps pointing at the same TabDto.
     */
    private Integer lastClickedIndex;
    private final Set<LanguageDto> allLanguagesInRepository;
    private Layout publishProfileLayout;
    private final EditorContent content;
    private final ContentSelectorFactory contentSelectorFactory;
    private RestContext context;
    private final RepositoryConfiguration repositoryConfiguration;

    public ModelObjectLayout(
            final LayoutType layoutType,
            final InfoPanelEditor.PanelLocation infoPanelLocation,
            final UIDialog parent,
            final CachedStore store,
            final Set<LanguageDto> allLanguagesInRepository,
            final List<EdgeType> availableEdgeTypes,
            final Collection<ModelFieldProvider> modelFieldProviders,
            final Collection<VertexFieldProvider> vertexFieldProviders,
            final AtomicReference<QueryBuilderFactory> queryBuilderFactory,
            final EditorContent content,
            final ExecutorService executor,
            final ContentSelectorFactory contentSelectorFactory,
            final RepositoryConfiguration repositoryConfiguration
           ) {
        this.content = content;
        this.executor = executor;
        this.infoPanelLocation = infoPanelLocation;
        this.layoutType = layoutType;
        this.parentDialog = parent;
        this.store = store;
        this.allLanguagesInRepository = allLanguagesInRepository;
        this.availableEdgeTypes = availableEdgeTypes;
        this.modelFieldProviders = modelFieldProviders;
        this.vertexFieldProviders = vertexFieldProviders;
        this.queryBuilderFactory = queryBuilderFactory;
        this.contentSelectorFactory = contentSelectorFactory;
        this.repositoryConfiguration = repositoryConfiguration;
        // The tooltip key differs by layout type, so MODEL and OBJECT editors explain their filter
        // differently.
        lblHelpFilterComboBox = UIHelper.getHelpTooltipLabel(BUNDLE.getString(
                LayoutType.MODEL.equals(layoutType)
                ? "PagesService.editor.helpTooltip.ModelFilter"
                : "PagesService.editor.helpTooltip.ObjectFilter"));

        // Built before initLayout, which installs it on the tabbed pane as the add-tab action
        // component.
        dtcAddTab = createDefaultActionTab();
        // Records every selection change; loadTabs detaches this listener while rebuilding so
        // programmatic selections don't overwrite the user's choice.
        tabbedPaneChangeListener = e -> this.lastClickedIndex = tabbedPane.getSelectedIndex();

        initLayout();
    }

    public void setRestContext(RestContext context) {
        this.context = context;
    }

    private void initLayout() {

        final JPanel tabPanel = new JPanel();
        tabbedPane.putClientProperty("__action_tab_component__", dtcAddTab);
        // Fires after the user drags tabs into a new order, so the TabDto list is rewritten to
        // match the visual order.
        tabbedPane.addPropertyChangeListener("__tab_order_changed_property__", evt -> {
            updateTabOrder();
        });
        final TabbedPaneUI ui = tabbedPane.getUI();

        // Tab moving can only be switched on when the pane uses the custom UI; other UIs keep
        // their default behaviour.
        if(ui instanceof NiceTabbedPaneUI nui) {
            nui.setMoveTabs(true);
        }

        tabbedPane.putClientProperty("__tab_container_bg_color__", UIColorScheme.PELRABEX_TAB_BACKGROUND);
        tabbedPane.putClientProperty("__nice_tab_pane_peer__", false);
        // At the BOTTOM location the tab strip gets a fixed 95-pixel height; elsewhere it fills
        // the available space.
        if (infoPanelLocation.equals(InfoPanelEditor.PanelLocation.BOTTOM)) {
            tabPanel.setLayout(new MigLayout("insets 1 0 1 2, fillx, height 95!"));
            tabPanel.add(tabbedPane, "grow, height 95!");
        } else {
            tabPanel.setLayout(new MigLayout("insets 1 0 1 2, fill"));
            tabPanel.add(tabbedPane, "grow");
        }
        // One column, with a growing tab row, a fixed 10-pixel gap and then the combo row.
        setLayout(new MigLayout("insets 7", "[grow]", "[grow]10![]"));
        setBackground(UIColorScheme.PELRABEX_TAB_BACKGROUND);

        add(tabPanel, infoPanelLocation.equals(InfoPanelEditor.PanelLocation.BOTTOM) ? "growx, wrap" : "grow, wrap");

        // split 3 puts the combo box, edit button and help label in one cell; the combo is wider
        // at the bottom location (265 versus 230 pixels).
        add(cbCustomLayoutable, infoPanelLocation.equals(InfoPanelEditor.PanelLocation.BOTTOM) ? "split 3, width 265!" : "width 230!, split 3");
        add(btnEditFilter);
        add(lblHelpFilterComboBox);

        btnEditFilter.addActionListener(this::btnEditFilterActionPerformed);
        cbCustomLayoutable.addActionListener(this::cbFilterActionPerformed);
    }

    public List<ContainerDto> getContainerDtos() {
        return Collections.unmodifiableList(containerDtos);
    }

    public void setPublishProfileLayout(Layout publishProfileLayout) {
        this.publishProfileLayout = publishProfileLayout;
    }

    /**
     * Replaces the containers, selects the default-flagged one (or a newly built default) and
     * refills the combo box. The returned future covers only the final loadTabs call, and a failed
     * default selection is rethrown on the event thread rather than left unnoticed in its future.
     */
    public CompletableFuture<Void> setContainerDtos(List<ContainerDto> containerDtos) {
        this.containerDtos.clear();
        this.containerDtos.addAll(containerDtos);
        selectContainerForFilter(getDefaultFilter())
        .whenComplete((none, ex) -> {
            if (ex != null) {
                SwingUtilities.invokeLater(() -> {
                    throw new RuntimeException("failed to set containers dto", ex);
                });
            }

        });
        // Runs after the selection above; refilling the combo box can fire its action listener,
        // which may select a container again and reload tabs.
        initCbCustomLayoutable();
        return loadTabs();
    }

    /**
     * Swaps the combo renderer to the new locale and rebuilds the tabs so their titles and editors
     * use that language; the language must not be null.
     */
    public CompletableFuture<Void> setSelectedLanguage(LanguageDto selectedLanguage) {
        this.selectedLanguage = selectedLanguage;
        cbCustomLayoutable.setRenderer(new CustomLayoutComboBoxRenderer(selectedLanguage.getLocale()));
        return currentContainer != null ? loadTabs() : CompletableFuture.completedFuture(null);
    }

    private DefaultActionTab createDefaultActionTab() {
        try {

            // new URL throws MalformedURLException for a scheme with no registered handler, so
            // construction fails unless the icon: scheme is available.
            return new DefaultActionTab(null, null, new ImageIcon(new URL("icon:o24/plus.png"))) {
                @Override
                public void actionPerformed() {
                    // Failures of the asynchronous tab load are rethrown on the event thread so
                    // they reach its exception handler.
                    addNewTab()
                            .whenComplete((none, ex) -> {
                                if (ex != null) {
                                    SwingUtilities.invokeLater(() -> {
                                        throw new RuntimeException("failed to add new tab", ex);
                                    });
                                }
                            });

                }
            };
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    private void initCbCustomLayoutable() {
        // Reads selectedLanguage, so setSelectedLanguage must already have been called.
        cbCustomLayoutable.setRenderer(new CustomLayoutComboBoxRenderer(selectedLanguage.getLocale()));
        cbCustomLayoutable.removeAllItems();
        containerDtos.forEach(cbCustomLayoutable::addItem);
    }

    private void cbFilterActionPerformed(ActionEvent evt) {
        // A null selection, such as while the combo box is emptied, falls back to the default
        // container in selectContainerForFilter.
        selectContainerForFilter((CustomLayoutable) cbCustomLayoutable.getSelectedItem());

    }

    /**
     * Opens the container editor on the current list; its callback replaces the containers and
     * then stores them in the profile, in that order, so savePanel sees the new list.
     */
    private void btnEditFilterActionPerformed(ActionEvent evt) {
        final CustomLayoutEditor popup = new CustomLayoutEditor(
                UIHelper.getPagesProfileEditor(this),
                store,
                layoutType,
                getContainerDtos(),
                CustomLayoutEditor.CustomLayoutType.PANEL,
                (List<? extends CustomLayoutable> customLayoutables) -> {
                    setContainerDtos(customLayoutables
                            .stream()
                            .map(ContainerDto.class::cast)
                            .collect(Collectors.toUnmodifiableList()));
                    savePanel();
                },
                this.queryBuilderFactory,
                this.selectedLanguage.getLocale(),
                this.executor
        );
        popup.setVisible(true);
    }

    /**
     * Writes the current containers into the profile slot chosen by panel location and layout
     * type; POPUP ignores the layout type, and nothing happens before a profile layout is set.
     */
    private void savePanel() {
        if (publishProfileLayout != null) {
            switch (infoPanelLocation) {
                case LEFT -> {
                    switch (layoutType) {
                        case MODEL ->
                            publishProfileLayout.getPanels().getLeftPanel().setModelContainers(getContainerDtos());
                        case OBJECT ->
                            publishProfileLayout.getPanels().getLeftPanel().setObjectContainers(getContainerDtos());
                    }
                }
                case RIGHT -> {
                    switch (layoutType) {
                        case MODEL ->
                            publishProfileLayout.getPanels().getRightPanel().setModelContainers(getContainerDtos());
                        case OBJECT ->
                            publishProfileLayout.getPanels().getRightPanel().setObjectContainers(getContainerDtos());
                    }
                }
                case BOTTOM -> {
                    switch (layoutType) {
                        case MODEL ->
                            publishProfileLayout.getPanels().getBottomPanel().setModelContainers(getContainerDtos());
                        case OBJECT ->
                            publishProfileLayout.getPanels().getBottomPanel().setObjectContainers(getContainerDtos());
                    }
                }
                case POPUP ->
                    publishProfileLayout.getModelAreaSettingsDto().setPopupSettings(getContainerDtos());
            }
        }
    }

    /**
     * Picks a container flagged as the default, or builds a new default container for the layout
     * type when none is flagged. A newly built container is not part of containerDtos until
     * selectContainerForFilter adds it.
     */
    private ContainerDto getDefaultFilter() {
        try {
            return containerDtos.stream()
                    .filter(CustomLayoutable::isDefaultLayout)
                    .findAny()
                    .orElseGet(() -> layoutType.equals(LayoutType.MODEL)
                            ? ContainerDto.newDefaultModelContainer()
                            : ContainerDto.newDefaultObjectContainer());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private CompletableFuture<Void> selectContainerForFilter(CustomLayoutable newFilter) {
        // A null filter is replaced by the default container, so currentContainer is never left
        // null here.
        final CustomLayoutable customLayoutable = newFilter != null ? newFilter : getDefaultFilter();

        final Optional<ContainerDto> matchedContainer = containerDtos.stream()
                .filter(containerDto -> Objects.equals(containerDto,
                        customLayoutable))
                .findAny();
        // The filter should equal an entry of containerDtos. A default that containerDtos does not
        // hold yet is added to it and the combo box, as ModelAreaSettingsLayout does.
        currentContainer = matchedContainer.orElseGet(() -> UIHelper.addIfMissing(getDefaultFilter(), containerDtos, cbCustomLayoutable));
        return loadTabs();
    }

    /**
     * Rebuilds every tab of currentContainer from scratch and returns a future that completes when
     * all TabLayouts have finished loading, or fails if any load fails.
     */
    private CompletableFuture<Void> loadTabs() {
        // Detached so the selection changes caused by removeAll and addTab don't update
        // lastClickedIndex.
        tabbedPane.removeChangeListener(tabbedPaneChangeListener);
        tabbedPane.removeAll();
        // The tabs are all added here, before the listener is attached again.
        final List<CompletableFuture<Void>> tabsLoadedFutures = currentContainer.tabs()
                .map(this::addTab)
                .collect(Collectors.toList());
        tabbedPane.addChangeListener(tabbedPaneChangeListener);
        return CompletableFuture.allOf(tabsLoadedFutures.toArray(new CompletableFuture[0]));
    }

    private CompletableFuture<Void> addTab(TabDto tabDto) {
        final TabLayout tabLayout = new TabLayout(
                tabDto,
                selectedLanguage,
                layoutType,
                this.infoPanelLocation,
                this.parentDialog,
                this.store,
                this.allLanguagesInRepository,
                this.availableEdgeTypes,
                this.modelFieldProviders,
                this.vertexFieldProviders,
                this.content,
                this.executor,
                this.contentSelectorFactory,
                this.context,
                (FieldType fieldType) -> layoutType == LayoutType.MODEL
                ? fieldType.availability.contains(Availability.MODEL)
                : fieldType.availability.contains(Availability.OBJECT),
                this.repositoryConfiguration
        );
        tabbedPane.addTab("", tabLayout);
        // The tab just added is the last one, so getTabCount() - 1 addresses it; the fourth
        // argument is true only while the container holds more than one tab.
        tabbedPane.setTabComponentAt(tabbedPane.getTabCount() - 1, new TabHeader(tabDto.getTitle(selectedLanguage.getLocale()),
                null, null,
                currentContainer.getTabs().size() > 1,
                false,
                this::removeTab,
                tabbedPane,
                selectedLanguage.getLocale()));

        return tabLayout.load();
    }

    /**
     * Rewrites the container's tab list in the order the custom UI reports and moves
     * lastClickedIndex to the new position of the same tab. For example, with tabs [A, B, C],
     * lastClickedIndex 0, and A dragged to the end, the orders B=0, C=1, A=2 give [B, C, A] and
     * lastClickedIndex 2. Nothing changes unless the pane uses NiceTabbedPaneUI.
     */
    public void updateTabOrder() {
        if (currentContainer != null) {
            final List<TabDto> currentTabDtos = currentContainer.getTabs();
            // Guards the get call below against an index left over from a longer list.
            final boolean checkValidity = lastClickedIndex != null && lastClickedIndex < currentTabDtos.size();
            // A local copy is needed because the field is reassigned inside the loop, while
            // comparisons must keep using the original index.
            final Integer lastClickedIndex = this.lastClickedIndex;
            final TabDto[] updatedTabDtos = new TabDto[currentTabDtos.size()];
            if(tabbedPane.getUI() instanceof NiceTabbedPaneUI) {
                Arrays.stream(tabbedPane.getComponents())
                        .forEach(component -> {
                            if (component instanceof TabLayout) {
                                final int order = NiceTabbedPaneUI.getOrderFor(tabbedPane, component);
                                final TabDto tabDto = ((TabLayout) component).getTabDto();
                                updatedTabDtos[order] = tabDto;
                                if (checkValidity && tabDto.equals(currentTabDtos.get(lastClickedIndex))) {
                                    this.lastClickedIndex = order;
                                }
                            }
                        });
                currentContainer.setTabs(Arrays.asList(updatedTabDtos));
            }
        }
    }

    private CompletableFuture<Void> addNewTab() {
        TabDto tabDto = new TabDto();
        // The new tab gets the same placeholder title in every repository language.
        allLanguagesInRepository.forEach(lang -> tabDto.setTitle(lang.getLocale(), BUNDLE.getString("PagesService.editor.newTabTitle")));
        currentContainer.addTab(tabDto);
        // The pane is rebuilt before selecting, so the last tab index is the new tab.
        final CompletableFuture<Void> loaded = loadTabs();
        selectNewTab();
        return loaded;
    }

    private CompletableFuture<Void> removeTab(TabDto tabDto) {
        // The index is read before removal so lastClickedIndex can be shifted. For example, with
        // [A, B, C] and lastClickedIndex 2, removing A makes it 1, which still points at C.
        final int removedIndex = currentContainer.getTabs().indexOf(tabDto);
        currentContainer.removeTab(tabDto);
        if (lastClickedIndex != null && lastClickedIndex > removedIndex) {
            this.lastClickedIndex--;
        }
        final CompletableFuture<Void> loaded = loadTabs();
        loaded.whenComplete((none, ex) -> {
            if (ex != null) {
                SwingUtilities.invokeLater(() -> {
                    if (ex != null) {
                        throw new RuntimeException("Failed to reload tabs, after removing tab", ex);
                    }
                });
            }
        });
        // Runs right after loadTabs has added the tab components, while the listener is attached,
        // so it restores the user's selection.
        selectLastSelectedTab();
        return loaded;
    }

    private void selectLastSelectedTab() {
        if (lastClickedIndex != null) {
            // Clamps to the last tab. For example, removing the selected third tab of three leaves
            // index 2, which becomes 1.
            if (lastClickedIndex >= currentContainer.getTabs().size()) {
                lastClickedIndex = currentContainer.getTabs().size() - 1;
            }
            tabbedPane.setSelectedIndex(lastClickedIndex);
        }
    }

    private void selectNewTab() {
        // Selects the last tab, and does nothing when the pane is empty.
        final int newTabIndex = tabbedPane.getTabCount() - 1;
        if (0 <= newTabIndex && newTabIndex < tabbedPane.getTabCount()) {
            tabbedPane.setSelectedIndex(newTabIndex);
        }
    }

    /**
     * When disabled, the tab headers and the add-tab action are hidden and each TabLayout is made
     * unclickable; enabling shows them again.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        cbCustomLayoutable.setEnabled(enabled);
        btnEditFilter.setEnabled(enabled);
        lblHelpFilterComboBox.setEnabled(enabled);
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            Component c = tabbedPane.getTabComponentAt(i);
            c.setVisible(enabled);
            c.revalidate();
            c.repaint();
        }
        Arrays.stream(tabbedPane.getComponents())
                .forEach(component -> {
                    if (component instanceof TabLayout) {
                        ((TabLayout) component).makeClickable(enabled);
                    }
                });

        tabbedPane.setEnabled(enabled);
        dtcAddTab.setEnabled(enabled);
        tabbedPane.revalidate();
        tabbedPane.repaint();
        dtcAddTab.setVisible(enabled);
    }
}
