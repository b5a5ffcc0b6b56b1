/*
 * Offers a pop-up list of the function button types that can still be added to a layout. Once a
 * type is picked, it builds a new FunctionButtonDto and opens a FunctionButtonEditor on it. The
 * constructor fills the list and wires mouse handling, so hovering selects a row and releasing on
 * a row closes the popup. onConfirm, and onHide through it, then pass the selected type to
 * onSelection. On a saved edit the new button is added to the caller's functionButtonDtos list,
 * which is therefore shared and must be mutable, and the optional callback runs.
 */
package se.pelrabex.pages.editor.widgets;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestLayer;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.dialog.UIListPopupRenderer;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.pages.dto.layout.FunctionButtonDto;
import se.pelrabex.pages.dto.layout.FunctionButtonType;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.functionButtonSettings.AccessibilityViewSettingsDto;
import se.pelrabex.pages.dto.layout.functionButtonSettings.ReportFunctionButtonSettingsDto;
import se.pelrabex.pages.editor.FunctionButtonEditor;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.EditorContent;

public class NewFunctionButtonPopup extends UIPopup {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

    /**
     * Single-selection list of the offered types; its selected value is what onConfirm acts on.
     */
    private final JList<FunctionButtonType> list;
    /**
     * Caller's list of existing buttons: read to filter out types already present, and written to
     * when a new button is saved.
     */
    private final List<FunctionButtonDto> functionButtonDtos;
    private final Runnable newFunctionButtonAddedCallback;
    private final UIDialog parentDialog;
    private final Set<LanguageDto> allLanguagesInRepository;
    private final LanguageDto selectedLanguage;
    private final List<PublishProfile> reportProfiles;
    private final CachedStore store;
    /**
     * May be null; null disables the LAYERS row in the renderer, and null or empty makes
     * onSelection ignore a LAYERS pick.
     */
    private final List<RestLayer> layers;
    private final Layout layout;

    /**
     * The fields from here down are not used by the popup itself and are only handed unchanged to
     * the FunctionButtonEditor built in onSelection.
     */
    private final Collection<ModelType> modelTypes;
    private final Consumer<Set<LanguageDto>> onIncludedLanguagesChanged;
    private final Consumer<LanguageDto> onDefaultLanguageChanged;
    private final UIDialog parent;
    private final List<EdgeType> availableEdgeTypes;
    private final Collection<ModelFieldProvider> modelFieldProviders;
    private final Collection<VertexFieldProvider> vertexFieldProviders;
    private final EditorContent content;
    private final ExecutorService executor;
    private final ContentSelectorFactory contentSelectorFactory;
    private final RestContext context;
    private final RepositoryConfiguration repositoryConfiguration;

    public NewFunctionButtonPopup(List<FunctionButtonDto> functionButtonDtos, Runnable newFunctionButtonAddedCallback,
                                  UIDialog parentDialog, Set<LanguageDto> allLanguagesInRepository,
                                  LanguageDto selectedLanguage, List<RestLayer> layers,
                                  Collection<ModelType> modelTypes, List<PublishProfile> publishProfiles,
                                  CachedStore store, Layout layout,
                                  Consumer<Set<LanguageDto>> onIncludedLanguagesChanged,
                                  Consumer<LanguageDto> onDefaultLanguageChanged, UIDialog parent,
                                  List<EdgeType> availableEdgeTypes, Collection<ModelFieldProvider> modelFieldProviders,
                                  Collection<VertexFieldProvider> vertexFieldProviders, EditorContent content,
                                  ExecutorService executor, ContentSelectorFactory contentSelectorFactory,
                                  RestContext context, RepositoryConfiguration repositoryConfiguration) {
        super(null, false, true);
        this.functionButtonDtos = functionButtonDtos;
        this.newFunctionButtonAddedCallback = newFunctionButtonAddedCallback;
        this.parentDialog = parentDialog;
        this.allLanguagesInRepository = allLanguagesInRepository;
        this.selectedLanguage = selectedLanguage;
        this.layers = layers;
        this.modelTypes = modelTypes;
        this.reportProfiles = publishProfiles;
        this.store = store;
        this.layout = layout;
        this.onIncludedLanguagesChanged = onIncludedLanguagesChanged;
        this.onDefaultLanguageChanged = onDefaultLanguageChanged;
        this.parent = parent;
        this.availableEdgeTypes = availableEdgeTypes;
        this.modelFieldProviders = modelFieldProviders;
        this.vertexFieldProviders = vertexFieldProviders;
        this.content = content;
        this.executor = executor;
        this.contentSelectorFactory = contentSelectorFactory;
        this.context = context;
        this.repositoryConfiguration = repositoryConfiguration;

        DefaultListModel<FunctionButtonType> listModel = new DefaultListModel<>();
        this.list = new JList<>(listModel);
        this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setLayout(new MigLayout("insets 0 0 0 0"));
        add(list);

        list.addMouseListener(new MouseAdapter() {
            // Set once a release lands on a row, so that the pointer leaving the list afterwards
            // does not clear the selection that onConfirm or onHide still has to read.
            private boolean closed = false;
            @Override
            public void mouseReleased(MouseEvent e) {
                int idx = list.locationToIndex(e.getPoint());
                // locationToIndex gives the nearest row even for a point below the last row, so
                // the cell bounds check makes sure the release really hit a row before closing.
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
                // Hovering moves the selection along with the pointer, so the highlighted row is
                // the one that will be confirmed.
                list.setSelectedIndex(list.locationToIndex(e.getPoint()));
            }
        });

        // REPORT may be added any number of times, every other type only while no existing button
        // has that type, and LANGUAGE only when the layout includes more than one language; for
        // example, with one included language and an existing SEARCH button, neither SEARCH nor
        // LANGUAGE is listed.
        Arrays.stream(FunctionButtonType.values())
            .filter(functionButtonType -> functionButtonType.equals(FunctionButtonType.REPORT)
                || functionButtonDtos.stream().noneMatch(functionButtonDto -> functionButtonDto.isType(functionButtonType))
            )
            .filter(functionButtonType -> !functionButtonType.equals(FunctionButtonType.LANGUAGE) || layout.getIncludedLanguages().size() > 1)
            .forEach(listModel::addElement);

        list.setCellRenderer(new UIListPopupRenderer<FunctionButtonType>() {
            @Override
            public void updateRendererComponent(int index, JLabel label, FunctionButtonType value) {
                // Row text is looked up by the key prefix plus the type's name field, so each
                // offered type needs a matching bundle entry or getString throws
                // MissingResourceException.
                label.setText(BUNDLE.getString("PagesService.editor.functionButton" + value.name));
                label.setIcon(new HiDpiIcon(URLS.createURL(value.icon)));
                // A LAYERS row is still listed when there are no layers, but it is drawn disabled;
                // picking it is then ignored by onSelection.
                if (layers == null && value.equals(FunctionButtonType.LAYERS)) {
                    label.setEnabled(false);
                }
            }
        });
    }

