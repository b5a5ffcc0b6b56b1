/*
 * Builds the search index for one published language: a JSONP script listing models, the objects
 * they show, included documents, lists and matrices, plus, when the layout enables it, a second
 * plain JSON file of model, object and document-link entries. call() runs the model pass first
 * because that pass fills objectIDs, which the object pass then reads. Each main-index entry is
 * written through addEntry; titles get an optional prefix from getSnippet, and addAttributes turns
 * attribute values into plain text. Where an ExtraSearchIndexGenerator exists, the same text is
 * mirrored into it. Both generators are closed at the end of call(), which terminates their arrays
 * and the JSONP wrapper.
 */
package se.pelrabex.pages.generators;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.content.RestAttribute;
import se.pelrabex.extensions.content.RestAttributeEnabled;
import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.content.RestVertex;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.fieldsettings.AttributeFieldSettingsDto;
import se.pelrabex.pages.dto.layout.fieldsettings.DescriptionFieldSettingsDto;
import se.pelrabex.pages.editor.ModelObjectLayout;
import se.pelrabex.pages.helpers.MenuProviderFacade;
import se.pelrabex.pages.helpers.PublishHelper;
import se.pelrabex.pages.publish.PublishContent;

/**
 * Runs as a Callable task for a single language; call() writes its files and returns null.
 */
public class SearchIndexGenerator implements Callable<Void> {

    /**
     * Kind of each main-index entry. Its code is written as field "c", so a reader of the index
     * can tell models, objects, documents, lists and matrices apart.
     */
    private static enum EntryType {
        MODEL("m"), OBJECT("o"), DOCUMENT("d"), LIST("l"), MATRIX("mt");

        private final String code;

        private EntryType(final String code) {
            this.code = code;
        }

        public String getCode() {
            return this.code;
        }
    }

    /**
     * Shared by both generators, which use only its JsonFactory to open streaming writers.
     */
    private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private final Path rootDir;
    private final Path targetDir;
    private final RestContext context;
    private final LanguageDto language;
    private final MenuProviderFacade matrixMenuProvider;
    private final Set<Long> modelIDs;
    private final Set<String> usedMatrixKeys;
    private final Set<String> usedListUUIDs;
    private final Set<String> usedModelAttributesUUIDs;
    private final Set<String> usedObjectAttributesUUIDs;
    private final boolean showModelPrefix;
    private final boolean showSymbolPrefix;
    private final boolean showDocumentPrefix;

    /**
     * Held by reference and read with get() at each use, so the resolver in place when attributes
     * are formatted is the one applied.
     */
    private final AtomicReference<LinkResolver> linkResolver;
    private final Collection<AttributePresenter> attributePresenters;
    private final Collection<AttributeDataType> attributeDataTypes;
    /**
     * Read with get() each time an icon is needed, so call() uses whatever sprite set the
     * reference holds at that moment.
     */
    private final AtomicReference<SpriteIcons> spriteIcons;
    private final List<PublishListProvider.PublishedList> allLists;
    /**
     * Filled only by the model pass of call(), with the IDs of objects reached through vertices on
     * included layers. Because it is a set, an object that appears in several models is indexed
     * once.
     */
    private final Set<Long> objectIDs = new HashSet<>();
    private final Collection<RestDocument> allIncludedDocuments;
    /**
     * Taken from the layout's generate-search-index setting; when true, call() also writes the
     * plain JSON index.
     */
    private final boolean useExtraSearchIndex;
    private final PublishContent content;

