/*
 * Builds the editor panel for a model area's display settings and writes the user's choices back
 * into a ModelAreaSettingsDto. The constructor seeds the page-level widgets from the DTO. It wires
 * listeners that keep a preview box and two reset links in step with the design controls, and it
 * fills a combo box with the DTO's per-object SettingsForObjects entries. Page-level choices stay
 * in the widgets and in two icon fields until save() copies them into the DTO. Per-object toggles
 * instead write straight into the entry selected in the combo. The custom layout editor replaces
 * the whole per-object list through a callback, after which the default entry is selected and
 * loaded again.
 */
package se.pelrabex.pages.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.colors.UIColorPickerButton;
import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.mt.ui.images.UIImageChooser;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.pages.dto.layout.CustomLayoutable;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.ModelAreaSettingsDto;
import se.pelrabex.pages.dto.layout.SettingsForObjects;
import se.pelrabex.pages.editor.widgets.customlayoutselectors.CustomLayoutEditor;
import se.pelrabex.pages.generators.JsonGenerator;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.CustomLayoutComboBoxRenderer;
import se.pelrabex.pages.helpers.UIHelper;

public class ModelAreaSettingsLayout extends JPanel {

    /**
     * Shared by all instances; every label text comes from this bundle, so a missing key throws
     * MissingResourceException while the panel is being built.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");
    private final ModelAreaSettingsDto settingsDto;
    /**
     * Working copy of the per-object settings, mirrored item by item in cbCustomLayoutables;
     * save() hands this list object itself to the DTO.
     */
    private final List<SettingsForObjects> settingsForObjectsList = new ArrayList<>();
    private final CachedStore store;
    private final AtomicReference<QueryBuilderFactory> queryBuilderFactory;
    private final RestLocale selectedLocale;
    private final OnOffButton oobBreadcrumbs;
    private final OnOffButton oobShadowsOnObjects;
    private final JButton btnBreakdownIcons;
    private final JButton btnInformationIcons;
    private final JLabel lblDefaultIcons;
    private final UIColorPickerButton cpbtnStrokeColor;
    private final JSpinner spnrStrokeWidth;
    private final UIColorPickerButton cpbtnFillColor;
    private final JLabel lblDefaultDesign;
    private final JPanel pnlPreview;
    private final JComboBox<CustomLayoutable> cbCustomLayoutables;
    private final OnOffButton oobShowBreakdownIcons;
    private final OnOffButton oobShowInformationIcons;
    private final OnOffButton oobFollowLink;
    private final OnOffButton oobUseFillColor;
    private final JRadioButton rbFollowBreakdown;
    private final JRadioButton rbOpenDocument;
    private final ExecutorService executor;
    /**
     * Current icon references as strings; they change only through the chooser callbacks or the
     * reset link and reach the DTO only in save().
     */
    private String breakdownIcon;
    private String informationIcon;
    private final OnOffButton oobShowMiniMap;
    /**
     * Entry shown in the per-object controls; their listeners mutate it directly, so per-object
     * edits land in settingsForObjectsList without a separate save step.
     */
    private SettingsForObjects selectedObjectSettings;

