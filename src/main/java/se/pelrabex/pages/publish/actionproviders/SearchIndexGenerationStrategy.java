/*
 * Splits search index generation into a start step and a wait step. startSearchIndexGenerators
 * submits work to the given ExecutorService and returns its futures. waitForSearchIndexGenerators
 * takes that list and waits for them, so other publish work can run between the two calls.
 */
package se.pelrabex.pages.publish.actionproviders;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.generators.LinkResolver;
import se.pelrabex.pages.generators.SpriteIcons;
import se.pelrabex.pages.helpers.MenuProviderFacade;
import se.pelrabex.pages.publish.PublishContent;

public interface SearchIndexGenerationStrategy {
    List<Future<Void>> startSearchIndexGenerators(ExecutorService exec, PublishContent publishContent, Path rootDir, Path jsonDir, MenuProviderFacade menuProvider, AtomicReference<SpriteIcons> spriteIcons, AtomicReference<LinkResolver> linkResolver, Layout layout, Collection<RestDocument> allIncludedDocuments) throws IOException;
    void waitForSearchIndexGenerators(List<Future<Void>> futures);
}
