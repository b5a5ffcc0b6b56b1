/*
 * Builds the matrix assets for a preview in a fresh matrices folder under the assets directory.
 * publishMatrices wipes and recreates that folder, then, when a matrix resource provider was
 * given, passes the layout's prefix settings and selected matrix keys, plus the publish content's
 * included model UUIDs, object filter, languages and context, to a MatrixGenerator and writes the
 * matrix index.
 */
package se.pelrabex.pages.editor.preview.actionproviders;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.publish.WebResourceProvider;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.generators.MatrixGenerator;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.FileRemover;
import se.pelrabex.pages.helpers.MenuProviderFacade;
import se.pelrabex.pages.publish.PublishContent;
import se.pelrabex.pages.publish.actionproviders.MatrixPublishStrategy;

public class PreviewMatrixPublishStrategy implements MatrixPublishStrategy {

    private static final Logger LOG = Logger.getLogger(PreviewMatrixPublishStrategy.class.getName());
    private final WebResourceProvider matrixResourceProvider;
    private final CachedStore store;

    public PreviewMatrixPublishStrategy(WebResourceProvider matrixResourceProvider, CachedStore store) {
        this.matrixResourceProvider = matrixResourceProvider;
        this.store = store;
    }

    @Override
    public void publishMatrices(Path jsonDir, Path assetsDir, PublishContent publishContent, Layout layout,
            MenuProviderFacade menuProvider) throws IOException {
        var matrixDir = assetsDir.resolve("matrices");
        // Removing first keeps matrices from an earlier preview from lingering beside the new
        // ones; createDirectories then leaves an empty folder.
        FileRemover.removeDirectoryIfExists(matrixDir);
        Files.createDirectories(matrixDir);

        if (this.matrixResourceProvider != null) {
            var matrixGenerator = new MatrixGenerator(
                    matrixDir,
                    jsonDir,
                    menuProvider,
                    layout.getAdvancedSettingsDto().getPrefixSettings(),
                    layout.getSelectedMatrixKeys(),
                    publishContent.getIncludedModelUUIDs(),
                    publishContent::isObjectIncluded,
                    matrixResourceProvider,
                    publishContent.getIncludedLanguages(),
                    publishContent.getContext());

            matrixGenerator.writeMatrixIndex();
        } else {
            // Without a provider only the empty matrices folder remains; the failure is logged
            // rather than thrown, so the rest of the publish goes on.
            LOG.log(Level.SEVERE, "Matrices generation failed. Resource provider not present.");
        }
    }

}
