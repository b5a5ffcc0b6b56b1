// Stands in for the host program: the repository server.
package se.pelrabex.extensions.store;

import se.pelrabex.mt.server.ServerVersion;

public interface MTServer {

    String getName();

    ServerVersion getVersion();
}
