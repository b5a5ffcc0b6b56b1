/*
 * A modal-style Swing dialog for choosing either a site logo or a page background image, picked
 * through a file chooser or dropped onto the window. Both input paths hand a file Path to
 * LoadImageWorker, which size-checks, decodes and, if needed, shrinks the image off the event
 * thread, then calls setImage to update the fields and the preview. Callers read the result after
 * showLogoEditor returns: getSelectedImage or getSelectedFileName for logos,
 * getSelectedImageInBase64 and getImagePosition for backgrounds. Images travel in and out as PNG
 * data URLs, which dataURLToImage and getSelectedImageInBase64 convert between.
 */
package se.pelrabex.pages.editor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.pages.editor.widgets.ImageViewer;
import se.pelrabex.pages.helpers.PublishHelper;
import se.pelrabex.pages.helpers.UIHelper;

public class LogoEditor extends UIDialog {

    public static enum ImageEditorType {
        LOGO,
        BACKGROUND;
        
    }
    
    /**
     * How a background image is placed; toString gives the localized combo-box label, while getKey
     * and fromString give the JSON form.
     */
    public static enum BackgroundImagePosition {
        CENTER,
        LEFT,
        RIGHT,
        FILL,
        COVER;
        
        @Override
        public String toString() {
            return switch (this) {
                case CENTER -> BUNDLE.getString("PagesService.editor.labelImagePositionCenter");
                case LEFT -> BUNDLE.getString("PagesService.editor.labelImagePositionLeft");
                case RIGHT -> BUNDLE.getString("PagesService.editor.labelImagePositionRight");
                case FILL -> BUNDLE.getString("PagesService.editor.labelImagePositionFill");
                case COVER -> BUNDLE.getString("PagesService.editor.labelImagePositionSideToSide");
            };
        }
        
        /**
         * Matches case-insensitively, so "cover" or "Cover" both give COVER; a null key gives
         * null, and an unknown key makes valueOf throw IllegalArgumentException.
         */
        @JsonCreator
        public static BackgroundImagePosition fromString(String key) {
            
            return (key == null) ? null : BackgroundImagePosition.valueOf(key.toUpperCase());
        }

        /**
         * Serializes as the lower-cased constant name, e.g. FILL becomes "fill", which fromString
         * accepts back.
         */
        @JsonValue
        public String getKey() {
            return this.name().toLowerCase();
        }
    }
    
    private static final Logger LOG = Logger.getLogger(LogoEditor.class.getName());
    
    /**
     * Checked in doInBackground before any decoding, so oversized files are rejected without being
     * read into memory.
     */
    private static final long MAX_FILE_SIZE_ALLOWED = 10485760L; // 10 MB

    // 4 MB. If the image file is larger than this, rescale it!
    private static final long RESIZE_IF_FILE_SIZE = 4194304L;

    // If any dimension of the image is larger than this, rescale the image.
    private static final int RESIZE_IF_IMAGE_DIM = 1000;

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

    /**
     * Starting folder for the file chooser in selectImage.
     */
    private static final File previousImageDir = new File(System.getProperty("user.home"));

    /**
     * Set only by the Save and Cancel handlers; closing the window any other way leaves it false.
     */
    private boolean userClickedOK;
    
    private final ImageViewer viewer = new ImageViewer();

    private final JLabel lblDefaultLogo = new JLabel("<html><u>" + BUNDLE.getString("PagesService.editor.labelUseDefaultLogo") + "</u></html>");
    /**
     * Filled and given a selection for both editor types, but only added to the layout for
     * BACKGROUND.
     */
    private final JComboBox<BackgroundImagePosition> cbBackgroundImagePosition = new JComboBox<>();

    private final ExecutorService executor;
    
    private final ImageEditorType type;
    private final BackgroundImagePosition backgroundImagePosition;
    /**
     * For logos, null means no logo and a blank string means the default logo, as getSelectedImage
     * reads it; any other value is the name of a loaded file.
     */
    private String selectedFileName;
    private BufferedImage selectedImage;
    private final BufferedImage defaultLogoImage;

