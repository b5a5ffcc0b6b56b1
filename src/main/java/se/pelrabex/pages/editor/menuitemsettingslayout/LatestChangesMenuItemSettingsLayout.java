/*
 * Edits a latest-changes menu item. It offers a spinner for how many items to list, bounded by the
 * layout's selected model count, and a custom-title switch with its text field. initComponents,
 * called once from the constructor, loads both from the MenuItemDto and its
 * LatestChangesMenuItemSettingsDto, and saveData writes them back. With the custom title off, the
 * title saved for the selected locale is the translated name of the menu type rather than the
 * typed text.
 */
package se.pelrabex.pages.editor.menuitemsettingslayout;

import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.MenuItemDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.LatestChangesMenuItemSettingsDto;
import se.pelrabex.pages.editor.SavableDtoLayout;

public class LatestChangesMenuItemSettingsLayout extends JPanel implements SavableDtoLayout {

	private final static ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

	private final LatestChangesMenuItemSettingsDto settingsDto;
	private final MenuItemDto menuItemDto;
	private final LanguageDto selectedLanguage;
	private final Layout layout;

	private final JLabel lblUseCustomTitle;
	private final OnOffButton oobUseCustomTitle;
	private final JTextField tfTitle;
	private final JLabel lblMessagePrefix;
	private final JLabel lblMessageSuffix;
	private final JSpinner spnrNumOfItems;

	public LatestChangesMenuItemSettingsLayout(MenuItemDto menuItemDto, LanguageDto selectedLanguage, Layout layout) {
		this.menuItemDto = menuItemDto;
		// The cast assumes the menu item carries latest-changes settings; any other type throws
		// ClassCastException.
		this.settingsDto = (LatestChangesMenuItemSettingsDto) menuItemDto.getSettings();
		this.selectedLanguage = selectedLanguage;
		this.layout = layout;

		this.lblUseCustomTitle = new JLabel(BUNDLE.getString("PagesService.editor.UseCustomHeading"));
		this.oobUseCustomTitle = new OnOffButton(menuItemDto.isUseCustomTitle());
		this.tfTitle = new JTextField();
		this.lblMessagePrefix = new JLabel(BUNDLE.getString("PagesService.editor.labelLatestChangesItemsMessagePrefix"));
		this.lblMessageSuffix = new JLabel(BUNDLE.getString("PagesService.editor.labelLatestChangesItemsMessageSuffix"));
		this.spnrNumOfItems = new JSpinner();

		initComponents();
	}

	@Override
	public void saveData() {
		menuItemDto.setUseCustomTitle(oobUseCustomTitle.isOn());
		// The cast unboxes the spinner's Integer; the number model built in initComponents holds
		// only whole numbers.
		settingsDto.setNumOfItems((int) spnrNumOfItems.getValue());
		if (oobUseCustomTitle.isOn()) {
			menuItemDto.setTitle(selectedLanguage.getLocale(), tfTitle.getText());
		} else {
			// The bundle key is built from the menu type's name, so each type needs a matching
			// PagesService.editor.menuType entry, or getString throws MissingResourceException.
			menuItemDto.setTitle(selectedLanguage.getLocale(), BUNDLE.getString("PagesService.editor.menuType" + menuItemDto.getType().name));
		}
	}

	private void initComponents() {

		// The range runs from 1 to the selected model count in steps of 1, with the start value
		// capped at 5. For example, 3 selected models gives 1..3 starting at 3, and 12 gives 1..12
		// starting at 5.
		spnrNumOfItems.setModel(new SpinnerNumberModel(Math.min(5, layout.getContentDto().getSelectedModels()), 1, layout.getContentDto().getSelectedModels(), 1));
		// The stored count is clamped to the same maximum, so a saved 10 with 4 selected models
		// shows 4.
		spnrNumOfItems.setValue(Math.min(settingsDto.getNumOfItems(), layout.getContentDto().getSelectedModels()));

		if (menuItemDto.isUseCustomTitle()) {
			tfTitle.setText(menuItemDto.getTitle(selectedLanguage.getLocale()));
		} else {
			tfTitle.setText(BUNDLE.getString("PagesService.editor.CustomHeading"));
		}

		oobUseCustomTitle.addPropertyChangeListener((evt) -> {
			tfTitle.setEnabled(oobUseCustomTitle.isOn());
		});

		setLayout(new MigLayout("insets 0", "[grow, fill]"));
		// The prefix label, spinner and suffix label share the first row, with the number between
		// the two labels.
		add(lblMessagePrefix, "split 3, growx");
		add(spnrNumOfItems);
		add(lblMessageSuffix, "wrap");
		add(lblUseCustomTitle, "gaptop 10, split 2, growx");
		add(oobUseCustomTitle, "gaptop 12, wrap");
		add(tfTitle, "width 80%!, growx");
	}

}
