/*
 * Turns a store query's state into an in-memory predicate over the models or objects already
 * loaded in a RestContext. If the state uses any filter this code cannot evaluate, it returns null
 * instead. Each factory asks FilterType.fromState for the active filters, maps each supported one
 * to a sub-query, and collects the sub-queries in a composite whose test passes only when every
 * sub-query passes. Sub-queries read the state and context once, in their constructors, and later
 * tests only look up precomputed sets. Type lists and locked revisions are supported for both
 * kinds, and model selection is supported only for objects.
 */
package se.pelrabex.pages.publish;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSymbolQuery;

/**
 * Performs optimized in-memory queries.
 */
public class OptimizedQueries {

    private static final Logger LOG = Logger.getLogger(OptimizedQueries.class.getName());

    /**
     * Returns null as soon as the state holds a filter other than WITH_LOCKED_REVISIONS or
     * WITH_TYPES, so callers must treat null as "not optimizable". SELECT_BY_MODELS also leads to
     * null here, because it is handled only for objects. Example: WITH_TYPES plus WITH_PATTERN
     * yields null, while WITH_TYPES alone yields a composite with one type sub-query.
     */
    public static OptimizedModelQuery createOptimizedModelQuery(MTModelQuery query, RestContext restContext) {
        MTQuery.State state = query.getState();
        final ModelQueryImpl optimizedQuery = new ModelQueryImpl();

        // The filters come from a HashSet, so their order is unspecified. This does not change the
        // outcome, because any unsupported filter aborts the whole build and the composite's AND
        // does not depend on order.
        for (FilterType type : FilterType.fromState(state)) {
            switch (type) {
                case WITH_LOCKED_REVISIONS:
                    optimizedQuery.addSubQuery(new WithLockedRevisionsOptimizedQuery(state, restContext));
                    break;
                case WITH_TYPES:
                    optimizedQuery.addSubQuery(new WithTypesOptimizedQuery(state, restContext));
                    break;
                default:
                    return null;
            }
        }

        // An empty composite arises when the state has no filters at all. Its test runs allMatch
        // over an empty stream, which is true, so every model passes.
        if (optimizedQuery.isEmpty()) {
            LOG.info("One of the layout filters is empty, it will return all models");
        }

        return optimizedQuery;
    }


    /**
     * Works like the model factory but also accepts SELECT_BY_MODELS. Any other unsupported filter
     * returns null, and no empty-composite message is logged here.
     */
    public static OptimizedObjectQuery createOptimizedObjectQuery(MTSymbolQuery query, RestContext restContext) {
        MTQuery.State state = query.getState();

        final ObjectQueryImpl optimizedQuery = new ObjectQueryImpl();

        for (FilterType type : FilterType.fromState(state)) {
            switch (type) {
                case SELECT_BY_MODELS:
                    optimizedQuery.addSubQuery(new SelectByModelsOptimizedObjectQuery(state, restContext));
                    break;
                case WITH_LOCKED_REVISIONS:
                    optimizedQuery.addSubQuery(new WithLockedRevisionsOptimizedQuery(state, restContext));
                    break;
                case WITH_TYPES:
                    optimizedQuery.addSubQuery(new WithTypesOptimizedQuery(state, restContext));
                    break;
                default:
                    return null;
            }
        }

        return optimizedQuery;
    }


    public interface OptimizedModelQuery {
        boolean test(RestModel arg);
    }

    public interface OptimizedObjectQuery {
        boolean test(RestObject arg);
    }

    /**
     * Logical AND of its sub-queries; allMatch stops at the first sub-query that rejects the
     * model.
     */
    private static class ModelQueryImpl implements OptimizedModelQuery {
        private final List<OptimizedModelQuery> subQueries = new ArrayList<>();

        @Override
        public boolean test(RestModel model) {
            return subQueries.stream().allMatch(subQuery -> subQuery.test(model));
        }

        public void addSubQuery(OptimizedModelQuery subQuery) {
            subQueries.add(subQuery);
        }

        public boolean isEmpty() {
            return subQueries.isEmpty();
        }
    }


    /**
     * Same AND composite for objects; with no sub-queries it accepts every object.
     */
    private static class ObjectQueryImpl implements OptimizedObjectQuery {

        private final List<OptimizedObjectQuery> subQueries = new ArrayList<>();

