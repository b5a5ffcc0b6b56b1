/*
 * Fans out publication lifecycle events to every registered PublishActions listener. Each event
 * method hands a call to forEach, which invokes the listeners in registration order. forEach logs
 * and skips any listener that throws an Exception, so one failing listener stops neither the rest
 * nor the publication.
 */
package se.pelrabex.pages.helpers;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.publish.PublishActions;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.uploadservice.UploadProfile;

public class PublishActionsHelper {

    private static final Logger LOG = Logger.getLogger(PublishActionsHelper.class.getName());
    /**
     * Copy-on-write, so listeners can be added or removed while an event is being delivered;
     * forEach walks a snapshot of the list.
     */
    private final List<PublishActions> actions = new CopyOnWriteArrayList<>();

    public void addActions(PublishActions actions) {
        if (actions != null) {
            this.actions.add(actions);
        }
    }

    public void removeActions(PublishActions actions) {
        if (actions != null) {
            this.actions.remove(actions);
        }
    }

    public void beforeWriteSteps(Path target) {
        if (actions.isEmpty()) {
            return;
        }
        forEach((actions) -> {
            actions.beforeWriteSteps(target.toFile());
        });
    }

    public void afterWriteModel(RestModel model) {
        // Returning early when there are no listeners avoids wrapping the model and fetching its
        // vertices; otherwise the wrapped model and its vertices are built once and shared by all
        // listeners.
        if (actions.isEmpty()) {
            return;
        }
        MTCompleteModel completeModel = model.wrap();
        Collection<MTCompleteVertex> vertices
                = completeModel.getVertices();

        forEach((actions) -> {
            actions.afterWriteModel(completeModel, vertices);
        });
    }

    public void beforeUpload(UploadProfile uploadProfile, Path target) {
        forEach((actions) -> {
            actions.beforeUpload(uploadProfile, target.toFile());
        });
    }

    public void uploadFinished(boolean notifySubscribers) {
        forEach((actions) -> {
            actions.uploadFinished(notifySubscribers);
        });
    }

    private void forEach(ConsumerWithException<PublishActions> consumer) {
        for (PublishActions actions : this.actions) {
            try {
                consumer.accept(actions);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Failed to call PublishActions in Pages publication", ex);
            }
        }
    }

    /**
     * Lets the lambdas call listener methods that declare checked exceptions.
     */
    private static interface ConsumerWithException<T> {

        void accept(T value) throws Exception;
    }

}
