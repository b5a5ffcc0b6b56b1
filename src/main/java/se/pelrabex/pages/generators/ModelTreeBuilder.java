/*
 * Records, for each model id, the ids of models that its objects and edges break down into, adding
 * to one map across calls, then wraps that map with a single root id in a ModelTreeDto.
 */
package se.pelrabex.pages.generators;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.pages.dto.layout.ModelTreeDto;

public class ModelTreeBuilder {

    private static final Logger LOG = Logger.getLogger(ModelTreeBuilder.class.getName());

    private final Map<Long, Set<Long>> breakdowns;
    private boolean includeLooseModels = false;

    public ModelTreeBuilder() {
        this.breakdowns = new HashMap<>();
    }

    /**
     * Copies only the outer map; the id sets inside stay shared with the caller, so later
     * collectBreakdowns calls add into them.
     */
    public ModelTreeBuilder(Map<Long, Set<Long>> breakdowns) {
        this.breakdowns = new HashMap<>(breakdowns);
    }

    public void collectBreakdowns(RestModel model) {
        Stream<RestModel> breaksDownToModels = Stream.concat(model.getObjects()
                .stream()
                .flatMap(o -> o.getBreakdowns()
                        .stream()), model
                                .getEdges()
                                .stream()
                                .flatMap(e -> e.getBreakdowns()
                                        .stream()));
        // Merges rather than replaces, so collecting the same model twice unions the ids; a model
        // with no objects or edges still gets an empty set.
        breakdowns.computeIfAbsent(model.getId(), key -> new HashSet<>())
                .addAll(breaksDownToModels
                        .map(RestModel::getId)
                        .collect(Collectors.toSet()));
    }

    public ModelTreeDto createModelTree(long startModelId) {
        // The start id is not checked against the collected keys.
        return new ModelTreeDto(List.of(startModelId), breakdowns);
    }

}
