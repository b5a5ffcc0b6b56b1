// Stands in for the host program: the repository's published (static) lists.
package se.pelrabex.extensions.publish;

import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.query.MTQuery;

public interface PublishListProvider {

    List<PublishedList> findLists(boolean withLockedRevisions, boolean includeInitialRevisions);

    interface PublishedList {

        long getID();

        String getUUID();

        String getTitle(MTLanguage language);

        MTListHeader.ResultType getResultType();

        ListResult getResult();

        ListResult getResult(MTQuery.ResultContext context);
    }

    interface ListResult {

        List<String> getColumns();

        int getRowCount();

        Object getEntity(int row);

        String getColumnName(String column, MTLanguage language) throws MTAccessException;

        List<String> getExpandedValue(int row, String column, MTLanguage language);

        String getDataTypeID(String column);

        Collection<Long> getAvailableContexts();

        ListResult getContextResult(long modelId);
    }
}
