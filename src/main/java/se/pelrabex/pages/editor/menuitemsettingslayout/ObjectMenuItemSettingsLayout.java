/*
 * Builds the settings form for a menu item that points to an object, and writes the form back into
 * the item's DTOs. The constructor fills the chooser and the title field from the stored object
 * and the item's title. A pick in the chooser only sets selectedObject and runs the two callbacks.
 * saveData then moves the pick, the custom-title switch, and either the typed title or the
 * object's titles and prefix into the DTOs.
 */
package se.pelrabex.pages.editor.menuitemsettingslayout;

import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.MenuItemDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.ObjectMenuItemSettingsDto;
import se.pelrabex.pages.editor.SavableDtoLayout;
import se.pelrabex.pages.editor.widgets.ContentChooser;
import se.pelrabex.pages.helpers.PublishHelper;

/**
 * Settings panel for an object menu item: the object, chosen with a ContentChooser, and the title.
 * Edits reach the DTOs only in saveData.
 */
public class ObjectMenuItemSettingsLayout extends JPanel implements SavableDtoLayout {

	private final static ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

	private final ObjectMenuItemSettingsDto settingsDto;
	private final MenuItemDto menuItemDto;
	private final LanguageDto selectedLanguage;
	private final Set<LanguageDto> allLanguagesInRepository;
	private final RestContext context;
	private final Runnable validDataCallback;
	private final Runnable menuItemEditorRefreshCallback;

	private final JLabel lblUseCustomTitle;
	private final OnOffButton oobUseCustomTitle;
	private final JTextField tfTitle;
	private final JLabel lblObject;
	private final ContentChooser objectChooser;
	private RestObject selectedObject;

	public ObjectMenuItemSettingsLayout(MenuItemDto menuItemDto, LanguageDto selectedLanguage, Set<LanguageDto> allLanguagesInRepository, RestContext context, ContentSelectorFactory contentSelectorFactory, Runnable validDataCallback, Runnable menuItemEditorRefreshCallback, ExecutorService executorService) {
		this.menuItemDto = menuItemDto;
		// The cast fails with ClassCastException when the item's settings are of any other type.
		this.settingsDto = (ObjectMenuItemSettingsDto) menuItemDto.getSettings();
		this.selectedLanguage = selectedLanguage;
		this.allLanguagesInRepository = allLanguagesInRepository;
		this.context = context;
		this.validDataCallback = validDataCallback;
		this.menuItemEditorRefreshCallback = menuItemEditorRefreshCallback;

		this.lblUseCustomTitle = new JLabel(BUNDLE.getString("PagesService.editor.UseCustomHeading"));
		this.oobUseCustomTitle = new OnOffButton(menuItemDto.isUseCustomTitle());
		this.tfTitle = new JTextField();
		this.lblObject = new JLabel(BUNDLE.getString("PagesService.editor.menuTypeobject"));
		// this::chooseObject is the chooser's callback for a new pick.
		this.objectChooser = new ContentChooser(ContentChooser.ContentType.OBJECT, BUNDLE.getString("PagesService.editor.labelSelectObject"), contentSelectorFactory, selectedLanguage, this::chooseObject, context, executorService);

		// initComponents reads the fields and components set above, so it must run last.
		initComponents();
	}

	@Override
	public void saveData() {
		menuItemDto.setUseCustomTitle(oobUseCustomTitle.isOn());
		// Without a new pick the stored object stays.
		if (selectedObject != null) {
			// The object is updated before the title branch, which reads the object UUID back from
			// settingsDto.
			settingsDto.updateObject(selectedObject, context);
		}
		if (oobUseCustomTitle.isOn()) {
			// With the custom title on, only the title for the selected language is written, and
			// the titles of other languages are not touched here.
			menuItemDto.setTitle(selectedLanguage.getLocale(), tfTitle.getText());
		} else {
			// With the custom title off, the titles are built from the object's title in each
			// repository language, and the item takes the object's prefix.
			RestObject restObject = context.object(settingsDto.getObjectUuid());
			menuItemDto.setTitles(PublishHelper.createLanguageMap(allLanguagesInRepository, restObject::getTitle));
			menuItemDto.setPrefix(restObject.getPrefix());
		}
	}

	private void initComponents() {
		// The stored object is looked up only when there is both a UUID and a context. Otherwise
		// the chooser stays empty and validDataCallback is not run.
		RestObject restObject = settingsDto.getObjectUuid() == null || context == null ? null : context.object(settingsDto.getObjectUuid());
		if (restObject != null) {
			objectChooser.setSelectedText(restObject.getTitle(selectedLanguage.getLocale()));
			// The icon path comes from the object's variant, so a variant V gives
			// "icon:symbol/16/V".
			objectChooser.setSelectedIcon(new HiDpiIcon(URLS.createURL(String.format("icon:symbol/16/%s", restObject.getVariant()))));
			validDataCallback.run();
		}
		if (menuItemDto.isUseCustomTitle()) {
			tfTitle.setText(menuItemDto.getTitle(selectedLanguage.getLocale()));
		} else {
			// Without a custom title, the field shows a translated placeholder text rather than
			// the stored title.
			tfTitle.setText(BUNDLE.getString("PagesService.editor.CustomHeading"));
		}

		// The listener fires on any property change of the switch and sets the field's enabled
		// state to match the switch.
		oobUseCustomTitle.addPropertyChangeListener((evt) -> {
			tfTitle.setEnabled(oobUseCustomTitle.isOn());
		});

		// The layout is one growing column. The custom-title label and switch share a row through
		// split 2, and the text field is held at 80% of the width.
		setLayout(new MigLayout("insets 0", "[grow, fill]"));
		add(lblObject, "wrap");
		add(objectChooser, "growx, wrap");
		add(lblUseCustomTitle, "gaptop 10, split 2, growx");
		add(oobUseCustomTitle, "gaptop 12, wrap");
		add(tfTitle, "width 80%!, growx");
	}

	/**
	 * The chooser must pass a RestObject. The pick is held only in selectedObject until saveData,
	 * and then the valid-data and refresh callbacks run.
	 */
	private void chooseObject(Object object) {
		selectedObject = (RestObject) object;
		validDataCallback.run();
		menuItemEditorRefreshCallback.run();
	}
}
