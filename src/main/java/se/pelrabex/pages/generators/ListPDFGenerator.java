/*
 * Generates one PDF per list and language by running a report publish service with a generated
 * profile and capturing its output on disk. writePDFFilesForLists looks up each requested list and
 * picks either its model-context result or its plain result. It then runs makePDF for each list on
 * its own pool thread and waits for all of them. makePDF finds the publish service whose profile
 * type matches the report type and, for each language, publishes a profile built by createProfile
 * through a NoUploadProfile, whose upload step copies the rendered files into
 * listUUID/languageUUID folders. createProfile fills an XML template from the classpath, zips it
 * with pack and stores the bytes as profile data, while DummyProgressCallback ignores progress but
 * rethrows reported exceptions.
 */
package se.pelrabex.pages.generators;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.helpers.CachedStore;

/**
 * A utility class for generating PDF files for lists.
 * <br/><br/>
 * The PDF files are generated and written to provided target directories.
 */
public class ListPDFGenerator {

    /**
     * Failures in the service lookup, the packing and the directory creation are logged here
     * instead of being thrown.
     */
    private static final Logger LOG = Logger.getLogger( ListPDFGenerator.class.getName() );

    /**
     * Writes content of lists whose IDs are present in the parameter
     * <b>listUUIDs</b> to PDF files. Each list is saved to its own directory, named after the list UUID,
     * with a subdirectory per language UUID. The PDF files are generated for all languages that are present in <b>languages</b>
     *
     * @param listsPDFPath                the output directory
     * @param publishedLists             the lists in a format that is suitable for further processing
     * @param withLockedRevisions        indicates that only the locked model revisions should be exported
     * @param includeInitialModelRevisions indicates whether the initial model revisions should be included or not.
     * @param publishServices             A list of currently available publish services. The code is looking for a
     *                                     publish service of 2Pelrabex Report type. If such service is found,
     *                                     then it is used for publishing, otherwise no PDF files are created.
     * @param languages                   the languages to generate PDF files for
     * @param store                     a {@link CachedStore} object
     * @param anyModel                   stands for any model that is provided for publishing, it is used as a start model;
     * @param listUUIDs                  a set of list IDs to be published
     */
    public static void writePDFFilesForLists( Path listsPDFPath,
                                              List<PublishListProvider.PublishedList> publishedLists,
                                              boolean withLockedRevisions,
                                              boolean includeInitialModelRevisions,
                                              List<PublishService> publishServices,
                                              Set<LanguageDto> languages,
                                              CachedStore store,
                                              RestModel anyModel,
                                              Set<String> listUUIDs ) {

        // Every profile needs the start model's UUID and web ID for its start-model element, so a
        // missing model fails before any thread is created.
        Objects.requireNonNull( anyModel, "Randomly picked model for lists is null" );
        // One thread per requested list lets all lists render at once; an empty listUUIDs set
        // makes newFixedThreadPool throw IllegalArgumentException, because a pool needs at least
        // one thread.
        ExecutorService executorService = Executors.newFixedThreadPool( listUUIDs.size() );
        List<Future<Void>> listWriters = new ArrayList<>();

        for ( String listUUID : listUUIDs ) {
            // Each requested UUID must match a published list. When none matches, the pool is shut
            // down before the exception propagates, so tasks already submitted for earlier lists
            // still run but no further ones are accepted.
            PublishListProvider.PublishedList list = publishedLists.stream().filter( pl -> pl.getUUID().equals( listUUID ) ).findAny().orElseThrow( ( ) -> {
                executorService.shutdown();
                return new RuntimeException();
            } );
            // Symbol and document lists are exported with their result reorganized into model
            // context; every other result type uses the plain result.
            boolean hasModelContext = list.getResultType() == MTListHeader.ResultType.SYMBOL || list.getResultType() == MTListHeader.ResultType.DOCUMENT;
            // the result to export - it is the one that is re-organized to the model's context
            // or just a regular result
            PublishListProvider.ListResult result = hasModelContext ?
                    list.getResult( MTQuery.ResultContext.MODEL ) : list.getResult();
            // The list and its result are captured for each iteration, so each task renders
            // exactly one list; the Void future only carries success or failure back to the
            // waiting loop.
            listWriters.add( executorService.submit( ( ) -> {
                makePDF( listsPDFPath, list, result, publishServices, languages, store, anyModel, withLockedRevisions, includeInitialModelRevisions );
                return null;
            } ) );
        }

        // Futures are awaited in submission order, and an ExecutionException is rethrown with the
        // task's own cause, so the first failing list in that order ends the call.
        for ( Future<Void> listWriter : listWriters ) {
            try {
                listWriter.get();
            } catch ( ExecutionException ex ) {
                throw new RuntimeException( "Failed to generate pdf for list.", ex.getCause() );
            } catch ( InterruptedException ex ) {
                throw new RuntimeException( "Failed to generate pdf for list.", ex );
            } finally {
                // shutdown only stops new submissions; tasks that are already queued keep running,
                // so the later get calls in this loop still return their outcomes.
                executorService.shutdown();
            }
        }
    }


