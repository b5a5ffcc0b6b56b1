/*
 * Dialog that edits one function button: its title in the selected locale plus a settings panel
 * that depends on the button type. The constructor picks the panel and a size for the dialog from
 * the type, then stacks an optional report warning, the title label and text field, the panel, and
 * Save and Cancel buttons. Save writes the title into the dto, asks the panel to store its data,
 * marks the result SAVED and disposes the dialog. Cancel only disposes, so getResult stays
 * CANCELLED.
 */
package se.pelrabex.pages.editor;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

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
import se.pelrabex.pages.dto.layout.FunctionButtonDto;
import se.pelrabex.pages.dto.layout.FunctionButtonType;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.functionButtonSettings.AccessibilityViewSettingsDto;
import se.pelrabex.pages.dto.layout.functionButtonSettings.ReportFunctionButtonSettingsDto;
import se.pelrabex.pages.editor.functionButtonSettingsLayout.AccessibilityViewFunctionSettingsLayout;
import se.pelrabex.pages.editor.functionButtonSettingsLayout.LayersFunctionButtonsSettingsLayout;
import se.pelrabex.pages.editor.functionButtonSettingsLayout.ReportFunctionButtonSettingsLayout;
import se.pelrabex.pages.editor.widgets.LanguageChooser;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.EditorContent;

public class FunctionButtonEditor extends UIDialog {

    /**
     * Tells the caller whether the dialog ended through Save or any other way.
     */
    public enum Result {
        SAVED, CANCELLED
    }

    private static final ResourceBundle BUNDLE = ResourceBundle
            .getBundle("/resources/UITranslations");

    private final FunctionButtonDto functionButtonDto;
    private final LanguageDto selectedLanguage;
    private final JTextField tfTitle;
    private final JPanel pnlSettings;
    /**
     * Starts as CANCELLED, so closing the window without pressing Save reports a cancel.
     */
    private Result result = Result.CANCELLED;
    private final RepositoryConfiguration repositoryConfiguration;

