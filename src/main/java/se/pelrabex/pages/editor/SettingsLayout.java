/*
 * A scrollable Swing panel edits publishing options held in an AdvancedSettingsDto and a
 * ModelAreaSettingsDto, plus an icon for the web browser kept as raw ICO bytes. The constructor
 * seeds each toggle and text field from the DTOs, lays them out with MigLayout and wires listeners
 * that enable dependent controls. Nothing reaches the DTOs until saveData copies the controls'
 * state into them and hands the icon bytes to the supplied consumer. selectFavicon loads a chosen
 * .ico file, and showIcon decodes it and shows a 20x20 preview; the reset link swaps in the
 * default icon.
 */
package se.pelrabex.pages.editor;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;
import net.sf.image4j.codec.ico.ICODecoder;

import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.pages.dto.layout.AdvancedSettingsDto;
import se.pelrabex.pages.dto.layout.ModelAreaSettingsDto;

public class SettingsLayout extends JPanel implements SavableDtoLayout {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");
    private static final Logger LOG = Logger.getLogger(SettingsLayout.class.getName());
    /**
     * Static, so every instance shares the last folder used for an icon; it starts at the user's
     * home directory and moves to each chosen file's folder.
     */
    private static File previousImageDir = new File(System.getProperty("user.home"));
    private final AdvancedSettingsDto advancedSettingsDto;
    private final ModelAreaSettingsDto modelAreaSettingsDto;
    /**
     * Receives the icon bytes when saveData runs, and only when the field below is non-null.
     */
    private final Consumer<byte[]> iconForWebBrowserSetter;
    private final OnOffButton oobShowModelPrefix,
            oobShowSymbolPrefix,
            oobShowDocumentPrefix,
            oobGeneratePDFFilesForLists,
            oobGenerateXLSFilesForLists,
            oobGeneratePDFFilesForMatrices,
            oobExpandColumns,
            oobPublishWithScrollbars;
    private final JLabel lblIcon, lblUseDefaultIcon;
    private final JTextField tfWebpageTitle;
    private final OnOffButton oobUseExternalSearchEngine;
    private final JTextField tfURL;
    private final OnOffButton oobUseFileEndingASPX;
    private final OnOffButton oobGenerateSearchIndex;
    /**
     * Three states matter to saveData: null means nothing is forwarded; an empty array, set by the
     * reset link, is still forwarded; non-empty bytes are a custom icon read from disk or passed
     * in.
     */
    private byte[] iconForWebBrowser;

    public SettingsLayout(
            AdvancedSettingsDto advancedSettingsDto,
            ModelAreaSettingsDto modelAreaSettingsDto,
            Consumer<byte[]> iconForWebBrowserSetter,
            byte[] defaultIconForWebBrowser,
            byte[] webBrowserIcon) {
        this.advancedSettingsDto = advancedSettingsDto;
        this.modelAreaSettingsDto = modelAreaSettingsDto;
        this.iconForWebBrowserSetter = iconForWebBrowserSetter;
        this.iconForWebBrowser = webBrowserIcon;

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);

        JPanel pnlContent = new JPanel();
        scrollPane.setViewportView(pnlContent);

        JLabel lblPrefixSettings = new JLabel("<html><b>" + BUNDLE.getString("PagesService.editor.labelPrefixSettings") + "</html></b>");
        JLabel lblShowModelPrefix = new JLabel(BUNDLE.getString("PagesService.editor.labelShowModelPrefix"));
        oobShowModelPrefix = new OnOffButton(advancedSettingsDto.getPrefixSettings().isShowModelPrefix());
        JLabel lblShowSymbolPrefix = new JLabel(BUNDLE.getString("PagesService.editor.labelShowObjectPrefix"));
        oobShowSymbolPrefix = new OnOffButton(advancedSettingsDto.getPrefixSettings().isShowSymbolPrefix());
        JLabel lblShowDocumentPrefix = new JLabel(BUNDLE.getString("PagesService.editor.labelShowDocumentPrefix"));
        oobShowDocumentPrefix = new OnOffButton(advancedSettingsDto.getPrefixSettings().isShowDocumentPrefix());

