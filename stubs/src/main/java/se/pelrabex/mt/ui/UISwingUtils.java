// Stands in for the host program: small Swing helpers.
package se.pelrabex.mt.ui;

import java.awt.Component;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public final class UISwingUtils {

    private UISwingUtils() {
    }

    /** Lets the user pick a file ending in one of extensions (".png" etc.); null on cancel. */
    public static File selectFile(Component parent, int fileSelectionMode, File startDir, String title,
            String approveButtonText, String description, String[] extensions) {
        JFileChooser chooser = new JFileChooser(startDir);
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(fileSelectionMode);
        chooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                String name = f.getName().toLowerCase(Locale.ROOT);
                return f.isDirectory() || Arrays.stream(extensions).anyMatch(ext -> name.endsWith(ext.toLowerCase(Locale.ROOT)));
            }

            @Override
            public String getDescription() {
                return description;
            }
        });
        return chooser.showDialog(parent, approveButtonText) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }
}
