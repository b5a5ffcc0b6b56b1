// Stands in for the host program: file helpers.
package se.pelrabex.mt.tools.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtil {

    private static final String FORBIDDEN_CHARS = "\\/:*?\"<>|";
    private static final List<String> RESERVED_NAMES = List.of("CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");
    private static final int MAX_NAME_LENGTH = 200;

    private FileUtil() {
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Writes the data to the file, creating missing parent folders and replacing an existing file.
     */
    public static void write(byte[] data, File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.write(file.toPath(), data);
    }

    /**
     * Extracts every entry of the zip into targetDir; an entry that would land outside it is refused.
     */
    public static void unpack(ZipInputStream zip, File targetDir) throws IOException {
        Path root = targetDir.toPath().toAbsolutePath().normalize();
        Files.createDirectories(root);
        try (zip) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Deletes the file or the folder with everything in it; a missing file is no error.
     */
    public static void deltree(File dir) throws IOException {
        Path root = dir.toPath();
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }

    /**
     * Whether the name can be used as a file name on any common file system.
     */
    public static boolean isAllowedFileName(String name) {
        if (name == null || name.isBlank() || name.length() > MAX_NAME_LENGTH
                || name.endsWith(".") || name.endsWith(" ") || name.startsWith(" ")) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (c < 32 || c == 127 || FORBIDDEN_CHARS.indexOf(c) >= 0) {
                return false;
            }
        }
        int dot = name.indexOf('.');
        String base = (dot < 0 ? name : name.substring(0, dot)).toUpperCase(Locale.ROOT);
        return !RESERVED_NAMES.contains(base);
    }

    /**
     * The name made allowed: forbidden and control characters become '_', outer spaces and
     * trailing dots are dropped, reserved names get a leading '_', and long names are cut.
     */
    public static String getAllowedFileName(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : (name == null ? "" : name).toCharArray()) {
            sb.append(c < 32 || c == 127 || FORBIDDEN_CHARS.indexOf(c) >= 0 ? '_' : c);
        }
        String result = sb.toString().strip();
        if (result.length() >= MAX_NAME_LENGTH) {
            result = result.substring(0, MAX_NAME_LENGTH - 1).strip();
        }
        while (result.endsWith(".")) {
            result = result.substring(0, result.length() - 1).strip();
        }
        if (result.isEmpty()) {
            return "_";
        }
        return isAllowedFileName(result) ? result : "_" + result;
    }
}
