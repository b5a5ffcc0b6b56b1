// Stands in for the host program: a query for symbols (objects).
package se.pelrabex.extensions.store.query;

public interface MTSymbolQuery extends MTQuery<MTSymbolQuery> {

    MTSymbolQuery withLockedRevisions(boolean includeInitialRevisions);

    MTSymbolQuery inLockedModels(boolean inLockedModels);

    MTSymbolQuery withCurrentRevisions();
}
