// Stands in for the host program: the store, its workspace, server and repository, answering from a Repository.
package se.pelrabex.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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

    /** The repository's image URLs with the tag, for UIImageChooser. */
    public List<String> getImages(String tag) {
        return repository.images.getOrDefault(tag, List.of());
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

    /**
     * Runs the query in a fresh in-memory H2 database whose tables model(model_id, uuid, rev, rev_locked)
     * and symbol(id, uuid, rev, rev_locked) hold the repository's model and object revisions.
     */
    @Override
    public List<List> runUnsafeSQL(String sql) {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            try (Statement create = connection.createStatement()) {
                create.execute("CREATE TABLE model(model_id BIGINT PRIMARY KEY, uuid VARCHAR(64), rev INT, rev_locked INT)");
                create.execute("CREATE TABLE symbol(id BIGINT PRIMARY KEY, uuid VARCHAR(64), rev INT, rev_locked INT)");
            }
            fill(connection, "INSERT INTO model VALUES (?, ?, ?, ?)", repository.models);
            fill(connection, "INSERT INTO symbol VALUES (?, ?, ?, ?)", repository.objects);
            try (Statement query = connection.createStatement(); ResultSet rs = query.executeQuery(sql)) {
                int columns = rs.getMetaData().getColumnCount();
                List<List> rows = new ArrayList<>();
                List<Object> names = new ArrayList<>();
                for (int c = 1; c <= columns; c++) {
                    names.add(rs.getMetaData().getColumnLabel(c));
                }
                rows.add(names);
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int c = 1; c <= columns; c++) {
                        row.add(rs.getObject(c));
                    }
                    rows.add(row);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    private static void fill(Connection connection, String insert, List<? extends Repository.Revisioned> items) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(insert)) {
            for (Repository.Revisioned item : items) {
                statement.setLong(1, item.id);
                statement.setString(2, item.uuid);
                statement.setInt(3, item.rev);
                statement.setInt(4, item.locked ? 1 : 0);
                statement.executeUpdate();
            }
        }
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
        // the workspace holds the current revisions
        return Repository.revisions(repository.models, false, false).stream().map(m -> m.id).collect(Collectors.toList());
    }

    @Override
    public Collection<Long> findSymbolIDs() {
        return Repository.revisions(repository.objects, false, false).stream().map(o -> o.id).collect(Collectors.toList());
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
        return List.copyOf(repository.customRelations);
    }

    @Override
    public Collection<MTList> findStaticLists() {
        return List.copyOf(repository.lists);
    }

    @Override
    public Collection<MTAttributeType> findAttributeTypes() {
        return List.copyOf(repository.attributeTypes);
    }

    @Override
    public Collection<MTLayerType> findLayerTypes() {
        return List.copyOf(repository.layerTypes);
    }

    @Override
    public MTCachedList createCachedList(MTList list, boolean withLockedRevisions, boolean includeInitialVersions) {
        return new StandInCachedList(repository, (Repository.ListDef) list, withLockedRevisions, includeInitialVersions);
    }

    @Override
    public MutablePublishProfile createPublishProfile(String type) {
        // a new profile, not saved in the repository
        return new StandInPublishProfile(0, type, "", new byte[0]);
    }
}
