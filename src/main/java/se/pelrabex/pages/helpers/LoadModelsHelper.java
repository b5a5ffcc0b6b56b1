/*
 * Works out which model IDs a layout needs and repairs the layout's links to models and objects
 * against the current store. getModelIds starts from the layout's saved query or, without one, the
 * whole current workspace. It then adds linked models outside that set, updates the start model
 * and menu item web IDs, and drops menu items whose model or object cannot be found. A model UUID
 * resolves either through locked revisions with a fallback to the latest version, or straight to
 * the latest version, depending on the content settings. A model ID of 0 means no model was found.
 */
package se.pelrabex.pages.helpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.pages.dto.layout.ContentDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.dto.layout.MenuDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.ModelMenuItemSettingsDto;
import se.pelrabex.pages.dto.layout.menuitemsettings.ObjectMenuItemSettingsDto;

public class LoadModelsHelper {
    private static final Logger LOG = Logger.getLogger(LoadModelsHelper.class.getName());
    
    /**
     * This mutates the layout as a side effect of the missing-model search, so afterwards callers
     * see pruned menus and updated web IDs.
     */
    public static Set<Long> getModelIds(Layout layout, CachedStore store) {
        Set<Long> modelIDs = new HashSet<>();

        //get all objects based on saved query
        if (layout.getContentDto().getSerializedQuery()!=null) {
            try{
                MTQuery query = store.createQueryFromXML(layout.getContentDto().getSerializedQuery());
                MTQueryResult result = query.execute();
                modelIDs.addAll(result.getIDs(MTCompleteModel.class));
            } catch (Exception e){
                // Any failure building or running the saved query is rethrown unchecked, which
                // aborts the whole lookup.
                throw new RuntimeException(e);
            }
        }
        //get all models in current workspace
        else{
            modelIDs.addAll(store.findAllModelIDsInCurrentWorkspace());
        }

        //in case we have models linked in this layout, that are not in the current model context
        Set<Long> modelIDsOutsideContext = findMissingModelIDsAndUpdateLayout(modelIDs, layout, store);
        
        modelIDs.addAll(modelIDsOutsideContext);
        // If neither the query nor the layout links produced any model, the result is all
        // workspace models. For a saved query that matches nothing, this replaces the empty query
        // result.
        if (modelIDs.isEmpty()) {
            // no models in workspace?
            return new HashSet<>(store.findAllModelIDsInCurrentWorkspace());
        } else {
            return modelIDs;
        }
    }

    /**
     * Hands the layout, store and callback to a new worker, schedules it on the given executor and
     * returns it at once, without waiting for it.
     */
    public static ModelCountLoaderWorker getModelIdsAsync(Layout layout, CachedStore store, Consumer<Set<Long>> callback, ExecutorService executor) {
        ModelCountLoaderWorker modelCountLoaderWorker = new ModelCountLoaderWorker(layout, store, callback);
        executor.execute(modelCountLoaderWorker);
        return modelCountLoaderWorker;

    }

    /**
     * Collects the UUIDs of the start model and of the models behind every model and object menu
     * item, searched recursively, and resolves them in one query. Unlike getModelIds, this reads
     * the layout without changing it.
     */
    public static Set<Long> findExtraModelIDsInCurrentRevision(Layout layout, CachedStore store) {
        Set<String> modelUUIDs = new HashSet<>();
        String startModelUUID = store.findModelUUIDByIDInTimeAndSpace(layout.getStartModelId());
        if(startModelUUID != null){
            modelUUIDs.add(startModelUUID);
        }
        modelUUIDs.addAll(layout.getAllMenuItemSettingsRecursively(ModelMenuItemSettingsDto.class).map(ModelMenuItemSettingsDto::getModelUuid).collect(Collectors.toSet()));
        modelUUIDs.addAll(layout.getAllMenuItemSettingsRecursively(ObjectMenuItemSettingsDto.class).map(ObjectMenuItemSettingsDto::getOwningModelUUID).collect(Collectors.toSet()));
        MTQueryResult result = store.createQuery().models().selectByUUID(new ArrayList<>(modelUUIDs)).execute();
        return new HashSet<>(result.getIDs(MTCompleteModel.class));
    }

