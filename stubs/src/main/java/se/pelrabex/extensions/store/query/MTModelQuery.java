// Stands in for the host program: a query for models.
package se.pelrabex.extensions.store.query;

import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;

public interface MTModelQuery extends MTQuery<MTModelQuery> {

    MTModelQuery selectByUUID(List<String> uuids);

    MTModelQuery withLockedRevisions(boolean includeInitialRevisions);

    MTModelQuery withCurrentRevisions();

    MTModelQuery sort(MTQuery.SortColumn column, boolean ascending, MTLanguage language, Locale collatorLocale);
}
