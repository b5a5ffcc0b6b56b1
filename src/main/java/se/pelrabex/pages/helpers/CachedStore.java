package se.pelrabex.pages.helpers;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.PublishListProvider.PublishedList;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.mt.server.ServerVersion;

/**
 * The idea of this class is to avoid unnecessary requests to the MTStore and
 * having to deal with the threads.
 *
 */
public class CachedStore {

    private static final Logger LOG = Logger.getLogger(CachedStore.class.getName());

    private final MTStore store;
    private final PublishListProvider publishListProvider;

    /**
     * Each of these fields is filled on first request and then kept for the life of the instance.
     * Nothing resets them, so later changes in the store are not seen.
     */
    private List<MTLanguage> allLanguagesInRepo = null;
    private List<Long> allModelIDsInRepository = null;
    private List<Long> allObjectIDsInRepository = null;
    private MTLanguage currentLanguage = null;
    private List<MTVariable> documentRootVariables = null;
    private List<MTList> allCustomRelations = null;
    private List<MTAttributeType> attributeTypes = null;
    private List<MTLayerType> layerTypes = null;
    private List<MTList> allStaticLists = null;
    /**
     * Keyed by the filter set from LockedRevisions.toSet. A missing key means that combination has
     * not been fetched yet.
     */
    private Map<Set<LockedRevisions>, List<PublishedList>> allPublishLists = new HashMap<>();
    private MenuProviderFacade menuProvider = null;
    private final Collection<MenuProvider> menuProviders;

    /**
     * Maps an ID to its latest locked ID, or to -1 when none was found. There is one map per
     * includeInitialRevision value because the two give different answers for the same ID.
     */
    private Map<Long, Long> lockedVersionsOfObjects = new HashMap<>();
    private Map<Long, Long> lockedVersionsOfObjectsIncludeInitial = new HashMap<>();
    private Map<Long, Long> lockedVersionsOfModels = new HashMap<>();
    private Map<Long, Long> lockedVersionsOfModelsIncludeInitial = new HashMap<>();

    /**
     * Only used from synchronized methods, so one start and stop pair cannot interleave with
     * another.
     */
    private long timerStarted;
    private long usage = 0;

    public CachedStore(MTStore store, PublishListProvider publishListProvider,
            Collection<MenuProvider> menuProviders) {
        this.store = store;
        this.publishListProvider = publishListProvider;
        this.menuProviders = menuProviders;
    }

    public synchronized List<MTLanguage> getAllMTLanguagesInRepository() {
        if (allLanguagesInRepo == null) {
            startTimer();
            // List.copyOf keeps an unmodifiable snapshot that can be handed out as is. It throws
            // NullPointerException if the store returns null or a list holding null elements.
            allLanguagesInRepo = List.copyOf(store.getCurrentLanguages());
            stopTimer();
        }
        return allLanguagesInRepo;
    }

    public synchronized MTLanguage getCurrentMTLanguage() {
        if (currentLanguage == null) {
            startTimer();
            currentLanguage = store.getCurrentLanguage();
            stopTimer();
        }
        return currentLanguage;
    }

    public synchronized List<MTVariable> findDocumentRootVariables() {
        if (documentRootVariables == null) {
            startTimer();
            documentRootVariables = List.copyOf(store
                    .getCurrentRepository().findVariables("mtDocumentRoot"));
            stopTimer();
        }
        return documentRootVariables;
    }

    public synchronized List<MTList> findAllCustomRelations() {
        if (allCustomRelations == null) {
            startTimer();
            allCustomRelations = List.copyOf(
                    store.getCurrentRepository().findRelativeLists());
            stopTimer();
        }
        return allCustomRelations;
    }

    public synchronized List<MTList> findAllStaticLists() {
        if (allStaticLists == null) {
            allStaticLists = List.copyOf(store.getCurrentRepository().findStaticLists());
        }
        return allStaticLists;
    }

    public synchronized List<PublishedList> findAllPublishLists() {
        // The key here is the empty set, the same entry findAllPublishedLists(false, ...) uses, so
        // both methods share one fetch.
        if (!allPublishLists.containsKey(LockedRevisions.toSet(false, false))) {
            startTimer();
            List<PublishedList> lists = publishListProvider.findLists(false, false);
            allPublishLists.put(LockedRevisions.toSet(false, false), lists);
            stopTimer();
            // Unlike findAllPublishedLists, this hands out the cached list itself rather than a
            // copy.
            return lists;
        }

        return allPublishLists.get(LockedRevisions.toSet(false, false));
    }

