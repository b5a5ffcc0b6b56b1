// Stands in for the host program: an upload service that "uploads" a publication into a local folder.
package se.pelrabex.standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.tools.file.FileUtil;

/**
 * Copies the publication into the site folder, after deleting the entries there that the filter
 * selects (older publications).
 */
public class FolderUploadProfile implements UploadProfile {

    private final Path siteDir;

    public FolderUploadProfile(Path siteDir) {
        this.siteDir = siteDir;
    }

    @Override
    public void upload(File sourceDir, BiFunction<Path, String, Boolean> removeExisting, ProgressCallback progress) throws IOException {
        Files.createDirectories(siteDir);
        try (Stream<Path> existing = Files.list(siteDir)) {
            for (Path entry : existing.collect(Collectors.toList())) {
                if (removeExisting.apply(sourceDir.toPath(), entry.getFileName().toString())) {
                    FileUtil.deltree(entry.toFile());
                }
            }
        }
        Path source = sourceDir.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(source)) {
            files = walk.collect(Collectors.toList());
        }
        for (Path file : files) {
            Path target = siteDir.resolve(source.relativize(file).toString());
            if (Files.isDirectory(file)) {
                Files.createDirectories(target);
            } else {
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        progress.log("Uploaded to " + siteDir);
    }
}
