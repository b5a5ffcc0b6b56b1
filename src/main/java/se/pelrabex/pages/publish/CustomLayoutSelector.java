/*
 * Chooses, for each model and each object, which custom layout id applies in each layout source
 * (left, right and bottom panels, menu, model area, popup) and writes those choices as JSON number
 * fields. The constructor builds one default selection for models and one for objects from the
 * containers flagged as default. assignLayouts then runs each non-default container's serialized
 * store query and records the matched ids for each model or object. writeLayout and
 * getSettingsForObject merge a matched selection over the default, so assignLayouts must run first
 * or only the defaults are seen. SelectedLayout holds the map from source to id, and
 * CustomLayoutableSource knows where each source's containers live in the Layout.
 */
package se.pelrabex.pages.publish;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.pages.dto.layout.CustomLayoutable;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.PanelDto;
import se.pelrabex.pages.dto.layout.PanelsDto;
import se.pelrabex.pages.dto.layout.SettingsForObjects;
import se.pelrabex.pages.editor.ModelObjectLayout.LayoutType;
import se.pelrabex.pages.helpers.CachedStore;

public class CustomLayoutSelector {

    private static final Logger LOG = Logger.getLogger(CustomLayoutSelector.class.getName());
    private final Layout layout;
    /**
     * Built once in the constructor; these defaults fill every source that a matched selection
     * leaves empty.
     */
    private final SelectedLayout defaultObjectLayout;
    private final SelectedLayout defaultModelLayout;
    /**
     * Keyed by model or object id and filled by assignLayouts. Entries are only added, so a later
     * call replaces the entry for an id it matches again but keeps ids it no longer matches.
     */
    private final Map<Long, SelectedLayout> matchedObjectLayouts = new HashMap<>();
    private final Map<Long, SelectedLayout> matchedModelLayouts = new HashMap<>();
    private final OptimizedQueryExecutor optimizedQueryExecutor;
    /**
     * Layout types whose queries had to run unoptimized during the latest assignLayouts call; used
     * only for the log message.
     */
    private final Set<LayoutType> failedToOptimize = new HashSet<>();

    public CustomLayoutSelector(Layout layout, RestContext restContext) {
        this.layout = layout;
        this.defaultObjectLayout = createDefaultLayout(LayoutType.OBJECT);
        this.defaultModelLayout = createDefaultLayout(LayoutType.MODEL);
        this.optimizedQueryExecutor = new OptimizedQueryExecutor(restContext);
    }

    public void assignLayouts(CachedStore store) {
        // Cleared first so the log message reflects only this run.
        failedToOptimize.clear();
        // Object and model queries run separately because the same source yields a different
        // container list for each LayoutType.
        matchedObjectLayouts.putAll(executeLayoutQueries(store, LayoutType.OBJECT));
        matchedModelLayouts.putAll(executeLayoutQueries(store, LayoutType.MODEL));
        if (failedToOptimize.size() > 0) {
            LOG.info("Failed to optimize one or more queries for custom layout: " + failedToOptimize);
        }
    }

    public void writeLayout(JsonGenerator generator, RestModel model) throws IOException {
        SelectedLayout modelLayout = matchedModelLayouts.get(model.getId());
        // The matched selection wins for each source and the default fills the gaps; e.g. matched
        // {LEFT=7} over default {LEFT=1, RIGHT=2} writes left 7 and right 2.
        SelectedLayout effectiveLayout = modelLayout != null ? modelLayout.merge(defaultModelLayout) : defaultModelLayout;
        effectiveLayout.write(generator);
    }

    public void writeLayout(JsonGenerator generator, RestObject object) throws IOException {
        SelectedLayout objectLayout = matchedObjectLayouts.get(object.getId());
        SelectedLayout effectiveLayout = objectLayout != null ? objectLayout.merge(defaultObjectLayout) : defaultObjectLayout;
        effectiveLayout.write(generator);
    }

