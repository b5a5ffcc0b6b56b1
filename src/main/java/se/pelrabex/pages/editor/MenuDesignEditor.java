/*
 * Swing panel that edits the header menu design of a Layout: the logo, the header background and
 * text colors, whether the menu sits under or next to the logo, the optional background image and
 * the menu height. Each control writes its change straight into the Layout's MenuDesignDto or
 * Theme and enables the underlined default-design link. Clicking that link installs fresh defaults
 * and pushes them back into the controls. setPublishProfileLayout loads a layout into the
 * controls, registers the on/off listeners and disables the link when every compared value equals
 * the defaults. Logo and background editing go through LogoEditor on the shared executor, and logo
 * images are also handed to the PreviewGenerator.
 */
package se.pelrabex.pages.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatter;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.colors.UIColorPickerButton;
import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.MenuDesignDto;
import se.pelrabex.pages.dto.layout.Theme;
import se.pelrabex.pages.editor.preview.PreviewGenerator;
import se.pelrabex.pages.editor.widgets.ImageViewer;
import se.pelrabex.pages.helpers.PublishHelper;
import se.pelrabex.pages.helpers.UIHelper;

public class MenuDesignEditor extends JPanel {

    /**
     * Loaded once for the class, so the renderer and formatter classes below share the same
     * localized texts.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");
    
    private final ExecutorService executor;
    private final PreviewGenerator previewGenerator;
    /**
     * Fetched once per panel and shown whenever the logo name is blank or the design is reset.
     */
    private final BufferedImage defaultLogoImage = PublishHelper.getDefaultLogo();
    private final OnOffButton oobLogo;
    private final ImageViewer logoViewer;
    private final JButton btnEditLogo;
    private final UIColorPickerButton cpbtnBackgroundColor;
    private final UIColorPickerButton cpbtnTextAndIconColor;
    private final JComboBox<Boolean> cbLayout;
    private final JLabel lblBackgroundImage;
    private final OnOffButton oobBackgroundImage;
    private final ImageViewer backgroundImageViewer;
    private final JButton btnEditBackgroundImage;
    private final JSpinner spnrHeight;
    private final JLabel lblDefaultDesign;
    /**
     * Replaced by setPublishProfileLayout; the button handlers and the reset link read this field
     * at the time they run.
     */
    private Layout layout;
    /**
     * Null means no logo, which turns the logo switch off. An empty or blank name means a logo is
     * set but shows the default image.
     */
    private String logoName;
    private BufferedImage logoImage;
    /**
     * Remembers the last background image data string, so switching the background image off and
     * on again can restore it.
     */
    private String backgroundImage;

