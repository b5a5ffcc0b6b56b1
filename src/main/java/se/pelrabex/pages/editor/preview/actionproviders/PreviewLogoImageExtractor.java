/*
 * Chooses the logo image for a preview: when a logo is named, the image held by the preview
 * generator is used, and otherwise the default publish logo is returned.
 */
package se.pelrabex.pages.editor.preview.actionproviders;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.logging.Logger;

import se.pelrabex.pages.editor.preview.PreviewGenerator;
import se.pelrabex.pages.helpers.PublishHelper;
import se.pelrabex.pages.publish.actionproviders.LogoImageExtractor;

public class PreviewLogoImageExtractor extends LogoImageExtractor {

    private static final Logger LOG = Logger.getLogger(PreviewLogoImageExtractor.class.getName());

    private final PreviewGenerator previewGenerator;

    public PreviewLogoImageExtractor(PreviewGenerator previewGenerator) {
        this.previewGenerator = previewGenerator;
    }

    @Override
    protected BufferedImage getLogoImage(String logo) throws IOException {
        // The default is fetched first because both fallback paths return it.
        var defaultLogo = PublishHelper.getDefaultLogo();

        // A null, empty or whitespace-only logo string counts as no logo.
        if (logo != null && !logo.isBlank()) {
             var previewLogo = previewGenerator.getLogoImage();
             if (previewLogo == null) {
                 LOG.warning("There is a logo set, but no logo image! This should not happen");
                 return defaultLogo;
             }
             return previewLogo;
        }

        return defaultLogo;
    }

}
