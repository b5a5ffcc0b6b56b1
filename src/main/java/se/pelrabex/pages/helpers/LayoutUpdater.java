package se.pelrabex.pages.helpers;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.helpers.layoutUpdateSteps.LayoutUpdateStep;
import se.pelrabex.pages.helpers.layoutUpdateSteps.LayoutUpdateStepForVersion1;
import se.pelrabex.pages.helpers.layoutUpdateSteps.LayoutUpdateStepForVersion2;
import se.pelrabex.pages.helpers.layoutUpdateSteps.LayoutUpdateStepForVersion3;
import se.pelrabex.pages.helpers.layoutUpdateSteps.LayoutUpdateStepForVersion4;
import se.pelrabex.pages.helpers.layoutUpdateSteps.LayoutUpdateStepForVersion5;
import se.pelrabex.pages.helpers.layoutUpdateSteps.LayoutUpdateStepForVersion6;
import se.pelrabex.pages.helpers.layoutUpdateSteps.LayoutUpdateStepForVersion7;
import se.pelrabex.pages.helpers.layoutUpdateSteps.LayoutUpdateStepForVersion8;

/**
 * Tool that checks what version the layout.json is and executes all
 * {@link LayoutUpdateStep} that are necessary to get the layout into the newest
 * version.
 */
public class LayoutUpdater {
    private static final Logger LOG = Logger.getLogger(LayoutUpdater.class.getName());
    /**
     * Each step is keyed by the version it produces, so step i turns version i-1 into i. Every
     * version from 1 to Layout.VERSION needs an entry, or updateLayout fails on a null step.
     */
    private final Map<Integer, LayoutUpdateStep> updateSteps;

    /**
     * @param languages the languages that exist in the content model
     * @param modelExtensions the registered model extensions
     * @param store the store used by the update steps
     */
    public LayoutUpdater(List<MTLanguage> languages, Collection<ModelExtension> modelExtensions, CachedStore store) {
        this.updateSteps = new HashMap<>();
        this.updateSteps.put(1, new LayoutUpdateStepForVersion1(languages));
        this.updateSteps.put(2, new LayoutUpdateStepForVersion2(modelExtensions));
        this.updateSteps.put(3, new LayoutUpdateStepForVersion3());
        this.updateSteps.put(4, new LayoutUpdateStepForVersion4());
        this.updateSteps.put(5, new LayoutUpdateStepForVersion5());
        this.updateSteps.put(6, new LayoutUpdateStepForVersion6());
        this.updateSteps.put(7, new LayoutUpdateStepForVersion7());
        this.updateSteps.put(8, new LayoutUpdateStepForVersion8(store));
    }

    /**
     * Updates the given layout (if necessary and possible).
     *
     * @param layoutJson Content of layout.json
     * @return An updated layout.json, if necessary and possible
     */
    public JsonNode updateLayout(JsonNode layoutJson) {
        // A missing "version" counts as 0, so every step runs. Jackson's asInt also gives 0 for a
        // value that doesn't convert to an int.
        int version = layoutJson.get("version") == null ? 0 : layoutJson.get("version").asInt();
        LOG.info("layout.json is version "+version+", current version is "+Layout.VERSION);
        // Steps run in ascending order, and each one receives the previous step's output. For
        // example, version 5 with Layout.VERSION 8 runs steps 6, 7 and 8. A layout at or above the
        // current version is returned unchanged.
        for (int i = version+1; i <= Layout.VERSION; i++) {
            LOG.info("Updating layout.json to version "+i+"...");
            layoutJson = this.updateSteps.get(i).update(layoutJson);
        }
        return layoutJson;
    }

}
