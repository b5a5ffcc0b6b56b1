// Stands in for the host program: an edge type.
package se.pelrabex.extensions.type;

import java.util.Locale;

public interface EdgeType extends Type {

    String getName(Locale locale);

    String getForwardName();

    String getForwardName(Locale locale);

    String getReverseName();

    String getReverseName(Locale locale);
}
