// Stands in for the host program: a source of style sheets.
package se.pelrabex.extensions.publish;

import java.util.Optional;
import java.util.Set;

public interface CSSStyleSheets {

    Set<StyleSheetInfo> getStyleSheetInfo();

    Optional<String> getStyleSheet(long styleSheetID);

    interface StyleSheetInfo {

        String getTitle();

        long getID();
    }
}
