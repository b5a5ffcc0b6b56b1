/*
 * Edits which workflow details a workflow field shows, their captions in one language, and whether
 * the approved date includes the time. The constructor creates every control, then initComponents
 * copies the settings object's flags and the selectedLanguageCode captions into them and lays them
 * out. Nothing is written back until saveData copies the controls' current state into the same
 * settings object. Captions for other languages are neither shown nor passed on.
 */
package se.pelrabex.pages.editor.fieldsettingslayout;

import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.dto.layout.fieldsettings.WorkflowFieldSettingsDto;
import se.pelrabex.pages.editor.SavableDtoLayout;
import se.pelrabex.pages.helpers.FormatComboboxRenderer;

public class WorkflowFieldSettingsLayout extends JPanel implements SavableDtoLayout {

    /**
     * Supplies the three heading texts above the columns.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

    private final WorkflowFieldSettingsDto settingsDto;

    /**
     * Language whose captions are loaded into and saved from the text fields.
     */
    private final RestLocale selectedLanguageCode;

    private final JLabel lblInclude;
    private final JLabel lblInformation;
    private final JLabel lblFormat;
    private final JCheckBox cbVersion;
    private final JCheckBox cbApprovedDate;
    /**
     * Holds Boolean items, false and true, drawn by FormatComboboxRenderer; the chosen value
     * becomes the show-time-and-date setting for the approved date.
     */
    private final JComboBox<Boolean> cbApprovedDateFormat;
    private final JCheckBox cbApprovedBy;
    private final JCheckBox cbApprovalMessage;
    private final JCheckBox cbMaintainers;
    private final JCheckBox cbReviewers;
    private final JCheckBox cbApprovers;
    private final JTextField tfVersion;
    private final JTextField tfApprovedDate;
    private final JTextField tfApprovedBy;
    private final JTextField tfApprovalMessage;
    private final JTextField tfMaintainers;
    private final JTextField tfReviewers;
    private final JTextField tfApprovers;

    public WorkflowFieldSettingsLayout(WorkflowFieldSettingsDto settingsDto, RestLocale selectedLanguageCode) {
        this.settingsDto = settingsDto;
        this.selectedLanguageCode = selectedLanguageCode;

        lblInclude = new JLabel(BUNDLE.getString("PagesService.editor.labelInclude"));
        lblInformation = new JLabel(BUNDLE.getString("PagesService.editor.labelInformation"));
        lblFormat = new JLabel(BUNDLE.getString("PagesService.editor.labelFormat"));
        cbVersion = new JCheckBox();
        cbApprovedDate = new JCheckBox();
        cbApprovedDateFormat = new JComboBox<>();
        cbApprovedBy = new JCheckBox();
        cbApprovalMessage = new JCheckBox();
        cbMaintainers = new JCheckBox();
        cbReviewers = new JCheckBox();
        cbApprovers = new JCheckBox();
        tfVersion = new JTextField();
        tfApprovedDate = new JTextField();
        tfApprovedBy = new JTextField();
        tfApprovalMessage = new JTextField();
        tfMaintainers = new JTextField();
        tfReviewers = new JTextField();
        tfApprovers = new JTextField();
        initComponents();
    }

