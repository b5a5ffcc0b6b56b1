/*
 * Writes an empty search index for each included language instead of indexing content, for
 * previews. startSearchIndexGenerators makes sure a search folder exists under the JSON directory,
 * submits one task per language to the given executor and returns their futures; the waiting step
 * returns at once, so the tasks may still be running when publishing moves on.
 */
package se.pelrabex.pages.editor.preview.actionproviders;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.generators.LinkResolver;
import se.pelrabex.pages.generators.SpriteIcons;
import se.pelrabex.pages.helpers.MenuProviderFacade;
import se.pelrabex.pages.publish.PublishContent;
import se.pelrabex.pages.publish.actionproviders.SearchIndexGenerationStrategy;

public class PreviewSearchIndexGenerationStrategy implements SearchIndexGenerationStrategy {

    @Override
    public List<Future<Void>> startSearchIndexGenerators(
            ExecutorService executorService,
            PublishContent publishContent,
            Path rootDir,
            Path jsonDir,
            MenuProviderFacade menuProvider,
            AtomicReference<SpriteIcons> spriteIcons,
            AtomicReference<LinkResolver> linkResolver,
            Layout layout,
            Collection<RestDocument> allIncludedDocuments) throws IOException {
        
        var searchIndexDir = jsonDir.resolve("search");
        if (!Files.exists(searchIndexDir)) {
            Files.createDirectories(searchIndexDir);
        }

        var searchIndexGenerators = new ArrayList<Future<Void>>();
        // With no included languages no task is submitted and the returned list is empty.
        for (var language : publishContent.getIncludedLanguages()) {
            var emptySearchIndexGenerator = new EmptySearchIndexGenerator(searchIndexDir, language);
            searchIndexGenerators.add(executorService.submit(emptySearchIndexGenerator));
        }

        return searchIndexGenerators;
    }

    @Override
    public void waitForSearchIndexGenerators(List<Future<Void>> searchIndexGenerators) {
        // Does not wait; the generators only write empty search indexes.
    }
    
    /**
     * Task that writes one language's index file; it returns null because a Callable<Void> has no
     * result.
     */
    private static class EmptySearchIndexGenerator implements Callable<Void> {

        private final Path targetDir;
        private final LanguageDto language;

        public EmptySearchIndexGenerator(Path targetDir, LanguageDto language) {
            this.targetDir = targetDir;
            this.language = language;
        }

        @Override
        public Void call() throws Exception {
            // The file name is built from the name of the language's locale, so a locale named EN
            // gives search-index-EN.js.
            var pathOfFile = targetDir.resolve(String.format("search-index-%s.js", language.getLocale().name()));
            if (Files.exists(pathOfFile)) {
                Files.delete(pathOfFile);
            }
            // The content is a JSONP-style call with an empty array, so the page loading the
            // script gets no search hits; any older index for the language was deleted above, so
            // only this empty content remains.
            Files.writeString(pathOfFile, "ng_jsonp_callback_handler([]);");
            return null;
        }

    }

}
