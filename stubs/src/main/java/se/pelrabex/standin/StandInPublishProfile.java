// Stands in for the host program: a publish profile held in memory.
package se.pelrabex.standin;

import se.pelrabex.extensions.publish.MutablePublishProfile;

public class StandInPublishProfile implements MutablePublishProfile {

    private final long id;
    private final String type;
    private String title;
    private String description = "";
    private byte[] profileData;

    public StandInPublishProfile(long id, String type, String title, byte[] data) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.profileData = data;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public byte[] getProfileData() {
        return profileData;
    }

    @Override
    public void setProfileData(byte[] data) {
        this.profileData = data;
    }
}
