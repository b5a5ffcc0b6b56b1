// Stands in for the host program: the repository's static lists, evaluated over its data.
package se.pelrabex.standin;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.query.MTQuery;

/**
 * A list's rows are the models, objects or documents of its types, in the chosen revisions. An
 * item is used in the models (of those revisions) that place it, link it or (for a model) hold an
 * object breaking down into it: these are its model contexts and its "usages".
 */
public class StandInListProvider implements PublishListProvider {

    private final Repository repository;

    public StandInListProvider(Repository repository) {
        this.repository = repository;
    }

    @Override
    public List<PublishedList> findLists(boolean withLockedRevisions, boolean includeInitialRevisions) {
        return repository.lists.stream().map(list -> new Published(list, withLockedRevisions, includeInitialRevisions))
                .collect(Collectors.toList());
    }

    /** The objects placed in the model. */
    static List<Repository.ObjectDef> placed(Repository repository, Repository.ModelDef model) {
        return model.vertices.stream().map(v -> repository.object(v.object).orElseThrow()).collect(Collectors.toList());
    }

    static Map<String, String> titles(Object item) {
        return item instanceof Repository.Revisioned r ? r.titles : ((Repository.DocumentDef) item).titles;
    }

    private final class Published implements PublishedList {
        private final Repository.ListDef def;
        private final boolean locked;
        private final boolean includeInitial;
        private final List<Repository.ModelDef> models;

        Published(Repository.ListDef def, boolean locked, boolean includeInitial) {
            this.def = def;
            this.locked = locked;
            this.includeInitial = includeInitial;
            this.models = Repository.revisions(repository.models, locked, includeInitial);
        }

        @Override
        public long getID() {
            return def.id;
        }

        @Override
        public String getUUID() {
            return def.uuid;
        }

        @Override
        public String getTitle(MTLanguage language) {
            return def.getTitle(language);
        }

        @Override
        public MTListHeader.ResultType getResultType() {
            return def.resultType;
        }

        @Override
        public ListResult getResult() {
            Stream<?> rows = switch (def.resultType) {
                case MODEL -> models.stream().filter(m -> def.includes(m.type));
                case SYMBOL -> Repository.revisions(repository.objects, locked, includeInitial).stream().filter(o -> def.includes(o.type));
                case DOCUMENT -> repository.documents.stream().filter(d -> def.includes(d.type));
            };
            return new Result(this, rows.collect(Collectors.toList()));
        }

        /** Every result knows the model contexts of its rows. */
        @Override
        public ListResult getResult(MTQuery.ResultContext context) {
            return getResult();
        }

        List<Repository.ModelDef> usedIn(Object item) {
            return models.stream().filter(m -> item instanceof Repository.DocumentDef d && m.documents.contains(d.uuid)
                    || placed(repository, m).stream().anyMatch(o -> leadsTo(o, item))).collect(Collectors.toList());
        }
    }

    /** Whether the placed object is the item, breaks down into it (a model) or links it (a document). */
    private static boolean leadsTo(Repository.ObjectDef placed, Object item) {
        if (item instanceof Repository.ObjectDef object) {
            return placed.uuid.equals(object.uuid);
        }
        if (item instanceof Repository.ModelDef model) {
            return placed.breakdowns.contains(model.uuid);
        }
        return placed.documents.contains(((Repository.DocumentDef) item).uuid);
    }

    private final class Result implements ListResult {
        private final Published list;
        private final List<?> rows;

        Result(Published list, List<?> rows) {
            this.list = list;
            this.rows = rows;
        }

        private Optional<Repository.AttributeTypeDef> attribute(String column) {
            return repository.attributeTypes.stream().filter(a -> column.equals("attr." + a.uuid)).findFirst();
        }

        @Override
        public List<String> getColumns() {
            return list.def.columns;
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public Object getEntity(int row) {
            return rows.get(row);
        }

        @Override
        public String getColumnName(String column, MTLanguage language) {
            String heading = attribute(column).map(a -> a.getTitle(language))
                    .orElse(list.def.headings.getOrDefault(column, Map.of()).get(language.getLocale().name()));
            return heading != null ? heading : column;
        }

        @Override
        public List<String> getExpandedValue(int row, String column, MTLanguage language) {
            Object item = rows.get(row);
            String locale = language.getLocale().name();
            Stream<String> values = switch (column) {
                case "title" -> Stream.of(titles(item).get(locale));
                case "usages" -> list.usedIn(item).stream().map(m -> m.titles.get(locale));
                case "type" -> item instanceof Repository.DocumentDef d
                        ? repository.documentTypes.stream().filter(t -> d.types.contains(t.id)).map(t -> t.titles.get(locale))
                        : Stream.concat(repository.modelTypes.stream(), repository.symbolTypes.stream())
                                .filter(t -> t.id.equals(((Repository.Revisioned) item).type))
                                .map(t -> t.getName(new Locale(language.getLocale().getLanguageISOCode())));
                default -> item instanceof Repository.Revisioned r
                        ? Stream.of(r.attributes.getOrDefault(column.substring("attr.".length()), Map.of()).get(locale)) : Stream.empty();
            };
            return values.filter(Objects::nonNull).collect(Collectors.toList());
        }

        @Override
        public String getDataTypeID(String column) {
            return attribute(column).map(a -> a.dataType).orElse(null);
        }

        @Override
        public Collection<Long> getAvailableContexts() {
            return rows.stream().flatMap(item -> list.usedIn(item).stream()).map(m -> m.id)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        @Override
        public ListResult getContextResult(long modelId) {
            return new Result(list, rows.stream().filter(item -> list.usedIn(item).stream().anyMatch(m -> m.id == modelId))
                    .collect(Collectors.toList()));
        }
    }
}
