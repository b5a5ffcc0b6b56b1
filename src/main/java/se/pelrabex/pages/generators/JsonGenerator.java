/*
 * Serializes one process model and the objects placed on it into a JSONP-style file: a call to
 * ng_jsonp_callback_handler wrapping a single JSON object, written with a streaming Jackson
 * generator. writeModelJson drives the output in a fixed key order. It hands each section to a
 * private writer that emits fields or array elements into whatever object or array the caller has
 * already opened. The layout's required-content set decides which sections get real content;
 * excluded sections still appear as empty objects, empty arrays or null fields, so the file keeps
 * one shape. Layer inclusion from the publish content filters vertices, relations and symbol
 * results, and icon and link helpers are read through atomic references at each use.
 */
package se.pelrabex.pages.generators;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Point;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.content.RestAttribute;
import se.pelrabex.extensions.content.RestAttributeEnabled;
import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestEdge;
import se.pelrabex.extensions.content.RestGroup;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.content.RestRevisionEntry;
import se.pelrabex.extensions.content.RestSubscriber;
import se.pelrabex.extensions.content.RestUser;
import se.pelrabex.extensions.content.RestVertex;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.FieldContent;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.pages.dto.ModelSummaryDto;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.RequiredContent;
import se.pelrabex.pages.dto.layout.SettingsForObjects;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.ExtensionFieldHelper;
import se.pelrabex.pages.helpers.PublishHelper;
import se.pelrabex.pages.publish.CustomLayoutSelector;
import se.pelrabex.pages.publish.PublishContent;

/**
 * Every field is final and set in the constructor, and writeModelJson keeps its working state in
 * locals, so repeated calls share only these settings and the objects they reference.
 */
public class JsonGenerator {

    /**
     * Values for the followLinks field written for each object. NONE is the fallback when neither
     * layout settings nor object properties supply one, and the name() form is what lands in the
     * JSON.
     */
    public enum FollowLinks {
        FOLLOW_BREAKDOWN, OPEN_DOCUMENT, NONE;
    }

    /**
     * Used only for its JsonFactory, which opens the streaming generator for each model file; no
     * data binding happens here.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Provider keys handed to getProperties. The first yields the per-object click settings; the
     * second yields the web component settings read for objects of type WEB_COMPONENT.
     */
    private static final String OBJECT_PROPERTY_PROVIDER_UUID = "18107794-3d99-40d1-b37c-f7918339410d";
    private static final String WEB_COMPONENT_PROPERTY_PROVIDER_UUID = "3e47e390-7b90-11df-8c4a-0800200c9a66";
    /**
     * Keys inside the click-settings map. A missing key falls back to false, false and NONE
     * respectively when read.
     */
    private static final String OBJECT_PROPERTY_HIDE_BREAKDOWN = "hide.breakdown.icon";
    private static final String OBJECT_PROPERTY_HIDE_INFO = "hide.information.icon";
    private static final String OBJECT_PROPERTY_FOLLOW_LINKS = "follow.links";

    /**
     * Read with get() at every use rather than unwrapped here, so whoever owns the reference can
     * replace the resolver after construction and later writes pick up the new one; spriteIcons
     * works the same way.
     */
    private final AtomicReference<LinkResolver> linkResolver;
    private final RestContext context;
    /**
     * The published model IDs. writeBreaksDown drops any breakdown target outside this set.
     */
    private final Set<Long> modelIDs;
    private final boolean showModelPrefix;
    private final boolean showSymbolPrefix;
    private final boolean showDocumentPrefix;
    /**
     * Gate for each optional section of the output, checked per model and per object in
     * writeModelJson.
     */
    private final Set<RequiredContent> requiredContents;
    private final Set<LanguageDto> includedLanguages;

    private final Collection<AttributePresenter> attributePresenters;
    private final Collection<AttributeDataType> attributeDataTypes;

    private final AtomicReference<SpriteIcons> spriteIcons;

    private final Collection<ModelFieldProvider> modelFieldProviders;
    private final Collection<VertexFieldProvider> vertexFieldProviders;
    private final Path contentDir;
    private final CachedStore store;
    private final PublishContent content;
    /**
     * Both flags steer the fallback in writeCustomRelation. When a related model or symbol is not
     * found by its ID and lockedRevisions is true, the store is asked for a locked version, with
     * includeInitialModelRevisions passed along.
     */
    private final boolean lockedRevisions;
    private final boolean includeInitialModelRevisions;

    /**
     * Copies the prefix, required-content and revision flags out of the layout once, so later
     * changes to those layout values are not seen by this generator. The content is kept whole
     * because layer inclusion is asked of it per vertex and edge.
     */
    public JsonGenerator(RestContext context,
                         Layout layout,
                         PublishContent content,
                         Collection<AttributePresenter> attributePresenters,
                         Collection<AttributeDataType> attributeDataTypes,
                         AtomicReference<SpriteIcons> spriteIcons,
                         AtomicReference<LinkResolver> linkResolver,
                         Collection<ModelFieldProvider> modelFieldProviders,
                         Collection<VertexFieldProvider> vertexFieldProviders,
                         Path contentDir,
                         CachedStore store) {
        this.context = context;
        this.modelIDs = content.getModelIDs();
        this.showModelPrefix = layout.getAdvancedSettingsDto().getPrefixSettings().isShowModelPrefix();
        this.showSymbolPrefix = layout.getAdvancedSettingsDto().getPrefixSettings().isShowSymbolPrefix();
        this.showDocumentPrefix = layout.getAdvancedSettingsDto().getPrefixSettings().isShowDocumentPrefix();
        this.requiredContents = layout.getRequiredContent();
        this.includedLanguages = content.getIncludedLanguages();
        this.attributePresenters = attributePresenters;
        this.attributeDataTypes = attributeDataTypes;
        this.spriteIcons = spriteIcons;
        this.linkResolver = linkResolver;
        this.modelFieldProviders = modelFieldProviders;
        this.vertexFieldProviders = vertexFieldProviders;
        this.contentDir = contentDir;
        this.store = store;
        this.lockedRevisions = layout.getContentDto().isWithLockedRevisions();
        this.includeInitialModelRevisions = layout.getContentDto().isIncludeInitialModelRevisions();
        this.content = content;
    }

