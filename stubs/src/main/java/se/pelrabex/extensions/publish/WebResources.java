// Stands in for the host program: the files of a WebResourceProvider.
package se.pelrabex.extensions.publish;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collection;

public interface WebResources {

    Collection<Path> getResourcePaths();

    InputStream getResourceContent(Path relativePath) throws IOException;
}
