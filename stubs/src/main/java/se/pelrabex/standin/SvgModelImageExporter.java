// Stands in for the host program: the model image service; RestModel.render draws the plain SVG itself.
package se.pelrabex.standin;

import se.pelrabex.extensions.imageexport.ModelImageExporter;

public class SvgModelImageExporter implements ModelImageExporter {
}
