/*
 * Contract for generating matrix output into the assets and JSON directories, using the layout,
 * the publish content and a menu provider.
 */
package se.pelrabex.pages.publish.actionproviders;

import java.io.IOException;
import java.nio.file.Path;

import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.helpers.MenuProviderFacade;
import se.pelrabex.pages.publish.PublishContent;

public interface MatrixPublishStrategy {
    void publishMatrices(Path jsonDir, Path assetsDir, PublishContent publishContent, Layout layout, MenuProviderFacade menuProvider) throws IOException;
}
