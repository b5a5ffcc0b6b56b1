/*
 * Modal editor for one FieldDto: the constructor seeds the shared heading and desktop/mobile
 * visibility controls from the DTO and picks a settings panel by field type, then initComponents
 * lays everything out in a MigLayout grid. Save writes the controls back into the same DTO. It
 * then hands the type-specific part either to the panel's saveData or, for extension fields, to
 * the matching provider's update, and marks the result SAVED before disposing. Cancel only
 * disposes. Both paths first detach the matrix panel's listener. showFieldEditor reads getResult
 * right after setVisible(true), so it relies on that call blocking until the dialog is disposed.
 */
package se.pelrabex.pages.editor;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.pages.dto.layout.FieldDto;
import se.pelrabex.pages.dto.layout.FieldType;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.fieldsettings.AttributeFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.CustomRelationsFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.DescriptionFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.ExtensionFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.PropertiesFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.RelationsFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.WorkflowFieldSettingsDto;
import se.pelrabex.pages.editor.fieldsettingslayout.AttributeFieldSettingsLayout;
import se.pelrabex.pages.editor.fieldsettingslayout.CustomRelationsFieldSettingsLayout;
import se.pelrabex.pages.editor.fieldsettingslayout.DescriptionFieldSettingsLayout;
import se.pelrabex.pages.editor.fieldsettingslayout.DocumentsFieldSettingsLayout;
import se.pelrabex.pages.editor.fieldsettingslayout.ListFieldSettingsLayout;
import se.pelrabex.pages.editor.fieldsettingslayout.MatrixFieldSettingsLayout;
import se.pelrabex.pages.editor.fieldsettingslayout.ModelTreeFieldSettingsLayout;
import se.pelrabex.pages.editor.fieldsettingslayout.PropertiesFieldSettingsLayout;
import se.pelrabex.pages.editor.fieldsettingslayout.RelationsFieldSettingsLayout;
import se.pelrabex.pages.editor.fieldsettingslayout.WorkflowFieldSettingsLayout;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.MenuProviderFacade;

/**
 * Simple editor for a FieldDto.
 *
 */
@SuppressWarnings("serial")
public class FieldEditor extends UIDialog {

    /**
     * Supplies every label, button and title string; getString throws MissingResourceException
     * when a key is absent, including the per-type title key built in initComponents.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");
    /**
     * Reported to the caller after the dialog closes; anything other than pressing Save leaves
     * CLOSED_OR_CANCELED.
     */
    public static enum Result {
        CLOSED_OR_CANCELED,
        SAVED
    }

    private final JLabel lblShowHeading;
    private final OnOffButton oobShowHeading;
    private final JTextField tfHeading;
    private final JLabel lblResponsiveSettings;
    private final JLabel lblShowOnDesktop;
    private final OnOffButton oobShowOnDesktop;
    private final JLabel lblShowOnMobile;
    private final OnOffButton oobShowOnMobile;
    private final JButton btnSave;
    private final JButton btnCancel;
    /**
     * Type-specific settings panel. It is null for types without one and for extension fields
     * whose provider is not found. On save, every non-extension panel is cast to SavableDtoLayout.
     */
    private final JPanel fieldSettingsLayout;

    private final FieldDto fieldDto;
    private final RestLocale selectedLocale;
    private final Collection<ModelFieldProvider> modelFieldProviders;
    private final Collection<VertexFieldProvider> vertexFieldProviders;
    private final ModelObjectLayout.LayoutType layoutType;
    /**
     * Only btnSaveActionPerformed changes this, so closing the window or cancelling keeps the
     * initial value.
     */
    private Result result = Result.CLOSED_OR_CANCELED;
    /**
     * Working copy of the extension field's settings. It is filled from the DTO, or from provider
     * defaults when the DTO has none, is handed to the provider editor, and is written back to the
     * DTO on save.
     */
    private final Map<String, String> extensionFieldSettings = new HashMap<>();
    /**
     * Stays null when no provider with the stored ID exists for the current layout type; save then
     * leaves the extension settings untouched.
     */
    private JComponent extensionFieldEditor = null;

