// Stands in for the host program: exports repository content to a file.
package se.pelrabex.extensions.exportservice;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public interface MTExportService {

    MTExportConfig createConfig();

    void runExport(MTExportConfig config) throws IOException, XMLStreamException;
}
