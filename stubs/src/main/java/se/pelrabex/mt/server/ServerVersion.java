// Stands in for the host program: the version of the repository server.
package se.pelrabex.mt.server;

import java.util.Comparator;

public final class ServerVersion implements Comparable<ServerVersion> {

    private static final Comparator<ServerVersion> ORDER = Comparator.comparingInt((ServerVersion v) -> v.major)
            .thenComparingInt(v -> v.minor)
            .thenComparingInt(v -> v.update);

    private final int major;
    private final int minor;
    private final int update;

    public ServerVersion(int major, int minor, int update) {
        this.major = major;
        this.minor = minor;
        this.update = update;
    }

    @Override
    public int compareTo(ServerVersion other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerVersion other && compareTo(other) == 0;
    }

    @Override
    public int hashCode() {
        return (major * 31 + minor) * 31 + update;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + update;
    }
}
