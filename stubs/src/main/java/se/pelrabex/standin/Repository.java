// Stands in for the host program: the repository, read into memory from a small JSON data file.
package se.pelrabex.standin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.extensions.content.RestAttribute;
import se.pelrabex.extensions.content.RestDocumentType;
import se.pelrabex.extensions.content.RestRevisionEntry;
import se.pelrabex.extensions.content.RestSubscriber;
import se.pelrabex.extensions.content.RestUser;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTRevision;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.tools.URLS;

/**
 * The repository's data. Titles and values are keyed by locale ("en_GB"), type names by language
 * ("en"). The repository is also the one model extension: its model, symbol and edge types.
 */
public class Repository implements ModelExtension {

    public String title = "";
    public String workspace = "";
    public String server = "";
    public int[] serverVersion;
    public String currentLanguage;
    public List<Language> languages = new ArrayList<>();
    public Map<String, String> variables = new LinkedHashMap<>();
    public List<ModelTypeDef> modelTypes = new ArrayList<>();
    public List<SymbolTypeDef> symbolTypes = new ArrayList<>();
    public List<EdgeTypeDef> edgeTypes = new ArrayList<>();
    public List<ModelDef> models = new ArrayList<>();
    public List<ObjectDef> objects = new ArrayList<>();
    public List<AttributeTypeDef> attributeTypes = new ArrayList<>();
    public List<LayerTypeDef> layerTypes = new ArrayList<>();
    public List<DocumentTypeDef> documentTypes = new ArrayList<>();
    public List<DocumentDef> documents = new ArrayList<>();
    public List<UserDef> users = new ArrayList<>();
    /** Static lists and custom relations. */
    public List<ListDef> lists = new ArrayList<>();
    public List<ListDef> customRelations = new ArrayList<>();
    /** Report profiles, id to title; their type is the report service's. */
    public Map<Long, String> reportProfiles = new LinkedHashMap<>();
    /** Image URLs per UIImageChooser tag name (BREAKDOWNS, INFORMATION). */
    public Map<String, List<String>> images = new LinkedHashMap<>();
    /** Whether objects may be responsible for documents (the "responsible for" field). */
    public boolean documentResponsible;

    public static Repository load(InputStream in) throws IOException {
        Repository repository = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(in, Repository.class);
        repository.modelTypes.forEach(type -> type.repository = repository);
        Stream.concat(repository.models.stream(), repository.objects.stream()).forEach(r -> r.repository = repository);
        repository.models.forEach(m -> {
            m.vertices.forEach(v -> v.repository = repository);
            m.revisionLog.forEach(e -> e.repository = repository);
        });
        repository.layerTypes.forEach(l -> l.repository = repository);
        repository.documents.forEach(d -> d.repository = repository);
        Stream.concat(repository.lists.stream(), repository.customRelations.stream()).forEach(l -> l.repository = repository);
        return repository;
    }

    public static Repository loadSample() throws IOException {
        try (InputStream in = Repository.class.getResourceAsStream("/sample-repository.json")) {
            return load(in);
        }
    }

    public MTLanguage language(String locale) {
        return languages.stream().filter(l -> l.locale.equals(locale)).findFirst().orElse(null);
    }

    public Optional<ModelDef> model(long id) {
        return models.stream().filter(m -> m.id == id).findFirst();
    }

    public Optional<ObjectDef> object(long id) {
        return objects.stream().filter(o -> o.id == id).findFirst();
    }

    public Optional<DocumentDef> document(Document.DocumentID id) {
        return documents.stream().filter(d -> d.getGlobalID().equals(id)).findFirst();
    }

    public UserDef user(String login) {
        return users.stream().filter(u -> u.login.equals(login)).findFirst().orElse(null);
    }

    List<UserDef> users(List<String> logins) {
        return logins.stream().map(this::user).filter(u -> u != null).collect(Collectors.toList());
    }

