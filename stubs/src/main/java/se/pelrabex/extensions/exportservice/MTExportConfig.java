// Stands in for the host program: what an export writes and where.
package se.pelrabex.extensions.exportservice;

import java.io.File;
import java.util.List;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTQuery;

public interface MTExportConfig {

    void setLanguages(List<MTLanguage> languages);

    void setExportFile(File file);

    void setExportRemovalHistory(boolean exportRemovalHistory);

    void addContent(Class<?> type, MTQuery<?> query);
}