        @Override
        public boolean test(RestObject object) {
            return subQueries.stream().allMatch(subQuery -> subQuery.test(object));
        }

        public void addSubQuery(OptimizedObjectQuery subQuery) {
            subQueries.add(subQuery);
        }
    }


    /**
     * Used by both factories because it implements both predicate interfaces; the state and
     * context arguments are ignored.
     */
    private static class WithLockedRevisionsOptimizedQuery implements OptimizedModelQuery, OptimizedObjectQuery {

        public WithLockedRevisionsOptimizedQuery(MTQuery.State state, RestContext ctx) {
            // revision locks are not evaluated here, every item passes
        }

        @Override
        public boolean test(RestObject object) {
            return true;
        }

        @Override
        public boolean test(RestModel model) {
            return true;
        }
    }

    /**
     * Accepts an item when its type string equals one of the state's types. The comparison is
     * plain String equality, so case and spelling must match exactly.
     */
    private static class WithTypesOptimizedQuery implements OptimizedModelQuery, OptimizedObjectQuery {

        private final Set<String> acceptableTypes;

        public WithTypesOptimizedQuery(MTQuery.State state, RestContext ctx) {
            // Copied into a HashSet once so each test is a constant-time lookup; an empty type
            // list makes every test false.
            this.acceptableTypes = new HashSet<>(state.getTypes());
        }

        @Override
        public boolean test(RestObject object) {
            return acceptableTypes.contains(object.getObjectType());
        }

        @Override
        public boolean test(RestModel model) {
            return acceptableTypes.contains(model.getModelType());
        }
    }

    /**
     * Accepts an object when its ID belongs to any object of the selected models, as resolved in
     * the context when this sub-query was built.
     */
    private static class SelectByModelsOptimizedObjectQuery implements OptimizedObjectQuery {

        private final Set<Long> idsOfIncludedObjects;

        public SelectByModelsOptimizedObjectQuery(MTQuery.State state, RestContext ctx) {
            // Each selected model is looked up by UUID in the context, and UUIDs the context
            // cannot resolve are dropped by the null filter rather than failing. Object IDs shared
            // by several models collapse into one entry. Example: models M1 with objects 1,2 and
            // M2 with objects 2,3 give {1,2,3}, and an unresolved third model adds nothing.
            idsOfIncludedObjects = state.getModels().stream()
                .map(MTNamedObject::getUUID)
                .map(ctx::model)
                .filter(Objects::nonNull)
                .flatMap(m -> m.getObjects().stream())
                .map(RestObject::getId)
                .collect(Collectors.toSet());
        }


        @Override
        public boolean test(RestObject object) {
            return idsOfIncludedObjects.contains(object.getId());
        }
    }


    /**
     * Names every filter a query state can carry; only three have sub-query implementations, and
     * the rest make the factories return null.
     */
    private enum FilterType {
        SELECT_BY_IDS,
        SELECT_BY_KEYS,
        SELECT_BY_MODELS,
        SELECT_BY_TITLES,
        SELECT_BY_TYPE,
        SELECT_BY_TYPES,
        SELECT_BY_UUIDS,
        SELECT_LIST,
        SELECT_NAMED_QUERY,
        SELECT_SUBSET,
        SELECT_UNUSED,
        SELECT_UUID_SUBSET,
        WITH_APPROVERS,
        WITH_ATTRIBUTE_FILTERS,
        WITH_CHANGES_SINCE,
        WITH_CREATORS,
        WITH_DATA_KEY,
        WITH_DOCUMENTS,
        WITH_DOCUMENT_ROOTS,
        WITH_DOCUMENT_TYPES,
        WITH_GROUPS,
        WITH_LAST_MODIFIED_BY,
        WITH_LOCKED_REVISIONS,
        WITH_MAINTAINERS,
        WITH_MISSING_TRANSLATIONS,
        WITH_OWNERS,
        WITH_PATTERN,
        WITH_PROVIDER,
        WITH_REVIEWERS,
        WITH_SUBSCRIBERS,
        WITH_SUBSCRIBER_TYPES,
        WITH_TYPES,
        WITH_WORKFLOW_STATES,
        ;

