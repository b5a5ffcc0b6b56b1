/*
 * Runs a store query against the already loaded RestContext and returns the matching IDs. execute
 * picks the model or object path from the query's result types, builds the predicate with
 * OptimizedQueries, and filters the context's full model or object stream with it.
 */
package se.pelrabex.pages.publish;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQuery;

public class OptimizedQueryExecutor {

    private static final Logger LOG = Logger.getLogger(OptimizedQueryExecutor.class.getName());

    private final RestContext restContext;

    public OptimizedQueryExecutor(RestContext restContext) {
        this.restContext = restContext;
    }

    /**
     * Models take precedence when both result types are present. There are three possible results:
     * a list of IDs, null when the query uses a filter the predicates cannot evaluate, and an
     * empty list when neither result type is present.
     */
    public List<Long> execute(MTQuery query) {
        Collection<Class> resultTypes = query.getResultTypes();

        if (resultTypes.contains(MTModel.class)) {
            return executeOptimizedModelQuery(query);
        } else if (resultTypes.contains(MTSymbol.class)) {
            return executeOptimizedObjectQuery(query);
        } else {
            LOG.severe("No known result types in query: " + resultTypes);
        }
        return Collections.EMPTY_LIST;
    }

    private List<Long> executeOptimizedModelQuery(MTQuery mtQuery) {
        OptimizedQueries.OptimizedModelQuery query = OptimizedQueries.createOptimizedModelQuery(mtQuery.models(), restContext);

        if (query == null) {
            return null;
        }

        // IDs come out in the order of the context's model stream, and a model is skipped if any
        // sub-query rejects it.
        return restContext.models()
            .filter(query::test)
            .map(RestModel::getId)
            .collect(Collectors.toList());
    }

    private List<Long> executeOptimizedObjectQuery(MTQuery mtQuery) {
        OptimizedQueries.OptimizedObjectQuery query = OptimizedQueries.createOptimizedObjectQuery(mtQuery.symbols(), restContext);

        if (query == null) {
            return null;
        }

        return restContext.objects()
            .filter(query::test)
            .map(RestObject::getId)
            .collect(Collectors.toList());
    }
}
