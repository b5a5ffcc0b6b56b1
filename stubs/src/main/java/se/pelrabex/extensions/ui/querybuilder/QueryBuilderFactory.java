// Stands in for the host program: creates query builder widgets.
package se.pelrabex.extensions.ui.querybuilder;

public interface QueryBuilderFactory {

    enum QueryType { MODEL, SYMBOL }

    QueryBuilder createBuilder(boolean readOnly, boolean currentRevisionsOnly, QueryType... types);
}
