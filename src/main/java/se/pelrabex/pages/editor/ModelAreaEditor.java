package se.pelrabex.pages.editor;

import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.buttons.UIButtonBarContainer;
import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.icons.UILoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.EditorContent;
import se.pelrabex.pages.helpers.SettingsAction;

/**
 * The model area editor of a publishing profile.
 *
 */
public class ModelAreaEditor extends UIDialog {
   private final static ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

   private final Layout publishProfileLayout;
   private final ModelAreaSettingsLayout settingsLayout;
   private final ModelObjectLayout modelObjectLayout;
   private final SettingsAction popupAction;
   private final UILoadIcon loadingIcon = new UILoadIcon();
   private final Icon popupIcon;
   private final OnOffButton oobShowPopup;
   private final RepositoryConfiguration repositoryConfiguration;

   /**
    * Creates a new {@code ModelAreaEditor}.
    *
    * @param parent  the parent UI dialog
    * @param publishProfileLayout  the publish profile layout
    * @param store  the cached store
    * @param queryBuilderFactory  the query builder factory
    * @param selectedLanguage  the selected language of the document
    * @param executor  the executor service
    * @param allLanguagesInRepository  all languages used in repository model
    * @param availableEdgeTypes  all edge types
    * @param modelFieldProviders  model field providers
    * @param vertexFieldProviders  vertex field providers
    * @param content  the editor content
    * @param contentSelectorFactory  the content selector factory
    * @param context  the ReST context
    * @param repositoryConfiguration  the repository configuration
    */
   public ModelAreaEditor(UIDialog parent, Layout publishProfileLayout, CachedStore store,
                          AtomicReference<QueryBuilderFactory> queryBuilderFactory,
                          LanguageDto selectedLanguage, ExecutorService executor,
                          Set<LanguageDto> allLanguagesInRepository, List<EdgeType> availableEdgeTypes,
                          Collection<ModelFieldProvider> modelFieldProviders,
                          Collection<VertexFieldProvider> vertexFieldProviders, EditorContent content,
                          ContentSelectorFactory contentSelectorFactory, RestContext context,
                          RepositoryConfiguration repositoryConfiguration) {
      super(parent, true);
      this.publishProfileLayout = publishProfileLayout;
      this.repositoryConfiguration = repositoryConfiguration;
      // Closing the window disposes the dialog, just like Cancel.
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      setTitle(BUNDLE.getString("PagesService.editor.labelModelArea"));

      var areaContainer = new UIButtonBarContainer(false, true);

      settingsLayout = new ModelAreaSettingsLayout(publishProfileLayout.getModelAreaSettingsDto(),
            store, queryBuilderFactory, selectedLanguage, executor);

      // Create settings page for the object
      modelObjectLayout = new ModelObjectLayout(ModelObjectLayout.LayoutType.OBJECT,
            InfoPanelEditor.PanelLocation.POPUP,parent, store, allLanguagesInRepository, availableEdgeTypes,
            modelFieldProviders, vertexFieldProviders, queryBuilderFactory, content, executor,
            contentSelectorFactory, repositoryConfiguration);
      modelObjectLayout.setRestContext(context);
      modelObjectLayout.setPublishProfileLayout(publishProfileLayout);
      // The object layout starts enabled only if popups are switched on in the stored settings.
      // The listener below keeps it in step with the toggle.
      modelObjectLayout.setEnabled(publishProfileLayout.getModelAreaSettingsDto().isShowPopup());


      // Create show popup UI
      var showPopupPanel = new JPanel();
      final var showPopupLabel = new JLabel(BUNDLE.getString("PagesService.editor.labelShowPopup"));
      oobShowPopup = new OnOffButton(publishProfileLayout.getModelAreaSettingsDto().isShowPopup());
      oobShowPopup.addPropertyChangeListener("on", evt -> modelObjectLayout.setEnabled(oobShowPopup.isOn()));
      showPopupPanel.setLayout(new MigLayout("insets 14, fill", "[][]", "[][grow, fill]"));
      showPopupPanel.add(showPopupLabel);
      showPopupPanel.add(oobShowPopup, "gapbefore push, wrap");
      showPopupPanel.add(modelObjectLayout, "span 2, grow");

      // Load popup icon
      popupIcon = new HiDpiIcon(URLS.createURL("icon:t24/windows.png"));

      // Add layouts to container
      SettingsAction areaAction = new SettingsAction(BUNDLE.getString("PagesService.editor.labelModelArea"),
            settingsLayout, new HiDpiIcon(URLS.createURL("icon:model/24/GENERAL_MODEL")), areaContainer);
      popupAction = new SettingsAction(BUNDLE.getString("PagesService.editor.labelPopup"), showPopupPanel,
            popupIcon, areaContainer);

      // Add tab panels to container
      areaContainer.getButtonBar().addButton(areaAction);
      areaContainer.getButtonBar().addButton(popupAction);
      // The first tab (model area) is selected, and its panel is set as the view, so the two agree
      // when the dialog opens.
      areaContainer.getButtonBar().setSelectedIndex(0);
      areaContainer.setViewComponent(areaAction.getSettingPanel());

      JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);

