/*
 * Shows one function button of a page layout as a bordered row with its type icon and its title in
 * the selected locale. It holds the callbacks and the repository, language and provider data that
 * FunctionButtonEditor needs, and forwards them unchanged when the user edits the button. After
 * the editor is shown, the label is refreshed from the same FunctionButtonDto. The remove action
 * hands the dto to the deletion callback through a delete confirmation popup.
 */
package se.pelrabex.pages.editor;

import java.awt.Component;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.pages.dto.layout.FunctionButtonDto;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.EditorContent;
import se.pelrabex.pages.helpers.UIHelper;

/**
 * A component that represents a function button in the editor
 */
public class FunctionButtonLayout extends JPanel {

    private final FunctionButtonDto functionButtonDto;
    /**
     * Receives this button's dto when deletion is confirmed, so the owner can drop it from the
     * layout.
     */
    private final Consumer<FunctionButtonDto> functionButtonDeletedCallback;
    private final LanguageDto selectedLanguage;
    /**
     * Owner of the editor dialog and of the delete popup, and the dialog the editor is centered
     * on.
     */
    private final UIDialog parentDialog;
    private final List<PublishProfile> reportProfiles;
    private final CachedStore store;
    private final Layout layout;
    private final Collection<ModelType> modelTypes;
    private final Set<LanguageDto> allLanguagesInRepository;
    /**
     * Passed to the editor separately from parentDialog; the editor hands it only to the
     * accessibility view settings panel.
     */
    private final UIDialog parent;
    private final List<EdgeType> availableEdgeTypes;
    private final Collection<ModelFieldProvider> modelFieldProviders;
    private final Collection<VertexFieldProvider> vertexFieldProviders;
    private final EditorContent content;
    private final ExecutorService executor;
    private final ContentSelectorFactory contentSelectorFactory;
    private final RestContext context;
    /**
     * Passed through to the language chooser so the owner hears when included languages change.
     */
    private final Consumer<Set<LanguageDto>> onIncludedLanguagesChanged;
    /**
     * Passed through to the language chooser so the owner hears when the default language changes.
     */
    private final Consumer<LanguageDto> onDefaultLanguageChanged;
    private final JLabel lblTitle;
    private final RepositoryConfiguration repositoryConfiguration;

    public FunctionButtonLayout(FunctionButtonDto functionButtonDto,
                                Consumer<FunctionButtonDto> functionButtonDeletedCallback, LanguageDto selectedLanguage,
                                UIDialog parentDialog, List<PublishProfile> reportProfiles, CachedStore store, Layout layout,
                                Collection<ModelType> modelTypes, Set<LanguageDto> allLanguagesInRepository, UIDialog parent,
                                List<EdgeType> availableEdgeTypes, Collection<ModelFieldProvider> modelFieldProviders,
                                Collection<VertexFieldProvider> vertexFieldProviders, EditorContent content, ExecutorService executor,
                                ContentSelectorFactory contentSelectorFactory, RestContext context,
                                Consumer<Set<LanguageDto>> onIncludedLanguagesChanged, Consumer<LanguageDto> onDefaultLanguageChanged,
                                RepositoryConfiguration repositoryConfiguration) {
        this.functionButtonDto = functionButtonDto;
        this.functionButtonDeletedCallback = functionButtonDeletedCallback;
        this.selectedLanguage = selectedLanguage;
        this.parentDialog = parentDialog;
        this.reportProfiles = reportProfiles;
        this.store = store;
        this.layout = layout;
        this.modelTypes = modelTypes;
        this.allLanguagesInRepository = allLanguagesInRepository;
        this.parent = parent;
        this.availableEdgeTypes = availableEdgeTypes;
        this.modelFieldProviders = modelFieldProviders;
        this.vertexFieldProviders = vertexFieldProviders;
        this.content = content;
        this.executor = executor;
        this.contentSelectorFactory = contentSelectorFactory;
        this.context = context;
        this.onIncludedLanguagesChanged = onIncludedLanguagesChanged;
        this.onDefaultLanguageChanged = onDefaultLanguageChanged;
        this.repositoryConfiguration = repositoryConfiguration;
        // The title comes from the selected locale, which is the same locale the editor writes to
        // on save.
        lblTitle = new JLabel(functionButtonDto.getTitle(selectedLanguage.getLocale()));
        lblTitle.setIcon(new HiDpiIcon(URLS.createURL(functionButtonDto.getType().icon)));
        setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));
        // The title column grows, and the two columns after it get no components here.
        setLayout(new MigLayout("insets 1, fillx", "[grow][][]"));
        // The label always takes 75% of the row width, whatever the length of the title.
        add(lblTitle, "growx, width 75%!");
    }

    /**
     * Builds a fresh editor on each click, so each edit starts from the dto's current state.
     */
    void btnEditActionPerformed() {
        FunctionButtonEditor functionButtonEditor = new FunctionButtonEditor(functionButtonDto, parentDialog, selectedLanguage,
                reportProfiles, store, layout, modelTypes, allLanguagesInRepository,
                parent, availableEdgeTypes, modelFieldProviders, vertexFieldProviders, content, executor, contentSelectorFactory, context,
                onIncludedLanguagesChanged, onDefaultLanguageChanged, repositoryConfiguration);
        functionButtonEditor.setLocationRelativeTo(parentDialog);
        functionButtonEditor.setVisible(true);
        // Refreshed whatever the result, because the editor changes the title only on save; after
        // a cancel the same text is read back.
        lblTitle.setText(functionButtonDto
                .getTitle(selectedLanguage.getLocale()));
    }

    void btnRemoveActionPerformed(Component component) {
        // The popup is labelled with the current title and gets a Runnable that passes this
        // button's dto to the deletion callback.
        UIHelper.deleteConfirmationPopup(component, lblTitle.getText(), parentDialog, () -> functionButtonDeletedCallback.accept(functionButtonDto));
    }

}
