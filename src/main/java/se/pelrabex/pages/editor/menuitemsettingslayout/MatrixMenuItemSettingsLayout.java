/*
 * Builds a settings panel whose matrix editor arrives later through a callback. The constructor
 * shows a placeholder; setEditor later swaps in the editor's component, subscribes to its property
 * events and asks the owner to refresh. saveData copies into the menu item DTO the title switch,
 * the editor's selected matrix key if any, and either the typed title or the matrix's own titles.
 * removeEditorListener detaches the panel from the editor's events.
 */
package se.pelrabex.pages.editor.menuitemsettingslayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.publish.MenuEditor;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.MenuItemDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.MatrixMenuItemSettingsDto;
import se.pelrabex.pages.editor.SavableDtoLayout;
import se.pelrabex.pages.helpers.MenuProviderFacade;

/**
 * Settings panel for a matrix menu item: the matrix provider's menu editor, loaded through
 * MenuProviderFacade, and the title. Build it with newInstance, which also starts loading the
 * editor.
 */
public class MatrixMenuItemSettingsLayout extends JPanel implements SavableDtoLayout {

	private final static ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

	private final MatrixMenuItemSettingsDto settingsDto;
	private final MenuItemDto menuItemDto;
	private final LanguageDto selectedLanguage;
	private final Set<LanguageDto> allLanguagesInRepository;
	private final MenuProviderFacade matrixMenuProvider;
	private final Runnable menuItemEditorRefreshCallback;

	private final JLabel lblUseCustomTitle;
	private final OnOffButton oobUseCustomTitle;
	private final JTextField tfTitle;
	private final JLabel lblWarning;
	/**
	 * Empty until loadEditor hands an editor to setEditor.
	 */
	private final AtomicReference<MenuEditor> matrixEditor = new AtomicReference<>();
	private final JPanel editorContainer = new JPanel();
	/**
	 * The listener is kept in a field so that removePropertyListener gets the very object
	 * addPropertyListener registered. A new method reference written at each call would be a
	 * different object.
	 */
	private final PropertyChangeListener editorListener = this::editorPropertyChanged;

	public static MatrixMenuItemSettingsLayout newInstance(MenuItemDto menuItemDto, LanguageDto selectedLanguage, Set<LanguageDto> allLanguagesInRepository, MenuProviderFacade matrixMenuProvider, Runnable menuItemEditorRefreshCallback) {
		MatrixMenuItemSettingsLayout layout = new MatrixMenuItemSettingsLayout(menuItemDto, selectedLanguage, allLanguagesInRepository, matrixMenuProvider, menuItemEditorRefreshCallback);
		// Called after the constructor has finished, so the callbacks find settingsDto and all
		// components ready. The editor may arrive after newInstance returns; until then saveData
		// keeps the stored key.
		matrixMenuProvider.loadEditor(layout::setEditor, layout.settingsDto.getMatrixKey(), layout::setOKButtonEnabled);
		return layout;
	}

	private MatrixMenuItemSettingsLayout(MenuItemDto menuItemDto, LanguageDto selectedLanguage, Set<LanguageDto> allLanguagesInRepository, MenuProviderFacade matrixMenuProvider, Runnable menuItemEditorRefreshCallback) {
		this.menuItemDto = menuItemDto;
		// The menu item's settings must be a MatrixMenuItemSettingsDto; any other settings type
		// throws ClassCastException here.
		this.settingsDto = (MatrixMenuItemSettingsDto) menuItemDto.getSettings();
		this.selectedLanguage = selectedLanguage;
		this.allLanguagesInRepository = allLanguagesInRepository;
		this.matrixMenuProvider = matrixMenuProvider;
		this.menuItemEditorRefreshCallback = menuItemEditorRefreshCallback;

		this.lblUseCustomTitle = new JLabel(BUNDLE.getString("PagesService.editor.UseCustomHeading"));
		this.oobUseCustomTitle = new OnOffButton(menuItemDto.isUseCustomTitle());
		this.tfTitle = new JTextField();
		this.lblWarning = new JLabel(BUNDLE.getString("PagesService.editor.warningPublishPerformance"),
				new HiDpiIcon(URLS.createURL("icon:t16/sign_warning.png")), JLabel.LEADING);
		// Stays hidden until the editor sends a property event whose value is true.
		lblWarning.setVisible(false);

		initComponents();
	}

