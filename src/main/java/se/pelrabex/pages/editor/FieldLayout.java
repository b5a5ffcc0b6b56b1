/*
 * Shows one field of a page layout as a bordered row holding a title label with an icon for the
 * field type, and lets the user edit or delete that field. The title comes from the FieldDto's
 * settings. It is either the field's own heading in the selected locale, or the title of the
 * attribute type, list, custom relation or matrix menu item it refers to, looked up by key in the
 * lists given to the constructor. The edit action hands the same FieldDto and lookup data to
 * FieldEditor and rebuilds the title after a save. The remove action hands the FieldDto to the
 * caller's removal callback through a delete confirmation popup.
 */
package se.pelrabex.pages.editor;

import java.awt.Component;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.pages.dto.layout.FieldDto;
import se.pelrabex.pages.dto.layout.FieldType;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.fieldsettings.AttributeFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.CustomRelationsFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.DescriptionFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.ExtensionFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.ListFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.MatrixFieldSettingsDto;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.MenuProviderFacade;
import se.pelrabex.pages.helpers.UIHelper;

/**
 * A component that represents a field in the editor
 */
public class FieldLayout extends JPanel {

    private final JLabel lblTitle;
    /**
     * The one field instance that updateTitle, the edit action and the remove action all read;
     * nothing here replaces it.
     */
    private final FieldDto fieldDto;
    /**
     * Receives this field's dto when removal is confirmed, so the owner can drop it from its
     * layout.
     */
    private final Consumer<FieldDto> removeFieldLayout;
    private final UIDialog pagesProfileEditor;
    private final List<MTAttributeType> attributeTypes;
    private final List<PublishListProvider.PublishedList> lists;
    private final List<MTList> availableRelations;
    private final LanguageDto selectedLanguage;
    private final MenuProviderFacade matrixMenuProvider;
    private final Collection<ModelFieldProvider> modelFieldProviders;
    private final Collection<VertexFieldProvider> vertexFieldProviders;
    /**
     * Chooses which provider collection is searched for an extension field's icon, and is passed
     * on unchanged to FieldEditor.
     */
    private final ModelObjectLayout.LayoutType parentLayoutType;
    private final ContentSelectorFactory contentSelectorFactory;
    private final ExecutorService executorService;
    private final RestContext context;
    private final CachedStore store;

    /**
     * Every field is assigned before initComponents runs, because initComponents and updateTitle
     * read fieldDto, the providers and the lookup lists; moving the call earlier would hit null
     * fields.
     */
    public FieldLayout(FieldDto fieldDto, Consumer<FieldDto> removeFieldLayout, LanguageDto selectedLanguage, UIDialog pagesProfileEditor,
                       List<MTAttributeType> attributeTypes,
                       List<PublishListProvider.PublishedList> lists, List<MTList> availableRelations, MenuProviderFacade matrixMenuProvider,
                       Collection<ModelFieldProvider> modelFieldProviders, Collection<VertexFieldProvider> vertexFieldProviders,
                       ModelObjectLayout.LayoutType parentLayoutType, ContentSelectorFactory contentSelectorFactory, ExecutorService executorService,
                       RestContext context, CachedStore store) {
        this.fieldDto = fieldDto;
        this.removeFieldLayout = removeFieldLayout;
        this.selectedLanguage = selectedLanguage;
        this.pagesProfileEditor = pagesProfileEditor;
        this.attributeTypes = attributeTypes;
        this.lists = lists;
        this.availableRelations = availableRelations;
        this.matrixMenuProvider = matrixMenuProvider;
        this.modelFieldProviders = modelFieldProviders;
        this.vertexFieldProviders = vertexFieldProviders;
        this.parentLayoutType = parentLayoutType;
        this.contentSelectorFactory = contentSelectorFactory;
        this.executorService = executorService;
        this.context = context;
        this.store = store;
        // The label is laid out with a minimum width of 0, so a long heading can be clipped;
        // copying each text into the tooltip keeps the full heading readable on hover.
        lblTitle = new JLabel() {
            @Override
            public void setText(String text) {
                super.setText(text);
                setToolTipText(text);
            }
        };
        initComponents();
    }

    public FieldDto getFieldDto() {
        return fieldDto;
    }

