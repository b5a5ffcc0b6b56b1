// Stands in for the host program: a query for publish profiles.
package se.pelrabex.extensions.store.query;

public interface MTPublishProfileQuery extends MTQuery<MTPublishProfileQuery> {
}
