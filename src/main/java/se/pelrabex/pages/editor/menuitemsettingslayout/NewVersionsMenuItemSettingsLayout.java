/*
 * Edits a new-versions menu item through a day-count spinner placed between two labels, plus a
 * custom-title switch and field. saveData always writes the day count and the flag, then sets one
 * title for the selected language only: either the typed text or the translated name of the menu
 * type.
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
import se.pelrabex.pages.dto.layout.MenuItemDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.NewVersionsMenuItemSettingsDto;
import se.pelrabex.pages.editor.SavableDtoLayout;

/**
 * Settings panel for a new-versions menu item. It edits over how many days new versions are
 * listed and the title.
 */
public class NewVersionsMenuItemSettingsLayout extends JPanel implements SavableDtoLayout {

	private final static ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

	private final NewVersionsMenuItemSettingsDto settingsDto;
	private final MenuItemDto menuItemDto;
	private final LanguageDto selectedLanguage;

	private final JLabel lblUseCustomTitle;
	private final OnOffButton oobUseCustomTitle;
	private final JTextField tfTitle;
	private final JLabel lblMessagePrefix;
	private final JLabel lblMessageSuffix;
	private final JSpinner spnrNumOfDays;

	public NewVersionsMenuItemSettingsLayout(MenuItemDto menuItemDto, LanguageDto selectedLanguage) {
		this.menuItemDto = menuItemDto;
		// The menu item's settings must be a NewVersionsMenuItemSettingsDto; any other type throws
		// ClassCastException here.
		this.settingsDto = (NewVersionsMenuItemSettingsDto) menuItemDto.getSettings();
		this.selectedLanguage = selectedLanguage;

		this.lblUseCustomTitle = new JLabel(BUNDLE.getString("PagesService.editor.UseCustomHeading"));
		this.oobUseCustomTitle = new OnOffButton(menuItemDto.isUseCustomTitle());
		this.tfTitle = new JTextField();
		this.lblMessagePrefix = new JLabel(BUNDLE.getString("PagesService.editor.labelNewVersionsMessagePrefix"));
		this.lblMessageSuffix = new JLabel(BUNDLE.getString("PagesService.editor.labelNewVersionsMessageSuffix"));
		this.spnrNumOfDays = new JSpinner();

		initComponents();
	}

	@Override
	public void saveData() {
		menuItemDto.setUseCustomTitle(oobUseCustomTitle.isOn());
		// The publish reads the days unboxed, so a value is always saved.
		settingsDto.setNumOfDays((Integer) spnrNumOfDays.getValue());
		if (oobUseCustomTitle.isOn()) {
			menuItemDto.setTitle(selectedLanguage.getLocale(), tfTitle.getText());
		} else {
			// Without a custom title, the title is looked up under "PagesService.editor.menuType"
			// followed by the type's name, for the selected language only. For example, a type
			// named X reads the key "PagesService.editor.menuTypeX". A missing key throws
			// MissingResourceException.
			menuItemDto.setTitle(selectedLanguage.getLocale(), BUNDLE.getString("PagesService.editor.menuType" + menuItemDto.getType().name));
		}
	}

	private void initComponents() {
		// A new item has no days yet and starts at a week.
		spnrNumOfDays.setModel(new SpinnerNumberModel(settingsDto.getNumOfDays() == null ? 7 : settingsDto.getNumOfDays().intValue(), 1, 3650, 1));

		if (menuItemDto.isUseCustomTitle()) {
			// Without a custom title, the field shows the bundle's prompt text instead of a stored
			// title.
			tfTitle.setText(menuItemDto.getTitle(selectedLanguage.getLocale()));
		} else {
			tfTitle.setText(BUNDLE.getString("PagesService.editor.CustomHeading"));
		}

		// Each property change on the switch sets the field's enabled state to match the switch.
		oobUseCustomTitle.addPropertyChangeListener((evt) -> {
			tfTitle.setEnabled(oobUseCustomTitle.isOn());
		});

		setLayout(new MigLayout("insets 0", "[grow, fill]"));
		// split 3 keeps the prefix, the spinner and the suffix on one row, so they read as one
		// sentence.
		add(lblMessagePrefix, "split 3, growx");
		add(spnrNumOfDays);
		add(lblMessageSuffix, "wrap");
		add(lblUseCustomTitle, "gaptop 10, split 2, growx");
		add(oobUseCustomTitle, "gaptop 12, wrap");
		add(tfTitle, "width 80%!, growx");
	}
}
