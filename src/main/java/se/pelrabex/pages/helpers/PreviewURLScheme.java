/*
 * Serves local files for URLs of the preview protocol, both as a JVM URLStreamHandlerFactory and
 * as an OSGi URL handler service. Both routes end in openConnection, whose connection checks the
 * file in connect and streams it in getInputStream. One instance shares the folder of the last
 * absolute path across all its connections, so a relative URL opened later resolves against it.
 */
package se.pelrabex.pages.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.url.AbstractURLStreamHandlerService;

public class PreviewURLScheme extends AbstractURLStreamHandlerService implements URLStreamHandlerFactory {

    private static final Logger LOG = Logger.getLogger(PreviewURLScheme.class.getName());

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        // Returning null for any other protocol lets the JVM use its default handler for that
        // protocol.
        if (!protocol.equals("preview")) {
            return null;
        }
        return new PreviewURLStreamHandler();
    }

    private class PreviewURLStreamHandler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return PreviewURLScheme.this.openConnection(url);
        }
    }
    
    private final Object LOCK = new Object();
    
    private Path lastAbsolutePath = null;
    
    public URLConnection openConnection(URL url)
        throws IOException
    {
        return new URLConnection(url) {
            
            private volatile Path fileToServe = null;
            
            @Override
            public void connect() throws IOException {
                try {
                    String path = url.getPath();
                    if (path.startsWith("/")) {
                        path = path.substring(1);
                    }
                    Path file = Paths.get(path);
                    // relative paths are resolved against the folder of the last absolute path served
                    synchronized (LOCK) {
                        // Example: after C:/site/index.html is served, img/a.png resolves to
                        // C:/site/img/a.png; before any absolute path has been seen, a relative
                        // one stays relative to the working directory.
                        if (file.isAbsolute()) {
                            lastAbsolutePath = file.getParent();
                        } else if (lastAbsolutePath != null) {
                            file = lastAbsolutePath.resolve(file);
                        }
                    }
                    if (!Files.exists(file)) {
                        throw new IOException("File not found: " + file);
                    }

                    fileToServe = file;
                    this.connected = true;
                } catch (Exception ex) {
                    // Every failure, the not-found check included, is logged and rethrown wrapped
                    // in a new IOException.
                    LOG.log(Level.WARNING, "Preview URL handler failed", ex);
                    throw new IOException(ex);
                }
            }
            
            @Override
            public InputStream getInputStream() throws IOException {
                // Reading connects first if connect has not yet been called.
                if (!connected) {
                    connect();
                }
                return Files.newInputStream(fileToServe);
            }
        };
    }
}