    /**
     * includeInitialRevisions only matters when withLockedRevisions is true. (false, true) and
     * (false, false) map to the same empty-set key and return the same lists.
     */
    public synchronized List<PublishedList> findAllPublishedLists(boolean withLockedRevisions, boolean includeInitialRevisions) {
        final Set<LockedRevisions> type = LockedRevisions.toSet(withLockedRevisions, includeInitialRevisions);

        List<PublishedList> lists = allPublishLists.get(type);

        if (lists == null) {
            startTimer();
            lists = publishListProvider.findLists(withLockedRevisions, includeInitialRevisions);
            allPublishLists.put(type, lists);
            stopTimer();
        }

        // Callers get an unmodifiable copy, so they cannot change the cached entry.
        return List.copyOf(lists);
    }

    public synchronized List<MTAttributeType> findAttributeTypes() {
        if (attributeTypes == null) {
            startTimer();
            attributeTypes = List.copyOf(store.getCurrentRepository().findAttributeTypes());
            stopTimer();
        }
        return attributeTypes;
    }

    public synchronized List<MTLayerType> findLayerTypes() {
        if (layerTypes == null) {
            startTimer();
            layerTypes = List.copyOf(store.getCurrentRepository().findLayerTypes());
            stopTimer();
        }
        return layerTypes;
    }

    public synchronized MenuProviderFacade getMenuProvider() {
        if (menuProvider == null) {
            // The callback passed to the facade does nothing.
            menuProvider = MenuProviderFacade.newInstance(menuProviders, () -> {
            });
        }
        return menuProvider;
    }

