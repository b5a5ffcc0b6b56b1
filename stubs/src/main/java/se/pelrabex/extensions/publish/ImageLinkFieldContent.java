// Stands in for the host program: extension-field content showing an image link.
package se.pelrabex.extensions.publish;

import java.awt.image.RenderedImage;

import se.pelrabex.extensions.store.MTLanguage;

public interface ImageLinkFieldContent extends FieldContent {

    String getIcon();

    boolean openInNewWindow();

    String getTitle(MTLanguage language);

    String getImageName(MTLanguage language);

    RenderedImage getImage(MTLanguage language);
}
