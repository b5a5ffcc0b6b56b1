/*
 * Deletes a directory tree if it exists. When called on the Swing event dispatch thread, it first
 * logs a warning that names the calling method, and then deletes anyway.
 */
package se.pelrabex.pages.helpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import se.pelrabex.mt.tools.file.FileUtil;

public class FileRemover {
    private static final Logger LOG = Logger.getLogger(FileRemover.class.getName());
    
    public static void removeDirectoryIfExists(Path directory) throws IOException{
        if (SwingUtilities.isEventDispatchThread()) {
            Exception ex = new Exception();
            // Element 0 of a freshly created exception's stack trace is this method, so element 1
            // is its direct caller.
            StackTraceElement[] stackTrace = ex.getStackTrace();
            String evildoer;
            if (stackTrace != null && stackTrace.length > 1) {
                evildoer = stackTrace[1].getClassName() + "." + stackTrace[1].getMethodName()+"()";
            } else {
                evildoer = "<unknown>";
            }
            LOG.warning("Attention! You are deleting files from the EDT from "+evildoer);
        }
        
        // A null path or one that does not exist returns silently.
        if (directory==null) return;
        if (!Files.exists(directory)) return;
        FileUtil.deltree(directory.toFile());
    }
}
