/*
 * Writes a banner image at 1x and 2x size into the images folder under the assets directory.
 * extractLogo asks the subclass for the source through getLogoImage; a null image means no banner
 * is written. For each multiplier the target box is the 200 by 60 HTML size times the multiplier.
 * Any IOException is rethrown as PublishException.
 */
package se.pelrabex.pages.publish.actionproviders;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.pages.helpers.PublishHelper;

public abstract class LogoImageExtractor {
    private final static Logger LOG = Logger.getLogger(StandardLogoExtractor.class.getName());
    private final static String[] MULTIPLIERS = new String[]{"1", "2"};
    private static final int BANNER_WIDTH_IN_HTML = 200;
    private static final int BANNER_HEIGHT_IN_HTML = 60;

    public final void extractLogo(String logoFileName, Path assetsDir) throws PublishException {
        try {
            BufferedImage image = getLogoImage(logoFileName);
            if (image == null) {
                return;
            }

            for (String multiplier : MULTIPLIERS) {
                String multiplierFileExt = "1".equals(multiplier) ? "" : String.format("@%sx", multiplier);
                String fileName = String.format("banner%s.png", multiplierFileExt);

                Path logoPath = assetsDir.resolve("images").resolve(fileName);

                float scale = Float.parseFloat(multiplier);
                int width = Math.round(scale * BANNER_WIDTH_IN_HTML);
                int height = Math.round(scale * BANNER_HEIGHT_IN_HTML);

                ImageIO.write(rescale(image, width, height), "png", logoPath.toFile());
            }
        } catch (IOException e) {
            throw new PublishException("Failed to extract logo.");
        }
    }

    protected abstract BufferedImage getLogoImage(String logoFileName) throws IOException;

    private static BufferedImage rescale(BufferedImage src, int vw, int vh) {
        // Images already inside the box are written unchanged, so small logos are never enlarged.
        if (src.getWidth() <= vw && src.getHeight() <= vh) {
            return src;
        }
        // The target size comes from PublishHelper.scaledDim given the box and the source size.
        final Dimension dim = PublishHelper.scaledDim(vw, vh, src.getWidth(), src.getHeight());
        // ARGB keeps any transparency of the source logo.
        BufferedImage dest = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = dest.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.drawImage(src, 0, 0, dest.getWidth(), dest.getHeight(), 0, 0, src.getWidth(), src.getHeight(), null);
        g2.dispose();
        return dest;
    }
}
