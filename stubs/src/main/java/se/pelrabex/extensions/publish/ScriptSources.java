// Stands in for the host program: the scripts of a ScriptProvider.
package se.pelrabex.extensions.publish;

import java.util.Collection;

public interface ScriptSources {

    Collection<String> getSourceNames();

    String getSourceContent(String name);
}
