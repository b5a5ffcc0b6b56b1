/*
 * Swing side panel for editing a publishing profile's Layout: its name and description, start
 * model, the set of models to publish, theme font and two colors, plus a dialog of advanced
 * settings. setPublishProfileLayout copies the layout into the controls; afterwards each control's
 * listener writes its value back into the layout and reports a PreviewUpdateType through the
 * settingsChanged callback. The listeners and workers dereference layout, so a layout must be set
 * before the user interacts. The RestContext may arrive later; until then the start-model chooser
 * shows loading text. Model counting, query parsing and publishing the model selection run as
 * SwingWorkers on the shared executor and deliver their results on the event thread.
 */
package se.pelrabex.pages.editor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import javax.json.JsonObject;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.miginfocom.swing.MigLayout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.colors.UIColorPickerButton;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.text.UITextArea;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.editor.widgets.ContentChooser;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.LoadModelsHelper;
import se.pelrabex.pages.helpers.ModelCountLoaderWorker;
import se.pelrabex.pages.helpers.UIHelper;

/**
 * Holds the widgets and the state the profile editor reads back: the layout being edited, icon
 * bytes and translations, plus the background worker that counts models.
 */
public class RightBar extends JPanel {
    private static final java.util.ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");
    /**
     * Accent and secondary defaults as lowercase hex strings. setPublishProfileLayout compares
     * them as text, while isDesignSettingChanged compares the decoded colors, so "#FF9326" counts
     * as changed in the first check but not in the second.
     */
    private static final String DEFAULT_ACCENT_COLOR = "#ff9326";
    private static final String DEFAULT_SECONDARY_COLOR = "#eeeeee";
    private final JLabel lblProfileName;
    private final JTextField tfProfileName;
    private final JLabel lblProfileDescription;
    private final UITextArea taProfileDescription;
    private final JScrollPane spProfileDescription;
    private final JLabel lblStartModelTitle;
    private final JLabel lblModelstoPublishTitle;
    private final JLabel lblModelstoPublish;
    private final JButton btnModelstoPublish;
    private final JLabel lblDesign;
    private final JLabel lblFont;
    private final JComboBox<String> cbFont;
    private final JLabel lblAccentColor;
    private final JLabel lblHelpAccentColor;
    private final UIColorPickerButton cpbtnAccentColor;
    private final JLabel lblSecondaryColor;
    private final JLabel lblHelpSecondaryColor;
    private final UIColorPickerButton cpbtnSecondaryColor;
    private final JLabel lblSettings;
    private final JLabel lblAdvancedSettings;
    private final JButton btnAdvanceSettings;
    private final JLabel lblDefaultDesign;
    private final JPanel pnlModelChooser;
    /**
     * Chosen once from the installed font families and used both as the initial combo selection
     * and as the reset target.
     */
    private final String defaultFont;
    /**
     * Receives the model IDs computed when a model selection is confirmed and published.
     */
    private final Consumer<Set<Long>> modelIDsSetter;
    /**
     * Notifies the preview of every user edit, tagged with what kind of change it was.
     */
    private final Consumer<CenterContainer.PreviewUpdateType> settingsChanged;
    private final CachedStore store;
    private final ContentSelectorFactory contentSelectorFactory;
    /**
     * Called whenever setTranslations runs, including when AdvancedSettings hands back new
     * translations.
     */
    private final Consumer<JsonObject> translationsSetter;
    private final Set<LanguageDto> allLanguagesInRepository;
    private final ExecutorService executor;
    private RestContext context;
    /**
     * Gates setStartModelTitle: when false the chooser shows the "select start model" prompt even
     * if the layout names a start model.
     */
    private boolean userSelectedStartModel = true;
    private Layout layout;
    private byte[] defaultWebBrowserIcon;
    private byte[] webBrowserIcon;
    private JsonObject translations;
    private JsonObject defaultTranslations;
    /**
     * Not final because setLanguage swaps in a new chooser built for the new language.
     */
    private ContentChooser startModelChooser;
    private LanguageDto currentLanguage;
    /**
     * Kept so a newer count request can cancel an older one that is still running.
     */
    private ModelCountLoaderWorker modelCountLoaderWorker;

