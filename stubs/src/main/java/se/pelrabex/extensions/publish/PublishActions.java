// Stands in for the host program: hooks run during a publish.
package se.pelrabex.extensions.publish;

import java.io.File;
import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.uploadservice.UploadProfile;

public interface PublishActions {

    void beforeWriteSteps(File contentDir);

    void afterWriteModel(MTCompleteModel model, Collection<MTCompleteVertex> vertices);

    void beforeUpload(UploadProfile profile, File contentDir);

    void uploadFinished(boolean notifySubscribers);
}
