/*
 * Turns the included documents into DocumentDto objects through the subclass hook createDocument
 * and writes them as one JSONP script. writeDocuments makes the documents folder under the assets
 * directory and maps each document through createDocument, dropping null results. It keys the
 * results by encoded id and updates document roots against the shared CachedStore. It then
 * rewrites links in managed content through the LinkResolver, and only after that serialises the
 * map to documents.js in the JSON directory.
 */
package se.pelrabex.pages.publish.actionproviders;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.dto.DocumentDto;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.generators.LinkResolver;
import se.pelrabex.pages.generators.SpriteIcons;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.PublishHelper;

public abstract class AbstractDocumentWriterStrategy implements DocumentWriterStrategy {
    private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final CachedStore store;

    public AbstractDocumentWriterStrategy(CachedStore store) {
        this.store = store;
    }

    @Override
    public void writeDocuments(Path jsonDir, Path assetsDir, Set<LanguageDto> includedLanguages, Collection<RestDocument> allIncludedDocuments,
                               AtomicReference<SpriteIcons> spriteIcons, ProgressCallback progress, AtomicReference<LinkResolver> linkResolver) throws IOException {
        // Created once per call and handed to every createDocument call, so a subclass can
        // remember which source paths it already handled across documents and languages.
        Map<Path, String> sourceDestinationMap = new HashMap<>();

        // The folder path is also passed to createDocument, so it must exist before any document
        // is processed.
        Path docsDir = assetsDir.resolve("documents");
        if (!Files.exists(docsDir)) {
            Files.createDirectories(docsDir);
        }

        // Create exportable DocumentDto objects
        Function<RestDocument, DocumentDto> create = doc -> createDocument(doc, spriteIcons, includedLanguages, docsDir, sourceDestinationMap, progress);
        // distinct drops only DTOs that are equal to each other; two unequal DTOs with the same
        // encoded id make toMap throw IllegalStateException.
        Map<String, DocumentDto> documentDtoMap = allIncludedDocuments.stream()
                .map(create).filter(Objects::nonNull)
                .distinct().collect(Collectors.toMap(k -> k.getId().encode(), Function.identity()));

        // Update absolute document roots
        PublishHelper.updateDocumentRoots(store, documentDtoMap);

        // Fix document links
        fixLinks(documentDtoMap, linkResolver);

        // Write the resulting map to the export directory
        String documentsJsonString = OBJECT_MAPPER.writeValueAsString(documentDtoMap);
        // The JSON text replaces the %s in the callback pattern, giving a script of the form
        // ng_jsonp_callback_handler({...});.
        Files.writeString(jsonDir.resolve("documents.js"), PublishHelper.getJsonp(documentsJsonString, "ng_jsonp_callback_handler(%s);"));
    }

    /**
     * Only DTOs whose content type is MANAGED are touched; every locale's text in them is replaced
     * in place with the link-resolved version.
     */
    private void fixLinks(Map<String, DocumentDto> documentDtoMap, AtomicReference<LinkResolver> linkResolver) {
        documentDtoMap.values()
                .stream()
                .filter(documentDto -> documentDto.getContentType().equals("MANAGED")) // only managed content
                .forEach(documentDto -> {
                    final Map<RestLocale, String> content = documentDto.getContents();
                    content.forEach((locale, data) -> {
                        // The resolver reference is read for each entry, so it must hold a
                        // resolver by the time managed content is reached.
                        content.put(locale, linkResolver.get().fixLinksInDescription(data, locale)); // fix links
                    });
                    documentDto.setContents(content);
                });
    }

    /**
     * Create and export DocumentDto object from RestDocument input
     */
    protected abstract DocumentDto createDocument(RestDocument document, AtomicReference<SpriteIcons> spriteIcons, Set<LanguageDto> includedLanguages, Path docsDir, Map<Path, String> sourceDestinationMap, ProgressCallback progress);
}