    /**
     * Creates a new field editor.
     *
     * @param parent
     * @param fieldDto
     * @param selectedLanguage
     * @param attributeTypes
     * @param lists
     * @param availableRelations
     */
    public FieldEditor(JDialog parent, FieldDto fieldDto, LanguageDto selectedLanguage, List<MTAttributeType> attributeTypes,
            List<PublishListProvider.PublishedList> lists, List<MTList> availableRelations, MenuProviderFacade menuProvider, Collection<ModelFieldProvider> modelFieldProviders,
            Collection<VertexFieldProvider> vertexFieldProviders, ModelObjectLayout.LayoutType layoutType, ContentSelectorFactory contentSelectorFactory,
            ExecutorService executorService, RestContext context, CachedStore store) {

        super(parent, true);
        this.fieldDto = fieldDto;
        // The same locale is used to read the heading here and to write it back on save, so only
        // that language's heading is edited.
        this.selectedLocale = selectedLanguage.getLocale();
        this.modelFieldProviders = modelFieldProviders;
        this.vertexFieldProviders = vertexFieldProviders;
        this.layoutType = layoutType;

        // Fields that exist for all field types
        this.lblShowHeading = new JLabel(BUNDLE.getString("PagesService.editor.lblShowHeading"));
        // Each toggle and the heading text start from the DTO's current values, so saving without
        // changes writes the same values back.
        this.oobShowHeading = new OnOffButton(fieldDto.isShowHeading());
        this.tfHeading = new JTextField(fieldDto.getHeading(selectedLocale));
        this.lblResponsiveSettings = new JLabel(BUNDLE.getString("PagesService.editor.lblResponsiveSettings"));
        this.lblShowOnDesktop = new JLabel(BUNDLE.getString("PagesService.editor.lblShowOnDesktop"));
        this.oobShowOnDesktop = new OnOffButton(fieldDto.isShowOnDesktop());
        this.lblShowOnMobile = new JLabel(BUNDLE.getString("PagesService.editor.lblShowOnMobile"));
        this.oobShowOnMobile = new OnOffButton(fieldDto.isShowOnMobile());
        this.btnSave = new JButton(BUNDLE.getString("PagesService.editor.buttonSave"));
        this.btnCancel = new JButton(BUNDLE.getString("PagesService.editor.buttonCancel"));

        // Field type specific fields
        switch (fieldDto.getType()) {
            case PROPERTIES:
                this.fieldSettingsLayout = new PropertiesFieldSettingsLayout((PropertiesFieldSettingsDto) fieldDto.getSettings(), selectedLocale);
                break;
            case DESCRIPTION:
                // For description fields, Save starts disabled and the callback passed to the
                // panel re-enables it once the panel reports a choice.
                this.fieldSettingsLayout = new DescriptionFieldSettingsLayout(fieldDto, attributeTypes, selectedLanguage,
                        contentSelectorFactory, () -> btnSave.setEnabled(true), executorService, context, layoutType);
                this.btnSave.setEnabled(false);
                // An already stored description UUID enables Save at once. A null or empty UUID,
                // e.g. "", keeps it disabled until the panel callback fires.
                fieldDto.getSettings(DescriptionFieldSettingsDto.class).ifPresent((DescriptionFieldSettingsDto descriptionFieldSettingsDto) -> {
                    this.btnSave.setEnabled(
                            descriptionFieldSettingsDto.getDescriptionUUID() != null && 
                            !descriptionFieldSettingsDto.getDescriptionUUID().isEmpty());
                });
                break;
            case LIST:
                this.fieldSettingsLayout = new ListFieldSettingsLayout(this, fieldDto, lists, selectedLanguage);
                break;
            case WORKFLOW:
                this.fieldSettingsLayout = new WorkflowFieldSettingsLayout((WorkflowFieldSettingsDto) fieldDto.getSettings(), selectedLocale);
                break;
            case RELATIONS:
                this.fieldSettingsLayout = new RelationsFieldSettingsLayout((RelationsFieldSettingsDto) fieldDto.getSettings(), selectedLocale);
                break;
            case CUSTOM_RELATIONS:
                this.fieldSettingsLayout = new CustomRelationsFieldSettingsLayout(fieldDto, availableRelations,
                        selectedLanguage, layoutType, contentSelectorFactory, () -> btnSave.setEnabled(true), context, executorService);
                // Same gating as description fields, keyed on the custom relation UUID.
                this.btnSave.setEnabled(false);
                fieldDto.getSettings(CustomRelationsFieldSettingsDto.class).ifPresent((CustomRelationsFieldSettingsDto customRelationsFieldSettingsDto) -> {
                    this.btnSave.setEnabled(
                            customRelationsFieldSettingsDto.getCustomRelationUUID() != null && 
                            !customRelationsFieldSettingsDto.getCustomRelationUUID().isEmpty());
                });
                break;
            case ATTRIBUTE:
                this.fieldSettingsLayout = new AttributeFieldSettingsLayout(fieldDto, attributeTypes, selectedLanguage,
                        contentSelectorFactory, () -> btnSave.setEnabled(true), executorService, context, layoutType);
                // Same gating again, keyed on the attribute UUID.
                this.btnSave.setEnabled(false);
                fieldDto.getSettings(AttributeFieldSettingsDto.class).ifPresent((AttributeFieldSettingsDto attributeFieldSettingsDto) -> {
                    this.btnSave.setEnabled(
                            attributeFieldSettingsDto.getAttributeUUID() != null && !attributeFieldSettingsDto.getAttributeUUID().isEmpty());
                });
                break;
            case MATRIX:
                // The matrix panel receives this dialog as owner and registers an editor listener
                // that removeListeners detaches on close.
                this.fieldSettingsLayout = MatrixFieldSettingsLayout.newInstance(this, fieldDto, selectedLanguage, menuProvider);
                break;
            case TREE:
                this.fieldSettingsLayout = new ModelTreeFieldSettingsLayout(fieldDto, selectedLocale);
                break;
            case DOCUMENTS:
                this.fieldSettingsLayout = new DocumentsFieldSettingsLayout(fieldDto, store);
                break;
            case EXTENSION_FIELD:
                // This cast throws ClassCastException if an extension field carries settings of
                // another DTO type.
                final ExtensionFieldSettingsDto extensionFieldSettingsDto = (ExtensionFieldSettingsDto) fieldDto.getSettings();
                // Stored settings are copied first, so provider defaults below apply only when the
                // DTO had no settings at all.
                this.extensionFieldSettings.putAll(extensionFieldSettingsDto.getSettings());
                final String providerId = extensionFieldSettingsDto.getProviderId();
                // MODEL layouts look up model field providers and OBJECT layouts look up vertex
                // field providers; any other layout type leaves extensionFieldEditor null.
                if (layoutType == ModelObjectLayout.LayoutType.MODEL) {
                    // findAny picks one matching provider; if none has the stored ID, nothing
                    // happens and the field gets no settings panel.
                    modelFieldProviders.stream().filter(mfp -> mfp.getProviderID().equals(providerId)).findAny().ifPresent((ModelFieldProvider mfp) -> {
                        if (this.extensionFieldSettings.isEmpty()) {
                            this.extensionFieldSettings.putAll(mfp.getDefaultSettings());
                        }
                        this.extensionFieldEditor = mfp.getEditor(this.extensionFieldSettings);
                    });
                } else if (layoutType == ModelObjectLayout.LayoutType.OBJECT) {
                    vertexFieldProviders.stream().filter(vfp -> vfp.getProviderID().equals(providerId)).findAny().ifPresent((VertexFieldProvider vfp) -> {
                        if (this.extensionFieldSettings.isEmpty()) {
                            // Unlike the model branch, a null default map from a vertex provider
                            // is skipped here instead of being copied.
                            Map<String, String> defaultSettings = vfp.getDefaultSettings();
                            if (defaultSettings != null) {
                                this.extensionFieldSettings.putAll(defaultSettings);
                            }
                        }
                        this.extensionFieldEditor = vfp.getEditor(this.extensionFieldSettings);
                    });
                }
                // The provider's editor is wrapped in a zero-inset panel so it stretches to the
                // dialog's width like the built-in panels.
                if (this.extensionFieldEditor != null) {
                    this.fieldSettingsLayout = new JPanel();
                    this.fieldSettingsLayout.setLayout(new MigLayout("insets 0, fillx"));
                    this.fieldSettingsLayout.add(this.extensionFieldEditor, "growx");
                } else {
                    this.fieldSettingsLayout = null;
                }
                break;
            default:
                // Field types not listed above get no settings panel; only the heading and
                // visibility controls are shown.
                this.fieldSettingsLayout = null;
                break;
        }
        // Runs last, because layout and listeners need every final field, including
        // fieldSettingsLayout, already assigned.
        initComponents();
    }