    private static String getLanguageCode(MTLanguage language) {
        return language.getLocale().getCombinedISOCode();
    }

    /**
     * Joins full names with ", ", so two users A and B give "A, B". An empty list gives an empty
     * string, so workflow fields are written as "" instead of null.
     */
    private static String usersToValue(List<RestUser> users) {
        if (users.isEmpty()) {
            return "";
        } else {
            return users.stream().map(RestUser::getFullName).collect(Collectors.joining(", "));
        }
    }

    /**
     * Writes the whole model file in one pass inside try-with-resources, which closes the
     * generator. modelSummaryDtos must hold an entry for this model's ID, because the object loop
     * reads and raises its last-modified time. images supplies, per locale, the value written
     * under svg.
     */
    public void writeModelJson(RestModel model,
                               Map<RestLocale, String> images,
                               List<MTCachedList> includedCustomRelations,
                               Map<Long, ModelSummaryDto> modelSummaryDtos,
                               CustomLayoutSelector layoutSelector,
                               Set<String> selectedExtensionFieldProviderIDs,
                               Path modelJsonFile,
                               boolean buildCustomRelations,
                               ProgressCallback progressCallback) throws IOException {
        JsonFactory factory = OBJECT_MAPPER.getFactory();
        try (com.fasterxml.jackson.core.JsonGenerator generator = factory.createGenerator(modelJsonFile.toFile(), JsonEncoding.UTF8)) {
            // The raw prefix here and the closing ");" at the end turn the file into a JSONP
            // callback invocation. writeRaw bypasses Jackson's structure tracking, so these two
            // calls must surround the outermost object exactly.
            generator.writeRaw("ng_jsonp_callback_handler(");
            generator.writeStartObject();
            generator.writeStringField("uuid", model.getUUID());
            generator.writeStringField("ref", model.getWebId());
            generator.writeNumberField("id", model.getId());
            generator.writeStringField("type", model.getModelType());
            // Model bounds are truncated to int here, so a width of 812.7 becomes 812. Vertex
            // bounds further down are written without this conversion.
            generator.writeNumberField("width", (int) model.getBounds().getWidth());
            generator.writeNumberField("height", (int) model.getBounds().getHeight());
            // Each language map is keyed by the locale's name(). A locale for which the getter
            // returns null, as images::get does for a locale with no image, is written as JSON
            // null.
            writeLanguageDependentObject(generator, includedLanguages, model::getTitle, "titles");
            writeLanguageDependentObject(generator, includedLanguages, images::get, "svg");
            // Titles that already pass FileUtil.isAllowedFileName are used as they are; others are
            // converted by getAllowedFileName. Filenames can therefore differ from titles for the
            // same locale.
            writeLanguageDependentObject(generator, includedLanguages, restLocale -> FileUtil.isAllowedFileName(model.getTitle(restLocale))
                    ? model.getTitle(restLocale)
                    : FileUtil.getAllowedFileName(model.getTitle(restLocale)), "filenames");
            // A missing prefix becomes "" rather than null, unlike document prefixes, which are
            // written as JSON null.
            generator.writeStringField("prefix", model.getPrefix()==null?"":model.getPrefix());
            // When model properties are excluded, the same five keys are still written as null, so
            // the consumer sees a fixed shape.
            if (requiredContents.contains(RequiredContent.MODEL_PROPERTIES)) {
                writeProperties(generator,
                                model.getOwner(),
                                model.getGroup(),
                                model.getCreated(),
                                model.getLastModified(),
                                model.getLastModifiedBy());
            } else {
                writeEmptyProperties(generator);
            }
            generator.writeArrayFieldStart("documents");
            if (requiredContents.contains(RequiredContent.MODEL_DOCUMENTS)) {
                writeDocuments(generator, model.getDocumentIDs());
            }
            generator.writeEndArray();
            generator.writeObjectFieldStart("descriptions");
            if (requiredContents.contains(RequiredContent.MODEL_DESCRIPTIONS)) {
                // Descriptions receive the title in the store's current language, not one per
                // locale, together with the progress callback. Both are forwarded to the rich-text
                // formatter in writeAttributes.
                writeDescriptions(generator,
                                  includedLanguages,
                                  model.getAttributes(),
                                  ((RestAttributeEnabled) model)::getAttributeValue,
                                  model.getUUID(),
                                  model.getTitle(RestLocale.fromMTLocale(store.getCurrentMTLanguage().getLocale().name())),
                                  LinkResolver.EntityType.MODEL, progressCallback);
            }
            generator.writeEndObject();
            // workflow is the one model section that becomes a null field, rather than an empty
            // container, when excluded.
            if (requiredContents.contains(RequiredContent.MODEL_WORKFLOW)) {
                writeWorkFlow(generator, model);
            } else {
                generator.writeNullField("workflow");
            }
            generator.writeObjectFieldStart("customRelations");
            if (requiredContents.contains(RequiredContent.CUSTOM_RELATIONS)) {
                // buildCustomRelations decides whether result lists are filled. See
                // writeCustomRelations for how it also changes which relations appear.
                writeCustomRelations(generator, includedCustomRelations, model.getId(), buildCustomRelations);
            }
            generator.writeEndObject();
            generator.writeObjectFieldStart("attributes");
            if (requiredContents.contains(RequiredContent.MODEL_ATTRIBUTES)) {
                writeAttributes(generator,
                                includedLanguages,
                                model.getAttributes(),
                                ((RestAttributeEnabled) model)::getAttributeValue,
                                model.getUUID(),
                                model.getWebId());
            }
            generator.writeEndObject();
            generator.writeArrayFieldStart("subscribers");
            if (requiredContents.contains(RequiredContent.MODEL_SUBSCRIBERS)) {
                writeSubscribers(generator, model);
            }
            generator.writeEndArray();
            // Wrapped before the guard, so wrap() runs even when no extension fields are written.
            MTCompleteModel wrappedModel = model.wrap();
            generator.writeArrayFieldStart("extensionFields");
            // Both conditions are needed: with no model field providers there is nothing to ask,
            // and without the required-content flag the array stays empty.
            if (requiredContents.contains(RequiredContent.EXTENSION_FIELDS) && !modelFieldProviders.isEmpty()) {
                writeExtensionFields(generator, wrappedModel, selectedExtensionFieldProviderIDs);
            }
            generator.writeEndArray();
            generator.writeObjectFieldStart("layout");
            // The layout selector writes its own fields into this object. Here it receives the
            // model; each object later gets the same call.
            layoutSelector.writeLayout(generator, model);
            generator.writeEndObject();
            generator.writeArrayFieldStart("objects");
            Set<Long> usedLayerIds = new HashSet<>();
            // One entry per vertex on an included layer, in the model's vertex order. An object
            // placed twice on the model therefore appears twice in objects, each time with the
            // full object data.
            for (RestVertex vertex : model.getVertices()) {
                if (!content.isLayerIncluded(vertex.getLayer())) {
                    continue;
                }
                RestObject object = vertex.getObject();
                generator.writeStartObject();
                generator.writeStringField("uuid", object.getUUID());
                generator.writeNumberField("id", object.getId());
                generator.writeStringField("webId", object.getWebId());
                generator.writeStringField("type", object.getObjectType());
                generator.writeStringField("variant", object.getVariant());
                writeLanguageDependentObject(generator, includedLanguages, object::getTitle, "titles");
                generator.writeStringField("prefix", object.getPrefix()==null?"":object.getPrefix());
                generator.writeArrayFieldStart("breaksDownTo");
                writeBreaksDown(generator, object);
                generator.writeEndArray();
                // Click behavior is resolved in priority order: settings from the layout selector,
                // then the object's own click-settings properties, then the defaults false, false
                // and NONE.
                Optional<SettingsForObjects> settingsForObjectsOpt = layoutSelector.getSettingsForObject(object);
                if (settingsForObjectsOpt.isPresent()) {
                    SettingsForObjects settingsForObjects = settingsForObjectsOpt.get();
                    generator.writeBooleanField("hideBreakdownIcon", settingsForObjects.isHideBreakdownIcon());
                    generator.writeBooleanField("hideInformationIcon", settingsForObjects.isHideInformationIcon());
                    generator.writeStringField("followLinks", settingsForObjects.getFollowLinks().name());
                } else {
                    // Only reached when the layout selector has no settings for this object. A
                    // null map means the object carries no click settings, and the defaults below
                    // are written.
                    Map<String, String> clickProperties = object.getProperties(OBJECT_PROPERTY_PROVIDER_UUID);
                    if (clickProperties != null) {
                        generator.writeBooleanField("hideBreakdownIcon", Boolean.parseBoolean(clickProperties.getOrDefault(OBJECT_PROPERTY_HIDE_BREAKDOWN, "false")));
                        generator.writeBooleanField("hideInformationIcon", Boolean.parseBoolean(clickProperties.getOrDefault(OBJECT_PROPERTY_HIDE_INFO, "false")));
                        // The stored string is written as it is, without being checked against the
                        // FollowLinks names.
                        generator.writeStringField("followLinks", clickProperties.getOrDefault(OBJECT_PROPERTY_FOLLOW_LINKS, FollowLinks.NONE.name()));
                    } else {
                        generator.writeBooleanField("hideBreakdownIcon", false);
                        generator.writeBooleanField("hideInformationIcon", false);
                        generator.writeStringField("followLinks", FollowLinks.NONE.name());
                    }
                }
                generator.writeObjectFieldStart("layout");
                layoutSelector.writeLayout(generator, object);
                generator.writeEndObject();
                if (requiredContents.contains(RequiredContent.OBJECT_PROPERTIES)) {
                    writeProperties(generator,
                                    object.getOwner(),
                                    object.getGroup(),
                                    object.getCreated(),
                                    object.getLastModified(),
                                    object.getLastModifiedBy());
                } else {
                    writeEmptyProperties(generator);
                }
                generator.writeArrayFieldStart("documents");
                if (requiredContents.contains(RequiredContent.OBJECT_DOCUMENTS)) {
                    writeDocuments(generator, object.getDocumentIDs());
                }
                generator.writeEndArray();
                generator.writeObjectFieldStart("descriptions");
                if (requiredContents.contains(RequiredContent.OBJECT_DESCRIPTIONS)) {
                    writeDescriptions(generator,
                                      includedLanguages,
                                      object.getAttributes(),
                                      ((RestAttributeEnabled) object)::getAttributeValue,
                                      object.getUUID(),
                                      object.getTitle(RestLocale.fromMTLocale(store.getCurrentMTLanguage().getLocale().name())),
                                      LinkResolver.EntityType.OBJECT, progressCallback);
                }
                generator.writeEndObject();
                // usedIn and responsibleFor reuse the generic array writers. responsibleFor is a
                // list of encoded document IDs, just like documents.
                generator.writeArrayFieldStart("usedIn");
                if (requiredContents.contains(RequiredContent.OBJECT_USED_IN)) {
                    writeUsedIn(generator, object);
                }
                generator.writeEndArray();
                generator.writeArrayFieldStart("responsibleFor");
                if (requiredContents.contains(RequiredContent.OBJECT_RESPONSIBLE_FOR)) {
                    writeDocuments(generator, object.getResponsibleForIDs());
                }
                generator.writeEndArray();
                generator.writeObjectFieldStart("customRelations");
                if (requiredContents.contains(RequiredContent.CUSTOM_RELATIONS)) {
                    writeCustomRelations(generator, includedCustomRelations, object.getId(), buildCustomRelations);
                }
                generator.writeEndObject();
                generator.writeObjectFieldStart("attributes");
                if (requiredContents.contains(RequiredContent.OBJECT_ATTRIBUTES)) {
                    // Object attributes pass the model's web ID, not the object's, as the
                    // preferred web ID for resolving the owning model of symbol attributes.
                    writeAttributes(generator,
                                    includedLanguages,
                                    object.getAttributes(),
                                    ((RestAttributeEnabled) object)::getAttributeValue,
                                    object.getUUID(),
                                    model.getWebId());
                }
                generator.writeEndObject();
                generator.writeArrayFieldStart("fromRelations");
                if (requiredContents.contains(RequiredContent.OBJECT_RELATIONS)) {
                    writeFromRelations(generator, vertex);
                }
                generator.writeEndArray();
                generator.writeArrayFieldStart("toRelations");
                if (requiredContents.contains(RequiredContent.OBJECT_RELATIONS)) {
                    writeToRelations(generator, vertex);
                }
                generator.writeEndArray();

                // Only WEB_COMPONENT objects can carry the three webComponent keys, and each one
                // is omitted when its property is absent. Every other object type gets all three
                // as explicit nulls.
                if ("WEB_COMPONENT".equals(object.getObjectType())) {
                    // A null property map is replaced by an empty map, so the lookups below simply
                    // find nothing.
                    Map<String, String> webComponentProperties = Optional.ofNullable(object.getProperties(WEB_COMPONENT_PROPERTY_PROVIDER_UUID)).orElse(Map.of());
                    if (webComponentProperties.get("WebComponent.url") != null) {
                        generator.writeStringField("webComponentUrl", webComponentProperties.get("WebComponent.url"));
                    }
                    if (webComponentProperties.get("WebComponent.contentType") != null) {
                        generator.writeStringField("webComponentContentType", webComponentProperties.get("WebComponent.contentType"));
                    }
                    if (webComponentProperties.get("WebComponent.onClickUrl") != null) {
                        generator.writeStringField("webComponentOnClickUrl", webComponentProperties.get("WebComponent.onClickUrl"));
                    }
                } else {
                    generator.writeNullField("webComponentUrl");
                    generator.writeNullField("webComponentContentType");
                    generator.writeNullField("webComponentOnClickUrl");
                }

                generator.writeArrayFieldStart("extensionFields");
                if (requiredContents.contains(RequiredContent.EXTENSION_FIELDS) && !vertexFieldProviders.isEmpty()) {
                    writeExtensionFields(generator, vertex.wrap(), selectedExtensionFieldProviderIDs);
                }
                generator.writeEndArray();
                // Recorded only for vertices that passed the layer filter, so layers lists exactly
                // the layers that hold at least one written object.
                usedLayerIds.add(vertex.getLayer().getId());
                // Raises the summary's last-modified time to the newest object modification. With
                // a summary at T1 and an object changed at a later T2, the summary becomes T2; an
                // equal or earlier object time leaves it unchanged.
                if (modelSummaryDtos.get(model.getId()).getLastModified().isBefore(object.getLastModified())) {
                    modelSummaryDtos.get(model.getId()).setLastModified(object.getLastModified());
                }
                generator.writeEndObject();
            }
            generator.writeEndArray();
            // Uses the same layer filter as the objects loop, so both arrays cover the same
            // vertices. oid links each vertex to its object entry, and lid to a value in layers.
            generator.writeArrayFieldStart("vertices");
            for (RestVertex vertex : model.getVertices()) {
                if (!content.isLayerIncluded(vertex.getLayer())) {
                    continue;
                }
                generator.writeStartObject();
                generator.writeNumberField("id", vertex.getId());
                generator.writeNumberField("oid", vertex.getObject().getId());
                generator.writeNumberField("x", vertex.getBounds().getX());
                generator.writeNumberField("y", vertex.getBounds().getY());
                generator.writeNumberField("w", vertex.getBounds().getWidth());
                generator.writeNumberField("h", vertex.getBounds().getHeight());
                generator.writeNumberField("lid", vertex.getLayer().getId());
                generator.writeNumberField("z", vertex.getZOrder());
                generator.writeEndObject();
            }
            generator.writeEndArray();
            // The IDs come from a HashSet, so their order is not defined, but each appears once.
            generator.writeArrayFieldStart("layers");
            for (Long usedLayerId : usedLayerIds) {
                generator.writeNumber(usedLayerId);
            }
            generator.writeEndArray();
            // Edge breakdowns are not filtered by layer. Every edge of the model that has
            // breakdowns and at least two points is included.
            generator.writeObjectFieldStart("edgeBreakdowns");
            writeEdgeBreakdowns(generator, model);
            generator.writeEndObject();
            generator.writeEndObject();
            // Closes the callback call opened by the raw prefix; it must follow the final
            // writeEndObject.
            generator.writeRaw(");");
        }
    }

