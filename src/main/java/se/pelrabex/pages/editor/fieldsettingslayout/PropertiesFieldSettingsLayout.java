/*
 * Edits which page properties a field shows: group, creation date, last modified date and last
 * modified by. It also edits the label for each in one locale and, for the two dates, whether the
 * time is shown along with the date. initComponents loads the checkboxes, labels and format
 * choices from the settings DTO and lays them out as a table with include, name and format
 * columns. saveData writes every control back into the same DTO.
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
import se.pelrabex.pages.dto.layout.fieldsettings.PropertiesFieldSettingsDto;
import se.pelrabex.pages.editor.SavableDtoLayout;
import se.pelrabex.pages.helpers.FormatComboboxRenderer;

@SuppressWarnings("serial")
public class PropertiesFieldSettingsLayout extends JPanel implements
        SavableDtoLayout {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(
            "/resources/UITranslations");

    /**
     * Passed in directly rather than taken from a field; this panel both reads and writes it.
     */
    private final PropertiesFieldSettingsDto settingsDto;
    private final RestLocale selectedLanguageCode;
    private final JLabel lblInclude;
    private final JLabel lblName;
    private final JLabel lblFormat;
    private final JCheckBox cbGroup;
    private final JCheckBox cbCreationDate;
    private final JCheckBox cbLastModifiedDate;
    private final JCheckBox cbLastModifiedBy;
    private final JTextField tfGroup;
    private final JTextField tfCreationDate;
    private final JTextField tfLastModifiedDate;
    private final JTextField tfLastModifiedBy;
    /**
     * Holds FALSE and TRUE, and the selected value says whether the time is shown with the date.
     * FormatComboboxRenderer draws the two values.
     */
    private final JComboBox<Boolean> cbCreationDateFormat;
    private final JComboBox<Boolean> cbLastModifiedDateFormat;

    public PropertiesFieldSettingsLayout(PropertiesFieldSettingsDto settingsDto,
            RestLocale selectedLanguageCode) {
        this.settingsDto = settingsDto;
        this.selectedLanguageCode = selectedLanguageCode;
        this.lblInclude = new JLabel(BUNDLE.getString(
                "PagesService.editor.labelInclude"));
        this.lblName = new JLabel(BUNDLE.getString(
                "PagesService.editor.labelName"));
        this.lblFormat = new JLabel(BUNDLE.getString(
                "PagesService.editor.labelFormat"));
        this.cbGroup = new JCheckBox();
        this.cbCreationDate = new JCheckBox();
        this.cbLastModifiedDate = new JCheckBox();
        this.cbLastModifiedBy = new JCheckBox();
        this.tfGroup = new JTextField();
        this.tfCreationDate = new JTextField();
        this.tfLastModifiedDate = new JTextField();
        this.tfLastModifiedBy = new JTextField();
        this.cbCreationDateFormat = new JComboBox<>();
        this.cbLastModifiedDateFormat = new JComboBox<>();
        initComponents();
    }

    @Override
    public void saveData() {
        // Each checkbox writes its own flag, and the label text of an unchecked row is still
        // saved.
        settingsDto.setShowGroup(cbGroup.isSelected());
        settingsDto.setShowCreationDate(cbCreationDate.isSelected());
        settingsDto.setShowLastModifiedDate(cbLastModifiedDate.isSelected());
        settingsDto.setShowLastModifiedBy(cbLastModifiedBy.isSelected());
        settingsDto.setLabelGroup(selectedLanguageCode, tfGroup.getText());
        settingsDto.setLabelCreated(selectedLanguageCode, tfCreationDate
                .getText());
        settingsDto.setLabelLastModified(selectedLanguageCode,
                tfLastModifiedDate.getText());
        settingsDto.setLabelLastModifiedBy(selectedLanguageCode,
                tfLastModifiedBy.getText());
        // A null selection saves as false; otherwise the selected Boolean is unboxed, so TRUE
        // stores true.
        settingsDto.setShowTimeAndDateCreationDate(cbCreationDateFormat
                .getSelectedItem() != null && (Boolean) cbCreationDateFormat
                .getSelectedItem());
        settingsDto.setShowTimeAndDateLastModified(cbLastModifiedDateFormat
                .getSelectedItem() != null && (Boolean) cbLastModifiedDateFormat
                .getSelectedItem());
    }

    private void initComponents() {
        cbGroup.setSelected(settingsDto.isShowGroup());
        cbCreationDate.setSelected(settingsDto.isShowCreationDate());
        cbLastModifiedDate.setSelected(settingsDto.isShowLastModifiedDate());
        cbLastModifiedBy.setSelected(settingsDto.isShowLastModifiedBy());
        tfGroup.setText(settingsDto.getLabelGroup(selectedLanguageCode));
        tfCreationDate.setText(settingsDto.getLabelCreated(
                selectedLanguageCode));
        tfLastModifiedDate.setText(settingsDto.getLabelLastModified(
                selectedLanguageCode));
        tfLastModifiedBy.setText(settingsDto.getLabelLastModifiedBy(
                selectedLanguageCode));
        cbCreationDateFormat.setRenderer(new FormatComboboxRenderer());
        // FALSE is added first, so the empty box selects it automatically before setSelectedItem
        // picks the stored value.
        cbCreationDateFormat.addItem(Boolean.FALSE);
        cbCreationDateFormat.addItem(Boolean.TRUE);
        // The stored primitive boolean is autoboxed and matched by equals against the two Boolean
        // items.
        cbCreationDateFormat.setSelectedItem(settingsDto
                .isShowTimeAndDateCreationDate());
        cbLastModifiedDateFormat.setRenderer(new FormatComboboxRenderer());
        cbLastModifiedDateFormat.addItem(Boolean.FALSE);
        cbLastModifiedDateFormat.addItem(Boolean.TRUE);
        cbLastModifiedDateFormat.setSelectedItem(settingsDto
                .isShowTimeAndDateLastModified());
        // Three columns: the checkbox, the name field fixed at 40% of the panel width, and a
        // format column that grows. The header row labels them.
        setLayout(new MigLayout("insets 0", "[][][grow]"));
        add(lblInclude);
        add(lblName, "width 40%!");
        add(lblFormat, "wrap");
        add(cbGroup);
        // The group row has no format choice, so it wraps straight after the name field.
        add(tfGroup, "width 40%!, wrap");
        add(cbCreationDate);
        add(tfCreationDate, "width 40%!");
        add(cbCreationDateFormat, "wrap");
        add(cbLastModifiedDate);
        add(tfLastModifiedDate, "width 40%!");
        add(cbLastModifiedDateFormat, "wrap");
        // The final row also has no format box and ends without a wrap, since nothing follows it.
        add(cbLastModifiedBy);
        add(tfLastModifiedBy, "width 40%!");
    }
}
