/*
 * Starts one search index generator per included language on a caller-supplied executor and later
 * blocks until they all finish. The output directory is the "search" folder under the JSON
 * directory, created before any task is submitted so every generator has somewhere to write.
 * Callers start the generators first and pass the returned futures to
 * waitForSearchIndexGenerators. The link resolver and sprite icon references are passed on as the
 * atomic references themselves, so all generators share them.
 */
package se.pelrabex.pages.publish.actionproviders;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.generators.LinkResolver;
import se.pelrabex.pages.generators.SearchIndexGenerator;
import se.pelrabex.pages.generators.SpriteIcons;
import se.pelrabex.pages.helpers.MenuProviderFacade;
import se.pelrabex.pages.publish.PublishContent;

public class StandardSearchIndexGenerationStrategy implements SearchIndexGenerationStrategy {

    /**
     * Attribute extensions handed unchanged to every generator this strategy creates.
     */
    final private Collection<AttributeDataType>   attrDataTypes;
    final private Collection<AttributePresenter>  attrPresenter;

    public StandardSearchIndexGenerationStrategy( Collection<AttributeDataType>   attrDataTypes,
                                                    Collection<AttributePresenter>  attrPresenter )
    {
        this.attrDataTypes             = attrDataTypes;
        this.attrPresenter             = attrPresenter;
    }

    @Override
    public List<Future<Void>> startSearchIndexGenerators( ExecutorService               executorService,
                                                            PublishContent          publishContent,
                                                            Path                        rootDir,
                                                            Path                        jsonDir,
                                                            MenuProviderFacade                        menuProvider,
                                                            AtomicReference<SpriteIcons>              spriteIcons,
                                                            AtomicReference<LinkResolver>     linkResolver,
                                                            Layout layout,
                                                            Collection<RestDocument> allIncludedDocuments ) throws IOException
    {
        // createDirectories also creates any missing parents of the search folder.
        Path searchIndexDir = jsonDir.resolve( "search" );
        if( ! Files.exists( searchIndexDir ) )
            Files.createDirectories( searchIndexDir );
        List<Future<Void>> searchIndexGenerators = new ArrayList<>();
        // With no included languages nothing is submitted and an empty list is returned.
        for (LanguageDto language : publishContent.getIncludedLanguages()) {
            SearchIndexGenerator searchIndexGenerator = new SearchIndexGenerator( rootDir, 
                                                                                  searchIndexDir, 
                                                                                  publishContent, language, 
                                                                                  menuProvider, layout, 
                                                                                  attrPresenter, attrDataTypes, 
                                                                                  spriteIcons, linkResolver, 
                                                                                  allIncludedDocuments );
            // Tasks run concurrently on the executor, and this method returns without waiting for
            // them.
            searchIndexGenerators.add(executorService.submit(searchIndexGenerator));
        }
        return searchIndexGenerators;
    }

    /**
     * Waits on the futures in list order; the first failure throws at once, and the remaining
     * futures are neither awaited nor cancelled.
     */
    @Override
    public void waitForSearchIndexGenerators( List<Future<Void>> searchIndexGenerators )
    {
        for( Future<Void> searchIndexGenerator : searchIndexGenerators )
        {
            try 
            {
                searchIndexGenerator.get();
            } 
            catch( ExecutionException e ) 
            {
                // Rethrows the generator's own exception as the cause, not the ExecutionException
                // wrapper.
                throw new RuntimeException("Failed to generate search index.", e.getCause());
            } 
            catch( InterruptedException e )
            {
                // An interrupt while waiting is wrapped unchecked.
                throw new RuntimeException("Failed to generate search index", e );
            }
        }
    }
}
