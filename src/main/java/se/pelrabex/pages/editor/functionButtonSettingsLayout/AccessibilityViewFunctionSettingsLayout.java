/*
 * Edits an accessibility-view settings DTO through two parts: a per-model-type choice of which
 * symbol (object) types to include, and two field layouts, one for model fields and one for object
 * fields, shown one at a time by two toggle buttons. The constructor turns the DTO's ID-keyed
 * filter into a map keyed by type objects. The combo box, the summary label, the popup checkboxes
 * and the combo renderer all read or change that one shared map. saveData writes the field lists
 * back and converts the map back to IDs, so it can only run after initComponents has created both
 * TabLayouts.
 */
package se.pelrabex.pages.editor.functionButtonSettingsLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ButtonUI;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.pages.dto.layout.Availability;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.TabDto;
import se.pelrabex.pages.dto.layout.functionButtonSettings.AccessibilityViewSettingsDto;
import se.pelrabex.pages.editor.InfoPanelEditor;
import se.pelrabex.pages.editor.ModelObjectLayout;
import se.pelrabex.pages.editor.SavableDtoLayout;
import se.pelrabex.pages.editor.TabLayout;
import se.pelrabex.pages.editor.widgets.ToggleButtonUI;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.EditorContent;
import se.pelrabex.pages.helpers.UIHelper;

public class AccessibilityViewFunctionSettingsLayout extends JPanel implements SavableDtoLayout {
	
	/**
	 * Shared by all instances; getString throws MissingResourceException if one of the keys used
	 * below is absent from the bundle.
	 */
	private final static ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

	private final JComboBox<ModelType> cbModelTypes = new JComboBox<>();

	private final JPanel pnlObjectTypesSelector = new JPanel();
	
	/**
	 * Text longer than 30 characters is cut to its first 30 plus "...", and the full text moves to
	 * the tooltip. For example, a 45-character summary shows 33 characters and the tooltip holds
	 * all 45; shorter text clears any earlier tooltip.
	 */
	private final JLabel lblObjectTypes = new JLabel() {
		@Override
		public void setText(final String text) {
			if (text.length() > 30) {
				super.setText(text.substring(0, 30) + "...");
				setToolTipText(text);
			} else {
				super.setText(text);
				setToolTipText(null);
			}
		}
	};
	private final JButton btnObjectTypes = UIHelper.getIconButton("icon:o16/navigate_down.png", null);

	private final JPanel pnlModelObjectLayout = new JPanel();
	
	private final JLabel lblObjectTypesTitle = new JLabel();

	private final JToggleButton tbtnModel = new JToggleButton();

	private final JToggleButton tbtnObject = new JToggleButton();

	private final JPanel pnlLayoutContainer = new JPanel();

	/**
	 * Assigned in initComponents rather than the constructor; saveData and the toggle handlers
	 * depend on both layouts being set.
	 */
	private TabLayout modelLayout;

	private TabLayout objectLayout;

	private final AccessibilityViewSettingsDto accessibilityViewSettingsDto;

	private final LanguageDto selectedLanguage;
	
	private final UIDialog parent;
	private final CachedStore store;
	private final Set<LanguageDto> allLanguagesInRepository;
	private final List<EdgeType> availableEdgeTypes;
	private final Collection<ModelFieldProvider> modelFieldProviders;
	private final Collection<VertexFieldProvider> vertexFieldProviders;
	private final EditorContent content;
	private final ExecutorService executor;
	private final ContentSelectorFactory contentSelectorFactory;
	private final RestContext context;
	private final RepositoryConfiguration repositoryConfiguration;
	private final List<ModelType> modelTypes;
	/**
	 * Holds the object-type filter per model type. A missing key means every object type is
	 * included ("All"). Entries are only added together with at least one symbol type, and the
	 * checkbox listener removes a key once its set becomes empty.
	 */
	private final Map<ModelType, Set<SymbolType>> modelTypeObjectTypeFilter = new HashMap<>();