    /**
     * Static convenience method to show a field editor dialog
     * @param fieldDto the field dto to be edited
     * @param parent the owning dialog
     * @param attributeTypes
     * @param selectedLanguage
     * @param lists
     * @param availableRelations
     * @return how the dialog was closed
     */
    public static Result showFieldEditor(FieldDto fieldDto, JDialog parent, LanguageDto selectedLanguage,
            List<MTAttributeType> attributeTypes, List<PublishListProvider.PublishedList> lists, List<MTList> availableRelations,
            MenuProviderFacade matrixMenuProvider, Collection<ModelFieldProvider> modelFieldProviders,
            Collection<VertexFieldProvider> vertexFieldProviders, ModelObjectLayout.LayoutType layoutType,
            ContentSelectorFactory contentSelectorFactory, ExecutorService executorService, 
            RestContext context, CachedStore store) {
        // The DTO is edited in place, so callers check the returned Result to know whether its
        // contents were changed by a save.
        FieldEditor fieldEditor = new FieldEditor(parent, fieldDto, selectedLanguage, attributeTypes, lists, availableRelations, matrixMenuProvider,
                modelFieldProviders, vertexFieldProviders, layoutType, contentSelectorFactory, executorService, context, store);
        fieldEditor.setLocationRelativeTo(parent);
        fieldEditor.setVisible(true);
        // Read only after setVisible returns, which for this modal dialog is after Save or Cancel
        // has disposed it.
        return fieldEditor.getResult();
    }

