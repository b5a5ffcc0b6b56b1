// Stands in for the host program: the service that draws model images.
package se.pelrabex.extensions.imageexport;

public interface ModelImageExporter {
}
