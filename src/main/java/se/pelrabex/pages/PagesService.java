package se.pelrabex.pages;

import java.io.IOException;
import java.util.Map;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * The publish service of Pages profiles: the class the host calls to publish and edit them.
 */
public class PagesService implements PublishService {

    public static final String PROFILE_TYPE = "se.pelrabex.pages";

    @Override
    public String getProfileType() {
        return PROFILE_TYPE;
    }

    @Override
    public boolean isCompatible(PublishProfile profile) {
        return PROFILE_TYPE.equals(profile.getType());
    }

    // TODO(step 2): publish with a CachedStore and a Publisher per call.
    @Override
    public void publish(PublishProfile profile, UploadProfile uploadProfile, ProgressCallback progress,
                        Map<String, Object> properties, boolean notifySubscribers, Map<String, Object> session) throws IOException {
        throw new UnsupportedOperationException("publish comes with step 2");
    }
}