    public SearchIndexGenerator(
        final Path rootDir,
        final Path targetDir,
        final PublishContent content,
        final LanguageDto language,
        final MenuProviderFacade matrixMenuProvider,
        final Layout layout,
        final Collection<AttributePresenter> attributePresenters,
        final Collection<AttributeDataType> attributeDataTypes,
        final AtomicReference<SpriteIcons> spriteIcons,
        final AtomicReference<LinkResolver> linkResolver,
        final Collection<RestDocument> allIncludedDocuments
    ) {
        // Copies what call() needs from the publish content and the layout, including the three
        // prefix flags and the per-type attribute filters.
        this.rootDir = rootDir;
        this.targetDir = targetDir;
        this.context = content.getContext();
        this.language = language;
        this.matrixMenuProvider = matrixMenuProvider;
        this.modelIDs = content.getModelIDs();
        this.usedMatrixKeys = layout.getSelectedMatrixKeys();
        this.usedListUUIDs = layout.getSelectedLists();
        this.showModelPrefix = layout.getAdvancedSettingsDto().getPrefixSettings().isShowModelPrefix();
        this.showSymbolPrefix = layout.getAdvancedSettingsDto().getPrefixSettings().isShowSymbolPrefix();
        this.showDocumentPrefix = layout.getAdvancedSettingsDto().getPrefixSettings().isShowDocumentPrefix();
        // The model and object filters each hold both the attribute UUIDs and the description
        // UUIDs that the layout shows for that type.
        this.usedModelAttributesUUIDs = getUsedAttributeAndDescriptionUUID(layout, ModelObjectLayout.LayoutType.MODEL);
        this.usedObjectAttributesUUIDs = getUsedAttributeAndDescriptionUUID(layout, ModelObjectLayout.LayoutType.OBJECT);
        this.linkResolver = linkResolver;
        this.attributePresenters = attributePresenters;
        this.attributeDataTypes = attributeDataTypes;
        this.spriteIcons = spriteIcons;
        this.allLists = content.getAllLists();
        this.allIncludedDocuments = allIncludedDocuments;
        this.useExtraSearchIndex = layout.getAdvancedSettingsDto().isGenerateSearchIndex();
        this.content = content;
    }

