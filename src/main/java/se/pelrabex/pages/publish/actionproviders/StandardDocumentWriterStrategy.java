package se.pelrabex.pages.publish.actionproviders;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.dto.DocumentDto;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.generators.SpriteIcons;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.PublishHelper;

/**
 * Copies non-managed documents marked copyOnPublish into the documents folder and points their
 * content at the copies. Other documents export metadata only.
 */
public class StandardDocumentWriterStrategy extends AbstractDocumentWriterStrategy {
    private static final Logger LOG = Logger.getLogger(StandardDocumentWriterStrategy.class.getName());
    private static final ResourceBundle BUNDLE = java.util.ResourceBundle.getBundle("/resources/UITranslations");

    private final List<MTVariable> documentRoots;

    public StandardDocumentWriterStrategy(CachedStore store) {
        super(store);
        // Read once at construction and used to resolve every source URL.
        this.documentRoots = store.findDocumentRootVariables();
    }

    @Override
    protected DocumentDto createDocument(RestDocument document, AtomicReference<SpriteIcons> spriteIcons, Set<LanguageDto> includedLanguages, Path docsDir, Map<Path, String> sourceDestinationMap, ProgressCallback progress) {
        // Only non-managed documents that ask to be copied take the copy path.
        if (!"MANAGED".equals(document.getContentType()) && document.copyOnPublish()) {
            Map<RestLocale, String> contentMap = new HashMap<>();
            Map<RestLocale, String> languageSourceMap = PublishHelper.createLanguageMap(includedLanguages, document::getContent); // source per language

            // This is the publish path (three levels above the documents folder)
            Path publishPath = docsDir.getParent().getParent().getParent();

            for (Map.Entry<RestLocale, String> entry : languageSourceMap.entrySet()) {
                URL documentURL = null;
                InputStream documentContent;
                try {
                    // Root variables in the source are replaced before parsing. An unparseable
                    // result skips only this language, with a warning.
                    documentURL = new URL(PublishHelper.replaceDocumentRoot(documentRoots, entry.getValue()));
                    documentContent = null;
                } catch (Exception ex) { // record a warning in overall publish results but continue with the rest of the publish
                    LOG.warning("Document failed to parse URL '" + entry.getValue() + "': " + ex.getMessage());

                    // Add warning also to the publish view
                    String warning = BUNDLE.getString("PagesService.documentNotReachableWarning");
                    progress.logWarning(String.format(warning, document.getTitle(entry.getKey()) ));
                    continue;
                }

                try {
                    // An unreachable document is warned about and skipped, and the other languages
                    // are still tried.
                    documentContent = documentURL.openStream();
                } catch (Exception ex) { // record a warning in overall publish results but continue with the rest of the publish
                    LOG.warning("Document failed to open stream to URL '" + documentURL + "': " + ex.getMessage());

                    // Add warning also to the publish view
                    String warning = BUNDLE.getString("PagesService.documentNotReachableWarning");
                    progress.logWarning(String.format(warning, document.getTitle(entry.getKey()) ));
                    continue;
                }

                if (documentContent == null) {
                    LOG.warning("Document input stream was null '" + documentURL + "'");
                    continue;
                }

                // The stream was only opened to check that the document is reachable
                try {
                    // A failure to close is ignored because the stream was never read.
                    documentContent.close();
                } catch (IOException ignored) {
                }

                try { // catch IO-exceptions and continue without documents
                    // Copy document if not already copied
                    Path sourcePath = Paths.get(documentURL.toURI());
                    if (!sourceDestinationMap.containsKey(sourcePath)) {

                        String relativeURI = "";

                        // If the URI(-directory) was not already processed, copy content to the documents folder:

                        // Add a mapping to the HashMap, empty at first. This is used to keep
                        // track of what files have already been copied (so the content won't
                        // be copied if publishing another language version).
                        sourceDestinationMap.put(sourcePath, relativeURI);

                        try {
                            // The name is unique: prefix doc-, a random part, then the source file
                            // name. Sources with the same name therefore don't overwrite each other.
                            Path targetPath = Files.createTempFile(docsDir, "doc-", sourcePath.getFileName().toString());

                            if (Files.isDirectory(sourcePath)) { // copy a whole directory
                                try (Stream<Path> entries = Files.walk(sourcePath)) {
                                    entries.forEach(source -> {
                                        try {
                                            Files.copy(source, targetPath.resolve(sourcePath.relativize(source)), StandardCopyOption.REPLACE_EXISTING);
                                        } catch (IOException e) {
                                            // Wrapped because forEach can't throw IOException. The
                                            // outer catch still reports it.
                                            throw new RuntimeException(e);
                                        }
                                    });
                                }
                            } else { // or copy a single file
                                Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                            }

                            // Example: a targetPath of <publish>/a/b/documents/doc-42x.pdf gives
                            // ./a/b/documents/doc-42x.pdf, relative to the publish path.
                            relativeURI = "./" + publishPath.relativize(targetPath).toString();
                        } catch (Exception copyEx) {
                            sourceDestinationMap.remove(sourcePath);
                            throw copyEx;
                        }

                        // Update the mapping with the new destination value
                        sourceDestinationMap.put(sourcePath, relativeURI);

                        contentMap.put(entry.getKey(), relativeURI);
                    }

                    // Add/replace the value from the mapping (relative relativeURI for the documents folder)
                    contentMap.put(entry.getKey(), sourceDestinationMap.get(sourcePath));
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Failed to copy document '" + entry.getValue() + "': " + e.getMessage());
                    String warning = BUNDLE.getString("PagesService.documentNotReachableWarning");
                    progress.logWarning(String.format(warning, document.getTitle(entry.getKey()) ));
                }
            }
            // Null when no language could be copied. The caller filters nulls, so the document is
            // left out of documents.js entirely.
            return contentMap.isEmpty() ? null : new DocumentDto(document, spriteIcons, includedLanguages, contentMap);
        } else {
            return new DocumentDto(document, spriteIcons, includedLanguages); // just export the RestDocument meta data
        }
    }
}
