/*
 * A Swing panel that shows one layout tab's fields as draggable rows and keeps the tab's TabDto in
 * step as fields are added, edited, removed and reordered. The constructor only stores
 * dependencies and builds the widgets, so load() must be called before the panel is usable. load()
 * fetches the repository's attribute types, published lists, custom relations and matrix menu
 * provider, then rebuilds the rows on the event dispatch thread, dropping fields whose referenced
 * content no longer exists. The add label opens a popup of the field types the loaded content
 * allows, and a FieldEditor dialog decides whether the new field is kept. Drag reordering inside
 * the nested row containers is mirrored into the DTO through a static helper.
 */
package se.pelrabex.pages.editor;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.util.Pair;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.PublishListProvider.PublishedList;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.dialog.UIListPopupRenderer;
import se.pelrabex.mt.ui.dnd.RowAction;
import se.pelrabex.mt.ui.dnd.RowComponent;
import se.pelrabex.mt.ui.dnd.RowContainer;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.pages.dto.layout.FieldDto;
import se.pelrabex.pages.dto.layout.FieldType;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.RelationDto;
import se.pelrabex.pages.dto.layout.TabDto;
import se.pelrabex.pages.dto.layout.fieldsettings.AttributeFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.CustomRelationsFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.DescriptionFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.DocumentsFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.ExtensionFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.ListFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.MatrixFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.ModelTreeFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.PropertiesFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.RelationsFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.WorkflowFieldSettingsDto;
import se.pelrabex.pages.editor.ModelObjectLayout.LayoutType;
import se.pelrabex.pages.editor.widgets.FieldTypeSelectorPopup;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.EditorContent;
import se.pelrabex.pages.helpers.MenuProviderFacade;

/**
 * UI component that represents a tab of fields.
 */
@SuppressWarnings("serial")
public class TabLayout extends JPanel {

    private static final Logger LOG = Logger.getLogger(TabLayout.class.getName());
    /**
     * Default-locale translations, used for all UI text and for the prefilled property and
     * workflow labels in every repository language.
     */
    private static final ResourceBundle BUNDLE
            = ResourceBundle.getBundle("/resources/UITranslations");

    /**
     * Fixed-locale bundle that getString uses for headings of the sv_SE repository language,
     * whatever the JVM's default locale is.
     */
    private static final ResourceBundle BUNDLE_SWEDISH
            = ResourceBundle.getBundle("/resources/UITranslations", Locale.forLanguageTag("sv"));

    /**
     * Fixed-locale bundle that getString uses for headings of the en_GB repository language.
     */
    private static final ResourceBundle BUNDLE_ENGLISH
            = ResourceBundle.getBundle("/resources/UITranslations", Locale.forLanguageTag("en"));

    /**
     * Each child is a RowComponent wrapping a FieldLayout; getFieldLayout casts every child this
     * way, so nothing else may be added to it.
     */
    private final RowContainer rowContainer;
    private final JScrollPane scrollPane;
    /**
     * Acts as the "add field" button: a mouse release on it opens the field type popup at the
     * release point.
     */
    private final JLabel lblAddField;

    /**
     * Edited in place: fields are added, removed and reordered here, and updateFieldsView prunes
     * fields whose content is gone.
     */
    private final TabDto tabDto;
    private final LanguageDto selectedLanguage;
    private final LayoutType parentLayoutType;
    private final InfoPanelEditor.PanelLocation infoPanelLocation;
    private final UIDialog parentDialog;
    private final CachedStore store;
    private final Set<LanguageDto> allLanguagesInRepository;
    private final List<EdgeType> availableEdgeTypes;
    private final Collection<ModelFieldProvider> modelFieldProviders;
    private final Collection<VertexFieldProvider> vertexFieldProviders;
    private final EditorContent content;
    private final ExecutorService executor;
    private final ContentSelectorFactory contentSelectorFactory;
    private final RestContext context;
    /**
     * First filter for the add popup; a field type failing it is never offered, whatever content
     * exists.
     */
    private final Predicate<FieldType> isAvailable;

    /**
     * The fields below stay null until load() fills them; updateFieldsView and
     * lblAddFieldActionPerformed use null to mean the content is not loaded yet.
     */
    private List<MTAttributeType> attributeTypes;
    private List<PublishedList> lists;
    private List<MTList> customRelations;
    private MenuProviderFacade matrixMenuProvider;
    private final RepositoryConfiguration repositoryConfiguration;

