/*
 * Edits a model tree field: heading visibility and text, whether model icons show, and whether
 * models without a parent are listed. The constructor seeds the controls from the field and its
 * settings, and saveData writes them back. The heading text is read and written for one locale
 * only.
 */
package se.pelrabex.pages.editor.fieldsettingslayout;

import java.beans.PropertyChangeEvent;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.pages.dto.layout.FieldDto;
import se.pelrabex.pages.dto.layout.fieldsettings.ModelTreeFieldSettingsDto;
import se.pelrabex.pages.editor.SavableDtoLayout;

@SuppressWarnings("serial")
public class ModelTreeFieldSettingsLayout extends JPanel implements
        SavableDtoLayout {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(
            "/resources/UITranslations");

    private final FieldDto fieldDto;
    /**
     * Cast from the field's settings, so the field must carry model tree settings.
     */
    private final ModelTreeFieldSettingsDto settingsDto;
    private final RestLocale selectedLanguageCode;
    private final JLabel lblShowHeading;
    private final OnOffButton oobShowHeading;
    private final JTextField tfHeading;
    private final JLabel lblShowModelIcons;
    private final OnOffButton oobShowModelIcons;
    private final JLabel lblShowModelsWithNoParent;
    private final OnOffButton oobShowModelsWithNoParent;

    public ModelTreeFieldSettingsLayout(FieldDto fieldDto,
            RestLocale selectedLanguageCode) {
        this.fieldDto = fieldDto;
        this.settingsDto = (ModelTreeFieldSettingsDto) fieldDto.getSettings();
        this.selectedLanguageCode = selectedLanguageCode;
        this.lblShowHeading = new JLabel(BUNDLE.getString(
                "PagesService.editor.lblShowHeading"));
        this.oobShowHeading = new OnOffButton(fieldDto.isShowHeading());
        this.tfHeading = new JTextField(fieldDto.getHeading(
                selectedLanguageCode));
        this.lblShowModelIcons = new JLabel(BUNDLE.getString(
                "PagesService.editor.labelShowModelIcons"));
        // The settings store the inverse, hideIcon, so the toggle starts as its negation and
        // saveData negates it back. For example, hideIcon true shows the toggle off.
        this.oobShowModelIcons = new OnOffButton(!settingsDto.isHideIcon());
        this.lblShowModelsWithNoParent = new JLabel(BUNDLE.getString(
                "PagesService.editor.labelShowModelsWithNoParent"));
        this.oobShowModelsWithNoParent = new OnOffButton(settingsDto
                .isShowModelsWithNoParent());
        initComponents();
    }

    @Override
    public void saveData() {
        settingsDto.setHideIcon(!oobShowModelIcons.isOn());
        settingsDto.setShowModelsWithNoParent(oobShowModelsWithNoParent.isOn());
        fieldDto.setShowHeading(oobShowHeading.isOn());
        // Heading text is saved for this locale even while the heading is hidden.
        fieldDto.setHeading(selectedLanguageCode, tfHeading.getText());
    }

    private void initComponents() {
        // Registered without a property name, so the handler runs on every property change of the
        // toggle. It reads the toggle's current state rather than the event's value.
        oobShowHeading.addPropertyChangeListener(this::oobShowHeadingPropertyChanged);
        setLayout(new MigLayout("insets 0, fillx"));
        add(lblShowHeading, "growx");
        add(oobShowHeading, "right, wrap");
        // The heading field is indented under its toggle and spans the whole row.
        add(tfHeading, "gapbefore 14, span, growx, wrap");
        add(lblShowModelIcons, "growx");
        add(oobShowModelIcons, "right, wrap");
        add(lblShowModelsWithNoParent, "growx");
        add(oobShowModelsWithNoParent, "right, wrap");
    }

    private void oobShowHeadingPropertyChanged(PropertyChangeEvent event) {
        tfHeading.setEnabled(oobShowHeading.isOn());
    }
}
