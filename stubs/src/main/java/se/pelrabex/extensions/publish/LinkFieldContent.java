// Stands in for the host program: extension-field content showing a link.
package se.pelrabex.extensions.publish;

import java.net.URL;

import se.pelrabex.extensions.store.MTLanguage;

public interface LinkFieldContent extends FieldContent {

    String getIcon();

    boolean isOpenInNewWindow();

    boolean isOpenInTop();

    String getTitle(MTLanguage language);

    URL getURL(MTLanguage language);
}
