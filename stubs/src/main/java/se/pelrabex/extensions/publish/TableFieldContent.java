// Stands in for the host program: extension-field content showing a table.
package se.pelrabex.extensions.publish;

import se.pelrabex.extensions.store.MTLanguage;

public interface TableFieldContent extends FieldContent {

    int getColumnCount();

    int getRowCount();

    String getColumnTitle(MTLanguage language, int column);

    String getValueAt(MTLanguage language, int row, int column);
}
