/*
 * Serializes one extension field provider and its contents into a single JSON object on a Jackson
 * stream, and exports image content as PNG files alongside it. The provider ID and its model types
 * are written first. Then comes a "contents" array with one object per FieldContent, whose extra
 * fields depend on which content interfaces the object implements. Every per-language value is an
 * object keyed by each included language's combined ISO code, so all such objects share one key
 * set. Image files go into a per-provider folder under the content directory and are referenced by
 * a path relative to that directory's grandparent.
 */
package se.pelrabex.pages.helpers;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import se.pelrabex.extensions.publish.DOMFieldContent;
import se.pelrabex.extensions.publish.FieldContent;
import se.pelrabex.extensions.publish.FieldProvider;
import se.pelrabex.extensions.publish.ImageLinkFieldContent;
import se.pelrabex.extensions.publish.LinkFieldContent;
import se.pelrabex.extensions.publish.TableFieldContent;
import se.pelrabex.extensions.publish.TextFieldContent;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.generators.SpriteIcons;

public final class ExtensionFieldHelper {
    private static final Logger LOG = Logger.getLogger(ExtensionFieldHelper.class.getName());

    /**
     * The caller must have the generator at a point where a value may start, because this method
     * writes exactly one object. Both normal return paths close that object, so the surrounding
     * JSON stays balanced.
     */
    public static void writeFieldContent(JsonGenerator generator, List<FieldContent> contentList, FieldProvider provider, Set<LanguageDto> includedLanguages,
                                         Path contentDir, SpriteIcons spriteIcons) throws IOException {
        generator.writeStartObject();
        // All providers share this images folder, and each provider gets its own subfolder named
        // by its provider ID.
        Path extensionsDir = contentDir.resolve("images/extension-fields");
        Path providerDir = extensionsDir.resolve(provider.getProviderID());
        // If the folder already exists, creation is skipped, and files written there earlier under
        // the same names are overwritten below.
        if (!Files.exists(providerDir)) {
            try {
                Files.createDirectories(providerDir);
            } catch (IOException e) {
                LOG.log(Level.SEVERE, "Could not create directory to write files for extension fields.", e);
                // When the folder cannot be created, the object is closed while still empty. The
                // caller gets {} for this provider and no exception.
                generator.writeEndObject();
                return;
            }
        }
        generator.writeStringField("provider", provider.getProviderID());
        Set<String> modelTypes = provider.getModelTypes();
        generator.writeArrayFieldStart("modelTypes");
        // A null model-type set still produces an empty "modelTypes" array, never a missing key.
        if (modelTypes!=null){
            for (String type : modelTypes) {
                generator.writeString(type);
            }
        }
        generator.writeEndArray();
        generator.writeArrayFieldStart("contents");
        for (FieldContent content : contentList) {
            generator.writeStartObject();
            generator.writeStringField("type", content.getContentID());
            // The type checks are independent ifs, not else-if. A content object that implements
            // several of these interfaces gets the fields of each matching block, in the order
            // below.
            if(content instanceof ImageLinkFieldContent imgContent){
                // The content's icon key and the provider's icon-map entry for that key are both
                // passed to the sprite helper. The CSS class name it returns is written as "icon".
                generator.writeStringField("icon", spriteIcons.getCssClassNameForIcon(imgContent.getIcon(), (Icon) provider.getContentIcons().get(imgContent.getIcon())));
                generator.writeBooleanField("newWindow", imgContent.openInNewWindow());
                generator.writeObjectFieldStart("title");
                for (LanguageDto language : includedLanguages) {
                    generator.writeStringField(language.getLocale().getCombinedISOCode(), imgContent.getTitle(language.toMTLanguage()));
                }
                generator.writeEndObject();
                generator.writeObjectFieldStart("images");
                for (LanguageDto language : includedLanguages) {
                    try {
                        // Each language gets its own PNG, named by the content's image name for
                        // that language. If two languages return the same name, they write to the
                        // same file.
                        Path imgFile = providerDir.resolve(imgContent.getImageName(language.toMTLanguage()) + ".png");
                        ImageIO.write(imgContent.getImage(language.toMTLanguage()), "png", imgFile.toFile());
                        // Example: with contentDir /out/site/content, the file
                        // /out/site/content/images/extension-fields/p1/logo.png is stored as
                        // "site/content/images/extension-fields/p1/logo.png".
                        generator.writeStringField(language.getLocale().getCombinedISOCode(), contentDir.getParent().getParent().relativize(imgFile).toString());
                    } catch (Exception ex) {
                        // If writing one language's image fails, the error is logged and that
                        // language's key is missing from "images". The remaining languages still
                        // run.
                        Logger.getLogger(ExtensionFieldHelper.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                generator.writeEndObject();
            }
            if (content instanceof LinkFieldContent linkContent){
                generator.writeStringField("icon", spriteIcons.getCssClassNameForIcon(linkContent.getIcon(), (Icon) provider.getContentIcons().get(linkContent.getIcon())));
                generator.writeBooleanField("newWindow", linkContent.isOpenInNewWindow());
                generator.writeBooleanField("openInTop", linkContent.isOpenInTop());
                generator.writeObjectFieldStart("title");
                for (LanguageDto language : includedLanguages) {
                    generator.writeStringField(language.getLocale().getCombinedISOCode(), linkContent.getTitle(language.toMTLanguage()));
                }
                generator.writeEndObject();
                generator.writeObjectFieldStart("url");
                for (LanguageDto language : includedLanguages) {
                    // Each URL is written in its full string form through toExternalForm.
                    generator.writeStringField(language.getLocale().getCombinedISOCode(), linkContent.getURL(language.toMTLanguage()).toExternalForm());
                }
                generator.writeEndObject();
            }
            if (content instanceof TextFieldContent textContent) {
                generator.writeObjectFieldStart("text");
                for (LanguageDto language : includedLanguages) {
                    generator.writeStringField(language.getLocale().getCombinedISOCode(), textContent.getContent(language.toMTLanguage()));
                }
                generator.writeEndObject();
            }
            // Example of the table shape: with 2 columns, 1 row and languages en and de, "columns"
            // is [{en,de},{en,de}] and "rows" is [[{en,de},{en,de}]]. Each column title and each
            // cell is a per-language object.
            if (content instanceof TableFieldContent tableContent) {
                generator.writeObjectFieldStart("table");
                generator.writeArrayFieldStart("columns");
                for (int col = 0; col < tableContent.getColumnCount(); col++) {      
                    generator.writeStartObject();
                    for (LanguageDto language : includedLanguages) {
                        generator.writeStringField(language.getLocale().getCombinedISOCode(), tableContent.getColumnTitle(language.toMTLanguage(), col));
                    }
                    generator.writeEndObject();
                }
                generator.writeEndArray();
                generator.writeArrayFieldStart("rows");
                for (int row = 0; row < tableContent.getRowCount(); row++) {
                    generator.writeStartArray();
                    // The column count is read again for every row, so every row array has the
                    // same length as "columns".
                    for (int col = 0; col < tableContent.getColumnCount(); col++) {
                        generator.writeStartObject();
                        for (LanguageDto language : includedLanguages) {
                            generator.writeStringField(language.getLocale().getCombinedISOCode(), tableContent.getValueAt(language.toMTLanguage(), row, col));
                        }
                        generator.writeEndObject();
                    }
                    generator.writeEndArray();
                }
                generator.writeEndArray();
                generator.writeEndObject();
            }
            // DOM content nests its data under a field named by its own content ID, which is also
            // already written as "type". That field holds only the manipulator function name.
            if (content instanceof DOMFieldContent dom) {
                generator.writeObjectFieldStart(dom.getContentID());
                generator.writeStringField("functionName", dom.getManipulatorFn());
                generator.writeEndObject();
            }
            
            generator.writeEndObject();
        }
        generator.writeEndArray();
        generator.writeEndObject();
    }

}
