// Stands in for the host program: a widget that edits a repository query.
package se.pelrabex.extensions.ui.querybuilder;

import java.util.function.Consumer;

import javax.swing.JComponent;

import se.pelrabex.extensions.store.query.MTQuery;

public interface QueryBuilder {

    void addChangeListener(Consumer<MTQuery> listener);

    JComponent getBuilderUI();

    void setQuery(MTQuery query);

    MTQuery getQuery();

    void dispose();
}