    /**
     * owner and lastModifiedBy must be non-null, while a null group just leaves the group key out;
     * writeEmptyProperties instead writes group as null. Timestamps use ISO_OFFSET_DATE_TIME, so
     * they keep their zone offset.
     */
    private void writeProperties(com.fasterxml.jackson.core.JsonGenerator generator,
                                 RestUser owner,
                                 RestGroup group,
                                 ZonedDateTime created,
                                 ZonedDateTime lastModified,
                                 RestUser lastModifiedBy) throws IOException {
        generator.writeStringField("owner", owner.getFullName());
        if (group != null) {
            generator.writeStringField("group", group.getName());
        }
        generator.writeStringField("created", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(created));
        generator.writeStringField("lastModified", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(lastModified));
        generator.writeStringField("lastModifiedBy", lastModifiedBy.getFullName());
    }

    /**
     * Opens a named object and writes one string field per included language, in the set's
     * iteration order. Callers pass lambdas to add prefixes or fix file names before the value is
     * written.
     */
    private void writeLanguageDependentObject(com.fasterxml.jackson.core.JsonGenerator generator,
                                              Set<LanguageDto> includedLanguages,
                                              Function<RestLocale, String> getter,
                                              String fieldName) throws IOException {
        generator.writeObjectFieldStart(fieldName);
        for (LanguageDto language : includedLanguages) {
            RestLocale locale = language.getLocale();
            generator.writeStringField(locale.name(), getter.apply(locale));
        }
        generator.writeEndObject();
    }

