/*
 * Builds one preview on a background thread as a SwingWorker. doInBackground removes the
 * generator's previous preview directory, creates a fresh temporary directory, stores it on the
 * generator and runs a Publisher assembled from preview strategies and the generator's providers
 * into it. done receives the result on the Swing event thread, passes it to the callback and sets
 * the generator's status. Cancellation reaches the publisher through the progress callback's abort
 * check.
 */
package se.pelrabex.pages.editor.preview;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.content.ContentService;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.editor.preview.actionproviders.PreviewLayoutLoader;
import se.pelrabex.pages.editor.preview.actionproviders.PreviewLogoImageExtractor;
import se.pelrabex.pages.editor.preview.actionproviders.PreviewMatrixPublishStrategy;
import se.pelrabex.pages.editor.preview.actionproviders.PreviewModelsPublisherStrategy;
import se.pelrabex.pages.editor.preview.actionproviders.PreviewSearchIndexGenerationStrategy;
import se.pelrabex.pages.editor.preview.actionproviders.PreviewTranslationsLoader;
import se.pelrabex.pages.editor.preview.actionproviders.PreviewWriteDocumentsStrategy;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.FileRemover;
import se.pelrabex.pages.publish.Publisher;
import se.pelrabex.pages.publish.actionproviders.StandardCustomRelationsStrategy;

public class PreviewGeneratorWorker extends SwingWorker<Path, Void>
{
    private final PreviewGenerator previewGenerator;
    private final Layout layout;
    private final Consumer<Path> previewGeneratedCallBack;
    private final CachedStore store;
    private final String selectedModelWebId;
    private final ContentService contentService;

    /**
     * Volatile so a thread other than the worker can read it; it stays -1 until doInBackground
     * starts.
     */
    private volatile long threadId = -1;

    public PreviewGeneratorWorker(PreviewGenerator previewGenerator, Layout layout,
        Consumer<Path> previewGeneratedCallBack, String selectedModelWebId, CachedStore store, ContentService contentService)
    {
        this.previewGenerator = previewGenerator;
        this.layout = layout;
        this.previewGeneratedCallBack = previewGeneratedCallBack;
        this.store = store;
        this.selectedModelWebId = selectedModelWebId;
        this.contentService = contentService;
    }

    @Override
    protected Path doInBackground() throws Exception
    {
        threadId = Thread.currentThread().getId();
        // The previous preview is removed first, so only one preview directory is kept for a
        // generator.
        FileRemover.removeDirectoryIfExists(previewGenerator.getPreviewDir());
        // Stored on the generator before publishing, so the publish call and the returned path
        // both read this new directory.
        previewGenerator.setPreviewDir(Files.createTempDirectory("pages-"));

        // try-with-resources closes the publisher whether publishing succeeds or throws.
        try (Publisher publisher = createPublisher())
        {
            publisher.publish(previewGenerator.getPreviewDir(), null, null, createProgressCallback(), false, Map.of(), true);
        }
        catch (Exception e)
        {
            // The wrapped exception reaches done as the cause of the ExecutionException thrown by
            // get().
            throw new RuntimeException(e);
        }

        return previewGenerator.getPreviewDir();
    }

    private ProgressCallback createProgressCallback()
    {
        // The callback reports an abort as soon as this worker is cancelled, letting the publisher
        // stop early even when the thread is not interrupted.
        Supplier<Boolean> isCancelledFn = this::isCancelled;
        return new NOPProgressCallback()
        {

            @Override
            public boolean isUserAborting()
            {
                return isCancelledFn.get();
            }
        };
    }

    @Override
    protected void done()
    {
        try
        {
            // get() throws CancellationException when the worker was cancelled and
            // ExecutionException when doInBackground failed; on success the callback runs before
            // the status becomes INITIALIZED.
            previewGeneratedCallBack.accept(get());
            previewGenerator.setStatus(PreviewGenerator.Status.INITIALIZED);
        }
        catch (CancellationException ex)
        {
            // After a cancel the callback is not called and the generator returns to CREATED.
            previewGenerator.setStatus(PreviewGenerator.Status.CREATED);
        }
        catch (Exception e)
        {
            // On failure the callback receives null so the caller can stop waiting, then the
            // underlying cause, unwrapped from the ExecutionException, is rethrown on the event
            // thread.
            previewGenerator.setStatus(PreviewGenerator.Status.CREATED);
            previewGeneratedCallBack.accept(null);
            throw new RuntimeException("Error occurred while generating the preview",
                e instanceof ExecutionException ? e.getCause() : e);
        }
    }

    private Publisher createPublisher()
    {
        // Combines the generator's providers with preview strategies: the copied layout, the
        // selected model id, the generator's logo and translations, and this worker's store for
        // custom relations and document writing.
        return new Publisher(previewGenerator.getAttrDataTypes(), previewGenerator.getAttrPresenter(),
            previewGenerator.getScriptProviders(), previewGenerator.getWebResourceProviders(),
            previewGenerator.getPublishServices(), null, previewGenerator.getStore(), Collections.emptyList(), null,
            new PreviewLayoutLoader(layout),
            previewGenerator.getContextCreator(), null,
            new PreviewModelsPublisherStrategy(previewGenerator.getAttrDataTypes(), previewGenerator.getAttrPresenter(),
                previewGenerator.getModelFieldProviders(),
                previewGenerator.getVertexFieldProviders(), previewGenerator.getStore(), previewGenerator.getModelImageExporter(),
                selectedModelWebId),

            new PreviewLogoImageExtractor(previewGenerator), new PreviewTranslationsLoader(previewGenerator.getTranslations()),

            new PreviewMatrixPublishStrategy(previewGenerator.getMatrixResourceProvider(), previewGenerator.getStore()),
            new PreviewSearchIndexGenerationStrategy(), new StandardCustomRelationsStrategy(store),
            new PreviewWriteDocumentsStrategy(store), contentService);
    }

    /**
     * Every method does nothing; isUserAborting and isGUI return false, and createProgressCallback
     * overrides isUserAborting to report cancellation.
     */
    private static class NOPProgressCallback implements ProgressCallback
    {

        @Override
        public void startProgress(int steps)
        {
        }

        @Override
        public void startStep(int step, String description, boolean indeterminate)
        {
        }

        @Override
        public void stepProgress(int percent)
        {
        }

        public void stepDescription(String description)
        {
        }

        @Override
        public void finished()
        {
        }

        @Override
        public boolean isUserAborting()
        {
            return false;
        }

        @Override
        public void aborted()
        {
        }

        @Override
        public void exception(Exception ex)
        {
        }

        @Override
        public void log(String msg)
        {
        }

        @Override
        public void logWarning(String msg)
        {
        }

        @Override
        public boolean isGUI()
        {
            return false;
        }

    }

}
