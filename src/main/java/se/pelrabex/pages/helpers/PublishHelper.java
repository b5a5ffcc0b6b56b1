/*
 * Prepares a publish run that turns repository content into a web app, and supplies the REST
 * expansion lists that control how much model, object and document data gets loaded. Static
 * helpers unpack the bundled frontend into a contents folder and rewrite its asset paths so it
 * runs from that subfolder. Other helpers read the logo, favicon and translations from a publish
 * profile's zip data, add provider scripts and web resources, and generate per-language reports
 * for the layout's report buttons. The file holds no state besides a logger and a compiled
 * pattern. publishScripts needs index.html in the contents folder's parent, which is where
 * unzipAndModifyFrontendApp moves it when targetDir is that parent.
 */
package se.pelrabex.pages.helpers;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jsoup.Jsoup;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.content.RestAttribute;
import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestLayer;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.publish.ContentFilter;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.ScriptProvider;
import se.pelrabex.extensions.publish.WebResourceProvider;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.pages.dto.DocumentDto;
import se.pelrabex.pages.dto.layout.FunctionButtonDto;
import se.pelrabex.pages.dto.layout.FunctionButtonType;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.RequiredContent;
import se.pelrabex.pages.dto.layout.functionButtonSettings.ReportFunctionButtonSettingsDto;
import se.pelrabex.pages.generators.LinkResolver;

/**
 * Every member is static, so callers pass in the paths, stores, contexts and profiles each step
 * works on.
 */
public class PublishHelper {
    private static final Logger LOG = Logger.getLogger(PublishHelper.class.getName());
    /**
     * Matches a "${key}" placeholder. Because ".*" is greedy, the captured key runs from the first
     * "${" to the last "}" in the text.
     */
    private static final Pattern DOCUMENT_ROOT = Pattern.compile("\\$\\{(.*)\\}");


