/*
 * Shows a single toggle that decides whether a documents field sorts its documents by document
 * type, and stores the toggle's state in the field's settings on saveData. The constructor creates
 * default settings when the field has none. It also disables the toggle when the connected server
 * reports a version below 5.4.16.
 */
package se.pelrabex.pages.editor.fieldsettingslayout;

import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.pages.dto.layout.FieldDto;
import se.pelrabex.pages.dto.layout.fieldsettings.DocumentsFieldSettingsDto;
import se.pelrabex.pages.editor.SavableDtoLayout;
import se.pelrabex.pages.helpers.CachedStore;

public class DocumentsFieldSettingsLayout extends JPanel
	implements SavableDtoLayout {

    private static final ResourceBundle BUNDLE = ResourceBundle
	    .getBundle("/resources/UITranslations");

    private final OnOffButton oobSortOnDocumentType;

    private final DocumentsFieldSettingsDto settingsDto;
    
    public DocumentsFieldSettingsLayout(final FieldDto fieldDto, final CachedStore store) {
        // Creates default settings on the passed DTO at construction time, so the cast below never
        // sees null and saveData always has a target.
        if (fieldDto.getSettings() == null) {
            fieldDto.setSettings(new DocumentsFieldSettingsDto());
        }        
	settingsDto = (DocumentsFieldSettingsDto) fieldDto
		.getSettings();

	final JLabel lblSortOnDocumentType = new JLabel(BUNDLE.getString(
		"PagesService.editor.labelSortOnDocumentType")); //$NON-NLS-1$

	oobSortOnDocumentType = new OnOffButton(
		settingsDto.isSortOnDocumentTypes());

	setLayout(new MigLayout("insets 0, fillx")); //$NON-NLS-1$
	add(lblSortOnDocumentType);
	add(oobSortOnDocumentType, "gapbefore push"); //$NON-NLS-1$
        
        // On an older server the toggle is disabled and a tooltip explains why. It keeps the
        // stored value, which saveData writes back unchanged.
        if (!store.isServerVersionAtLeast(5, 4, 16)) {
            oobSortOnDocumentType.setEnabled(false);
            oobSortOnDocumentType.setToolTipText(BUNDLE.getString(
                    "PagesService.editor.tooltipFeatureNotAvailableInServerVersion")); //$NON-NLS-1$
        }
    }

    @Override
    public void saveData() {
	// When the toggle is disabled, this writes back the value it was created with.
	settingsDto.setSortOnDocumentTypes(oobSortOnDocumentType.isOn());
    }

}
