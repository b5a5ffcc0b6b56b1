// Stands in for the host program: the store, its workspace, server and repository, answering from a Repository.
package se.pelrabex.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.ServerVersion;

public class StandInStore implements MTStore, MTWorkspace, MTRepository, MTServer {

    final Repository repository;
    /** The repository's publish profiles. */
    final List<MutablePublishProfile> profiles = new ArrayList<>();

    public StandInStore(Repository repository) {
        this.repository = repository;
    }

    public List<MutablePublishProfile> getProfiles() {
        return profiles;
    }

    // MTStore

    @Override
    public MTWorkspace getCurrentWorkspace() {
        return this;
    }

    @Override
    public MTRepository getCurrentRepository() {
        return this;
    }

    @Override
    public Collection<MTLanguage> getCurrentLanguages() {
        return List.copyOf(repository.languages);
    }

    @Override
    public MTLanguage getCurrentLanguage() {
        return repository.language(repository.currentLanguage);
    }

    @Override
    public MTServer getServer() {
        return this;
    }

    @Override
    public List<List> runUnsafeSQL(String sql) {
        throw new UnsupportedOperationException("SQL comes with step 2");
    }

    // MTWorkspace

    @Override
    public MTQuery<?> createQuery() {
        return new StandInQuery.Models(this);
    }

    @Override
    public MTQuery<?> createQuery(Element queryXml) {
        return StandInQuery.read(this, queryXml);
    }

    @Override
    public String getTitle() {
        return repository.title;
    }

    @Override
    public List<Long> findModelIDs() {
        return repository.models.stream().map(m -> m.id).collect(Collectors.toList());
    }

    @Override
    public Collection<Long> findSymbolIDs() {
        return repository.objects.stream().map(o -> o.id).collect(Collectors.toList());
    }

    // MTServer

    @Override
    public String getName() {
        return repository.server;
    }

    @Override
    public ServerVersion getVersion() {
        int[] v = repository.serverVersion;
        return v == null ? null : new ServerVersion(v[0], v[1], v[2]);
    }

    // MTRepository

    @Override
    public Collection<MTVariable> findVariables(String key) {
        return repository.variables.entrySet().stream().filter(e -> e.getKey().equals(key))
                .map(e -> new MTVariable() {
                    @Override
                    public String getKey() {
                        return e.getKey();
                    }

                    @Override
                    public String getValue() {
                        return e.getValue();
                    }
                }).collect(Collectors.toList());
    }

    @Override
    public Collection<MTList> findRelativeLists() {
        throw new UnsupportedOperationException("custom relations come with step 3");
    }

    @Override
    public Collection<MTList> findStaticLists() {
        throw new UnsupportedOperationException("lists come with step 3");
    }

    @Override
    public Collection<MTAttributeType> findAttributeTypes() {
        throw new UnsupportedOperationException("attribute types come with step 2");
    }

    @Override
    public Collection<MTLayerType> findLayerTypes() {
        throw new UnsupportedOperationException("layer types come with step 2");
    }

    @Override
    public MTCachedList createCachedList(MTList list, boolean withLockedRevisions, boolean includeInitialVersions) {
        throw new UnsupportedOperationException("custom relations come with step 3");
    }

    @Override
    public MutablePublishProfile createPublishProfile(String type) {
        throw new UnsupportedOperationException("report profiles come with step 3");
    }
}
