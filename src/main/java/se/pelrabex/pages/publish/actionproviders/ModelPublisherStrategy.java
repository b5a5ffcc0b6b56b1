/*
 * Contract for writing the published models. An implementation gets the assets, JSON and models
 * directories, the layout and a custom layout selector. It also receives shared link-resolver and
 * sprite-icon references, the publish content, progress reporting, an optional actions helper and
 * a time logger. It can stop the run with Publisher.AbortedException or fail with IOException.
 */
package se.pelrabex.pages.publish.actionproviders;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.generators.LinkResolver;
import se.pelrabex.pages.generators.SpriteIcons;
import se.pelrabex.pages.helpers.PublishActionsHelper;
import se.pelrabex.pages.helpers.TimeLogger;
import se.pelrabex.pages.publish.CustomLayoutSelector;
import se.pelrabex.pages.publish.PublishContent;
import se.pelrabex.pages.publish.Publisher;

public interface ModelPublisherStrategy {
    void writeModels(Path assetsDir, Path jsonDir, Path modelsDir, Layout layout, CustomLayoutSelector customLayoutSelector, AtomicReference<LinkResolver> linkResolver, PublishContent publishContent, AtomicReference<SpriteIcons> spriteIcons, ProgressCallback progress, Optional<PublishActionsHelper> publishActionsHelper, TimeLogger timeLogger) throws Publisher.AbortedException, IOException;
}
