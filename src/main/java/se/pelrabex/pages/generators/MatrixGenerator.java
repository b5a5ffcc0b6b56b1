/*
 * Publishes the selected matrices into matrixDir, together with a JSONP index in jsonDir and a
 * static viewer. generateMatrices first writes the index and lets the wrapped menu provider
 * publish the matrices. It then rewrites model UUIDs in the ctx and owningModelRef fields of the
 * provider's script sources to model web IDs and writes the scripts next to the matrices. When
 * PDFs are requested, the provider's other resources are copied as well, and the viewer files come
 * last. The same ContentFilter, built by acceptAll from the constructor's languages, model UUIDs,
 * object predicate and prefix settings, drives both resource lookups.
 */
package se.pelrabex.pages.generators;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.ContentFilter;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.ScriptProvider;
import se.pelrabex.extensions.publish.ScriptSources;
import se.pelrabex.extensions.publish.WebResourceProvider;
import se.pelrabex.extensions.publish.WebResources;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.pages.dto.MatrixIndexDto;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.PrefixSettingsDto;
import se.pelrabex.pages.helpers.MenuProviderFacade;
import se.pelrabex.pages.helpers.PublishHelper;

public class MatrixGenerator {

    /**
     * This mapper is only used to serialize the index and is never reconfigured, so it can be
     * shared by all instances.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private final Path matrixDir;
    private final Path jsonDir;
    private final MenuProviderFacade matrixMenuProvider;
    private final PrefixSettingsDto prefixSettingsDto;
    private final Set<String> selectedMatrixKeys;
    private final Set<String> includedModelUuids;
    private final Predicate<String> isObjectIncluded;
    private final WebResourceProvider webResourceProvider;
    private final List<MTLanguage> languages;
    private final RestContext context;

    public MatrixGenerator( Path matrixDir, Path jsonDir, MenuProviderFacade matrixMenuProvider, PrefixSettingsDto prefixSettingsDto, Set<String> selectedMatrixKeys, Set<String> includedModelUuids, Predicate<String> isObjectIncluded, WebResourceProvider webResourceProvider, Set<LanguageDto> languages, RestContext context ) {

        this.matrixDir = matrixDir;
        this.jsonDir = jsonDir;
        this.matrixMenuProvider = matrixMenuProvider;
        this.prefixSettingsDto = prefixSettingsDto;
        this.selectedMatrixKeys = selectedMatrixKeys;
        this.includedModelUuids = includedModelUuids;
        this.isObjectIncluded = isObjectIncluded;
        this.webResourceProvider = webResourceProvider;
        // Languages are converted to MTLanguage once; the index, the publishing and the content
        // filter all use this list.
        this.languages = languages.stream().map( LanguageDto::toMTLanguage ).collect( Collectors.toList() );
        this.context = context;
    }

    public void writeMatrixIndex() throws IOException {
        // The index covers the selected matrix keys in every language and is written wrapped in a
        // ng_jsonp_callback_handler call, so the file can be loaded as a script.
        final MatrixIndexDto index = this.matrixMenuProvider.createIndex( this.selectedMatrixKeys, this.languages );
        final String matrixIndexJsonString = OBJECT_MAPPER.writeValueAsString( index );

        Files.writeString( this.jsonDir.resolve( "matrix-index.js" ),
            PublishHelper.getJsonp( matrixIndexJsonString, "ng_jsonp_callback_handler(%s);" ) );
    }

    public void generateMatrices( boolean generatePDFFiles ) throws IOException {

        final MenuProvider menuProvider = this.matrixMenuProvider.getWrappedProvider();
        // The selected keys are stored in serialized form and are turned back into menu keys by
        // the same provider that publishes them.
        final Collection<MenuProvider.MenuKey> selectedMatrices = this.selectedMatrixKeys.stream()
            .map( menuProvider::deserializeMenuKey )
            .collect( Collectors.toSet() );
        this.writeMatrixIndex();
        menuProvider.publish( this.matrixDir, selectedMatrices, includedModelUuids, languages );
        // The web resource provider must also be a ScriptProvider; otherwise this cast throws
        // ClassCastException.
        final ScriptSources sources = (( ScriptProvider ) this.webResourceProvider)
            .getScriptSources( this.acceptAll( this.languages, this.includedModelUuids, this.isObjectIncluded, this.prefixSettingsDto ) );
        for ( String sourceName : sources.getSourceNames() ) {
            String content = sources.getSourceContent( sourceName );
            // Each ctx array of quoted model UUIDs is rewritten to the web IDs of the models the
            // context knows, and unknown UUIDs are dropped; for example, "ctx":["u1","u2"] with
            // only u1 known becomes "ctx":["w1"].
            content = this.convertUUIDsToWebId( content,
                "\"ctx\":\\[[^\\]]*\\]",
                ctx -> splitJsonCtxMap( ctx )
                    .map( modelId -> modelId.substring( 1, modelId.length() - 1 ) )
                    .map( this.context::model )
                    .filter( Objects::nonNull )
                    .map( RestModel::getWebId )
                    .map( webId -> "\"" + webId + "\"" )
                    .collect( Collectors.joining( "," ) ),
                "\"ctx\":[%s]" );
            // Each owningModelRef UUID is replaced by the model's web ID, or by an empty string
            // when the model is unknown.
            content = this.convertUUIDsToWebId( content,
                "\"owningModelRef\":\"[^\"]*\"",
                this::convertUUIDsInOwningModelRefToWebIds,
                "\"owningModelRef\":\"%s\"" );
            // Scripts are written under their source names, replacing any existing file with that
            // name.
            try ( final BufferedWriter bufferedWriter = Files.newBufferedWriter( this.matrixDir.resolve( sourceName ) ) ) {
                bufferedWriter.write( content );
            }
        }
        if ( generatePDFFiles ) {
            final WebResources resources = this.webResourceProvider
                .getResources( this.acceptAll( this.languages, this.includedModelUuids, this.isObjectIncluded, this.prefixSettingsDto ) );
            for ( Path relativePath : resources.getResourcePaths() ) {
                final Path outputFile = this.matrixDir.resolve( relativePath );
                // Parent directories are created on demand because resource paths can be nested,
                // and Files.copy without options fails if the output file already exists.
                if ( !Files.exists( outputFile.getParent() ) ) {
                    Files.createDirectories( outputFile.getParent() );
                }
                try ( final InputStream resourceContent = resources.getResourceContent( relativePath ) ) {
                    Files.copy( resourceContent, outputFile );
                }
            }
        }

        // The viewer files are written on every call and overwrite earlier copies.
        this.copyMatrixViewer();
    }

    /**
     * Splits a matched ctx fragment into its raw elements with their quotes kept. For
     * "ctx":["a","b"], the text between the opening bracket and the last character is "a","b",
     * which splits into "a" and "b" with quotes. Input without the prefix, or with an empty array,
     * gives an empty stream instead of one blank element.
     */
    private static Stream<String> splitJsonCtxMap( String json ) {
        if ( !json.startsWith( "\"ctx\":[" ) ) {
            return Stream.empty();
        }
        if ( json.startsWith( "\"ctx\":[]" ) ) {
            return Stream.empty();
        }
        final int beginIndex = "\"ctx\":[".length();
        final int endIndex = json.length() - 1;
        return Arrays.stream( json.substring( beginIndex, endIndex )
            .split( "," ) );
    }

