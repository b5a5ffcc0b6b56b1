// Stands in for the host program: a publish profile that can be changed.
package se.pelrabex.extensions.publish;

public interface MutablePublishProfile extends PublishProfile {

    long getID();

    String getDescription();

    void setTitle(String title);

    void setDescription(String description);

    void setProfileData(byte[] data);
}
