/*
 * Contract for writing a publish run's documents. An implementation gets the JSON and assets
 * directories, the included languages and documents, and shared sprite-icon and link-resolver
 * references. It may throw IOException when writing fails.
 */
package se.pelrabex.pages.publish.actionproviders;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.generators.LinkResolver;
import se.pelrabex.pages.generators.SpriteIcons;

public interface DocumentWriterStrategy {
    void writeDocuments(Path jsonDir, Path assetsDir, Set<LanguageDto> includedLanguages, Collection<RestDocument> allIncludedDocuments,
                             AtomicReference<SpriteIcons> spriteIcons, ProgressCallback progress, AtomicReference<LinkResolver> linkResolver) throws IOException;
}