    /**
     * Overridden to do nothing, so the dialog's size comes from pack() at the end of
     * initComponents.
     */
    @Override
    protected void setSize(boolean reposition) {
        // NOP
    }

    public Result getResult() {
        return result;
    }

    private void initComponents() {
        // The minimum width of 350 keeps the dialog from shrinking below that even when pack()
        // would choose less.
        setLayout(new MigLayout("insets 14, width 350::, fillx"));
        if (this.fieldDto.getType() != FieldType.EXTENSION_FIELD) {
            // The title key is built from the type's name field, e.g. a name of "Matrix" would
            // need the key PagesService.editor.fieldTypeMatrix. Extension fields use their heading
            // in the current locale instead.
            setTitle(BUNDLE.getString("PagesService.editor.editorTitlePrefix") + " " + BUNDLE.getString("PagesService.editor.fieldType" + this.fieldDto.getType().name));
        } else {
            setTitle(BUNDLE.getString("PagesService.editor.editorTitlePrefix") + " " + this.fieldDto.getHeading(this.selectedLocale));
        }
        lblResponsiveSettings.setFont(lblResponsiveSettings.getFont().deriveFont(Font.BOLD));

        // Any property change on the toggle re-syncs the heading field's enabled state with the
        // toggle's on/off state.
        this.oobShowHeading.addPropertyChangeListener(this::oobShowHeadingPropertyChanged);

        btnSave.addActionListener(this::btnSaveActionPerformed);
        btnCancel.addActionListener(this::btnCancelActionPerformed);

        // For these six types the heading toggle and text field are not added. Save still writes
        // their unchanged values back to the DTO.
        if (this.fieldDto.getType() != FieldType.DESCRIPTION &&
                this.fieldDto.getType() != FieldType.LIST &&
                this.fieldDto.getType() != FieldType.CUSTOM_RELATIONS &&
                this.fieldDto.getType() != FieldType.ATTRIBUTE &&
                this.fieldDto.getType() != FieldType.MATRIX &&
                this.fieldDto.getType() != FieldType.TREE) {
            add(this.lblShowHeading);
            add(this.oobShowHeading, "right, wrap");
            add(this.tfHeading, "width 75%!, gapbefore 14, span, growx, wrap");
            if (this.fieldSettingsLayout != null) {
                add(this.fieldSettingsLayout, "gaptop 14, span, growx, wrap");
            }
        } else {
            if (this.fieldSettingsLayout != null) {
                add(this.fieldSettingsLayout, "span, growx, wrap");
            }
        }
        // The responsive section is shown for every field type.
        add(this.lblResponsiveSettings, "gaptop 14, wrap");
        add(this.lblShowOnDesktop, "gapbefore 14");
        add(this.oobShowOnDesktop, "right, wrap");
        add(this.lblShowOnMobile, "gapbefore 14");
        add(this.oobShowOnMobile, "right, wrap");
        // Save spans two columns with a pushing gap before it, so it sits at the right of its row
        // while Cancel is placed in column 0 of the same row.
        add(this.btnSave, "span 2, gaptop 14, gapbefore push");
        if (this.fieldDto.getType() != FieldType.DESCRIPTION &&
                this.fieldDto.getType() != FieldType.LIST &&
                this.fieldDto.getType() != FieldType.CUSTOM_RELATIONS &&
                this.fieldDto.getType() != FieldType.ATTRIBUTE &&
                this.fieldDto.getType() != FieldType.MATRIX &&
                this.fieldDto.getType() != FieldType.TREE) {
            // Cancel is put in Save's row by explicit cell. Here rows are heading (0), heading
            // text (1), optional panel (2), responsive label, desktop, mobile and then buttons.
            // That makes the button row 5 without a panel and 6 with one.
            add(this.btnCancel, this.fieldSettingsLayout == null ? "cell 0 5" : "cell 0 6");
        } else {
            // Without the heading rows, the optional panel is row 0, followed by responsive,
            // desktop and mobile. The button row is therefore 3 without a panel and 4 with one.
            add(this.btnCancel, this.fieldSettingsLayout == null ? "cell 0 3" : "cell 0 4");
        }
        // Enter triggers Save; while Save is disabled for unchosen description, relation or
        // attribute fields, Enter does nothing.
        getRootPane().setDefaultButton(this.btnSave);
        pack();
    }

