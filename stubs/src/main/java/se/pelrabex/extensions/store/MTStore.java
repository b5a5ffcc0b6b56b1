// Stands in for the host program: the connection to the repository server.
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;

public interface MTStore {

    MTWorkspace getCurrentWorkspace();

    MTRepository getCurrentRepository();

    Collection<MTLanguage> getCurrentLanguages();

    MTLanguage getCurrentLanguage();

    MTServer getServer();

    /**
     * Runs SQL against the repository database; row 0 holds the column names.
     */
    List<List> runUnsafeSQL(String sql);
}