    /**
     * Looks only at contentDir itself and its direct children (depth 1). The whole file name must
     * match filename as a regular expression. It returns any one match, in no set order, and
     * returns null both when nothing matches and when the directory walk fails.
     */
    public static Path findFile(Path contentDir, String filename) {
        try {
            // The stream is closed by try-with-resources, which releases the directory handle that
            // Files.find keeps open.
            try (Stream<Path> stream =  Files.find(contentDir, 1, (path, basicFileAttributes) -> path.toFile().getName().matches(filename))) {
                return stream.findAny().orElse(null);
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to find file : " + filename, e);
            return null;
        }
    }

    /**
     * Wraps the JSON text into the caller's format string. For example, the format "callback(%s);"
     * turns {"a":1} into callback({"a":1});.
     */
    public static String getJsonp(String json, String format) {
        return String.format(format, json);
    }

    /**
     * The first six expansions are requested in every case; the rest depend on requiredContents.
     * The result is a list, not a set, so REVISION_LOG appears twice when MODEL_WORKFLOW is
     * present together with MODEL_REVISIONS or NEW_VERSIONS.
     */
    public static List<RestModel.ModelExpansions> getModelExpansions(java.util.Set<RequiredContent> requiredContents) {
        final List<RestModel.ModelExpansions> modelExpansions = new ArrayList<>();

        //Qualifiers
        modelExpansions.add(RestModel.ModelExpansions.DOCUMENTS);
        modelExpansions.add(RestModel.ModelExpansions.OBJECTS);
        modelExpansions.add(RestModel.ModelExpansions.VERTICES);
        modelExpansions.add(RestModel.ModelExpansions.PROPERTIES);
        modelExpansions.add(RestModel.ModelExpansions.EDGES);
        modelExpansions.add(RestModel.ModelExpansions.PLUGIN_DATA);

        // Attributes are needed both for descriptions and for the attribute tables, so either
        // setting pulls them in.
        if (requiredContents.contains(RequiredContent.MODEL_DESCRIPTIONS) || requiredContents.contains(RequiredContent.MODEL_ATTRIBUTES)) {
            modelExpansions.add(RestModel.ModelExpansions.ATTRIBUTES);
        }
        if (requiredContents.contains(RequiredContent.MODEL_REVISIONS) || requiredContents.contains(RequiredContent.NEW_VERSIONS)) {
            modelExpansions.add(RestModel.ModelExpansions.REVISION_LOG);
        }
        if (requiredContents.contains(RequiredContent.MODEL_WORKFLOW)) {
            modelExpansions.add(RestModel.ModelExpansions.WORKFLOW_ROLES);
            modelExpansions.add(RestModel.ModelExpansions.REVISION_LOG);
        }
        if (requiredContents.contains(RequiredContent.MODEL_SUBSCRIBERS)) {
            modelExpansions.add(RestModel.ModelExpansions.SUBSCRIBERS);
        }
        return modelExpansions;
    }

    /**
     * Unlike the model and object lists, this one never changes: it always asks for document types
     * and usages.
     */
    public static List<RestDocument.DocumentExpansions> getDocumentExpansions() {
        List<RestDocument.DocumentExpansions> documentExpansions = new ArrayList<>();
        //Qualifiers
        documentExpansions.add(RestDocument.DocumentExpansions.DOCUMENT_TYPES);
        documentExpansions.add(RestDocument.DocumentExpansions.USAGES);

        return documentExpansions;
    }

    /**
     * DOCUMENTS, BREAKDOWNS, PROPERTIES, PLUGIN_DATA and MODELS are always requested. The position
     * of MODELS in the list therefore depends on whether ATTRIBUTES was added before it.
     */
    public static List<RestObject.ObjectExpansions> getObjectExpansions(java.util.Set<RequiredContent> requiredContents) {
        final List<RestObject.ObjectExpansions> objectExpansions = new ArrayList<>();

        //Qualifiers
        objectExpansions.add(RestObject.ObjectExpansions.DOCUMENTS);
        objectExpansions.add(RestObject.ObjectExpansions.BREAKDOWNS);
        objectExpansions.add(RestObject.ObjectExpansions.PROPERTIES);
        objectExpansions.add(RestObject.ObjectExpansions.PLUGIN_DATA);

        if (requiredContents.contains(RequiredContent.OBJECT_DESCRIPTIONS) || requiredContents.contains(RequiredContent.OBJECT_ATTRIBUTES)) {
            objectExpansions.add(RestObject.ObjectExpansions.ATTRIBUTES);
        }

        objectExpansions.add(RestObject.ObjectExpansions.MODELS);

        if (requiredContents.contains(RequiredContent.OBJECT_RESPONSIBLE_FOR)) {
            objectExpansions.add(RestObject.ObjectExpansions.RESPONSIBLE_FOR);
        }

        return objectExpansions;
    }

    /**
     * The text is decoded as UTF-8 and every "svg:" prefix is removed first. The first 38
     * characters are then cut from that stripped text, so the count applies after the prefix
     * removal. Content shorter than 38 characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static String encodeSVGFile(byte[] content) {
        String svg = new String(content, StandardCharsets.UTF_8);
        svg = svg.replace("svg:", "");
        svg = svg.substring(38); //removes the svg header, the important part starts from svg root
        return Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Produces a document with the shape <info><profileType/><title/><description/></info>, filled
     * from the profile. It is serialized by the default identity transformer and returned as UTF-8
     * bytes. Checked parser and transformer errors are rethrown unchecked.
     */
    public static byte[] createInfoXMLBytes(MutablePublishProfile profile) {
        try {
            var doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            var infoElement = doc.createElement("info");

            var profileType = doc.createElement("profileType");
            profileType.setTextContent(profile.getType());

            var title = doc.createElement("title");
            title.setTextContent(profile.getTitle());

            var description = doc.createElement("description");
            description.setTextContent(profile.getDescription());

            doc.appendChild(infoElement);
            infoElement.appendChild(profileType);
            infoElement.appendChild(title);
            infoElement.appendChild(description);

            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), result);
            return writer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This returns a list, so an edge type shared by two extensions appears twice. The model and
     * symbol collectors below use sets, which merge equal entries.
     */
    public static List<EdgeType> getAllEdgeTypes(Collection<ModelExtension> modelExtensions) {
        List<EdgeType> types = new ArrayList<>();
        for (ModelExtension ext : modelExtensions){
            types.addAll(ext.getEdgeTypes());
        }
        return types;
    }

    public static Collection<ModelType> getAllModelTypes(Collection<ModelExtension> modelExtensions) {
        Set<ModelType> modelTypes = new HashSet<>();
        for (ModelExtension modelExtension : modelExtensions){
            modelTypes.addAll(modelExtension.getModelTypes());
        }
        return modelTypes;
    }

    public static Collection<SymbolType> getAllSymbolTypes(Collection<ModelExtension> modelExtensions) {
        Set<SymbolType> symbolTypes = new HashSet<>();
        for (ModelExtension modelExtension : modelExtensions){
            symbolTypes.addAll(modelExtension.getSymbolTypes());
        }
        return symbolTypes;
    }

    /**
     * Flattens the variants of the deduplicated symbol types into a HashSet, so a variant that is
     * equal across types is kept only once.
     */
    public static Collection<SymbolVariant> getAllSymbolVariants(Collection<ModelExtension> modelExtensions) {
        return new HashSet<>(getAllSymbolTypes(modelExtensions).stream().flatMap(t -> t.getVariants().stream()).toList());
    }

    /**
     * Precondition: targetDir must not already hold index.html, because Files.move without
     * REPLACE_EXISTING throws FileAlreadyExistsException. The steps run in order: unpack, move
     * index.html up, patch the main and runtime scripts, patch index.html, then add meta tags. An
     * IOException from any step stops the rest.
     */
    public static void unzipAndModifyFrontendApp(Path contentDir, Path targetDir, String customHTML, CachedStore store) throws IOException {
        final String FRONTEND_ZIP_FILE = "/resources/frontend.zip";

        // Unpacks the frontend archive from the classpath straight into contentDir, so every asset
        // starts out under that folder.
        FileUtil.unpack(new ZipInputStream(PublishHelper.class.getResourceAsStream(FRONTEND_ZIP_FILE)), contentDir.toFile());

        // index.html moves up one level. Every relative URL in the app then has to be prefixed
        // with the contents folder name, which the rewrites below do.
        Files.move(contentDir.resolve("index.html"), targetDir.resolve("index.html"));

        String contentsDirName = contentDir.getFileName().toString();

        // The name pattern is a regex in which "." matches any character, so for example
        // main.abc123.js matches. A missing bundle fails fast with a NullPointerException carrying
        // the message below.
        Path mainJsFile = findFile(contentDir, "main..*.js");
        Objects.requireNonNull(mainJsFile, "Failed to find main.js file.");
        String mainJsContent = Files.readString(mainJsFile);
        // These are regex replacements. "/assets/" becomes "/<dir>/assets/", sprite references get
        // the folder prefix, and any name ending in worker.js, such as abc.worker.js, becomes
        // <dir>/abc.worker.js through the $1 back-reference.
        mainJsContent = mainJsContent.replaceAll("/assets/", "/" + contentsDirName + "/assets/").replaceAll("54x54_sprites", contentsDirName + "/54x54_sprites").replaceAll("([0-9a-z.]*worker.js)", contentsDirName + "/$1");
        Files.writeString(mainJsFile, mainJsContent);

        Path runtimeJsFile = findFile(contentDir, "runtime..*.js");
        Objects.requireNonNull(runtimeJsFile, "Failed to find runtime.js file.");
        String runtimeJsContent = Files.readString(runtimeJsFile);
        // A literal (non-regex) replace. It puts "<dir>/" in front of the expression that builds
        // lazily loaded chunk file names, so the locale chunks are fetched from the contents
        // folder.
        runtimeJsContent = runtimeJsContent.replace("e+\".\"+{\"locale-base\"", "\"" + contentsDirName +"/\"+e+\".\"+{\"locale-base\"");
        Files.writeString(runtimeJsFile, runtimeJsContent);

        Path indexFile = targetDir.resolve("index.html");
        String indexHtmlContent = Files.readString(indexFile);

        // The first rule prefixes src values not starting with '.', e.g. src="main.js" becomes
        // src="<dir>/main.js". The second handles those starting with '.'. customHTML is quoted,
        // so it is inserted as written, and only before the first "</body>".
        indexHtmlContent = indexHtmlContent
                .replaceAll("src=\\\"([^\\.])", "src=\"" + contentsDirName + "/$1")
                .replaceAll("src=\\\"\\.", "src=\"" + contentsDirName + "/")
                .replaceAll("\\./assets", contentsDirName + "/assets")
                .replaceAll("href=\"favicon.ico", "href=\"" + contentsDirName + "/favicon.ico")
                .replaceAll("href=\"styles", "href=\"" + contentsDirName + "/styles")
                .replaceFirst("</body>", Matcher.quoteReplacement("<!--CustomHTML-->" + customHTML + "</body>"));

        // Jsoup reparses the rewritten page so the meta tags can be added to head. doc.html() then
        // writes the whole document back, replacing the file's previous formatting.
        org.jsoup.nodes.Document doc = Jsoup.parse(indexHtmlContent);
        doc.head().appendElement("meta").attr("name","generator").attr("content", "2c8 Modeling Tool " + System.getProperty("2c8.version"));
        // The timestamp uses the JVM's default time zone, in minute precision, for example
        // 2024-01-31 14:05.
        doc.head().appendElement("meta").attr("name","generated").attr("content", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        doc.head().appendElement("meta").attr("name","repository").attr("content", store.getRepositoryTitle());
        doc.head().appendElement("meta").attr("name","workspace").attr("content", store.getWorkspaceTitle());
        doc.head().appendElement("meta").attr("name","user").attr("content", System.getProperty("user.name"));
        doc.head().appendElement("meta").attr("name","server").attr("content", store.getServerName());
        Files.writeString(indexFile, doc.html());
    }

    /**
     * Scans the profile zip for an entry named exactly banner.png at the archive root. The loop
     * breaks with zipEntry still set on a match, so null afterwards means it was not found and the
     * bundled default is used. ImageIO.read then reads just the current entry, and it returns null
     * if no installed reader can decode the data.
     */
    public static BufferedImage loadLogoImage(PublishProfile profile) {
        final String LOGO_FILENAME = "banner.png";
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(profile.getProfileData()))) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if(!zipEntry.isDirectory() && zipEntry.getName().equals(LOGO_FILENAME)) {
                    break;
                }
            }
            if (zipEntry == null) {
                return getDefaultLogo();
            }
            return ImageIO.read(zipInputStream);
        } catch (IOException e) {
            throw new PublishException("Failed to extract logo.");
        }
    }

    /**
     * Fits an image of iw×ih into a view of vw×vh. An image smaller than the view in both
     * dimensions keeps its size. Otherwise the aspect ratios (height/width) decide which side
     * limits the fit. For example, view 200×100 and image 400×100 give ratios 0.5 and 0.25, so the
     * width scale 0.5 applies and the result is 200×50. Image 100×400 has ratio 4, so the height
     * scale 0.25 gives 25×100.
     */
    public static Dimension scaledDim(int vw, int vh, int iw, int ih) {
        // Both checks are strict, so an image exactly as wide as the view still goes through
        // scaling, with a scale of 1 on that side.
        if (iw < vw && ih < vh) {
            return new Dimension(iw, ih);
        }
        float viewAspectRatio = (float)vh/vw;
        float imageAspectRatio = (float)ih/iw;
        if (viewAspectRatio > imageAspectRatio) {
            float scale = (float)vw/iw;
            return new Dimension (Math.round(iw*scale), Math.round  (ih*scale));
        } else  {
            float scale = (float)vh/ih;
            return new Dimension (Math.round (iw*scale), Math.round (ih*scale));
        }
    }

    /**
     * Any failure, including a missing resource (ImageIO.read rejects a null URL), becomes a
     * RuntimeException.
     */
    public static BufferedImage getDefaultLogo() {
        try {
            return ImageIO.read(PublishHelper.class.getResource("/resources/default_banner.png"));
        } catch (Exception ex)  {
            throw new RuntimeException("Failed to load default logo from resources", ex);
        }
    }

    /**
     * Replaces the favicon.ico in the contents folder only when the profile carries a non-empty
     * one, so an empty or absent entry leaves the existing icon in place. Any existing file is
     * deleted before the new bytes are written.
     */
    public static void extractWebBrowserIcon(Path contentsDir, PublishProfile profile) {
        final String FAVICON_FILENAME = "favicon.ico";
        try {
            byte[] favicon = loadFavicon(profile);
            if (favicon.length > 0) {
                Path faviconPath = contentsDir.resolve(FAVICON_FILENAME);
                if (Files.exists(faviconPath)) {
                    Files.delete(faviconPath);
                }
                FileUtil.write(favicon, faviconPath.toFile());
            }
        } catch (IOException e) {
            throw new PublishException("Failed to extract logo.");
        }
    }

    /**
     * Uses the same entry scan as loadLogoImage. It returns an empty array, never null, when the
     * profile zip has no favicon.ico at its root, and otherwise returns all bytes of that entry.
     */
    public static byte[] loadFavicon(PublishProfile profile) {
        final String FAVICON = "favicon.ico";
        try(ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(profile.getProfileData()))) {
            try(ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                ZipEntry zipEntry;
                while ((zipEntry = zis.getNextEntry()) != null) {
                    if(!zipEntry.isDirectory() && zipEntry.getName().equals(FAVICON)) {
                        break;
                    }
                }
                if(zipEntry == null) {
                    return new byte[0];
                }
                // transferTo on a ZipInputStream stops at the end of the current entry, so only
                // the favicon bytes are copied.
                zis.transferTo(baos);
                return baos.toByteArray();
            }
        } catch (IOException e) {
            throw new PublishException("Failed to extract favicon.");
        }
    }

    /**
     * Merges top-level keys only. Keys in the profile's translations.json win, and defaults fill
     * in the missing ones. For example, profile {"a":"x"} with defaults {"a":"y","b":"z"} gives
     * {"a":"x","b":"z"}. A nested object from the profile replaces the default object whole. With
     * no translations.json in the profile, the defaults are returned unchanged.
     */
    public static JsonObject loadTranslations(PublishProfile profile) {
        final String TRANSLATIONS_FILE = "translations.json";
        try(ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(profile.getProfileData()))) {
            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                if (!zipEntry.isDirectory() && zipEntry.getName().equals(TRANSLATIONS_FILE)) {
                    break;
                }
            }
            if (zipEntry == null) {
                return loadDefaultTranslations();
            }
            // The reader reads from the zip stream positioned at the matched entry, so it sees
            // only that file's JSON.
            JsonReader jsonReader = Json.createReader(zis);
            JsonObject translations = jsonReader.readObject();
            JsonObject defaultTranslations = loadDefaultTranslations();
            JsonObjectBuilder result = Json.createObjectBuilder();
            translations.forEach(result::add);
            defaultTranslations.forEach((key, value) -> {
                if(!translations.containsKey(key)) {
                    result.add(key, value);
                }
            });
            return result.build();
        } catch (IOException e) {
            throw new PublishException("Failed to extract translations.");
        }
    }

    /**
     * Reads the bundled default translations from the classpath. A read failure is reported as a
     * PublishException.
     */
    public static JsonObject loadDefaultTranslations() {
        final String DEFAULT_TRANSLATIONS_FILE = "/resources/default-translations.json";
        try(InputStream inputStream = PublishHelper.class.getResourceAsStream(DEFAULT_TRANSLATIONS_FILE)) {
            JsonReader reader = Json.createReader(inputStream);
            return reader.readObject();
        } catch (IOException e) {
            throw new PublishException("Failed to load default translations.");
        }
    }

    /**
     * Maps a repository language to the RestLocale constant whose name equals the language's
     * combined ISO code.
     */
    public static RestLocale getLocale(MTLanguage language) {
        return RestLocale.valueOf(language.getLocale().getCombinedISOCode());
    }

    /**
     * Keys are each language's locale and values come from the getter. Collectors.toMap throws
     * IllegalStateException when two languages share a locale, and NullPointerException when the
     * getter returns null.
     */
    public static Map<RestLocale, String> createLanguageMap(Set<LanguageDto> languages, Function<RestLocale, String> getter) {
        return languages.stream().map(LanguageDto::getLocale).collect(Collectors.toMap(Function.identity(), getter));
    }

    /**
     * This mutates the layout: report buttons whose profile id matches none of the report-type
     * profiles are removed first. The remaining buttons each get a folder reports/<button uuid>
     * under assetsDir. Their report is published once per included language through any compatible
     * publish service. A button whose profile has no compatible service is silently skipped.
     */
    public static void generateReportsForFunctionButtons(PublishProfileLocatorService publishProfileLocatorService, Layout layout, Path assetsDir, ProgressCallback progress, Set<LanguageDto> includedLanguages, List<PublishService> publishServices, Set<Long> modelIDs,
                                                         Map<String, String> modelWebIdToUUIDMap, Function<String, RestModel> modelGetter) throws IOException {
        var reportProfiles = publishProfileLocatorService.findProfiles().stream()
                .filter(publishProfile -> publishProfile.getType().equals("2conciliate_report_profile")).toList();

        var invalidFunctionButtons = new ArrayList<FunctionButtonDto>();

        //Remove invalid function buttons
        layout.getFunctionButtons().stream()
                .filter(functionButtonDto -> functionButtonDto.getType().equals(FunctionButtonType.REPORT))
                .forEach(functionButtonDto -> {
                    var settingsDto = (ReportFunctionButtonSettingsDto)functionButtonDto.getSettings();
                    // Comparing with Long.valueOf(...).equals compares the id values rather than
                    // object identity.
                    if (reportProfiles.stream().noneMatch(publishProfile -> Long.valueOf(((MutablePublishProfile) publishProfile).getID()).equals(settingsDto.getReportProfileId()))) {
                        invalidFunctionButtons.add(functionButtonDto);
                    }
                });
        // Collecting first and removing afterwards avoids changing the button list while the
        // stream is still iterating over it.
        layout.getFunctionButtons().removeAll(invalidFunctionButtons);

        List<ReportFunctionButtonSettingsDto> reportFunctionButtonSettings = layout.getFunctionButtons().stream()
                .filter(functionButtonDto -> functionButtonDto.getType().equals(FunctionButtonType.REPORT))
                .map(FunctionButtonDto::getSettings)
                .map(ReportFunctionButtonSettingsDto.class::cast)
                .toList();

        if (!reportFunctionButtonSettings.isEmpty()) {
            Path reportsDir = assetsDir.resolve("reports");
            if (!Files.exists(reportsDir)) {
                Files.createDirectories(reportsDir);
            }

            // One shared callback maps each publish call's progress to a share of the overall
            // progress, so that all language-report pairs together add up to 100.
            ProgressCallback progressCallback = new DelegateProgressCallback(progress, includedLanguages.size(), reportFunctionButtonSettings.size());

            for (ReportFunctionButtonSettingsDto settingsDto:reportFunctionButtonSettings) {
                var publishProfile = reportProfiles.stream()
                        .filter(reportProfile -> ((MutablePublishProfile) reportProfile).getID() == settingsDto.getReportProfileId())
                        .findAny();

                if (publishProfile.isPresent()) {
                    var publishService = publishServices.stream().filter(service -> service.isCompatible(publishProfile.get())).findAny();
                    if (publishService.isPresent()) {
                        Path functionButtonReportsDir = reportsDir.resolve(settingsDto.getUuid());
                        if (!Files.exists(functionButtonReportsDir)) {
                            Files.createDirectories(functionButtonReportsDir);
                        }

                        // One props map serves every language of this button; only the "language"
                        // entry is overwritten on each pass. Every report covers all of modelIDs,
                        // with one document per model.
                        Map<String, Object> props = new HashMap<>();
                        props.put("content", modelIDs);
                        props.put("document-per-model", true);
                        props.put("content-type", settingsDto.getReportFormat().getContentType());

                        for (LanguageDto lang:includedLanguages) {
                            props.put("language", lang.toMTLanguage());
                            try {
                                // A failed publish for one language is logged and the loop goes
                                // on, so the other languages and buttons are still generated.
                                publishService.get().publish(publishProfile.get(), new NoUploadProfile(functionButtonReportsDir.toFile(), lang.toMTLanguage(), modelWebIdToUUIDMap, modelGetter), progressCallback,props, false, new HashMap<>());
                            } catch (IOException e) {
                                LOG.log(Level.SEVERE, "Failed to publish report", e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes null for the title, entity type and progress callback, so rich text always takes the
     * plain two-argument link fix.
     */
    public static String formatAttributeContent(RestAttribute attribute, String attributeValue, RestLocale languageCode, String objectUUID, LinkResolver linkResolver, Collection<AttributePresenter> attributePresenters, Collection<AttributeDataType> attributeDataTypes) {
        return formatAttributeContent(attribute, attributeValue, languageCode, objectUUID, null, null, linkResolver, attributePresenters, attributeDataTypes, null);
    }

    /**
     * Rich text is handled apart from presenters: its links are rewritten by linkResolver. Any
     * other value is prepared and turned into text by a presenter that supports the attribute's
     * data type. An unknown data type, or a data type without a presenter, is logged and yields an
     * empty string rather than an error.
     */
    public static String formatAttributeContent(RestAttribute attribute, String attributeValue, RestLocale languageCode, String objectUUID, String objectTitle, LinkResolver.EntityType entityType, LinkResolver linkResolver, Collection<AttributePresenter> attributePresenters, Collection<AttributeDataType> attributeDataTypes, ProgressCallback progressCallback) {

        if ("se.pelrabex.rich.text".equals(attribute.getDataType())) {
            if (progressCallback != null) {
                return linkResolver.fixLinksInDescription(attributeValue, languageCode, objectTitle, entityType, progressCallback);
            }
            return linkResolver.fixLinksInDescription(attributeValue, languageCode);
        }

        var attributeDataType = attributeDataTypes.stream().filter(dataType -> dataType.getID().equals(attribute.getDataType())).findAny();
        if (attributeDataType.isEmpty()) {
            LOG.log(Level.INFO, "Could not find attribute data type: {0}", attribute.getDataType());
            return "";
        }

        // If several presenters support the type, findAny may return any one of them.
        var attributePresenter = attributePresenters.stream().filter(presenter -> presenter.isSupported(attributeDataType.get())).findAny();
        if (attributePresenter.isEmpty()) {
            LOG.log(Level.INFO, "Could not find attribute presenter: {0}", attribute.getDataType());
            return "";
        }

        // The refinement is taken for the requested language, so language-dependent settings are
        // applied when the value is prepared.
        var preparedAttribute = attributePresenter.get().prepare(attributeValue, attribute.getRefinement(languageCode), attributeDataType.get(), objectUUID);

        return attributePresenter.get().stringPresentation(preparedAttribute);
    }

    /**
     * The checks run in order. First, the object's owning model reference is used if the context
     * knows that model or one of the object's models has it as its web id. Next comes
     * preferredModelUUID, if that model is in the context and among the object's models. Last is
     * the first listed model, using its web id or its UUID when it has none. It returns null when
     * the object belongs to no model. A null object throws NullPointerException.
     */
    public static String getOwningModelWebId(RestObject object, RestContext context, String preferredModelUUID) {
        String owningModelRef = Objects.requireNonNull(object).getOwningModelRef();
        if (owningModelRef != null) {
            if (context.model(owningModelRef) != null) {
                return owningModelRef;
            } else {
                if (object.getModels().stream().anyMatch(restModel -> owningModelRef.equals(restModel.getWebId()))) {
                    return owningModelRef;
                }
            }
        }

        var includesInModels = object.getModels();
        if (includesInModels != null && !includesInModels.isEmpty()) {
            if (preferredModelUUID != null && context.model(preferredModelUUID) != null && includesInModels.contains(context.model(preferredModelUUID))) {
                String webId = context.model(preferredModelUUID).getWebId();
                // When the preferred model has no web id, the UUID passed in is returned instead.
                return webId != null ? webId:preferredModelUUID;
            }
            String webId = includesInModels.get(0).getWebId();
            return webId != null ? webId:includesInModels.get(0).getUUID();
        }

        return null;
    }

    /**
     * Only the first placeholder is handled. For example, "${ROOT}/a.pdf" with variable ROOT =
     * C:\docs becomes C:\docs/a.pdf. quoteReplacement keeps the backslashes literal, where
     * replaceFirst would otherwise treat them as escapes. An unknown key is logged and the content
     * is returned unchanged.
     */
    public static String replaceDocumentRoot(List<MTVariable> documentRoots, String content) {
        final Matcher matcher = DOCUMENT_ROOT.matcher(content);
        if (matcher.find()) {
            String key = matcher.group(1);
            final MTVariable documentRoot = documentRoots.stream().filter(mtVariable -> mtVariable.getKey().equals(key)).findAny().orElse(null);
            if (documentRoot != null) {
                // The replacement pattern is also greedy, so it covers the same span as the
                // captured key.
                return content.replaceFirst("\\$\\{.*}", Matcher.quoteReplacement(documentRoot.getValue()));
            }
            LOG.log(Level.WARNING, "Document root not found for key : "  + key);
        }
        return content;
    }

    public static void updateDocumentRoot(List<MTVariable> documentRoots, DocumentDto doc) {
        // Rewrites the document's content map in place, one entry per language.
        doc.getContents().replaceAll((lang, content) -> replaceDocumentRoot(documentRoots, content));
    }

    /**
     * Only URL and FILE documents can hold path placeholders; other content types are left as they
     * are. The root variables are fetched once and used for every document.
     */
    public static void updateDocumentRoots(CachedStore store, Map<String, DocumentDto> documentDtoMap) {
        List<MTVariable> documentRoots = store.findDocumentRootVariables();
        documentDtoMap.values().stream()
                .filter(documentDto -> "URL".equals(documentDto.getContentType()) || "FILE".equals(documentDto.getContentType()))
                .forEach(documentDto -> updateDocumentRoot(documentRoots, documentDto));
    }

    /**
     * The filter holds no copied data: each question is answered by looking the item up in the
     * context. The language set is rebuilt as an unmodifiable set on every getLanguages call.
     */
    public static ContentFilter getContentFilter(Set<LanguageDto> includedLanguages, RestContext context) {
        return new ContentFilter() {
            public Set<MTLanguage> getLanguages() {
                return includedLanguages.stream().map(LanguageDto::toMTLanguage).collect(Collectors.toUnmodifiableSet());
            }

            public boolean isModelIncluded(String uuid) {
                return context.model(uuid)!=null;
            }

            public boolean isSymbolIncluded(String uuid) {
                return context.object(uuid)!=null;
            }

            public boolean isDocumentIncluded(se.pelrabex.extensions.documents.Document.DocumentID id) {
                return context.document(id) != null;
            }
        };
    }

    /**
     * Writes each provider's script sources into the contents folder. A script tag for each source
     * is inserted before the page's first existing script, so provider scripts load before the
     * app's own. Because every tag goes before the same element, the providers' order is kept.
     * This needs index.html in the contents folder's parent and at least one script element in it;
     * otherwise a NullPointerException follows.
     */
    public static void publishScripts(Collection<ScriptProvider> scriptProviders, ContentFilter contentFilter, Path contentsPath) throws IOException {
        var indexFile = findFile(contentsPath.getParent(), "index.html");
        var document = Jsoup.parse(indexFile.toFile(), "UTF-8");
        var firstScriptElement = document.select("script").first();

        for (ScriptProvider scriptProvider : scriptProviders) {
            var scriptSources = scriptProvider.getScriptSources(contentFilter);
            for (String sourceName:scriptSources.getSourceNames()) {
                var sourceFile = contentsPath.resolve(sourceName);
                if (!Files.exists(sourceFile)) {
                    Files.createFile(sourceFile);
                }
                Files.writeString(sourceFile, scriptSources.getSourceContent(sourceName));
                // The src value is relative to the page, so it is prefixed with the contents
                // folder name, for example <dir>/extra.js.
                firstScriptElement.before(new org.jsoup.nodes.Element("script").attr("src", contentsPath.getFileName().toString() + "/" + sourceName).toString());
            }
        }
        // The page is written back once, after all providers have run.
        Files.writeString(indexFile, document.html());
    }

    /**
     * Copies each provider's resources into contentsPath at their relative paths. Missing parent
     * folders are created, and existing files are overwritten through REPLACE_EXISTING.
     */
    public static void publishWebResources(Collection<WebResourceProvider> webResourceProviders, ContentFilter contentFilter, Path contentsPath) throws  IOException {
        for (WebResourceProvider webResourceProvider : webResourceProviders) {
            var webResources = webResourceProvider.getResources(contentFilter);
            for (Path resourcePath:webResources.getResourcePaths()) {
                var outputPath = contentsPath.resolve(resourcePath);
                if (!Files.exists(outputPath)) {
                    Files.createDirectories(outputPath.getParent());
                    Files.createFile(outputPath);
                }
                // The try-with-resources closes each resource stream even when the copy fails.
                try (InputStream resourceContent = webResources.getResourceContent(resourcePath)) {
                    Files.copy(resourceContent, outputPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Keeps only the layer types whose model type belongs to one of the given models that the
     * context knows; ids missing from the context are ignored. Each layer type is adapted to
     * RestLayer. The id, UUID, model type, icon and title come from the layer type; the other
     * methods return fixed values (not background, z-order 0, null object types and context), and
     * custom data is discarded.
     */
    public static List<RestLayer> loadLayers(CachedStore store, Collection<Long> modelIds, RestContext context) {
        var modelTypes = modelIds.stream().map(context::model)
                .filter(Objects::nonNull)
                .map(RestModel::getModelType)
                .toList();

        return store.findLayerTypes().stream()
                .filter(mtLayerType -> modelTypes.contains(mtLayerType.getModelType().getID()))
                .map(mtLayerType -> new RestLayer() {
                    public boolean isBackgroundLayer() {
                        return false;
                    }
                    @Override
                    public long getId() {
                        return mtLayerType.getID();
                    }
                    @Override
                    public String getUUID() {
                        return mtLayerType.getUUID();
                    }

                    public int getZOrder() {
                        return 0;
                    }

                    @Override
                    public String getModelType() {
                        return mtLayerType.getModelType().getID();
                    }

                    public Collection<String> getObjectTypes() {
                        return null;
                    }

                    @Override
                    public String getIcon() {
                        return mtLayerType.getIconURL().toString();
                    }

                    @Override
                    public String getTitle(RestLocale locale) {
                        // Looks for the repository language whose combined ISO code equals the
                        // locale's code, and returns the layer's title in that language. It
                        // returns null when the repository has no such language.
                        return store.getAllMTLanguagesInRepository().stream()
                                .filter(language -> language.getLocale().getCombinedISOCode().equals(locale.getCombinedISOCode()))
                                .findAny()
                                .map(mtLayerType::getTitle)
                                .orElse(null);
                    }

                    public RestContext context() {
                        return null;
                    }

                    public void setCustomData(String key, Object value) {

                    }

                    public Object getCustomData(String key) {
                        return null;
                    }
                }).collect(Collectors.toList());
    }

    /**
     * Turns the progress of each single report run into overall progress across all language and
     * report pairs. Only the percentage and the abort, error and log calls reach the wrapped
     * callback; step starts and finishes are absorbed.
     */
    private static class DelegateProgressCallback implements ProgressCallback {
        private final ProgressCallback delegate;
        private final double percentOfOneLanguageOfOneReport;
        private double previousPercent = 0.0;
        private boolean counting = false;

        public DelegateProgressCallback(ProgressCallback delegate, int languageCount, int numberOfReports) {
            this.delegate = delegate;
            // Each pair gets this fraction of the total. For example, 2 languages and 3 reports
            // give 1/6, so a pair spans about 16.67 percent.
            percentOfOneLanguageOfOneReport = 1.0 / (languageCount * numberOfReports);
        }

        @Override
        public void startProgress(int steps) {}

        @Override
        public void startStep(int step, String description, boolean indeterminate) {
            // When a new step starts after a step 2, the offset moves forward by one pair's share.
            // So a pair counts as done only once a later step begins, and only step 2 advances the
            // offset.
            if(counting) {
                previousPercent += (100 * percentOfOneLanguageOfOneReport);
            }
            counting = step == 2;
        }

        @Override
        public void stepProgress(int percent) {
            // Adds the inner percent, scaled to one pair's share, to the offset. With a share of
            // 1/6 and an offset of 16.67, a reported 50 gives 16.67 + 8.33 = 25.
            double actualPercent = previousPercent + (percent * percentOfOneLanguageOfOneReport);
            // The int cast truncates, so the overall value is rounded down: 8.33 shows as 8.
            delegate.stepProgress((int)actualPercent);
        }

        public void stepDescription(String description) {

        }

        @Override
        public void finished() {}

        @Override
        public boolean isUserAborting() {
            return delegate.isUserAborting();
        }

        @Override
        public void aborted() {
            delegate.aborted();
        }

        @Override
        public void exception(Exception ex) {
            delegate.exception(ex);
        }

        @Override
        public void log(String msg) {
            delegate.log(msg);
        }

        @Override
        public void logWarning(String msg) {
            delegate.logWarning(msg);
        }

        @Override
        public boolean isGUI() {
            return delegate.isGUI();
        }
    }
}
