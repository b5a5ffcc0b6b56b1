/*
 * Builds a Swing panel where an editor picks one rich-text attribute as a field's description and
 * sets how the field's heading is shown, then writes those choices back into the field's DTOs on
 * saveData. The constructor keeps only rich-text attribute types and creates a ContentChooser for
 * model or object descriptions, depending on the layout type. It also seeds the toggles and
 * heading text from the DTOs. initComponents then restores the stored description by UUID, sets
 * the starting enabled states, wires the listeners and lays out the rows. Picks come back through
 * setSelectedDescription, which stores them and runs the valid-data callback; saveData requires a
 * description.
 */
package se.pelrabex.pages.editor.fieldsettingslayout;

import java.beans.PropertyChangeEvent;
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
import se.pelrabex.pages.dto.layout.fieldsettings.DescriptionFieldSettingsDto;
import se.pelrabex.pages.editor.ModelObjectLayout;
import se.pelrabex.pages.editor.SavableDtoLayout;
import se.pelrabex.pages.editor.widgets.ContentChooser;

public class DescriptionFieldSettingsLayout extends JPanel
	implements SavableDtoLayout {

    private static final ResourceBundle BUNDLE = ResourceBundle
	    .getBundle("/resources/UITranslations");

    /**
     * The field's settings cast to the description settings type; a different settings type makes
     * the constructor throw ClassCastException.
     */
    private final DescriptionFieldSettingsDto settingsDto;

    private final FieldDto fieldDto;

    /**
     * Only attribute types whose data type is rich text.
     */
    private final List<MTAttributeType> attributeTypes;

    private final LanguageDto selectedLanguage;

    private final Runnable validDataCallback;

    private final JLabel lblDescription;

    private final ContentChooser descriptionChooser;

    /**
     * Stays null until a stored UUID matches or the chooser reports a pick.
     */
    private MTAttributeType selectedDescription;

    private final JLabel lblShowHeading;

    private final OnOffButton oobShowHeading;

    private final JLabel lblUseCustomHeading;

    private final OnOffButton oobUseCustomHeading;

    private final JTextField tfHeading;

    public DescriptionFieldSettingsLayout(
	    final FieldDto fieldDto,
	    final List<MTAttributeType> attributeTypes,
	    final LanguageDto selectedLanguage,
	    final ContentSelectorFactory contentSelectorFactory,
	    final Runnable validDataCallback,
	    final ExecutorService executorService,
	    final RestContext context,
	    final ModelObjectLayout.LayoutType layoutType) {
	settingsDto = (DescriptionFieldSettingsDto) fieldDto
		.getSettings();
	this.fieldDto = fieldDto;
	// Keeps exactly the rich-text data type in a new list, so a stored UUID of any other attribute
	// type finds no match.
	this.attributeTypes = attributeTypes.stream()
		.filter(mtAttributeType -> mtAttributeType.getDataType()
			.equals("se.pelrabex.rich.text"))
		.collect(Collectors.toList());
	this.selectedLanguage = selectedLanguage;
	this.validDataCallback = validDataCallback;

	lblDescription = new JLabel(BUNDLE.getString(
		"PagesService.editor.fieldTypedescription")); //$NON-NLS-1$

	// MODEL gives MODEL_DESCRIPTION, and any other layout type gives OBJECT_DESCRIPTION. Picks
	// come back through setSelectedDescription.
	descriptionChooser = new ContentChooser(
		layoutType == ModelObjectLayout.LayoutType.MODEL
			? ContentChooser.ContentType.MODEL_DESCRIPTION
			: ContentChooser.ContentType.OBJECT_DESCRIPTION,
		BUNDLE.getString(
			"PagesService.editor.labelSelectDescription"), //$NON-NLS-1$
		contentSelectorFactory,
		selectedLanguage,
		this::setSelectedDescription,
		context,
		executorService);

	lblShowHeading = new JLabel(BUNDLE.getString(
		"PagesService.editor.lblShowHeading")); //$NON-NLS-1$
	// The toggles and heading text are seeded from the stored settings, with the heading read for
	// the selected language's locale.
	oobShowHeading = new OnOffButton(fieldDto.isShowHeading());

	lblUseCustomHeading = new JLabel(BUNDLE.getString(
		"PagesService.editor.UseCustomHeading")); //$NON-NLS-1$
	oobUseCustomHeading = new OnOffButton(
		settingsDto.isUseCustomHeading());

	tfHeading = new JTextField(
		fieldDto.getHeading(selectedLanguage.getLocale()));

	// Called after all fields are set, because initComponents reads them.
	initComponents();
    }

    @Override
    public void saveData() {
	// NullPointerException here if no description was restored or picked. The heading text is
	// stored even when its field is disabled.
	settingsDto.setDescriptionUUID(
		Objects.requireNonNull(selectedDescription).getUUID());
	settingsDto
		.setUseCustomHeading(oobUseCustomHeading.isOn());
	fieldDto.setShowHeading(oobShowHeading.isOn());
	fieldDto.setHeading(selectedLanguage.getLocale(),
		tfHeading.getText());
    }

    private void initComponents() {
	// A null or empty UUID skips the restore. A UUID with no rich-text match leaves
	// selectedDescription null and the chooser without a selected text or icon.
	if (settingsDto.getDescriptionUUID() != null
		&& !settingsDto.getDescriptionUUID().isEmpty()) {
	    selectedDescription = attributeTypes.stream()
		    .filter(mtAttributeType -> settingsDto
			    .getDescriptionUUID()
			    .equals(mtAttributeType.getUUID()))
		    .findAny()
		    .orElse(null);

	    if (selectedDescription != null) {
		descriptionChooser.setSelectedText(selectedDescription
			.getTitle(selectedLanguage.toMTLanguage()));
		descriptionChooser.setSelectedIcon(
			new HiDpiIcon(selectedDescription.getIconURL()));
	    }
	}

	// The custom-heading toggle starts enabled only if the heading is shown, and the text field
	// only if both flags are true.
	oobUseCustomHeading.setEnabled(fieldDto.isShowHeading());
	tfHeading.setEnabled(
		fieldDto.isShowHeading() && settingsDto.isUseCustomHeading());

	// These listeners keep the enabled states in step as the toggles change.
	oobShowHeading.addPropertyChangeListener("on",
		this::oobShowHeadingPropertyChanged);
	oobUseCustomHeading.addPropertyChangeListener("on",
		this::oobUseCustomHeadingPropertyChanged);

	setLayout(new MigLayout("insets 0, fillx"));
	add(lblDescription, "growx, wrap"); //$NON-NLS-1$
	add(descriptionChooser, "span, growx, wrap"); //$NON-NLS-1$
	add(lblShowHeading, "gaptop 14, growx"); //$NON-NLS-1$
	add(oobShowHeading, "gaptop 14, right, wrap"); //$NON-NLS-1$
	add(lblUseCustomHeading, "gapbefore 14, growx"); //$NON-NLS-1$
	add(oobUseCustomHeading, "right, wrap"); //$NON-NLS-1$
	// Indented 28 under the custom-heading row, which is indented 14, and fixed at 75% width.
	add(tfHeading, "width 75%!, gapbefore 28, span, growx"); //$NON-NLS-1$
    }

    /**
     * Turning the heading off disables the custom-heading toggle, its label and the text field.
     * Turning it on enables the text field again only when custom heading is on.
     */
    private void oobShowHeadingPropertyChanged(
	    final PropertyChangeEvent event) {
	oobUseCustomHeading.setEnabled(oobShowHeading.isOn());
	lblUseCustomHeading.setEnabled(oobShowHeading.isOn());
	tfHeading.setEnabled(
		oobShowHeading.isOn() && oobUseCustomHeading.isOn());
    }

    /**
     * Depends only on the custom-heading toggle.
     */
    private void oobUseCustomHeadingPropertyChanged(
	    final PropertyChangeEvent event) {
	tfHeading.setEnabled(oobUseCustomHeading.isOn());
    }

    /**
     * The cast expects an MTAttributeType; anything else throws ClassCastException. The callback
     * then lets the owner re-check validity.
     */
    private void setSelectedDescription(
	    final Object selectedDescription) {
	this.selectedDescription = (MTAttributeType) selectedDescription;
	validDataCallback.run();
    }

}
