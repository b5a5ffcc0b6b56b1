/*
 * Builds a Swing panel where an editor picks one custom relation for a field and sets how the
 * field's heading is shown, then writes those choices back into the field's DTOs on saveData. The
 * constructor keeps the given relation list as is and creates a ContentChooser for model or object
 * custom relations, depending on the layout type. It also seeds the toggles and heading text from
 * the DTOs. initComponents then restores the stored relation by UUID, sets the starting enabled
 * states, wires the toggle listeners and lays out the rows. Picks arrive through
 * setSelectedRelation, which stores them and runs the valid-data callback; saveData requires a
 * relation to be set.
 */
package se.pelrabex.pages.editor.fieldsettingslayout;

import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.pages.dto.layout.FieldDto;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.fieldsettings.CustomRelationsFieldSettingsDto;
import se.pelrabex.pages.editor.ModelObjectLayout;
import se.pelrabex.pages.editor.SavableDtoLayout;
import se.pelrabex.pages.editor.widgets.ContentChooser;
import se.pelrabex.pages.helpers.UIHelper;

public class CustomRelationsFieldSettingsLayout extends JPanel
	implements SavableDtoLayout {

    private static final ResourceBundle BUNDLE = ResourceBundle
	    .getBundle("/resources/UITranslations");

    /**
     * The field's settings cast to the custom-relation settings type; the constructor throws
     * ClassCastException if the settings are another type.
     */
    private final CustomRelationsFieldSettingsDto settingsDto;

    private final FieldDto fieldDto;

    /**
     * Holds the caller's list itself, with no filtering or sorting, and is only used to look up
     * the stored UUID.
     */
    private final List<MTList> availableCustomRelations;

    private final LanguageDto selectedLanguage;

    private final Runnable validDataCallback;

    private final JLabel lblCustomRelation;

    private final ContentChooser customRelationChooser;

    /**
     * Null until a stored UUID matches an entry or the chooser reports a pick.
     */
    private MTList selectedRelation;

    private final JLabel lblShowHeading;

    private final OnOffButton oobShowHeading;

    private final JLabel lblUseCustomHeading;

    private final OnOffButton oobUseCustomHeading;

    private final JTextField tfHeading;

    public CustomRelationsFieldSettingsLayout(
	    final FieldDto fieldDto,
	    final List<MTList> availableCustomRelations,
	    final LanguageDto selectedLanguage,
	    final ModelObjectLayout.LayoutType layoutType,
	    final ContentSelectorFactory contentSelectorFactory,
	    final Runnable validDataCallback,
	    final RestContext context,
	    final ExecutorService executorService) {
	this.fieldDto = fieldDto;
	settingsDto = (CustomRelationsFieldSettingsDto) fieldDto
		.getSettings();
	this.availableCustomRelations = availableCustomRelations;
	this.selectedLanguage = selectedLanguage;
	this.validDataCallback = validDataCallback;

	lblCustomRelation = new JLabel(BUNDLE.getString(
		"PagesService.editor.CustomRelation")); //$NON-NLS-1$

	// The two branches differ only in content type: MODEL gives MODEL_CUSTOM_RELATION, and any
	// other layout type gives OBJECT_CUSTOM_RELATION. Both report picks through
	// setSelectedRelation.
	customRelationChooser = layoutType == ModelObjectLayout.LayoutType.MODEL
		? new ContentChooser(
			ContentChooser.ContentType.MODEL_CUSTOM_RELATION,
			BUNDLE.getString(
				"PagesService.editor.labelSelectRelation"), //$NON-NLS-1$
			contentSelectorFactory,
			selectedLanguage,
			this::setSelectedRelation,
			context,
			executorService)
		: new ContentChooser(
			ContentChooser.ContentType.OBJECT_CUSTOM_RELATION,
			BUNDLE.getString(
				"PagesService.editor.labelSelectRelation"), //$NON-NLS-1$
			contentSelectorFactory,
			selectedLanguage,
			this::setSelectedRelation,
			context,
			executorService);

	lblShowHeading = new JLabel(
		BUNDLE.getString("PagesService.editor.lblShowHeading")); //$NON-NLS-1$
	// Both toggles and the text field start from the stored values, and the heading is read for
	// the selected language's locale.
	oobShowHeading = new OnOffButton(fieldDto.isShowHeading());

	lblUseCustomHeading = new JLabel(BUNDLE.getString(
		"PagesService.editor.UseCustomHeading")); //$NON-NLS-1$
	oobUseCustomHeading = new OnOffButton(
		settingsDto.isUseCustomHeading());

	tfHeading = new JTextField(
		fieldDto.getHeading(selectedLanguage.getLocale()));

	// Must come after every field is assigned, because initComponents reads them all.
	initComponents();
    }

    @Override
    public void saveData() {
	// Throws NullPointerException if no relation was restored or picked. The heading text is saved
	// even while its field is disabled.
	settingsDto.setCustomRelationUUID(
		Objects.requireNonNull(selectedRelation)
			.getUUID());
	settingsDto
		.setUseCustomHeading(oobUseCustomHeading.isOn());
	fieldDto.setShowHeading(oobShowHeading.isOn());
	fieldDto.setHeading(selectedLanguage.getLocale(),
		tfHeading.getText());
    }

    private void initComponents() {
	// A null or empty UUID skips the lookup. An unmatched UUID leaves selectedRelation null and
	// the chooser without a selected text or icon.
	if (settingsDto.getCustomRelationUUID() != null
		&& !settingsDto.getCustomRelationUUID().isEmpty()) {

	    selectedRelation = availableCustomRelations.stream()
		    .filter(
			    mtList -> settingsDto.getCustomRelationUUID()
				    .equals(mtList.getUUID()))
		    .findAny()
		    .orElse(null);

	    if (selectedRelation != null) {
		customRelationChooser.setSelectedText(
			selectedRelation.getTitle(selectedLanguage.toMTLanguage()));
		// Relations take their icon from UIHelper.getRelationIcon rather than from an icon URL.
		customRelationChooser
			.setSelectedIcon(UIHelper.getRelationIcon(selectedRelation));
	    }
	}

	// Custom-heading toggle enabled only when the heading is shown; text field enabled only when
	// showing and custom heading are both true.
	oobUseCustomHeading.setEnabled(fieldDto.isShowHeading());
	tfHeading.setEnabled(
		fieldDto.isShowHeading() && settingsDto.isUseCustomHeading());

	// These listeners keep the enabled states in step when the user flips either toggle.
	oobShowHeading.addPropertyChangeListener("on",
		this::oobShowHeadingPropertyChanged);
	oobUseCustomHeading.addPropertyChangeListener("on",
		this::oobUseCustomHeadingPropertyChanged);

	setLayout(new MigLayout("insets 0, fillx"));
	add(lblCustomRelation, "growx, wrap"); //$NON-NLS-1$
	add(customRelationChooser, "span, growx, wrap"); //$NON-NLS-1$
	add(lblShowHeading, "gaptop 14, growx"); //$NON-NLS-1$
	add(oobShowHeading, "gaptop 14, right, wrap"); //$NON-NLS-1$
	add(lblUseCustomHeading, "gapbefore 14, growx"); //$NON-NLS-1$
	add(oobUseCustomHeading, "right, wrap"); //$NON-NLS-1$
	// The text field is fixed at 75% width and indented 28, below the custom-heading row, which is
	// indented 14.
	add(tfHeading, "width 75%!, gapbefore 28, span, growx, wrap"); //$NON-NLS-1$
    }

    /**
     * Switching the heading off disables the custom-heading toggle, its label and the text field.
     * Switching it on again re-enables the text field only when the custom toggle is on.
     */
    private void oobShowHeadingPropertyChanged(
	    final PropertyChangeEvent event) {
	oobUseCustomHeading.setEnabled(oobShowHeading.isOn());
	lblUseCustomHeading.setEnabled(oobShowHeading.isOn());
	tfHeading.setEnabled(
		oobShowHeading.isOn() && oobUseCustomHeading.isOn());
    }

    /**
     * Looks only at the custom-heading toggle, not at the show-heading toggle.
     */
    private void oobUseCustomHeadingPropertyChanged(
	    final PropertyChangeEvent event) {
	tfHeading.setEnabled(oobUseCustomHeading.isOn());
    }

    /**
     * The cast expects an MTList from the chooser; any other type throws ClassCastException.
     * Running the callback lets the owner re-check validity.
     */
    private void setSelectedRelation(final Object selectedRelation) {
	this.selectedRelation = (MTList) selectedRelation;
	validDataCallback.run();
    }
}