    public MenuDesignEditor(Layout layout, ExecutorService executor, PreviewGenerator previewGenerator) {
        this.layout = layout;
        this.executor = executor;
        this.previewGenerator = previewGenerator;
        JLabel lblTitle = new JLabel(BUNDLE.getString("PagesService.editor.labelMenuDesign"));
        lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD));

        // The HTML underline makes the label look like a link; its enabled state shows whether the
        // design differs from the defaults.
        lblDefaultDesign = new JLabel("<html><u>" + BUNDLE.getString("PagesService.editor.labelDefaultDesign") + "</u></html>");
        JLabel lblLogo = new JLabel(BUNDLE.getString("PagesService.editor.labelLogo"));
        // The switch starts on whenever the DTO has any logo name, including an empty one.
        oobLogo = new OnOffButton(layout.getMenuDesignDto().getLogo() != null);
        
        logoViewer = new ImageViewer();
        btnEditLogo = UIHelper.getIconButton("icon:o24/pencil.png", null);
        
        logoViewer.setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));
        logoViewer.setVisible(oobLogo.isOn());
        btnEditLogo.setVisible(oobLogo.isOn());
        btnEditLogo.addActionListener(e -> btnEditLogoActionPerformed());

        JLabel lblBackgroundColor = new JLabel(BUNDLE.getString("PagesService.editor.labelBackgroundColor"));
       
        cpbtnBackgroundColor = new UIColorPickerButton();
        cpbtnBackgroundColor.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        // The picker reports changes through a "color" property; the new color is stored in the
        // theme as a lowercase hex string.
        cpbtnBackgroundColor.addPropertyChangeListener("color", e -> {
            lblDefaultDesign.setEnabled(true);
            layout.getTheme().setHeaderBackgroundColor(colorToHex(cpbtnBackgroundColor.getColor()));
        });

        JLabel lblTextAndIconColor = new JLabel(BUNDLE.getString("PagesService.editor.labelTextAndIconColor"));
        
        cpbtnTextAndIconColor = new UIColorPickerButton();
        cpbtnTextAndIconColor.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        cpbtnTextAndIconColor.addPropertyChangeListener("color", e -> {
            lblDefaultDesign.setEnabled(true);
            layout.getTheme().setHeaderTextColor(colorToHex(cpbtnTextAndIconColor.getColor()));
        });

        JLabel lblLayout = new JLabel(BUNDLE.getString("PagesService.editor.labelLayout"));
        
        cbLayout = new JComboBox<>();
        cbLayout.setRenderer(new LayoutComboBoxRenderer());
        cbLayout.addItem(false);
        cbLayout.addItem(true);
        cbLayout.addActionListener(e -> {
            lblDefaultDesign.setEnabled(true);
            // A null selection counts as false, which is the next-to-logo choice.
            layout.getMenuDesignDto().setShowAdvancedMenu(cbLayout.getSelectedItem() != null
                    && (Boolean)cbLayout.getSelectedItem());
            // Only the under-logo layout (true) allows a background image; the other choice also
            // switches the image off.
            setBackgroundImageEnabled(cbLayout.getSelectedItem() != null
            && (Boolean)cbLayout.getSelectedItem());
        });

        lblBackgroundImage = new JLabel(BUNDLE.getString("PagesService.editor.labelBackgroundImage"));
        
        oobBackgroundImage = new OnOffButton(layout.getMenuDesignDto().getBackgroundImage() != null);
        
        backgroundImageViewer = new ImageViewer();
        backgroundImageViewer.setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));
        
        btnEditBackgroundImage = UIHelper.getIconButton("icon:o24/pencil.png", null);
        backgroundImageViewer.setVisible(oobBackgroundImage.isOn());
        btnEditBackgroundImage.setVisible(oobBackgroundImage.isOn());
        btnEditBackgroundImage.addActionListener(e -> btnEditBackgroundImageActionPerformed());

        JLabel lblHeight = new JLabel(BUNDLE.getString("PagesService.editor.labelHeight"));

        spnrHeight = new JSpinner();
        // Starts at 100 and allows 0 to 150 in steps of 1; 0 is displayed as the localized auto
        // text by TextFormatter.
        spnrHeight.setModel(new SpinnerNumberModel(100, 0, 150, 1));
        // A spinner with a number model uses a NumberEditor, which extends DefaultEditor, so this
        // cast reaches its text field.
        JFormattedTextField textField = ((JSpinner.DefaultEditor)spnrHeight.getEditor()).getTextField();
        textField.setFormatterFactory(new JFormattedTextField.AbstractFormatterFactory() {
            @Override
            public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
                MenuDesignEditor.TextFormatter formatter = new MenuDesignEditor.TextFormatter();
                // Committing on each valid edit updates the spinner value, and so the DTO height,
                // while the user types. Because stringToValue never rejects text, every edit
                // counts as valid.
                formatter.setCommitsOnValidEdit(true);
                return formatter;
            }
        });
        
        // Set before the change listener is added, so loading the initial height neither writes
        // back to the DTO nor enables the link.
        spnrHeight.setValue(layout.getMenuDesignDto().getHeight());
        spnrHeight.addChangeListener(e -> {
            lblDefaultDesign.setEnabled(true);
            layout.getMenuDesignDto().setHeight((int)spnrHeight.getValue());
        });

        lblDefaultDesign.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        lblDefaultDesign.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblDefaultDesign.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                lblDefaultDesignClicked();
            }
        });

        // Each row puts a label in column 0 and pushes its control to the right in column 1.
        setLayout(new MigLayout("", "[grow]", ""));
        
        add(lblTitle, "wrap");
        add(lblLogo);
        add(oobLogo, "gapbefore push, wrap");
        // With hidemode 2 a hidden viewer and button take no space, so the row collapses when the
        // logo is switched off.
        add(logoViewer, "w 100, h 100, hidemode 2");
        add(btnEditLogo, "gapbefore push, hidemode 2, wrap");
        add(lblBackgroundColor);
        add(cpbtnBackgroundColor, "gapbefore push, wrap");
        add(lblTextAndIconColor);
        add(cpbtnTextAndIconColor, "gapbefore push, wrap");
        add(lblLayout, "span 2");
        // The label spans both columns of row 5, and the combo box joins its cell there, pushed to
        // the right edge.
        add(cbLayout, "cell 0 5, gapbefore push, wrap");
        add(lblBackgroundImage);
        add(oobBackgroundImage, "gapbefore push, wrap");
        add(backgroundImageViewer, "w 150, h 50, hidemode 2");
        add(btnEditBackgroundImage, "gapbefore push, hidemode 2, wrap");
        add(lblHeight, "span 2");   
        // Same placement as the layout row: the spinner shares the spanned cell of row 8.
        add(spnrHeight, "cell 0 8, gapbefore push, wrap");
        add(lblDefaultDesign);
    }

    public BufferedImage getLogoImage() {
        return logoImage;
    }

    /**
     * Keeps the field, the small viewer and the preview generator showing the same image.
     */
    public void setLogoImage(BufferedImage logoImage) {
        this.logoImage = logoImage;
        this.logoViewer.setImage(logoImage);
        this.previewGenerator.setLogoImage(logoImage);
    }

    public void setPublishProfileLayout(Layout layout) {
        this.layout = layout;
        logoName = layout.getMenuDesignDto().getLogo();
        oobLogo.setOn(logoName != null);
        logoViewer.setVisible(logoName != null);
        btnEditLogo.setVisible(logoName != null);
        
        // A blank, non-null name means the logo is on without a custom file, so the viewer shows
        // the default logo.
        if (logoName != null && logoName.isBlank()) {
            logoViewer.setImage(defaultLogoImage);
        }
        // Switching on keeps the current name or stores an empty one, so the DTO records a logo
        // that uses the default image. Switching off stores null. The relayout is needed because
        // hidden rows collapse.
        oobLogo.addPropertyChangeListener("on", evt -> {
            lblDefaultDesign.setEnabled(true);
            if (oobLogo.isOn()) {
                layout.getMenuDesignDto().setLogo(logoName == null ? (logoName = "") : logoName);
                logoViewer.setImage(logoImage);
            } else {
                layout.getMenuDesignDto().setLogo(null);
            }
            logoViewer.setVisible(oobLogo.isOn());
            btnEditLogo.setVisible(oobLogo.isOn());
            revalidate();
            repaint();
        });

        backgroundImage = layout.getMenuDesignDto().getBackgroundImage();
        oobBackgroundImage.setOn(layout.getMenuDesignDto().getBackgroundImage() != null);
        // A missing background is shown as a 1x1 RGB placeholder; otherwise the data URL is
        // decoded through LogoEditor.
        backgroundImageViewer.setImage(layout.getMenuDesignDto().getBackgroundImage() == null
                ? new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)
                : LogoEditor.dataURLToImage(layout.getMenuDesignDto().getBackgroundImage()));
        
        backgroundImageViewer.setVisible(oobBackgroundImage.isOn());
        btnEditBackgroundImage.setVisible(oobBackgroundImage.isOn());
        oobBackgroundImage.addPropertyChangeListener("on", evt -> {
            lblDefaultDesign.setEnabled(true);
            if (oobBackgroundImage.isOn()) {
                // Restores the remembered data string, which is null if no background image has
                // been chosen yet.
                layout.getMenuDesignDto().setBackgroundImage(backgroundImage == null ? null : backgroundImage);
            } else {
                layout.getMenuDesignDto().setBackgroundImage(null);
            }
            backgroundImageViewer.setVisible(oobBackgroundImage.isOn());
            btnEditBackgroundImage.setVisible(oobBackgroundImage.isOn());
        });
        
        // Color.decode parses the stored hex string; for example "#ff8000" becomes red 255, green
        // 128, blue 0.
        cpbtnBackgroundColor.setColor(Color.decode(layout.getTheme().getHeaderBackgroundColor()));
        cpbtnTextAndIconColor.setColor(Color.decode(layout.getTheme().getHeaderTextColor()));
        // The combo box holds Boolean items, so selecting the DTO flag picks the matching layout
        // entry.
        cbLayout.setSelectedItem(layout.getMenuDesignDto().isShowAdvancedMenu());
        
        spnrHeight.setValue(layout.getMenuDesignDto().getHeight());

        // A new DTO and Theme provide the default values to compare against.
        MenuDesignDto defaultMenuDesign = new MenuDesignDto();
        Theme defaultTheme = new Theme();
        // This check runs after the setters above, because setting the combo box and spinner can
        // fire their listeners, which enable the link. All seven values must match their defaults
        // for the link to be disabled. This includes the hover color, which no control here edits
        // but the reset restores.
        if (Objects.equals(layout.getMenuDesignDto().getLogo(), defaultMenuDesign.getLogo()) &&
            Objects.equals(layout.getTheme().getHeaderBackgroundColor(), defaultTheme.getHeaderBackgroundColor()) &&
            Objects.equals(layout.getTheme().getHeaderTextColor(), defaultTheme.getHeaderTextColor()) &&
            Objects.equals(layout.getTheme().getHeaderTextHoverColor(), defaultTheme.getHeaderTextHoverColor()) &&
            Objects.equals(layout.getMenuDesignDto().isShowAdvancedMenu(), defaultMenuDesign.isShowAdvancedMenu()) &&
            Objects.equals(layout.getMenuDesignDto().getBackgroundImage(), defaultMenuDesign.getBackgroundImage()) && 
            Objects.equals(layout.getMenuDesignDto().getHeight(), defaultMenuDesign.getHeight())
        ) {
            lblDefaultDesign.setEnabled(false);
        }
    }

    private void btnEditLogoActionPerformed() {
        // Opens the editor with the current name and image; nothing changes unless the dialog is
        // confirmed.
        LogoEditor editor = new LogoEditor(UIHelper.getPagesProfileEditor(this), logoName, logoImage, executor);
        if (editor.showLogoEditor()) {
            logoImage = editor.getSelectedImage();
            logoName = editor.getSelectedFileName();
            previewGenerator.setLogoImage(logoImage);
            // The DTO stores only the file name, while the image itself goes to the viewer and the
            // preview.
            layout.getMenuDesignDto().setLogo(logoName);
            logoViewer.setImage(logoImage);
            // A non-empty name from the editor enables the reset link.
            if (!logoName.equals("")) {
                lblDefaultDesign.setEnabled(true);
            }
        }
    }

    private void btnEditBackgroundImageActionPerformed() {
        // Uses the editor with the stored data string and position; the position is written back
        // along with the image.
        LogoEditor editor = new LogoEditor(UIHelper.getPagesProfileEditor(this),
                layout.getMenuDesignDto().getBackgroundImage(), executor, layout.getMenuDesignDto().getBackgroundImagePosition());
        if (editor.showLogoEditor()) {
            // Kept in the field as well as the DTO, so the off/on switch can restore this image
            // later.
            backgroundImage = editor.getSelectedImageInBase64();
            layout.getMenuDesignDto().setBackgroundImage(editor.getSelectedImageInBase64());
            layout.getMenuDesignDto().setBackgroundImagePosition(editor.getImagePosition());
            // A null selection falls back to the same 1x1 placeholder used when loading a layout.
            backgroundImageViewer.setImage(editor.getSelectedImage() == null
                    ? new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB) : editor.getSelectedImage());
        }
    }
    
    /**
     * Disabling also switches the image off and explains why in a tooltip; enabling clears the
     * tooltip by passing null.
     */
    private void setBackgroundImageEnabled(boolean enabled) {
        oobBackgroundImage.setOn(enabled);
        lblBackgroundImage.setEnabled(enabled);
        oobBackgroundImage.setEnabled(enabled);
        setBackgroundImageTooltip(enabled ? null : BUNDLE.getString("PagesService.editor.labelBackgroundImageTooltip"));
    }

    private void setBackgroundImageTooltip(String tooltip) {
        lblBackgroundImage.setToolTipText(tooltip);
        oobBackgroundImage.setToolTipText(tooltip);
    }

    private void lblDefaultDesignClicked() {
        // Replaces the whole MenuDesignDto but copies only the three header colors into the
        // existing Theme, so other theme values stay as they were.
        layout.setMenuDesignDto(new MenuDesignDto());
        Theme defaultTheme = new Theme();
        layout.getTheme().setHeaderBackgroundColor(defaultTheme.getHeaderBackgroundColor());
        layout.getTheme().setHeaderTextColor(defaultTheme.getHeaderTextColor());
        layout.getTheme().setHeaderTextHoverColor(defaultTheme.getHeaderTextHoverColor());

        logoName = layout.getMenuDesignDto().getLogo();
        oobLogo.setOn(layout.getMenuDesignDto().getLogo() != null);
        // Sets the default logo image directly, because the fresh DTO's logo name alone does not
        // load an image.
        logoImage = defaultLogoImage;
        logoViewer.setImage(defaultLogoImage);
        cpbtnBackgroundColor.setColor(java.awt.Color.decode(layout.getTheme().getHeaderBackgroundColor()));
        cpbtnTextAndIconColor.setColor(java.awt.Color.decode(layout.getTheme().getHeaderTextColor()));
        cbLayout.setSelectedItem(layout.getMenuDesignDto().isShowAdvancedMenu());

        oobBackgroundImage.setOn(layout.getMenuDesignDto().getBackgroundImage() != null);
        spnrHeight.setValue(layout.getMenuDesignDto().getHeight());
        // Disabled last, after the control setters above, whose listeners may have enabled the
        // link again.
        lblDefaultDesign.setEnabled(false);
        
        revalidate();
        repaint();
    }

    private String colorToHex(Color color) {
        // Uses two lowercase hex digits per channel and drops alpha; for example red 255, green
        // 128, blue 0 gives "#ff8000".
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Shows the Boolean layout items as localized text: true is the menu under the logo, false is
     * the menu next to it.
     */
    private static class LayoutComboBoxRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass sets colors, font and border for the cell; only the text is then
            // replaced.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value != null) {
                if ((Boolean) value) {
                    setText(BUNDLE.getString("PagesService.editor.labelMenuUnderLogo"));
                } else {
                    setText(BUNDLE.getString("PagesService.editor.labelMenuNextToLogo"));
                }
            }
            return this;
        }

    }
    
    // Shows a height of 0 as the localized "auto" text and parses it back to 0.
    private static class TextFormatter extends DefaultFormatter {

        @Override
        public Object stringToValue(String text) {
            // The localized auto text and any text that is not an integer both parse to 0. For
            // example, "abc" becomes 0 and is then shown as auto.
            if (BUNDLE.getString("PagesService.editor.labelAuto").equals(text)) {
                return 0;
            }
            try {
                return Integer.valueOf(text);
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public String valueToString(Object value) {
            // Assumes an Integer value, as the spinner's number model supplies.
            if (0 == (int) value) {
                return BUNDLE.getString("PagesService.editor.labelAuto");
            }
            return String.valueOf(value);
        }
    }
}