    /**
     * Renders one list in every given language under indexRoot. If no service with the report
     * profile type is present, it logs the failure and returns without producing any file.
     */
    private static void makePDF( Path indexRoot,
                                 PublishListProvider.PublishedList list,
                                 PublishListProvider.ListResult listResult,
                                 List<PublishService> publishServices,
                                 Set<LanguageDto> languages,
                                 CachedStore store,
                                 RestModel anyModel,
                                 boolean withLockedRevisions,
                                 boolean includeInitialModelRevisions ) {
        try {
            // 1. find the 2Pelrabex Report publish service
            PublishService reportService = null;
            // The first service whose profile type equals the report type is used, so the order of
            // publishServices decides when several match.
            for ( PublishService svc : publishServices ) {
                if ( "2conciliate_report_profile".equals( svc.getProfileType() ) ) {
                    reportService = svc;
                    break;
                }
            }

            if ( reportService == null ) {
                LOG.log( Level.SEVERE, "Failed to load a PublishService capable of creating PDFs." );
                return;
            }

            // 2. create a dummy ProgressCallback
            ProgressCallback progress = new DummyProgressCallback();

            // One property map is reused across languages: language and model-limit are
            // overwritten on each iteration, while the document-per-model and content-type entries
            // stay fixed.
            Map<String, Object> props = new HashMap<>();

            String anyModelUUID = anyModel.getUUID();
            String anyModelRef = anyModel.getWebId();

            // Asks for a single combined document instead of one per model, rendered as PDF.
            props.put( "document-per-model", false );
            props.put( "content-type", "application/pdf" );

            // 3. for each language create a separate profile and generate file
            for ( LanguageDto language : languages ) {
                MTLanguage mtLanguage = language.toMTLanguage();
                props.put( "language", mtLanguage );
                props.put( "model-limit", 1 );

                // A new profile is built for every language because the template embeds that
                // language and the list heading in it; the NoUploadProfile for the same language
                // decides the output folder.
                reportService.publish(
                        createProfile( list, anyModelUUID, anyModelRef, mtLanguage, listResult, store, withLockedRevisions, includeInitialModelRevisions ),
                        new NoUploadProfile( indexRoot, mtLanguage, list ), progress, props, false, new HashMap<>() );
            }
        } catch ( IOException ex ) {
            // IO failures while publishing become unchecked, so they reach writePDFFilesForLists
            // through the task's Future.
            throw new RuntimeException( ex );
        }
    }