        /**
         * Adds one constant per active flag on the state. WITH_ATTRIBUTE_FILTERS is derived from a
         * non-empty attribute filter list rather than from a flag. A state with no flags yields an
         * empty set, which the factories turn into an accept-all composite.
         */
        public static Set<FilterType> fromState(MTQuery.State state) {
            Set<FilterType> filters = new HashSet<>();
            if (state.isSelectByIDs()) {
                filters.add(FilterType.SELECT_BY_IDS);
            }
            if (state.isSelectByUUIDs()) {
                filters.add(FilterType.SELECT_BY_UUIDS);
            }
            if (state.isSelectList()) {
                filters.add(FilterType.SELECT_LIST);
            }
            if (state.isSelectNamedQuery()) {
                filters.add(FilterType.SELECT_NAMED_QUERY);
            }
            if (state.isSelectSubset()) {
                filters.add(FilterType.SELECT_SUBSET);
            }
            if (state.isSelectUUIDSubset()) {
                filters.add(FilterType.SELECT_UUID_SUBSET);
            }
            if (state.isSelectUnused()) {
                filters.add(FilterType.SELECT_UNUSED);
            }
            if (state.isSelectByTitles()) {
                filters.add(FilterType.SELECT_BY_TITLES);
            }
            if (state.isSelectByType()) {
                filters.add(FilterType.SELECT_BY_TYPE);
            }
            if (state.isSelectByKeys()) {
                filters.add(FilterType.SELECT_BY_KEYS);
            }
            if (state.isSelectByTypes()) {
                filters.add(FilterType.SELECT_BY_TYPES);
            }
            if (state.isSelectByModels()) {
                filters.add(FilterType.SELECT_BY_MODELS);
            }
            if (state.isWithPattern()) {
                filters.add(FilterType.WITH_PATTERN);
            }
            if (state.isWithChangesSince()) {
                filters.add(FilterType.WITH_CHANGES_SINCE);
            }
            if (state.isWithProvider()) {
                filters.add(FilterType.WITH_PROVIDER);
            }
            if (state.isWithDataKey()) {
                filters.add(FilterType.WITH_DATA_KEY);
            }
            if (state.isWithTypes()) {
                filters.add(FilterType.WITH_TYPES);
            }
            if (state.isWithDocumentTypes()) {
                filters.add(FilterType.WITH_DOCUMENT_TYPES);
            }
            if (state.isWithApprovers()) {
                filters.add(FilterType.WITH_APPROVERS);
            }
            if (state.isWithReviewers()) {
                filters.add(FilterType.WITH_REVIEWERS);
            }
            if (state.isWithMaintainers()) {
                filters.add(FilterType.WITH_MAINTAINERS);
            }
            if (state.isWithSubscribers()) {
                filters.add(FilterType.WITH_SUBSCRIBERS);
            }
            if (state.isWithCreators()) {
                filters.add(FilterType.WITH_CREATORS);
            }
            if (state.isWithLastModifiedBy()) {
                filters.add(FilterType.WITH_LAST_MODIFIED_BY);
            }
            if (state.isWithOwners()) {
                filters.add(FilterType.WITH_OWNERS);
            }
            if (state.isWithGroups()) {
                filters.add(FilterType.WITH_GROUPS);
            }
            if (state.isWithWorkflowStates()) {
                filters.add(FilterType.WITH_WORKFLOW_STATES);
            }
            if (state.isWithMissingTranslations()) {
                filters.add(FilterType.WITH_MISSING_TRANSLATIONS);
            }
            if (state.isWithDocumentRoots()) {
                filters.add(FilterType.WITH_DOCUMENT_ROOTS);
            }
            if (state.isWithLockedRevisions()) {
                filters.add(FilterType.WITH_LOCKED_REVISIONS);
            }
            if (state.isWithSubscriberTypes()) {
                filters.add(FilterType.WITH_SUBSCRIBER_TYPES);
            }
            if (!state.getAttributeFilters().isEmpty()) {
                filters.add(FilterType.WITH_ATTRIBUTE_FILTERS);
            }
            if (state.isWithDocuments()) {
                filters.add(FilterType.WITH_DOCUMENTS);
            }
            // Guards against a state that reports itself filtered while none of the checked flags
            // is set, which would otherwise produce an accept-all query. It fails fast with
            // IllegalStateException instead.
            if (filters.isEmpty() && state.isFiltered()) {
                throw new IllegalStateException("MTQuery is filtered, but we did not find any filters");
            }

            return filters;
        }

    }

}