    /**
     * Lists every model that contains the object in any revision, without checking modelIDs.
     * Unlike breaksDownTo, this list can include IDs of models outside the published set.
     */
    private void writeUsedIn(com.fasterxml.jackson.core.JsonGenerator generator,
                             RestObject object) throws IOException {
        for (RestModel model : object.getModelsInAllRevisions()) {
            generator.writeNumber(model.getId());
        }
    }

    /**
     * Filters breakdown targets to published models. A breakdown to model 7 is written only when 7
     * is in modelIDs.
     */
    private void writeBreaksDown(com.fasterxml.jackson.core.JsonGenerator generator,
                                 RestObject object) throws IOException {
        for (RestModel model : object.getBreakdowns()) {
            if (modelIDs.contains(model.getId())) {
                generator.writeNumber(model.getId());
            }
        }
    }

    /**
     * Writes bare strings into an array the caller has opened. Each ID is serialized through
     * encode(), the same form used for the id field in writeDocument.
     */
    private void writeDocuments(com.fasterxml.jackson.core.JsonGenerator generator,
                                Collection<Document.DocumentID> documentIDs) throws IOException {
        for (Document.DocumentID docId : documentIDs) {
            generator.writeString(docId.encode());
        }
    }

    /**
     * Writes fields into an object the caller has opened. The icon is mapped to a sprite CSS class
     * through the current SpriteIcons, and a missing prefix is written as explicit null.
     */
    private void writeDocument(com.fasterxml.jackson.core.JsonGenerator generator,
                               RestDocument doc,
                               Set<LanguageDto> includedLanguages) throws IOException {
        generator.writeStringField("id", doc.getID().encode());
        generator.writeStringField("type", doc.getContentType());
        generator.writeStringField("icon", spriteIcons.get().getCssClassNameForStringUrl(doc.getIcon()));
        generator.writeBooleanField("showInPanel", doc.showInPanel());
        writeLanguageDependentObject(generator, includedLanguages, doc::getTitle, "titles");
        writeLanguageDependentObject(generator, includedLanguages, doc::getContent, "contents");
        if (doc.getPrefix() == null) {
            generator.writeNullField("prefix");
        } else {
            generator.writeStringField("prefix", doc.getPrefix());
        }
    }