        JLabel lblListSettings = new JLabel("<html><b>" + BUNDLE.getString("PagesService.editor.labelListSettings") + "</html></b>");
        JLabel lblGeneratePDFFilesForLists = new JLabel(BUNDLE.getString("PagesService.editor.labelGeneratePDFFilesForLists"));
        oobGeneratePDFFilesForLists = new OnOffButton(advancedSettingsDto.isGeneratePDFFilesForLists());
        JLabel lblGenerateXLSFilesForLists = new JLabel(BUNDLE.getString("PagesService.editor.labelGenerateXLSFilesForLists"));
        oobGenerateXLSFilesForLists = new OnOffButton(advancedSettingsDto.isGenerateXLSFilesForLists());
        JLabel lblGeneratePDFFilesForMatrices = new JLabel(BUNDLE.getString("PagesService.editor.labelGeneratePDFFilesForMatrices"));
        oobGeneratePDFFilesForMatrices = new OnOffButton(advancedSettingsDto.isGeneratePDFFilesForMatrices());
        JLabel lblExpandColumns = new JLabel(BUNDLE.getString("PagesService.editor.labelExpandColumns"));
        oobExpandColumns = new OnOffButton(advancedSettingsDto.isExpandColumns());

        JLabel lblPublishWithScrollbars = new JLabel(BUNDLE.getString("PagesService.editor.labelPublishWithScrollbars"));
        oobPublishWithScrollbars = new OnOffButton(modelAreaSettingsDto.isScrollableModel());

        JLabel lblIconForWebBrowser = new JLabel(BUNDLE.getString("PagesService.editor.labelIconForWebBrowser"));
        lblIcon = new JLabel();
        lblUseDefaultIcon = new JLabel("<html><u>" + BUNDLE.getString("PagesService.editor.labelUseDefaultIcon") + "</u></html>");
        JButton btnBrowseIcon = new JButton(BUNDLE.getString("PagesService.editor.btnBrowse"));

        JLabel lblWebpageTitle = new JLabel(BUNDLE.getString("PagesService.editor.labelWebpageTitle"));
        tfWebpageTitle = new JTextField(advancedSettingsDto.getWebpageTitle());

        JLabel lblUseExternalSearchEngine = new JLabel(BUNDLE.getString("PagesService.editor.labelUseExternalSearchEngine"));
        oobUseExternalSearchEngine = new OnOffButton(advancedSettingsDto.isUseExternalSearchEngine());
        JLabel lblURL = new JLabel(BUNDLE.getString("PagesService.editor.labelURL"));
        tfURL = new JTextField(advancedSettingsDto.getExternalSearchEngineURL());
        JLabel lblUseFileEndingASPX = new JLabel(BUNDLE.getString("PagesService.editor.labelUseFileEndingASPX"));
        oobUseFileEndingASPX = new OnOffButton(advancedSettingsDto.isUseFileEndingASPX());

        JLabel lblGenerateSearchIndex = new JLabel(BUNDLE.getString("PagesService.editor.labelGenerateSearchIndex"));
        oobGenerateSearchIndex = new OnOffButton(advancedSettingsDto.isGenerateSearchIndex());