    /**
     * Most parameters are only forwarded to the settings panel chosen by type; parentDialog owns
     * this dialog, while parent goes to the accessibility view panel.
     */
    public FunctionButtonEditor(FunctionButtonDto functionButtonDto, UIDialog parentDialog, LanguageDto selectedLanguage,
                                List<PublishProfile> reportProfiles, CachedStore store, Layout layout,
                                Collection<ModelType> modelTypes, Set<LanguageDto> allLanguagesInRepository, UIDialog parent,
                                List<EdgeType> availableEdgeTypes,
                                Collection<ModelFieldProvider> modelFieldProviders, Collection<VertexFieldProvider> vertexFieldProviders,
                                EditorContent content, ExecutorService executor, ContentSelectorFactory contentSelectorFactory,
                                RestContext context, Consumer<Set<LanguageDto>> onIncludedLanguagesChanged,
                                Consumer<LanguageDto> onDefaultLanguageChanged, RepositoryConfiguration repositoryConfiguration) {
        super(parentDialog, true);
        this.functionButtonDto = functionButtonDto;
        this.selectedLanguage = selectedLanguage;
        this.repositoryConfiguration = repositoryConfiguration;
        JLabel lblTitle = new JLabel(BUNDLE.getString("PagesService.editor.labelTitle"));
        tfTitle = new JTextField(functionButtonDto.getTitle(selectedLanguage.getLocale()));
        JButton btnSave = new JButton(BUNDLE.getString("PagesService.editor.buttonSave"));
        JButton btnCancel = new JButton(BUNDLE.getString("PagesService.editor.buttonCancel"));
        // The window title uses the button title as it was when the dialog opened; typing in
        // tfTitle does not update it.
        setTitle(BUNDLE.getString("PagesService.editor.editorTitlePrefix") + " " + functionButtonDto.getTitle(selectedLanguage.getLocale()));

        btnCancel.addActionListener(event -> dispose());
        btnSave.addActionListener(this::btnSaveActionPerformed);

        // Each of the four handled types gets a panel that btnSaveActionPerformed later casts to
        // SavableDtoLayout; REPORT and ACCESSIBILITY_VIEW also cast the dto's settings to their
        // own settings type.
        switch (functionButtonDto.getType()) {
            case LAYERS -> pnlSettings = new LayersFunctionButtonsSettingsLayout(layout, selectedLanguage.getLocale(), modelTypes);
            case REPORT -> pnlSettings = new ReportFunctionButtonSettingsLayout((ReportFunctionButtonSettingsDto) functionButtonDto.getSettings(), reportProfiles);
            case LANGUAGE -> pnlSettings = new LanguageChooser(allLanguagesInRepository, layout, onIncludedLanguagesChanged, onDefaultLanguageChanged);
            case ACCESSIBILITY_VIEW -> pnlSettings = new AccessibilityViewFunctionSettingsLayout((AccessibilityViewSettingsDto) functionButtonDto.getSettings(),
                    selectedLanguage, parent, store, allLanguagesInRepository, availableEdgeTypes, modelFieldProviders, vertexFieldProviders,
                    content, executor, contentSelectorFactory, context, repositoryConfiguration, modelTypes);
            // Types without a panel get only the title field, and nothing beyond the title is
            // saved for them.
            default -> pnlSettings = null;
        }

        // Types with a settings panel use four rows (label, text field, growing panel, buttons),
        // with fixed 14-pixel gaps around the panel row; only the minimum width and height differ
        // by type.
        if (functionButtonDto.isType(FunctionButtonType.LAYERS)) {
            setLayout(new MigLayout("insets 14, width 600::, height 450::", "[grow]",
                    "[][]14![grow]14![]"));
        } else if (functionButtonDto.isType(FunctionButtonType.LANGUAGE)) {
            setLayout(new MigLayout("insets 14, width 300::, height 450::", "[grow]",
                    "[][]14![grow]14![]"));
        } else if (functionButtonDto.isType(FunctionButtonType.ACCESSIBILITY_VIEW)) {
            setLayout(new MigLayout("insets 14, width 314::, height 609::", "[grow]",
                    "[][]14![grow]14![]"));
        } else {
            // REPORT and types without a panel use a single filled column with no row constraints,
            // which also leaves room for the report warning row.
            setLayout(new MigLayout("insets 14, fillx, width 300::"));
        }
        if (functionButtonDto.getType().equals(FunctionButtonType.REPORT)) {
            // warn that the report function can affect publish performance
            add(new JLabel(BUNDLE.getString("PagesService.editor.warningPublishPerformance"),
                    new HiDpiIcon(URLS.createURL("icon:t16/sign_warning.png")), 10), "growx, wrap");
        }
        add(lblTitle, "wrap");
        add(tfTitle, "width 80%, gapbefore 14, growx, wrap");
        // The settings row is skipped when the type has no panel, so Save and Cancel follow the
        // text field directly.
        if (pnlSettings != null) {
            add(pnlSettings, "grow, wrap");
        }
        // Pushes Save and Cancel to the right edge, side by side in one cell.
        add(btnSave, "gapbefore push, split 2");
        add(btnCancel);

        // Enter in the text field triggers Save.
        getRootPane().setDefaultButton(btnSave);

        // Sized after all components are added, so the MigLayout minimum widths and heights take
        // effect.
        pack();
    }

    /**
     * Read by the caller after the dialog is closed, to decide whether to refresh what it shows.
     */
    public Result getResult() {
        return result;
    }

    /**
     * Left empty, so calls made through this overload have no effect on the dialog.
     */
    protected void setSize(boolean reposition) {
    }

    /**
     * The title is stored for the selected locale only; titles for other locales in the dto are
     * untouched.
     */
    private void btnSaveActionPerformed(ActionEvent event) {
        functionButtonDto.setTitle(selectedLanguage.getLocale(), tfTitle.getText());
        // These are exactly the types that got a non-null panel in the constructor, so the cast
        // and call happen only when a panel exists.
        switch (functionButtonDto.getType()) {
            case LAYERS:
            case REPORT:
            case LANGUAGE:
            case ACCESSIBILITY_VIEW:
                ((SavableDtoLayout) pnlSettings).saveData();
                break;
            default:
                break;
        }
        // Set after the data is written, so SAVED is reported only when saving has gone through
        // without an exception.
        result = Result.SAVED;
        dispose();
    }
}
