/*
 * Edits a list menu item with a combo box of published lists, a custom-title switch and text
 * field, an active-model filter switch with a performance warning, and a show-as-submenu switch.
 * The constructor builds the widgets from the MenuItemDto and its ListMenuItemSettingsDto, then
 * calls initComponents, which selects the stored list, wires listeners and lays everything out.
 * Choosing a list whose result type is MODEL disables the filter switch, so saveData then stores
 * the filter as off. saveData copies every choice into the DTOs and runs the editor refresh
 * callback, and toggling the filter switch also runs it.
 */
package se.pelrabex.pages.editor.menuitemsettingslayout;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.publish.PublishListProvider.PublishedList;
import se.pelrabex.extensions.store.MTListHeader.ResultType;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.MenuItemDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.ListMenuItemSettingsDto;
import se.pelrabex.pages.editor.SavableDtoLayout;
import se.pelrabex.pages.helpers.ListComboBoxRenderer;

public class ListMenuItemSettingsLayout extends JPanel implements SavableDtoLayout {

	private final static ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

	private final ListMenuItemSettingsDto settingsDto;
	private final MenuItemDto menuItemDto;
	private final LanguageDto selectedLanguage;
	private final Set<LanguageDto> allLanguagesInRepository;
	/**
	 * Published lists offered in the combo box; saveData also searches them for the chosen list's
	 * titles.
	 */
	private final List<PublishedList> lists;
	private final Runnable menuItemEditorRefreshCallback;

	private final JLabel lblList;
	private final JComboBox<PublishedList> cbList;
	private final JLabel lblFilterOnActiveModel;
	private final OnOffButton oobFilterOnActiveModel;
	private final JLabel lblShowListAsSubMenu;
	private final OnOffButton oobShowListAsSubMenu;
	private final JLabel lblUseCustomTitle;
	private final OnOffButton oobUseCustomTitle;
	private final JTextField tfTitle;
	private final JLabel lblWarning;

	public ListMenuItemSettingsLayout(MenuItemDto menuItemDto, LanguageDto selectedLanguage, Set<LanguageDto> allLanguagesInRepository, List<PublishedList> lists, Runnable menuItemEditorRefreshCallback) {

		this.menuItemDto = menuItemDto;
		// The cast assumes the menu item carries list settings; any other type throws
		// ClassCastException.
		this.settingsDto = (ListMenuItemSettingsDto) menuItemDto.getSettings();
		this.selectedLanguage = selectedLanguage;
		this.allLanguagesInRepository = allLanguagesInRepository;
		this.lists = lists;
		this.menuItemEditorRefreshCallback = menuItemEditorRefreshCallback;

		this.lblUseCustomTitle = new JLabel(BUNDLE.getString("PagesService.editor.UseCustomHeading"));
		this.oobUseCustomTitle = new OnOffButton(menuItemDto.isUseCustomTitle());
		this.tfTitle = new JTextField();
		this.lblList = new JLabel(BUNDLE.getString("PagesService.editor.labelList"));
		this.cbList = new JComboBox<>();
		this.lblFilterOnActiveModel = new JLabel(BUNDLE.getString("PagesService.editor.labelFilterOnActiveModel"));
		this.oobFilterOnActiveModel = new OnOffButton(settingsDto.isFilterOnActiveModel());
		this.lblShowListAsSubMenu = new JLabel(BUNDLE.getString("PagesService.editor.labelShowAsSubMenu"));
		this.oobShowListAsSubMenu = new OnOffButton(settingsDto.isShowAsSubMenu());

		this.lblWarning = new JLabel(BUNDLE.getString("PagesService.editor.warningPublishPerformance"),
				new HiDpiIcon(URLS.createURL("icon:t16/sign_warning.png")), SwingConstants.LEADING);

		// The warning starts visible only if the filter is already on, matching what the "on"
		// listener keeps afterwards.
		lblWarning.setVisible(oobFilterOnActiveModel.isOn());

		initComponents();
	}