        // A non-empty custom icon wins over the default, and only then is the reset link enabled.
        // With only a default, the link is disabled because there is nothing to reset. With
        // neither, no preview is set here.
        if (iconForWebBrowser != null && iconForWebBrowser.length > 0) {
            showIcon(iconForWebBrowser);
            lblUseDefaultIcon.setEnabled(true);
        } else if (defaultIconForWebBrowser != null && defaultIconForWebBrowser.length > 0) {
            showIcon(defaultIconForWebBrowser);
            lblUseDefaultIcon.setEnabled(false);
        }
        lblUseDefaultIcon.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        lblUseDefaultIcon.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Reacts on release rather than click, so one press and release resets the icon once.
        lblUseDefaultIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // An empty array rather than null, so saveData still passes it to the setter. The
                // default bytes are only previewed and are never stored in this field.
                iconForWebBrowser = new byte[0];
                if (defaultIconForWebBrowser != null && defaultIconForWebBrowser.length > 0) {
                    showIcon(defaultIconForWebBrowser);
                } else {
                    // With no default available, the preview is cleared instead of keeping the old
                    // custom image.
                    lblIcon.setIcon(null);
                }
                lblUseDefaultIcon.setEnabled(false);
            }
        });

        // The listeners below fire only on later changes, so the dependent controls must take
        // their starting enabled state from the current toggle values here.
        lblExpandColumns.setEnabled(oobGenerateXLSFilesForLists.isOn());
        oobExpandColumns.setEnabled(oobGenerateXLSFilesForLists.isOn());
        lblURL.setEnabled(oobUseExternalSearchEngine.isOn());
        tfURL.setEnabled(oobUseExternalSearchEngine.isOn());

        // Listens only to the "on" property, so the dependent row follows each flip of the XLS
        // toggle in both directions.
        oobGenerateXLSFilesForLists.addPropertyChangeListener("on", (PropertyChangeEvent evt) -> {
            lblExpandColumns.setEnabled(oobGenerateXLSFilesForLists.isOn());
            oobExpandColumns.setEnabled(oobGenerateXLSFilesForLists.isOn());
        });
        oobUseExternalSearchEngine.addPropertyChangeListener("on", (PropertyChangeEvent evt) -> {
            lblURL.setEnabled(oobUseExternalSearchEngine.isOn());
            tfURL.setEnabled(oobUseExternalSearchEngine.isOn());
        });

        btnBrowseIcon.addActionListener(e -> selectFavicon());

        // Two columns: the first grows and holds the labels, the second holds the toggles.
        // "gapbefore push" moves each toggle to the right edge, and "gapbefore 14" indents rows
        // under their bold headings.
        pnlContent.setLayout(new MigLayout("fillx", "[grow][]"));
        pnlContent.add(lblPrefixSettings, "wrap");
        pnlContent.add(lblShowModelPrefix, "gapbefore 14");
        pnlContent.add(oobShowModelPrefix, "gapbefore push, wrap");
        pnlContent.add(lblShowSymbolPrefix, "gapbefore 14");
        pnlContent.add(oobShowSymbolPrefix, "gapbefore push, wrap");
        pnlContent.add(lblShowDocumentPrefix, "gapbefore 14");
        pnlContent.add(oobShowDocumentPrefix, "gapbefore push, wrap");
        pnlContent.add(lblListSettings, "gaptop 14, wrap");
        pnlContent.add(lblGeneratePDFFilesForLists, "gapbefore 14");
        pnlContent.add(oobGeneratePDFFilesForLists, "gapbefore push, wrap");
        pnlContent.add(lblGenerateXLSFilesForLists, "gapbefore 14");
        pnlContent.add(oobGenerateXLSFilesForLists, "gapbefore push, wrap");
        // Indented further, 24 against 14, to show that this option depends on the XLS toggle
        // above it.
        pnlContent.add(lblExpandColumns, "gapbefore 24");
        pnlContent.add(oobExpandColumns, "gapbefore push, wrap");
        pnlContent.add(lblGeneratePDFFilesForMatrices, "gaptop 21");
        pnlContent.add(oobGeneratePDFFilesForMatrices, "gaptop 21, gapbefore push, wrap");
        pnlContent.add(lblPublishWithScrollbars);
        pnlContent.add(oobPublishWithScrollbars, "gapbefore push, wrap");
        // "split 2" places the label and the icon preview together in the first cell, leaving the
        // browse button in the second column.
        pnlContent.add(lblIconForWebBrowser, "split 2");
        pnlContent.add(lblIcon, "gapbefore 10");
        pnlContent.add(btnBrowseIcon, "gapbefore push, wrap");
        // "span" lets the link cross both columns, and the push gap places it at the right under
        // the browse button.
        pnlContent.add(lblUseDefaultIcon, "span, gapbefore push, wrap");
        pnlContent.add(lblWebpageTitle, "span, split 2");
        pnlContent.add(tfWebpageTitle, "growx, wrap");
        pnlContent.add(lblUseExternalSearchEngine);
        pnlContent.add(oobUseExternalSearchEngine, "gapbefore push, wrap");
        pnlContent.add(lblURL, "gapbefore 10, span, split 2");
        pnlContent.add(tfURL, "growx, wrap");
        pnlContent.add(lblUseFileEndingASPX);
        pnlContent.add(oobUseFileEndingASPX, "gapbefore push, wrap");
        pnlContent.add(lblGenerateSearchIndex);
        pnlContent.add(oobGenerateSearchIndex, "gapbefore push");

        // No insets and "fill", so the scroll pane takes up the whole panel and only the vertical
        // bar appears when the content is taller.
        setLayout(new MigLayout("insets 0, fill"));
        add(scrollPane, "grow");
    }

    /**
     * Writes into the same DTO instances given to the constructor, so the caller sees the changes
     * through its own references. Until this runs, edits live only in the controls.
     */
    @Override
    public void saveData() {
        advancedSettingsDto.getPrefixSettings().setShowModelPrefix(oobShowModelPrefix.isOn());
        advancedSettingsDto.getPrefixSettings().setShowSymbolPrefix(oobShowSymbolPrefix.isOn());
        advancedSettingsDto.getPrefixSettings().setShowDocumentPrefix(oobShowDocumentPrefix.isOn());
        advancedSettingsDto.setGeneratePDFFilesForLists(oobGeneratePDFFilesForLists.isOn());
        advancedSettingsDto.setGenerateXLSFilesForLists(oobGenerateXLSFilesForLists.isOn());
        // Saved as true only when both toggles are on. For example, XLS off with expand on stores
        // false, which matches the disabled state of the expand toggle.
        advancedSettingsDto.setExpandColumns(oobGenerateXLSFilesForLists.isOn() && oobExpandColumns.isOn());
        advancedSettingsDto.setWebpageTitle(tfWebpageTitle.getText());
        advancedSettingsDto.setUseExternalSearchEngine(oobUseExternalSearchEngine.isOn());
        // With the external search engine off, the stored URL is left untouched, so a URL entered
        // earlier survives switching the option off and saving.
        if (oobUseExternalSearchEngine.isOn()) {
            advancedSettingsDto.setExternalSearchEngineURL(tfURL.getText());
        }
        // Null means no icon was passed in and none was chosen or reset, so the setter is not
        // called at all.
        if (iconForWebBrowser != null) {
            iconForWebBrowserSetter.accept(iconForWebBrowser);
        }
        advancedSettingsDto.setUseFileEndingASPX(oobUseFileEndingASPX.isOn());
        advancedSettingsDto.setGenerateSearchIndex(oobGenerateSearchIndex.isOn());
        modelAreaSettingsDto.setScrollableModel(oobPublishWithScrollbars.isOn());
        advancedSettingsDto.setGeneratePDFFilesForMatrices(oobGeneratePDFFilesForMatrices.isOn());
    }

    /**
     * The chooser is limited to files, filtered to ".ico", and opens in the shared last folder. A
     * null result is treated as a cancel and changes nothing.
     */
    private void selectFavicon() {
        File newFile = UISwingUtils.selectFile(this, JFileChooser.FILES_ONLY,
                previousImageDir,
                BUNDLE.getString("PagesService.editor.labelSelectWebPageIcon"),
                BUNDLE.getString("PagesService.editor.buttonSave"),
                BUNDLE.getString("PagesService.editor.labelWebPageIconSelectDescription"), new String[]{".ico"});
        if (newFile != null) {
            // Updated before reading, so the folder is remembered even if reading the bytes then
            // fails.
            previousImageDir = newFile.getParentFile();
            // show selected Favicon
            try {
                // If reading throws, the field keeps its previous bytes and the catch below only
                // logs. showIcon handles its own decode errors, so bytes that are read but cannot
                // be decoded are still kept and still enable the link.
                iconForWebBrowser = FileUtil.readBytes(newFile);
                showIcon(iconForWebBrowser);
                lblUseDefaultIcon.setEnabled(true);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, null, ex);
            }
        }
    }

    /**
     * Decodes the ICO data and previews only its first image, scaled to 20x20. An empty result or
     * an IOException leaves the previous preview in place, and the failure is logged as a warning.
     */
    private void showIcon(byte[] icon) {
        try {
            List<BufferedImage> images = ICODecoder.read(new ByteArrayInputStream(icon));
            if (!images.isEmpty()) {
                BufferedImage resized = resize(images.get(0), 20, 20);
                lblIcon.setIcon(new ImageIcon(resized));
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to load icon file.", e);
        }
    }

    /**
     * Scales to exactly newW by newH without keeping the aspect ratio, so a 32x16 image is
     * stretched into 20x20. The smooth scaled image is drawn into a new ARGB buffer so
     * transparency is kept and the result is a BufferedImage.
     */
    public static BufferedImage resize(BufferedImage img, int newW, int newH) {
        Image tmp = img.getScaledInstance(newW, newH, Image.SCALE_SMOOTH);
        BufferedImage resized = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = resized.createGraphics();
        g2d.drawImage(tmp, 0, 0, null);
        // Releases the Graphics2D created for the buffer, since it is used only for this single
        // draw.
        g2d.dispose();
        return resized;
    }
}