    /**
     * Attributes pass: keeps every attribute except rich text. It passes no title, entity type or
     * progress callback, so values use the shorter formatter overload.
     */
    private void writeAttributes(com.fasterxml.jackson.core.JsonGenerator generator,
                                 Set<LanguageDto> includedLanguages,
                                 Set<RestAttribute> attributes,
                                 BiFunction<RestAttribute, RestLocale, Optional<String>> attributeValueGetter,
                                 String uuid,
                                 String preferredWebIdForSymbolAttribute) throws IOException {
        writeAttributes(generator, includedLanguages, false, attributes, attributeValueGetter, uuid, null, null, null, preferredWebIdForSymbolAttribute);
    }

    /**
     * Descriptions pass: keeps only rich-text attributes and supplies the title, entity type and
     * progress callback for formatting. No preferred web ID is given, because symbol attributes
     * are filtered out of this pass before the symbol branch is reached.
     */
    private void writeDescriptions(com.fasterxml.jackson.core.JsonGenerator generator,
                                   Set<LanguageDto> includedLanguages,
                                   Set<RestAttribute> attributes,
                                   BiFunction<RestAttribute, RestLocale, Optional<String>> attributeValueGetter,
                                   String uuid,
                                   String title,
                                   LinkResolver.EntityType entityType,
                                   ProgressCallback progressCallback) throws IOException {
        writeAttributes(generator, includedLanguages, true, attributes, attributeValueGetter, uuid, title, entityType, progressCallback, null);
    }

    /**
     * Writes one object per kept attribute, keyed by the attribute UUID. Each holds dataType,
     * titles and per-locale contents, and symbol attributes also get a reference to their target
     * object. The two shorter overloads fix getDescriptions and fill the optional arguments.
     */
    private void writeAttributes(com.fasterxml.jackson.core.JsonGenerator generator,
                                 Set<LanguageDto> includedLanguages,
                                 boolean getDescriptions,
                                 Set<RestAttribute> attributes,
                                 BiFunction<RestAttribute, RestLocale, Optional<String>> attributeValueGetter,
                                 String uuid,
                                 String title,
                                 LinkResolver.EntityType entityType,
                                 ProgressCallback progressCallback,
                                 String preferredWebIdForSymbolAttribute) throws IOException {
        // Each attribute lands in exactly one of the two maps. The descriptions pass keeps only
        // "se.pelrabex.rich.text" attributes, and the attributes pass keeps all others.
        List<RestAttribute> filteredAttributes = attributes.stream()
                .filter(attribute -> (getDescriptions && "se.pelrabex.rich.text".equals(attribute.getDataType())) || (!getDescriptions && !"se.pelrabex.rich.text".equals(attribute.getDataType())))
                .collect(Collectors.toList());
        // Attributes are written in the order of the filtered stream, which follows the iteration
        // order of the attribute set passed in.
        for (RestAttribute attribute : filteredAttributes) {
            generator.writeObjectFieldStart(attribute.getUUID());
            generator.writeStringField("dataType", attribute.getDataType());
            writeLanguageDependentObject(generator, includedLanguages, attribute::getTitle, "titles");
            generator.writeObjectFieldStart("contents");
            for (LanguageDto language : includedLanguages) {
                RestLocale locale = language.getLocale();
                // Locales with no value are left out of contents entirely instead of being written
                // as null, so a contents object may hold fewer keys than titles.
                Optional<String> attributeValueOpt = attributeValueGetter.apply(attribute, locale);

                if (attributeValueOpt.isPresent()) {
                    String attributeValue;
                    // The formatter overload depends only on whether a callback was given, not on
                    // which pass is running. A descriptions call with a null callback falls back
                    // to the shorter overload.
                    if (progressCallback != null) {
                        attributeValue = PublishHelper.formatAttributeContent(attribute,
                                                                              attributeValueOpt.get(),
                                                                              locale,
                                                                              uuid,
                                                                              title,
                                                                              entityType,
                                                                              linkResolver.get(),
                                                                              attributePresenters,
                                                                              attributeDataTypes,
                                                                              progressCallback);
                    } else {
                        attributeValue = PublishHelper.formatAttributeContent(attribute,
                                                                              attributeValueOpt.get(),
                                                                              locale,
                                                                              uuid,
                                                                              linkResolver.get(),
                                                                              attributePresenters,
                                                                              attributeDataTypes);
                    }
                    generator.writeStringField(locale.name(), attributeValue);
                }
            }
            // Closes contents. The symbol fields below are written as siblings of contents inside
            // the same attribute object.
            generator.writeEndObject();

            // Special handling for a symbol attribute
            if ("se.pelrabex.symbol.attribute".equals(attribute.getDataType())) {
                // Symbol attribute is locale insensitive
                Optional<String> attributeValueOpt = attributeValueGetter.apply(attribute, includedLanguages.iterator().next().getLocale());
                // The value checked here is read with the first included language's locale, so
                // includedLanguages must not be empty; iterator().next() on an empty set throws
                // NoSuchElementException.
                if (attributeValueOpt.isPresent()) {
                    // The stored value is looked up as an object. If no object matches, none of
                    // the five reference fields are written.
                    RestObject attributeObject = context.object(attributeValueOpt.get());
                    if (attributeObject != null) {
                        generator.writeStringField("objectUuid", attributeObject.getUUID());
                        generator.writeNumberField("objectId", attributeObject.getId());
                        generator.writeStringField("objectRef", attributeObject.getWebId());
                        // The owning model is resolved with the preferred web ID handed down from
                        // writeModelJson.
                        generator.writeStringField("modelUuid", PublishHelper.getOwningModelWebId(attributeObject, context, preferredWebIdForSymbolAttribute));
                        generator.writeStringField("icon", spriteIcons.get().getCssClassNameForUrl(attributeObject));
                    }
                }
            }
            // Closes the object opened for this attribute's UUID.
            generator.writeEndObject();
        }
    }