    /**
     * Builds a report publish profile for one list and language. It loads the XML template, adds a
     * content block for the list, and fills in the start model, the language, a model filter and
     * the paper height. It then serializes the DOM and stores it, zipped as
     * html-profile/html-profile.xml, as the profile data.
     */
    private static PublishProfile createProfile( PublishListProvider.PublishedList list,
                                                 String startModelUUID,
                                                 String startModelRef,
                                                 MTLanguage lang,
                                                 PublishListProvider.ListResult listResult,
                                                 CachedStore store,
                                                 boolean withLockedRevisions,
                                                 boolean includeInitialModelRevisions ) {
        // A missing template resource yields null here, which DocumentBuilder.parse rejects with
        // an IllegalArgumentException that is not among the caught exceptions.
        InputStream is = ListPDFGenerator.class.getResourceAsStream( "/resources/list-pdf-profile.xml" );

        try {
            // The profile is created with the same report type string that makePDF matched the
            // service by, and it is titled with the list UUID.
            MutablePublishProfile newProfile = store.createPublishProfile( "2conciliate_report_profile" );

            newProfile.setTitle( list.getUUID() );
            newProfile.setDescription( "" );

            // 1. Read and prepare the template
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document dm = db.parse( is );
            is.close();
            // The new content block goes into the first model-layout element; every other template
            // element looked up below is likewise the first element with its tag.
            NodeList nl = dm.getElementsByTagName( "model-layout" );
            Node modelLayout = nl.item( 0 );
            Element content = dm.createElement( "content" );
            Element settings = dm.createElement( "settings" );
            Element showHeading = dm.createElement( "setting" );
            Element autoHeading = dm.createElement( "setting" );
            Element heading = dm.createElement( "setting" );
            Element listUUID = dm.createElement( "setting" );
            Element filterOnActiveModel = dm.createElement( "setting" );

            // The content type ties the block to the list's ID, so a list with ID 42 gives
            // static-list-42.
            content.setAttribute( "type", "static-list-" + list.getID() );

            showHeading.setAttribute( "name", "show-heading" );
            showHeading.setTextContent( "true" );

            autoHeading.setAttribute( "name", "automatic-heading" );
            autoHeading.setTextContent( "true" );

            heading.setAttribute( "name", "heading" );
            // The heading is the list title in the profile's language, so the PDF for each
            // language gets its own heading.
            heading.setTextContent( list.getTitle( lang ) );

            listUUID.setAttribute( "name", "list-uuid" );
            listUUID.setTextContent( list.getUUID() );

            filterOnActiveModel.setAttribute( "name", "filterOnActiveModel" );
            filterOnActiveModel.setTextContent( "false" );

            settings.appendChild( showHeading );
            settings.appendChild( autoHeading );
            settings.appendChild( heading );
            settings.appendChild( listUUID );
            settings.appendChild( filterOnActiveModel );
            content.appendChild( settings );
            modelLayout.appendChild( content );

            nl = dm.getElementsByTagName( "start-model" );
            Element startModel = ( Element ) nl.item( 0 );
            // The start model's web ID and UUID come from anyModel in writePDFFilesForLists, and
            // the same model is used for every list.
            startModel.setAttribute( "ref", startModelRef );
            startModel.setAttribute( "uuid", startModelUUID );

            nl = dm.getElementsByTagName( "language" );
            Element language = ( Element ) nl.item( 0 );
            // All four language attributes come from the MTLanguage converted in makePDF; the iso
            // attribute uses the locale's combined ISO code.
            language.setAttribute( "default", Boolean.toString( lang.isDefaultLanguage() ) );
            language.setAttribute( "iso", lang.getLocale().getCombinedISOCode() );
            language.setAttribute( "name", lang.getTitle() );
            language.setAttribute( "uuid", lang.getUUID() );

            nl = dm.getElementsByTagName( "filter" );
            // a filter that should be applied
            Element contentFilter = ( Element ) nl.item( 0 );
            // Both branches serialize a models query, sorted by title in the profile language,
            // into the filter element. Only the locked-revision branch passes
            // includeInitialModelRevisions on, so that flag has no effect when withLockedRevisions
            // is false.
            if ( withLockedRevisions ) {
                store.createQuery().models()
                        .withLockedRevisions( includeInitialModelRevisions )
                        .sort( MTQuery.SortColumn.TITLE, true, lang, Locale.getDefault() )
                        .serialize( contentFilter );
            } else {
                store.createQuery().models().
                        sort( MTQuery.SortColumn.TITLE, true, lang, Locale.getDefault() )
                        .serialize( contentFilter );
            }

            // Worked example: 3 columns give 150, which is raised to the minimum and written as
            // 297mm; 8 columns give 400mm.
            int cols = listResult.getColumns().size();
            // exported paper height depends on the number of columns: 50 mm per column,
            // but at least 297 mm
            nl = dm.getElementsByTagName( "paperSizeHeight" );
            Element paperSizeHeight = ( Element ) nl.item( 0 );
            paperSizeHeight.setTextContent( Math.max( cols * 50, 297 ) + "mm" );

            StringWriter writer = new StringWriter();
            // The DOM is serialized into a string with an XML declaration, indentation and UTF-8
            // encoding, and that string becomes the only file in the zipped profile.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty( "omit-xml-declaration", "no" );
            transformer.setOutputProperty( OutputKeys.METHOD, "xml" );
            transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
            transformer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
            transformer.transform( new DOMSource( dm ), new StreamResult( writer ) );

            String profileXML = writer.toString();
            // 2. Create a ZIP to adapt the model profile
            Path tmpZip = Files.createTempFile( "list-report-zip", ".zip" );
            Path tmpDir = Files.createTempDirectory( "list-report" );
            Path dir = Files.createDirectories( tmpDir.resolve( "html-profile" ) );
            Path xml = Files.createFile( dir.resolve( "html-profile.xml" ) );
            // Writing a one-element list stores the XML followed by a line separator.
            Files.write( xml, Collections.singletonList( profileXML ) );
            pack( tmpDir, tmpZip );
            byte[] zipBytes = Files.readAllBytes( tmpZip );
            Files.delete( xml );
            Files.delete( dir );
            Files.delete( tmpDir );
            Files.delete( tmpZip );

            // 3. Init the newProfile
            newProfile.setProfileData( zipBytes );

            return newProfile;
        } catch ( DOMException | SAXException | IOException | TransformerException | ParserConfigurationException ex ) {
            // All parsing, transformation and file errors become unchecked and propagate through
            // makePDF to the task's Future.
            throw new RuntimeException( ex );
        }
    }

