/*
 * Copies generated report files from a local folder into a directory tree instead of uploading
 * them. upload keeps only those files whose name carries this profile's language UUID and a web id
 * found in the map. It copies each of them into targetDirectory/modelUUID/languageUUID. Each copy
 * is named after the model's title in that language, with a .pdf or .docx ending taken from the
 * source name.
 */
package se.pelrabex.pages.helpers;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.tools.file.FileUtil;

public class NoUploadProfile implements UploadProfile {

    private static final Logger LOG = Logger.getLogger(NoUploadProfile.class.getName());
    private final Path targetDirectory;
    private final MTLanguage language;
    /**
     * Maps the web id read from a file name to the model UUID that names the output folder.
     */
    private final Map<String, String> modelWebIdToUUIDMap;
    /**
     * Looks up a model by UUID to get its title; a null result makes upload skip the file.
     */
    private final Function<String, RestModel> modelGetter;

    public NoUploadProfile(File outputDirectory, MTLanguage language,
        Map<String, String> modelWebIdToUUIDMap,
        Function<String, RestModel> modelGetter) {

        this.targetDirectory = outputDirectory.toPath();
        this.language = language;
        this.modelWebIdToUUIDMap = modelWebIdToUUIDMap;
        this.modelGetter = modelGetter;
    }

    public String getID() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isEditable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isWebbable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isBrowsable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void save() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void remove() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getTitle() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getDescription() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public URL getURL() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public URL getBrowsableURL() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress) throws UploadException, IOException {
        if (!Files.exists(targetDirectory)) {
            Files.createDirectories(targetDirectory);
        }
        // listFiles returns null when source is not a readable directory, which makes
        // requireNonNull throw a NullPointerException; subfolders inside source are skipped.
        for (File file : Objects.requireNonNull(source.listFiles())) {
            if (file.isFile()) {
                String fileName = file.getName();
                // Names are read as webId_langUUID.ext, split at the last underscore and the last
                // dot; for example a_b_c.pdf gives web id a_b and language part c.
                int separatorIndex = fileName.lastIndexOf("_");
                String webId = fileName.substring(0, separatorIndex);
                String langUUID = fileName.substring(separatorIndex + 1, fileName.lastIndexOf("."));
                String modelUUID = modelWebIdToUUIDMap.get(webId);

                // Files for other languages or with web ids missing from the map are skipped
                // without logging.
                if (language.getUUID().equals(langUUID) && modelUUID != null) {
                    Path modelDir = targetDirectory.resolve(modelUUID);
                    if (!Files.exists(modelDir)) {
                        // A failure to create either folder is only logged, so the later copy into
                        // it then fails with an IOException.
                        try {
                            Files.createDirectories(modelDir);
                        } catch (Exception ex) {
                            LOG.log(Level.SEVERE, "Failed to create directory for report files.", ex);
                        }
                    }
                    Path modelLangDir = modelDir.resolve(language.getUUID());
                    if (!Files.exists(modelLangDir)) {
                        try {
                            Files.createDirectories(modelLangDir);
                        } catch (Exception ex) {
                            LOG.log(Level.SEVERE, "Failed to create directory for report files.", ex);
                        }
                    }
                    RestModel model = modelGetter.apply(modelUUID);
                    if (model != null) {
                        // The title is taken in the profile language, whose store locale is
                        // converted by name to a REST locale.
                        String modelTitle = model.getTitle(RestLocale.fromMTLocale(language.getLocale().name()));
                        // A title that FileUtil rejects as a file name is replaced by its allowed
                        // form.
                        String modelFileName
                                = FileUtil.isAllowedFileName(modelTitle) ? modelTitle : FileUtil.getAllowedFileName(modelTitle);
                        // Only names ending in pdf or docx get an extension; any other file is
                        // written under the bare title.
                        if (fileName.endsWith("pdf")) {
                            modelFileName = modelFileName.concat(".pdf");
                        } else if (fileName.endsWith("docx")) {
                            modelFileName = modelFileName.concat(".docx");
                        }
                        Path target = modelLangDir.resolve(modelFileName);
                        // Without copy options, Files.copy throws FileAlreadyExistsException when
                        // the target exists, so a second file that resolves to the same model
                        // title and language ends the upload with that exception.
                        Files.copy(file.toPath(), target);
                    }
                }
            }
        }
    }

    public Class<? extends UploadService> getUploadService() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
