/*
 * Builds CSS sprite sheets from icons. Callers register icon URLs or Swing Icons and get back a
 * random four-letter CSS class name. writeSpritesImage then draws every registered entry into one
 * horizontal strip per output size (24, 48 and 72) and records each class name's slot index in
 * sprites. The maps urlToCSSClassName, loadedIcons and sprites are shared state, and lock guards
 * new registrations and the writing pass. isUpdated compares the registered names with the
 * recorded slots, so a caller can tell whether the sheets must be written again.
 */
package se.pelrabex.pages.generators;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import se.pelrabex.extensions.content.RestEdge;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.pages.helpers.PublishHelper;

public class SpriteIcons {

    private static final Logger LOG = Logger.getLogger(SpriteIcons.class.getName());

    /**
     * The key is the sprite cell size. The list holds the sizes at which an icon: URL is
     * requested, in order of preference. For example, a 72 cell first asks for a 64 render, then
     * 48, and so on; renderIcon falls back to the later sizes only when the earlier result is all
     * black.
     */
    private final Map<Integer, List<Integer>> iconSizes = Map.of(24, List.of(24, 32, 48, 64, 16), 48, List.of(48, 64, 32, 24, 16), 72, List.of(64, 48, 32, 24, 16));
    /**
     * Keys with this prefix point into loadedIcons instead of being fetched as URLs.
     */
    private final String LOADED_ICON_PREFIX = "LOADED:";
    /**
     * The number of entries sets the sprite width, so every registered key takes one cell in each
     * sheet.
     */
    private final Map<String, String> urlToCSSClassName = new ConcurrentHashMap<>();
    /**
     * Maps a CSS class name to its cell index; the cell's x offset is index times the cell size.
     */
    private final Map<String, Integer> sprites = new ConcurrentHashMap<>();
    private final Object lock = new Object();
    private final Map<String, Icon> loadedIcons = new ConcurrentHashMap<>();

    /**
     * An icon:symbol URL whose last path segment is listed here is scaled whole, not cropped and
     * re-rendered.
     */
    private final Set<String> NOT_RESCALED = Set.of("BUSINESS_OBJECT", "AND", "MESSAGE", "OR", "JOIN", "TOOL", "CORE_DOCUMENT");
    private final Collection<SymbolVariant> symbolVariants;

    public SpriteIcons(Collection<SymbolVariant> symbolVariants) {
        this.symbolVariants = symbolVariants;
    }

    public void writeSpritesImage(Path contentDir) throws IOException {
        synchronized (lock) {
            for (int outputSize : iconSizes.keySet()) {
                int x;
                int y;
                // With no registered icons the width is zero, and BufferedImage rejects that size.
                int imageWidth = urlToCSSClassName.size() * outputSize;
                BufferedImage img = new BufferedImage(imageWidth, outputSize, BufferedImage.TYPE_INT_ARGB);
                x = 0;
                y = 0;
                int location = 0;
                for (String url : urlToCSSClassName.keySet()) {
                    // For example, icon:symbol/16/AND goes to the plain branch, while a symbol not
                    // in the set is cropped and re-rendered.
                    if(url.startsWith("icon:symbol") && !NOT_RESCALED.contains(url.substring(url.lastIndexOf("/")+1))) {
                        renderRescaledIcon(url, img, x, y, outputSize);
                    } else {
                        if (url.startsWith(LOADED_ICON_PREFIX)) {                
                            renderIcon(loadedIcons.get(url), img, x, y, outputSize);
                        } 
                        else {
                            renderIcon(url, img, x, y, outputSize);
                        }
                    }
                    // sprites is rewritten on each size pass with the same running index, so a
                    // class name maps to one slot number for all sheets.
                    sprites.put(urlToCSSClassName.get(url), location++);
                    x += outputSize;
                }

                // The sheet is written over an existing file found by pattern; if no
                // sprites<size>…png exists in contentDir, the next line throws.
                Path defaultSpritesImage = PublishHelper.findFile(contentDir, String.format("sprites%s..*.png", outputSize));
                Objects.requireNonNull(defaultSpritesImage, "Failed to find sprites.png file.");
                if (Files.exists(defaultSpritesImage)) {
                    Files.delete(defaultSpritesImage);
                }

                ImageIO.write(img, "png", defaultSpritesImage.toFile());

                // remove old sprites from assets directory
                Path assetSpritesImage = PublishHelper.findFile(contentDir.resolve("assets/images"), String.format("sprites%s*.png", outputSize));
                if (assetSpritesImage != null && Files.exists(assetSpritesImage)) {
                    Files.delete(assetSpritesImage);
                }
            }
        }
    }

