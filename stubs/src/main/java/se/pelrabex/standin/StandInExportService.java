// Stands in for the host program: exports the selected models, with their objects and edges, to a plain XML file.
package se.pelrabex.standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTQuery;

public class StandInExportService implements MTExportService {

    private final Repository repository;

    public StandInExportService(Repository repository) {
        this.repository = repository;
    }

    static class Config implements MTExportConfig {
        final List<String> locales = new ArrayList<>();
        final List<MTQuery<?>> queries = new ArrayList<>();
        File file;
        boolean removalHistory;

        @Override
        public void setLanguages(List<MTLanguage> languages) {
            locales.clear();
            languages.forEach(l -> locales.add(l.getLocale().name()));
        }

        @Override
        public void setExportFile(File file) {
            this.file = file;
        }

        @Override
        public void setExportRemovalHistory(boolean exportRemovalHistory) {
            this.removalHistory = exportRemovalHistory;
        }

        @Override
        public void addContent(Class<?> type, MTQuery<?> query) {
            queries.add(query);
        }
    }

    @Override
    public MTExportConfig createConfig() {
        return new Config();
    }

    @Override
    public void runExport(MTExportConfig config) throws IOException, XMLStreamException {
        Config cfg = (Config) config;
        try (OutputStream out = Files.newOutputStream(cfg.file.toPath())) {
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeStartElement("export");
            xml.writeAttribute("repository", repository.title);
            xml.writeAttribute("languages", String.join(" ", cfg.locales));
            xml.writeAttribute("removalHistory", String.valueOf(cfg.removalHistory));
            for (MTQuery<?> query : cfg.queries) {
                var models = query.execute().getIterator(MTCompleteModel.class);
                while (models.hasNext()) {
                    writeModel(xml, (Repository.ModelDef) models.next(), cfg.locales);
                }
            }
            xml.writeEndElement();
            xml.writeEndDocument();
            xml.close();
        }
    }

    private void writeModel(XMLStreamWriter xml, Repository.ModelDef model, List<String> locales) throws XMLStreamException {
        xml.writeStartElement("model");
        writeHeader(xml, model, locales);
        for (Repository.VertexDef vertex : model.vertices) {
            Repository.ObjectDef object = repository.object(vertex.object).orElseThrow();
            xml.writeStartElement("object");
            xml.writeAttribute("vertex", String.valueOf(vertex.id));
            xml.writeAttribute("variant", String.valueOf(object.variant));
            writeHeader(xml, object, locales);
            xml.writeEndElement();
        }
        for (Repository.EdgeDef edge : model.edges) {
            xml.writeEmptyElement("edge");
            xml.writeAttribute("type", edge.type);
            xml.writeAttribute("from", String.valueOf(edge.from));
            xml.writeAttribute("to", String.valueOf(edge.to));
        }
        xml.writeEndElement();
    }

    /** Identity, type and revision as attributes; titles and attribute values in the exported languages. */
    private static void writeHeader(XMLStreamWriter xml, Repository.Revisioned item, List<String> locales) throws XMLStreamException {
        xml.writeAttribute("uuid", item.uuid);
        xml.writeAttribute("rev", String.valueOf(item.rev));
        xml.writeAttribute("type", String.valueOf(item.type));
        if (item.webId != null) {
            xml.writeAttribute("webId", item.webId);
        }
        if (item.prefix != null) {
            xml.writeAttribute("prefix", item.prefix);
        }
        writeTexts(xml, "title", null, item.titles, locales);
        for (Map.Entry<String, Map<String, String>> attribute : item.attributes.entrySet()) {
            writeTexts(xml, "attribute", attribute.getKey(), attribute.getValue(), locales);
        }
    }

    private static void writeTexts(XMLStreamWriter xml, String element, String attributeType, Map<String, String> texts, List<String> locales)
            throws XMLStreamException {
        for (String locale : locales) {
            if (texts.containsKey(locale)) {
                xml.writeStartElement(element);
                if (attributeType != null) {
                    xml.writeAttribute("type", attributeType);
                }
                xml.writeAttribute("locale", locale);
                xml.writeCharacters(texts.get(locale));
                xml.writeEndElement();
            }
        }
    }
}