    /** The revisions a query takes: the current one, or the latest locked one (else, if asked, the current). */
    static <T extends Revisioned> List<T> revisions(Collection<T> all, boolean locked, boolean includeInitial) {
        Map<String, List<T>> byUuid = all.stream().collect(Collectors.groupingBy(r -> r.uuid, LinkedHashMap::new, Collectors.toList()));
        return byUuid.values().stream().flatMap(revs -> {
            Comparator<T> byRev = Comparator.comparingInt(r -> r.rev);
            Optional<T> current = revs.stream().max(byRev);
            if (!locked) {
                return current.stream();
            }
            Optional<T> latestLocked = revs.stream().filter(r -> r.locked).max(byRev);
            return latestLocked.isPresent() ? latestLocked.stream() : includeInitial ? current.stream() : Stream.empty();
        }).collect(Collectors.toList());
    }

    @Override
    public Collection<EdgeType> getEdgeTypes() {
        return Collections.unmodifiableCollection(edgeTypes);
    }

    @Override
    public Collection<ModelType> getModelTypes() {
        return Collections.unmodifiableCollection(modelTypes);
    }

    @Override
    public Collection<SymbolType> getSymbolTypes() {
        return Collections.unmodifiableCollection(symbolTypes);
    }

    static String name(Map<String, String> names, Locale locale) {
        return names == null ? null : names.getOrDefault(locale.getLanguage(), names.get("en"));
    }

    /** An ISO time with offset ("2024-01-10T09:00:00+01:00"); a missing one is the epoch. */
    static ZonedDateTime time(String text) {
        return text == null ? Instant.EPOCH.atZone(ZoneOffset.UTC) : ZonedDateTime.parse(text);
    }

    public static class Language implements MTLanguage {
        public String uuid;
        public String title;
        public String locale;
        public boolean isDefault;

        @Override
        public String getUUID() {
            return uuid;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public boolean isDefaultLanguage() {
            return isDefault;
        }

        @Override
        public MTLocale getLocale() {
            return MTLocale.valueOf(locale);
        }

        @Override
        public String toString() {
            return title;
        }
    }

    public static class TypeDef {
        public String id;
        public Map<String, String> names = new LinkedHashMap<>();

        public String getID() {
            return id;
        }

        public String getName(Locale locale) {
            return name(names, locale);
        }

        @Override
        public String toString() {
            return getName(Locale.ENGLISH);
        }
    }

    public static class ModelTypeDef extends TypeDef implements ModelType, ModelFamily {
        public List<String> symbolTypes = new ArrayList<>();
        Repository repository;

        @Override
        public String getName() {
            return getName(Locale.ENGLISH);
        }

        @Override
        public ModelFamily getFamily() {
            return this;
        }

        @Override
        public Collection<SymbolType> getSymbolTypes() {
            return repository.symbolTypes.stream().filter(t -> symbolTypes.contains(t.id)).collect(Collectors.toList());
        }
    }

    public static class SymbolTypeDef extends TypeDef implements SymbolType {
        public List<String> variants = new ArrayList<>();

        @Override
        public Collection<SymbolVariant> getVariants() {
            return variants.stream().map(Variant::new).collect(Collectors.toList());
        }
    }

    public record Variant(String id) implements SymbolVariant {
        @Override
        public String getID() {
            return id;
        }
    }

    public static class EdgeTypeDef extends TypeDef implements EdgeType {
        public Map<String, String> forward;
        public Map<String, String> reverse;

        @Override
        public String getForwardName() {
            return getForwardName(Locale.ENGLISH);
        }

        @Override
        public String getForwardName(Locale locale) {
            return name(forward, locale);
        }

        @Override
        public String getReverseName() {
            return getReverseName(Locale.ENGLISH);
        }

        @Override
        public String getReverseName(Locale locale) {
            return name(reverse, locale);
        }
    }

    /** A model or object revision: each revision has its own id, all share the uuid. */
    public static class Revisioned {
        public long id;
        public String uuid;
        public String webId;
        public String type;
        public int rev = 1;
        public boolean locked;
        public Map<String, String> titles = new LinkedHashMap<>();
        public String prefix;
        public String owner;
        public String lastModifiedBy;
        public String group;
        public String created;
        public String lastModified;
        /** Attribute type uuid to value per locale. */
        public Map<String, Map<String, String>> attributes = new LinkedHashMap<>();
        /** Uuids of the linked documents. */
        public List<String> documents = new ArrayList<>();
        Repository repository;

