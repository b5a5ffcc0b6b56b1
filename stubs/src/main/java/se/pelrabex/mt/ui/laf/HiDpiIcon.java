// Stands in for the host program: an image icon loaded from a URL (no high-resolution variants here).
package se.pelrabex.mt.ui.laf;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

import se.pelrabex.mt.tools.URLS;

public class HiDpiIcon extends ImageIcon {

    public HiDpiIcon(URL url) {
        super(url);
    }

    public HiDpiIcon(String url) {
        this(URLS.createURL(url));
    }

    /** The first image is used. */
    public HiDpiIcon(Image... images) {
        super(images[0]);
    }
}