    /**
     * Zips every regular file under toPack into zipPath, naming each entry by its path relative to
     * toPack, such as html-profile/html-profile.xml; directories get no entries of their own.
     */
    private static void pack( Path toPack, Path zipPath ) throws IOException {
        try ( ZipOutputStream zs = new ZipOutputStream( Files.newOutputStream( zipPath ) ) ) {
            try ( Stream<Path> stream = Files.walk( toPack ) ) {
                stream
                        .filter( path -> !Files.isDirectory( path ) )
                        .forEach( path -> {
                            ZipEntry zipEntry = new ZipEntry( toString( toPack.relativize( path ) ) );
                            try {
                                zs.putNextEntry( zipEntry );
                                Files.copy( path, zs );
                                zs.closeEntry();
                            } catch ( IOException e ) {
                                // A file that fails to copy is logged and packing continues, so
                                // the zip can end up without that entry.
                                LOG.log( Level.SEVERE, "Failed to pack the report profile.", e );
                            }
                        } );
            }
            zs.flush();
        }
    }

    /**
     * Joins the path's name elements with '/' whatever the platform separator is, so a relative
     * path a\b on Windows still becomes the entry name a/b.
     */
    private static String toString( Path p ) {
        return StreamSupport.stream( Spliterators.spliteratorUnknownSize( p.iterator(), Spliterator.ORDERED ), false )
                .map( Path::toString )
                .collect( Collectors.joining( "/" ) );
    }

    /**
     * Progress sink for publishing without a user. It ignores every notification and never reports
     * a user abort.
     */
    private static class DummyProgressCallback implements ProgressCallback {
        @Override
        public void startProgress( int steps ) {
        }

        @Override
        public void startStep( int step, String description, boolean indeterminate ) {
        }

        @Override
        public void stepProgress( int percent ) {
        }

        public void stepDescription( String description ) {
        }

        @Override
        public void finished() {
        }


        @Override
        public boolean isUserAborting() {
            return false;
        }