    @SuppressWarnings("OverridableMethodCallInConstructor")
    public TabLayout(
            TabDto tabDto,
            LanguageDto selectedLanguage,
            LayoutType parentLayoutType,
            InfoPanelEditor.PanelLocation infoPanelLocation,
            UIDialog parent,
            CachedStore store,
            Set<LanguageDto> allLanguagesInRepository,
            List<EdgeType> availableEdgeTypes,
            Collection<ModelFieldProvider> modelFieldProviders,
            Collection<VertexFieldProvider> vertexFieldProviders,
            EditorContent content,
            ExecutorService executor,
            ContentSelectorFactory contentSelectorFactory,
            RestContext context,
            Predicate<FieldType> isAvailable,
            RepositoryConfiguration repositoryConfiguration
    ) {
        this.content = content;
        this.executor = executor;
        this.tabDto = tabDto;
        this.selectedLanguage = selectedLanguage;
        this.parentLayoutType = parentLayoutType;
        this.infoPanelLocation = infoPanelLocation;
        this.parentDialog = parent;
        this.store = store;
        this.allLanguagesInRepository = allLanguagesInRepository;
        this.availableEdgeTypes = availableEdgeTypes;
        // This is a provisional provider; load() replaces it with the one from content before the
        // fields are rendered.
        this.matrixMenuProvider = store.getMenuProvider();
        this.modelFieldProviders = modelFieldProviders;
        this.vertexFieldProviders = vertexFieldProviders;
        this.contentSelectorFactory = contentSelectorFactory;
        this.context = context;
        this.isAvailable = isAvailable;
        this.repositoryConfiguration = repositoryConfiguration;

        scrollPane = new JScrollPane();
        lblAddField = new JLabel();

        // With the info panel at the BOTTOM the fields form a horizontal strip that scrolls
        // sideways; any other location gives a vertical list.
        rowContainer = infoPanelLocation.equals(InfoPanelEditor.PanelLocation.BOTTOM)
            ? new HorizontalScrollableRowContainer(tabDto)
            : new VerticalScrollableRowContainer(tabDto);

        // Runs after rowContainer is assigned because initComponents places it in the scroll pane.
        initComponents();
    }

    /**
     * Loads attribute types, lists, custom relations and matrices, then
     * renders the fields of the tab on the event dispatch thread.
     */
    public CompletableFuture<Void> load() {
        // allOf completes only after all four thenAccept stages have stored their values, so
        // updateFieldsView sees every field set. If any fetch fails, the returned future fails and
        // no rows are rendered. The future completes once rendering is queued on the event
        // dispatch thread, not when it has finished.
        return CompletableFuture.allOf(
                content.attributeTypes().thenAccept(this::setAttributeTypes),
                content.publishLists().thenAccept(this::setLists),
                content.customRelations().thenAccept(this::setCustomRelations),
                content.menuProvider().thenAccept(this::setMenuProvider))
                .thenRun(() -> SwingUtilities.invokeLater(this::updateFieldsView));
    }

    /**
     * Static so the static nested containers can call it; it only mirrors a drag in tabDto so the
     * saved field order follows the order the user sees.
     */
    private static void changeOrderOfFieldLayout(int dragIndex, int dropIndex, TabDto tabDto) {
        tabDto.reorderFields(dragIndex, dropIndex);
    }

    public TabDto getTabDto() {
        return tabDto;
    }