    @Override
    public Void call() throws Exception {
        // For a locale whose combined ISO code is X, the file is search-index-X.js in targetDir,
        // and any earlier file at that path is removed first.
        final var pathOfFile = this.targetDir.resolve(String.format("search-index-%s.js", this.language.getLocale().getCombinedISOCode()));
        if (Files.exists(pathOfFile)) {
            Files.delete(pathOfFile);
        }

        final var factory = OBJECT_MAPPER.getFactory();
        final var generator = factory.createGenerator(pathOfFile.toFile(), JsonEncoding.UTF8);
        // Written raw so the callback name is not quoted as JSON. The array that follows is the
        // callback's argument, and the ");" written at the end closes the call.
        generator.writeRaw("ng_jsonp_callback_handler(");
        generator.writeStartArray();

        final var languageCode = this.language.getLocale();

        // The plain JSON index is placed under rootDir, not targetDir, and stays null when the
        // layout has not enabled it.
        final var extraSearchIndex = this.useExtraSearchIndex ? new ExtraSearchIndexGenerator(this.rootDir, languageCode, this.showModelPrefix, this.showSymbolPrefix, this.showDocumentPrefix) : null;

        for (final var modelId : this.modelIDs) {
            final var model = this.context.model(modelId);
            // Model IDs that the context cannot resolve are skipped without writing an entry.
            if (model != null) {
                final var icon = this.spriteIcons.get().getCssClassNameForUrl(model);
                addEntry(EntryType.MODEL, icon, null, model.getWebId(), getSnippet(EntryType.MODEL, model.getTitle(languageCode), model.getPrefix()), generator);
                if (extraSearchIndex != null) {
                    extraSearchIndex.addModelTitle(model, getSnippet(EntryType.MODEL, model.getTitle(languageCode), model.getPrefix()));
                }
                // Only attributes whose UUID is in the layout's model filter are indexed. Values
                // are read through the model as RestAttributeEnabled, and the prefixed model title
                // is passed along as the title of every attribute entry.
                addAttributes(EntryType.MODEL, model.getAttributes().stream().filter(attribute -> this.usedModelAttributesUUIDs.contains(attribute.getUUID())).collect(Collectors.toSet()), ((RestAttributeEnabled) model)::getAttributeValue, languageCode, icon, model, null, model.getWebId(), generator,
                    getSnippet(EntryType.MODEL, model.getTitle(languageCode), model.getPrefix()), extraSearchIndex);
                // Only vertices on layers the content includes contribute objects, so objects
                // placed only on excluded layers never reach the object pass.
                this.objectIDs.addAll(model.getVertices().stream().filter(restVertex -> this.content.isLayerIncluded(restVertex.getLayer())).map(RestVertex::getObject).map(RestObject::getId).collect(Collectors.toSet()));
            }
        }
        for (final var objectID : this.objectIDs) {
            final var object = this.context.object(objectID);
            if (object != null) {
                final var icon = this.spriteIcons.get().getCssClassNameForUrl(object);
                // For objects the "v" field carries the owning model's web ID, while addEntry adds
                // the object's own ID and web ID as "id" and "ref".
                addEntry(EntryType.OBJECT, icon, object, PublishHelper.getOwningModelWebId(object, this.context, null),
                    getSnippet(EntryType.OBJECT, object.getTitle(languageCode), object.getPrefix()), generator);
                if (extraSearchIndex != null) {
                    extraSearchIndex.addObjectTitle(object, getSnippet(EntryType.OBJECT, object.getTitle(languageCode), object.getPrefix()));
                }
                addAttributes(EntryType.OBJECT, object.getAttributes().stream().filter(attribute -> this.usedObjectAttributesUUIDs.contains(attribute.getUUID()))
                    .collect(Collectors.toSet()), ((RestAttributeEnabled) object)::getAttributeValue, languageCode, icon, null, object, PublishHelper.getOwningModelWebId(object, this.context, null),
                    generator, getSnippet(EntryType.OBJECT, object.getTitle(languageCode), object.getPrefix()), extraSearchIndex);
            }
        }

        // documents included
        final Set<Document.DocumentID> indexedDocuments = new HashSet<>();
        for (final var restDocument : this.allIncludedDocuments) {
            // test here to make sure that a document is not added several times
            if (!indexedDocuments.add(restDocument.getID())) {
                continue;
            }
            final var icon = this.spriteIcons.get().getCssClassNameForStringUrl(restDocument.getIcon());

            addEntry(EntryType.DOCUMENT, icon, null, restDocument.getID().encode(),
                getSnippet(EntryType.DOCUMENT, restDocument.getTitle(languageCode), restDocument.getPrefix()), generator);

            // Managed documents hold HTML. It is parsed and flattened to body text, and that text
            // becomes a second DOCUMENT entry with the same "v" as the title entry. For any other
            // content type the main index gets only the title entry, while the plain index
            // receives the content as the link URL.
            if (restDocument.getContentType().equals("MANAGED")) {
                final org.jsoup.nodes.Document doc = Jsoup.parse(restDocument.getContent(languageCode));
                addEntry(EntryType.DOCUMENT, icon, null, restDocument.getID().encode(), doc.body().text(), generator);
                if (extraSearchIndex != null) {
                    extraSearchIndex.addDocumentManaged(restDocument, doc.body().text());
                }
            } else if (extraSearchIndex != null) {
                extraSearchIndex.addDocumentLink(restDocument, restDocument.getTitle(languageCode), restDocument.getContent(languageCode));
            }
        }

        // lists included
        for (final var listUUID : this.usedListUUIDs) {
            // The first published list with a matching UUID is used. Selected UUIDs with no match
            // are skipped without an entry.
            final Optional<PublishListProvider.PublishedList> listOp = this.allLists.stream().filter(publishedList -> listUUID.equals(publishedList.getUUID()))
                .findAny();
            if (listOp.isPresent()) {
                final PublishListProvider.PublishedList list = listOp.get();
                final var icon = this.spriteIcons.get().getCssClassNameForStringUrl("icon:t16/list.png");
                addEntry(EntryType.LIST, icon, null, list.getUUID(), list.getTitle(this.language.toMTLanguage()),
                    generator);
            }
        }

        // matrices included
        this.matrixMenuProvider.waitForLoad();
        // This runs only after waitForLoad has returned, so the key lookups below see the loaded
        // menu. A single table icon is shared by every matrix entry.
        final var icon = this.spriteIcons.get().getCssClassNameForStringUrl("icon:o16/table.png");
        for (final var matrixKey : this.usedMatrixKeys) {
            final var optMenuItem = this.matrixMenuProvider.getMenuItemBySerializedKey(matrixKey);
            if (optMenuItem.isPresent()) {
                final var matrixMenuItem = optMenuItem.get();
                addEntry(EntryType.MATRIX, icon, null, matrixKey, matrixMenuItem.getTitle(this.language.toMTLanguage()),
                    generator);
            }
        }

        // Closing the array, writing the wrapper's closing text and closing the generator must
        // happen in this order, or the script is left unterminated. The plain index is finished
        // separately through its own close().
        generator.writeEndArray();
        generator.writeRaw(");");
        generator.close();
        if (extraSearchIndex != null) {
            extraSearchIndex.close();
        }
        return null;
    }

