/*
 * Edits the settings of a list field in a page layout: which published list it shows, whether its
 * heading is shown and customised, and whether results are filtered on the active model. The
 * constructor seeds each control from the field and its list settings. initComponents then fills
 * the combo box, wires the listeners and lays out the rows. The listeners keep enabled states and
 * the performance warning in step as the user toggles. Nothing is written back until saveData
 * copies the controls into the two DTOs.
 */
package se.pelrabex.pages.editor.fieldsettingslayout;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.publish.PublishListProvider.PublishedList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.pages.dto.layout.FieldDto;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.fieldsettings.ListFieldSettingsDto;
import se.pelrabex.pages.editor.SavableDtoLayout;
import se.pelrabex.pages.helpers.ListComboBoxRenderer;

@SuppressWarnings("serial")
public class ListFieldSettingsLayout extends JPanel implements
        SavableDtoLayout {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(
            "/resources/UITranslations");

    /**
     * Cast from the field's settings, so the field passed in must carry list settings or
     * construction fails with a ClassCastException.
     */
    private final ListFieldSettingsDto settingsDto;
    private final FieldDto fieldDto;
    /**
     * Supplies the locale for reading and writing the heading; only this one language's heading is
     * edited here.
     */
    private final LanguageDto selectedLanguage;
    private final List<PublishedList> lists;

    private final JLabel lblList;
    private final JComboBox<PublishedList> cbList;
    private final JLabel lblShowHeading;
    private final OnOffButton oobShowHeading;
    private final JLabel lblUseCustomHeading;
    private final OnOffButton oobUseCustomHeading;
    private final JTextField tfHeading;
    private final JLabel lblFilterOnActiveModel;
    private final OnOffButton oobFilterOnActiveModel;
    /**
     * Visible only while filtering on the active model is on, and starts in the same state as that
     * toggle.
     */
    private final JLabel lblWarning;

    private final UIDialog parent;

    public ListFieldSettingsLayout(UIDialog parent, FieldDto fieldDto,
            List<PublishedList> lists, LanguageDto selectedLanguage) {
        this.parent = parent;
        this.settingsDto = (ListFieldSettingsDto) fieldDto.getSettings();
        this.fieldDto = fieldDto;
        this.lists = lists;
        this.selectedLanguage = selectedLanguage;
        this.lblList = new JLabel(BUNDLE.getString(
                "PagesService.editor.fieldTypelist"));
        this.cbList = new JComboBox<>();
        this.lblShowHeading = new JLabel(BUNDLE.getString(
                "PagesService.editor.lblShowHeading"));
        this.oobShowHeading = new OnOffButton(fieldDto.isShowHeading());
        this.lblUseCustomHeading = new JLabel(BUNDLE.getString(
                "PagesService.editor.UseCustomHeading"));
        this.oobUseCustomHeading = new OnOffButton(settingsDto
                .isUseCustomHeading());
        this.tfHeading = new JTextField(fieldDto.getHeading(selectedLanguage
                .getLocale()));
        this.lblFilterOnActiveModel = new JLabel(BUNDLE.getString(
                "PagesService.editor.labelFilterOnActiveModel"));
        this.oobFilterOnActiveModel = new OnOffButton(settingsDto
                .isFilterOnActiveModel());
        this.lblWarning = new JLabel(BUNDLE.getString(
                "PagesService.editor.warningPublishPerformance"),
                new HiDpiIcon(URLS.createURL("icon:t16/sign_warning.png")),
                JLabel.LEADING
        );
        lblWarning.setVisible(oobFilterOnActiveModel.isOn());
        initComponents();
    }

    @Override
    public void saveData() {
        // With no selection the stored list UUID keeps its previous value rather than being
        // cleared.
        if (cbList.getSelectedItem() != null) {
            settingsDto.setListUUID(((PublishedList) cbList.getSelectedItem())
                    .getUUID());
        }
        settingsDto.setUseCustomHeading(oobUseCustomHeading.isOn());
        // A disabled toggle saves as false even if it shows on, so a list whose result type is
        // MODEL never stores the filter.
        settingsDto.setFilterOnActiveModel(oobFilterOnActiveModel.isEnabled()
                && oobFilterOnActiveModel.isOn());
        fieldDto.setShowHeading(oobShowHeading.isOn());
        // Heading text for the selected locale is saved even when the heading is hidden or not
        // custom.
        fieldDto.setHeading(selectedLanguage.getLocale(), tfHeading.getText());
    }

    private void initComponents() {
        cbList.setRenderer(new ListComboBoxRenderer(selectedLanguage));
        // Items are added before the listener is registered, so filling the box fires no handler.
        lists.forEach(cbList::addItem);
        // Registered before setSelectedItem because JComboBox fires an action event on that call.
        // This runs cbListActionPerformed once, which sets the filter toggle's initial enabled
        // state.
        cbList.addActionListener(this::cbListActionPerformed);
        // Selects the list whose UUID matches the stored one, or else the first list. orElse
        // evaluates lists.get(0) eagerly, so lists must not be empty even when a match exists.
        cbList.setSelectedItem(lists
                .stream()
                .filter(list -> list.getUUID().equals(settingsDto.getListUUID()))
                .findAny()
                .orElse(lists.get(0))
        );
        // The text field is editable only when show heading and custom heading are both on; for
        // example, show on and custom off leaves it disabled.
        oobUseCustomHeading.setEnabled(fieldDto.isShowHeading());
        tfHeading.setEnabled(fieldDto.isShowHeading() && settingsDto
                .isUseCustomHeading());
        oobShowHeading.addPropertyChangeListener("on",
                this::oobShowHeadingPropertyChanged);
        oobUseCustomHeading.addPropertyChangeListener("on",
                this::oobUseCustomHeadingPropertyChanged);
        oobFilterOnActiveModel.addPropertyChangeListener("on",
                 this::oobFilterOnActiveModelPropertyChanged);
        // Each toggle row splits its cell between label and button, and push moves the button to
        // the right edge. Gaps of 14 and 28 indent the settings that depend on the row above.
        // hidemode 3 makes the hidden warning take no space.
        setLayout(new MigLayout("insets 0, fillx"));
        add(lblList, "split 2");
        add(cbList, "gapbefore 20, growx, wrap");
        add(lblShowHeading, "split 2, growx");
        add(oobShowHeading, "gapbefore push, wrap");
        add(lblUseCustomHeading, "split 2, gapbefore 14, growx");
        add(oobUseCustomHeading, "gapbefore push, wrap");
        add(tfHeading, "width 75%!, gapbefore 28, growx, wrap");
        add(lblFilterOnActiveModel, "gapbefore 14, split 2, growx");
        add(oobFilterOnActiveModel, "gapbefore push, wrap");
        add(lblWarning, "hidemode 3, span, wrap");
    }

    /**
     * Re-derives every dependent state from the current toggles rather than from the event's
     * value.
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
     * Showing or hiding the warning changes the panel's preferred height, so the parent dialog is
     * packed to fit.
     */
    private void oobFilterOnActiveModelPropertyChanged(PropertyChangeEvent event) {
        lblWarning.setVisible(oobFilterOnActiveModel.isOn());
        parent.pack();
    }

    /**
     * A list whose result type is MODEL disables the active-model filter; any other type enables
     * it. The toggle's on state is left as it is, and saveData ignores it while disabled.
     */
    private void cbListActionPerformed(ActionEvent event) {
        PublishedList list = (PublishedList) cbList.getSelectedItem();
        if (list != null) {
            oobFilterOnActiveModel.setEnabled(!list.getResultType().equals(
                    MTListHeader.ResultType.MODEL));
        }
    }
}
