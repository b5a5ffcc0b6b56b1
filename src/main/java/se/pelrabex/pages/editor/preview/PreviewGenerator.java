/*
 * Builds an editor preview of a layout in a temporary directory by copying the layout, recording
 * what the preview was built from, and handing the copy to a PreviewGeneratorWorker run on the
 * injected executor. The status field tracks the lifecycle: setContext moves it to CREATED,
 * generatePreview to INITIALIZING, and the worker's done callback to INITIALIZED or back to
 * CREATED. updatePreview and evaluatePreviewUpdate act only in INITIALIZED. evaluatePreviewUpdate
 * compares the current layout JSON, language and translations with stored snapshots to decide
 * whether to rebuild. The worker reads providers, store, translations and logo through the getters
 * and writes previewDir back through setPreviewDir.
 */
package se.pelrabex.pages.editor.preview;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.JsonObject;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.content.ContentService;
import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.ScriptProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.publish.WebResourceProvider;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.dto.layout.Layout;
import se.pelrabex.pages.editor.preview.actionproviders.PreviewContextCreator;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.FileRemover;
import se.pelrabex.pages.publish.actionproviders.ContextCreator;

public class PreviewGenerator
{

    /**
     * Set by this class and by the worker's done callback, which moves INITIALIZING or UPDATING to
     * INITIALIZED on success and to CREATED on cancel or failure.
     */
    public enum Status
    {
        LOADING, // no context set
        CREATED, // created, no preview generated
        INITIALIZING, // generating preview at the moment
        INITIALIZED, // generated preview
        UPDATING, // updating preview at the moment
        SHUT_DOWN
    }

    /**
     * Answer of evaluatePreviewUpdate, telling the caller whether to call updatePreview.
     */
    public enum EvaluationResult
    {
        UPDATE, // should be updated
        NAVIGATE,
        DO_NOTHING
    }

    private static final Logger LOG = Logger.getLogger(PreviewGenerator.class.getName());

    /**
     * Shared by copyLayout and by the change detection, which compares layouts as serialized JSON
     * strings.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final CachedStore store;
    private final ModelImageExporter modelImageExporter;
    /**
     * The injected data types and presenters are copied into these lists, so later changes to the
     * caller's collections are not seen here; the other collections are kept by reference.
     */
    private final Collection<AttributeDataType> attrDataTypes = new ArrayList<>();
    private final Collection<AttributePresenter> attrPresenter = new ArrayList<>();
    private final Collection<ModelFieldProvider> modelFieldProviders;
    private final Collection<VertexFieldProvider> vertexFieldProviders;
    private final Collection<ScriptProvider> scriptProviders;
    private final Collection<WebResourceProvider> webResourceProviders;
    private final List<PublishService> publishServices;
    private final WebResourceProvider matrixResourceProvider;
    private final ExecutorService executor;
    private final ContentService contentService;

    private LanguageDto selectedLanguage;
    private BufferedImage logoImage;
    private JsonObject translations;
    private Path previewDir;
    private RestContext context;

    /**
     * Stays LOADING until setContext receives a non-null context.
     */
    private Status status = Status.LOADING;
    /**
     * JSON of the layout last generated or last evaluated, compared in evaluatePreviewUpdate to
     * detect layout edits.
     */
    private String lastGeneratedLayout = null;
    /**
     * Language the current preview reflects, compared with selectedLanguage to detect a language
     * switch.
     */
    private LanguageDto lastSelectedLanguage;
    private String lastSelectedModelWebId = null;
    private String lastGeneratedTranslations;

    /**
     * Only the most recent worker is kept; starting a new one cancels this one if it is still
     * running.
     */
    private PreviewGeneratorWorker lastWorker = null;
    private final ContextCreator contextCreator;

    public PreviewGenerator(CachedStore store, ModelImageExporter modelImageExporter,
        Collection<AttributeDataType> attrDataTypes,
        Collection<AttributePresenter> attrPresenter, Collection<ModelFieldProvider> modelFieldProviders,
        Collection<VertexFieldProvider> vertexFieldProviders, Collection<ScriptProvider> scriptProviders,
        Collection<WebResourceProvider> webResourceProviders, List<PublishService> publishServices,
        WebResourceProvider matrixResourceProvider, ExecutorService executor, ContentService contentService)
    {
        this.executor = executor;
        this.store = store;
        this.modelImageExporter = modelImageExporter;
        this.attrDataTypes.addAll(attrDataTypes);
        this.attrPresenter.addAll(attrPresenter);
        this.modelFieldProviders = modelFieldProviders;
        this.vertexFieldProviders = vertexFieldProviders;
        this.scriptProviders = scriptProviders;
        this.webResourceProviders = webResourceProviders;
        this.publishServices = publishServices;
        this.matrixResourceProvider = matrixResourceProvider;
        this.contentService = contentService;
        // Must stay a PreviewContextCreator because setContext casts it to pass the context on.
        this.contextCreator = new PreviewContextCreator();
    }