    /**
     * Builds the workflow object from the revision log and the role lists. Every string field
     * falls back to "", so the object keeps all keys even for a model with no approval entry.
     */
    private void writeWorkFlow(com.fasterxml.jackson.core.JsonGenerator generator,
                               RestModel model) throws IOException {
        generator.writeObjectFieldStart("workflow");

        // findAny picks one approvedVersion entry. Date, user and message all come from that same
        // entry, so they stay consistent when the log holds several approvals.
        Optional<RestRevisionEntry> approveEntry = model.getRevisionLog().stream().filter(e -> "approvedVersion".equals(e.getType())).findAny();
        Optional<Date> approvedDate = approveEntry.map(RestRevisionEntry::getTime);
        Optional<RestUser> approvedBy = approveEntry.map(RestRevisionEntry::getUser);
        Optional<String> approvalMessage = approveEntry.map(RestRevisionEntry::getMessage);

        generator.writeNumberField("version", model.getRevision());
        // SimpleDateFormat with no pattern uses the default locale's pattern, so this text depends
        // on the running JVM, unlike the ISO timestamps written by writeProperties.
        generator.writeStringField("approvedDate", approvedDate
                .map(date -> new SimpleDateFormat().format(date))
                .orElse(""));
        generator.writeStringField("approvedBy", approvedBy
                .map(user -> user.getFullName())
                .orElse(""));
        generator.writeStringField("approvalMessage", approvalMessage.orElse(""));
        generator.writeStringField("maintainers", usersToValue(model.getMaintainers()));
        generator.writeStringField("reviewers", usersToValue(model.getReviewers()));
        generator.writeStringField("approvers", usersToValue(model.getApprovers()));

        generator.writeEndObject();
    }

    /**
     * With buildCustomRelations true, relations with no results for this ID are dropped and the
     * rest get filled results arrays. With false, every selected relation is written with title
     * and type but an empty results array. For example, R1 with results and R2 without give only
     * R1 when building, and both otherwise.
     */
    private void writeCustomRelations(com.fasterxml.jackson.core.JsonGenerator generator,
                                      List<MTCachedList> selectedCustomRelations,
                                      long id,
                                      boolean buildCustomRelations) throws IOException {
        List<MTCachedList> relations = buildCustomRelations ? selectedCustomRelations.stream().filter(customRelation -> !customRelation.getResultIDs(id).isEmpty()).collect(Collectors.toList()) : selectedCustomRelations;
        // Nothing is written for an empty list, which leaves the caller's customRelations object
        // empty.
        if (relations.isEmpty()) {
            return;
        }
        for (MTCachedList relation : relations) {
            // Each relation is keyed by its list's UUID.
            generator.writeObjectFieldStart(relation.getList().getUUID());
            writeCustomRelation(generator, relation, id, buildCustomRelations);
            generator.writeEndObject();
        }
    }

