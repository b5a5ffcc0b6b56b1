/*
 * Edits the settings of a matrix field: a menu editor that chooses a key, plus heading visibility
 * and custom heading text. Instances come only from newInstance, which builds the panel and then
 * asks the menu provider to load an editor, passing callbacks that install it. Until setEditor
 * runs, a placeholder label fills the editor area. Once the editor is installed, its property
 * events show or hide a performance warning. saveData copies the editor's selected key and the
 * heading controls into the settings and field DTOs.
 */
package se.pelrabex.pages.editor.fieldsettingslayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.publish.MenuEditor;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.pages.dto.layout.FieldDto;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.fieldsettings.MatrixFieldSettingsDto;
import se.pelrabex.pages.editor.SavableDtoLayout;
import se.pelrabex.pages.helpers.MenuProviderFacade;

@SuppressWarnings("serial")
public class MatrixFieldSettingsLayout extends JPanel implements
        SavableDtoLayout {

    private static final ResourceBundle BUNDLE = ResourceBundle
            .getBundle("/resources/UITranslations");

    /**
     * Cast from the field's settings, so a field with any other settings type makes construction
     * fail.
     */
    private final MatrixFieldSettingsDto settingsDto;
    private final FieldDto fieldDto;
    private final LanguageDto selectedLanguage;
    private final MenuProviderFacade matrixMenuProvider;
    private final JLabel lblMatrix;
    private final JComboBox<MenuProvider.ProvidedMenuItem> cbMatrixMenuItems;
    private final JLabel lblShowHeading;
    private final OnOffButton oobShowHeading;
    private final JLabel lblUseCustomHeading;
    private final OnOffButton oobUseCustomHeading;
    private final JTextField tfHeading;
    /**
     * Empty until the provider calls setEditor. saveData and removeEditorListener both read it, so
     * both assume an editor has been installed.
     */
    private final AtomicReference<MenuEditor> matrixEditor = new AtomicReference<>();
    /**
     * Holds either the placeholder label or the loaded editor component in its BorderLayout
     * centre.
     */
    private final JPanel editorContainer = new JPanel();
    private final JLabel lblWarning;

    private final UIDialog parent;

    /**
     * Construction and editor loading are separate steps so the callbacks refer to a fully built
     * layout. The stored matrix key goes to the provider along with those callbacks.
     */
    public static MatrixFieldSettingsLayout newInstance(UIDialog parent,
            FieldDto fieldDto, LanguageDto selectedLanguage,
            MenuProviderFacade menuProvider) {
        MatrixFieldSettingsLayout layout = new MatrixFieldSettingsLayout(
                parent, fieldDto, selectedLanguage, menuProvider
        );
        menuProvider.loadEditor(
                layout::setEditor,
                layout.settingsDto.getMatrixKey(),
                layout::setOKButtonEnabled
        );
        return layout;
    }

    /**
     * Private, so every instance passes through newInstance and has an editor requested.
     */
    private MatrixFieldSettingsLayout(UIDialog parent, FieldDto fieldDto,
            LanguageDto selectedLanguage, MenuProviderFacade matrixMenuProvider) {
        this.parent = parent;
        this.settingsDto = (MatrixFieldSettingsDto) fieldDto.getSettings();
        this.fieldDto = fieldDto;
        this.selectedLanguage = selectedLanguage;
        this.matrixMenuProvider = matrixMenuProvider;

        this.lblMatrix = new JLabel(BUNDLE.getString(
                "PagesService.editor.fieldTypematrix"));
        this.cbMatrixMenuItems = new JComboBox<>();
        this.lblShowHeading = new JLabel(BUNDLE.getString(
                "PagesService.editor.lblShowHeading"));
        this.oobShowHeading = new OnOffButton(fieldDto.isShowHeading());
        this.lblUseCustomHeading = new JLabel(BUNDLE.getString(
                "PagesService.editor.UseCustomHeading"));
        this.oobUseCustomHeading = new OnOffButton(settingsDto.
                isUseCustomHeading());
        this.tfHeading = new JTextField(fieldDto.getHeading(selectedLanguage
                .getLocale()));
        this.lblWarning = new JLabel(BUNDLE.getString(
                "PagesService.editor.warningPublishPerformance"),
                new HiDpiIcon(URLS.createURL("icon:t16/sign_warning.png")),
                JLabel.LEADING
        );
        // Starts hidden; only editorPropertyChanged shows it.
        lblWarning.setVisible(false);
        initComponents();
    }

    @Override
    public void saveData() {
        // A null key leaves the previously stored matrix key in place. Otherwise the provider
        // turns the key into the serialized form kept in the settings.
        MenuProvider.MenuKey key = matrixEditor.get().getSelectedKey();
        if (key != null) {
            settingsDto.setMatrixKey(matrixMenuProvider
                    .serializeMenuKey(key));
        }
        settingsDto.setUseCustomHeading(oobUseCustomHeading.isOn());
        fieldDto.setShowHeading(oobShowHeading.isOn());
        // Heading text for the selected locale is saved whatever state the two toggles are in.
        fieldDto.setHeading(selectedLanguage.getLocale(), tfHeading.getText());
    }

    private void initComponents() {
        // The text field is enabled only when show heading and custom heading are both on.
        oobUseCustomHeading.setEnabled(fieldDto.isShowHeading());
        tfHeading.setEnabled(fieldDto.isShowHeading() && settingsDto.isUseCustomHeading());
        oobShowHeading.addPropertyChangeListener("on", this::oobShowHeadingPropertyChanged);
        oobUseCustomHeading.addPropertyChangeListener("on", this::oobUseCustomHeadingPropertyChanged);
        editorContainer.setLayout(new BorderLayout());
        // Placeholder that stays until setEditor swaps in the real editor component.
        editorContainer.add(new JLabel("..."), BorderLayout.CENTER);
        setLayout(new MigLayout("insets 0, fillx"));
        // A minimum of 350 by 150 reserves room for the editor before it arrives. hidemode 3 on
        // the warning removes its space while it is hidden.
        add(editorContainer, "width 350::, height 150::, span, grow");
        add(lblWarning, "hidemode 3, span, wrap");
        add(lblShowHeading, "growx");
        add(oobShowHeading, "right, wrap");
        add(lblUseCustomHeading, "gapbefore 14, growx");
        add(oobUseCustomHeading, "right, wrap");
        add(tfHeading, "width 75%!, gapbefore 28, span, growx");
    }

    private void setOKButtonEnabled(boolean enabled) {
    }

    /**
     * Installs the loaded editor. It stores the editor, subscribes to its property events,
     * replaces the placeholder and repacks the enclosing window to fit the new component. The
     * editor's preferred size is fixed at 100 by 110, while the container's 350 by 150 minimum
     * still applies around it.
     */
    private void setEditor(MenuEditor editor) {
        matrixEditor.set(editor);
        matrixEditor.get().addPropertyListener(this::editorPropertyChanged);
        editorContainer.removeAll();
        JComponent ed = editor.getEditorComponent();
        ed.setPreferredSize(new Dimension(100, 110));
        editorContainer.add(ed, BorderLayout.CENTER);
        SwingUtilities.getWindowAncestor(this).pack();
    }

    /**
     * Recomputes the dependent states from the current toggles, ignoring the event's value.
     */
    private void oobShowHeadingPropertyChanged(PropertyChangeEvent event) {
        oobUseCustomHeading.setEnabled(oobShowHeading.isOn());
        lblUseCustomHeading.setEnabled(oobShowHeading.isOn());
        tfHeading.setEnabled(oobShowHeading.isOn() && oobUseCustomHeading
                .isOn());
    }

    private void oobUseCustomHeadingPropertyChanged(PropertyChangeEvent event) {
        tfHeading.setEnabled(oobUseCustomHeading.isOn());
    }
    
    /**
     * The event's new value must be a Boolean: true shows the warning and false hides it. A null
     * value fails on unboxing. The dialog is packed to absorb the change in height.
     */
    private void editorPropertyChanged(PropertyChangeEvent event) {
        lblWarning.setVisible((Boolean)event.getNewValue());
        parent.pack();
    }

    /**
     * Assumes setEditor has already run, because the reference is empty before that.
     */
    public void removeEditorListener() {
        matrixEditor.get().removePropertyListener(this::editorPropertyChanged);
    }
}