    /**
     * Modifies the given modelIDs and layout, in case there are models linked that are not found in the model context.
     * @return the newly found modelIDs
     */
    private static Set<Long> findMissingModelIDsAndUpdateLayout(Set<Long> modelIDs, Layout layout, CachedStore store) {
        Set<Long> foundModelIDs = new HashSet<>();
        ContentDto content = layout.getContentDto();
        long startModelIDFromLayout = layout.getStartModelId();

        // A start model ID of 0 means none is set. An ID already in the set needs no lookup.
        if(startModelIDFromLayout != 0 &&  !modelIDs.contains(startModelIDFromLayout)){
            long startModelID = findModelNotInContext(store, content, layout.getStartModelId(), layout.getStartModelWebId());
            if (startModelID == 0){
                LOG.warning("No start model found with id "+startModelIDFromLayout);
            }
            else{
                // The layout's start model is repointed to the resolved ID and to that model's web
                // ID as reported by the store.
                String startModelWebIDinCurrentRevision = store.findWebId(startModelID);
                layout.setStartModelWebId(startModelWebIDinCurrentRevision);
                layout.setStartModelId(startModelID);
                foundModelIDs.add(startModelID);
            }
        }
        for (MenuDto menu : layout.getMenus()) {
            // The predicate returns false on each path that logs a removal and true otherwise.
            // Items with other settings types are kept untouched. Each item's model is looked up
            // even when it is already in modelIDs, so foundModelIDs may overlap that set.
            menu.removeInvalidItems(menuItem -> {
                Object settings = menuItem.getSettings();
                if(settings instanceof ModelMenuItemSettingsDto){
                    ModelMenuItemSettingsDto modelSettings = (ModelMenuItemSettingsDto) settings;
                    long modelID = findModelNotInContext(store, content, modelSettings.getModelUuid());
                    if(modelID == 0){
                        LOG.warning("Removing missing model menu item: "+menuItem);
                        return false;
                    }
                    String modelWebIDinCurrentRevision = store.findWebId(modelID);
                    modelSettings.setModelWebId(modelWebIDinCurrentRevision);
                    foundModelIDs.add(modelID);
                }
                else if (settings instanceof ObjectMenuItemSettingsDto){
                    ObjectMenuItemSettingsDto objectSettings = (ObjectMenuItemSettingsDto) settings;
                    String owningModelUUID = objectSettings.getOwningModelUUID();
                    // When no owning model UUID is stored, the owning model web ID is used as the
                    // lookup key instead.
                    if(owningModelUUID == null){
                        owningModelUUID = objectSettings.getOwningModelWebId();
                    }
                    long modelID = findModelNotInContext(store, content, owningModelUUID);
                    if (modelID == 0) {
                        LOG.warning("Removing missing object menu item, model not found: " + menuItem);
                        return false;
                    }
                    // The object must exist in the resolved model. Its ID is only checked, never
                    // stored.
                    long objectID = store.findObjectID(objectSettings.getObjectUuid(), modelID);
                    if (objectID == 0) {
                        LOG.warning("Removing missing object menu item, object not found in model: " + menuItem);
                        return false;
                    }

                    foundModelIDs.add(modelID);
                }
                return true;
            });
        }

        LOG.info("Found the following extra model IDs " + foundModelIDs);

        return foundModelIDs;
    }

    /**
     * The stored numeric ID is first turned into a UUID. An ID the store does not know yields 0
     * before any revision search.
     */
    private static long findModelNotInContext(CachedStore store, ContentDto content, long modelID, String webId) {
        String startModelUUID = store.findModelUUIDByIDInTimeAndSpace(modelID);
        if(startModelUUID == null){
            return 0;
        }
        return findModelNotInContext(store, content, startModelUUID);
    }

    private static long findModelNotInContext(CachedStore store, ContentDto content, String modelUUID) {
        if(modelUUID == null){
            return 0; //no idea, what the correct model should be
        }
        // Example: with locked revisions on, a UUID that has no locked revision but exists as a
        // later model resolves to its latest version. Without locked revisions, the latest version
        // is used directly.
        if (content.isWithLockedRevisions()){
            long modelID = findModelByUUIDLockedRevision(store, modelUUID, content.isIncludeInitialModelRevisions());
            if(modelID != 0){
                return modelID;
            }
            //as the model was not found with any locked revision, try to find the latest
            modelID = findModelByUUIDLatestVersion(store, modelUUID);
            if(modelID != 0){
                return modelID;
            }
            //model not found with any version
            return 0;

        }
        else{
            return findModelByUUIDLatestVersion(store, modelUUID);
        }
    }

    private static long findModelByUUIDLatestVersion(CachedStore store, String modelUUID) {
        MTQueryResult result = store.createQuery().models().selectByUUID(List.of(modelUUID)).execute();
        List<Long> modelIDs = result.getIDs(MTCompleteModel.class);
        // If the query matches several models, the first ID in the result is taken.
        return modelIDs.isEmpty() ? 0 : modelIDs.get(0);
    }

    private static long findModelByUUIDLockedRevision(CachedStore store, String modelUUID, boolean includeInitial) {
        // includeInitial is passed on to the query's locked-revision filter and decides whether
        // initial model revisions count.
        MTQueryResult result = store.createQuery().models().withLockedRevisions(includeInitial).selectByUUID(List.of(modelUUID)).execute();
        List<Long> modelIDs = result.getIDs(MTCompleteModel.class);
        return modelIDs.isEmpty() ? 0 : modelIDs.get(0);
    }

}