    private void initComponents() {
        // The first column grows and holds the title; the two columns after it are declared but
        // get no components here.
        setLayout(new MigLayout("insets 1, fill", "[grow][][]"));
        setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));
        // Built-in field types carry their icon path on the FieldType constant, while extension
        // fields get their icon from the provider that supplies them.
        if (fieldDto.getType() != FieldType.EXTENSION_FIELD) {
            lblTitle.setIcon(new HiDpiIcon(URLS.createURL(fieldDto.getType().icon)));
        } else {
            // An extension field's settings give the provider ID to match; if no provider has that
            // ID, or the parent layout type is neither MODEL nor OBJECT, the label is left without
            // an icon.
            String providerId = ((ExtensionFieldSettingsDto) fieldDto.getSettings()).getProviderId();
            if (parentLayoutType == ModelObjectLayout.LayoutType.MODEL) {
                modelFieldProviders
                        .stream()
                        .filter(mfp -> mfp.getProviderID().equals(providerId))
                        .findAny()
                        .ifPresent(fieldProvider ->
                                lblTitle.setIcon(fieldProvider.getStaticIcon())
                        );
            } else if (parentLayoutType == ModelObjectLayout.LayoutType.OBJECT) {
                vertexFieldProviders
                        .stream()
                        .filter(vfp -> vfp.getProviderID().equals(providerId))
                        .findAny()
                        .ifPresent(fieldProvider ->
                                lblTitle.setIcon(fieldProvider.getStaticIcon())
                        );
            }
        }
        // The heading is set before the label is added, so the first layout pass already sees the
        // final text.
        updateTitle();
        // Preferred and maximum width of 100% fill the growing column, and the 0% minimum lets the
        // label shrink below its text width.
        add(lblTitle, "width 0%:100%:100%");
    }

    /**
     * On SAVED the title is derived again from the same FieldDto; on any other result the label
     * keeps its text.
     */
    void btnEditActionPerformed() {
        FieldEditor.Result result = FieldEditor.showFieldEditor(fieldDto, pagesProfileEditor, selectedLanguage,
                attributeTypes, lists, availableRelations, matrixMenuProvider, modelFieldProviders, vertexFieldProviders,
                parentLayoutType, contentSelectorFactory, executorService,
                context, store);
        if (result == FieldEditor.Result.SAVED)
            updateTitle();
    }

    /**
     * The label's current text names the item in the popup, and the popup is given a Runnable that
     * passes this field's dto to the removal callback.
     */
    void btnRemoveActionPerformed(Component component) {
        UIHelper.deleteConfirmationPopup(component, lblTitle.getText(), pagesProfileEditor, () -> removeFieldLayout.accept(fieldDto));
    }

    /**
     * Picks the heading for the label from the field type, and each referencing type switches
     * between its custom heading and the referenced item's title using its own isUseCustomHeading
     * flag.
     */
    private void updateTitle() {
        String heading;
        switch (fieldDto.getType()) {
            case DESCRIPTION:
                DescriptionFieldSettingsDto settingsDto = (DescriptionFieldSettingsDto) fieldDto.getSettings();
                if (settingsDto.isUseCustomHeading()) {
                    // Custom headings are read by Java Locale, while referenced titles below use
                    // the MT language of the same LanguageDto.
                    heading = fieldDto.getHeading(selectedLanguage.getLocale());
                } else {
                    // The referenced attribute type is found by UUID; if none matches, a
                    // RuntimeException without a message leaves this method, and so the
                    // constructor or the edit action.
                    MTAttributeType attributeType = attributeTypes
                            .stream()
                            .filter(mtAttributeType -> mtAttributeType.getUUID().equals(settingsDto.getDescriptionUUID()))
                            .findAny().orElseThrow(RuntimeException::new);
                    heading = attributeType.getTitle(selectedLanguage.toMTLanguage());
                }
                break;
            case LIST:
                ListFieldSettingsDto listFieldSettingsDto = (ListFieldSettingsDto) fieldDto.getSettings();
                if (listFieldSettingsDto.isUseCustomHeading()) {
                    heading = fieldDto.getHeading(selectedLanguage.getLocale());
                } else {
                    // Same UUID lookup as above, but among the published lists; a missing list
                    // throws in the same way.
                    PublishListProvider.PublishedList list = lists
                            .stream()
                            .filter(mtList -> mtList.getUUID().equals(listFieldSettingsDto.getListUUID()))
                            .findAny().orElseThrow(RuntimeException::new);
                    heading = list.getTitle(selectedLanguage.toMTLanguage());
                }
                break;
            case CUSTOM_RELATIONS:
                CustomRelationsFieldSettingsDto customRelationsFieldSettingsDto = (CustomRelationsFieldSettingsDto) fieldDto.getSettings();
                if (customRelationsFieldSettingsDto.isUseCustomHeading()) {
                    heading = fieldDto.getHeading(selectedLanguage.getLocale());
                } else {
                    // Custom relations are matched by UUID among the available relation lists,
                    // with the same exception when none matches.
                    MTList customRelation = availableRelations
                            .stream()
                            .filter(mtList -> mtList.getUUID().equals(customRelationsFieldSettingsDto.getCustomRelationUUID()))
                            .findAny()
                            .orElseThrow(RuntimeException::new);
                    heading = customRelation.getTitle(selectedLanguage.toMTLanguage());
                }
                break;
            case ATTRIBUTE:
                AttributeFieldSettingsDto attributeFieldSettingsDto = (AttributeFieldSettingsDto) fieldDto.getSettings();
                if (attributeFieldSettingsDto.isUseCustomHeading()) {
                    heading = fieldDto.getHeading(selectedLanguage.getLocale());
                } else {
                    MTAttributeType attributeType = attributeTypes
                            .stream()
                            .filter(mtAttributeType -> mtAttributeType.getUUID().equals(attributeFieldSettingsDto.getAttributeUUID()))
                            .findAny().orElseThrow(RuntimeException::new);
                    heading = attributeType.getTitle(selectedLanguage.toMTLanguage());
                }
                break;
            case MATRIX:
                MatrixFieldSettingsDto matrixFieldSettingsDto = (MatrixFieldSettingsDto) fieldDto.getSettings();
                if (matrixFieldSettingsDto.isUseCustomHeading()) {
                    heading = fieldDto.getHeading(selectedLanguage.getLocale());
                } else {
                    // The matrix is identified by a serialized menu key rather than a UUID; an
                    // empty Optional makes orElseThrow raise NoSuchElementException.
                    MenuProvider.ProvidedMenuItem matrixMenuItem = matrixMenuProvider
                            .getMenuItemBySerializedKey(matrixFieldSettingsDto.getMatrixKey()).orElseThrow();
                    heading = matrixMenuItem.getTitle(selectedLanguage.toMTLanguage());
                }
                break;
            default:
                // Every other field type has no referenced item, so its own heading is always
                // used.
                heading = fieldDto.getHeading(selectedLanguage.getLocale());
        }
        // Also sets the tooltip through the overridden setText.
        lblTitle.setText(heading);
    }
}