	public AccessibilityViewFunctionSettingsLayout(AccessibilityViewSettingsDto accessibilityViewSettingsDto,
												   LanguageDto selectedLanguage,
												   UIDialog parent,
												   CachedStore store,
												   Set<LanguageDto> allLanguagesInRepository,
												   List<EdgeType> availableEdgeTypes,
												   Collection<ModelFieldProvider> modelFieldProviders,
												   Collection<VertexFieldProvider> vertexFieldProviders,
												   EditorContent content,
												   ExecutorService executor,
												   ContentSelectorFactory contentSelectorFactory,
												   RestContext context, RepositoryConfiguration repositoryConfiguration, Collection<ModelType> modelTypes) {
		this.accessibilityViewSettingsDto = accessibilityViewSettingsDto;
		this.selectedLanguage = selectedLanguage;
		this.parent = parent;
		this.store = store;
		this.allLanguagesInRepository = allLanguagesInRepository;
		this.availableEdgeTypes = availableEdgeTypes;
		this.modelFieldProviders = modelFieldProviders;
		this.vertexFieldProviders = vertexFieldProviders;
		this.content = content;
		this.executor = executor;
		this.contentSelectorFactory = contentSelectorFactory;
		this.context = context;
		this.repositoryConfiguration = repositoryConfiguration;
		// The combo box is filled from this new list, not from the caller's collection.
		this.modelTypes = new ArrayList<>(modelTypes);
		
		// Keeps only the IDs that match a known model type and a symbol type of its family.
		// Example: DTO filter {"M1": {"S1","S9"}}, where M1's family has S1 and S2, gives {M1:
		// {S1}}. If no ID in a set matches, no entry is created, so that model type counts as
		// unfiltered.
		modelTypes.stream()
				.filter(modelType -> accessibilityViewSettingsDto.getModelObjectFilter().containsKey(modelType.getID()))
				.forEach(modelType -> modelType.getFamily().getSymbolTypes().stream()
				.filter(symbolType -> accessibilityViewSettingsDto.getModelObjectFilter()
										.get(modelType.getID()).contains(symbolType.getID()))
				.forEach(symbolType -> modelTypeObjectTypeFilter.computeIfAbsent(modelType, key -> new HashSet<>()).add(symbolType)));

		// Runs last because the component setup reads every field assigned above.
		initComponents();
	}

	@Override
	public void saveData() {
		// Each TabDto was created around the DTO's original field lists, so the layouts' current
		// field lists are written back here.
		accessibilityViewSettingsDto.setModelFields(modelLayout.getTabDto().getFields());
		accessibilityViewSettingsDto.setObjectFields(objectLayout.getTabDto().getFields());

		// Replaces the DTO's filter completely. Model types without an entry are left out, so they
		// load back as "All". If two model types share an ID, their symbol IDs are merged under
		// that key by addAll.
		Map<String, Set<String>> modelObjectFilter = new HashMap<>();
		for (ModelType modelType : modelTypeObjectTypeFilter.keySet()) {
			modelObjectFilter.computeIfAbsent(modelType.getID(), key -> new HashSet<>())
					.addAll(modelTypeObjectTypeFilter.get(modelType).stream()
							.map(Type::getID)
							.collect(Collectors.toSet()));
		}
		accessibilityViewSettingsDto.setModelObjectFilter(modelObjectFilter);
	}

