/*
 * Builds a dialog that puts three editing panels behind a shared button bar: general settings,
 * per-language translations and custom HTML. Each bar button is paired with one panel. The panels
 * work on the DTOs and setter callbacks passed in. Save calls saveData on all three in a fixed
 * order and then closes the dialog. Cancel or closing the window only disposes it, so no panel's
 * saveData runs and nothing is handed back.
 */
package se.pelrabex.pages.editor;

import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;

import javax.json.JsonObject;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.buttons.UIButtonBarContainer;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.pages.dto.layout.AdvancedSettingsDto;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.ModelAreaSettingsDto;
import se.pelrabex.pages.helpers.SettingsAction;

public class AdvancedSettings extends UIDialog {

  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

  public AdvancedSettings(
      JDialog parent,
      AdvancedSettingsDto advancedSettingsDto,
      ModelAreaSettingsDto modelAreaSettingsDto,
      Consumer<byte[]> iconForWebBrowserSetter,
      byte[] defaultWebBrowserIcon,
      byte[] webBrowserIcon,
      JsonObject translations,
      JsonObject defaultTranslations,
      Set<LanguageDto> allLanguagesInRepository,
      Consumer<JsonObject> translationsSetter
  ) {
    super(parent, true);

    // Closing the window disposes without saving, the same as the Cancel button.
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    setTitle(BUNDLE.getString("PagesService.editor.labelAdvancedSettings"));

    // Settings Tab
    var settingsLayout = new SettingsLayout(
        advancedSettingsDto,
        modelAreaSettingsDto,
        iconForWebBrowserSetter,
        defaultWebBrowserIcon,
        webBrowserIcon
    );

    // Translations Tab
    var advancedTranslationsLayout = new AdvancedTranslationsLayout(
        translations,
        defaultTranslations,
        allLanguagesInRepository,
        translationsSetter
    );

    // Custom HTML Tab
    var customHTMLLayout = new CustomHTMLLayout(advancedSettingsDto);

    // One container holds both the button bar and the panel being shown, and every SettingsAction
    // below is given this same instance.
    UIButtonBarContainer bc = new UIButtonBarContainer(false, true);

    List<SettingsAction> settingsActions = List.of(
        new SettingsAction(
            BUNDLE.getString("PagesService.editor.labelSettings"),
            settingsLayout,
            new HiDpiIcon(URLS.createURL("icon:t24/wrench.png")),
            bc
        ),
        new SettingsAction(
            BUNDLE.getString("PagesService.editor.labelTranslations"),
            advancedTranslationsLayout,
            new HiDpiIcon(URLS.createURL("icon:t24/messages.png")),
            bc
        ),
        new SettingsAction(
            BUNDLE.getString("PagesService.editor.labelCustomHTML"),
            customHTMLLayout,
            new HiDpiIcon(URLS.createURL("icon:t24/html_tag.png")),
            bc
      )
    );
    settingsActions.forEach(bc.getButtonBar()::addButton);
    // Selecting index 0 and showing the first action's panel keep the highlighted button and the
    // visible panel in step when the dialog opens; reordering the list changes which tab opens
    // first.
    bc.getButtonBar().setSelectedIndex(0);
    bc.setViewComponent(settingsActions.get(0).getSettingPanel());

    JSeparator horizontalSeparator = new JSeparator(SwingConstants.HORIZONTAL);
    JButton btnSave = new JButton(BUNDLE.getString("PagesService.editor.buttonSave"));
    JButton btnCancel = new JButton(BUNDLE.getString("PagesService.editor.buttonCancel"));

    // All three saveData calls run before dispose, so the DTOs and callbacks are updated even
    // though the dialog closes straight after; if one throws, the later saves and dispose do not
    // run.
    btnSave.addActionListener(e -> {
      settingsLayout.saveData();
      advancedTranslationsLayout.saveData();
      customHTMLLayout.saveData();
      dispose();
    });

    btnCancel.addActionListener(e -> dispose());

    // Three rows: the growing panel area, the separator forced to a zero gap above it, and the
    // button row; the dialog is never narrower than 600.
    setLayout(
        new MigLayout(
            "fill, insets 0 0 10 0, width 600::",
            "[grow]",
            "[grow]0![][]"
        )
    );
    add(bc, "grow, wrap");
    add(horizontalSeparator, "growx, wrap");
    // The push gap before Save places both buttons at the right edge.
    add(btnSave, "split 2, gapbefore push");
    add(btnCancel, "gapafter 10");
    // Pressing Enter anywhere in the dialog triggers Save.
    getRootPane().setDefaultButton(btnSave);
    pack();
    // Queued on the event dispatch thread, so focus is requested only after the constructor has
    // finished and pack has sized the dialog.
    SwingUtilities.invokeLater(btnSave::grabFocus);
  }

}
