/*
 * Shows the model currently stored in the settings DTO, read from the RestContext, and lets the
 * user pick another through the ContentChooser. The chooser's callback, chooseModel, records the
 * pick and runs both the valid-data and refresh callbacks. saveData writes the pick and the
 * custom-title flag. It then writes either the typed title for the selected language, or the
 * model's titles for every repository language together with its prefix.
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
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.MenuItemDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.ModelMenuItemSettingsDto;
import se.pelrabex.pages.editor.SavableDtoLayout;
import se.pelrabex.pages.editor.widgets.ContentChooser;
import se.pelrabex.pages.helpers.PublishHelper;

/**
 * Settings panel for a model menu item: the model, chosen with a ContentChooser, and the title.
 * Edits reach the DTOs only in saveData.
 */
public class ModelMenuItemSettingsLayout extends JPanel implements SavableDtoLayout {

	private final static ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

	private final ModelMenuItemSettingsDto settingsDto;
	private final MenuItemDto menuItemDto;
	private final LanguageDto selectedLanguage;
	private final Set<LanguageDto> allLanguagesInRepository;
	private final RestContext context;
	private final Runnable validDataCallback;
	private final Runnable menuItemEditorRefreshCallback;

	private final JLabel lblUseCustomTitle;
	private final OnOffButton oobUseCustomTitle;
	private final JTextField tfTitle;
	private final JLabel lblModel;
	private final ContentChooser modelChooser;
	private RestModel selectedModel;

	public ModelMenuItemSettingsLayout(MenuItemDto menuItemDto, LanguageDto selectedLanguage, Set<LanguageDto> allLanguagesInRepository, ContentSelectorFactory contentSelectorFactory, RestContext context, Runnable validDataCallback, Runnable menuItemEditorRefreshCallback, ExecutorService executorService) {
		this.menuItemDto = menuItemDto;
		// The menu item's settings must be a ModelMenuItemSettingsDto; any other type throws
		// ClassCastException here.
		this.settingsDto = (ModelMenuItemSettingsDto) menuItemDto.getSettings();
		this.selectedLanguage = selectedLanguage;
		this.allLanguagesInRepository = allLanguagesInRepository;
		this.context = context;
		this.validDataCallback = validDataCallback;
		this.menuItemEditorRefreshCallback = menuItemEditorRefreshCallback;

		this.lblUseCustomTitle = new JLabel(BUNDLE.getString("PagesService.editor.UseCustomHeading"));
		this.oobUseCustomTitle = new OnOffButton(menuItemDto.isUseCustomTitle());
		this.tfTitle = new JTextField();
		this.lblModel = new JLabel(BUNDLE.getString("PagesService.editor.menuTypemodel"));
		// The chooser reports a pick only through this::chooseModel and is given the executor for
		// its own work.
		this.modelChooser = new ContentChooser(ContentChooser.ContentType.MODEL, BUNDLE.getString("PagesService.editor.labelSelectModel"), contentSelectorFactory, selectedLanguage, this::chooseModel, context, executorService);

		initComponents();
	}

	@Override
	public void saveData() {
		menuItemDto.setUseCustomTitle(oobUseCustomTitle.isOn());
		// Without a new pick the stored model stays.
		if (selectedModel != null) {
			// UUID and web ID are written together, so both always name the same model.
			settingsDto.setModelUuid(selectedModel.getUUID());
			settingsDto.setModelWebId(selectedModel.getWebId());
		}
		if (oobUseCustomTitle.isOn()) {
			// A custom title replaces only the selected language's title.
			menuItemDto.setTitle(selectedLanguage.getLocale(), tfTitle.getText());
		} else {
			// Looks the model up by the stored UUID, which by now is the new pick if there was
			// one. One title is built per repository language through restModel::getTitle, and the
			// model's prefix is copied as well.
			RestModel restModel = context.model(settingsDto.getModelUuid());
			menuItemDto.setTitles(PublishHelper.createLanguageMap(allLanguagesInRepository, restModel::getTitle));
			menuItemDto.setPrefix(restModel.getPrefix());
		}
	}

	private void initComponents() {
		// With no stored UUID or no context, nothing is shown as selected and context.model is not
		// called.
		RestModel restModel = settingsDto.getModelUuid() == null || context == null ? null : context.model(settingsDto.getModelUuid());
		if (restModel != null) {
			modelChooser.setSelectedText(restModel.getTitle(selectedLanguage.getLocale()));
			// The icon path is built from the model type: a model of type T gives
			// "icon:model/16/T".
			modelChooser.setSelectedIcon(new HiDpiIcon(URLS.createURL(String.format("icon:model/16/%s", restModel.getModelType()))));
			// Signals valid data at once when a stored model exists, so an existing item is valid
			// without a new pick.
			validDataCallback.run();
		}
		if (menuItemDto.isUseCustomTitle()) {
			tfTitle.setText(menuItemDto.getTitle(selectedLanguage.getLocale()));
		} else {
			tfTitle.setText(BUNDLE.getString("PagesService.editor.CustomHeading"));
		}

		oobUseCustomTitle.addPropertyChangeListener((evt) -> {
			tfTitle.setEnabled(oobUseCustomTitle.isOn());
		});

		setLayout(new MigLayout("insets 0", "[grow, fill]"));
		add(lblModel, "wrap");
		add(modelChooser, "growx, wrap");
		add(lblUseCustomTitle, "gaptop 10, split 2, growx");
		add(oobUseCustomTitle, "gaptop 12, wrap");
		add(tfTitle, "width 80%!, growx");
	}

	private void chooseModel(Object object) {
		// The chooser was built for ContentType.MODEL, and the picked object must be a RestModel
		// or this cast throws.
		selectedModel = (RestModel) object;
		// The pick is recorded before the callbacks run, so they already see the new model.
		validDataCallback.run();
		menuItemEditorRefreshCallback.run();
	}
}
