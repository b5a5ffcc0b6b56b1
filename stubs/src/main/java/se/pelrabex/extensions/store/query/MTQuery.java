// Stands in for the host program: a repository query.
package se.pelrabex.extensions.store.query;

import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTNamedObject;

public interface MTQuery<Q extends MTQuery<Q>> {

    MTModelQuery models();

    MTSymbolQuery symbols();

    MTPublishProfileQuery publishProfiles();

    Q select(List<Long> ids);

    Q selectAll();

    MTQueryResult execute();

    /**
     * Writes this query as XML into the target element; MTWorkspace.createQuery(Element) reads it back.
     */
    void serialize(Element target);

    Collection<Class> getResultTypes();

    State getState();

    enum ResultContext {
        MODEL
    }

    enum SortColumn {
        TITLE
    }

    interface State {

        boolean isFiltered();

        boolean isIncludeInitialRevisions();

        boolean isWithLockedRevisions();

        boolean isSelectByIDs();

        boolean isSelectByUUIDs();

        boolean isSelectList();

        boolean isSelectNamedQuery();

        boolean isSelectSubset();

        boolean isSelectUUIDSubset();

        boolean isSelectUnused();

        boolean isSelectByTitles();

        boolean isSelectByType();

        boolean isSelectByKeys();

        boolean isSelectByTypes();

        boolean isSelectByModels();

        boolean isWithPattern();

        boolean isWithChangesSince();

        boolean isWithProvider();

        boolean isWithDataKey();

        boolean isWithTypes();

        boolean isWithDocumentTypes();

        boolean isWithApprovers();

        boolean isWithReviewers();

        boolean isWithMaintainers();

        boolean isWithSubscribers();

        boolean isWithCreators();

        boolean isWithLastModifiedBy();

        boolean isWithOwners();

        boolean isWithGroups();

        boolean isWithWorkflowStates();

        boolean isWithMissingTranslations();

        boolean isWithDocumentRoots();

        boolean isWithSubscriberTypes();

        boolean isWithDocuments();

        Collection<String> getTypes();

        Collection<? extends MTNamedObject> getModels();

        Collection<?> getAttributeFilters();
    }
}