    /**
     * Writes one JSON object. "c" holds the type code, "i" the icon class, "k" the searchable text
     * and "v" the navigation ID. "did" is added only for rich-text attribute entries, and "t"
     * carries the owner's title only for attribute entries.
     */
    private void addEntry(final EntryType type, final String icon, final RestObject restObject, final String id, final String snippet,
        final JsonGenerator generator, final String descriptionUUID, final String title) throws IOException {
        generator.writeStartObject();
        generator.writeStringField("c", type.getCode());
        generator.writeStringField("i", icon);
        // restObject must be non-null for OBJECT entries. Model attribute entries pass null here
        // safely because their type is MODEL.
        if (type.equals(EntryType.OBJECT)) {
            generator.writeStringField("id", String.valueOf(restObject.getId()));
            generator.writeStringField("ref", String.valueOf(restObject.getWebId()));
        }
        generator.writeStringField("k", snippet);
        generator.writeStringField("v", id);
        if (descriptionUUID != null) {
            generator.writeStringField("did", descriptionUUID);
        }
        if (title != null) {
            generator.writeStringField("t", title);
        }
        generator.writeEndObject();
    }

    /**
     * Form used for title, document, list and matrix entries, which carry neither a description
     * UUID nor a separate title.
     */
    private void addEntry(final EntryType type, final String icon, final RestObject restObject, final String id, final String snippet,
        final JsonGenerator generator) throws IOException {
        addEntry(type, icon, restObject, id, snippet, generator, null, null);
    }

    /**
     * The prefix is shown per type: with showModelPrefix set, a model titled "Sales" with prefix
     * "A1" becomes "A1 Sales". Lists and matrices fall to the default and never get a prefix.
     */
    private String getSnippet(final EntryType type, final String snippet, final String prefix) {
        final boolean showPrefix = switch (type) {
            case MODEL -> this.showModelPrefix;
            case OBJECT -> this.showSymbolPrefix;
            case DOCUMENT -> this.showDocumentPrefix;
            default -> false;
        };
        if (!showPrefix || prefix == null || prefix.isBlank()) {
            return snippet;
        }
        return String.format("%s %s", prefix, snippet);
    }

