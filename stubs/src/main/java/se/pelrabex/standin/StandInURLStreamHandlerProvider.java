// Stands in for the host program: serves icon: and type-icon: URLs, plus schemes handed over with register().
package se.pelrabex.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInURLStreamHandlerProvider extends URLStreamHandlerProvider {

    private static final Map<String, URLStreamHandler> HANDLERS = new ConcurrentHashMap<>();

    /** The digit run before the last '/' names the size: "t24/x.png", "symbol/48/X". */
    private static final Pattern SIZE = Pattern.compile("(\\d{1,4})/[^/]*$");

    private static final URLStreamHandler ICONS = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) {
            return new URLConnection(url) {
                @Override
                public void connect() {
                    connected = true;
                }

                @Override
                public String getContentType() {
                    return "image/png";
                }

                @Override
                public InputStream getInputStream() throws IOException {
                    return new ByteArrayInputStream(placeholder(url));
                }
            };
        }
    };

    public static void register(String protocol, URLStreamHandler handler) {
        HANDLERS.put(protocol, handler);
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (protocol.equals("icon") || protocol.equals("type-icon")) {
            return ICONS;
        }
        return HANDLERS.get(protocol);
    }

    /** A plain light-grey square PNG of the size the URL names (16 when it names none). */
    private static byte[] placeholder(URL url) throws IOException {
        Matcher m = SIZE.matcher(url.toExternalForm());
        int size = m.find() ? Math.max(1, Math.min(256, Integer.parseInt(m.group(1)))) : 16;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xD3D3D3));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
