// Stands in for the host program: the workspace the store works in.
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.query.MTQuery;

public interface MTWorkspace {

    MTQuery<?> createQuery();

    MTQuery<?> createQuery(Element queryXml);

    String getTitle();

    List<Long> findModelIDs();

    Collection<Long> findSymbolIDs();
}
