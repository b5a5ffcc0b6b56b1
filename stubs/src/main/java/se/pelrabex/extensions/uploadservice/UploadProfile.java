// Stands in for the host program: where and how a publication is uploaded.
package se.pelrabex.extensions.uploadservice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BiFunction;

import se.pelrabex.extensions.ui.ProgressCallback;

public interface UploadProfile {

    /**
     * Uploads the content of sourceDir; removeExisting gets (sourceDir, remote entry name) and
     * tells whether that existing remote entry is deleted first.
     */
    void upload(File sourceDir, BiFunction<Path, String, Boolean> removeExisting, ProgressCallback progress)
            throws IOException;

    default void setBrowsablePath(String path) {
    }
}