    public LogoEditor(final UIDialog parent, final String logoName, final BufferedImage logoImage, final ExecutorService executor) {
        super(parent, true);
        this.userClickedOK = false;
        this.executor = executor;
        this.type = ImageEditorType.LOGO;
        this.backgroundImagePosition = BackgroundImagePosition.CENTER;
        this.selectedFileName = logoName;
        this.selectedImage = logoImage;
        this.defaultLogoImage = PublishHelper.getDefaultLogo();
        initComponents();
    }

    /**
     * Background editor: with no incoming data URL the position is forced to CENTER and no image
     * is loaded; otherwise the string must be in the format dataURLToImage accepts.
     */
    public LogoEditor(final UIDialog parent, final String imageInBase64, final ExecutorService executor, final BackgroundImagePosition position) {
        super(parent, true);
        this.userClickedOK = false;
        this.executor = executor;
        this.type = ImageEditorType.BACKGROUND;
        this.backgroundImagePosition = (imageInBase64 == null) ? BackgroundImagePosition.CENTER : position;
        this.selectedFileName = "backgroundImage";
        this.selectedImage = dataURLToImage(imageInBase64);
        this.defaultLogoImage = PublishHelper.getDefaultLogo();
        initComponents();
    }

    /**
     * Returns the flag as it stands once setVisible returns, so the Save and Cancel handlers must
     * set it before they dispose the dialog.
     */
    public boolean showLogoEditor() {
        setLocationRelativeTo(getParent());
        setVisible(true);
        return this.userClickedOK;
    }

    /**
     * For LOGO, a null file name gives null and a blank one gives the default logo, even if
     * selectedImage still holds an earlier picture; BACKGROUND always returns selectedImage.
     */
    public BufferedImage getSelectedImage() {
        if (ImageEditorType.LOGO.equals(type)) {
            if (selectedFileName == null) {
                return null;
            } else if (selectedFileName.isBlank()) {
                return defaultLogoImage;
            }
        }

        return selectedImage;
    }
    
    /**
     * Encodes selectedImage as PNG with the same data URL prefix dataURLToImage strips, so the two
     * round-trip; it reads the field directly and does not apply getSelectedImage's blank-name
     * rule.
     */
    public String getSelectedImageInBase64() {
        if (selectedImage == null) {
            return null;
        }
        
        try (var baos = new ByteArrayOutputStream()) {
            ImageIO.write(selectedImage, "png", baos);
            return "data:image/png;base64," +
                    new String(Base64.getEncoder().encode(baos.toByteArray()));
        } catch (Exception ex) {
            // Encoding failures surface as an unchecked exception to the caller.
            throw new RuntimeException(ex);
        }
    }

    public String getSelectedFileName() {
        return selectedFileName;
    }
    
    /**
     * Falls back to CENTER when nothing is selected in the combo box.
     */
    public BackgroundImagePosition getImagePosition() {
        return (cbBackgroundImagePosition.getSelectedItem() == null) ? BackgroundImagePosition.CENTER : (BackgroundImagePosition) cbBackgroundImagePosition.getSelectedItem();
    }
    
    /**
     * Null or empty input gives null; otherwise the first 22 characters, the length of the PNG
     * data URL prefix, are dropped and the rest is Base64-decoded.
     */
    public static BufferedImage dataURLToImage(final String dataURL) {
        if (dataURL == null || dataURL.isEmpty()) {
            return null;
        }
        
        try {
            final var bais = new ByteArrayInputStream(Base64.getDecoder().decode(dataURL.substring("data:image/png;base64,".length())));
            return ImageIO.read(bais);
        } catch (Exception ex) {
            // Bad Base64 or an unreadable stream is rethrown unchecked, which from the background
            // constructor aborts construction.
            throw new RuntimeException(ex);
        }
    }
    