	@Override
	public void saveData() {
		menuItemDto.setUseCustomTitle(oobUseCustomTitle.isOn());
		// A null selection, as with an empty list of published lists, keeps the stored list UUID
		// unchanged.
		if (cbList.getSelectedItem() != null) {
			settingsDto.setListUuid(((PublishedList) cbList.getSelectedItem()).getUUID());
		}
		if (oobUseCustomTitle.isOn()) {
			menuItemDto.setTitle(selectedLanguage.getLocale(), tfTitle.getText());
		} else {
			// The title is written for every repository language from the list matching the UUID
			// just stored. If no published list has that UUID, the titles stay as they were.
			lists.stream()
					.filter((list) -> list.getUUID().equals(settingsDto.getListUuid()))
					.findAny()
					.ifPresent((publishedList) -> {
						allLanguagesInRepository.forEach((language) -> {
							menuItemDto.setTitle(language.getLocale(), publishedList.getTitle(language.toMTLanguage()));
						});
					});
		}

		// A disabled switch saves as off even if it shows on. For example, a MODEL-result list
		// never stores the filter as true.
		settingsDto.setFilterOnActiveModel(oobFilterOnActiveModel.isEnabled() && oobFilterOnActiveModel.isOn());
		settingsDto.setShowAsSubMenu(oobShowListAsSubMenu.isOn());
		// Refreshes the editor after every save, whatever changed.
		menuItemEditorRefreshCallback.run();
	}

	private void initComponents() {
		cbList.setRenderer(new ListComboBoxRenderer(selectedLanguage));
		lists.forEach(cbList::addItem);
		// The listener is registered before setSelectedItem, so selecting the stored list below
		// can already reach cbListActionPerformed and set the filter switch's enabled state.
		cbList.addActionListener(this::cbListActionPerformed);
		// Picks the list whose UUID matches the stored one, otherwise the first list, or null when
		// lists is empty.
		cbList.setSelectedItem(lists.stream()
				.filter((list) -> list.getUUID().equals(settingsDto.getListUuid()))
				.findAny()
				.orElse(lists.isEmpty() ? null : lists.get(0)));

		// Listens only to the "on" property, so other property changes on the switch do not show
		// or hide the warning.
		oobFilterOnActiveModel.addPropertyChangeListener("on", this::oobFilterOnActiveModelPropertyChanged);

		if (menuItemDto.isUseCustomTitle()) {
			tfTitle.setText(menuItemDto.getTitle(selectedLanguage.getLocale()));
		} else {
			tfTitle.setText(BUNDLE.getString("PagesService.editor.CustomHeading"));
		}

		oobUseCustomTitle.addPropertyChangeListener((evt) -> {
			tfTitle.setEnabled(oobUseCustomTitle.isOn());
		});

		setLayout(new MigLayout("insets 0", "[grow, fill]"));
		add(lblList, "split 2");
		add(cbList, "gapbefore 20, growx, wrap");
		add(lblUseCustomTitle, "gaptop 10, split 2, growx");
		add(oobUseCustomTitle, "gaptop 12, wrap");
		add(tfTitle, "width 80%!, growx, wrap");
		add(lblFilterOnActiveModel, "split 2, growx");
		add(oobFilterOnActiveModel, "gaptop 2, wrap");
		// With hidemode 3, the hidden warning takes no space in the layout.
		add(lblWarning, "hidemode 3, span, wrap");
		add(lblShowListAsSubMenu, "split 2, growx");
		add(oobShowListAsSubMenu, "gaptop 2");
	}

	private void cbListActionPerformed(ActionEvent event) {
		PublishedList list = (PublishedList) cbList.getSelectedItem();
		if (list != null) {
			// Filtering on the active model is offered only for lists whose result type is not
			// MODEL. A null selection leaves the switch as it was.
			oobFilterOnActiveModel.setEnabled(!list.getResultType().equals(ResultType.MODEL));
		}
	}

	private void oobFilterOnActiveModelPropertyChanged(PropertyChangeEvent evt) {
		lblWarning.setVisible(oobFilterOnActiveModel.isOn());
		// Runs the editor refresh at once instead of waiting for saveData.
		menuItemEditorRefreshCallback.run();
	}
}