      JButton applyButton = new JButton(BUNDLE.getString("PagesService.editor.buttonSave"));
      JButton cancelButton = new JButton(BUNDLE.getString("PagesService.editor.buttonCancel"));

      applyButton.addActionListener(e -> save());
      cancelButton.addActionListener(e -> dispose());

      // These calls must come after popupAction is assigned at line 120, because showLoadingUntil
      // reads that field.
      showLoadingUntil(CompletableFuture.allOf(modelObjectLayout.setSelectedLanguage(selectedLanguage),
            modelObjectLayout.setContainerDtos(publishProfileLayout.getModelAreaSettingsDto().getPopupSettings())));

      // The dialog is at least 480 wide. The "0!" gap keeps the separator right under the tab
      // container.
      setLayout(new MigLayout(
            "width 480::, fill, insets 0 0 10 0",
            "[grow]",
            "[grow]0![][]"));

      add(areaContainer, "grow, wrap");
      add(separator, "growx, wrap");
      add(applyButton, "split 2, gapbefore push");
      add(cancelButton, "gapafter 10");
      // Pressing Enter in the dialog triggers save.
      getRootPane().setDefaultButton(applyButton);
      pack();
      // The focus request is queued as a later event so it runs after the constructor and pack
      // have returned.
      SwingUtilities.invokeLater(applyButton::grabFocus);
   }

   /**
    * Writes the edits back into the shared model area settings of the profile layout and then
    * closes. Cancel and closing the window dispose without writing, so the edits are dropped.
    */
   private void save() {
      // Save settings and close
      settingsLayout.save();
      // The toggle state is stored only here, on save. Flipping the toggle alone changes just the
      // enabled state of the object layout.
      publishProfileLayout.getModelAreaSettingsDto().setShowPopup(oobShowPopup.isOn());
      publishProfileLayout.getModelAreaSettingsDto().setPopupSettings(modelObjectLayout.getContainerDtos());
      dispose();
   }

   /**
    * Shows a loading state on the popup tab while the future runs. A future that already finished
    * successfully skips the loading state and only resets the enabled state. Each call tracks its
    * own future.
    */
   private void showLoadingUntil(CompletableFuture<Void> showLoadIndicatorUntil) {
      // An already finished future takes the enabled state from the stored show-popup setting;
      // after loading it follows the current toggle position.
      if (showLoadIndicatorUntil.isDone() && !showLoadIndicatorUntil.isCompletedExceptionally()) {
         modelObjectLayout.setEnabled(publishProfileLayout.getModelAreaSettingsDto().isShowPopup());
      } else {
         popupAction.setEnabled(false);
         popupAction.setIcon(loadingIcon);
         modelObjectLayout.setEnabled(false);
         // A failure leaves the popup tab disabled with the loading icon still shown.
         showLoadIndicatorUntil.whenCompleteAsync((aVoid, throwable) -> {
            if (throwable != null) {
               // We failed to load info panel
               SwingUtilities.invokeLater(() -> {
                  throw new RuntimeException("Failed to load info panel", throwable);
               });
            } else {
               popupAction.setEnabled(true);
               popupAction.setIcon(popupIcon);
               modelObjectLayout.setEnabled(oobShowPopup.isOn());
            }
         }, SwingUtilities::invokeLater);
      }
   }
}
