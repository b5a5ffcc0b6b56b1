// Stands in for the host program: a read context over chosen model revisions of a Repository, and its read model.
package se.pelrabex.standin;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.extensions.content.LoadCallback;
import se.pelrabex.extensions.content.RestAttribute;
import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestDocumentType;
import se.pelrabex.extensions.content.RestEdge;
import se.pelrabex.extensions.content.RestGroup;
import se.pelrabex.extensions.content.RestLayer;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.content.RestRevisionEntry;
import se.pelrabex.extensions.content.RestSubscriber;
import se.pelrabex.extensions.content.RestUser;
import se.pelrabex.extensions.content.RestVertex;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.mt.rest.RestLocale;

/**
 * Loading builds one view per model and object revision of the repository; lookups answer only
 * for the context's model revisions and the objects standing in them (plus those loaded in
 * addition). Documents are looked up in the whole repository.
 */
public class StandInContext implements RestContext {

    private final Repository repository;
    private final Set<Long> modelIDs = new CopyOnWriteArraySet<>();
    private final Set<Long> additionalObjectIDs = new CopyOnWriteArraySet<>();
    private volatile Map<Long, Model> models = Map.of();
    private volatile Map<Long, Obj> objects = Map.of();
    private volatile boolean loaded;

    StandInContext(Repository repository, Collection<Long> modelIDs) {
        this.repository = repository;
        modelIDs.stream().filter(id -> repository.model(id).isPresent()).forEach(this.modelIDs::add);
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /** An exception thrown by the callback ends loading and leaves the context unloaded. */
    @Override
    public void load(LoadCallback callback) {
        String task = "Loading models";
        callback.progress(task, 0);
        Map<Long, Obj> objs = new LinkedHashMap<>();
        repository.objects.forEach(o -> objs.put(o.id, new Obj(o)));
        Map<Long, Model> mods = new LinkedHashMap<>();
        for (Repository.ModelDef def : repository.models) {
            mods.put(def.id, new Model(def, objs));
            callback.progress(task, mods.size() * 100 / repository.models.size());
        }
        objects = objs;
        models = mods;
        loaded = true;
    }

    @Override
    public void dispose() {
        loaded = false;
        models = Map.of();
        objects = Map.of();
    }

    @Override
    public Set<Long> modelIDs() {
        return Collections.unmodifiableSet(modelIDs);
    }

    private Stream<Model> contextModels() {
        Map<Long, Model> all = models;
        return modelIDs.stream().map(all::get).filter(Objects::nonNull);
    }

    @Override
    public RestModel model(long id) {
        return modelIDs.contains(id) ? models.get(id) : null;
    }

    @Override
    public RestModel model(String uuidOrWebId) {
        return contextModels().filter(m -> m.def.uuid.equals(uuidOrWebId) || Objects.equals(m.def.webId, uuidOrWebId))
                .findFirst().orElse(null);
    }

    @Override
    public RestModel modelByWebId(String webId) {
        return contextModels().filter(m -> Objects.equals(m.def.webId, webId)).findFirst().orElse(null);
    }

    private Set<Long> objectIDs() {
        Set<Long> ids = contextModels().flatMap(m -> m.def.vertices.stream()).map(v -> v.object)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        ids.addAll(additionalObjectIDs);
        return ids;
    }

    @Override
    public RestObject object(long id) {
        return objectIDs().contains(id) ? objects.get(id) : null;
    }

    @Override
    public RestObject object(String uuid) {
        return objects().filter(o -> o.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public RestDocument document(Document.DocumentID id) {
        return repository.document(id).map(Doc::new).orElse(null);
    }

    @Override
    public RestDocument document(Document document) {
        return document(document.getGlobalID());
    }

    @Override
    public Stream<RestModel> models() {
        return contextModels().map(RestModel.class::cast);
    }

    @Override
    public Stream<RestObject> objects() {
        Map<Long, Obj> all = objects;
        return objectIDs().stream().map(all::get).filter(Objects::nonNull).map(RestObject.class::cast);
    }

    @Override
    public void loadAdditionalModels(Set<Long> ids) {
        ids.stream().filter(id -> repository.model(id).isPresent()).forEach(modelIDs::add);
    }

    @Override
    public void loadAdditionalObjects(Set<Long> ids) {
        ids.stream().filter(id -> repository.object(id).isPresent()).forEach(additionalObjectIDs::add);
    }

    /** The model a breakdown names: its revision in this context, else its current revision. */
    private Collection<RestModel> breakdowns(List<String> uuids) {
        List<RestModel> result = new ArrayList<>();
        for (String uuid : uuids) {
            contextModels().filter(m -> m.def.uuid.equals(uuid)).findFirst()
                    .or(() -> models.values().stream().filter(m -> m.def.uuid.equals(uuid)).max(Comparator.comparingInt(m -> m.def.rev)))
                    .ifPresent(result::add);
        }
        return result;
    }

    private Collection<Document.DocumentID> documentIDs(List<String> uuids) {
        return uuids.stream().map(uuid -> new Document.DocumentID(Repository.DocumentDef.SOURCE, uuid)).collect(Collectors.toList());
    }

    private Set<RestAttribute> attributes(Repository.Revisioned item) {
        return repository.attributeTypes.stream().filter(a -> item.attributes.containsKey(a.uuid))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static Optional<String> attributeValue(Repository.Revisioned item, RestAttribute attribute, RestLocale locale) {
        return Optional.ofNullable(item.attributes.getOrDefault(attribute.getUUID(), Map.of()).get(locale.name()));
    }

    private static ZonedDateTime lastModified(Repository.Revisioned item) {
        return Repository.time(item.lastModified != null ? item.lastModified : item.created);
    }

    private static RestGroup group(Repository.Revisioned item) {
        return item.group == null ? null : () -> item.group;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    final class Model implements RestModel {
        final Repository.ModelDef def;
        private final List<Vertex> vertices = new ArrayList<>();
        private final List<Edge> edges = new ArrayList<>();

        Model(Repository.ModelDef def, Map<Long, Obj> objs) {
            this.def = def;
            Map<Long, Vertex> byId = new LinkedHashMap<>();
            for (Repository.VertexDef v : def.vertices) {
                Obj object = Objects.requireNonNull(objs.get(v.object), "model " + def.id + " places an unknown object " + v.object);
                Vertex vertex = new Vertex(this, v, object, layer(v), vertices.size());
                vertices.add(vertex);
                byId.put(v.id, vertex);
            }
            for (Repository.EdgeDef e : def.edges) {
                edges.add(new Edge(this, e, Objects.requireNonNull(byId.get(e.from), "edge " + e.id + " has no from vertex"),
                        Objects.requireNonNull(byId.get(e.to), "edge " + e.id + " has no to vertex")));
            }
        }

        private Layer layer(Repository.VertexDef v) {
            return repository.layerTypes.stream()
                    .filter(l -> v.layer == null ? l.modelType.equals(def.type) : l.id == v.layer)
                    .findFirst().map(Layer::new)
                    .orElseThrow(() -> new IllegalStateException("no layer type for vertex " + v.id + " of model " + def.id));
        }

        boolean shows(String objectUUID) {
            return vertices.stream().anyMatch(v -> v.object.def.uuid.equals(objectUUID));
        }

        @Override
        public long getId() {
            return def.id;
        }

        @Override
        public String getUUID() {
            return def.uuid;
        }

        @Override
        public String getWebId() {
            return def.webId;
        }

        @Override
        public String getModelType() {
            return def.type;
        }

        @Override
        public String getTitle(RestLocale locale) {
            return def.titles.get(locale.name());
        }

        @Override
        public String getPrefix() {
            return def.prefix;
        }

        @Override
        public ZonedDateTime getCreated() {
            return Repository.time(def.created);
        }

        @Override
        public ZonedDateTime getLastModified() {
            return lastModified(def);
        }

        @Override
        public RestUser getOwner() {
            return repository.user(def.owner);
        }

        @Override
        public RestUser getLastModifiedBy() {
            return repository.user(def.lastModifiedBy);
        }

        @Override
        public RestGroup getGroup() {
            return group(def);
        }

        @Override
        public Collection<RestVertex> getVertices() {
            return Collections.unmodifiableList(vertices);
        }

        @Override
        public Collection<RestObject> getObjects() {
            return vertices.stream().<RestObject>map(v -> v.object).distinct().collect(Collectors.toList());
        }

        @Override
        public Collection<RestEdge> getEdges() {
            return Collections.unmodifiableList(edges);
        }

        @Override
        public Collection<Document.DocumentID> getDocumentIDs() {
            return documentIDs(def.documents);
        }

        @Override
        public Set<RestAttribute> getAttributes() {
            return attributes(def);
        }

        @Override
        public Optional<String> getAttributeValue(RestAttribute attribute, RestLocale locale) {
            return attributeValue(def, attribute, locale);
        }

        /** The union of the vertices' bounds. */
        @Override
        public Rectangle getBounds() {
            return vertices.stream().map(Vertex::getBounds).reduce(Rectangle::union).orElseGet(Rectangle::new);
        }

        /** A plain SVG: edges as lines, vertices as rectangles with the object titles in that locale, each in a group marked with its vertex id. */
        @Override
        public void render(ModelImageExporter exporter, OutputStream out, RestLocale locale, Map<String, Object> properties)
                throws IOException {
            Rectangle bounds = getBounds();
            StringBuilder svg = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            svg.append(String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%s\" height=\"%s\">%n",
                    escape(String.valueOf(properties.getOrDefault("width", bounds.x + bounds.width))),
                    escape(String.valueOf(properties.getOrDefault("height", bounds.y + bounds.height)))));
            for (Edge edge : edges) {
                List<Point> points = edge.getPoints();
                for (int i = 1; i < points.size(); i++) {
                    svg.append(String.format("<line x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" stroke=\"#555555\"/>%n",
                            points.get(i - 1).x, points.get(i - 1).y, points.get(i).x, points.get(i).y));
                }
            }
            for (Vertex vertex : vertices) {
                Rectangle r = vertex.getBounds();
                String title = vertex.object.getTitle(locale);
                svg.append(String.format("<g data-vertex=\"%d\">%n<rect x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" fill=\"#ffffff\" stroke=\"#333333\"/>%n",
                        vertex.getId(), r.x, r.y, r.width, r.height));
                svg.append(String.format("<text x=\"%d\" y=\"%d\" text-anchor=\"middle\" dominant-baseline=\"middle\""
                        + " font-family=\"sans-serif\" font-size=\"12\">%s</text>%n",
                        (int) r.getCenterX(), (int) r.getCenterY(), escape(title == null ? "" : title)));
                svg.append("</g>\n");
            }
            svg.append("</svg>\n");
            out.write(svg.toString().getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public MTCompleteModel wrap() {
            return def;
        }

        @Override
        public List<RestRevisionEntry> getRevisionLog() {
            return List.copyOf(def.revisionLog);
        }

        @Override
        public int getRevision() {
            return def.rev;
        }

        @Override
        public List<RestUser> getMaintainers() {
            return List.copyOf(repository.users(def.maintainers));
        }

        @Override
        public List<RestUser> getReviewers() {
            return List.copyOf(repository.users(def.reviewers));
        }

        @Override
        public List<RestUser> getApprovers() {
            return List.copyOf(repository.users(def.approvers));
        }

        @Override
        public Collection<RestSubscriber> getSubscribers() {
            return List.copyOf(repository.users(def.subscribers));
        }
    }

    final class Obj implements RestObject {
        final Repository.ObjectDef def;

        Obj(Repository.ObjectDef def) {
            this.def = def;
        }

        @Override
        public long getId() {
            return def.id;
        }

        @Override
        public String getUUID() {
            return def.uuid;
        }

        @Override
        public String getWebId() {
            return def.webId;
        }

        @Override
        public String getObjectType() {
            return def.type;
        }

        @Override
        public String getVariant() {
            return def.variant;
        }

        @Override
        public String getTitle(RestLocale locale) {
            return def.titles.get(locale.name());
        }

        @Override
        public String getPrefix() {
            return def.prefix;
        }

        @Override
        public String getOwningModelRef() {
            return def.owningModel;
        }

        /** The context's models that show this object. */
        @Override
        public List<RestModel> getModels() {
            return contextModels().filter(m -> m.shows(def.uuid)).collect(Collectors.toList());
        }

        /** Every model revision of the repository that shows this object. */
        @Override
        public Collection<RestModel> getModelsInAllRevisions() {
            return models.values().stream().filter(m -> m.shows(def.uuid)).collect(Collectors.toList());
        }

        @Override
        public Collection<RestModel> getBreakdowns() {
            return breakdowns(def.breakdowns);
        }

        @Override
        public Collection<Document.DocumentID> getDocumentIDs() {
            return documentIDs(def.documents);
        }

        @Override
        public Collection<Document.DocumentID> getResponsibleForIDs() {
            return documentIDs(def.responsibleFor);
        }

        @Override
        public Set<RestAttribute> getAttributes() {
            return attributes(def);
        }

        @Override
        public Optional<String> getAttributeValue(RestAttribute attribute, RestLocale locale) {
            return attributeValue(def, attribute, locale);
        }

        /** Null when the object has no properties of that provider. */
        @Override
        public Map<String, String> getProperties(String providerUUID) {
            return def.properties.get(providerUUID);
        }

        @Override
        public ZonedDateTime getCreated() {
            return Repository.time(def.created);
        }

        @Override
        public ZonedDateTime getLastModified() {
            return lastModified(def);
        }

        @Override
        public RestUser getOwner() {
            return repository.user(def.owner);
        }

        @Override
        public RestUser getLastModifiedBy() {
            return repository.user(def.lastModifiedBy);
        }

        @Override
        public RestGroup getGroup() {
            return group(def);
        }
    }

    record Vertex(Model model, Repository.VertexDef def, Obj object, Layer layer, int zOrder) implements RestVertex {

        @Override
        public long getId() {
            return def.id;
        }

        @Override
        public RestObject getObject() {
            return object;
        }

        @Override
        public RestLayer getLayer() {
            return layer;
        }

        @Override
        public Rectangle getBounds() {
            return new Rectangle(def.x, def.y, def.w, def.h);
        }

        @Override
        public int getZOrder() {
            return zOrder;
        }

        @Override
        public Collection<RestEdge> getOutputs() {
            return model.edges.stream().filter(e -> e.from == this).collect(Collectors.toList());
        }

        @Override
        public Collection<RestEdge> getInputs() {
            return model.edges.stream().filter(e -> e.to == this).collect(Collectors.toList());
        }

        @Override
        public MTCompleteVertex wrap() {
            return def;
        }
    }

    final class Edge implements RestEdge {
        private final Model model;
        private final Repository.EdgeDef def;
        private final Vertex from;
        private final Vertex to;

        Edge(Model model, Repository.EdgeDef def, Vertex from, Vertex to) {
            this.model = model;
            this.def = def;
            this.from = from;
            this.to = to;
        }

        @Override
        public long getId() {
            return def.id;
        }

        @Override
        public String getEdgeType() {
            return def.type;
        }

        @Override
        public RestVertex getFrom() {
            return from;
        }

        @Override
        public RestVertex getTo() {
            return to;
        }

        @Override
        public RestModel getModel() {
            return model;
        }

        /** From the centre of the from vertex to the centre of the to vertex. */
        @Override
        public List<Point> getPoints() {
            Rectangle a = from.getBounds();
            Rectangle b = to.getBounds();
            return List.of(new Point((int) a.getCenterX(), (int) a.getCenterY()), new Point((int) b.getCenterX(), (int) b.getCenterY()));
        }

        @Override
        public Collection<RestModel> getBreakdowns() {
            return breakdowns(def.breakdowns);
        }
    }

    record Layer(Repository.LayerTypeDef def) implements RestLayer {

        @Override
        public long getId() {
            return def.id;
        }

        @Override
        public String getUUID() {
            return def.uuid;
        }

        @Override
        public String getModelType() {
            return def.modelType;
        }

        @Override
        public String getIcon() {
            return def.getIconURL().toString();
        }

        @Override
        public String getTitle(RestLocale locale) {
            return def.titles.get(locale.name());
        }
    }

    record Doc(Repository.DocumentDef def) implements RestDocument {

        @Override
        public Document.DocumentID getID() {
            return def.getGlobalID();
        }

        @Override
        public String getContentType() {
            return def.type;
        }

        @Override
        public boolean copyOnPublish() {
            return def.copyOnPublish;
        }

        @Override
        public String getContent(RestLocale locale) {
            return Repository.DocumentDef.text(def.contents, locale.name());
        }

        @Override
        public String getTitle(RestLocale locale) {
            return Repository.DocumentDef.text(def.titles, locale.name());
        }

        @Override
        public String getIcon() {
            return def.icon();
        }

        @Override
        public boolean showInPanel() {
            return def.showInPanel;
        }

        @Override
        public String getPrefix() {
            return def.prefix;
        }

        @Override
        public Collection<RestDocumentType> getDocumentTypes() {
            return def.repository.documentTypes.stream().filter(t -> def.types.contains(t.id)).collect(Collectors.toList());
        }
    }
}
