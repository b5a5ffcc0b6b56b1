// Stands in for the host program: adds scripts to a publication.
package se.pelrabex.extensions.publish;

public interface ScriptProvider {

    ScriptSources getScriptSources(ContentFilter filter);
}