    @Override
    public void saveData() {
        // The check boxes map one to one onto the show flags.
        settingsDto.setShowVersion(cbVersion.isSelected());
        settingsDto.setShowApprovedDate(cbApprovedDate.isSelected());
        settingsDto.setShowApprovedBy(cbApprovedBy.isSelected());
        settingsDto.setShowApprovalMessage(cbApprovalMessage.isSelected());
        settingsDto.setShowMaintainers(cbMaintainers.isSelected());
        settingsDto.setShowReviewers(cbReviewers.isSelected());
        settingsDto.setShowApprovers(cbApprovers.isSelected());

        // Each text field's text, empty or not, is stored as the caption for selectedLanguageCode
        // only.
        settingsDto.setLabelVersion(selectedLanguageCode, tfVersion.getText());
        settingsDto.setLabelApprovedDate(selectedLanguageCode, tfApprovedDate.getText());
        settingsDto.setLabelApprovedBy(selectedLanguageCode, tfApprovedBy.getText());
        settingsDto.setLabelApprovalMessage(selectedLanguageCode, tfApprovalMessage.getText());
        settingsDto.setLabelMaintainers(selectedLanguageCode, tfMaintainers.getText());
        settingsDto.setLabelReviewers(selectedLanguageCode, tfReviewers.getText());
        settingsDto.setLabelApprovers(selectedLanguageCode, tfApprovers.getText());

        // A missing selection counts as false, so the unboxing cast never sees null.
        settingsDto.setShowTimeAndDateApprovedDate(cbApprovedDateFormat.getSelectedItem() != null && (boolean) cbApprovedDateFormat.getSelectedItem());
    }

    private void initComponents() {
        // Loads the settings into the controls. The text fields show only the captions for
        // selectedLanguageCode, which saveData later writes back for that same language.
        cbVersion.setSelected(settingsDto.isShowVersion());
        cbApprovedDate.setSelected(settingsDto.isShowApprovedDate());
        cbApprovedBy.setSelected(settingsDto.isShowApprovedBy());
        cbApprovalMessage.setSelected(settingsDto.isShowApprovalMessage());
        cbMaintainers.setSelected(settingsDto.isShowMaintainers());
        cbReviewers.setSelected(settingsDto.isShowReviewers());
        cbApprovers.setSelected(settingsDto.isShowApprovers());
        tfVersion.setText(settingsDto.getLabelVersion(selectedLanguageCode));
        tfApprovedDate.setText(settingsDto.getLabelApprovedDate(selectedLanguageCode));
        tfApprovedBy.setText(settingsDto.getLabelApprovedBy(selectedLanguageCode));
        tfApprovalMessage.setText(settingsDto.getLabelApprovalMessage(selectedLanguageCode));
        tfMaintainers.setText(settingsDto.getLabelMaintainers(selectedLanguageCode));
        tfReviewers.setText(settingsDto.getLabelReviewers(selectedLanguageCode));
        tfApprovers.setText(settingsDto.getLabelApprovers(selectedLanguageCode));
        // Items are added in the order false, then true; adding the first item to an empty combo
        // box selects it, so false stays selected until the next line runs.
        cbApprovedDateFormat.setRenderer(new FormatComboboxRenderer());
        cbApprovedDateFormat.addItem(false);
        cbApprovedDateFormat.addItem(true);
        // This must follow the addItem calls, because a non-editable JComboBox ignores a selection
        // that is not among its items.
        cbApprovedDateFormat.setSelectedItem(settingsDto.isShowTimeAndDateApprovedDate());

        // Three columns: check box, caption field, and a growing third column that only the
        // approved-date row uses, for its format combo box.
        setLayout(new MigLayout("insets 0", "[][][grow]"));
        add(lblInclude);
        // Every caption field is fixed at 40% of the panel width so the fields line up under this
        // heading.
        add(lblInformation, "width 40%!");
        // wrap ends the heading row; each row below ends the same way after its last control.
        add(lblFormat, "wrap");

        add(cbVersion);
        add(tfVersion, "width 40%!, wrap");

        add(cbApprovedDate);
        add(tfApprovedDate, "width 40%!");
        // The approved-date row is the only one with three cells, so the wrap moves here from the
        // text field to the combo box.
        add(cbApprovedDateFormat, "wrap");

        add(cbApprovedBy);
        add(tfApprovedBy, "width 40%!, wrap");

        add(cbApprovalMessage);
        add(tfApprovalMessage, "width 40%!, wrap");

        add(cbMaintainers);
        add(tfMaintainers, "width 40%!, wrap");

        add(cbReviewers);
        add(tfReviewers, "width 40%!, wrap");

        add(cbApprovers);
        add(tfApprovers, "width 40%!, wrap");
    }

}
