// Stands in for the host program: a publisher of one kind of publish profile.
package se.pelrabex.extensions.publish;

import java.io.IOException;
import java.util.Map;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;

public interface PublishService {

    String getProfileType();

    boolean isCompatible(PublishProfile profile);

    void publish(PublishProfile profile, UploadProfile uploadProfile, ProgressCallback progress,
            Map<String, Object> properties, boolean notifySubscribers, Map<String, Object> session) throws IOException;
}