    protected void onConfirm() {
        // Nothing happens when no row is selected, for example after the pointer left the list
        // without a click.
        if (list.getSelectedValue() != null) {
            onSelection(list.getSelectedValue());
        }
    }

    protected void onCancel() {
    }

    /**
     * Hiding the popup is treated the same as confirming it, so whatever row is selected at that
     * moment is acted on.
     */
    protected void onHide() {
        onConfirm();
    }

    private void onSelection(FunctionButtonType selectedType) {
        // Every type except LAYERS goes on; LAYERS goes on only with a non-null, non-empty layer
        // list.
        if (!selectedType.equals(FunctionButtonType.LAYERS) || (layers != null && !layers.isEmpty())) {
            FunctionButtonDto functionButtonDto = new FunctionButtonDto();
            functionButtonDto.setType(selectedType);
            switch (selectedType) {
                case LAYERS:
                    // The layout's layers are reloaded before the editor opens, so this happens
                    // even if the editor is then not saved.
                    layout.reloadLayers(layers, allLanguagesInRepository);
                    break;
                case REPORT:
                    // Only REPORT and ACCESSIBILITY_VIEW receive a settings object; the other
                    // types are left without settings here.
                    functionButtonDto.setSettings(new ReportFunctionButtonSettingsDto());
                    break;
                case ACCESSIBILITY_VIEW:
                    functionButtonDto.setSettings(new AccessibilityViewSettingsDto());
                    break;
            }

            // Each repository language gets the same default title, taken from the same bundle key
            // as the list row text.
            allLanguagesInRepository.forEach(language ->
                functionButtonDto.setTitle(language.getLocale(), BUNDLE.getString("PagesService.editor.functionButton" + selectedType.name))
            );
            FunctionButtonEditor functionButtonEditor = new FunctionButtonEditor(
                functionButtonDto, parentDialog, selectedLanguage, reportProfiles, store, layout, modelTypes,
                allLanguagesInRepository, parent, availableEdgeTypes, modelFieldProviders, vertexFieldProviders,
                content, executor, contentSelectorFactory, context, onIncludedLanguagesChanged, onDefaultLanguageChanged,
                repositoryConfiguration
            );

            functionButtonEditor.setLocationRelativeTo(parentDialog);
            functionButtonEditor.setVisible(true);

            // The result is read as soon as setVisible returns; any result other than SAVED
            // discards the new button and leaves the list untouched.
            if (functionButtonEditor.getResult().equals(FunctionButtonEditor.Result.SAVED)) {
                // Keep the search button last
                if (!functionButtonDtos.isEmpty()
                        && functionButtonDtos.get(functionButtonDtos.size() - 1).getType().equals(FunctionButtonType.SEARCH)) {
                    // Example: with buttons REPORT, SEARCH and a new LANGUAGE, SEARCH is removed,
                    // LANGUAGE appended and SEARCH re-added, giving REPORT, LANGUAGE, SEARCH.
                    FunctionButtonDto search = functionButtonDtos.remove(functionButtonDtos.size() - 1);
                    functionButtonDtos.add(functionButtonDto);
                    functionButtonDtos.add(search);
                } else {
                    functionButtonDtos.add(functionButtonDto);
                }

                // The callback is optional; null skips it.
                if (newFunctionButtonAddedCallback != null) {
                    newFunctionButtonAddedCallback.run();
                }
            }
        }
    }
}