        @Override
        public void aborted() {
        }

        @Override
        public void exception( Exception ex ) {
            // An exception reported by the publish service is rethrown unchecked, so it fails the
            // current list instead of being swallowed.
            throw new RuntimeException( ex );
        }

        @Override
        public void log( String msg ) {
        }

        @Override
        public void logWarning( String msg ) {
        }

        @Override
        public boolean isGUI() {
            return true;
        }
    }

    /**
     * Upload target that writes to a local folder: upload copies the rendered files into
     * targetDirectory/listUUID/languageUUID. Every other member throws
     * UnsupportedOperationException, so publishing succeeds only while the service calls nothing
     * but upload on it.
     */
    private static class NoUploadProfile implements UploadProfile {

        private final Path targetDirectory;
        private final MTLanguage language;
        private final PublishListProvider.PublishedList list;

        private NoUploadProfile( Path outputDirectory, MTLanguage language, PublishListProvider.PublishedList list ) {
            this.targetDirectory = outputDirectory;
            this.language = language;
            this.list = list;
        }

        @Override
        public void upload( File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress ) throws UploadException, IOException {
            // listFiles returns null when source is not a readable directory, and requireNonNull
            // turns that into a NullPointerException; subdirectories of source are skipped.
            for ( File file : Objects.requireNonNull( source.listFiles() ) ) {
                if ( file.isFile() ) {
                    // The file name is the list title in this language, replaced by FileUtil's
                    // allowed form when the title is not a valid file name, so every file in
                    // source gets the same name.
                    String fileName = FileUtil.isAllowedFileName( list.getTitle( language ) ) ?
                            list.getTitle( language ) : FileUtil.getAllowedFileName( list.getTitle( language ) );

                    // create subfolder with the list UUID
                    Path listDir = targetDirectory.resolve( list.getUUID() );

                    // A failure to create a directory is only logged; the copy below then fails
                    // with an IOException because its target directory does not exist.
                    if ( !Files.exists( listDir ) ) {
                        try {
                            Files.createDirectories( listDir );
                        } catch ( Exception ex ) {
                            LOG.log( Level.SEVERE, "Failed to create directory for PDF files.", ex );
                        }
                    }

                    // and then subfolder with the language  UUID
                    Path listLangDir = listDir.resolve( language.getUUID() );

                    if ( !Files.exists( listLangDir ) ) {
                        try {
                            Files.createDirectories( listLangDir );
                        } catch ( Exception ex ) {
                            LOG.log( Level.SEVERE, "Failed to create directory for PDF files.", ex );
                        }
                    }

                    Path targetFile = listLangDir.resolve( fileName + ".pdf" );

                    // and finally copy the file
                    if ( !Files.exists( targetFile ) ) {
                        // An existing PDF is kept, so when source holds several files, only one of
                        // them is stored under that name.
                        Files.copy( file.toPath(), targetFile );
                    }
                }
            }
        }

        public String getID() {
            throw new UnsupportedOperationException( "Not supported yet." );
        }

        public boolean isEditable() {
            throw new UnsupportedOperationException( "Not supported yet." );
        }

        public boolean isWebbable() {
            throw new UnsupportedOperationException( "Not supported yet." );
        }

        public boolean isBrowsable() {
            throw new UnsupportedOperationException( "Not supported yet." );
        }

        public void save() {
            throw new UnsupportedOperationException( "Not supported yet." );
        }

        public void remove() {
            throw new UnsupportedOperationException( "Not supported yet." );
        }

        public String getTitle() {
            throw new UnsupportedOperationException( "Not supported yet." );
        }

        public String getDescription() {
            throw new UnsupportedOperationException( "Not supported yet." );
        }

        public URL getURL() {
            throw new UnsupportedOperationException( "Not supported yet." );
        }

        public URL getBrowsableURL() {
            throw new UnsupportedOperationException( "Not supported yet." );
        }

        public Class<? extends UploadService> getUploadService() {
            throw new UnsupportedOperationException( "Not supported yet." );
        }
    }
}
