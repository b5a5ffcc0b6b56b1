/*
 * Document writer for previews that builds each document's DTO straight from the RestDocument,
 * sprite icons and included languages, leaving the rest of the writing to
 * AbstractDocumentWriterStrategy with the given store.
 */
package se.pelrabex.pages.editor.preview.actionproviders;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.pages.dto.DocumentDto;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.generators.SpriteIcons;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.publish.actionproviders.AbstractDocumentWriterStrategy;

/**
 * Previewing strategy for documents.
 */
public class PreviewWriteDocumentsStrategy extends AbstractDocumentWriterStrategy {

    public PreviewWriteDocumentsStrategy(CachedStore store) {
        super(store);
    }

    @Override
    protected DocumentDto createDocument(RestDocument document, AtomicReference<SpriteIcons> spriteIcons, Set<LanguageDto> includedLanguages,
            Path docsDir, Map<Path, String> sourceDestinationMap, ProgressCallback progress) {
        // Only the document, the sprite icon reference and the languages go into the DTO, and
        // nothing is added to the source-destination map; the AtomicReference itself is handed on,
        // not its current value.
        return new DocumentDto(document, spriteIcons, includedLanguages);
    }

}
