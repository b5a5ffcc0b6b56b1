// Stands in for the host program: finds the repository's publish profiles.
package se.pelrabex.extensions.publish;

import java.util.Collection;

public interface PublishProfileLocatorService {

    Collection<PublishProfile> findProfiles();
}