    private void initComponents() {
        // BOTTOM gives one row fixed at 44 px, with the growing scroll pane and the label side by
        // side; otherwise a single growing column with the label below the list.
        setLayout(
                infoPanelLocation.equals(InfoPanelEditor.PanelLocation.BOTTOM)
                    ? new MigLayout("insets 10", "[grow][]","[44!]")
                    : new MigLayout("insets 5 5 0 5", "[grow]", "")
        );

        // new URL throws MalformedURLException when no stream handler is registered for the "icon"
        // protocol; it is rethrown unchecked, so construction fails.
        try {
            lblAddField.setIcon(new ImageIcon(new URL("icon:o16/plus.png")));
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }

        lblAddField.setText(BUNDLE.getString("PagesService.editor.lblAddInformation"));
        // The release point is relative to the label and is passed on, so the popup opens where
        // the user clicked.
        lblAddField.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                lblAddFieldActionPerformed(e.getPoint());
            }
        });

        scrollPane.setViewportView(rowContainer);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        if(infoPanelLocation.equals(InfoPanelEditor.PanelLocation.BOTTOM)) {
            // When the panel becomes visible, the layout is chosen by whether the horizontal
            // scroll bar is showing; invokeLater defers this until pending layout work on the
            // event queue has run.
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent e) {
                    SwingUtilities.invokeLater(
                            () -> updateLayout(scrollPane.getHorizontalScrollBar().isVisible())
                    );
                }
            });

            // The single growing row lets each field fill the strip's height.
            rowContainer.setLayout(new MigLayout("insets 2", "", "[grow]"));

            lblAddField.setHorizontalAlignment(SwingConstants.CENTER);
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

            // Showing or hiding the horizontal scroll bar swaps between the two updateLayout
            // arrangements, which give the scroll pane room for the bar.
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
        } else {
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        }

        // Setting the value to the container's width is clamped by the scroll bar's range to its
        // maximum, so after each resize (for example a field added at the end) the strip scrolls
        // to its right end.
        rowContainer.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                scrollPane.getHorizontalScrollBar().setValue(rowContainer.getWidth());
            }
        });

        // Both branches must match the column and row constraints set at the top of
        // initComponents.
        if(infoPanelLocation.equals(InfoPanelEditor.PanelLocation.BOTTOM)) {
            add(scrollPane, "growx");
            add(lblAddField, "gapbefore push, height 24!");
        } else {
            add(scrollPane,"grow, wrap");
            add(lblAddField, "growx");
        }

    }

    /**
     * Rebuilds every row from tabDto; it must run on the event dispatch thread after load() has
     * set the content, and it throws if attribute types, lists or the matrix provider are missing.
     */
    private void updateFieldsView() {
        if (this.attributeTypes == null) {
            throw new IllegalStateException("attributeTypes are not loaded yet");
        }
        if (this.lists == null) {
            throw new IllegalArgumentException("lists are not loaded yet");
        }
        if (!this.matrixMenuProvider.isLoaded()) {
            throw new IllegalStateException("matrices not loaded yet");
        }

        // Clearing first makes repeated calls replace the rows instead of adding duplicates.
        this.rowContainer.removeAll();

        List<FieldDto> invalidFieldDtos = new ArrayList<>();

        // Built once per rebuild from the loaded content, so every field is checked against the
        // same snapshot.
        Predicate<FieldDto> fieldValidator = createFieldValidator(
            attributeTypes, lists, customRelations, matrixMenuProvider
        );

        for (FieldDto fieldDto : this.tabDto.getFields()) {

            // Only fields whose referenced content still exists get a row; the others are
            // collected for removal after the loop.
            if(fieldValidator.test(fieldDto)) {
                FieldLayout fieldLayout = new FieldLayout(
                        fieldDto,
                        this::removeFieldLayout,
                        selectedLanguage,
                        parentDialog,
                        attributeTypes,
                        lists,
                        customRelations,
                        matrixMenuProvider,
                        modelFieldProviders,
                        vertexFieldProviders,
                        parentLayoutType,
                        contentSelectorFactory,
                        executor,
                        context,
                        store
                );

                if (infoPanelLocation.equals(InfoPanelEditor.PanelLocation.BOTTOM)) {
                // In the horizontal strip every field is a fixed 150 px wide tile.
                fieldLayout.setLayout(new MigLayout("insets 1, filly,width 150!", "[grow][][]"));

                    fieldLayout.revalidate();
                    fieldLayout.repaint();
                }

                // The pencil opens the field's editor; the trash action passes the clicked
                // component to the FieldLayout, which was given removeFieldLayout as its removal
                // callback.
                RowComponent rowComponent = RowComponent.wrap(fieldLayout, List.of(
                    RowAction.createRowAction(URLS.createURL("icon:o24/pencil.png"), () -> fieldLayout.btnEditActionPerformed()),
                    RowAction.createRowAction(URLS.createURL("icon:o24/trash.png"), c -> fieldLayout.btnRemoveActionPerformed(c))
                ));

                this.rowContainer.add(rowComponent);

            } else {
                invalidFieldDtos.add(fieldDto);
            }
        }

        // Pruning is applied to the DTO itself; for example a LIST field whose list UUID is no
        // longer among the published lists vanishes from the tab and from the layout saved later.
        tabDto.removeFields(invalidFieldDtos);

        this.revalidate();
        this.repaint();
    }

    private void lblAddFieldActionPerformed(Point point) {
        // Nothing can be offered until load() has set the repository content.
        if (attributeTypes == null || lists == null || customRelations == null || !matrixMenuProvider.isLoaded()) {
            return;
        }

        // Each type-specific filter has the form "not this type, or its condition holds", so it
        // passes every other type unchanged; for example DESCRIPTION is offered only when a
        // rich-text attribute type exists and ATTRIBUTE only when a non-rich-text one does.
        List<FieldType> fieldTypes = Arrays.stream(FieldType.values())
                .filter(fieldType -> isAvailable.test(fieldType))
                .filter(fieldType -> !(fieldType == FieldType.DESCRIPTION) || hasDescriptions())
                .filter(fieldType -> !(fieldType == FieldType.CUSTOM_RELATIONS) || hasCustomRelations())
                .filter(fieldType -> !(fieldType == FieldType.ATTRIBUTE) || hasAttributes())
                .filter(fieldType -> !(fieldType == FieldType.LIST) || !lists.isEmpty())
                .filter(fieldType -> !(fieldType == FieldType.MATRIX) || !matrixMenuProvider.isEmpty())
                .filter(fieldType -> !(fieldType == FieldType.RESPONSIBLE_FOR) || repositoryConfiguration.isDocumentResponsibleEnabled())
                .filter(fieldType -> !(fieldType == FieldType.EXTENSION_FIELD) || (
                        parentLayoutType == LayoutType.MODEL
                                ? !modelFieldProviders.isEmpty()
                                : !vertexFieldProviders.isEmpty()))
                .collect(Collectors.toList());

        // Each entry pairs a field type with a provider ID: an empty string for ordinary types and
        // one entry per provider for EXTENSION_FIELD, so two model providers yield two extension
        // entries.
        DefaultListModel<Pair<FieldType, String>> listModel = new DefaultListModel<>();

        // Choosing an entry hands its type and provider ID straight to addField.
        FieldTypeSelectorPopup fieldTypeSelector = new FieldTypeSelectorPopup(
                null,
                listModel,
                (index, selectedFieldType) -> addField(selectedFieldType.getKey(), selectedFieldType.getValue())
        );

        // For a layout type other than MODEL or OBJECT an EXTENSION_FIELD produces no entry at
        // all.
        fieldTypes.forEach(fieldType -> {

            if (fieldType != FieldType.EXTENSION_FIELD) {
                listModel.addElement(new Pair<>(fieldType, ""));

            } else if (parentLayoutType == LayoutType.MODEL) {
                modelFieldProviders.forEach(
                    modelFieldProvider -> listModel.addElement(
                        new Pair<>(fieldType, modelFieldProvider.getProviderID())
                    )
                );

            } else if (parentLayoutType == LayoutType.OBJECT) {
                vertexFieldProviders.forEach(
                    vertexFieldProvider -> listModel.addElement(
                        new Pair<>(fieldType, vertexFieldProvider.getProviderID())
                    )
                );
            }
        });

        // Ordinary types take their icon and a translated name keyed by the type name; extension
        // entries look up their provider by ID and use its icon and title, leaving the label
        // untouched if no provider matches.
        fieldTypeSelector.setCellRenderer(new UIListPopupRenderer<>() {
            @Override
            public void updateRendererComponent(
                    int index,
                    JLabel label,
                    Pair<FieldType, String> value
            ) {
                FieldType fieldType = value.getKey();
                String providerId = value.getValue();

                if (fieldType != FieldType.EXTENSION_FIELD) {
                    label.setIcon(new HiDpiIcon(URLS.createURL(fieldType.icon)));
                    label.setText(BUNDLE.getString("PagesService.editor.fieldType" + fieldType.name));

                } else if (parentLayoutType == LayoutType.MODEL) {
                    modelFieldProviders.stream()
                            .filter(mfp -> mfp.getProviderID().equals(providerId))
                            .findAny()
                            .ifPresent(mfp -> {
                                label.setIcon(mfp.getStaticIcon());
                                label.setText(mfp.getStaticTitle());
                            });
                } else if (parentLayoutType == LayoutType.OBJECT) {
                    vertexFieldProviders.stream()
                            .filter(vfp -> vfp.getProviderID().equals(providerId))
                            .findAny()
                            .ifPresent(vfp -> {
                                label.setIcon(vfp.getStaticIcon());
                                label.setText(vfp.getStaticTitle());
                            });
                }
            }
        });

        // Coordinates are relative to the label, matching the point received from its mouse
        // listener.
        fieldTypeSelector.show(
                lblAddField,
                (int) point.getX(),
                (int) point.getY()
        );
    }

    /**
     * Builds a new FieldDto with default headings and settings, shows the FieldEditor, and only
     * when it returns SAVED adds the field to tabDto and a row to the container; any other result
     * discards the DTO.
     */
    private void addField(FieldType fieldType, String providerId) {
        if (fieldType == null) {
            throw new IllegalArgumentException("Selected field type is null.");
        }

        FieldDto fieldDto = new FieldDto();
        fieldDto.setType(fieldType);
        // TITLE fields start with their heading hidden; every other type shows it.
        fieldDto.setShowHeading(!fieldType.equals(FieldType.TITLE));

        // Types bound to a chosen piece of content start with the generic CustomHeading text in
        // each repository language instead of the type name.
        if(fieldType == FieldType.MATRIX ||
                fieldType == FieldType.LIST ||
                fieldType == FieldType.ATTRIBUTE ||
                fieldType == FieldType.CUSTOM_RELATIONS||
                fieldType == FieldType.DESCRIPTION) {

            allLanguagesInRepository.forEach(
                    language -> fieldDto.setHeading(
                            language.getLocale(),
                            getString("PagesService.editor.CustomHeading", language)
                    )
            );
        } else if (fieldType == FieldType.EXTENSION_FIELD) {
            // Extension fields use the provider's title as the heading in every language; if no
            // provider has the selected ID no heading is set.
            if(parentLayoutType == LayoutType.MODEL) {
                modelFieldProviders.stream()
                    .filter(mfp -> mfp.getProviderID().equals(providerId))
                    .findAny()
                    .ifPresent(
                            mfp -> allLanguagesInRepository.forEach(
                                    language -> fieldDto.setHeading(
                                            language.getLocale(),
                                            mfp.getStaticTitle()
                                    )
                            )
                    );
            } else if (parentLayoutType == LayoutType.OBJECT) {
                vertexFieldProviders.stream()
                    .filter(vfp -> vfp.getProviderID().equals(providerId))
                    .findAny()
                    .ifPresent(
                            vfp -> allLanguagesInRepository.forEach(
                                    language -> fieldDto.setHeading(
                                            language.getLocale(),
                                            vfp.getStaticTitle()
                                    )
                            )
                    );
            }
        } else {
            // All other types get the translated type name, picked per language by getString.
            allLanguagesInRepository.forEach(
                    language -> fieldDto.setHeading(
                            language.getLocale(),
                            getString("PagesService.editor.fieldType" + fieldType.name, language)
                    )
            );
        }

        // PROPERTIES, WORKFLOW and RELATIONS get settings with prefilled labels; types with no
        // case, such as TITLE, are left without settings.
        switch (fieldType) {
            case PROPERTIES -> {
                fieldDto.setSettings(new PropertiesFieldSettingsDto());
                populatePropertiesFieldSettings((PropertiesFieldSettingsDto) fieldDto.getSettings());
            }
            case DESCRIPTION -> fieldDto.setSettings(new DescriptionFieldSettingsDto());
            case LIST -> fieldDto.setSettings(new ListFieldSettingsDto());
            case WORKFLOW -> {
                fieldDto.setSettings(new WorkflowFieldSettingsDto());
                populateWorkflowFieldSettings((WorkflowFieldSettingsDto) fieldDto.getSettings());
            }
            case RELATIONS -> {
                fieldDto.setSettings(new RelationsFieldSettingsDto());
                populateRelationsFieldSettings((RelationsFieldSettingsDto) fieldDto.getSettings());
            }
            case CUSTOM_RELATIONS -> fieldDto.setSettings(new CustomRelationsFieldSettingsDto());
            case ATTRIBUTE -> fieldDto.setSettings(new AttributeFieldSettingsDto());
            case MATRIX -> fieldDto.setSettings(new MatrixFieldSettingsDto());
            case TREE -> fieldDto.setSettings(new ModelTreeFieldSettingsDto());
            case DOCUMENTS -> fieldDto.setSettings(new DocumentsFieldSettingsDto());
            case EXTENSION_FIELD -> {
                var settings = new ExtensionFieldSettingsDto();
                settings.setProviderId(providerId);

                fieldDto.setSettings(settings);
            }
            default -> {
            }
        }

        // The editor receives the same loaded content as the rows, so it can offer the attribute
        // types, lists, relations and matrices that passed the filters.
        FieldEditor.Result result = FieldEditor.showFieldEditor(
                fieldDto,
                parentDialog,
                selectedLanguage,
                attributeTypes,
                lists,
                customRelations,
                matrixMenuProvider,
                modelFieldProviders,
                vertexFieldProviders,
                parentLayoutType,
                contentSelectorFactory,
                executor,
                context,
                store
        );

        if (result == FieldEditor.Result.SAVED) {
            // The DTO is added before the row is built, so the tab already holds the field when
            // its FieldLayout exists.
            tabDto.addField(fieldDto);

            FieldLayout fieldLayout = new FieldLayout(
                    fieldDto,
                    this::removeFieldLayout,
                    selectedLanguage,
                    parentDialog,
                    attributeTypes,
                    lists,
                    customRelations,
                    matrixMenuProvider,
                    modelFieldProviders,
                    vertexFieldProviders,
                    parentLayoutType,
                    contentSelectorFactory,
                    executor,
                    context,
                    store
            );

            // Same fixed tile layout as in updateFieldsView, so new and loaded fields look alike
            // in the strip.
            if(infoPanelLocation.equals(InfoPanelEditor.PanelLocation.BOTTOM)) {
                fieldLayout.setLayout(new MigLayout("insets 1, filly,width 150!", "[grow][][]"));

                fieldLayout.revalidate();
                fieldLayout.repaint();
            }

            RowComponent rowComponent = RowComponent.wrap(
                fieldLayout, 
                List.of(
                    RowAction.createRowAction(URLS.createURL("icon:o24/pencil.png"), () -> fieldLayout.btnEditActionPerformed()),
                    RowAction.createRowAction(URLS.createURL("icon:o24/trash.png"), c -> fieldLayout.btnRemoveActionPerformed(c))
                )
            );

            this.rowContainer.add(rowComponent);

            this.revalidate();
            this.repaint();
        }
    }

    /**
     * Chooses a translation by repository language: sv_SE uses the Swedish bundle, en_GB the
     * English one, and any other locale (German, say) falls back to the default-locale bundle.
     */
    private String getString(String key, LanguageDto language) {
        if(language.getLocale().equals(RestLocale.sv_SE)) {
            return BUNDLE_SWEDISH.getString(key);
        }

        if(language.getLocale().equals(RestLocale.en_GB)) {
            return BUNDLE_ENGLISH.getString(key);
        }

        return BUNDLE.getString(key);
    }

    /**
     * Removes the field from the DTO first, then its row; the row is found by DTO identity and an
     * exception is thrown if no row wraps this DTO.
     */
    private void removeFieldLayout(FieldDto fieldDto) {
        tabDto.removeField(fieldDto);

        rowContainer.remove(getFieldLayout(fieldDto)
                .orElseThrow(() -> new RuntimeException("Could not find fieldLayout in pnlFields."))
        );

        revalidate();
        repaint();
    }

    /**
     * A rich-text data type marks an attribute type usable by a DESCRIPTION field; the check runs
     * on the list already filtered by layout type.
     */
    private boolean hasDescriptions() {
        return attributeTypes.stream()
                .anyMatch(mtAttributeType ->
                        mtAttributeType.getDataType().equals("se.pelrabex.rich.text")
                );
    }


    private boolean hasCustomRelations() {
        return !customRelations.isEmpty();
    }

    /**
     * True when at least one loaded attribute type is not rich text, the kind an ATTRIBUTE field
     * can show.
     */
    private boolean hasAttributes() {
        return attributeTypes.stream()
                .anyMatch(mtAttributeType ->
                        !mtAttributeType.getDataType().equals("se.pelrabex.rich.text")
                );
    }

    /**
     * Returns a predicate that is true when the content a field refers to still exists in the
     * given collections. Each checked type casts the settings to its own settings class, so
     * settings must match the field type. A LIST field is invalid whenever lists is empty; a
     * MATRIX field is valid if the provider resolves its serialized key; every other type is
     * always valid.
     */
    public static Predicate<FieldDto> createFieldValidator(
            Collection<MTAttributeType> attributeTypes,
            List<PublishedList> lists,
            List<MTList> customRelations,
            MenuProviderFacade matrixMenuProvider
    ) {
        return fieldDto -> {
            switch (fieldDto.getType()) {
            case DESCRIPTION:
                var descriptionFieldSettingsDto = (DescriptionFieldSettingsDto) fieldDto.getSettings();
                return attributeTypes.stream()
                        .anyMatch(mtAttributeType -> descriptionFieldSettingsDto.getDescriptionUUID()
                                .equals(mtAttributeType.getUUID())
                        );
            case LIST:
                var listFieldSettingsDto = (ListFieldSettingsDto) fieldDto.getSettings();
                return !lists.isEmpty() && lists.stream()
                        .anyMatch(publishedList -> listFieldSettingsDto.getListUUID()
                                .equals(publishedList.getUUID())
                        );
            case CUSTOM_RELATIONS:
                var customRelationsFieldSettingsDto = (CustomRelationsFieldSettingsDto) fieldDto.getSettings();
                return customRelations.stream()
                        .anyMatch(mtList -> customRelationsFieldSettingsDto.getCustomRelationUUID()
                                .equals(mtList.getUUID())
                        );
            case ATTRIBUTE:
                var attributeFieldSettingsDto = (AttributeFieldSettingsDto) fieldDto.getSettings();
                return attributeTypes.stream()
                        .anyMatch(mtAttributeType -> attributeFieldSettingsDto.getAttributeUUID()
                                .equals(mtAttributeType.getUUID())
                        );
            case MATRIX:
                var matrixFieldSettingsDto = (MatrixFieldSettingsDto) fieldDto.getSettings();
                String selectedMatrixKey = matrixFieldSettingsDto.getMatrixKey();
                return matrixMenuProvider.getMenuItemBySerializedKey(selectedMatrixKey).isPresent();

            default:
                return true;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private Optional<RowComponent> getFieldLayout(FieldDto field) {
        // Matches by reference (==), not equals, so only the exact FieldDto instance held by a row
        // is found.
        return Stream.of(this.rowContainer.getComponents())
            .map(RowComponent.class::cast)
            .filter(rc -> ((FieldLayout) rc.getWrapped()).getFieldDto() == field)
            .findAny();
    }

    /**
     * Fills the four property labels for every repository language with the same default-locale
     * text; headings, by contrast, go through getString.
     */
    private void populatePropertiesFieldSettings(PropertiesFieldSettingsDto settingsDto) {
        allLanguagesInRepository.forEach(
                language -> {
                    RestLocale languageCode = language.getLocale();
                    settingsDto.setLabelGroup(languageCode, BUNDLE.getString("PagesService.editor.group"));
                    settingsDto.setLabelCreated(languageCode, BUNDLE.getString("PagesService.editor.Created"));
                    settingsDto.setLabelLastModified(languageCode, BUNDLE.getString("PagesService.editor.LastModified"));
                    settingsDto.setLabelLastModifiedBy(languageCode, BUNDLE.getString("PagesService.editor.LastModifiedBy"));
                }
        );
    }

    /**
     * Fills all seven workflow labels for every repository language from the default-locale
     * bundle, the same text in each language.
     */
    private void populateWorkflowFieldSettings(WorkflowFieldSettingsDto settingsDto) {
        allLanguagesInRepository.forEach(
                language -> {
                    RestLocale languageCode = language.getLocale();
                    settingsDto.setLabelVersion(languageCode, BUNDLE.getString("PagesService.editor.Version"));
                    settingsDto.setLabelApprovedDate(languageCode, BUNDLE.getString("PagesService.editor.ApprovedDate"));
                    settingsDto.setLabelApprovedBy(languageCode, BUNDLE.getString("PagesService.editor.ApprovedBy"));
                    settingsDto.setLabelApprovalMessage(languageCode, BUNDLE.getString("PagesService.editor.ApprovalMessage"));
                    settingsDto.setLabelMaintainers(languageCode, BUNDLE.getString("PagesService.editor.Maintainers"));
                    settingsDto.setLabelReviewers(languageCode, BUNDLE.getString("PagesService.editor.Reviewers"));
                    settingsDto.setLabelApprovers(languageCode, BUNDLE.getString("PagesService.editor.Approvers"));
                }
        );
    }

    /**
     * Creates one RelationDto per available edge type. Names are always set for Swedish and
     * English only, while forward and reverse labels are set for each repository language from the
     * edge type's name in that language, falling back to its unlocalized name when that is null.
     * The Locale is built from the language's ISO code alone; for example a German repository
     * language with no German forward name gets the default forward name.
     */
    private void populateRelationsFieldSettings(RelationsFieldSettingsDto settingsDto) {
        settingsDto.setRelations(
                availableEdgeTypes.stream()
                        .map(edgeType -> {
                            RelationDto relationDto = new RelationDto();
                            relationDto.setType(edgeType.getID());

                            Stream.of("sv","en").forEach(
                                    locale -> relationDto.setName(
                                            locale.equals("en") ? RestLocale.en_GB : RestLocale.sv_SE,
                                            edgeType.getName(Locale.forLanguageTag(locale))
                                    )
                            );

                            allLanguagesInRepository.forEach(
                                    language -> {
                                        RestLocale languageCode = language.getLocale();
                                        Locale locale = new Locale(languageCode.getLanguageISOCode());

                                        relationDto.setLabelForward(
                                                languageCode,
                                                edgeType.getForwardName(locale) == null
                                                        ? edgeType.getForwardName()
                                                        : edgeType.getForwardName(locale)
                                        );

                                        relationDto.setLabelReverse(
                                                languageCode,
                                                edgeType.getReverseName(locale) == null
                                                        ? edgeType.getReverseName()
                                                        : edgeType.getReverseName(locale)
                                        );
                                    }
                            );

                            return relationDto;
                        })
                        .collect(Collectors.toList())
        );
    }

    /**
     * MODEL keeps attribute types connected to models, OBJECT keeps those with at least one
     * connected symbol type; for any other layout type the field stays null, so the add popup
     * never opens.
     */
    private void setAttributeTypes(final List<MTAttributeType> attributeTypes) {
        switch (parentLayoutType) {
            case MODEL -> this.attributeTypes = attributeTypes.stream()
                    .filter(MTAttributeType::isConnectedToModels)
                    .collect(Collectors.toList());
            case OBJECT -> this.attributeTypes = attributeTypes.stream()
                    .filter(mtAttributeType -> !mtAttributeType.getConnectedSymbolTypes().isEmpty())
                    .collect(Collectors.toList());
            default -> {
            }
        }
    }

    private void setLists(List<PublishedList> lists) {
        this.lists = lists;
    }

    private void setMenuProvider(MenuProviderFacade menuProvider) {
        this.matrixMenuProvider = menuProvider;
    }

    /**
     * Sorts a copy by title, ignoring case, leaving the passed list untouched, and always stores a
     * new list. MODEL keeps only lists whose action object is "selection@model" in any case; every
     * other layout type keeps the rest.
     */
    private void setCustomRelations(final List<MTList> _customRelations) {
        final List<MTList> sorted = new ArrayList<>(_customRelations);
        sorted.sort((o1, o2) -> o1.getTitle().compareToIgnoreCase(o2.getTitle()));

        customRelations = new ArrayList<>();

        if (parentLayoutType == LayoutType.MODEL) {
            this.customRelations.addAll(sorted.stream()
                    .filter(mtList -> "selection@model".equals(mtList.getActionObject().toLowerCase()))
                    .collect(Collectors.toList()));
        } else {
            this.customRelations.addAll(sorted.stream()
                    .filter(mtList -> !"selection@model".equals(mtList.getActionObject().toLowerCase()))
                    .collect(Collectors.toList()));
        }
    }

    /**
     * Passing false hides the whole panel and disables the container and every row; true reverses
     * both.
     */
    public void makeClickable(boolean enabled) {
        this.setVisible(enabled);
        rowContainer.setEnabled(enabled);

        Arrays.stream(this.rowContainer.getComponents()).forEach(c -> {
            c.setEnabled(enabled);
            c.revalidate();
            c.repaint();
        });

        rowContainer.revalidate();
        rowContainer.repaint();
    }

    /**
     * Used only in horizontal mode: it rebuilds the panel with the scroll pane and label split
     * into one cell. With the scroll bar showing the scroll pane gets 44 px so the bar fits under
     * the 24 px tiles and the label is top-aligned; without it the scroll pane is 24 px high.
     */
    private void updateLayout(boolean isScrollBarVisible) {
        removeAll();

        if(isScrollBarVisible) {
            setLayout(new MigLayout("insets 10", "[]","[44!]"));
            add(scrollPane, "split 2, height 44!");
            add(lblAddField, "top, height 24!");
        } else {
            setLayout(new MigLayout("insets 10", "[]","[44!]"));
            add(scrollPane, "split 2, height 24!");
            add(lblAddField, "height 24!");
        }

        revalidate();
        repaint();
    }

    /**
     * Tracks the viewport height but not its width, so the rows fill the height and the strip can
     * grow wider than the view and scroll sideways.
     */
    private static class HorizontalScrollableRowContainer extends RowContainer implements Scrollable {
        private final TabDto tabDto;

        public HorizontalScrollableRowContainer(TabDto tabDto) {
            super(false);
            this.tabDto = tabDto;
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Scrolls 10 px per unit step in either direction.
            return 10;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A block step is one visible page less 10 px of overlap; for example a 400 px wide
            // view moves 390 px.
            return (orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width ) - 10;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return true;
        }

        @Override
        protected void fireRowOrderChanged(int dragIndex, int dropIndex) {
            // The container handles the drag first; the move is then mirrored in the tab's field
            // order.
            super.fireRowOrderChanged(dragIndex, dropIndex);

            TabLayout.changeOrderOfFieldLayout(dragIndex, dropIndex, tabDto);
        }
    }

    /**
     * Tracks the viewport width but not its height, so rows take the full width and the list
     * scrolls vertically.
     */
    private static class VerticalScrollableRowContainer extends RowContainer implements Scrollable {
        private final TabDto tabDto;

        public VerticalScrollableRowContainer(TabDto tabDto) {
            this.tabDto = tabDto;
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 10;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Same paging rule as the horizontal container: a 300 px high view moves 290 px per
            // block.
            return (orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width ) - 10;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

        @Override
        protected void fireRowOrderChanged(int dragIndex, int dropIndex) {
            // As in the horizontal container, the DTO is reordered after the container has handled
            // the drag.
            super.fireRowOrderChanged(dragIndex, dropIndex);
            TabLayout.changeOrderOfFieldLayout(dragIndex, dropIndex, tabDto);
        }
    }
}
