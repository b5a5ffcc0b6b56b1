// Stands in for the host program: the report publish service, writing small PDF reports with PDFBox
// and Word reports with Apache POI.
package se.pelrabex.standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.jsoup.Jsoup;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.tools.file.FileUtil;

/**
 * Publishes report profiles as PDF, or as Word where the "content-type" is "application/docx": with
 * "document-per-model", one file per model of "content" (its title, type, attributes and objects),
 * named "<model web id>_<language uuid>.pdf" (or ".docx");
 * otherwise one file with the lists the profile's html-profile/html-profile.xml names (settings
 * "list-uuid"), in the revisions of its filter. The files are handed to the upload profile.
 */
public class ReportPublishService implements PublishService {

    /** The type of report profiles: the type the plug-in compares profiles and services with. */
    public static final String PROFILE_TYPE = "2conciliate_report_profile";

    private static final float MARGIN = 50;

    private final StandInStore store;
    private final PublishListProvider lists;

    public ReportPublishService(StandInStore store, PublishListProvider lists) {
        this.store = store;
        this.lists = lists;
    }

    @Override
    public String getProfileType() {
        return PROFILE_TYPE;
    }

    @Override
    public boolean isCompatible(PublishProfile profile) {
        return PROFILE_TYPE.equals(profile.getType());
    }

    @Override
    public void publish(PublishProfile profile, UploadProfile uploadProfile, ProgressCallback progress,
            Map<String, Object> properties, boolean notifySubscribers, Map<String, Object> session) throws IOException {
        boolean word = "application/docx".equals(properties.get("content-type"));
        if (!word && !"application/pdf".equals(properties.get("content-type"))) {
            throw new IOException("Reports are written as PDF or Word only, not as " + properties.get("content-type"));
        }
        MTLanguage language = (MTLanguage) properties.get("language");
        String suffix = "_" + language.getUUID() + (word ? ".docx" : ".pdf");
        Path dir = Files.createTempDirectory("report-");
        try {
            if (Boolean.TRUE.equals(properties.get("document-per-model"))) {
                for (Object id : (Collection<?>) properties.get("content")) {
                    Repository.ModelDef model = store.repository.model((Long) id).orElseThrow();
                    write(dir.resolve(model.webId + suffix), modelLines(model, language));
                }
            } else {
                write(dir.resolve("lists" + suffix), listLines(profile, language));
            }
            uploadProfile.upload(dir.toFile(), (source, name) -> false, progress);
        } finally {
            FileUtil.deltree(dir.toFile());
        }
    }

    private List<String> modelLines(Repository.ModelDef model, MTLanguage language) {
        String locale = language.getLocale().name();
        List<String> lines = new ArrayList<>();
        lines.add((model.prefix != null ? model.prefix + " " : "") + model.titles.get(locale));
        lines.add(model.getType().getName(new Locale(language.getLocale().getLanguageISOCode())));
        store.repository.attributeTypes.stream().filter(a -> model.attributes.containsKey(a.uuid)).forEach(a ->
                lines.add(a.titles.get(locale) + ": " + Jsoup.parse(model.attributes.get(a.uuid).getOrDefault(locale, "")).text()));
        lines.add("");
        StandInListProvider.placed(store.repository, model).forEach(o -> lines.add("- " + o.titles.get(locale)));
        return lines;
    }

    /** The named lists: per list its title, its column names, then one line per row. */
    private List<String> listLines(PublishProfile profile, MTLanguage language) throws IOException {
        List<String> lines = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(profile.getProfileData()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (!entry.getName().equals("html-profile/html-profile.xml")) {
                    continue;
                }
                Element xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(zip.readAllBytes())).getDocumentElement();
                MTQuery.State filter = StandInQuery.read(store, (Element) xml.getElementsByTagName("filter").item(0)).getState();
                NodeList settings = xml.getElementsByTagName("setting");
                for (int i = 0; i < settings.getLength(); i++) {
                    Element setting = (Element) settings.item(i);
                    if (setting.getAttribute("name").equals("list-uuid")) {
                        lists.findLists(filter.isWithLockedRevisions(), filter.isIncludeInitialRevisions()).stream()
                                .filter(l -> l.getUUID().equals(setting.getTextContent()))
                                .forEach(l -> lines.addAll(listLines(l, language)));
                    }
                }
            }
        } catch (ParserConfigurationException | SAXException ex) {
            throw new IOException(ex);
        }
        return lines;
    }

    private static List<String> listLines(PublishListProvider.PublishedList list, MTLanguage language) {
        PublishListProvider.ListResult result = list.getResult();
        List<String> lines = new ArrayList<>();
        lines.add(list.getTitle(language));
        lines.add(result.getColumns().stream().map(c -> result.getColumnName(c, language)).collect(Collectors.joining(" | ")));
        for (int row = 0; row < result.getRowCount(); row++) {
            int r = row;
            lines.add(result.getColumns().stream().map(c -> Jsoup.parse(String.join(", ", result.getExpandedValue(r, c, language))).text())
                    .collect(Collectors.joining(" | ")));
        }
        return lines;
    }

    /** A Word document of text lines, the first one as the heading. */
    private static void writeWord(Path file, List<String> lines) throws IOException {
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = Files.newOutputStream(file)) {
            for (int i = 0; i < lines.size(); i++) {
                XWPFRun run = document.createParagraph().createRun();
                run.setBold(i == 0);
                run.setFontSize(i == 0 ? 16 : 10);
                run.setText(lines.get(i));
            }
            document.write(out);
        }
    }

    /** A4 pages of text lines, the first one as the heading; lines too long for a page are wrapped. A ".docx" file is written as Word. */
    private static void write(Path file, List<String> lines) throws IOException {
        if (file.toString().endsWith(".docx")) {
            writeWord(file, lines);
            return;
        }
        try (PDDocument document = new PDDocument()) {
            PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDFont bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
            PDPageContentStream out = null;
            float y = 0;
            for (int i = 0; i < lines.size(); i++) {
                PDFont lineFont = i == 0 ? bold : font;
                float size = i == 0 ? 16 : 10;
                String rest = lines.get(i).codePoints().map(c -> c >= 32 && c < 127 || c >= 160 && c < 256 ? c : '?')
                        .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
                do {
                    int end = rest.length();
                    while (end > 1 && lineFont.getStringWidth(rest.substring(0, end)) / 1000 * size > width) {
                        end--;
                    }
                    if (out == null || y < MARGIN) {
                        if (out != null) {
                            out.close();
                        }
                        PDPage page = new PDPage(PDRectangle.A4);
                        document.addPage(page);
                        out = new PDPageContentStream(document, page);
                        y = PDRectangle.A4.getHeight() - MARGIN;
                    }
                    out.beginText();
                    out.setFont(lineFont, size);
                    out.newLineAtOffset(MARGIN, y);
                    out.showText(rest.substring(0, end));
                    out.endText();
                    y -= size * 1.5f;
                    rest = rest.substring(end);
                } while (!rest.isEmpty());
            }
            if (out != null) {
                out.close();
            } else {
                document.addPage(new PDPage(PDRectangle.A4));
            }
            document.save(file.toFile());
        }
    }
}