	@Override
	public void saveData() {
		menuItemDto.setUseCustomTitle(oobUseCustomTitle.isOn());
		// With no editor or no selected key the stored matrix key is kept.
		MenuProvider.MenuKey key = matrixEditor.get() == null ? null : matrixEditor.get().getSelectedKey();
		if (key != null) {
			settingsDto.setMatrixKey(matrixMenuProvider.serializeMenuKey(key));
		}
		if (oobUseCustomTitle.isOn()) {
			// A custom title replaces only the selected language's title; the other languages keep
			// theirs.
			menuItemDto.setTitle(selectedLanguage.getLocale(), tfTitle.getText());
		} else {
			// Otherwise each repository language gets the matrix's title in that language. If the
			// stored key resolves to no menu item, the titles are left unchanged.
			matrixMenuProvider.getMenuItemBySerializedKey(settingsDto.getMatrixKey()).ifPresent(matrix ->
					allLanguagesInRepository.forEach(language ->
							menuItemDto.setTitle(language.getLocale(), matrix.getTitle(language.toMTLanguage()))));
		}
	}

	private void initComponents() {
		if (menuItemDto.isUseCustomTitle()) {
			tfTitle.setText(menuItemDto.getTitle(selectedLanguage.getLocale()));
		} else {
			// Without a custom title, the field shows the bundle's prompt text instead of a stored
			// title.
			tfTitle.setText(BUNDLE.getString("PagesService.editor.CustomHeading"));
		}

		// Each property change on the switch sets the field's enabled state to match the switch.
		oobUseCustomTitle.addPropertyChangeListener((evt) -> {
			tfTitle.setEnabled(oobUseCustomTitle.isOn());
		});

		editorContainer.setLayout(new BorderLayout());
		// Placeholder shown until setEditor replaces it.
		editorContainer.add(new JLabel("..."), BorderLayout.CENTER);
		setLayout(new MigLayout("insets 0", "[grow, fill]"));
		// The editor area is at least 350 by 150 pixels and grows with the panel's width.
		add(editorContainer, "width 350::, height 150::, growx, wrap");
		// hidemode 3 makes the hidden warning take no space, so the rows below close up.
		add(lblWarning, "hidemode 3, wrap");
		add(lblUseCustomTitle, "gaptop 10, split 2, growx");
		add(oobUseCustomTitle, "gaptop 12, wrap");
		add(tfTitle, "width 80%!, growx");
	}

	private void setOKButtonEnabled(boolean enabled) {
	}

	private void setEditor(MenuEditor editor) {
		matrixEditor.set(editor);
		editor.addPropertyListener(editorListener);
		// Removes the "..." placeholder, or a previously set editor, before the new component is
		// added.
		editorContainer.removeAll();
		JComponent ed = editor.getEditorComponent();
		// The preferred size is below the container's 350 by 150 minimum, so the component is
		// stretched to fill the centre.
		ed.setPreferredSize(new Dimension(100, 110));
		editorContainer.add(ed, BorderLayout.CENTER);
		// Tells the owner that the panel's content has changed.
		menuItemEditorRefreshCallback.run();
	}

	/**
	 * The event's new value is the warning's visibility.
	 */
	private void editorPropertyChanged(PropertyChangeEvent event) {
		// The value is unboxed, so an event whose new value is null or not a Boolean throws here.
		lblWarning.setVisible((Boolean) event.getNewValue());
		menuItemEditorRefreshCallback.run();
	}

	public void removeEditorListener() {
		// No editor has arrived yet, so there is nothing to detach.
		if (matrixEditor.get() != null) {
			matrixEditor.get().removePropertyListener(editorListener);
		}
	}
}