    /**
     * The context field is still null here, so the first chooser is built without a context and
     * only receives one through setContext.
     */
    public RightBar(ContentSelectorFactory contentSelectorFactory, LanguageDto currentLanguage, Consumer<Set<Long>> modelIDsSetter, Consumer<CenterContainer.PreviewUpdateType> settingsChanged, Consumer<JsonObject> translationsSetter, CachedStore store, Set<LanguageDto> allLanguagesInRepository, ExecutorService executor) {
        this.executor = executor;
        this.currentLanguage = currentLanguage;
        this.modelIDsSetter = modelIDsSetter;
        this.settingsChanged = settingsChanged;
        this.translationsSetter = translationsSetter;
        this.contentSelectorFactory = contentSelectorFactory;
        this.store = store;
        this.allLanguagesInRepository = allLanguagesInRepository;
        lblProfileName = new JLabel(BUNDLE.getString("PagesService.editor.labelNameOfProfile"));
        tfProfileName = new JTextField();
        lblProfileDescription = new JLabel(BUNDLE.getString("PagesService.editor.labelDescription"));
        taProfileDescription = new UITextArea();
        taProfileDescription.setPlaceholder(BUNDLE.getString("PagesService.editor.placeHolderDescription"));
        spProfileDescription = new JScrollPane(taProfileDescription, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        lblStartModelTitle = new JLabel(BUNDLE.getString("PagesService.editor.labelStartModel"));
        lblModelstoPublishTitle = new JLabel(BUNDLE.getString("PagesService.editor.labelModelstoPublish"));
        lblModelstoPublish = new JLabel();
        btnModelstoPublish = UIHelper.getIconButton("icon:o24/pencil.png", null);
        pnlModelChooser = new JPanel();
        // The chooser reports the picked model to chooseStartModel.
        startModelChooser = new ContentChooser(
                ContentChooser.ContentType.MODEL,
                BUNDLE.getString("PagesService.editor.labelSelectStartModel"),
                contentSelectorFactory, currentLanguage,
                this::chooseStartModel, context, executor);

        lblDesign = new JLabel(BUNDLE.getString("PagesService.editor.labelDesign"));
        lblFont = new JLabel(BUNDLE.getString("PagesService.editor.labelFont"));
        String[] availableFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        // If "Arial" is among the installed families it becomes the default, otherwise "FreeSans"
        // is used even when that family is absent from the list.
        defaultFont = Arrays.stream(availableFonts).anyMatch(v -> v.equals("Arial")) ? "Arial" : "FreeSans";
        cbFont = new JComboBox<>(availableFonts);
        lblAccentColor = new JLabel(BUNDLE.getString("PagesService.editor.labelAccentColor"));
        lblHelpAccentColor = UIHelper.getHelpTooltipLabel(BUNDLE.getString("PagesService.editor.labelHelpAccentColor"));
        cpbtnAccentColor = new UIColorPickerButton();
        lblSecondaryColor = new JLabel(BUNDLE.getString("PagesService.editor.labelSecondaryColor"));
        lblHelpSecondaryColor = UIHelper.getHelpTooltipLabel(BUNDLE.getString("PagesService.editor.labelHelpSecondaryColor"));
        cpbtnSecondaryColor = new UIColorPickerButton();
        // The HTML underline makes the label look like a link; initComponents gives it a hand
        // cursor and a click handler that restores the default design.
        lblDefaultDesign = new JLabel("<html><u>" + BUNDLE.getString("PagesService.editor.labelDefaultDesign") + "</u></html>");
        lblSettings = new JLabel(BUNDLE.getString("PagesService.editor.labelSettings"));
        lblAdvancedSettings = new JLabel(BUNDLE.getString("PagesService.editor.labelAdvancedSettings"));
        btnAdvanceSettings = UIHelper.getIconButton("icon:o24/pencil.png", null);
        initComponents();
    }

    /**
     * ContentChooser takes the language in its constructor, so switching language means removing
     * the old chooser, building a new one with the same callback and context, and re-laying out
     * the container panel.
     */
    public void setLanguage(LanguageDto currentLanguage) {
        this.currentLanguage = currentLanguage;
        pnlModelChooser.remove(startModelChooser);
        startModelChooser = new ContentChooser(ContentChooser.ContentType.MODEL,
                BUNDLE.getString("PagesService.editor.labelSelectStartModel"),
                contentSelectorFactory, currentLanguage, this::chooseStartModel, context, executor);
        startModelChooser.setContext(context);
        pnlModelChooser.add(startModelChooser, "growx, gapbefore 10");
        // Fills the new chooser's title with the start model's title in the new language.
        setStartModelTitle();
        pnlModelChooser.revalidate();
        pnlModelChooser.repaint();
    }

    public String getProfileName() {
        return tfProfileName.getText();
    }

    public void setProfileName(String profileName) {
        tfProfileName.setText(profileName);
    }

    public String getProfileDescription() {
        return taProfileDescription.getText();
    }

    public void setProfileDescription(String description) {
        taProfileDescription.setText(description);
    }

    /**
     * Loads a layout into the controls. Color.decode throws NumberFormatException if a theme color
     * is not a parsable number such as "#ff9326". Setting the combo and the color buttons can
     * trigger their listeners, which write the same values back into this layout.
     */
    public void setPublishProfileLayout(Layout layout) {
        this.layout = layout;
        setStartModelTitle();
        if (cbFont != null) {
            cbFont.setSelectedItem(this.layout.getTheme().getFontFamily());
        }
        if (cpbtnAccentColor != null) {
            cpbtnAccentColor.setColor(Color.decode(this.layout.getTheme().getAccentColor()));
        }
        if (cpbtnSecondaryColor != null) {
            cpbtnSecondaryColor.setColor(Color.decode(this.layout.getTheme().getSecondaryColor()));
        }
        // Enables the reset link when the font, accent or secondary color differs from its
        // default, comparing the stored strings exactly.
        lblDefaultDesign.setEnabled(!defaultFont.equals(this.layout.getTheme().getFontFamily()) || !DEFAULT_ACCENT_COLOR.equals(this.layout.getTheme().getAccentColor()) || !DEFAULT_SECONDARY_COLOR.equals(this.layout.getTheme().getSecondaryColor()));
        // Shows the count already stored in the content DTO without starting a recount.
        setModelsToPublishLabel();
        btnAdvanceSettings.setEnabled(layout != null);
    }

    public boolean isUserSelectedStartModel() {
        return userSelectedStartModel;
    }

    public void setUserSelectedStartModel(boolean userSelectedStartModel) {
        this.userSelectedStartModel = userSelectedStartModel;
    }

    /**
     * Once a context is available, setStartModelTitle can resolve the stored start model ID into a
     * model title and icon.
     */
    public void setContext(RestContext context) {
        this.context = context;
        startModelChooser.setContext(context);
        setStartModelTitle();
    }

    public void setDefaultWebBrowserIcon(byte[] defaultWebBrowserIcon) {
        this.defaultWebBrowserIcon = defaultWebBrowserIcon;
    }

    public byte[] getWebBrowserIcon() {
        return webBrowserIcon;
    }

    public void setWebBrowserIcon(byte[] webBrowserIcon) {
        this.webBrowserIcon = webBrowserIcon;
    }

    public JsonObject getTranslations() {
        return translations;
    }

    /**
     * Stores the translations locally for the next AdvancedSettings dialog and forwards them to
     * the owner.
     */
    public void setTranslations(JsonObject translations) {
        this.translations = translations;
        translationsSetter.accept(translations);
    }

    public void setDefaultTranslations(JsonObject defaultTranslations) {
        this.defaultTranslations = defaultTranslations;
    }

    /**
     * Wires listeners, styles the labels and builds the MigLayout grid; called once from the
     * constructor.
     */
    private void initComponents() {
        btnModelstoPublish.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The edit button reacts on mouse press rather than through an action listener.
                selectModelstoPublish();
            }
        });
        // The default font is selected before the combo's action listener is added below, so this
        // selection does not reach cbFontActionPerformed, which would dereference the still-null
        // layout.
        cbFont.setSelectedItem(defaultFont);
        lblProfileName.setFont(lblProfileName.getFont().deriveFont(Font.BOLD));
        lblProfileDescription.setFont(lblProfileDescription.getFont().deriveFont(Font.BOLD));
        lblStartModelTitle.setFont(lblStartModelTitle.getFont().deriveFont(Font.BOLD));
        lblDesign.setFont(lblDesign.getFont().deriveFont(Font.BOLD));
        // Takes its size and face from lblDesign's font rather than its own.
        lblSettings.setFont(lblDesign.getFont().deriveFont(Font.BOLD));

        taProfileDescription.setLineWrap(true);
        taProfileDescription.setWrapStyleWord(true);

        lblModelstoPublishTitle.setFont(lblModelstoPublishTitle.getFont().deriveFont(Font.BOLD));
        cbFont.addActionListener(this::cbFontActionPerformed);
        cpbtnAccentColor.addPropertyChangeListener("color", this::cpbtnAccentColorChanged);
        cpbtnSecondaryColor.addPropertyChangeListener("color", this::cpbtnSecondaryColorChanged);
        cpbtnAccentColor.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        cpbtnSecondaryColor.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        btnAdvanceSettings.addActionListener(this::btnAdvanceSettingActionPerformed);
        // layout is still null during construction, so the advanced settings button starts
        // disabled until a layout is set.
        btnAdvanceSettings.setEnabled(layout != null);
        lblDefaultDesign.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        lblDefaultDesign.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblDefaultDesign.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                layout.getTheme().setFontFamily(defaultFont);
                layout.getTheme().setAccentColor(DEFAULT_ACCENT_COLOR);
                layout.getTheme().setSecondaryColor(DEFAULT_SECONDARY_COLOR);
                settingsChanged.accept(CenterContainer.PreviewUpdateType.USER_CHANGED_SETTINGS);
                cbFont.setSelectedItem(defaultFont);
                cpbtnAccentColor.setColor(Color.decode(DEFAULT_ACCENT_COLOR));
                cpbtnSecondaryColor.setColor(Color.decode(DEFAULT_SECONDARY_COLOR));
                lblDefaultDesign.setEnabled(false);
            }
        });
        // Fifteen rows in six sections with 20-pixel gaps: name (2 rows), description (2, the
        // second fixed at 70 px), start model (2), models to publish (2), design (5: heading,
        // font, accent, secondary, reset link) and settings (2).
        setLayout(new MigLayout("inset 10 10 10 10", "[grow]", "[][]20[][70]20[][]20[][]20[][][][][]20[][]"));
        pnlModelChooser.setLayout(new MigLayout("inset 0 0 0 0", "[grow]"));
        pnlModelChooser.add(startModelChooser, "growx, gapbefore 10");
        add(lblProfileName, "span, growx, wrap");
        add(tfProfileName, "width 80%, span, gapbefore 10, growx, wrap");
        add(lblProfileDescription, "span, growx, wrap");
        add(spProfileDescription, "width 80%, height 70!, span, gapbefore 10, grow, wrap");
        add(lblStartModelTitle, "span, growx, wrap");
        add(pnlModelChooser, "width 80%, span, growx, wrap");
        add(lblModelstoPublishTitle, "span, growx, wrap");
        add(lblModelstoPublish, "gapbefore 10");
        add(btnModelstoPublish, "right, wrap");
        add(lblDesign, "span, growx, wrap");
        add(lblFont, "span 2, growx, gapbefore 10, split 2");
        add(cbFont, "gapleft push, growx, width ::150, wrap");
        add(lblAccentColor, "gapbefore 10, split 2");
        add(lblHelpAccentColor, "left, growx");
        add(cpbtnAccentColor, "right, wrap");
        add(lblSecondaryColor, "gapbefore 10, split 2");
        add(lblHelpSecondaryColor, "left, growx");
        add(cpbtnSecondaryColor, "right, wrap");
        add(lblDefaultDesign, "gapbefore 10, span, growx, wrap");
        add(lblSettings, "span, growx, wrap");
        add(lblAdvancedSettings, "growx, gapbefore 10");
        add(btnAdvanceSettings, "right, wrap");
    }

    /**
     * The chooser passes an Object, which is cast to RestModel. The start model is stored both as
     * a web ID and as a numeric ID, then the models to publish are recounted.
     */
    private void chooseStartModel(Object object) {
        RestModel model = (RestModel) object;
        layout.setStartModelWebId(model.getWebId());
        layout.setStartModelId(model.getId());
        settingsChanged.accept(CenterContainer.PreviewUpdateType.USER_SELECTED_START_MODEL);
        userSelectedStartModel = true;
        updateModelsToPublishLabel();
    }

    /**
     * Clears the label while counting. Any earlier count that is still running is cancelled, so a
     * slower old result cannot overwrite a newer one. The callback stores the size of the returned
     * ID set as the selected-models count and then redraws the label from the DTO.
     */
    public void updateModelsToPublishLabel() {
        lblModelstoPublish.setText("");
        if (modelCountLoaderWorker != null && !modelCountLoaderWorker.isCancelled() && !modelCountLoaderWorker.isDone()) {
            modelCountLoaderWorker.cancel(true);
        }
        modelCountLoaderWorker = LoadModelsHelper.getModelIdsAsync(layout, store, modelIds -> {
            layout.getContentDto().setSelectedModels(modelIds.size());
            setModelsToPublishLabel();
        }, executor);
    }

    private void btnAdvanceSettingActionPerformed(ActionEvent event) {
        // The dialog gets the current icon and translations, their defaults, and callbacks that
        // write a new icon into webBrowserIcon and new translations through setTranslations.
        AdvancedSettings advancedSettings = new AdvancedSettings(UIHelper.getPagesProfileEditor(this), layout.getAdvancedSettingsDto(), layout.getModelAreaSettingsDto(), i -> webBrowserIcon = i, defaultWebBrowserIcon, webBrowserIcon, translations, defaultTranslations, allLanguagesInRepository, this::setTranslations);
        advancedSettings.setLocationRelativeTo(UIHelper.getPagesProfileEditor(this));
        advancedSettings.setVisible(true);
        // Fires once setVisible returns, whether or not anything was edited in the dialog.
        settingsChanged.accept(CenterContainer.PreviewUpdateType.USER_CHANGED_SETTINGS);
    }

    private void cbFontActionPerformed(ActionEvent event) {
        // A null selection leaves the theme font unchanged, but the reset link's state is still
        // recomputed.
        if (cbFont.getSelectedItem() != null) {
            layout.getTheme().setFontFamily((String) cbFont.getSelectedItem());
            settingsChanged.accept(CenterContainer.PreviewUpdateType.USER_CHANGED_SETTINGS);
        }
        lblDefaultDesign.setEnabled(isDesignSettingChanged());
    }

    private void cpbtnAccentColorChanged(PropertyChangeEvent event) {
        // colorToHex yields lowercase hex, so a picked color equal to the default is stored in the
        // same form as DEFAULT_ACCENT_COLOR.
        layout.getTheme().setAccentColor(colorToHex(cpbtnAccentColor.getColor()));
        settingsChanged.accept(CenterContainer.PreviewUpdateType.USER_CHANGED_SETTINGS);
        lblDefaultDesign.setEnabled(isDesignSettingChanged());
    }

    private void cpbtnSecondaryColorChanged(PropertyChangeEvent event) {
        layout.getTheme().setSecondaryColor(colorToHex(cpbtnSecondaryColor.getColor()));
        settingsChanged.accept(CenterContainer.PreviewUpdateType.USER_CHANGED_SETTINGS);
        lblDefaultDesign.setEnabled(isDesignSettingChanged());
    }

    /**
     * Checks the controls, not the layout, against the defaults, comparing colors as decoded Color
     * objects.
     */
    private boolean isDesignSettingChanged() {
        return !defaultFont.equals(cbFont.getSelectedItem()) || !Color.decode(DEFAULT_ACCENT_COLOR).equals(cpbtnAccentColor.getColor()) || !Color.decode(DEFAULT_SECONDARY_COLOR).equals(cpbtnSecondaryColor.getColor());
    }

    /**
     * Picks the chooser's text and icon. If no start model was picked by the user or none is set,
     * it shows the select prompt. If one is set but there is no context yet, it shows loading
     * text. With a context, it shows the model's localized title and type icon, or the select
     * prompt if the context cannot find the model.
     */
    private void setStartModelTitle() {
        if (userSelectedStartModel && layout != null && layout.getStartModelWebId() != null) {
            if (context != null) {
                RestModel model = context.model(layout.getStartModelId());
                if (model != null) {
                    startModelChooser.setSelectedText(model.getTitle(currentLanguage.getLocale()));
                    // The icon URL is built from the model type, for example "icon:model/16/"
                    // followed by the type.
                    startModelChooser.setSelectedIcon(new HiDpiIcon(URLS.createURL(String.format("icon:model/16/%s", model.getModelType()))));
                } else {
                    startModelChooser.setSelectedText(BUNDLE.getString("PagesService.editor.labelSelectStartModel"));
                    startModelChooser.setSelectedIcon(null);
                }
            } else {
                startModelChooser.setSelectedText(BUNDLE.getString("PagesService.loadingData"));
                startModelChooser.setSelectedIcon(null);
            }
        } else {
            startModelChooser.setSelectedText(BUNDLE.getString("PagesService.editor.labelSelectStartModel"));
            startModelChooser.setSelectedIcon(null);
        }
    }

    /**
     * Formats the RGB channels as two lowercase hex digits each and drops alpha; for example
     * Color(255, 147, 38) gives "#ff9326".
     */
    private String colorToHex(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Opens a confirmation popup around a model selector seeded with the stored query, which is
     * null when the content has no serialized query.
     */
    private void showModelsToPublish(MTQuery mtQuery) {
        ContentSelector<MTQuery> selector = contentSelectorFactory.createModelSelector(true, mtQuery);
        ConfirmationPopUp popup = new ConfirmationPopUp(UIHelper.getPagesProfileEditor(this), selector.getSelectorUI(), BUNDLE.getString("PagesService.editor.labelSelectModels")) {
            @Override
            protected void onCancel() {
            }

            @Override
            protected void onConfirm() {
                // Publishing the selection is handed to the executor; the count is reloaded
                // once that worker has finished.
                PublishModelSelectorWorker worker = new PublishModelSelectorWorker(selector, layout, store, modelIDsSetter);
                worker.addPropertyChangeListener(e -> {
                    // Recounts only when the worker reaches the DONE state, after its done method
                    // has handed the IDs to modelIDsSetter.
                    if ("state".equals(e.getPropertyName()) && e.getNewValue() == SwingWorker.StateValue.DONE) {
                        updateModelsToPublishLabel();
                    }
                });
                executor.execute(worker);
            }
        };
        // OK stays disabled until the always-selected models have loaded and the user then changes
        // the selection.
        popup.enableOkBtn(false);
        // Submitted before setVisible, so the always-selected models are looked up while the popup
        // is being shown.
        executor.execute(new LoadAlwaysSelectedModelsWorker(layout, store, selector, popup));
        popup.setVisible(true);

    }

    /**
     * Looks up models already required by the current revision and locks them, together with the
     * start model, as always selected in the selector.
     */
    private static class LoadAlwaysSelectedModelsWorker extends SwingWorker<Set<Long>, Void> {
        private final ConfirmationPopUp popup;
        private final ContentSelector<MTQuery> selector;
        private final Layout layout;
        private final CachedStore store;

        public LoadAlwaysSelectedModelsWorker(Layout layout, CachedStore store, ContentSelector<MTQuery> selector, ConfirmationPopUp popup) {
            this.selector = selector;
            this.popup = popup;
            this.layout = layout;
            this.store = store;
        }

        @Override
        protected Set<Long> doInBackground() throws Exception {
            return LoadModelsHelper.findExtraModelIDsInCurrentRevision(layout, store);
        }

        @Override
        protected void done() {
            try {
                // Copied into a new HashSet so the start model ID can be added without modifying
                // the set returned by the helper.
                Set<Long> modelIDsAddedElsewhere = new HashSet<>(get());
                long startModelID = layout.getStartModelId();
                // A start model ID of 0 means no start model is set, so nothing is added.
                if (startModelID != 0) {
                    modelIDsAddedElsewhere.add(startModelID);
                }
                // Only MTModelHeader items whose ID is in the set are locked; every other kind of
                // item stays freely selectable.
                selector.setAlwaysSelected(o -> o instanceof MTModelHeader && modelIDsAddedElsewhere.contains(((MTModelHeader) o).getID()));
                selector.addChangeListener(e -> popup.enableOkBtn(true));
            } catch (Exception ex) {
                // Failures from the lookup are rethrown on the event thread as a RuntimeException,
                // and the OK button then stays disabled.
                throw new RuntimeException("Failed to load always selected models", ex);
            }
        }
    }

    /**
     * Parses the stored query in the background and opens the selection popup from the worker's
     * done method on the event thread; nothing happens without a selector factory.
     */
    private void selectModelstoPublish() {
        if (contentSelectorFactory != null) {
            executor.execute(new SelectModelsToPublishWorker(store, layout.getContentDto().getSerializedQuery(), this::showModelsToPublish));
        }
    }

    private void setModelsToPublishLabel() {
        // A selected-models value of -1 means every model is published; any other value is shown
        // as a count, for example 12 followed by the "will publish" suffix.
        if (layout != null && layout.getContentDto().getSelectedModels() != -1) {
            lblModelstoPublish.setText(layout.getContentDto().getSelectedModels() + " " + BUNDLE.getString("PagesService.editor.labelModelswillpublishSuffix"));
        } else {
            lblModelstoPublish.setText(BUNDLE.getString("PagesService.editor.labelAllModelswillPublish"));
        }
    }

    /**
     * Turns the stored XML query text into an MTQuery off the event thread, then passes it, or
     * null when no query is stored, to showModelsToPublish.
     */
    private static class SelectModelsToPublishWorker extends SwingWorker<MTQuery, Void> {

        private final CachedStore store;
        private final String query;
        Consumer<MTQuery> showModelsToPublish;

        public SelectModelsToPublishWorker(CachedStore store, String query, Consumer<MTQuery> showModelsToPublish) {
            this.store = store;
            this.query = query;
            this.showModelsToPublish = showModelsToPublish;
        }

        @Override
        protected MTQuery doInBackground() throws Exception {
            MTQuery mtQuery = null;
            if (query != null) {
                try {
                    mtQuery = store.createQueryFromXML(query);
                } catch (Exception e) {
                    // Parse errors are wrapped here, then rethrown again from done when get()
                    // fails, so the popup is never shown.
                    throw new RuntimeException(e);
                }
            }
            return mtQuery;
        }

        @Override
        protected void done() {
            try {
                showModelsToPublish.accept(get());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }


    }

    /**
     * Publishes a confirmed selection: it runs the query, updates the start model ID and the
     * stored query on the layout, counts the resulting model IDs and hands them to modelIDsSetter.
     */
    private static class PublishModelSelectorWorker extends SwingWorker<Set<Long>, Void> {

        private final MTQuery query;
        private final Layout layout;
        private final CachedStore store;
        private final Consumer<Set<Long>> modelIDsSetter;

        public PublishModelSelectorWorker(ContentSelector<MTQuery> selector, Layout layout, CachedStore store, Consumer<Set<Long>> modelIDsSetter) {
            // The selection is read in the constructor, which runs in onConfirm on the event
            // thread, before the worker is queued.
            this.query = selector.getSelectedContent();
            this.layout = layout;
            this.store = store;
            this.modelIDsSetter = modelIDsSetter;
        }

        @Override
        protected Set<Long> doInBackground() throws Exception {
            MTQueryResult content = query.execute();
            // Finds the header whose reference ID equals the stored start model web ID and takes
            // its numeric ID, keeping startModelId consistent with the models the query returns;
            // if none matches, the old ID is kept.
            content.getHeaderIterator(MTModelHeader.class).stream().filter(hdr -> hdr.getReferenceID().equals(layout.getStartModelWebId())).findAny().ifPresent(mtModelHeader -> layout.setStartModelId(mtModelHeader.getID()));
            try {
                // Serializes the query under a "query" root element and stores the resulting XML
                // text, which SelectModelsToPublishWorker parses back the next time the popup is
                // opened.
                Document doc =DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element element = doc.createElement("query");
                doc.appendChild(element);
                query.serialize(element);
                StringWriter sw = new StringWriter();
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
                layout.getContentDto().setSerializedQuery(sw.toString());
                // Both revision flags are copied from the query's model state alongside the
                // serialized query.
                layout.getContentDto().setWithLockedRevisions(query.models().getState().isWithLockedRevisions());
                layout.getContentDto().setIncludeInitialModelRevisions(query.models().getState().isIncludeInitialRevisions());
                // IDs are recomputed from the updated layout, and their count is stored as the
                // selected-models value shown in the label.
                Set<Long> modelIDs = LoadModelsHelper.getModelIds(layout, store);
                layout.getContentDto().setSelectedModels(modelIDs.size());
                return modelIDs;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void done() {
            try {
                // Runs on the event thread; an exception from the background step is rethrown here
                // wrapped in a RuntimeException and modelIDsSetter is not called.
                modelIDsSetter.accept(get());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
