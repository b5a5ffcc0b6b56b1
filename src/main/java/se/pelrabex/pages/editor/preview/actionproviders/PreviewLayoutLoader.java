/*
 * Returns the layout given to the constructor on every loadLayout call, reading nothing from disk,
 * so the preview works from an in-memory layout.
 */
package se.pelrabex.pages.editor.preview.actionproviders;

import java.io.IOException;

import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.publish.actionproviders.LayoutLoader;

public class PreviewLayoutLoader implements LayoutLoader {

    private final Layout layout;

    public PreviewLayoutLoader(Layout layout) {
        this.layout = layout;
    }

    @Override
    public Layout loadLayout() throws IOException {
        return this.layout;
    }

}