	private void initComponents() {

		// Items are sorted by their name in the component's default locale, so the list order can
		// differ between locales.
		cbModelTypes.setRenderer(new ModelTypeCellRenderer());
		modelTypes
				.stream()
				.sorted(Comparator.comparing(modelType -> modelType.getName(getDefaultLocale())))
				.forEach(cbModelTypes::addItem);
		// Refreshes the title and the summary whenever the selection changes. Both labels describe
		// only the model type currently selected.
		cbModelTypes.addActionListener(e -> {
			if (cbModelTypes.getSelectedItem() != null && cbModelTypes.getSelectedItem() instanceof ModelType) {
				updateObjectTypeTitleLabel();
				updateObjectTypesLabel();
			}
		});

		// The label, the arrow button and the bordered panel around them all open the same popup.
		lblObjectTypes.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				selectObjectTypes();
			}
		});
		btnObjectTypes.addActionListener(e -> selectObjectTypes());

		pnlObjectTypesSelector.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				selectObjectTypes();
			}
		});
		pnlObjectTypesSelector.setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));
		pnlObjectTypesSelector.setLayout(new MigLayout("insets 1 n 1 n, fill"));
		pnlObjectTypesSelector.add(lblObjectTypes, "grow");
		pnlObjectTypesSelector.add(btnObjectTypes, "right");

		// Both toggle buttons get the same custom ButtonUI, created without a component argument.
		tbtnModel.setUI((ButtonUI) ToggleButtonUI.createUI(null));
		tbtnObject.setUI((ButtonUI) ToggleButtonUI.createUI(null));
		
		// Each TabLayout edits a TabDto, so the DTO's two field lists are wrapped in separate
		// TabDtos here.
		final TabDto tabDtoForModelFields = new TabDto();
		final TabDto tabDtoForObjectFields = new TabDto();
		tabDtoForModelFields.setFields(accessibilityViewSettingsDto.getModelFields());
		tabDtoForObjectFields.setFields(accessibilityViewSettingsDto.getObjectFields());

		tbtnModel.setText(BUNDLE.getString("PagesService.editor.buttonModel"));
		tbtnModel.addActionListener(this::tbtnModelActionPerformed);
		tbtnObject.setText(BUNDLE.getString("PagesService.editor.buttonObject"));
		tbtnObject.addActionListener(this::tbtnObjectActionPerformed);

		// The last lambda limits the offered field types to those available for
		// ACCESSIBILITY_MODEL. The object layout below uses ACCESSIBILITY_OBJECT.
		this.modelLayout = new TabLayout(tabDtoForModelFields, this.selectedLanguage, ModelObjectLayout.LayoutType.MODEL, InfoPanelEditor.PanelLocation.LEFT, parent, store,
				allLanguagesInRepository, availableEdgeTypes, modelFieldProviders, vertexFieldProviders, content, executor, contentSelectorFactory, context, fieldType -> fieldType.availability.contains(Availability.ACCESSIBILITY_MODEL), repositoryConfiguration);

		// load() returns a future, and the model toggle button shows a loading state until that
		// future completes.
		showModelLoadingUntil(modelLayout.load());

		this.objectLayout = new TabLayout(tabDtoForObjectFields, this.selectedLanguage, ModelObjectLayout.LayoutType.OBJECT, InfoPanelEditor.PanelLocation.LEFT, parent, store,
				allLanguagesInRepository, availableEdgeTypes, modelFieldProviders, vertexFieldProviders, content, executor, contentSelectorFactory, context, fieldType -> fieldType.availability.contains(Availability.ACCESSIBILITY_OBJECT), repositoryConfiguration);

		showObjectLoadingUntil(objectLayout.load());

		pnlModelObjectLayout.setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));
		pnlLayoutContainer.setLayout(new MigLayout("insets 0, fill"));

		pnlModelObjectLayout.setLayout(new MigLayout("insets 0, fill", "", "[][][grow]"));
		pnlModelObjectLayout.add(tbtnModel, "gaptop 7, gapbefore 7, split 3, growx");
		pnlModelObjectLayout.add(tbtnObject, "gaptop 7, gapbefore 0, growx, gapafter 7, wrap");
		pnlModelObjectLayout.add(new JSeparator(), "growx, wrap");
		pnlModelObjectLayout.add(pnlLayoutContainer, "top, grow");

		// The model layout is shown first. setSelected fires no ActionEvent, so the deferred call
		// below only marks the button as selected and does not swap the container.
		pnlLayoutContainer.add(modelLayout, "grow");
		SwingUtilities.invokeLater(() -> tbtnModel.setSelected(true));

		setLayout(new MigLayout("insets 0, fill", "", "[][][][][grow]"));

		add(new JLabel(BUNDLE.getString("PagesService.editor.labelModelType")), "wrap");
		add(cbModelTypes, "gapbefore 14, growx, wrap");
		add(lblObjectTypesTitle, "wrap");
		add(pnlObjectTypesSelector, "gapbefore 14, growx, wrap");
		add(pnlModelObjectLayout, "top, grow");
		// A JComboBox selects its first added item, so these calls fill both labels for that item.
		// With no model types nothing is selected and the labels stay empty.
		updateObjectTypeTitleLabel();
		updateObjectTypesLabel();
	}

	/**
	 * The two buttons are not in a ButtonGroup, so each handler clears the other button itself.
	 * Adding a component that is already a child moves it rather than duplicating it. revalidate
	 * is needed for MigLayout to lay out the new child.
	 */
	private void tbtnModelActionPerformed(ActionEvent e) {

		tbtnObject.setSelected(false);
		pnlLayoutContainer.remove(objectLayout);
		pnlLayoutContainer.add(modelLayout, "grow");
		revalidate();
		repaint();
	}

	private void tbtnObjectActionPerformed(ActionEvent e) {

		tbtnModel.setSelected(false);
		pnlLayoutContainer.remove(modelLayout);
		pnlLayoutContainer.add(objectLayout, "grow");
		revalidate();
		repaint();
	}

	private void showModelLoadingUntil(CompletableFuture<Void> f) {
		UIHelper.showLoadingUntil(f, tbtnModel);
	}

	private void showObjectLoadingUntil(CompletableFuture<Void> f) {
		UIHelper.showLoadingUntil(f, tbtnObject);
	}

	/**
	 * Builds a new undecorated dialog on every call and places it just below the selector, like a
	 * drop-down. APPLICATION_EXCLUDE keeps it usable while an application-modal dialog is open.
	 */
	private void selectObjectTypes() {
		if (cbModelTypes.getSelectedItem() != null && cbModelTypes.getSelectedItem() instanceof final ModelType modelType) {
			
			final JDialog popup = new JDialog(getActiveWindow());
			popup.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
			popup.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			popup.setUndecorated(true);
			popup.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
			popup.getRootPane().setBackground(new Color(0, 0, 0, 0));
			popup.addWindowFocusListener(new WindowFocusListener() {
				@Override
				public void windowGainedFocus(WindowEvent e) {
				}

				@Override
				public void windowLostFocus(WindowEvent e) {
					// The popup acts like a drop-down and is disposed as soon as it loses focus. A new
					// dialog is built on every call.
					SwingUtilities.invokeLater(popup::dispose);
				}
			});

			JPanel pnlList = new JPanel();
			pnlList.setLayout(new MigLayout("gap 5 5"));

			// Each row is built by getSymbolComponent, which reads the combo selection to set its
			// initial checkbox state.
			final List<JPanel> symbolComponents = modelType.getFamily().getSymbolTypes().stream()
					.sorted(Comparator.comparing(symbolType -> symbolType.getName(getDefaultLocale())))
					.map(this::getSymbolComponent)
					.toList();

			// Symbols are laid out in columns of 15 rows each
			for (int i = 0; i < symbolComponents.size(); i++) {
				// MigLayout "cell column row": the 17th symbol (i = 16) goes to column 1, row 1,
				// and i = 15 starts column 1.
				pnlList.add(symbolComponents.get(i), "cell " + (i / 15) + " " + (i % 15));
			}

			popup.getContentPane().setLayout(new MigLayout("insets 0, fill"));
			popup.getContentPane().add(pnlList);
			((JPanel) popup.getContentPane()).setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_WINDOW_BORDER));
			// (0, height) is the selector's bottom-left corner. It is converted to screen
			// coordinates because the dialog is a separate window.
			final Point location = new Point(0, pnlObjectTypesSelector.getHeight());
			SwingUtilities.convertPointToScreen(location, pnlObjectTypesSelector);
			popup.setLocation(location);
			// pack sizes the dialog to its symbol grid before it is shown.
			popup.pack();
			popup.setVisible(true);
		}
	}

	/**
	 * With no filter entry the label reads "All". Otherwise the names of the selected symbol types
	 * are sorted and joined with commas, for example "Object types : Actor,Task". Long results are
	 * shortened by the label's setText override.
	 */
	private void updateObjectTypesLabel() {
		if (cbModelTypes.getSelectedItem() != null && cbModelTypes.getSelectedItem() instanceof final ModelType modelType) {
			if (!modelTypeObjectTypeFilter.containsKey(modelType)) {
				lblObjectTypes.setText("Object types: All");
			} else {
				lblObjectTypes.setText("Object types : " + modelTypeObjectTypeFilter.get(modelType).stream()
						.map(symbolType -> symbolType.getName(getDefaultLocale()))
						.sorted()
						.collect(Collectors.joining(",")));
			}
		}
	}

	private void updateObjectTypeTitleLabel() {
		if (cbModelTypes.getSelectedItem() != null && cbModelTypes.getSelectedItem() instanceof final ModelType modelType) {
			lblObjectTypesTitle.setText(BUNDLE.getString("PagesService.editor.labelSelectObjectsFor")
					+ " " + modelType.getName(getDefaultLocale()) + ":");
		}
	}

	/**
	 * Builds one icon-and-checkbox row. The checkbox starts checked only if this symbol type is in
	 * the filter set for the current model type.
	 */
	private JPanel getSymbolComponent(final SymbolType symbolType) {
		final JPanel pnlSymbol = new JPanel();
		final JLabel lblSymbol = new JLabel();
		final JCheckBox checkBox = new JCheckBox(symbolType.getName(getDefaultLocale()));

		// The icon URL is built from the symbol type's ID at size 24.
		lblSymbol.setIcon(new HiDpiIcon(URLS.createURL("type-icon:symbol/24/" + symbolType.getID())));

		if (cbModelTypes.getSelectedItem() != null
				&& cbModelTypes.getSelectedItem() instanceof final ModelType modelType
				&& modelTypeObjectTypeFilter.containsKey(modelType)
				&& modelTypeObjectTypeFilter.get(modelType).contains(symbolType)) {
			checkBox.setSelected(true);
		}

		// Changes the shared filter for whichever model type is selected when the event fires.
		// Unchecking the last symbol removes the key, which returns the summary to "All" and drops
		// the bold style in the combo renderer.
		checkBox.addChangeListener(e -> {
			if (cbModelTypes.getSelectedItem() != null) {
				final Object selectedItem = cbModelTypes.getSelectedItem();
				if (selectedItem instanceof final ModelType modelType) {
					final Set<SymbolType> symbolTypes = modelTypeObjectTypeFilter.computeIfAbsent(modelType, key -> new HashSet<>());
					if (checkBox.isSelected()) {
						symbolTypes.add(symbolType);
					} else {
						symbolTypes.remove(symbolType);
						if (symbolTypes.isEmpty()) {
							modelTypeObjectTypeFilter.remove(modelType);
						}
					}
					updateObjectTypesLabel();
				}
			}
		});

		checkBox.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				System.out.println("clicked");
			}
		});

		// The left inset of 5 separates the row from the popup border.
		pnlSymbol.setLayout(new MigLayout("insets 0 5 0 0"));
		pnlSymbol.add(lblSymbol);
		pnlSymbol.add(checkBox);

		return pnlSymbol;
	}

	/**
	 * Returns the active window. If none is active it returns the first window, and if no window
	 * exists it returns null, which makes the popup ownerless.
	 */
	private Window getActiveWindow() {
		for (final Window w : Window.getWindows()) {
			if (w.isActive()) {
				return w;
			}
		}
		return Window.getWindows().length == 0 ? null : Window.getWindows()[0];
	}
	
	/**
	 * Builds a new label for each model-type cell with an icon taken from the type ID, and shows
	 * model types that have a filter entry in bold.
	 */
	private class ModelTypeCellRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
			if(value instanceof final ModelType modelType) {
				final JLabel label = new JLabel(modelType.getName(getDefaultLocale()));
				label.setIcon(new HiDpiIcon(URLS.createURL("type-icon:model/24/" + modelType.getID())));
				if(modelTypeObjectTypeFilter.containsKey(modelType)) {
					label.setFont(label.getFont().deriveFont(Font.BOLD));
				}
				return label;
			}
			return null;
		}
	}
}