        public long getID() {
            return id;
        }

        public String getUUID() {
            return uuid;
        }

        public String getTitle(MTLanguage language) {
            return titles.get(language.getLocale().name());
        }
    }

    public static class ModelDef extends Revisioned implements MTCompleteModel {
        public List<VertexDef> vertices = new ArrayList<>();
        public List<EdgeDef> edges = new ArrayList<>();
        public List<RevisionEntryDef> revisionLog = new ArrayList<>();
        public List<String> maintainers = new ArrayList<>();
        public List<String> reviewers = new ArrayList<>();
        public List<String> approvers = new ArrayList<>();
        public List<String> subscribers = new ArrayList<>();

        @Override
        public String getReferenceID() {
            return webId;
        }

        @Override
        public ModelType getType() {
            return repository.modelTypes.stream().filter(t -> t.id.equals(type)).findFirst().orElse(null);
        }

        @Override
        public Collection<MTCompleteVertex> getVertices() {
            vertices.forEach(v -> v.repository = repository);
            return Collections.unmodifiableCollection(vertices);
        }
    }

    public static class ObjectDef extends Revisioned implements MTCompleteSymbol {
        public String variant;
        /** Web id of the model the object belongs to, if any. */
        public String owningModel;
        /** Uuids of the models the object breaks down into. */
        public List<String> breakdowns = new ArrayList<>();
        /** Uuids of the documents the object is responsible for. */
        public List<String> responsibleFor = new ArrayList<>();
        /** Provider uuid to the provider's properties. */
        public Map<String, Map<String, String>> properties = new LinkedHashMap<>();

        @Override
        public SymbolVariant getVariant() {
            return new Variant(variant);
        }

        @Override
        public MTRevision getRevision() {
            return () -> rev;
        }
    }

    /** An object placed in a model. */
    public static class VertexDef implements MTCompleteVertex {
        public long id;
        public long object;
        public int x;
        public int y;
        public int w = 120;
        public int h = 60;
        /** The layer type id; by default the first layer type of the model's type. */
        public Long layer;
        Repository repository;

        @Override
        public MTCompleteSymbol getSymbol() {
            return repository.object(object).orElseThrow();
        }
    }

    /** An edge between two vertices of the same model. */
    public static class EdgeDef {
        public long id;
        public String type;
        public long from;
        public long to;
        /** Uuids of the models the edge breaks down into. */
        public List<String> breakdowns = new ArrayList<>();
    }

    public static class RevisionEntryDef implements RestRevisionEntry {
        public String type;
        public String time;
        public String user;
        public String message;
        Repository repository;

        @Override
        public String getType() {
            return type;
        }

        @Override
        public Date getTime() {
            return Date.from(time(time).toInstant());
        }