    /**
     * Writes title, type and results into an object the caller has opened.
     */
    private void writeCustomRelation(com.fasterxml.jackson.core.JsonGenerator generator, MTCachedList relation, long id, boolean buildCustomRelations) throws IOException {
        generator.writeObjectFieldStart("title");
        for (LanguageDto language : includedLanguages) {
            // Title keys use each locale's combined ISO code, not locale.name() as the other
            // language maps in this file do.
            generator.writeStringField(language.getLocale().getCombinedISOCode(), relation.getList().getTitle(language.toMTLanguage()));
        }
        generator.writeEndObject();

        generator.writeStringField("type", relation.getList().getResultType().toString());
        generator.writeArrayFieldStart("results");
        // The result type selects both the cast of each result ID and the context lookup that
        // resolves it: long for models and symbols, DocumentID for documents.
        if (buildCustomRelations) {
            for (Object resultId : relation.getResultIDs(id)) {
                switch (relation.getList().getResultType()) {
                    case MODEL -> {
                        RestModel model = context.model((long) resultId);
                        // A model ID with no current match falls back to its locked version only
                        // when locked revisions are enabled. A store answer of -1 means there is
                        // no such version, and the result is skipped.
                        if (model == null && lockedRevisions) {
                            long lockedModelId = store.findLockedVersionOfModel((long) resultId, includeInitialModelRevisions);
                            if (lockedModelId != -1) {
                                model = context.model(lockedModelId);
                            }
                        }

                        // Results that resolve to nothing are dropped, so results can be shorter
                        // than getResultIDs(id).
                        if (model != null) {
                            generator.writeStartObject();
                            generator.writeNumberField("id", model.getId());
                            generator.writeStringField("ref", model.getWebId());
                            generator.writeStringField("type", model.getModelType());
                            generator.writeStringField("icon", spriteIcons.get().getCssClassNameForUrl(model));
                            generator.writeEndObject();
                        }
                    }
                    // Symbols use the same locked-version fallback as models.
                    case SYMBOL -> {
                        RestObject object = context.object((long) resultId);
                        if (object == null && lockedRevisions) {
                            long lockedObjectId = store.findLockedVersionOfObject((long) resultId, includeInitialModelRevisions);
                            if (lockedObjectId != -1) {
                                object = context.object(lockedObjectId);
                            }
                        }
                        if (object != null) {
                            String objectUUID = object.getUUID();
                            // A symbol is written only if some vertex of it, in any model that
                            // contains it, sits on an included layer. A symbol placed only on
                            // excluded layers is left out.
                            boolean include = object.getModels().stream()
                                    .map(model -> model.getVertices()).flatMap(Collection::stream)
                                    .filter(restVertex -> restVertex.getObject().getUUID().equals(objectUUID))
                                    .anyMatch(restVertex -> content.isLayerIncluded(restVertex.getLayer()));
                            if (include) {
                                generator.writeStartObject();
                                generator.writeNumberField("id", object.getId());
                                generator.writeStringField("ref", object.getWebId());
                                generator.writeStringField("type", object.getObjectType());
                                // No preferred model is passed here, unlike in writeRelation and
                                // in the symbol attribute branch.
                                String owningModelWebId = PublishHelper.getOwningModelWebId(object, context, null);
                                if (owningModelWebId == null) {
                                    generator.writeNullField("owningModelRef");
                                } else {
                                    generator.writeStringField("owningModelRef", owningModelWebId);
                                }
                                generator.writeStringField("icon", spriteIcons.get().getCssClassNameForUrl(object));
                                String prefix = object.getPrefix();
                                Function<RestLocale, String> titleGetter = object::getTitle;
                                // With showSymbolPrefix on and a prefix of "4.2", the title
                                // "Order" is written as "4.2 Order". A null prefix leaves the
                                // title unchanged.
                                writeLanguageDependentObject(generator, includedLanguages, restLocale -> showSymbolPrefix && (prefix != null) ? (prefix + " " + titleGetter.apply(restLocale)) : titleGetter.apply(restLocale), "titles");
                                generator.writeEndObject();
                            }
                        }
                    }
                    // Documents have no locked-version fallback and no layer check; a missing
                    // document is skipped.
                    case DOCUMENT -> {
                        RestDocument document = context.document((Document.DocumentID) resultId);
                        if (document != null) {
                            generator.writeStartObject();
                            writeDocument(generator, document, includedLanguages);
                            generator.writeEndObject();
                        }
                    }
                }
            }
        }
        generator.writeEndArray();
    }