    /**
     * Any parse or query failure is rethrown wrapped in a RuntimeException.
     */
    public synchronized MTQuery createQueryFromXML(String xmlString) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // no DTDs, so no external entities can be resolved
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Entity references are kept as nodes rather than replaced by their text.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xmlString)));
            Element element = doc.getDocumentElement();
            return store.getCurrentWorkspace().createQuery(element);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public synchronized MTModelQuery createSingleModelQuery(long modelID) {
        MTModelQuery query = store.getCurrentWorkspace().createQuery().models();

        query = query.select(new ArrayList<>(Collections.singletonList(modelID)));

        return query;
    }

    // --- non cached methods, just for convenience in the page classes ---
    public synchronized String getServerName() {
        return this.store.getServer().getName();
    }

    public synchronized String getWorkspaceTitle() {
        return this.store.getCurrentWorkspace().getTitle();
    }

    public synchronized String getRepositoryTitle() {
        return this.store.getCurrentRepository().getTitle();
    }

    public synchronized MTCachedList createCachedList(MTList list, boolean withLockedRevisions, boolean includeInitialVersions) {
        return this.store.getCurrentRepository().createCachedList(list, withLockedRevisions, includeInitialVersions);
    }

    public synchronized MutablePublishProfile createPublishProfile(String type) {
        return this.store.getCurrentRepository().createPublishProfile(type);
    }

    public synchronized MTQuery createQuery() {
        return this.store.getCurrentWorkspace().createQuery();
    }

    public synchronized boolean isServerVersionAtLeast(int major, int minor, int update) {
        ServerVersion serverVersion = this.store.getServer().getVersion();
        ServerVersion minServerVersion = new ServerVersion(major, minor, update);
        // A server that reports no version counts as older than any minimum.
        return serverVersion != null && serverVersion.compareTo(minServerVersion) >= 0;
    }

    // ---- try to remove the use of these methods ----
    /**
     * May not be used for caching purposes! This method may not be used in the
     * long run as it works directly with the repository and thus is hard to
     * cache.
     *
     * @return the MTRepository
     */
    @Deprecated
    public synchronized MTRepository getRawRepository() {
        return this.store.getCurrentRepository();
    }

    /**
     * May not be used for caching purposes! This method may not be used in the
     * long run as it works directly with the repository and thus is hard to
     * cache.
     *
     * @return a list of all model ids in the MTWorkspace
     */
    @Deprecated
    public synchronized List<Long> findAllModelIDsInCurrentWorkspace() {
        // This result is cached even so; each call returns a new unmodifiable copy of the first
        // result.
        if (allModelIDsInRepository == null) {
            startTimer();
            allModelIDsInRepository = List.copyOf(store.getCurrentWorkspace().findModelIDs());
            stopTimer();
        }
        return List.copyOf(allModelIDsInRepository);
    }

    /**
     * May not be used for caching purposes! This method may not be used in the
     * long run as it works directly with the repository and thus is hard to
     * cache.
     *
     * @return a list of all object ids in the MTWorkspace
     */
    @Deprecated
    public synchronized List<Long> findAllObjectIDsInCurrentWorkspace() {
        if (allObjectIDsInRepository == null) {
            startTimer();
            allObjectIDsInRepository = List.copyOf(store.getCurrentWorkspace().findSymbolIDs());
            stopTimer();
        }
        return List.copyOf(allObjectIDsInRepository);
    }

    // ---- look IDs up by UUID ----
    // SQL statement used to find the locked revisions for a list of model/symbol ids.
    private final String SQL_LATEST_REVISION_LOCK
            = "SELECT x.:id_column, maxLockedRevX.:id_column FROM :from x "
            + "LEFT JOIN    "
            + "(SELECT x.:id_column, x.uuid, maxRevX.rev     "
            + "FROM :from x LEFT JOIN (SELECT uuid, MAX(rev) rev "
            + "               FROM :from "
            + "               WHERE :from.rev_locked = 1 "
            + "               GROUP BY uuid) maxRevX ON x.uuid = maxRevX.uuid AND x.rev = maxRevX.rev     "
            + "WHERE x.rev_locked = 1 AND maxRevX.rev IS NOT NULL) as maxLockedRevX ON x.uuid = maxLockedRevX.uuid "
            + "WHERE  x.:id_column IN ( :IDs ) ";

    /**
     * Finds the locked version of the IDs passed into the method.
     *
     * @param IDs the IDs to find the locked revisions of
     * @param includeInitialModelRevisions should include initial revisions or
     * not; this means that if a model has never been locked then the resulting
     * map will have a mapping from the model ID to itself
     * @param isModel wheter the IDs are IDs of models or symbols
     * @return a mapping from the IDs passed to the locked IDs or the same ID
     * depending on wheter any locked version exists for the model ID
     */
    private Map<Long, Long> findLatestRevisionLock(Collection<Long> IDs,
            boolean includeInitialModelRevisions, boolean isModel) {
        // Models are looked up by model_id in the model table, symbols by id in the symbol table.
        String id_column = isModel ? "model_id" : "id";
        String fromTable = isModel ? "model" : "symbol";

        // Placeholders are filled by plain text replacement, with IDs joined as numbers, e.g. [3,
        // 8] becomes "3,8". For each requested ID a row holds that ID and the ID of the row with
        // the same uuid at its highest locked rev. The second column is null when the uuid has no
        // locked rev.
        List<List> queryResult = this.store.runUnsafeSQL(
                SQL_LATEST_REVISION_LOCK
                        .replace(":id_column", id_column)
                        .replace(":from", fromTable)
                        .replace(":IDs", IDs.stream()
                                .map(String::valueOf)
                                .collect(Collectors.joining(","))));
        // initialize map assuming that IDs are the latest version
        Map<Long, Long> resultIDsMap = new HashMap<>(IDs.stream()
                .collect(Collectors.toMap(id -> id, id -> id)));

        // iterate over query result (for each model ID we have it existing as a
        // valid model ID, and also possible a locked model ID [if the object
        // exists in a locked revision])
        for (List row : queryResult.subList(1, queryResult.size())) {
            Long id = (Long) row.get(0);
            Long latestLockedID = (Long) row.get(1); // is null if the model does not exist in a locked rev
            if (latestLockedID == null) {
                // if not including initial revisions remove if latest is not in a locked revision
                if (!includeInitialModelRevisions) {
                    resultIDsMap.remove(id);
                }
                continue; // no locked rev found
            }
            // Example: ID 7 whose uuid has its latest locked rev at ID 12 maps 7 to 12. If 7 is
            // itself that rev, the row is (7, 7) and the self-mapping stays.
            if (!Objects.equals(id, latestLockedID)) {
                resultIDsMap.put(id, latestLockedID);
            }
        }

        return resultIDsMap;
    }

    /**
     * Finds the ID of the locked verison of the model. -1 if none exists.
     *
     * @param modelID the different ID of model ID to get the modelID of
     * @param includeInitialRevision whether to include initial revision
     * @return the modelID of the model with modelID as its different ID
     */
    public synchronized long findLockedVersionOfModel(long modelID, boolean includeInitialRevision) {
        // Each flag value has its own cache because the answers differ.
        Map<Long, Long> cache = includeInitialRevision ? lockedVersionsOfModelsIncludeInitial : lockedVersionsOfModels;

        Long existing = cache.get(modelID);
        if (existing != null) {
            return existing;
        }

        // With includeInitialRevision true nothing is removed from the lookup map, so every ID
        // maps at least to itself. -1 can therefore only come back when the flag is false.
        existing = findLatestRevisionLock(List.of(modelID), includeInitialRevision, true).get(modelID);

        if (existing != null) {
            cache.put(modelID, existing);
            return existing;
        }

        // Misses are cached too, so an ID is queried at most once per flag value.
        cache.put(modelID, -1L);

        return -1L;
    }

    /**
     * Finds the ID of the locked verison of the object. -1 if none exists.
     *
     * @param objectId the different ID of object ID to get the objectId of
     * @param includeInitialRevision whether to include initial revision
     * @return the objectId of the object with objectId as its different ID
     */
    public synchronized long findLockedVersionOfObject(long objectId, boolean includeInitialRevision) {
        Map<Long, Long> cache = includeInitialRevision ? lockedVersionsOfObjectsIncludeInitial : lockedVersionsOfObjects;

        Long existing = cache.get(objectId);
        if (existing != null) {
            return existing;
        }
        // Same lookup as findLockedVersionOfModel, against the symbol table.
        existing = findLatestRevisionLock(List.of(objectId), includeInitialRevision, false).get(objectId);
        if (existing != null) {
            cache.put(objectId, existing);
            return existing;
        }
        cache.put(objectId, -1L);
        return -1L;
    }

    /**
     * Finds the UUID of a model given the different ID.
     *
     * @param modelID the different ID of the model to find the UUID for
     * @return the UUID of the model - null if it does not exist
     */
    public synchronized String findModelUUIDByIDInTimeAndSpace(long modelID) {
        try {
            // The result starts with a non-data row, so a single match gives a size of 2.
            List result = this.store.runUnsafeSQL("SELECT uuid FROM model WHERE model_id=" + modelID);
            if (result.size() > 1) {
                List row = (List) result.get(1);
                return (String) row.get(0);
            }
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, null, ex);
        }

        return null;
    }

    // ---- performance measure methods ----
    public void printUsage() {
        // usage covers only the calls wrapped in startTimer and stopTimer, in milliseconds.
        LOG.info("Spent " + usage + " ms in CachedStore");
    }

    private void startTimer() {
        timerStarted = System.currentTimeMillis();
    }

    private void stopTimer() {
        long time = System.currentTimeMillis() - timerStarted;
        usage += time;
    }

    /**
     * Finds the different object ID by a different model ID and a different
     * object UUID.
     *
     * @param objectUuid the object UUID to get the object ID for
     * @param modelID the model ID where the object exists
     * @return returns the object ID of an object UUID in a model identified by
     * model ID
     */
    public synchronized long findObjectID(String objectUuid, long modelID) {
        // Returns 0 when the model is missing or has no vertex whose symbol carries this UUID.
        MTQueryResult result = createQuery().models().select(List.of(modelID)).execute();

        MTIterator<MTCompleteModel> it = result.getIterator(MTCompleteModel.class);

        if (!it.hasNext()) {
            return 0;
        }

        MTCompleteModel model = it.next();
        if (model == null) {
            return 0;
        }

        return model.getVertices().stream()
                .map(MTCompleteVertex::getSymbol)
                .filter(sym -> sym.getUUID().equals(objectUuid))
                .map(MTHistoryEnabled::getID)
                .findAny().orElse(0L);
    }

    /**
     * Finds the Web UUID of the model with modelID as the model ID.
     *
     * @param modelID the model ID of the model to get the UUID of
     * @return the web UUID of the model with the provided model ID
     */
    public String findWebId(long modelID) {
        // Not synchronized itself; createQuery takes the lock. Returns null when no model matches.
        MTQueryResult result = createQuery().models().select(List.of(modelID)).execute();

        MTIterator<MTModelHeader> it = result.getHeaderIterator(MTModelHeader.class);

        if (!it.hasNext()) {
            return null;
        }

        MTModelHeader model = it.next();
        if (model == null) {
            return null;
        }

        return model.getReferenceID();
    }

    /**
     * Sets of these constants serve as keys in allPublishLists. Set equality is by content, so
     * equal sets from separate calls hit the same entry.
     */
    private enum LockedRevisions {
        WITH_LOCKED_REVISIONS,
        INCLUDE_INITIAL_REVISIONS;

        /**
         * Example: (true, false) gives {WITH_LOCKED_REVISIONS}, (true, true) gives both constants,
         * and (false, either) gives the empty set.
         */
        public static Set<LockedRevisions> toSet(boolean withLockedRevisions, boolean includeInitialRevisions) {
            if (withLockedRevisions) {
                return includeInitialRevisions ? Set.of(WITH_LOCKED_REVISIONS, INCLUDE_INITIAL_REVISIONS)
                        : Set.of(WITH_LOCKED_REVISIONS);
            }
            return Collections.EMPTY_SET;
        }
    }
}
