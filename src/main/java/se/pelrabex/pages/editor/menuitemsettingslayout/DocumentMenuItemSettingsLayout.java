/*
 * Builds the Swing panel that edits a document-type menu item: a document chooser, plus a
 * custom-title switch and text field, read from and written back to the shared MenuItemDto and its
 * DocumentMenuItemSettingsDto. The constructor stores its collaborators, creates the widgets and
 * calls initComponents, which fills them from the DTOs and lays them out. Picking a document goes
 * through chooseDocument, which only records the choice and fires the two callbacks. Nothing
 * reaches the DTOs until saveData stores the document ID and either the typed title or the titles
 * and prefix of the stored document.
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
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.MenuItemDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.DocumentMenuItemSettingsDto;
import se.pelrabex.pages.editor.SavableDtoLayout;
import se.pelrabex.pages.editor.widgets.ContentChooser;
import se.pelrabex.pages.helpers.PublishHelper;

public class DocumentMenuItemSettingsLayout extends JPanel implements SavableDtoLayout {

	private final static ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

	private final DocumentMenuItemSettingsDto settingsDto;
	private final MenuItemDto menuItemDto;
	private final LanguageDto selectedLanguage;
	private final Set<LanguageDto> allLanguagesInRepository;
	private final RestContext context;
	private final Runnable validDataCallback;
	private final Runnable menuItemEditorRefreshCallback;

	private final JLabel lblUseCustomTitle;
	private final OnOffButton oobUseCustomTitle;
	private final JTextField tfTitle;
	private final JLabel lblDocument;
	private final ContentChooser documentChooser;
	/**
	 * Document picked in the chooser since the panel opened. It stays null until chooseDocument
	 * runs, and while null, saveData keeps the document ID already held in the settings.
	 */
	private RestDocument selectedDocument;

	public DocumentMenuItemSettingsLayout(MenuItemDto menuItemDto, LanguageDto selectedLanguage, Set<LanguageDto> allLanguagesInRepository, ContentSelectorFactory contentSelectorFactory, RestContext context, Runnable validDataCallback, Runnable menuItemEditorRefreshCallback, ExecutorService executorService) {

		this.menuItemDto = menuItemDto;
		// The cast assumes the menu item carries document settings; any other settings type throws
		// ClassCastException here.
		this.settingsDto = (DocumentMenuItemSettingsDto) menuItemDto.getSettings();
		this.selectedLanguage = selectedLanguage;
		this.context = context;
		this.validDataCallback = validDataCallback;
		this.menuItemEditorRefreshCallback = menuItemEditorRefreshCallback;
		this.allLanguagesInRepository = allLanguagesInRepository;

		this.lblUseCustomTitle = new JLabel(BUNDLE.getString("PagesService.editor.UseCustomHeading"));
		this.oobUseCustomTitle = new OnOffButton(menuItemDto.isUseCustomTitle());
		this.tfTitle = new JTextField();
		this.lblDocument = new JLabel(BUNDLE.getString("PagesService.editor.labelDocument"));
		// The chooser hands the picked item to chooseDocument, which is why that method takes a
		// plain Object and casts it.
		this.documentChooser = new ContentChooser(ContentChooser.ContentType.DOCUMENT, BUNDLE.getString("PagesService.editor.labelSelectDocument"), contentSelectorFactory, selectedLanguage, this::chooseDocument, context, executorService);

		// initComponents reads every field assigned above, so this call must stay last.
		initComponents();
	}

	@Override
	public void saveData() {
		menuItemDto.setUseCustomTitle(oobUseCustomTitle.isOn());
		if (selectedDocument != null) {
			settingsDto.setDocumentID(selectedDocument.getID());
		}
		// A custom title overwrites only the selected locale's title; titles in other locales keep
		// their values.
		if (oobUseCustomTitle.isOn()) {
			menuItemDto.setTitle(selectedLanguage.getLocale(), tfTitle.getText());
		} else {
			// This lookup uses the ID stored just above, not selectedDocument, so it also works
			// when nothing new was picked. Titles for every repository language and the prefix are
			// then copied from that document.
			RestDocument restDocument = context.document(settingsDto.toDocumentID());
			menuItemDto.setTitles(PublishHelper.createLanguageMap(allLanguagesInRepository, restDocument::getTitle));
			menuItemDto.setPrefix(restDocument.getPrefix());
		}
	}

	private void initComponents() {
		// An existing document ID shows that document's title in the current locale and its icon.
		// It also reports valid data at once, since the item already has a target.
		if (settingsDto.toDocumentID() != null) {
			RestDocument restDocument = context.document(settingsDto.toDocumentID());
			documentChooser.setSelectedText(restDocument.getTitle(selectedLanguage.getLocale()));
			documentChooser.setSelectedIcon(new HiDpiIcon(URLS.createURL(restDocument.getIcon())));
			validDataCallback.run();
		} else {
			// Without an ID, the chooser shows the select-document prompt with no icon, and
			// validDataCallback waits until chooseDocument runs.
			documentChooser.setSelectedText(BUNDLE.getString("PagesService.editor.labelSelectDocument"));
			documentChooser.setSelectedIcon(null);
		}
		if (menuItemDto.isUseCustomTitle()) {
			tfTitle.setText(menuItemDto.getTitle(selectedLanguage.getLocale()));
		} else {
			tfTitle.setText(BUNDLE.getString("PagesService.editor.CustomHeading"));
		}

		// Every property change on the switch re-syncs the text field's enabled state with the
		// switch.
		oobUseCustomTitle.addPropertyChangeListener((evt) -> {
			tfTitle.setEnabled(oobUseCustomTitle.isOn());
		});

		// One filling column: the document label and chooser each take a row, then the
		// custom-title label and switch share a row, then the title field is fixed at 80% width.
		setLayout(new MigLayout("insets 0", "[grow, fill]"));
		add(lblDocument, "wrap");
		add(documentChooser, "growx, wrap");
		add(lblUseCustomTitle, "gaptop 10, split 2, growx");
		add(oobUseCustomTitle, "gaptop 12, wrap");
		add(tfTitle, "width 80%!, growx");
	}

	/**
	 * Only records the pick and notifies the editor; the DTOs change later, in saveData.
	 */
	private void chooseDocument(Object object) {
		selectedDocument = (RestDocument) object;
		validDataCallback.run();
		menuItemEditorRefreshCallback.run();
	}


}
