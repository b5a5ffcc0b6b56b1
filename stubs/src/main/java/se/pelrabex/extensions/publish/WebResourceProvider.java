// Stands in for the host program: adds files to a publication.
package se.pelrabex.extensions.publish;

public interface WebResourceProvider {

    WebResources getResources(ContentFilter filter);
}
