/*
 * Builds the editor's top toolbar. It holds a language combo box, an Edit/Interactive toggle pair,
 * Desktop/Mobile toggles that are shown only in interactive mode, and a help label. User choices
 * go out through the callbacks given to the constructor, so the panel itself keeps only widget
 * state, the language list and the last selected language. The constructor stores the callbacks
 * and creates the widgets, then initComponents attaches listeners and lays everything out. Both
 * toggle pairs act like radio groups: their handlers re-select the clicked button, so one button
 * of each pair stays selected.
 */
package se.pelrabex.pages.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.plaf.ButtonUI;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.editor.widgets.ToggleButtonUI;
import se.pelrabex.pages.helpers.UIHelper;

public class TopBar extends JPanel {

   /**
    * Translation bundle shared by every label and tooltip in the bar; a missing key makes
    * getString throw MissingResourceException.
    */
   private static final ResourceBundle BUNDLE =
            ResourceBundle.getBundle("/resources/UITranslations");

   private final JComboBox<LanguageDto> cbLanguage;
   private final JToggleButton tbDesktop;
   private final JToggleButton tbMobile;
   private final JToggleButton tbtnEditButton;
   private final JToggleButton tbtnViewButton;
   private final JLabel lblHelp;


   private final JPanel pnlViewControl;
   private final JPanel pnlLanguage;

   /**
    * Language list in insertion order, mirrored into the combo box; null entries are filtered out
    * wherever it is filled.
    */
   private final List<LanguageDto> languages = new ArrayList<>();

   /**
    * Wraps the caller's BiConsumer so that each selection also passes this TopBar as the second
    * argument.
    */
   private final Consumer<LanguageDto> languageSelectCallback;
   private final Consumer<Boolean> interactivePreviewCallBack;
   private final Consumer<Boolean> previewMobileViewCallback;
   /**
    * One listener instance is kept so the same object can be removed and re-added around a combo
    * box refill.
    */
   private final ActionListener actionListener;

   /**
    * Called with true and Optional.of(1) when the help label is released, and with false and an
    * empty Optional when the included languages are replaced.
    */
   private final BiConsumer<Boolean, Optional<Integer>> showTutorialOverlay;

   /**
    * Last language chosen or set; setInitialLanguages falls back to it when the combo box's own
    * selection is not in the new set.
    */
   private LanguageDto selectedLanguage;

