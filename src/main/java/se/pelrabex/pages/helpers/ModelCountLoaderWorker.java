/*
 * Computes the model ids for a layout off the Swing event thread, using the given cached store,
 * and passes the resulting set to the callback from done, which SwingWorker runs on the event
 * thread.
 */
package se.pelrabex.pages.helpers;

import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.pages.dto.layout.Layout;

public class ModelCountLoaderWorker extends SwingWorker<Set<Long>, Void> {

    private final Layout layout;
    private final CachedStore store;
    private final Consumer<Set<Long>> callback;

    public ModelCountLoaderWorker(Layout layout, CachedStore store, Consumer<Set<Long>> callback) {
        this.layout = layout;
        this.store = store;
        this.callback = callback;
    }

    @Override
    protected Set<Long> doInBackground() {
        return LoadModelsHelper.getModelIds(layout, store);
    }

    @Override
    protected void done() {
        try {
            // A failure in the background call reaches done as ExecutionException; its cause is
            // rethrown as PublishException on the event thread, and the callback is then not
            // called.
            callback.accept(get());
        } catch (ExecutionException ex) {
            throw new PublishException("Failed to load model count", ex.getCause());
        } catch (InterruptedException ex) {
            // ignored
        }
    }

}
