// Stands in for the host program: repository queries, written to and read from XML.
package se.pelrabex.standin;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTPublishProfileQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.store.query.MTSymbolQuery;

/**
 * A query: which kind of item, which revisions, and optional selections by id, uuid, type and (for
 * objects) the models they stand in. An empty selection selects everything.
 */
public abstract class StandInQuery<Q extends MTQuery<Q>> implements MTQuery<Q> {

    final StandInStore store;
    final List<Long> ids = new ArrayList<>();
    final List<String> uuids = new ArrayList<>();
    final List<String> types = new ArrayList<>();
    final List<String> models = new ArrayList<>();
    boolean locked;
    boolean includeInitial;
    String sortLocale;

    StandInQuery(StandInStore store) {
        this.store = store;
    }

    static StandInQuery<?> read(StandInStore store, Element element) {
        StandInQuery<?> query = switch (element.getAttribute("kind")) {
            case "symbols" -> new Symbols(store);
            case "profiles" -> new Profiles(store);
            default -> new Models(store);
        };
        query.locked = Boolean.parseBoolean(element.getAttribute("locked"));
        query.includeInitial = Boolean.parseBoolean(element.getAttribute("initial"));
        query.sortLocale = element.hasAttribute("sort") ? element.getAttribute("sort") : null;
        NodeList children = element.getElementsByTagName("*");
        for (int i = 0; i < children.getLength(); i++) {
            Element child = (Element) children.item(i);
            String text = child.getTextContent();
            switch (child.getTagName()) {
                case "id" -> query.ids.add(Long.valueOf(text));
                case "uuid" -> query.uuids.add(text);
                case "type" -> query.types.add(text);
                case "model" -> query.models.add(text);
                default -> { }
            }
        }
        return query;
    }

    abstract String kind();

    @Override
    public void serialize(Element target) {
        target.setAttribute("kind", kind());
        target.setAttribute("locked", String.valueOf(locked));
        target.setAttribute("initial", String.valueOf(includeInitial));
        if (sortLocale != null) {
            target.setAttribute("sort", sortLocale);
        }
        write(target, "id", ids.stream().map(String::valueOf));
        write(target, "uuid", uuids.stream());
        write(target, "type", types.stream());
        write(target, "model", models.stream());
    }

    private static void write(Element target, String name, Stream<String> values) {
        values.forEach(value -> target.appendChild(target.getOwnerDocument().createElement(name)).setTextContent(value));
    }

    <T extends StandInQuery<?>> T copyTo(T other) {
        other.locked = locked;
        other.includeInitial = includeInitial;
        return other;
    }

    @Override
    public MTModelQuery models() {
        return this instanceof Models m ? m : copyTo(new Models(store));
    }

    @Override
    public MTSymbolQuery symbols() {
        return this instanceof Symbols s ? s : copyTo(new Symbols(store));
    }

    @Override
    public MTPublishProfileQuery publishProfiles() {
        return new Profiles(store);
    }

    @SuppressWarnings("unchecked")
    Q self() {
        return (Q) this;
    }

    @Override
    public Q select(List<Long> ids) {
        this.ids.addAll(ids);
        return self();
    }

    @Override
    public Q selectAll() {
        ids.clear();
        uuids.clear();
        return self();
    }

