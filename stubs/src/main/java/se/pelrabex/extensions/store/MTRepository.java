// Stands in for the host program: the repository the store works in.
package se.pelrabex.extensions.store;

import java.util.Collection;

import se.pelrabex.extensions.publish.MutablePublishProfile;

public interface MTRepository {

    String getTitle();

    Collection<MTVariable> findVariables(String key);

    Collection<MTList> findRelativeLists();

    Collection<MTList> findStaticLists();

    Collection<MTAttributeType> findAttributeTypes();

    Collection<MTLayerType> findLayerTypes();

    MTCachedList createCachedList(MTList list, boolean withLockedRevisions, boolean includeInitialVersions);

    MutablePublishProfile createPublishProfile(String type);
}