    /**
     * Resolves the object's effective MODEL_AREA layout id and looks up the model-area settings
     * with that id; the result is empty when neither the matched nor the default selection has a
     * MODEL_AREA entry.
     */
    public Optional<SettingsForObjects> getSettingsForObject(RestObject object) {
        SelectedLayout objectLayout = matchedObjectLayouts.get(object.getId());
        SelectedLayout effectiveLayout = objectLayout != null ? objectLayout.merge(defaultObjectLayout) : defaultObjectLayout;
        if (effectiveLayout.hasLayout(CustomLayoutableSource.MODEL_AREA)) {
            long layoutId = effectiveLayout.getLayoutId(CustomLayoutableSource.MODEL_AREA);
            return layout.getModelAreaSettingsDto().getSettingsForObjectsByLayoutId(layoutId);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Builds the fallback selection for one layout type: for each source that has at least one
     * container, the container flagged default supplies the id. A source with containers but no
     * default one fails construction with a RuntimeException, while a source with no containers is
     * left unset. With no panels at all the selection stays empty, even for the menu, model area
     * and popup sources.
     */
    private SelectedLayout createDefaultLayout(LayoutType modelOrObject) {
        SelectedLayout defaultLayoutSelection = new SelectedLayout();
        PanelsDto panelParent = layout.getPanels();
        if (panelParent == null) {
            return defaultLayoutSelection;
        }
        for (CustomLayoutableSource type : CustomLayoutableSource.values()) {
            List<? extends CustomLayoutable> containers = new ArrayList<>(type.getContainers(layout, modelOrObject));
            if (!containers.isEmpty()) {
                CustomLayoutable defaultCustomLayout = findDefaultCustomLayout(containers);
                if (defaultCustomLayout == null) {
                    throw new RuntimeException("Could not find " +modelOrObject+ " layout that is marked as default in " + type + " panel");
                }
                defaultLayoutSelection.setLayoutId(type, defaultCustomLayout.getLayoutId());
            }
        }
        return defaultLayoutSelection;
    }

    /**
     * Walks the sources in enum order and each source's containers in list order, skips default
     * containers, and assigns the container's layout id to every id its query returns. Because
     * shouldApply refuses a source that is already set for an id, the first matching container
     * wins: if two left-panel containers both match object 42, only the earlier one's id is kept.
     */
    private Map<Long, SelectedLayout> executeLayoutQueries(CachedStore store, LayoutType modelOrObjectQuery) {
        Map<Long, SelectedLayout> layouts = new HashMap<>();
        PanelsDto panelParent = layout.getPanels();
        if (panelParent == null) {
            return Collections.emptyMap();
        }
        for (CustomLayoutableSource type : CustomLayoutableSource.values()) {
            List<? extends CustomLayoutable> containers = new ArrayList<>(type.getContainers(layout, modelOrObjectQuery));
            for (CustomLayoutable container : containers) {
                if (!container.isDefaultLayout()) {
                    List<Long> modelOrObjectIDs = loadModelOrObjectIDsFromQuery(
                            container.getSerializedQuery(), store, modelOrObjectQuery);
                    for (long modelOrObjectID : modelOrObjectIDs) {
                        if (shouldApply(layouts, type, modelOrObjectID)) {
                            // The selection for an id is created only when a query matches it, so
                            // an unmatched id has no entry and falls back entirely to the default.
                            SelectedLayout selectedLayout = layouts.computeIfAbsent(modelOrObjectID, key -> new SelectedLayout());
                            selectedLayout.setLayoutId(type, container.getLayoutId());
                        }
                    }
                }
            }
        }
        return layouts;
    }

    private static boolean shouldApply(Map<Long, SelectedLayout> layouts, CustomLayoutableSource type, long modelOrObjectID) {
        SelectedLayout possibleExistingLayout = layouts.get(modelOrObjectID);
        if (possibleExistingLayout == null) {
            return true; // It does not exist so apply
        } else {
            return !possibleExistingLayout.hasLayout(type);
        }
    }

    /**
     * findAny gives no guarantee about which element it returns, so with several containers
     * flagged default, which one is used is not fixed.
     */
    private static CustomLayoutable findDefaultCustomLayout(List<? extends CustomLayoutable> customLayoutables) {
        return customLayoutables.stream().filter(CustomLayoutable::isDefaultLayout).findAny().orElse(null);
    }

    private static long getDefaultFilterId(List<? extends CustomLayoutable> filterables) {
        CustomLayoutable defaultContainer = filterables.stream()
                .filter(filterable -> filterable.isDefaultLayout())
                .findAny()
                .orElse(null);
        if (defaultContainer == null) {
            return 0;
        }
        return defaultContainer.getLayoutId();
    }

    /**
     * Turns a container's XML query into ids of the kind given by LayoutType. When the layout
     * content is set to locked revisions, a model query is narrowed to locked model revisions and
     * a symbol query to locked revisions in locked models, optionally including initial revisions.
     * The optimized executor is tried first. A null from it means it could not handle the query,
     * so the type is recorded for logging and the full query runs, taking symbol ids for objects
     * and model ids for models. Any failure is rethrown unchecked, which aborts assignLayouts.
     */
    private List<Long> loadModelOrObjectIDsFromQuery(String query, CachedStore store, LayoutType layoutType) {
        if (query != null) {
                try {
                    MTQuery<?> mtQuery = store.createQueryFromXML(query);
                    if (layout.getContentDto().isWithLockedRevisions()) {
                        boolean includeInitialRevisions = layout.getContentDto().isIncludeInitialModelRevisions();
                        if (mtQuery.getResultTypes().contains(MTModel.class)) {
                            mtQuery = mtQuery.models().withLockedRevisions(includeInitialRevisions);
                        } else if (mtQuery.getResultTypes().contains(MTSymbol.class)) {
                            mtQuery = mtQuery.symbols().withLockedRevisions(includeInitialRevisions).inLockedModels(true);
                        }
                    }
                    List<Long> ids = optimizedQueryExecutor.execute(mtQuery);
                    if (ids != null) {
                       return ids;
                    } else {
                        failedToOptimize.add(layoutType);
                        MTQueryResult content = mtQuery.execute();
                        if (layoutType == LayoutType.OBJECT) {
                            ids = content.getIDs(MTCompleteSymbol.class);
                        } else {
                            ids = content.getIDs(MTCompleteModel.class);
                        }
                    }
                    return ids;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
        }
        // Reached only when the container has no serialized query.
        return null;
    }

    /**
     * Maps each layout source to its chosen layout id; a missing key means no choice for that
     * source.
     */
    private static class SelectedLayout {
        private final Map<CustomLayoutableSource, Long> layoutIds = new HashMap<>();

        public SelectedLayout() {
        }

        public SelectedLayout(SelectedLayout source) {
            this.layoutIds.putAll(source.layoutIds);
        }

        /**
         * Callers check hasLayout first; asking for an absent source throws rather than returning
         * a sentinel id.
         */
        public long getLayoutId(CustomLayoutableSource type) {
            if (!layoutIds.containsKey(type)) {
                throw new IllegalArgumentException("This SelectedLayout does not have a layout for " + type);
            }
            return layoutIds.get(type);
        }

        public void setLayoutId(CustomLayoutableSource type, long layoutId) {
            this.layoutIds.put(type, layoutId);
        }

        public boolean hasLayout(CustomLayoutableSource type) {
            return this.layoutIds.containsKey(type);
        }

        /**
         * Emits one number field for each source that is set, named by the lower-cased enum name
         * (e.g. left, popup), in enum order. MODEL_AREA is left out; its id is read through
         * getSettingsForObject instead.
         */
        public void write(JsonGenerator generator) throws IOException {
            for (CustomLayoutableSource type : CustomLayoutableSource.values()) {
                if (hasLayout(type) && !type.equals(CustomLayoutableSource.MODEL_AREA)) {
                    generator.writeNumberField(type.name().toLowerCase(), getLayoutId(type));
                }
            }
        }

        /**
         * Returns a new selection in which this selection's ids take precedence and the other's
         * ids fill only the missing sources; neither input is modified.
         */
        public SelectedLayout merge(SelectedLayout other) {
            SelectedLayout merged = new SelectedLayout(this);
            for (CustomLayoutableSource type : CustomLayoutableSource.values()) {
                if (!merged.hasLayout(type) && other.hasLayout(type)) {
                    merged.setLayoutId(type, other.getLayoutId(type));
                }
            }
            return merged;
        }

        @Override
        public String toString() {
            return "SelectedLayout{" +
                    "layoutIds=" + layoutIds +
                    '}';
        }
    }

    /**
     * Declaration order sets both the query precedence in executeLayoutQueries and the field order
     * in write.
     */
    private enum CustomLayoutableSource {
        LEFT,
        RIGHT,
        BOTTOM,
        MENU,
        MODEL_AREA,
        POPUP;

        /**
         * MENU applies only to models, and MODEL_AREA and POPUP only to objects; every other
         * combination returns an empty list, so callers skip it. LEFT, RIGHT and BOTTOM read the
         * matching panel's model or object containers, giving an empty list when the panels or
         * that panel are absent. A null menu, model-area or popup list is also mapped to an empty
         * list.
         */
        public List<? extends CustomLayoutable> getContainers(Layout layout, LayoutType type) {
            if (this == MENU) {
                if (type == LayoutType.MODEL) {
                    List<? extends CustomLayoutable> menuContainer = layout.getMenus();
                    return menuContainer != null ? menuContainer : Collections.emptyList();
                } else {
                    return Collections.emptyList();
                }
            }
            if (this == MODEL_AREA) {
                if (type == LayoutType.OBJECT) {
                    List<? extends CustomLayoutable> settingsForObjects = layout.getModelAreaSettingsDto().getSettingsForObjects();
                    return settingsForObjects != null ? settingsForObjects : Collections.emptyList();
                } else {
                    return Collections.emptyList();
                }
            }
            if (this == POPUP) {
                if (type == LayoutType.OBJECT) {

                    List<? extends CustomLayoutable> modelAreaPopupLayouts = layout.getModelAreaSettingsDto().getPopupSettings();
                    return modelAreaPopupLayouts != null ? modelAreaPopupLayouts : Collections.emptyList();
                } else {
                    return Collections.emptyList();
                }
            }
            PanelsDto panelsParent = layout.getPanels();
            if (panelsParent == null) {
                return Collections.emptyList();
            }
            switch (this) {
                case LEFT: {
                    PanelDto panel = panelsParent.getLeftPanel();
                    if (panel == null) {
                        return Collections.emptyList();
                    }
                    return type == LayoutType.MODEL ? panel.getModelContainers() : panel.getObjectContainers();
                }
                case RIGHT: {
                    PanelDto panel = panelsParent.getRightPanel();
                    if (panel == null) {
                        return Collections.emptyList();
                    }
                    return type == LayoutType.MODEL ? panel.getModelContainers() : panel.getObjectContainers();
                }
                case BOTTOM: {
                    PanelDto panel = panelsParent.getBottomPanel();
                    if (panel == null) {
                        return Collections.emptyList();
                    }
                    return type == LayoutType.MODEL ? panel.getModelContainers() : panel.getObjectContainers();
                }
                // Unreachable for the current constants, since the earlier returns and the three
                // cases above cover all six.
                default:
                    throw new IllegalStateException("Not yet implemented: " + this);
            }
        }
    }
}
