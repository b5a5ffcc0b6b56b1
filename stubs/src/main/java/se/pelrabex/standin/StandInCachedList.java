// Stands in for the host program: a custom relation evaluated over the repository's data.
package se.pelrabex.standin;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTList;

/**
 * A custom relation leads from a model, or from an object of the relation's symbol type, along
 * placements and breakdowns: a model relates to its objects and to the models they break down
 * into, an object to its breakdown models and to the objects placed in them; both relate to their
 * own documents. The results keep to the relation's result type and types.
 */
public class StandInCachedList implements MTCachedList {

    private final Repository repository;
    private final Repository.ListDef list;
    private final boolean locked;
    private final boolean includeInitial;
    private final Map<Long, List<?>> results = new HashMap<>();

    StandInCachedList(Repository repository, Repository.ListDef list, boolean locked, boolean includeInitial) {
        this.repository = repository;
        this.list = list;
        this.locked = locked;
        this.includeInitial = includeInitial;
    }

    @Override
    public void buildResults() {
        results.clear();
        List<? extends Repository.Revisioned> sources = "selection@model".equalsIgnoreCase(list.actionObject) ? repository.models
                : repository.objects.stream().filter(o -> list.actionObject.equals("s@" + o.type)).collect(Collectors.toList());
        sources.forEach(source -> results.put(source.id, related(source)));
    }

    private List<?> related(Repository.Revisioned source) {
        List<Repository.ModelDef> models = Repository.revisions(repository.models, locked, includeInitial);
        List<Repository.ObjectDef> objects;
        List<Repository.ModelDef> breakdowns;
        if (source instanceof Repository.ModelDef model) {
            objects = StandInListProvider.placed(repository, model);
            breakdowns = models.stream().filter(m -> objects.stream().anyMatch(o -> o.breakdowns.contains(m.uuid))).collect(Collectors.toList());
        } else {
            breakdowns = models.stream().filter(m -> ((Repository.ObjectDef) source).breakdowns.contains(m.uuid)).collect(Collectors.toList());
            objects = breakdowns.stream().flatMap(m -> StandInListProvider.placed(repository, m).stream()).collect(Collectors.toList());
        }
        Stream<?> ids = switch (list.resultType) {
            case MODEL -> breakdowns.stream().filter(m -> list.includes(m.type)).map(m -> m.id);
            case SYMBOL -> objects.stream().filter(o -> list.includes(o.type)).map(o -> o.id).distinct();
            case DOCUMENT -> repository.documents.stream().filter(d -> source.documents.contains(d.uuid) && list.includes(d.type))
                    .map(Repository.DocumentDef::getGlobalID);
        };
        return ids.collect(Collectors.toList());
    }

    @Override
    public MTList getList() {
        return list;
    }

    @Override
    public Collection<?> getResultIDs(long sourceId) {
        return results.getOrDefault(sourceId, List.of());
    }
}
