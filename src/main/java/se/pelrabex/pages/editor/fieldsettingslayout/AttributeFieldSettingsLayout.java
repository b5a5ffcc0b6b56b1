/*
 * Builds a Swing panel where an editor picks one attribute type for a field and sets how the
 * field's heading is shown, then writes those choices back into the field's DTOs on saveData. The
 * constructor filters the given attribute types and builds a ContentChooser whose content type
 * follows the layout type. It also seeds the two toggles and the heading text from the DTOs.
 * initComponents then restores any stored selection, sets the starting enabled states, wires the
 * toggle listeners and lays out the rows. Picks arrive through setSelectedField, which stores them
 * and runs the valid-data callback; saveData needs a selection to exist.
 */
package se.pelrabex.pages.editor.fieldsettingslayout;

import java.beans.PropertyChangeEvent;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.pages.dto.layout.FieldDto;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.fieldsettings.AttributeFieldSettingsDto;
import se.pelrabex.pages.editor.ModelObjectLayout;
import se.pelrabex.pages.editor.SavableDtoLayout;
import se.pelrabex.pages.editor.widgets.ContentChooser;

public class AttributeFieldSettingsLayout extends JPanel implements
	SavableDtoLayout {

    private static final ResourceBundle BUNDLE = ResourceBundle
	    .getBundle("/resources/UITranslations");

    /**
     * The field's settings cast to the attribute settings type; the constructor throws
     * ClassCastException if the field holds settings of another type.
     */
    private final AttributeFieldSettingsDto settingsDto;

    private final FieldDto fieldDto;

    private final List<MTAttributeType> attributeTypes;

    private final LanguageDto selectedLanguage;

    private final Runnable validDataCallback;

    private final JLabel lblAttribute;

    private final ContentChooser fieldChooser;

    /**
     * Null until initComponents restores a stored UUID that matches, or until the chooser reports
     * a pick.
     */
    private MTAttributeType selectedField;

    private final JLabel lblShowHeading;

    private final OnOffButton oobShowHeading;

    private final JLabel lblUseCustomHeading;

    private final OnOffButton oobUseCustomHeading;

    private final JTextField tfHeading;

    public AttributeFieldSettingsLayout(final FieldDto fieldDto,
	    final List<MTAttributeType> attributeTypes,
	    final LanguageDto selectedLanguage,
	    final ContentSelectorFactory contentSelectorFactory,
	    final Runnable validDataCallback,
	    final ExecutorService executorService,
	    final RestContext context,
	    final ModelObjectLayout.LayoutType layoutType) {
	settingsDto = (AttributeFieldSettingsDto) fieldDto.getSettings();
	this.fieldDto = fieldDto;

	// Builds a new list that leaves out the rich-text and relation-attribute data types, so stored
	// UUIDs are only matched against the remaining types. initComponents later sorts this list,
	// and because it is a fresh list, the caller's list keeps its order.
	this.attributeTypes = attributeTypes.stream()
		.filter(mtAttributeType -> !mtAttributeType.getDataType()
			.equals("se.pelrabex.rich.text"))
		.filter(mtAttributeType -> !mtAttributeType.getDataType()
			.equals("se.pelrabex.relation.attribute"))
		.collect(Collectors.toList());
	this.selectedLanguage = selectedLanguage;
	this.validDataCallback = validDataCallback;

	lblAttribute = new JLabel(BUNDLE.getString(
		"PagesService.editor.fieldTypeattribute")); //$NON-NLS-1$

	// A MODEL layout type gives MODEL_FIELD, and any other layout type gives OBJECT_FIELD. The
	// chooser reports the user's pick through setSelectedField.
	fieldChooser = new ContentChooser(
		layoutType == ModelObjectLayout.LayoutType.MODEL
			? ContentChooser.ContentType.MODEL_FIELD
			: ContentChooser.ContentType.OBJECT_FIELD,
		BUNDLE.getString("PagesService.editor.labelSelectField"), //$NON-NLS-1$
		contentSelectorFactory,
		selectedLanguage,
		this::setSelectedField,
		context,
		executorService);

	lblShowHeading = new JLabel(BUNDLE.getString(
		"PagesService.editor.lblShowHeading")); //$NON-NLS-1$
	// Both toggles and the text field start from the stored values, and the heading is read for
	// the locale of the selected language.
	oobShowHeading = new OnOffButton(fieldDto.isShowHeading());

	lblUseCustomHeading = new JLabel(BUNDLE.getString(
		"PagesService.editor.UseCustomHeading")); //$NON-NLS-1$
	oobUseCustomHeading = new OnOffButton(
		settingsDto.isUseCustomHeading());

	tfHeading = new JTextField(
		fieldDto.getHeading(selectedLanguage.getLocale()));

	// Runs last because it reads every field assigned above.
	initComponents();
    }

    @Override
    public void saveData() {
	// requireNonNull throws NullPointerException when nothing was restored or picked, so this must
	// only be called once a selection exists. The heading text is written even while its text
	// field is disabled.
	settingsDto.setAttributeUUID(Objects.requireNonNull(selectedField)
		.getUUID());
	settingsDto
		.setUseCustomHeading(oobUseCustomHeading.isOn());
	fieldDto.setShowHeading(oobShowHeading.isOn());
	fieldDto.setHeading(selectedLanguage.getLocale(),
		tfHeading.getText());
    }

    private void initComponents() {
	// A null or empty stored UUID skips the restore. A UUID that matches none of the filtered
	// types leaves selectedField null and the chooser without a selected text or icon.
	if (settingsDto.getAttributeUUID() != null
		&& !settingsDto.getAttributeUUID().isEmpty()) {
	    selectedField = attributeTypes.stream()
		    .filter(mtAttributeType -> settingsDto.getAttributeUUID()
			    .equals(mtAttributeType.getUUID()))
		    .findAny()
		    .orElse(null);

	    if (selectedField != null) {
		fieldChooser.setSelectedText(
			selectedField.getTitle(selectedLanguage.toMTLanguage()));
		fieldChooser.setSelectedIcon(
			new HiDpiIcon(selectedField.getIconURL()));
	    }
	}

	// Orders the types by their title in the selected language. This happens after the UUID
	// lookup, which does not depend on order.
	attributeTypes.sort(Comparator.comparing(
		(mtAttributeType) -> mtAttributeType
			.getTitle(selectedLanguage.toMTLanguage())));

	// Starting state: the custom-heading toggle is enabled only when the heading is shown. The
	// text field is enabled only when both flags are true; for example, show on and custom off
	// leaves the toggle enabled and the field disabled.
	oobUseCustomHeading.setEnabled(fieldDto.isShowHeading());
	tfHeading.setEnabled(
		fieldDto.isShowHeading() && settingsDto.isUseCustomHeading());

	// The listeners on the "on" property keep the enabled states in step as the user flips the
	// toggles.
	oobShowHeading.addPropertyChangeListener("on",
		this::oobShowHeadingPropertyChanged);
	oobUseCustomHeading.addPropertyChangeListener("on",
		this::oobUseCustomHeadingPropertyChanged);

	// Rows are the attribute label, the full-width chooser, then the show-heading row with a
	// 14-pixel top gap. Below it the custom-heading row is indented 14 and the text field is
	// indented 28, which shows the nesting of each option.
	setLayout(new MigLayout(
		"insets 0, fillx")); //$NON-NLS-1$
	add(lblAttribute, "growx, wrap"); //$NON-NLS-1$
	add(fieldChooser, "span, growx, wrap"); //$NON-NLS-1$
	add(lblShowHeading, "gaptop 14, growx"); //$NON-NLS-1$
	add(oobShowHeading, "gaptop 14, right, wrap"); //$NON-NLS-1$
	add(lblUseCustomHeading, "gapbefore 14, growx"); //$NON-NLS-1$
	add(oobUseCustomHeading, "right, wrap"); //$NON-NLS-1$
	add(tfHeading, "gapbefore 28, span, growx"); //$NON-NLS-1$
    }

    /**
     * Turning the heading off disables the custom-heading toggle, its label and the text field.
     * Turning it back on re-enables the text field only if the custom toggle is still on.
     */
    private void oobShowHeadingPropertyChanged(
	    final PropertyChangeEvent event) {
	oobUseCustomHeading.setEnabled(oobShowHeading.isOn());
	lblUseCustomHeading.setEnabled(oobShowHeading.isOn());
	tfHeading.setEnabled(
		oobShowHeading.isOn() && oobUseCustomHeading.isOn());
    }

    /**
     * Reads only the custom-heading toggle and does not check the show-heading toggle.
     */
    private void oobUseCustomHeadingPropertyChanged(
	    final PropertyChangeEvent event) {
	tfHeading.setEnabled(oobUseCustomHeading.isOn());
    }

    /**
     * The cast assumes the chooser passes an MTAttributeType; any other type throws
     * ClassCastException. The callback then lets the owner re-check whether the data is valid.
     */
    private void setSelectedField(final Object selectedField) {
	this.selectedField = (MTAttributeType) selectedField;
	validDataCallback.run();
    }

}