    public void generatePreview(Consumer<Path> previewGeneratedCallback, Layout layout, String selectedModelWebId)
    {
        // Set before the worker starts, so updatePreview and evaluatePreviewUpdate ignore calls
        // until the worker's done callback sets INITIALIZED.
        status = Status.INITIALIZING;
        lastSelectedModelWebId = selectedModelWebId;
        // we operate on a copy of the layout
        Layout copyLayout = copyLayout(layout);
        if (translations != null)
        {
            // Snapshot as a string, so evaluatePreviewUpdate can detect edits to the same
            // translations object.
            lastGeneratedTranslations = translations.toString();
        }
        try {
            // The snapshot is taken from the caller's layout, which copyLayout has already marked
            // as preview, and not from the copy whose locale is changed below.
            lastGeneratedLayout = OBJECT_MAPPER.writeValueAsString(layout);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to get json for layout.");
        }
        if (selectedLanguage != null)
        {
            // The locale goes on the copy only, so the language does not enter the layout snapshot
            // and is tracked separately.
            copyLayout.setDefaultLocale(selectedLanguage.getLocale());
        }
        startWorkingThread(copyLayout, previewGeneratedCallback, selectedModelWebId, store);
    }

    public void updatePreview(Consumer<Path> previewUpdatedCallback, Layout layout, String selectedModelWebId)
    {
        if (!status.equals(Status.INITIALIZED))
        {
            // A call before the first preview exists or while one is being built is dropped
            // without invoking the callback.
            return;
        }

        status = Status.UPDATING;
        lastSelectedModelWebId = selectedModelWebId;
        if (translations != null)
        {
            lastGeneratedTranslations = translations.toString();
        }
        // we operate on a copy of the layout
        Layout layoutCopy = copyLayout(layout);
        if (selectedLanguage != null)
        {
            layoutCopy.setDefaultLocale(selectedLanguage.getLocale());
            // Recorded here so a later language switch shows up as a difference in
            // evaluatePreviewUpdate.
            lastSelectedLanguage = selectedLanguage;
        }
        startWorkingThread(layoutCopy, previewUpdatedCallback, selectedModelWebId, store);
    }

    private void startWorkingThread(Layout layout, Consumer<Path> previewGeneratedCallBack, String selectedModelWebId,
        CachedStore store)
    {
        // cancel(false) does not interrupt the running thread; the old worker learns of it through
        // its progress callback, whose isUserAborting returns isCancelled, and its done callback
        // then sets CREATED.
        if (lastWorker != null && !lastWorker.isDone())
        {
            LOG.info("Starting a new PreviewGeneratorWorker, and the last one is still running. Shutting it down.");
            lastWorker.cancel(false);
        }
        lastWorker = new PreviewGeneratorWorker(this, layout, previewGeneratedCallBack, selectedModelWebId, store, contentService);
        executor.execute(lastWorker);
    }

    public EvaluationResult evaluatePreviewUpdate(Layout layout, String selectedModelWebId)
    {
        // No preview to update yet, or no context to build one with.
        if (status.equals(Status.INITIALIZED) == false || context == null)
        {
            return EvaluationResult.DO_NOTHING;
        }

        String layoutString = null;
        try {
            layoutString = OBJECT_MAPPER.writeValueAsString(layout);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to get json for layout.");
        }
        boolean layoutChanged = !Objects.equals(lastGeneratedLayout, layoutString);

        // Overwritten even when the answer is UPDATE, so a repeated call with the same layout no
        // longer counts as a layout change; for example an edit yields UPDATE once, and a second
        // identical call falls through to the model check.
        lastGeneratedLayout = layoutString;

        boolean translationsChanged = false;
        // With no translations set, translations never count as changed.
        if (translations != null)
        {
            translationsChanged = !Objects.equals(translations.toString(), lastGeneratedTranslations);
        }
        boolean languageChanged = !Objects.equals(lastSelectedLanguage, selectedLanguage);

        if (layoutChanged || languageChanged || translationsChanged)
        {
            return EvaluationResult.UPDATE;
        }
        else if (selectedModelWebId.equals(lastSelectedModelWebId))
        {
            return EvaluationResult.DO_NOTHING;
        }
        else
        {
            return EvaluationResult.UPDATE;
        }
    }