    private void initComponents() {
        
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        
        if (ImageEditorType.LOGO.equals(type)) {
            setTitle(BUNDLE.getString("PagesService.editor.labelEditLogo"));
        } else {
            setTitle(BUNDLE.getString("PagesService.editor.labelEditBackgroundImage"));
        }

        JButton btnBrowse = new JButton(BUNDLE.getString("PagesService.editor.btnBrowse"));
        JLabel lblDropMessage = new JLabel(BUNDLE.getString("PagesService.editor.dropImageMessage"));
        JLabel lblHowToShowImage = new JLabel(BUNDLE.getString("PagesService.editor.howToShowImage"));
        JButton btnSave = new JButton(BUNDLE.getString("PagesService.editor.buttonSave"));
        JButton btnCancel = new JButton(BUNDLE.getString("PagesService.editor.buttonCancel"));

        lblDefaultLogo.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);

        // A null or blank name shows the default logo and disables the link, since choosing the
        // default again would change nothing; this also holds for a background editor, whose name
        // is never blank.
        if (selectedFileName == null || selectedFileName.isBlank()) {
            viewer.setToolTipText(BUNDLE.getString("PagesService.editor.labelDefaultLogo"));
            if (defaultLogoImage != null) {
                viewer.setImage(defaultLogoImage);
            }
            lblDefaultLogo.setEnabled(false);
        } else {
            viewer.setToolTipText(selectedFileName);
            if (selectedImage != null) {
                viewer.setImage(selectedImage);
            }
            lblDefaultLogo.setEnabled(true);
        }

        btnBrowse.addActionListener(e -> {
            selectImage();
        });

