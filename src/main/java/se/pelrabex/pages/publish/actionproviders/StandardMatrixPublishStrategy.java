/*
 * Regenerates the matrices folder under the assets directory. It deletes any earlier folder and
 * creates it empty. When a matrix resource provider was given, a MatrixGenerator fills it from the
 * layout's prefix settings and selected matrix keys and from the publish content's included
 * models, objects, languages and context.
 */
package se.pelrabex.pages.publish.actionproviders;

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

public class StandardMatrixPublishStrategy implements MatrixPublishStrategy {
    private static final Logger LOG = Logger.getLogger(StandardMatrixPublishStrategy.class.getName());

    private final WebResourceProvider matrixResourceProvider;
    private final CachedStore store;

    public StandardMatrixPublishStrategy(WebResourceProvider matrixResourceProvider, CachedStore store) {
        this.matrixResourceProvider = matrixResourceProvider;
        this.store = store;
    }

    @Override
    public void publishMatrices(Path jsonDir, Path assetsDir, PublishContent publishContent, Layout layout, MenuProviderFacade menuProvider) throws IOException {
        Path matrixDir = assetsDir.resolve("matrices");
        // Removing first keeps files from an earlier publish out of the result; the folder exists
        // afterwards even when generation is skipped.
        FileRemover.removeDirectoryIfExists(matrixDir);
        Files.createDirectories(matrixDir);

        if (matrixResourceProvider != null) {
            MatrixGenerator matrixGenerator = new MatrixGenerator(matrixDir, jsonDir, menuProvider, layout.getAdvancedSettingsDto().getPrefixSettings(), layout.getSelectedMatrixKeys(), publishContent.getIncludedModelUUIDs(), publishContent::isObjectIncluded, matrixResourceProvider, publishContent.getIncludedLanguages(), publishContent.getContext());
            // Whether PDF files are also produced comes from the layout's advanced settings.
            matrixGenerator.generateMatrices(layout.getAdvancedSettingsDto().isGeneratePDFFilesForMatrices());
        } else {
            // A missing provider is only logged, not thrown, so the publish goes on with an empty
            // matrices folder.
            LOG.log(Level.SEVERE, "Matrices generation failed. Resource provider not present.");
        }
    }
}