    public void shutdown()
    {
        if (lastWorker != null && !lastWorker.isDone())
        {
            // Unlike startWorkingThread, this cancel interrupts the worker's thread.
            lastWorker.cancel(true);
        }
        // The preview directory is deleted asynchronously on the executor, and only when a
        // finished preview exists; in other states it is left in place.
        if (status.equals(Status.INITIALIZED))
        {
            executor.execute(this::cleanPreviewDir);
        }
        status = Status.SHUT_DOWN;
    }

    private void cleanPreviewDir()
    {
        try
        {
            FileRemover.removeDirectoryIfExists(previewDir);
        }
        catch (IOException ex)
        {
            // A failed deletion is only logged, so shutdown still completes.
            LOG.log(Level.WARNING, "Failed to delete preview directory.", ex);
        }
    }

    public Status getStatus()
    {
        return status;
    }

    public Path getPreviewDir()
    {
        return previewDir;
    }

    public void setSelectedLanguage(LanguageDto selectedLanguage)
    {
        this.selectedLanguage = selectedLanguage;
        // Because && binds tighter than ||, the last language follows the selection while none is
        // recorded or while no preview is ready; in CREATED or INITIALIZED it keeps the old value
        // so evaluatePreviewUpdate sees the switch.
        if (lastSelectedLanguage == null || status != Status.INITIALIZED && status != Status.CREATED)
        {
            lastSelectedLanguage = selectedLanguage;
        }
    }

    public void setLogoImage(BufferedImage logoImage)
    {
        this.logoImage = logoImage;
    }

    public void setTranslations(JsonObject translations)
    {
        this.translations = translations;
    }

    private Layout copyLayout(Layout layout)
    {
        // Mutates the caller's layout before serializing, so the copy and the caller's object both
        // carry the preview flag.
        layout.setPreview(true);
        // deep copy of the layout object through a JSON round trip
        try
        {
            String output = OBJECT_MAPPER.writeValueAsString(layout);
            return OBJECT_MAPPER.readValue(output, Layout.class);
        }
        catch (JsonProcessingException e)
        {
            throw new RuntimeException("Failed to make a copy of layout to generate the preview.", e);
        }
    }

    public void setLastGeneratedLayout(String lastGeneratedLayout)
    {
        this.lastGeneratedLayout = lastGeneratedLayout;
    }

    public void setPreviewDir(Path previewDir)
    {
        this.previewDir = previewDir;
    }

    public CachedStore getStore()
    {
        return store;
    }

    public Collection<AttributePresenter> getAttrPresenter()
    {
        return attrPresenter;
    }

    public Collection<AttributeDataType> getAttrDataTypes()
    {
        return attrDataTypes;
    }

    public Collection<ModelFieldProvider> getModelFieldProviders()
    {
        return modelFieldProviders;
    }

    public Collection<VertexFieldProvider> getVertexFieldProviders()
    {
        return vertexFieldProviders;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    public ModelImageExporter getModelImageExporter()
    {
        return modelImageExporter;
    }

    public JsonObject getTranslations()
    {
        return translations;
    }

    public BufferedImage getLogoImage()
    {
        return logoImage;
    }

    public Collection<ScriptProvider> getScriptProviders()
    {
        return scriptProviders;
    }

    public Collection<WebResourceProvider> getWebResourceProviders()
    {
        return webResourceProviders;
    }

    public List<PublishService> getPublishServices()
    {
        return publishServices;
    }

    public ContextCreator getContextCreator()
    {
        return contextCreator;
    }

    public WebResourceProvider getMatrixResourceProvider()
    {
        return matrixResourceProvider;
    }

    public void setContext(RestContext context)
    {
        this.context = context;
        ((PreviewContextCreator) contextCreator).setContext(context);
        // Any non-null context resets the status to CREATED, even if a preview already exists, so
        // evaluatePreviewUpdate then returns DO_NOTHING until a new preview is generated.
        status = context == null ? Status.LOADING : Status.CREATED;
    }
}