    // Events

    private void btnSaveActionPerformed(ActionEvent evt) {
        // Common values are written back for every type, even where the heading controls were
        // hidden.
        this.fieldDto.setShowHeading(this.oobShowHeading.isOn());
        this.fieldDto.setHeading(this.selectedLocale, this.tfHeading.getText());
        this.fieldDto.setShowOnDesktop(this.oobShowOnDesktop.isOn());
        this.fieldDto.setShowOnMobile(this.oobShowOnMobile.isOn());
        // Extension fields are excluded because their panel is a plain JPanel wrapper, not a
        // SavableDtoLayout; they are handled by the provider block below.
        if (this.fieldSettingsLayout != null && this.fieldDto.getType() != FieldType.EXTENSION_FIELD) {
            ((SavableDtoLayout) this.fieldSettingsLayout).saveData();
        }
        // If this is an extension field, store the settings
        if (this.fieldDto.getType() == FieldType.EXTENSION_FIELD) {
            // The provider is looked up again by ID. update copies the editor's state into the
            // working map, which then replaces the DTO's settings. Without a provider or editor
            // the DTO keeps its previous settings.
            ExtensionFieldSettingsDto settingsDto = (ExtensionFieldSettingsDto) this.fieldDto.getSettings();
            if (layoutType == ModelObjectLayout.LayoutType.MODEL) {
                modelFieldProviders.stream().filter(mfp -> mfp.getProviderID().equals(settingsDto.getProviderId())).findAny().ifPresent((ModelFieldProvider mfp) -> {
                    if (this.extensionFieldEditor != null) {
                        mfp.update(extensionFieldSettings, this.extensionFieldEditor);
                        settingsDto.setSettings(extensionFieldSettings);
                    }
                });
            } else if (layoutType == ModelObjectLayout.LayoutType.OBJECT) {
                vertexFieldProviders.stream().filter(vfp -> vfp.getProviderID().equals(settingsDto.getProviderId())).findAny().ifPresent((VertexFieldProvider vfp) -> {
                    if (this.extensionFieldEditor != null) {
                        vfp.update(extensionFieldSettings, this.extensionFieldEditor);
                        settingsDto.setSettings(extensionFieldSettings);
                    }
                });

            }
        }
        // Listeners are detached before dispose on both Save and Cancel so the matrix panel stops
        // receiving editor events.
        removeListeners();
        // Set only after all data has been written, so SAVED is never reported for a save that
        // threw part-way.
        this.result = Result.SAVED;
        dispose();
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        removeListeners();
        dispose();
    }

    private void oobShowHeadingPropertyChanged(PropertyChangeEvent evt) {
        this.tfHeading.setEnabled(oobShowHeading.isOn());
    }

    private void removeListeners() {
        // Only the matrix panel registers a listener that must be removed; for every other type
        // this does nothing.
        if (fieldDto.getType() == FieldType.MATRIX) {
            ((MatrixFieldSettingsLayout) fieldSettingsLayout).removeEditorListener();
        }
    }

}