    /**
     * The 16 in the path is only a placeholder that resizeURL later replaces. new URL fails for a
     * scheme without a registered handler, and that failure is rethrown unchecked.
     */
    public String getCssClassNameForUrl(RestModel model) {
        URL url;
        try {
            url = new URL(String.format("icon:model/16/%s", model.getModelType()));
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
        return getCssClassNameForStringUrl(url.toExternalForm());
    }

    public String getCssClassNameForUrl(RestObject object) {
        URL url;
        try {
            url = new URL(String.format("icon:symbol/16/%s", object.getVariant()));
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
        return getCssClassNameForStringUrl(url.toExternalForm());
    }

    public String getCssClassNameForUrl(RestEdge edge) {
        URL url;
        try {
            url = new URL(String.format("icon:edge/16/%s", edge.getEdgeType()));
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
        return getCssClassNameForStringUrl(url.toExternalForm());
    }

    /**
     * The second lookup inside lock makes the check and the insert atomic. Without it, a URL could
     * get two names, or two URLs could draw the same random name before either is stored.
     */
    public String getCssClassNameForStringUrl(String url) {
        String cssClassName = urlToCSSClassName.get(url);
        if (cssClassName == null) {
            synchronized (lock) {
                cssClassName = urlToCSSClassName.get(url);
                if (cssClassName == null) {
                    cssClassName = getRandomCssClsName();
                    urlToCSSClassName.put(url, cssClassName);
                }
            }
        }
        return cssClassName;
    }
    
    /**
     * Registering the same name again replaces the stored Icon but keeps the class name it already
     * had.
     */
    public String getCssClassNameForIcon(String name, Icon icon) {
        loadedIcons.put(LOADED_ICON_PREFIX + name, icon);
        return getCssClassNameForStringUrl(LOADED_ICON_PREFIX + name);
    }

    /**
     * The view is read-only but live, so it reflects the next writeSpritesImage pass.
     */
    public Map<String, Integer> getSprites() {
        return Collections.unmodifiableMap(sprites);
    }

    /**
     * Returns true when a name was registered after the last write. That shows up as a size
     * mismatch, or as a registered name with no slot.
     */
    public boolean isUpdated() {
        synchronized (lock) {
            if (urlToCSSClassName.size() != sprites.size()) {
                return true;
            }
            for (String icon : urlToCSSClassName.values()) {
                if (!sprites.containsKey(icon)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Any failure is logged, not thrown, and the cell stays transparent. For non-variant icons,
     * each all-black render triggers a retry at the next size in the list; once the list is used
     * up, the RuntimeException ends up in the same log path.
     */
    private void renderIcon(String url, BufferedImage targetImage, int x, int y, int outputSize) {
        try {
            BufferedImage resizedIconImage;
            if (isResizableURL(url)) {
                String resizedURL = resizeURL(url, iconSizes.get(outputSize).get(0));
                resizedIconImage = ImageIO.read(new URL(resizedURL));
                int index = 0;
                if (!isIconSymbolVariant(url)) {
                    while (!isValid(resizedIconImage)) {
                        index++;
                        if (iconSizes.get(outputSize).size() > index) {
                            resizedURL = resizeURL(url, iconSizes.get(outputSize).get(index));
                            resizedIconImage = ImageIO.read(new URL(resizedURL));
                        } else {
                            throw new RuntimeException();
                        }
                    }
                }
            } else {
                resizedIconImage = ImageIO.read(new URL(url));
            }
            Graphics2D g2 = targetImage.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            // Scales the whole source image into the outputSize square, whatever its own size.
            g2.drawImage(resizedIconImage, x, y, x + outputSize, y + outputSize, 0, 0, resizedIconImage.getWidth(null), resizedIconImage.getHeight(null), null);
            g2.dispose();
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to render icon: " + url, ex);
        }
    }

    /**
     * Compares the last path segment with the SymbolVariant IDs. split returns an empty array only
     * for input made of slashes alone, which is why the length guard exists.
     */
    private boolean isIconSymbolVariant(String url) {
        String [] parts = url.split("/");
        if(parts.length > 0) {
            String iconName = parts[parts.length-1];
            return symbolVariants.stream().anyMatch(symbolVariant -> symbolVariant.getID().equals(iconName));
        } else {
            return false;
        }
    }

    /**
     * Paints the Icon at its natural size into a scratch image, then scales that into the cell.
     * This gives in-memory icons the same interpolation as fetched ones.
     */
    private void renderIcon(Icon icon, BufferedImage targetImage, int x, int y, int outputSize) {
        BufferedImage original = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = original.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        
        Graphics2D g2 = targetImage.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.drawImage(original, x, y, x + outputSize, y + outputSize, 0, 0, original.getWidth(null), original.getHeight(null), null);
        g2.dispose();
    }

    /**
     * Crops the icon to its opaque area and renders it again so that its larger side fills about
     * 80% of the cell. For example, a 48 cell gives sourceSize 48 and targetSize 38. Bounds of 30
     * by 20 give ratio 0.625, so the re-render is requested at round(38 / 0.625) = 61.
     */
    private void renderRescaledIcon(String url, BufferedImage targetImage, int x, int y, int width) throws IOException {
        String firstResizeURL = resizeURL(url, iconSizes.get(width).get(0));
        BufferedImage original = ImageIO.read(new URL(firstResizeURL));

        Rectangle originalBounds = calculateBounds(original);
        if (originalBounds == null) {
            LOG.log(Level.WARNING, "Failed to render icon, no bounds found: " + url);
            return;
        }

        int newSize;
        int sourceSize = iconSizes.get(width).get(0);
        int targetSize = Math.round(width * 0.8f);

        if (originalBounds.width > originalBounds.height) {
            float ratio = (float) originalBounds.width / sourceSize;
            newSize = Math.round(targetSize / ratio);
        } else { // if height > width or height == width
            float ratio = (float) originalBounds.height / sourceSize;
            newSize = Math.round(targetSize / ratio);
        }

        // render again so that rendering the upscale is best possible size/quality
        String upscaledURL = resizeURL(url, newSize);
        BufferedImage upscaledImage = ImageIO.read(new URL(upscaledURL));

        Rectangle upscaledBounds = calculateBounds(upscaledImage);
        if (upscaledBounds == null) {
            LOG.log(Level.WARNING, "Failed to render icon, no bounds found after upscale: " + url);
            return;
        }

        // Widens the crop by one pixel on each side. This also covers the last column and row that
        // calculateBounds leaves out, since its width is x2 - x1.
        upscaledBounds.x -= 1;
        upscaledBounds.y -= 1;
        upscaledBounds.width += 2;
        upscaledBounds.height += 2;

        // Centres the crop in the cell and draws it at 1:1. For example, a 48 cell and a
        // 40-pixel-wide crop give dx1 = x + 24 - 20 = x + 4.
        int dx1 = x + (width / 2) - (upscaledBounds.width / 2);
        int dy1 = y + (width / 2) - (upscaledBounds.height / 2);
        int dx2 = dx1 + upscaledBounds.width;
        int dy2 = dy1 + upscaledBounds.height;
        int sx1 = upscaledBounds.x;
        int sy1 = upscaledBounds.y;
        int sx2 = upscaledBounds.x + upscaledBounds.width;
        int sy2 = upscaledBounds.y + upscaledBounds.height;

        Graphics2D g2 = targetImage.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.drawImage(upscaledImage, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);
        g2.dispose();
    }

    /**
     * Replaces every digit run before the last slash with the new width, so icon:symbol/16/AND at
     * 48 becomes icon:symbol/48/AND. Digits in the name itself are kept.
     */
    private String resizeURL(String url, int width) {
        if (!isResizableURL(url)) {
            throw new IllegalArgumentException("Can not resize icon from URL '" + url + "'");
        }
        int idx = url.lastIndexOf("/");
        String type = url.substring(0, idx);
        String name = url.substring(idx);

        String newType = type.replaceAll("\\d+", Integer.toString(width));
        return newType + name;
    }

    private static boolean isResizableURL(String url) {
        return url.toLowerCase().startsWith("icon:");
    }

    /**
     * new Color(int) drops alpha, so fully transparent pixels also read as black. As a result, an
     * empty transparent image is also judged invalid.
     */
    public static boolean isValid(BufferedImage img) {
        // an image made up only of black pixels is treated as a broken icon
        boolean isValid = false;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                Color pixelColor = new Color(img.getRGB(x, y));
                if (pixelColor.getRGB() != Color.BLACK.getRGB()) {
                    isValid = true;
                    break;
                }
            }
        }
        return isValid;
    }

    /**
     * Returns the box around pixels with nonzero alpha, or null when there are none. Width and
     * height are max minus min, so a single opaque pixel gives a 0 by 0 box at that point.
     */
    private Rectangle calculateBounds(BufferedImage img) {
        int x1 = Integer.MAX_VALUE, y1 = Integer.MAX_VALUE;
        int x2 = 0, y2 = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int pixel = img.getRGB(x, y);
                int alpha = (pixel >> 24) & 0xFF;
                if (alpha > 0) {
                    x1 = Math.min(x1, x);
                    y1 = Math.min(y1, y);
                    x2 = Math.max(x2, x);
                    y2 = Math.max(y2, y);
                }
            }
        }

        if (x1 != Integer.MAX_VALUE && y1 != Integer.MAX_VALUE) {
            return new Rectangle(x1, y1, x2 - x1, y2 - y1);
        }
        return null;
    }

    /**
     * Draws four letters from a 52-letter alphabet, which allows about 7.3 million names. It
     * repeats until the name is not already used; callers hold lock, so the check cannot race
     * another insert.
     */
    private String getRandomCssClsName() {
        while (true) {
            StringBuilder builder = new StringBuilder();
            Random rand = new Random();
            String alph = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

            for (int i = 0; i < 4; i++) {
                int idx = rand.nextInt(alph.length());
                String ch = alph.substring(idx, idx + 1);
                builder.append(ch);
            }
            if (!urlToCSSClassName.containsValue(builder.toString())) {
                return builder.toString();
            }
        }
    }
}
