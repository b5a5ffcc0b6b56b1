/*
 * Panel that draws one image centred at the size returned by PublishHelper.scaledDim, using
 * bicubic interpolation.
 */
package se.pelrabex.pages.editor.widgets;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Objects;

import javax.swing.JPanel;

import se.pelrabex.pages.helpers.PublishHelper;

public class ImageViewer extends JPanel {

    /**
     * A blank 1x1 image, so painting never meets null before setImage is called.
     */
    private BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

    /**
     * Sets the image to be displayed
     *
     * @param logoImage the image to display
     */
    public void setImage(BufferedImage logoImage) {
        this.image = Objects.requireNonNull(logoImage);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        final Graphics2D g2 = (Graphics2D) g;

        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        int cx = getWidth() / 2;
        int cy = getHeight() / 2;

        Dimension dim = PublishHelper.scaledDim(getWidth(),
                                                getHeight(),
                                                image.getWidth(),
                                                image.getHeight());
        // Corners are the centre plus and minus half the scaled size; a 200x100 panel with a
        // scaled size of 100x100 gives 50,0 to 150,100. Integer halving drops a pixel on odd
        // sizes, so a width of 101 draws 100.
        int dx1 = cx - dim.width / 2;
        int dy1 = cy - dim.height / 2;
        int dx2 = cx + dim.width / 2;
        int dy2 = cy + dim.height / 2;
        int sx1 = 0;
        int sy1 = 0;
        int sx2 = image.getWidth();
        int sy2 = image.getHeight();

        g2.drawImage(image,
                     dx1, dy1, dx2, dy2,
                     sx1, sy1, sx2, sy2,
                     null);
    }

}