    /**
     * Writes one main-index entry per attribute that has a value in the given locale; attributes
     * with an empty value are skipped. The restModel and restObject arguments tell which owner is
     * being indexed: exactly one of them is non-null, and it picks which plain-index method
     * receives the text.
     */
    private void addAttributes(final EntryType entryType, final Set<RestAttribute> restAttributes,
        final BiFunction<RestAttribute, RestLocale, Optional<String>> attributeValueSupplier, final RestLocale languageCode,
        final String icon, final RestModel restModel, final RestObject restObject, final String uuid,
        final JsonGenerator generator, final String title, final ExtraSearchIndexGenerator extraSearchIndex) throws IOException {
        for (final var attribute : restAttributes) {
            final var attributeValue = attributeValueSupplier.apply(attribute, languageCode);
            if (attributeValue.isPresent()) {

                // Rich-text values are HTML and are reduced to body text. Their entries carry the
                // attribute UUID as "did", which the other branch leaves out.
                if ("se.pelrabex.rich.text".equals(attribute.getDataType())) {
                    final var doc = Jsoup.parse(attributeValue.get());
                    final String content = doc.body().text();
                    addEntry(entryType, icon, restObject, uuid, content, generator, attribute.getUUID(), title);

                    if (extraSearchIndex != null) {
                        if (restModel != null) {
                            extraSearchIndex.addModelAttribute(restModel, attribute, content);
                        } else {
                            extraSearchIndex.addObjectAttribute(restObject, attribute, content);
                        }
                    }
                } else {
                    // Non-rich values are turned into display text by PublishHelper, using the
                    // current link resolver, presenters and data types. The uuid argument is the
                    // same navigation ID written to "v".
                    final String content = PublishHelper.formatAttributeContent(
                        attribute,
                        attributeValue.get(),
                        languageCode,
                        uuid,
                        this.linkResolver.get(),
                        this.attributePresenters,
                        this.attributeDataTypes);
                    addEntry(entryType, icon, restObject, uuid, content, generator, null, title);
                    if (extraSearchIndex != null) {
                        if (restModel != null) {
                            extraSearchIndex.addModelAttribute(restModel, attribute, content);
                        } else {
                            extraSearchIndex.addObjectAttribute(restObject, attribute, content);
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns the union of attribute UUIDs and description UUIDs from the layout's field settings
     * for the given layout type. The result may be empty, in which case no attributes of that type
     * are indexed.
     */
    private Set<String> getUsedAttributeAndDescriptionUUID(final Layout layout, final ModelObjectLayout.LayoutType type) {
        final Set<String> result = new HashSet<>();
        result.addAll(layout
            .getUsedFieldSettings(AttributeFieldSettingsDto.class, type)
            .map(AttributeFieldSettingsDto::getAttributeUUID)
            .collect(Collectors.toSet()));
        result.addAll(layout
            .getUsedFieldSettings(DescriptionFieldSettingsDto.class, type)
            .map(DescriptionFieldSettingsDto::getDescriptionUUID)
            .collect(Collectors.toSet()));
        return result;
    }

    /**
     * Writes the plain JSON index: a single array with each entry followed by a newline. Entries
     * may be added in any order after construction, and close() must be called once at the end to
     * finish the array.
     */
    private static class ExtraSearchIndexGenerator {
        private final JsonGenerator generator;
        private final RestLocale locale;
        private final boolean showModelPrefix;
        private final boolean showObjectPrefix;
        private final boolean showDocumentPrefix;

        public ExtraSearchIndexGenerator(final Path targetDir, final RestLocale locale, final boolean showModelPrefix, final boolean showObjectPrefix, final boolean showDocumentPrefix)
            throws IOException {
            this.locale = locale;
            this.showModelPrefix = showModelPrefix;
            this.showObjectPrefix = showObjectPrefix;
            this.showDocumentPrefix = showDocumentPrefix;

            // Unlike the script name, the locale code here is lower-cased, and any earlier file at
            // that path is deleted before the new one is opened.
            final var pathOfFile = targetDir.resolve(String.format("search-index-%s.json", locale.getCombinedISOCode().toLowerCase()));
            if (Files.exists(pathOfFile)) {
                Files.delete(pathOfFile);
            }

            final var factory = OBJECT_MAPPER.getFactory();
            this.generator = factory.createGenerator(pathOfFile.toFile(), JsonEncoding.UTF8);
            this.generator.writeStartArray();
        }

        /**
         * Ends the array opened in the constructor and releases the file. No further add calls may
         * follow.
         */
        public void close() throws IOException {
            this.generator.writeEndArray();
            this.generator.close();
        }

        /**
         * The prefixed snippet from call() is used as both the text and the title. Both "part-url"
         * and "model-id" use getRef, so they agree when a model has no web ID.
         */
        public void addModelTitle(final RestModel model, final String snippet) throws IOException {
            this.generator.writeStartObject();
            this.generator.writeStringField("type", "model");
            this.generator.writeStringField("data-type", "title");
            this.generator.writeStringField("model-type", model.getModelType());
            this.generator.writeStringField("text", snippet);
            this.generator.writeStringField("part-url", String.format("index.html#/%s", getRef(model)));
            this.generator.writeStringField("title", snippet);
            this.generator.writeStringField("model-id", getRef(model));
            this.generator.writeEndObject();
            // The newline keeps each entry on its own line; it does not change the JSON structure.
            this.generator.writeRaw("\n");
        }

        public void addModelAttribute(final RestModel model, final RestAttribute attribute, final String snippet) throws IOException {
            this.generator.writeStartObject();
            this.generator.writeStringField("type", "model");
            this.generator.writeStringField("data-type", "attribute");
            this.generator.writeStringField("model-type", model.getModelType());
            this.generator.writeStringField("attribute-type", attribute.getDataType());
            this.generator.writeStringField("text", snippet);
            this.generator.writeStringField("part-url", String.format("index.html#/%s", getRef(model)));
            // Unlike addModelTitle, the title here is built again from the model in this
            // generator's locale, so attribute entries show the model's name rather than the
            // attribute text.
            this.generator.writeStringField("title", getTitleWithPrefix(model.getTitle(this.locale), model.getPrefix(), this.showModelPrefix));
            this.generator.writeStringField("model-id", getRef(model));
            this.generator.writeEndObject();
            this.generator.writeRaw("\n");
        }

        public void addObjectTitle(final RestObject object, final String snippet) throws IOException {
            // Objects with no resolvable owning model are left out of the plain index, because
            // both of their URLs need the owner.
            final var owningModelRef = getOwningRef(object).orElse(null);
            if (owningModelRef != null) {
                this.generator.writeStartObject();
                this.generator.writeStringField("type", "object");
                this.generator.writeStringField("data-type", "title");
                this.generator.writeStringField("object-type", object.getObjectType());
                this.generator.writeStringField("text", snippet);
                // With owner reference "m1" and object reference "o7", this yields
                // "index.html#/m1?object=o7", and the owner URL becomes "index.html#/m1".
                this.generator.writeStringField("part-url", String.format("index.html#/%s?object=%s", owningModelRef, getRef(object)));
                this.generator.writeStringField("owner-part-url", String.format("index.html#/%s", owningModelRef));
                this.generator.writeStringField("title", snippet);
                this.generator.writeStringField("object-id", getRef(object));
                this.generator.writeStringField("owner", owningModelRef);
                this.generator.writeEndObject();
                this.generator.writeRaw("\n");
            }
        }

        public void addObjectAttribute(final RestObject object, final RestAttribute attribute, final String snippet) throws IOException {
            final var owningModelRef = getOwningRef(object).orElse(null);
            if (owningModelRef != null) {
                this.generator.writeStartObject();
                this.generator.writeStringField("type", "object");
                this.generator.writeStringField("data-type", "attribute");
                this.generator.writeStringField("object-type", object.getObjectType());
                this.generator.writeStringField("attribute-type", attribute.getDataType());
                this.generator.writeStringField("text", snippet);
                this.generator.writeStringField("part-url", String.format("index.html#/%s?object=%s", owningModelRef, getRef(object)));
                this.generator.writeStringField("owner-part-url", String.format("index.html#/%s", owningModelRef));
                this.generator.writeStringField("title", getTitleWithPrefix(object.getTitle(this.locale), object.getPrefix(), this.showObjectPrefix));
                this.generator.writeStringField("object-id", getRef(object));
                this.generator.writeStringField("owner", owningModelRef);
                this.generator.writeEndObject();
                this.generator.writeRaw("\n");
            }
        }

        public void addDocumentManaged(final RestDocument doc, final String snippet) throws IOException {
        }

        /**
         * Link documents store their target in url. The document ID is written in its XML-safe
         * form, not in the encoded form the main index uses.
         */
        public void addDocumentLink(final RestDocument doc, final String snippet, final String url) throws IOException {
            this.generator.writeStartObject();
            this.generator.writeStringField("type", "document");
            this.generator.writeStringField("data-type", "URL");
            this.generator.writeStringField("text", snippet);
            this.generator.writeStringField("url", url);
            this.generator.writeStringField("title", snippet);
            this.generator.writeStringField("document-id", doc.getID().getXMLSafeId());
            this.generator.writeEndObject();
            this.generator.writeRaw("\n");
        }

        /**
         * Prefers the web ID and falls back to the UUID when the web ID is null or blank.
         */
        private String getRef(final RestObject obj) {
            final String ref = obj.getWebId();
            return ref != null && !ref.isBlank() ? ref : obj.getUUID();
        }

        /**
         * Uses the object's stored owning-model reference when there is one. Otherwise it takes
         * the reference of the first model the object belongs to, and returns empty when it
         * belongs to none.
         */
        private Optional<String> getOwningRef(final RestObject obj) {
            final String ref = obj.getOwningModelRef();
            if (ref == null) {
                final List<RestModel> models = obj.getModels();
                if (!models.isEmpty()) {
                    return Optional.of(getRef(models.get(0)));
                } else {
                    return Optional.empty();
                }
            } else {
                return Optional.of(ref);
            }
        }

        private String getRef(final RestModel model) {
            final String ref = model.getWebId();
            return ref != null && !ref.isBlank() ? ref : model.getUUID();
        }

        /**
         * The prefix is added only when showPrefix is set and the prefix is not blank.
         */
        private String getTitleWithPrefix(final String snippet, final String prefix, final boolean showPrefix) {
            // For example, with showPrefix set, prefix "A1" and title "Sales" the result is "A1
            // Sales"; with a blank prefix it stays "Sales".
            if (!showPrefix || prefix == null || prefix.isBlank()) {
                return snippet;
            }
            return String.format("%s %s", prefix, snippet);
        }
    }
}