    /**
     * Widgets are created before any listener or setSettingsForObjectsList() touches them; the
     * reset listeners refer to pnlPreview before it is assigned, which works because they read the
     * field only on later mouse events.
     */
    public ModelAreaSettingsLayout(ModelAreaSettingsDto settingsDto, CachedStore store,
            AtomicReference<QueryBuilderFactory> queryBuilderFactory, LanguageDto selectedLanguage,
            ExecutorService executor) {
        this.executor = executor;
        this.settingsDto = settingsDto;
        this.store = store;
        this.queryBuilderFactory = queryBuilderFactory;
        // The locale feeds both the combo renderer and the custom layout editor.
        this.selectedLocale = selectedLanguage.getLocale();

        breakdownIcon = settingsDto.getBreakdownIcons();
        informationIcon = settingsDto.getInformationIcons();

        JLabel lblBreadcrumbs = new JLabel(BUNDLE.getString("PagesService.editor.labelBreadcrumbs"));
        oobBreadcrumbs = new OnOffButton(settingsDto.isBreadcrumbs());
        JLabel lblShadowsOnObjects = new JLabel(BUNDLE.getString("PagesService.editor.labelShadowsOnObjects"));
        oobShadowsOnObjects = new OnOffButton(settingsDto.isShadowsOnObjects());
        JLabel lblShowMiniMap = new JLabel(BUNDLE.getString("PagesService.editor.labelShowMiniMap"));
        oobShowMiniMap = new OnOffButton(settingsDto.isShowMiniMap());
        JLabel lblIcons = new JLabel(BUNDLE.getString("PagesService.editor.labelIcons"));
        lblIcons.setFont(lblIcons.getFont().deriveFont(Font.BOLD));
        JLabel lblBreakdownIcons = new JLabel(BUNDLE.getString("PagesService.editor.labelBreakdownIcons"));
        btnBreakdownIcons = UIHelper.getIconButton(settingsDto.getBreakdownIcons(), null);
        JLabel lblInformationIcons = new JLabel(BUNDLE.getString("PagesService.editor.labelInformationIcons"));
        btnInformationIcons = UIHelper.getIconButton(settingsDto.getInformationIcons(), null);
        // Underlined HTML text makes the label look like a link; it starts enabled only if at
        // least one icon differs from the default pair.
        lblDefaultIcons = new JLabel("<html><u>" + BUNDLE.getString("PagesService.editor.labelResetIcons") + "</u></html>");
        lblDefaultIcons.setEnabled(!areIconsDefault());
        lblDefaultIcons.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        lblDefaultIcons.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblDefaultIcons.addMouseListener(new MouseAdapter() {
                                         @Override
                                         public void mouseReleased(MouseEvent e) {
                                             // Restores the default references in the fields,
                                             // which drive save() and areIconsDefault(), while
                                             // updateIcon only changes what the buttons display.
                                             breakdownIcon = "icon:o16/nav_down.png";
                                             informationIcon = "icon:o16/information.png";
                                             updateIcon(btnBreakdownIcons, URLS.createURL("icon:o16/nav_down.png"));
                                             updateIcon(btnInformationIcons, URLS.createURL("icon:o16/information.png"));
                                             lblDefaultIcons.setEnabled(false);
                                             pnlPreview.repaint();
                                         }
                                     });

        JLabel lblSelectedObject = new JLabel(BUNDLE.getString("PagesService.editor.labelSelectedObject"));
        JLabel lblStrokeColor = new JLabel(BUNDLE.getString("PagesService.editor.labelStrokeColor"));
        cpbtnStrokeColor = new UIColorPickerButton();
        JLabel lblStrokeWidth = new JLabel(BUNDLE.getString("PagesService.editor.labelStrokeWidth"));
        spnrStrokeWidth = new JSpinner();
        JLabel lblFillColor = new JLabel(BUNDLE.getString("PagesService.editor.labelFillColor"));
        cpbtnFillColor = new UIColorPickerButton();
        JLabel lblUseFillColor = new JLabel(BUNDLE.getString("PagesService.editor.labelUseFillColor"));
        // Starts off and receives the DTO value further down, before its listener is attached, so
        // loading does not run the preview or reset-link logic.
        oobUseFillColor = new OnOffButton(false);
        lblDefaultDesign = new JLabel("<html><u>" + BUNDLE.getString("PagesService.editor.labelDefaultDesign") + "</u></html>");
        // Enabled only when the DTO reports non-default design settings.
        lblDefaultDesign.setEnabled(!settingsDto.isDefaultSettings());
        lblDefaultDesign.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        lblDefaultDesign.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblDefaultDesign.addMouseListener(new MouseAdapter() {
                                          @Override
                                          public void mouseReleased(MouseEvent e) {
                                              // Restores the default design: fixed fill and stroke
                                              // colors, fill switched off, and a fresh spinner
                                              // model with value 1 in the range 0..10. The label
                                              // is disabled last so it ends off after the other
                                              // listeners have reacted.
                                              cpbtnFillColor.setColor(Color.decode("#ff9326"));
                                              oobUseFillColor.setOn(false);
                                              cpbtnStrokeColor.setColor(Color.decode("#4a4a4a"));
                                              spnrStrokeWidth.setModel(new SpinnerNumberModel(1, 0, 10, 1));
                                              lblDefaultDesign.setEnabled(false);
                                              pnlPreview.repaint();
                                          }
                                      });
        pnlPreview = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g;

                // Desktop font hints are added only when the platform supplies them as a Map;
                // otherwise just the two hints below apply.
                if (Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints") instanceof Map<?, ?> hints) {
                    g2.addRenderingHints(hints);
                }

                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

                // The box is inset 15 px on every side and uses the panel size, not its position:
                // a 200x120 panel gives a 170x90 box at (15, 15) with 5 px corner arcs.
                Rectangle bounds = this.getBounds();
                int x = 15;
                int y = 15;
                int width = (int) (bounds.getWidth() - 30);
                int height = (int) (bounds.getHeight() - 30);
                // With fill off, a fully transparent color is used so only the outline shows.
                g2.setColor(oobUseFillColor.isOn() ? cpbtnFillColor.getColor() : new Color(0, 0, 0, 0));
                g2.fillRoundRect(x, y, width, height, 5, 5);
                Stroke oldStroke = g2.getStroke();
                // The spinner holds an Integer, used as the outline width in pixels; the previous
                // stroke is put back afterwards so later painting with this Graphics is
                // unaffected.
                g2.setStroke(new BasicStroke(Integer.valueOf((int) spnrStrokeWidth.getValue()).floatValue()));
                g2.setColor(cpbtnStrokeColor.getColor());
                g2.drawRoundRect(x, y, width, height, 5, 5);
                g2.setStroke(oldStroke);
                g2.setColor(Color.BLACK);
            }
        };
        JLabel lblSettingsForObjects = new JLabel(BUNDLE.getString("PagesService.editor.settingsForObjects"));
        cbCustomLayoutables = new JComboBox<>();
        // Selecting an entry loads it into the per-object controls; the handler skips null
        // selections, which occur while the combo is being emptied.
        cbCustomLayoutables.addActionListener(this::cbCustomLayoutablesActionPerformed);
        cbCustomLayoutables.setRenderer(new CustomLayoutComboBoxRenderer(this.selectedLocale));
        JButton btnEditCustomLayout = UIHelper.getIconButton("icon:o24/pencil.png", UIColorScheme.PELRABEX_TAB_BACKGROUND);
        btnEditCustomLayout.addActionListener(this::btnEditCustomLayoutActionPerformed);
        JLabel lblHelpEditCustomLayout = UIHelper.getHelpTooltipLabel(
                BUNDLE.getString("PagesService.editor.helpTooltip.SettingsForObjectsCustomLayout"));

        JLabel lblShowBreakdownIcon = new JLabel(BUNDLE.getString("PagesService.editor.showBreakdownIcon"));
        oobShowBreakdownIcons = new OnOffButton(false);
        // Listens to the "on" property, so programmatic changes from loadSettingsForObjects() also
        // reach the handler and write the same value back.
        oobShowBreakdownIcons.addPropertyChangeListener("on", this::oobShowBreakdownIconsActionPerformed);

        JLabel lblShowInformationIcon = new JLabel(BUNDLE.getString("PagesService.editor.showInformationIcon"));
        oobShowInformationIcons = new OnOffButton(false);
        oobShowInformationIcons.addPropertyChangeListener("on", this::oobShowInformationIconsActionPerformed);
        JLabel lblFollowLink = new JLabel(BUNDLE.getString("PagesService.editor.followLinkWhenClickingObject"));
        oobFollowLink = new OnOffButton(false);
        oobFollowLink.addPropertyChangeListener("on", this::oobFollowLinkActionPerformed);

        rbFollowBreakdown = new JRadioButton(BUNDLE.getString("PagesService.editor.followBreakdown"));
        rbFollowBreakdown.setBackground(UIColorScheme.PELRABEX_GRAY_LIGHT);
        rbFollowBreakdown.addActionListener(this::rbFollowBreakdownActionPerformed);
        // Follow-breakdown is the starting choice; the button group keeps the two options
        // exclusive.
        rbFollowBreakdown.setSelected(true);
        rbOpenDocument = new JRadioButton(BUNDLE.getString("PagesService.editor.openDocument"));
        rbOpenDocument.setBackground(UIColorScheme.PELRABEX_GRAY_LIGHT);
        rbOpenDocument.addActionListener(this::rbOpenDocumentActionPerformed);
        rbOpenDocument.setSelected(false);
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(rbFollowBreakdown);
        buttonGroup.add(rbOpenDocument);

        cpbtnStrokeColor.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        cpbtnFillColor.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        // Color.decode parses the DTO's color strings and throws NumberFormatException for a
        // malformed one.
        cpbtnStrokeColor.setColor(Color.decode(settingsDto.getStrokeColor()));
        cpbtnFillColor.setColor(Color.decode(settingsDto.getFillColor()));
        // Fill state is applied before the listener below exists, so here the enabling of the fill
        // label and button is done by hand.
        oobUseFillColor.setOn(settingsDto.getUseFillColor());
        lblFillColor.setEnabled(oobUseFillColor.isOn());
        cpbtnFillColor.setEnabled(oobUseFillColor.isOn());
        // Range 0..10 with step 1, starting at the DTO width; SpinnerNumberModel throws
        // IllegalArgumentException if that width lies outside the range.
        spnrStrokeWidth.setModel(new SpinnerNumberModel(settingsDto.getStrokeWidth(), 0, 10, 1));
        lblSelectedObject.setFont(lblSelectedObject.getFont().deriveFont(Font.BOLD));

        // The buttons were created with the DTO icons; updateIcon swaps in a 16x16 scaled image
        // once it has loaded.
        updateIcon(btnBreakdownIcons, URLS.createURL(settingsDto.getBreakdownIcons()));
        // The chooser passes back the picked URL; keeping its string form lets save() and
        // areIconsDefault() work on the same text as the default references.
        btnBreakdownIcons.addActionListener(e -> UIHelper.selectIcon(store, (Component) e.getSource(), UIImageChooser.ImageTag.BREAKDOWNS, url -> {
            breakdownIcon = url.toString();
            lblDefaultIcons.setEnabled(!areIconsDefault());
            updateIcon(btnBreakdownIcons, url);
        }));
        updateIcon(btnInformationIcons, URLS.createURL(settingsDto.getInformationIcons()));
        btnInformationIcons.addActionListener(e -> UIHelper.selectIcon(store, (Component) e.getSource(), UIImageChooser.ImageTag.INFORMATION, url -> {
            informationIcon = url.toString();
            lblDefaultIcons.setEnabled(!areIconsDefault());
            updateIcon(btnInformationIcons, url);
        }));
        // Every design control repaints the preview and re-evaluates whether the design reset link
        // should be enabled.
        cpbtnStrokeColor.addPropertyChangeListener("color", evt -> {
            lblDefaultDesign.setEnabled(!isDefaultSettings());
            pnlPreview.repaint();
        });
        spnrStrokeWidth.addChangeListener(evt -> {
            lblDefaultDesign.setEnabled(!isDefaultSettings());
            pnlPreview.repaint();
        });
        oobUseFillColor.addPropertyChangeListener("on", evt -> {
            lblFillColor.setEnabled(oobUseFillColor.isOn());
            cpbtnFillColor.setEnabled(oobUseFillColor.isOn());
            lblDefaultDesign.setEnabled(!isDefaultSettings());
            pnlPreview.repaint();
        });
        cpbtnFillColor.addPropertyChangeListener("color", evt -> {
            lblDefaultDesign.setEnabled(!isDefaultSettings());
            pnlPreview.repaint();
        });
        pnlPreview.setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));
        lblSettingsForObjects.setFont(lblSettingsForObjects.getFont().deriveFont(Font.BOLD));
        // Runs after all per-object widgets exist, because it fills the combo and loads the
        // selected entry into the toggles and radio buttons.
        setSettingsForObjectsList(settingsDto.getSettingsForObjects());

        // Two columns share extra width 30/70, and the ninth of ten rows takes any leftover
        // height.
        this.setLayout(new MigLayout("insets 14, width 300::", "[grow 30][grow 70]", "[][][][][][][][][grow][]"));

        this.add(lblBreadcrumbs, "span, split 2");
        this.add(oobBreadcrumbs, "gapbefore push, wrap");
        this.add(lblShadowsOnObjects, "span, split 2");
        this.add(oobShadowsOnObjects, "gapbefore push, wrap");
        this.add(lblShowMiniMap, "span, split 2");
        this.add(oobShowMiniMap, "gapbefore push, wrap");
        this.add(lblIcons, "span, gaptop 14, gapbottom 14, wrap");
        this.add(lblBreakdownIcons, "span, split 2");
        this.add(btnBreakdownIcons, "gapbefore push, width 16!, height 16!, wrap");
        this.add(lblInformationIcons, "span, split 2");
        this.add(btnInformationIcons, "gapbefore push, width 16!, height 16!, wrap");
        this.add(lblDefaultIcons, "span, wrap");
        this.add(lblSelectedObject, "span, gaptop 14, gapbottom 14, wrap");
        this.add(lblStrokeColor, "split 2");
        this.add(cpbtnStrokeColor, "gapbefore push");
        // The preview sits in the second column and spans the stroke color, stroke width and
        // use-fill rows.
        this.add(pnlPreview, "spany 3, grow, wrap");
        this.add(lblStrokeWidth, "split 2");
        this.add(spnrStrokeWidth, "gapbefore push, wrap");
        this.add(lblUseFillColor, "top, split 2");
        this.add(oobUseFillColor, "gapbefore push, top, wrap");
        this.add(lblFillColor, "gapbefore 14, split 2");
        this.add(cpbtnFillColor, "gapbefore push, top, wrap");
        this.add(lblDefaultDesign, "span, wrap");
        this.add(lblSettingsForObjects, "span, gaptop 14, gapbottom 14, wrap");
        // Nested panel groups the per-object controls on a light gray background.
        JPanel pnlObjectSettings = new JPanel();
        pnlObjectSettings.setLayout(new MigLayout("fillx"));
        pnlObjectSettings.setBackground(UIColorScheme.PELRABEX_GRAY_LIGHT);
        pnlObjectSettings.add(cbCustomLayoutables, "span, split 3, growx");
        pnlObjectSettings.add(btnEditCustomLayout);
        pnlObjectSettings.add(lblHelpEditCustomLayout, "wrap");
        pnlObjectSettings.add(lblShowBreakdownIcon, "span, split 2");
        pnlObjectSettings.add(oobShowBreakdownIcons, "gapbefore push, wrap");
        pnlObjectSettings.add(lblShowInformationIcon, "span, split 2");
        pnlObjectSettings.add(oobShowInformationIcons, "gapbefore push, wrap");
        pnlObjectSettings.add(lblFollowLink, "span, split 2");
        pnlObjectSettings.add(oobFollowLink, "gapbefore push, wrap");
        pnlObjectSettings.add(rbFollowBreakdown, "gapbefore 14, wrap");
        pnlObjectSettings.add(rbOpenDocument, "gapbefore 14, wrap");
        this.add(pnlObjectSettings, "span, growx, wrap");
    }

    /**
     * Scales the image to 16x16, then waits on a MediaTracker inside a SwingWorker so loading
     * happens off the event thread; done() runs on the event thread and installs the icon, even
     * when the wait ended with an exception.
     */
    private void updateIcon(JButton btn, URL url) {
        Image scaledImage = new HiDpiIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH);
        MediaTracker tracker = new MediaTracker(btn);
        tracker.addImage(scaledImage, 0);

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                tracker.waitForAll();
                return null;
            }

            @Override
            protected void done() {
                btn.setIcon(new HiDpiIcon(new Image[]{scaledImage}));
                btn.revalidate();
                btn.repaint();
            }
        }.execute();
    }

    /**
     * True only when both fields equal the same references the reset link restores; changing
     * either one enables the link.
     */
    private boolean areIconsDefault() {
        return "icon:o16/nav_down.png".equals(breakdownIcon) && "icon:o16/information.png".equals(informationIcon);
    }

    /**
     * Default design means stroke color #4a4a4a after colorToHex, width 1 and fill off; the fill
     * color itself is not compared, so any fill color with fill switched off still counts as
     * default.
     */
    private boolean isDefaultSettings() {
        boolean isFillDefault = false == oobUseFillColor.isOn();
        return "#4a4a4a".equals(colorToHex(cpbtnStrokeColor.getColor())) && 1 == (Integer) spnrStrokeWidth.getValue() && isFillDefault;
    }

    /**
     * Copies widget state into the DTO, with colors as lowercase #rrggbb from colorToHex;
     * per-object entries were already changed by their listeners, so only the list is handed over.
     */
    public void save() {
        settingsDto.setBreadcrumbs(oobBreadcrumbs.isOn());
        settingsDto.setShadowsOnObjects(oobShadowsOnObjects.isOn());
        settingsDto.setBreakdownIcons(breakdownIcon);
        settingsDto.setInformationIcons(informationIcon);
        settingsDto.setShowMiniMap(oobShowMiniMap.isOn());
        settingsDto.setStrokeColor(colorToHex(cpbtnStrokeColor.getColor()));
        settingsDto.setStrokeWidth((Integer) spnrStrokeWidth.getValue());
        settingsDto.setFillColor(colorToHex(cpbtnFillColor.getColor()));
        settingsDto.setUseFillColor(oobUseFillColor.isOn());
        settingsDto.setSettingsForObjects(settingsForObjectsList);
    }

    /**
     * Picks any entry flagged as default layout, or a new one from the factory if none is flagged,
     * and passes it to UIHelper.addIfMissing with the list and combo; selecting it fires the combo
     * listener, which loads it. Any exception is rethrown unchecked.
     */
    private void selectDefaultObjectSettings() {
        try {
            selectedObjectSettings = settingsForObjectsList.stream()
                    .filter(CustomLayoutable::isDefaultLayout)
                    .findAny()
                    .orElseGet(SettingsForObjects::newDefaultSettingsForObjects);
            UIHelper.addIfMissing(selectedObjectSettings, settingsForObjectsList, cbCustomLayoutables);
            cbCustomLayoutables.setSelectedItem(selectedObjectSettings);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pushes the selected entry into the per-object controls. The radio buttons are set before the
     * follow-link toggle so that, when the toggle's listener reacts, it reads the matching radio
     * and writes the same link mode back.
     */
    private void loadSettingsForObjects() {
        if (selectedObjectSettings != null) {
            oobShowBreakdownIcons.setOn(!selectedObjectSettings.isHideBreakdownIcon());
            oobShowInformationIcons.setOn(!selectedObjectSettings.isHideInformationIcon());
            switch (selectedObjectSettings.getFollowLinks()) {
                case FOLLOW_BREAKDOWN:
                    rbFollowBreakdown.setSelected(true);
                    rbOpenDocument.setSelected(false);
                    oobFollowLink.setOn(true);
                    break;
                case OPEN_DOCUMENT:
                    rbFollowBreakdown.setSelected(false);
                    rbOpenDocument.setSelected(true);
                    oobFollowLink.setOn(true);
                    break;
                // For NONE the radio selection is kept and only disabled; switching the toggle on
                // again re-enables both through oobFollowLinkActionPerformed.
                case NONE:
                    rbFollowBreakdown.setEnabled(false);
                    rbOpenDocument.setEnabled(false);
                    oobFollowLink.setOn(false);
                    break;
            }
        }
    }

    private void cbCustomLayoutablesActionPerformed(ActionEvent event) {
        if (cbCustomLayoutables.getSelectedItem() != null) {
            selectedObjectSettings = (SettingsForObjects) cbCustomLayoutables.getSelectedItem();
            loadSettingsForObjects();
        }
    }

    /**
     * Read-only view for the custom layout editor, which returns its changes only through the
     * callback.
     */
    private List<SettingsForObjects> getSettingsForObjectsList() {
        return Collections.unmodifiableList(settingsForObjectsList);
    }

    /**
     * Replaces the contents rather than the list object, so save() and other holders keep a valid
     * reference. Adding the first item to the emptied combo selects and loads it;
     * selectDefaultObjectSettings() then moves the selection to the default entry.
     */
    private void setSettingsForObjectsList(List<SettingsForObjects> settingsForObjectsList) {
        this.settingsForObjectsList.clear();
        this.settingsForObjectsList.addAll(settingsForObjectsList);
        cbCustomLayoutables.removeAllItems();
        this.settingsForObjectsList.forEach(cbCustomLayoutables::addItem);
        selectDefaultObjectSettings();
        loadSettingsForObjects();
    }

    /**
     * The editor gets a read-only view and replaces the list through the callback; once setVisible
     * returns, the default entry is selected and loaded again, so the combo ends on it rather than
     * on the earlier choice.
     */
    private void btnEditCustomLayoutActionPerformed(ActionEvent event) {
        CustomLayoutEditor popup = new CustomLayoutEditor(
                UIHelper.getPagesProfileEditor(this),
                store,
                ModelObjectLayout.LayoutType.OBJECT,
                getSettingsForObjectsList(),
                CustomLayoutEditor.CustomLayoutType.MODEL_AREA_OBJECTS,
                customLayoutables -> setSettingsForObjectsList(customLayoutables.stream().map(SettingsForObjects.class::cast)
                        .collect(Collectors.toUnmodifiableList())),
                queryBuilderFactory, selectedLocale, executor);
        popup.setVisible(true);
        selectDefaultObjectSettings();
        loadSettingsForObjects();
    }

    /**
     * Stored inverted: the entry keeps a hide flag while the toggle shows visibility.
     */
    private void oobShowBreakdownIconsActionPerformed(PropertyChangeEvent e) {
        if (selectedObjectSettings != null) {
            selectedObjectSettings.setHideBreakdownIcon(!oobShowBreakdownIcons.isOn());
        }
    }

    private void oobShowInformationIconsActionPerformed(PropertyChangeEvent e) {
        if (selectedObjectSettings != null) {
            selectedObjectSettings.setHideInformationIcon(!oobShowInformationIcons.isOn());
        }
    }

    /**
     * Maps toggle and radio to a link mode: on with follow-breakdown gives FOLLOW_BREAKDOWN, on
     * with open-document gives OPEN_DOCUMENT, off gives NONE. The radios follow the toggle's
     * enabled state even when no entry is selected.
     */
    private void oobFollowLinkActionPerformed(PropertyChangeEvent e) {
        if (selectedObjectSettings != null) {
            if (oobFollowLink.isOn()) {
                if (rbFollowBreakdown.isSelected()) {
                    selectedObjectSettings.setFollowLink(JsonGenerator.FollowLinks.FOLLOW_BREAKDOWN);
                }
                if (rbOpenDocument.isSelected()) {
                    selectedObjectSettings.setFollowLink(JsonGenerator.FollowLinks.OPEN_DOCUMENT);
                }
            } else {
                selectedObjectSettings.setFollowLink(JsonGenerator.FollowLinks.NONE);
            }
        }
        rbOpenDocument.setEnabled(oobFollowLink.isOn());
        rbFollowBreakdown.setEnabled(oobFollowLink.isOn());
    }

    /**
     * Acts only while this radio is selected; the sibling handler covers the other option.
     */
    private void rbFollowBreakdownActionPerformed(ActionEvent e) {
        if (selectedObjectSettings != null && rbFollowBreakdown.isSelected()) {
            selectedObjectSettings.setFollowLink(JsonGenerator.FollowLinks.FOLLOW_BREAKDOWN);
        }
    }

    private void rbOpenDocumentActionPerformed(ActionEvent e) {
        if (selectedObjectSettings != null && rbOpenDocument.isSelected()) {
            selectedObjectSettings.setFollowLink(JsonGenerator.FollowLinks.OPEN_DOCUMENT);
        }
    }

    /**
     * Formats RGB as lowercase two-digit hex and drops alpha: red 255, green 0, blue 16 gives
     * #ff0010, the form that isDefaultSettings() compares against.
     */
    private String colorToHex(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}