        lblDefaultLogo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblDefaultLogo.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                setDefaultLogo();
            }
        });
        
        for (BackgroundImagePosition value : BackgroundImagePosition.values()) {
            cbBackgroundImagePosition.addItem(value);
        }

        // Selects CENTER when no position was given.
        cbBackgroundImagePosition.setSelectedItem((backgroundImagePosition == null) ? BackgroundImagePosition.CENTER : backgroundImagePosition);

        btnSave.addActionListener(this::onOKButtonPressed);
        btnCancel.addActionListener(this::onCancelButtonPressed);

        initDND();

        // The first row holds the viewer and grows to fill spare height; the later rows take only
        // their preferred size.
        setLayout(new MigLayout(
                "insets 14, width 316::, height 280::, fillx",
                "[fill]",
                "[grow,fill]12[]10[]10[]"));

        add(viewer, "center, wrap");
        add(btnBrowse, "w pref!, split 2");
        add(lblDropMessage, "wrap");
        if (ImageEditorType.LOGO.equals(type)) {
            add(lblDefaultLogo, "gaptop 20, wrap");
        } else {
            add(lblHowToShowImage, "gapbefore 10, wrap");
            add(cbBackgroundImagePosition, "gapbefore 10, gapafter push, width ::100, wrap");
        }
        add(btnSave, "split 2, gapbefore push");
        add(btnCancel);

        // Pressing Enter triggers Save.
        getRootPane().setDefaultButton(btnSave);

        pack();

        // Deferred so the focus request runs after the dialog has been packed and laid out.
        SwingUtilities.invokeLater(btnSave::grabFocus);

    }

    private void onOKButtonPressed(ActionEvent e) {
        this.userClickedOK = true;
        dispose();
    }

    private void onCancelButtonPressed(ActionEvent e) {
        this.userClickedOK = false;
        dispose();
    }

    private void initDND() {
        // Installed on the root pane so a drop anywhere on the dialog is handled.
        getRootPane().setTransferHandler(new ImageTransferHandler(this::onImageFileDropped));
    }

    /**
     * Drops and Browse both go through LoadImageWorker, so the size limits and rescaling apply to
     * either path.
     */
    private void onImageFileDropped(Path imageFile) {
        executor.execute(new LoadImageWorker(this, imageFile, this::setImage));
    }

    /**
     * Called from LoadImageWorker.done on the event thread; a custom image is now chosen, so the
     * default-logo link is enabled again.
     */
    private void setImage(String name, BufferedImage image) {
        selectedFileName = name;
        selectedImage = image;
        viewer.setImage(image);
        viewer.setToolTipText(name);
        lblDefaultLogo.setEnabled(true);
    }

    /**
     * Marks the default with an empty name but leaves selectedImage as it was; getSelectedImage
     * resolves the blank name to defaultLogoImage.
     */
    private void setDefaultLogo() {
        selectedFileName = "";
        viewer.setImage(defaultLogoImage);
        viewer.setToolTipText(BUNDLE.getString("PagesService.editor.labelDefaultLogo"));
        lblDefaultLogo.setEnabled(false);
    }

    private void selectImage() {

        final var newFile = UISwingUtils.selectFile(
                UIHelper.getPagesProfileEditor(this),
                JFileChooser.FILES_ONLY,
                previousImageDir,
                BUNDLE.getString("PagesService.editor.labelSelectLogo"),
                BUNDLE.getString("PagesService.editor.btnOpen"),
                BUNDLE.getString("PagesService.editor.logoDescription"),
                new String[]{".png", ".gif", ".jpg", ".jpeg"});

        // A null result means the chooser was cancelled and nothing changes.
        if (newFile != null) {
            executor.execute(new LoadImageWorker(this, newFile.toPath(), this::setImage));
        }

    }

    /**
     * Runs on the dialog's executor rather than through execute(); decoding happens on that
     * thread, and done() reports the outcome on the event thread.
     */
    private static class LoadImageWorker extends SwingWorker<BufferedImage, Boolean> {

        private final Path imageFile;
        private final BiConsumer<String, BufferedImage> imageLoadedCallback;
        private final Container parent;

        public LoadImageWorker(Container parent, Path imageFile, BiConsumer<String, BufferedImage> imageLoadedCallback) {
            this.parent = parent;
            this.imageFile = imageFile;
            this.imageLoadedCallback = imageLoadedCallback;
        }

        @Override
        protected BufferedImage doInBackground() throws Exception {
            // Rejecting by byte count first avoids decoding very large files at all.
            if (Files.size(imageFile) > MAX_FILE_SIZE_ALLOWED) {
                throw new ImageTooLargeException("Image to large. > 10 MB");
            }

            BufferedImage image;

            // An OutOfMemoryError while decoding is turned into the same exception as the size
            // check, so the user sees the too-large message instead of a generic failure.
            try {
                image = ImageIO.read(imageFile.toFile());
            } catch (OutOfMemoryError err) {
                throw new ImageTooLargeException("Image to large. Out of memory.");
            }

            if (needToRescale(image, imageFile)) {
                image = rescale(image);
            }

            return image;
        }

        /**
         * True when the file exceeds 4 MB or either side exceeds 1000 px; for example a 1200 by
         * 800 image is rescaled while a 900 by 900 one under 4 MB is kept as it is.
         */
        private boolean needToRescale(final BufferedImage img, final Path file) {
            return (getFileSize(file) > RESIZE_IF_FILE_SIZE
                    || img.getWidth() > RESIZE_IF_IMAGE_DIM
                    || img.getHeight() > RESIZE_IF_IMAGE_DIM);
        }

        private long getFileSize(final Path file) {
            try {
                return Files.size(file);
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Failed to get image size", ex);
                // A size of 0 makes the file-size test pass silently, leaving only the pixel
                // dimensions to decide.
                return 0L;
            }
        }

        /**
         * The target size comes from PublishHelper.scaledDim with a 1000 by 1000 box; the result
         * is ARGB, so transparency from PNG or GIF sources is kept.
         */
        private BufferedImage rescale(BufferedImage src) {
            Dimension dim = PublishHelper.scaledDim(RESIZE_IF_IMAGE_DIM, RESIZE_IF_IMAGE_DIM, src.getWidth(), src.getHeight());

            BufferedImage dest = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2 = dest.createGraphics();

            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

            g2.drawImage(src,
                    0, 0, dest.getWidth(), dest.getHeight(),
                    0, 0, src.getWidth(), src.getHeight(),
                    null);
            // Releases the graphics context so the drawing resources are not held until garbage
            // collection.
            g2.dispose();

            return dest;
        }

        /**
         * get() rethrows any failure from doInBackground wrapped in ExecutionException, so on
         * failure the callback is never called and the previous image stays selected.
         */
        @Override
        protected void done() {
            try {
                final String fileName = imageFile.getFileName().toString();
                imageLoadedCallback.accept(fileName, get());
            } catch (InterruptedException ex) {
                // An interruption is only logged; no message is shown and the callback is not run.
                Logger.getLogger(LogoEditor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(LoadImageWorker.class.getName()).log(Level.SEVERE, "failed to load image", ex.getCause());

                // Both the file-size limit and an out-of-memory decode arrive here as
                // ImageTooLargeException; every other cause, such as an IOException, gets the
                // generic failure message.
                if (ex.getCause() instanceof ImageTooLargeException) {
                    JOptionPane.showMessageDialog(
                            parent,
                            BUNDLE.getString("PagesService.editor.imageTooLargeMessage"),
                            BUNDLE.getString("PagesService.editor.imageTooLargeTitle"),
                            JOptionPane.ERROR_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(
                            parent,
                            BUNDLE.getString("PagesService.editor.failedToLoadImageMessage"),
                            BUNDLE.getString("PagesService.editor.failedToLoadImageTitle"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }

    }

    private static class ImageTooLargeException extends Exception {
        public ImageTooLargeException(String msg) {
            super(msg);
        }
    }

    /**
     * Accepts a drop of exactly one file whose name ends in .jpg, .jpeg, .png or .gif, ignoring
     * case, and passes its Path to the callback.
     */
    private static class ImageTransferHandler extends TransferHandler {

        private final Consumer<Path> selectedImageFileCallback;

        public ImageTransferHandler(Consumer<Path> selectedImageFileCallback) {
            super();
            this.selectedImageFileCallback = selectedImageFileCallback;
        }

        @Override
        public boolean canImport(TransferHandler.TransferSupport support) {
            // Requests a link action for every drag, accepted or not.
            support.setDropAction(LINK);
            if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                try {

                    Transferable t = support.getTransferable();
                    List<File> fileList = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);

                    // Multi-file drops are refused rather than taking just one of the files.
                    if (fileList.size() != 1) {
                        return false;
                    }

                    File file = fileList.get(0);
                    String filename = file.getName().toLowerCase();
                    return filename.endsWith(".jpg")
                            || filename.endsWith(".png")
                            || filename.endsWith(".gif")
                            || filename.endsWith(".jpeg");
                } catch (UnsupportedFlavorException ufe) {
                    return false;
                } catch (IOException ex) {
                    return false;
                } catch (InvalidDnDOperationException ex) {
                    // While dragging, the file list may not be readable yet; the drag is allowed
                    // here, and the real check is repeated in importData when the drop happens.
                    return true;
                }
            } else {
                return false;
            }
        }

        @Override
        public boolean importData(TransferHandler.TransferSupport support) {
            // Repeats the count and extension checks at drop time, when the transfer data can be
            // read.
            if (!canImport(support)) {
                return false;
            }

            Transferable t = support.getTransferable();
            try {

                List<File> fileList = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);

                // canImport already requires exactly one file, so the first entry is the dropped
                // file.
                if (fileList != null && fileList.size() > 0) {
                    File selectedFile = fileList.get(0);
                    selectedImageFileCallback.accept(selectedFile.toPath());
                }

                return true;

            } catch (UnsupportedFlavorException ufe) {
            } catch (IOException ex) {
            }
            // Reached when the data can't be read; the drop is reported as not imported and no
            // image load starts.
            return false;

        }
    }

}