    /**
     * Collects outgoing edges from every vertex of this object across all models that contain it,
     * not just from the passed vertex. It keeps only edges whose target vertex is on an included
     * layer, and each related object is written at most once per edge type.
     */
    private void writeFromRelations(com.fasterxml.jackson.core.JsonGenerator generator,
                                    RestVertex vertex) {
        Set<String> uniqueObjects = new HashSet<>();
        RestObject restObject = vertex.getObject();
        Set<RestEdge> edges = restObject.getModels().stream()
                .map(model -> model.getVertices()).flatMap(Collection::stream)
                .filter(restVertex -> restVertex.getObject().getUUID().equals(restObject.getUUID()))
                .map(RestVertex::getOutputs).flatMap(Collection::stream)
                .filter(restEdge -> content.isLayerIncluded(restEdge.getTo().getLayer()))
                .collect(Collectors.toSet());
        for (RestEdge edge : edges) {
            RestObject relatedObject = edge.getTo().getObject();
            // The key concatenates edge type and related object ID, so type "flow" to object 12
            // gives "flow12". A second flow edge to object 12 from another model is skipped, while
            // a different edge type to the same object is kept.
            String uniqueKey = edge.getEdgeType()+relatedObject.getId();
            if (uniqueObjects.contains(uniqueKey)) {
                continue;
            }

            // The method declares no checked exception, so an IOException from the generator is
            // rethrown as a RuntimeException and still aborts writeModelJson.
            try {
                writeRelation(generator, edge, relatedObject);
                // The key is recorded only after a successful write.
                uniqueObjects.add(uniqueKey);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Mirror of writeFromRelations over incoming edges. The related object is the edge's source,
     * and the layer check applies to the source vertex.
     */
    private void writeToRelations(com.fasterxml.jackson.core.JsonGenerator generator,
                                  RestVertex vertex) {
        Set<String> uniqueObjectIds = new HashSet<>();
        RestObject restObject = vertex.getObject();
        // Edges are gathered into a HashSet, so relations are written in set iteration order, not
        // diagram order.
        Set<RestEdge> edges = restObject.getModels().stream()
                .map(model -> model.getVertices()).flatMap(Collection::stream)
                .filter(restVertex -> restVertex.getObject().getUUID().equals(restObject.getUUID()))
                .map(RestVertex::getInputs).flatMap(Collection::stream)
                .filter(restEdge -> content.isLayerIncluded(restEdge.getFrom().getLayer()))
                .collect(Collectors.toSet());

        for (RestEdge edge : edges) {
            RestObject relatedObject = edge.getFrom().getObject();
            String uniqueKey = edge.getEdgeType()+relatedObject.getId();
            if (uniqueObjectIds.contains(uniqueKey)) {
                continue;
            }

            try {
                writeRelation(generator, edge, relatedObject);
                uniqueObjectIds.add(uniqueKey);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Writes one relation entry. The related object's owning model is resolved with the edge's
     * model UUID as the preference, and a null result becomes an explicit null owningModelRef.
     */
    private void writeRelation(com.fasterxml.jackson.core.JsonGenerator generator,
                               RestEdge edge,
                               RestObject relatedObject) throws IOException {
        generator.writeStartObject();
        String owningModelWebId = PublishHelper.getOwningModelWebId(relatedObject, context, edge.getModel().getUUID());
        generator.writeStringField("edgeType", edge.getEdgeType());
        generator.writeNumberField("objectId", relatedObject.getId());
        generator.writeStringField("objectRef", relatedObject.getWebId());
        generator.writeStringField("objectType", relatedObject.getObjectType());
        generator.writeStringField("icon", spriteIcons.get().getCssClassNameForUrl(relatedObject));
        // Applies the same prefix rule as symbol results in custom relations. The choice is made
        // once for the whole titles map, since the prefix does not vary by locale.
        writeLanguageDependentObject(generator, includedLanguages, showSymbolPrefix && (relatedObject.getPrefix() != null) ? (restLocale -> relatedObject.getPrefix() + " " + relatedObject.getTitle(restLocale)) : relatedObject::getTitle, "titles");
        if (owningModelWebId == null) {
            generator.writeNullField("owningModelRef");
        } else {
            generator.writeStringField("owningModelRef", owningModelWebId);
        }
        generator.writeEndObject();
    }

    /**
     * For each edge that has breakdowns and at least two points, writes an entry keyed by the edge
     * ID. It holds the breakdown model IDs and the midpoint of the edge's first segment.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void writeEdgeBreakdowns(com.fasterxml.jackson.core.JsonGenerator generator, RestModel model) throws IOException {
        for (RestEdge edge : model.getEdges()) {
            List<Point> points = edge.getPoints();
            // Edges with fewer than two points have no first segment to place a marker on, so they
            // are skipped even if they break down.
            if (points.size() > 1 && !edge.getBreakdowns().isEmpty()) {
                Point first = points.get(0);
                Point second = points.get(1);
                // Integer division truncates toward zero. First point (10,20) and second point
                // (31,5) give x = 10 + 21/2 = 20 and y = 20 + (-15)/2 = 13.
                int x = first.x + ((second.x - first.x) / 2);
                int y = first.y + ((second.y - first.y) / 2);
                // The key is the edge ID as a string, so each edge with breakdowns appears once in
                // edgeBreakdowns.
                generator.writeObjectFieldStart(String.valueOf(edge.getId()));
                writeEdgeBreakdown(generator, edge, x, y);
                generator.writeEndObject();
            }
        }
    }

    /**
     * Writes one object per subscriber, in the order the model returns them. The group flag marks
     * subscribers that are groups rather than single users.
     */
    private void writeSubscribers(com.fasterxml.jackson.core.JsonGenerator generator, RestModel model) throws IOException {
        for (RestSubscriber subscriber: model.getSubscribers()) {
            generator.writeStartObject();
            generator.writeNumberField("id", subscriber.getId());
            generator.writeStringField("email", subscriber.getEmail());
            generator.writeStringField("firstName", subscriber.getFirstName());
            generator.writeStringField("lastName", subscriber.getLastName());
            generator.writeBooleanField("group", subscriber.isGroup());
            generator.writeEndObject();
        }
    }

    /**
     * Breakdown model IDs are written without the modelIDs filter that writeBreaksDown applies to
     * objects.
     */
    private void writeEdgeBreakdown(com.fasterxml.jackson.core.JsonGenerator generator,
                                    RestEdge edge,
                                    int x,
                                    int y) throws IOException {
        generator.writeArrayFieldStart("modelIDs");
        for (RestModel model : edge.getBreakdowns()) {
            generator.writeNumber(model.getId());
        }
        generator.writeEndArray();
        generator.writeNumberField("x", x);
        generator.writeNumberField("y", y);
    }

    /**
     * Model overload: asks each selected model field provider for content and lets
     * ExtensionFieldHelper write it into the open extensionFields array. Providers that are not
     * selected, or that return an empty list, add nothing.
     */
    private void writeExtensionFields(com.fasterxml.jackson.core.JsonGenerator generator, MTCompleteModel model, Set<String> selectedFieldProviderIDs) throws IOException {
        for (ModelFieldProvider provider : modelFieldProviders) {
            if (selectedFieldProviderIDs.contains(provider.getProviderID())) {
                List<FieldContent> contentList = provider.getContent(model);
                if (!contentList.isEmpty()) {
                    ExtensionFieldHelper.writeFieldContent(generator, contentList, provider, includedLanguages, contentDir, spriteIcons.get());
                }
            }
        }
    }

    /**
     * Vertex overload, chosen by the MTCompleteVertex argument type. It applies the same selection
     * and empty-content rules to the vertex field providers.
     */
    private void writeExtensionFields(com.fasterxml.jackson.core.JsonGenerator generator, MTCompleteVertex vertex, Set<String> selectedFieldProviderIDs) throws IOException {
        for (VertexFieldProvider provider : vertexFieldProviders) {
            if (selectedFieldProviderIDs.contains(provider.getProviderID())) {
                List<FieldContent> contentList = provider.getContent(vertex);
                if (!contentList.isEmpty()) {
                    ExtensionFieldHelper.writeFieldContent(generator, contentList, provider, includedLanguages, contentDir, spriteIcons.get());
                }
            }
        }
    }

    /**
     * Used when properties are excluded. It writes all five keys, group included, as null.
     */
    private void writeEmptyProperties(com.fasterxml.jackson.core.JsonGenerator generator) throws IOException {
        generator.writeNullField("owner");
        generator.writeNullField("group");
        generator.writeNullField("created");
        generator.writeNullField("lastModified");
        generator.writeNullField("lastModifiedBy");
    }
}
