/*
 * Edits a drop-down menu item, which has only a title. One text field is filled from the item's
 * title in the selected locale, and saveData writes the text back to that same locale, leaving
 * titles in other languages untouched.
 */
package se.pelrabex.pages.editor.menuitemsettingslayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.MenuItemDto;
import se.pelrabex.pages.editor.SavableDtoLayout;

public class DropDownMenuItemSettingsLayout extends JPanel implements SavableDtoLayout {

	private final MenuItemDto menuItemDto;
	private final LanguageDto selectedLanguage;

	private final JTextField tfTitle;

	public DropDownMenuItemSettingsLayout(MenuItemDto menuItemDto, LanguageDto selectedLanguage) {

		this.menuItemDto = menuItemDto;
		this.selectedLanguage = selectedLanguage;

		this.tfTitle = new JTextField();

		initComponents();
	}

	@Override
	public void saveData() {
		menuItemDto.setTitle(selectedLanguage.getLocale(), tfTitle.getText());
	}

	private void initComponents() {
		tfTitle.setText(menuItemDto.getTitle(selectedLanguage.getLocale()));

		setLayout(new MigLayout("insets 0", "[grow, fill]"));
		add(tfTitle, "growx");
	}


}