    @Override
    public State getState() {
        return (State) Proxy.newProxyInstance(State.class.getClassLoader(), new Class<?>[]{State.class}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "isFiltered" -> !ids.isEmpty() || !uuids.isEmpty() || !types.isEmpty() || !models.isEmpty() || locked;
                    case "isIncludeInitialRevisions" -> includeInitial;
                    case "isWithLockedRevisions" -> locked;
                    case "isSelectByIDs" -> !ids.isEmpty();
                    case "isSelectByUUIDs" -> !uuids.isEmpty();
                    case "isWithTypes" -> !types.isEmpty();
                    case "isSelectByModels" -> !models.isEmpty();
                    case "getTypes" -> List.copyOf(types);
                    case "getModels" -> models.stream().map(uuid -> (MTNamedObject) () -> uuid).collect(Collectors.toList());
                    case "getAttributeFilters" -> List.of();
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    case "toString" -> "State of " + this;
                    default -> false;
                });
    }

    /** The selected revisions, in title order when sorted. */
    <T extends Repository.Revisioned> List<T> filter(List<T> all, Set<String> extraUuids) {
        Stream<T> selected = Repository.revisions(all, locked, includeInitial).stream();
        if (!ids.isEmpty()) {
            // an id names one revision, which is then taken whatever the revision filter says
            selected = all.stream().filter(r -> ids.contains(r.id));
        }
        selected = selected.filter(r -> uuids.isEmpty() || uuids.contains(r.uuid))
                .filter(r -> types.isEmpty() || types.contains(r.type))
                .filter(r -> extraUuids == null || extraUuids.contains(r.uuid));
        if (sortLocale != null) {
            selected = selected.sorted(Comparator.comparing(r -> r.titles.getOrDefault(sortLocale, ""), String.CASE_INSENSITIVE_ORDER));
        }
        return selected.collect(Collectors.toList());
    }

    static <T> MTIterator<T> iterator(Collection<?> items, Class<T> type) {
        Iterator<T> it = items.stream().filter(type::isInstance).map(type::cast).iterator();
        return new MTIterator<>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                return it.next();
            }
        };
    }

    static MTQueryResult result(List<? extends Repository.Revisioned> items, Class<?>... idTypes) {
        return new MTQueryResult() {
            @Override
            public List getIDs(Class<?> type) {
                return List.of(idTypes).contains(type) ? items.stream().map(r -> r.id).collect(Collectors.toList()) : List.of();
            }

            @Override
            public <T> MTIterator<T> getIterator(Class<T> type) {
                return iterator(items, type);
            }

            @Override
            public <T> MTIterator<T> getHeaderIterator(Class<T> type) {
                return iterator(items, type);
            }
        };
    }

    public static class Models extends StandInQuery<MTModelQuery> implements MTModelQuery {
        Models(StandInStore store) {
            super(store);
        }

        @Override
        String kind() {
            return "models";
        }

        @Override
        public MTModelQuery selectByUUID(List<String> uuids) {
            this.uuids.addAll(uuids);
            return this;
        }

        @Override
        public MTModelQuery withLockedRevisions(boolean includeInitialRevisions) {
            locked = true;
            includeInitial = includeInitialRevisions;
            return this;
        }

        @Override
        public MTModelQuery withCurrentRevisions() {
            locked = false;
            return this;
        }

        @Override
        public MTModelQuery sort(SortColumn column, boolean ascending, MTLanguage language, Locale collatorLocale) {
            sortLocale = language.getLocale().name();
            return this;
        }

        @Override
        public Collection<Class> getResultTypes() {
            return List.of(MTModel.class, MTCompleteModel.class, MTModelHeader.class);
        }

        @Override
        public MTQueryResult execute() {
            return result(filter(store.repository.models, null), MTModel.class, MTCompleteModel.class, MTModelHeader.class);
        }
    }

    public static class Symbols extends StandInQuery<MTSymbolQuery> implements MTSymbolQuery {
        private boolean inLockedModels;

        Symbols(StandInStore store) {
            super(store);
        }

        @Override
        String kind() {
            return "symbols";
        }

        @Override
        public MTSymbolQuery withLockedRevisions(boolean includeInitialRevisions) {
            locked = true;
            includeInitial = includeInitialRevisions;
            return this;
        }

        @Override
        public MTSymbolQuery inLockedModels(boolean inLockedModels) {
            this.inLockedModels = inLockedModels;
            return this;
        }

        @Override
        public MTSymbolQuery withCurrentRevisions() {
            locked = false;
            return this;
        }

        @Override
        public Collection<Class> getResultTypes() {
            return List.of(MTSymbol.class, MTCompleteSymbol.class, MTSymbolHeader.class);
        }

        @Override
        public MTQueryResult execute() {
            Set<String> shown = null;
            if (!models.isEmpty() || inLockedModels) {
                // objects standing in the selected models (or in the locked revisions of models)
                List<Repository.ModelDef> in = Repository.revisions(store.repository.models, inLockedModels, true).stream()
                        .filter(m -> models.isEmpty() || models.contains(m.uuid)).collect(Collectors.toList());
                shown = in.stream().flatMap(m -> m.vertices.stream())
                        .map(v -> store.repository.object(v.object).map(o -> o.uuid).orElse(""))
                        .collect(Collectors.toSet());
            }
            return result(filter(store.repository.objects, shown), MTSymbol.class, MTCompleteSymbol.class, MTSymbolHeader.class);
        }
    }

    public static class Profiles extends StandInQuery<MTPublishProfileQuery> implements MTPublishProfileQuery {
        Profiles(StandInStore store) {
            super(store);
        }

        @Override
        String kind() {
            return "profiles";
        }

        @Override
        public Collection<Class> getResultTypes() {
            return List.of(MutablePublishProfile.class);
        }

        @Override
        public MTQueryResult execute() {
            List<MutablePublishProfile> profiles = store.profiles.stream()
                    .filter(p -> ids.isEmpty() || ids.contains(p.getID())).collect(Collectors.toList());
            return new MTQueryResult() {
                @Override
                public List getIDs(Class<?> type) {
                    return profiles.stream().map(MutablePublishProfile::getID).collect(Collectors.toList());
                }

                @Override
                public <T> MTIterator<T> getIterator(Class<T> type) {
                    return iterator(profiles, type);
                }

                @Override
                public <T> MTIterator<T> getHeaderIterator(Class<T> type) {
                    return iterator(profiles, type);
                }
            };
        }
    }
}
