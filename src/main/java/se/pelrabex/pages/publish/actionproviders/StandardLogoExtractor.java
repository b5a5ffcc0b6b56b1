/*
 * Picks the banner source image for a publish profile.
 */
package se.pelrabex.pages.publish.actionproviders;

import java.awt.image.BufferedImage;
import java.io.IOException;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.pages.helpers.PublishHelper;

public class StandardLogoExtractor extends LogoImageExtractor {

    private final PublishProfile profile;

    public StandardLogoExtractor(PublishProfile profile){
        this.profile = profile;
    }

    @Override
    protected BufferedImage getLogoImage(String logo) throws IOException {
        // A null logo name gives null, so no banner is written; a blank name uses the default
        // logo; any other name loads the profile's logo, and the name itself is not passed on.
        return logo == null ? null
                : logo.isBlank() ? PublishHelper.getDefaultLogo() :
                PublishHelper.loadLogoImage(profile);
    }
}