        @Override
        public RestUser getUser() {
            return repository.user(user);
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    /**
     * A static list or a custom relation. Its results are models, objects (SYMBOL) or documents of
     * the given types (all when none are given).
     */
    public static class ListDef implements MTList {
        public long id;
        public String uuid;
        public Map<String, String> titles = new LinkedHashMap<>();
        public MTListHeader.ResultType resultType;
        public List<String> types = new ArrayList<>();
        /** Static lists: "title", "type", "usages" or "attr.<attribute type uuid>", with headings per locale. */
        public List<String> columns = new ArrayList<>();
        public Map<String, Map<String, String>> headings = new LinkedHashMap<>();
        /** Custom relations: from a model ("selection@model") or from the objects of a symbol type ("s@<type>"). */
        public String actionObject;
        Repository repository;

        boolean includes(String type) {
            return types.isEmpty() || types.contains(type);
        }

        @Override
        public long getID() {
            return id;
        }

        @Override
        public String getUUID() {
            return uuid;
        }

        @Override
        public String getTitle() {
            return titles.get(repository.currentLanguage);
        }

        @Override
        public String getTitle(MTLanguage language) {
            return titles.get(language.getLocale().name());
        }

        @Override
        public String getActionObject() {
            return actionObject;
        }

        @Override
        public MTListHeader.ResultType getResultType() {
            return resultType;
        }
    }

    public static class UserDef implements RestUser, RestSubscriber {
        public long id;
        public String login;
        public String firstName;
        public String lastName;
        public String email;

        @Override
        public String getFullName() {
            return firstName + " " + lastName;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getEmail() {
            return email;
        }

        @Override
        public String getFirstName() {
            return firstName;
        }

        @Override
        public String getLastName() {
            return lastName;
        }

        @Override
        public boolean isGroup() {
            return false;
        }
    }

    /** An attribute type: for models (models) and/or for objects of the given symbol types. */
    public static class AttributeTypeDef implements MTAttributeType, RestAttribute {
        public String uuid;
        public String dataType;
        public Map<String, String> titles = new LinkedHashMap<>();
        public Map<String, String> refinements = new LinkedHashMap<>();
        public boolean models;
        public List<String> symbolTypes = new ArrayList<>();

        @Override
        public String getUUID() {
            return uuid;
        }

        @Override
        public String getDataType() {
            return dataType;
        }

        @Override
        public String getTitle(MTLanguage language) {
            return titles.get(language.getLocale().name());
        }

        @Override
        public String getTitle(RestLocale locale) {
            return titles.get(locale.name());
        }

        @Override
        public String getRefinement(MTLanguage language) {
            return refinements.get(language.getLocale().name());
        }

        @Override
        public String getRefinement(RestLocale locale) {
            return refinements.get(locale.name());
        }

        @Override
        public URL getIconURL() {
            return URLS.createURL("icon:t16/attribute.png");
        }

        @Override
        public boolean isConnectedToModels() {
            return models;
        }

        @Override
        public Collection<String> getConnectedSymbolTypes() {
            return Collections.unmodifiableList(symbolTypes);
        }
    }

    public static class LayerTypeDef implements MTLayerType {
        public long id;
        public String uuid;
        public String modelType;
        public Map<String, String> titles = new LinkedHashMap<>();
        Repository repository;

        @Override
        public long getID() {
            return id;
        }

        @Override
        public String getUUID() {
            return uuid;
        }

        @Override
        public ModelType getModelType() {
            return repository.modelTypes.stream().filter(t -> t.id.equals(modelType)).findFirst().orElse(null);
        }

        @Override
        public URL getIconURL() {
            return URLS.createURL("icon:t16/layer.png");
        }

        @Override
        public String getTitle(MTLanguage language) {
            return titles.get(language.getLocale().name());
        }
    }

    public static class DocumentTypeDef implements RestDocumentType {
        public long id;
        public String uuid;
        public Map<String, String> titles = new LinkedHashMap<>();

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getUuid() {
            return uuid;
        }

        @Override
        public String getTitle(RestLocale locale) {
            return titles.get(locale.name());
        }
    }

    /** A document: MANAGED (HTML per locale), URL or FILE (a URL per locale). */
    public static class DocumentDef implements Document {
        public static final String SOURCE = "mt.documents";
        public String uuid;
        public String type;
        public String prefix;
        public boolean showInPanel;
        public boolean copyOnPublish;
        public Map<String, String> titles = new LinkedHashMap<>();
        public Map<String, String> contents = new LinkedHashMap<>();
        /** Document type ids. */
        public List<Long> types = new ArrayList<>();
        Repository repository;

        @Override
        public DocumentID getGlobalID() {
            return new DocumentID(SOURCE, uuid);
        }

        @Override
        public String getTitle() {
            return text(titles, repository.currentLanguage);
        }

        @Override
        public URL getIcon() {
            return URLS.createURL(icon());
        }

        String icon() {
            return "icon:document/16/" + type;
        }

        /** The text in that locale, else in the first locale that has one. */
        static String text(Map<String, String> texts, String locale) {
            return texts.getOrDefault(locale, texts.values().stream().findFirst().orElse(""));
        }
    }
}