    /**
     * For a match such as "owningModelRef":"abc", it strips the prefix and the closing quote to
     * get abc and returns that model's web ID; convertUUIDsToWebId then wraps the result back into
     * the field.
     */
    private String convertUUIDsInOwningModelRefToWebIds( String owningModelRef ) {
        if ( owningModelRef != null && owningModelRef.contains( "\"owningModelRef\":\"" ) ) {
            String modelRef = owningModelRef.substring( "\"owningModelRef\":\"".length(), owningModelRef.length() - 1 );
            RestModel model = this.context.model( modelRef );

            if ( model != null ) {
                return model.getWebId();
            }
        }

        return "";
    }

    /**
     * Copies content unchanged except for each regex match, which goes through converter and is
     * replaced by format filled with the result. The text after the last match is appended at the
     * end, so content with no match comes back as it was.
     */
    private String convertUUIDsToWebId( String content, String regex, Function<String, String> converter, String format ) {
        final Pattern pattern = Pattern.compile( regex );
        final Matcher matcher = pattern.matcher( content );
        final StringBuilder result = new StringBuilder();
        int idx = 0;
        while ( matcher.find() ) {
            result.append( content, idx, matcher.start() );
            String matched = matcher.group();
            String converted = converter.apply( matched );
            converted = String.format( format, converted );
            result.append( converted );
            idx = matcher.end();
        }
        result.append( content.substring( idx ) );
        return result.toString();
    }

    private void copyMatrixViewer() throws IOException {
        Files.writeString( this.matrixDir.resolve( "matrix-viewer.html" ), readResourceText( "matrix-viewer.html" ) );
        Files.writeString( this.matrixDir.resolve( "matrix-viewer.js" ), readResourceText( "matrix-viewer.js" ) );
        Files.writeString( this.matrixDir.resolve( "jquery-1.6.3.min.js" ), readResourceText( "jquery-1.6.3.min.js" ) );
    }

    /**
     * Resources are read from /resources/matrix-viewer/ on the classpath as UTF-8 and their lines
     * are rejoined with newline characters, so the copy has no trailing newline.
     */
    private String readResourceText( String resource ) throws IOException {
        final InputStream input = this.getClass().getResourceAsStream( String.format( "/resources/matrix-viewer/%s", resource ) );
        if ( input == null ) {
            throw new RuntimeException( "Could not find resource with name '" + resource + "'" );
        }
        try ( final BufferedReader reader = new BufferedReader( new InputStreamReader( input, StandardCharsets.UTF_8 ) ) ) {
            return reader.lines()
                .collect( Collectors.joining( "\n" ) );
        }
    }

    /**
     * The filter accepts the given languages and models, objects that pass the predicate, and
     * every document, and takes its three prefix flags from the settings; getLanguages returns a
     * new set on each call.
     */
    private ContentFilter acceptAll( Collection<MTLanguage> languages,
                                     Collection<String> modelUUIDs,
                                     Predicate<String> isObjectIncluded,
                                     PrefixSettingsDto prefixSettingsDto ) {
        return new ContentFilter() {
            public Set<MTLanguage> getLanguages() {
                return new HashSet<>( languages );
            }

            public boolean isModelIncluded( String uuid ) {
                return modelUUIDs.contains( uuid );
            }

            public boolean isSymbolIncluded( String uuid ) {
                return isObjectIncluded.test( uuid );
            }

            public boolean isDocumentIncluded( Document.DocumentID documentID ) {
                return true;
            }

            public boolean isShowModelPrefix() {
                return prefixSettingsDto.isShowModelPrefix();
            }

            public boolean isShowObjectPrefix() {
                return prefixSettingsDto.isShowSymbolPrefix();
            }

            public boolean isShowDocumentPrefix() {
                return prefixSettingsDto.isShowDocumentPrefix();
            }
        };
    }
}