   public TopBar(
         LanguageDto currentLanguage,
         Set<LanguageDto> languages,
         BiConsumer<LanguageDto, Object> languageSelectCallback,
         Consumer<Boolean> interactivePreviewCallBack,
         Consumer<Boolean> previewMobileViewCallback,
         BiConsumer<Boolean, Optional<Integer>> showTutorialOverlay) {

      // Must be non-null, and is only remembered here: it is not added to the list, and the combo
      // box shows whichever item it selects first.
      this.selectedLanguage = Objects.requireNonNull(currentLanguage);
      languages.stream()
            .filter(Objects::nonNull)
            .forEach(this.languages::add);

      this.languageSelectCallback = languageDto ->
            languageSelectCallback.accept(languageDto, this);
      this.interactivePreviewCallBack = interactivePreviewCallBack;
      this.previewMobileViewCallback = previewMobileViewCallback;
      this.showTutorialOverlay = showTutorialOverlay;

      this.actionListener = this::cbLanguageActionPerformed;

      cbLanguage = new JComboBox<>();

      pnlViewControl = new JPanel(new MigLayout());
      pnlLanguage = new JPanel(new MigLayout());

      tbDesktop = UIHelper.getIconToggleButton("icon:o24/monitor.png", null);
      tbMobile = UIHelper.getIconToggleButton("icon:o24/smartphone.png", null);
      tbtnViewButton = new JToggleButton();
      tbtnEditButton = new JToggleButton();

      lblHelp = UIHelper.getHelpTooltipLabel(
               BUNDLE.getString("PagesService.editor.buttonTutorialHelp"),
               "icon:o24/question.png");

      // Uses a mouse listener because a JLabel fires no action events.
      lblHelp.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseReleased(MouseEvent e) {
            showTutorialOverlay.accept(true, Optional.of(1));
         }
      });

      // Must run after every field is assigned, since it adds the stored languages and attaches
      // listeners that use the callbacks.
      initComponents();
   }

   /**
    * Passes the enabled state to the combo box and the four toggles; the help label's state is not
    * changed.
    */
   @Override
   public void setEnabled(boolean enabled) {
      cbLanguage.setEnabled(enabled);
      tbDesktop.setEnabled(enabled);
      tbMobile.setEnabled(enabled);
      tbtnEditButton.setEnabled(enabled);
      tbtnViewButton.setEnabled(enabled);
      super.setEnabled(enabled);
   }

   /**
    * Replaces the languages while the listener stays attached, so refilling the combo box can
    * report selections through the callback. It prefers the item shown before the refill, then the
    * remembered language, then the first element of the set.
    */
   public void setInitialLanguages(Set<LanguageDto> newLanguages) {
      languages.clear();
      newLanguages.stream()
            .filter(Objects::nonNull)
            .forEach(languages::add);

      // Read before removeAllItems clears the selection.
      var selectedLanguage = (LanguageDto) cbLanguage.getSelectedItem();

      cbLanguage.removeAllItems();
      languages.forEach(cbLanguage::addItem);

      if (selectedLanguage != null && newLanguages.contains(selectedLanguage)) {
         cbLanguage.setSelectedItem(selectedLanguage);
      } else if (this.selectedLanguage != null &&
            newLanguages.contains(this.selectedLanguage)) {
         cbLanguage.setSelectedItem(this.selectedLanguage);
      } else {
         // Reached when neither earlier choice is in the set; the set's iteration order decides,
         // and an empty set makes next() throw NoSuchElementException.
         var randomLanguage = newLanguages.iterator().next();
         cbLanguage.setSelectedItem(randomLanguage);
      }

      // Hidden with one language or none, since there is nothing to choose.
      cbLanguage.setVisible(languages.size() > 1);
   }

   /**
    * Unlike setInitialLanguages, refills with the listener detached and restores no selection, so
    * the combo box's automatic pick of the first added item is not reported; it also hides the
    * tutorial overlay.
    */
   public void setIncludedLanguages(Set<LanguageDto> includedLanguages) {
      languages.clear();
      includedLanguages.stream()
            .filter(Objects::nonNull)
            .forEach(languages::add);


      cbLanguage.removeActionListener(actionListener);
      cbLanguage.removeAllItems();
      languages.forEach(cbLanguage::addItem);
      cbLanguage.addActionListener(actionListener);

      cbLanguage.setVisible(languages.size() > 1);
      showTutorialOverlay.accept(false, Optional.empty());
   }

   /**
    * Returns the internal list itself, so it reflects later replacements, and changing it does not
    * update the combo box.
    */
   public List<LanguageDto> getIncludedLanguages() {
      return languages;
   }

   /**
    * Null is rejected before the combo box is touched.
    */
   public void setSelectedLanguage(LanguageDto language) {
      selectedLanguage = Objects.requireNonNull(language);
      cbLanguage.setSelectedItem(language);
   }

   private void initComponents() {

      cbLanguage.setEnabled(false);
      languages.forEach(cbLanguage::addItem);
      cbLanguage.setEnabled(true);
      cbLanguage.setRenderer(new LanguageComboBoxRenderer());
      // Attached after the first fill, so adding the constructor's languages does not trigger the
      // language callback.
      cbLanguage.addActionListener(actionListener);

      // Keeps the current minimum height and only raises the minimum width to 200 pixels.
      cbLanguage.setMinimumSize(new Dimension(200,
            cbLanguage.getMinimumSize().height));

      // Device toggles start hidden and neither is selected until interactive mode is entered.
      tbDesktop.setVisible(false);
      tbMobile.setVisible(false);
      tbDesktop.addActionListener(this::tbDesktopActionPerformed);
      tbMobile.addActionListener(this::tbMobileActionPerformed);

      tbtnEditButton.setSelected(true);

      tbtnEditButton.setUI((ButtonUI) ToggleButtonUI.createUI(null));
      tbtnViewButton.setUI((ButtonUI) ToggleButtonUI.createUI(null));

      tbtnEditButton.setText(BUNDLE.getString("PagesService.editor.labelEdit"));
      tbtnViewButton.setText(
            BUNDLE.getString("PagesService.editor.labelInteractive"));

      tbtnViewButton.addActionListener(this::tbInteractivePreviewActionPerformed);
      // Both buttons share one handler, which tells them apart by the event source.
      tbtnEditButton.addActionListener(this::tbInteractivePreviewActionPerformed);

      setLayout(new MigLayout("", "[100%][100%][100%]"));
      // One-pixel light gray line along the bottom edge only.
      setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));

      pnlViewControl.add(tbtnEditButton, "width 150!, split 2, grow");
      pnlViewControl.add(tbtnViewButton, "width 150!, gapbefore 0, grow");
      pnlLanguage.add(cbLanguage, "width 120!, gapbefore 10");

      add(pnlLanguage, "width 140!");
      // split 3 puts the view controls and both device toggles in one cell, while gapbefore push
      // moves the help label to the far right.
      add(pnlViewControl, "gapbefore 8%, split 3");
      add(tbDesktop);
      add(tbMobile);
      add(lblHelp, "gapbefore push");

   }

   /**
    * Skips selections that are not a LanguageDto, such as the null left by removeAllItems.
    */
   private void cbLanguageActionPerformed(ActionEvent event) {
      var selectedItem = cbLanguage.getSelectedItem();
      if (selectedItem instanceof LanguageDto) {
         selectedLanguage = (LanguageDto) selectedItem;
         languageSelectCallback.accept(selectedLanguage);
      }
   }

   /**
    * Clicking the already-selected button unselects it, which skips the inner branch; the final
    * setSelected(true) then restores it with no callback. Entering interactive mode shows the
    * device toggles with desktop preselected and hides help. Returning to edit first reports
    * mobile as off, then hides the device toggles and shows help.
    */
   private void tbInteractivePreviewActionPerformed(ActionEvent event) {
      JToggleButton source = (JToggleButton) event.getSource();
      if (source.isSelected()) {
         if (source.equals(tbtnViewButton)) {
            tbtnEditButton.setSelected(false);
            interactivePreviewCallBack.accept(true);
            tbMobile.setVisible(true);
            tbDesktop.setVisible(true);
            tbMobile.setSelected(false);
            tbDesktop.setSelected(true);
            lblHelp.setVisible(false);
         } else {
            previewMobileViewCallback.accept(false);
            tbtnViewButton.setSelected(false);
            interactivePreviewCallBack.accept(false);
            tbMobile.setVisible(false);
            tbDesktop.setVisible(false);
            lblHelp.setVisible(true);

         }
      }
      // Leaves the clicked button selected in every case, so one of the pair is always on.
      source.setSelected(true);
   }

   /**
    * Switching from mobile to desktop unselects mobile and reports false; clicking desktop while
    * it is already on just unselects it, so it is re-selected with no callback.
    */
   private void tbDesktopActionPerformed(ActionEvent event) {
      if (tbDesktop.isSelected() && tbMobile.isSelected()) {
         tbMobile.setSelected(false);
         previewMobileViewCallback.accept(false);
      } else if (!tbDesktop.isSelected()) {
         tbDesktop.setSelected(true);
      }
   }

   /**
    * Mirrors the desktop handler: switching to mobile reports true, and a repeat click keeps
    * mobile selected.
    */
   private void tbMobileActionPerformed(ActionEvent event) {
      if (tbMobile.isSelected() && tbDesktop.isSelected()) {
         tbDesktop.setSelected(false);
         previewMobileViewCallback.accept(true);
      } else if (!tbMobile.isSelected()) {
         tbMobile.setSelected(true);
      }
   }

   /**
    * Keeps the default label colours and selection look and replaces only the text with the
    * language title; items must be LanguageDto or null.
    */
   private static class LanguageComboBoxRenderer extends DefaultListCellRenderer {

      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
         super.getListCellRendererComponent(list, value, index, isSelected,
               cellHasFocus);
         if (value != null) {
            setText(((LanguageDto) value).getTitle());
         }
         return this;
      }
   }

   public JPanel getPnlLanguage() {
      return pnlLanguage;
   }

   public JPanel getPnlViewControl() {
      return pnlViewControl;
   }

   public JLabel getLblHelp() {
      return lblHelp;
   }
}
