// Stands in for the host program: an attribute type of the repository.
package se.pelrabex.extensions.store;

import java.net.URL;
import java.util.Collection;

public interface MTAttributeType extends MTAttributeTypeHeader, MTNamedObject {

    String getTitle(MTLanguage language);

    URL getIconURL();

    boolean isConnectedToModels();

    Collection<String> getConnectedSymbolTypes();
}
