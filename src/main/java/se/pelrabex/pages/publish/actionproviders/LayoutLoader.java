/*
 * Loads the Layout that drives a publish run, reporting read failures as IOException.
 */
package se.pelrabex.pages.publish.actionproviders;

import java.io.IOException;

import se.pelrabex.pages.dto.layout.Layout;

public interface LayoutLoader {
    Layout loadLayout() throws IOException;
}
