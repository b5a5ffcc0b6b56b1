// Stands in for the host program: a stored publish profile.
package se.pelrabex.extensions.publish;

public interface PublishProfile {

    byte[] getProfileData();

    String getTitle();

    String getType();
}
