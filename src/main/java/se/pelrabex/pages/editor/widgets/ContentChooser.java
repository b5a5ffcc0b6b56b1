/*
 * A compact picker panel that shows the chosen content as a label with an icon and a drop-down
 * button, and opens a chooser dialog that matches its ContentType when clicked. The dialog calls
 * back into contentSelected. That method reads the choice from the dialog kept in the chooser
 * field, resolves it against the RestContext, updates the label and pushes the result to the
 * consumer. Models and objects the context does not hold yet are fetched by a SwingWorker run on
 * the supplied executor, and its done step hands the loaded value back through modelSelected or
 * objectSelected. The panel is enabled only while a context is set.
 */
package se.pelrabex.pages.editor.widgets;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.editor.widgets.contentchoosers.AttributeChooser;
import se.pelrabex.pages.editor.widgets.contentchoosers.CustomRelationChooser;
import se.pelrabex.pages.editor.widgets.contentchoosers.DocumentChooser;
import se.pelrabex.pages.editor.widgets.contentchoosers.ModelChooser;
import se.pelrabex.pages.editor.widgets.contentchoosers.ObjectChooser;
import se.pelrabex.pages.helpers.UIHelper;

@SuppressWarnings("LeakingThisInConstructor")
public class ContentChooser extends JPanel {

    /**
     * Decides which chooser dialog opens and how its selection is resolved; the four description
     * and field kinds share one AttributeChooser branch, and the two custom relation kinds share
     * one CustomRelationChooser branch in contentSelected.
     */
    public static enum ContentType {
        MODEL,
        OBJECT,
        DOCUMENT,
        MODEL_DESCRIPTION,
        OBJECT_DESCRIPTION,
        MODEL_FIELD,
        OBJECT_FIELD,
        MODEL_CUSTOM_RELATION,
        OBJECT_CUSTOM_RELATION;
    }

    /**
     * Looked up once when the class loads, so a missing bundle makes class initialisation fail
     * rather than a later call.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle( "/resources/UITranslations");

    private final ContentType contentType;
    private final LanguageDto selectedLanguage;
    /**
     * Receives the resolved selection, which is a RestModel, RestObject, RestDocument,
     * MTAttributeType or MTList depending on contentType.
     */
    private final java.util.function.Consumer<Object> consumer;
    private final ExecutorService executorService;
    private final JLabel label;
    private final JButton button;
    /**
     * The most recently opened dialog; contentSelected casts it back to a concrete chooser class
     * chosen by contentType, so it must have been built from that same contentType.
     */
    private UIDialog chooser;
    /**
     * While this is null the whole panel is disabled and contentSelected ignores any selection.
     */
    private RestContext context;

    public ContentChooser(ContentType contentType,
                          String placeholderText,
                          ContentSelectorFactory contentSelectorFactory,
                          LanguageDto selectedLanguage,
                          Consumer<Object> consumer,
                          RestContext context,
                          ExecutorService executorService) {
        this.contentType = contentType;
        this.selectedLanguage = selectedLanguage;
        this.consumer = consumer;
        this.context = context;
        this.executorService = executorService;

        // Every text change is mirrored into the tooltip, so a title cut short by the shrinkable
        // label can still be read in full.
        this.label = new JLabel(placeholderText) {
            @Override
            public void setText(String text) {
                super.setText(text);
                setToolTipText(text);
            }
        };
        this.button = UIHelper.getIconButton("icon:o16/navigate_down.png", null);

        // Clicks on the panel background and on the label both open the dialog, but only while
        // enabled; the button needs no such check because a disabled JButton fires no action
        // events.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (isEnabled())
                    openChooserDialog(contentType, contentSelectorFactory);
            }
        });

        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (isEnabled())
                    openChooserDialog(contentType, contentSelectorFactory);
            }
        });

        button.addActionListener((e) -> openChooserDialog(contentType, contentSelectorFactory));

        setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));
        setLayout(new MigLayout("insets 1 n 1 n, fill"));
        // A zero minimum width lets the label shrink, which keeps room for the button at the right
        // edge.
        add(label, "width 0%::");
        add(button, "right");
        // Starts disabled when no context is given; setContext can enable it later.
        setEnabled(this.context != null);
    }

    /**
     * Builds a fresh dialog on every call and keeps it in chooser for contentSelected. It then
     * places the dialog just below this panel in screen coordinates and shows it.
     */
    private void openChooserDialog(ContentType contentType, ContentSelectorFactory contentSelectorFactory) {
        var dialog = switch (contentType) {
            case MODEL -> new ModelChooser(
                    UIHelper.getPagesProfileEditor(this),
                    contentSelectorFactory,
                    this::contentSelected,
                    selectedLanguage
            );
            case OBJECT -> new ObjectChooser(
                    UIHelper.getPagesProfileEditor(this),
                    contentSelectorFactory,
                    this::contentSelected,
                    selectedLanguage
            );
            case DOCUMENT -> new DocumentChooser(
                    UIHelper.getPagesProfileEditor(this),
                    contentSelectorFactory,
                    this::contentSelected,
                    selectedLanguage
            );
            case MODEL_DESCRIPTION -> new AttributeChooser(
                    UIHelper.getPagesProfileEditor(this),
                    contentSelectorFactory,
                    this::contentSelected,
                    selectedLanguage,
                    AttributeChooser.AttributeChooserType.MODEL_DESCRIPTION
            );
            case OBJECT_DESCRIPTION -> new AttributeChooser(
                    UIHelper.getPagesProfileEditor(this),
                    contentSelectorFactory,
                    this::contentSelected,
                    selectedLanguage,
                    AttributeChooser.AttributeChooserType.OBJECT_DESCRIPTION
            );
            case MODEL_FIELD -> new AttributeChooser(
                    UIHelper.getPagesProfileEditor(this),
                    contentSelectorFactory,
                    this::contentSelected,
                    selectedLanguage,
                    AttributeChooser.AttributeChooserType.MODEL_FIELD
            );
            case OBJECT_FIELD -> new AttributeChooser(
                    UIHelper.getPagesProfileEditor(this),
                    contentSelectorFactory,
                    this::contentSelected,
                    selectedLanguage,
                    AttributeChooser.AttributeChooserType.OBJECT_FIELD

            );
            case MODEL_CUSTOM_RELATION -> new CustomRelationChooser(
                    UIHelper.getPagesProfileEditor(this),
                    contentSelectorFactory,
                    this::contentSelected,
                    selectedLanguage,
                    CustomRelationChooser.CustomRelationChooserType.MODEL
            );
            case OBJECT_CUSTOM_RELATION -> new CustomRelationChooser(
                    UIHelper.getPagesProfileEditor(this),
                    contentSelectorFactory,
                    this::contentSelected,
                    selectedLanguage,
                    CustomRelationChooser.CustomRelationChooserType.OBJECT
            );
        };
        // Must be stored before the dialog is shown, because the dialog's callback reads the
        // selection through this field.
        this.chooser = dialog;

        final Component parentDialog = UIHelper.getPagesProfileEditor(this);
        int w = (int) chooser.getPreferredSize().getWidth();

        Rectangle parent = parentDialog.getBounds();
        // Converts this panel's bounds from its parent's coordinates into the editor window's
        // coordinates, so they can be compared with the window's right edge.
        Rectangle component = SwingUtilities.convertRectangle(this.getParent(), this.getBounds(), parentDialog);

        int x;
        // If the dialog would stick out past the editor's right edge, its right edge is aligned
        // with the panel's instead. For example, a panel from x 400 to 550, a 300 wide dialog and
        // an edge at 600 give 700 > 600, so x = 550 − 300 = 250.
        if (component.getX() + w > parent.getMaxX()) {
            x = (int) (component.getMaxX() - w);
        } else  {
            x = (int) component.getX();
        }

        // The top of the dialog sits on the panel's bottom edge, and the point is then turned into
        // screen coordinates for the dialog's setLocation.
        Point location = new Point(x, (int) component.getMaxY());
        SwingUtilities.convertPointToScreen(location, parentDialog);

        chooser.setLocation(location);
        chooser.setVisible(true);
    }

    public void setSelectedText(String text) {
        label.setText(text);
    }

    public void setSelectedIcon(Icon icon) {
        label.setIcon(icon);
    }

    /**
     * Replacing the context also switches enablement, so passing null disables the chooser.
     */
    public void setContext(RestContext context) {
        this.context = context;
        setEnabled(this.context != null);
    }

    /**
     * Passes the state on to the label and the button, which otherwise keep their own enabled
     * look, and the button would keep firing.
     */
    @Override
    public void setEnabled(boolean enabled) {
        label.setEnabled(enabled);
        button.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * Callback given to every chooser dialog. It reads the selection from the dialog in chooser,
     * cast by contentType. A null selection is ignored and leaves the label unchanged, and nothing
     * happens while the context is null.
     */
    private void contentSelected() {
        if (context != null) {
            switch (contentType) {
                case MODEL -> {
                    MTModelHeader selectedModel = ((ModelChooser) chooser).getSelectedModel();
                    if (selectedModel != null) {
                        // A model the context already holds is used at once; otherwise it is
                        // loaded in the background, and modelSelected runs later from the worker's
                        // done step.
                        RestModel model = context.model(selectedModel.getUUID());
                        if (model == null) {
                            executorService.execute(new AdditionalModelLoaderWorker(context, selectedModel, this::modelSelected));
                        } else {
                            modelSelected(model, selectedModel);
                        }
                    }
                }
                case OBJECT -> {
                    MTSymbolHeader selectedObject = ((ObjectChooser) chooser).getSelectedObject();
                    if (selectedObject != null) {
                        RestObject object = context.object(selectedObject.getUUID());
                        if (object == null) {
                            // Same split as for models: a cached object is used directly, and a
                            // missing one is loaded by a worker that later calls objectSelected.
                            executorService.execute(new AdditionalObjectLoaderWorker(context, selectedObject, this::objectSelected));
                        } else {
                            objectSelected(object, selectedObject);
                        }
                    }
                }
                case DOCUMENT -> {
                    Document selectedDocument = ((DocumentChooser) chooser).getSelectedDocument();
                    if (selectedDocument != null) {
                        // Documents are not loaded on demand; a null from the context is reported
                        // as a deleted document, and the consumer is not called.
                        RestDocument document = context.document(selectedDocument);
                        if (document != null) {
                            label.setText(selectedDocument.getTitle());
                            label.setIcon(new HiDpiIcon(selectedDocument.getIcon()));
                            consumer.accept(document);
                        } else {
                            showError(BUNDLE.getString("PagesService.editor.msgDeletedDocumentSelected"));
                        }
                    }
                }
                case MODEL_DESCRIPTION, OBJECT_DESCRIPTION, MODEL_FIELD, OBJECT_FIELD -> {
                    MTAttributeType selectedAttribute = ((AttributeChooser) chooser).getSelectedAttribute();
                    if (selectedAttribute != null) {
                        // Attributes need no context lookup, so the selected value itself goes to
                        // the consumer, with its title in the editor's language.
                        label.setText(selectedAttribute.getTitle(this.selectedLanguage.toMTLanguage()));
                        label.setIcon(new HiDpiIcon(selectedAttribute.getIconURL()));
                        consumer.accept(selectedAttribute);
                    }
                }
                case MODEL_CUSTOM_RELATION, OBJECT_CUSTOM_RELATION -> {
                    MTList selectedRelation = ((CustomRelationChooser) chooser).getSelectedCustomRelation();
                    if (selectedRelation != null) {
                        label.setText(selectedRelation.getTitle(this.selectedLanguage.toMTLanguage()));
                        label.setIcon(UIHelper.getRelationIcon(selectedRelation));
                        consumer.accept(selectedRelation);
                    }
                }
            }
        }
    }

    /**
     * Shared final step for cached and background-loaded models. A model that is still null after
     * loading is reported as deleted. Otherwise the label takes the title in the editor language
     * and an icon built from the model's type ID.
     */
    private void modelSelected(RestModel model, MTModelHeader selectedModel) {
        if (model != null) {
            label.setText(selectedModel.getTitle(this.selectedLanguage.toMTLanguage()));
            label.setIcon(new HiDpiIcon(URLS.createURL(String.format("icon:model/16/%s", selectedModel.getType().getID()))));
            consumer.accept(model);
        } else {
            showError(BUNDLE.getString("PagesService.editor.msgDeletedModelSelected"));
        }
    }

    /**
     * Same pattern as modelSelected, except that the icon is taken from the symbol's variant ID.
     */
    private void objectSelected(RestObject object, MTSymbolHeader selectedObject) {
        if (object != null) {
            label.setText(selectedObject.getTitle(this.selectedLanguage.toMTLanguage()));
            label.setIcon(new HiDpiIcon(URLS.createURL(String.format("icon:symbol/16/%s", selectedObject.getVariant().getID()))));
            consumer.accept(object);
        } else {
            showError(BUNDLE.getString("PagesService.editor.msgDeletedObjectSelected"));
        }
    }

    /**
     * Shows a modal error box anchored on this panel, under the shared deleted-content title.
     */
    private void showError(String msg) {
        JOptionPane.showMessageDialog(this, msg, BUNDLE.getString("PagesService.editor.titleDeletedContentSelected"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Loads one missing model into the context off the event thread. It runs as a Runnable on the
     * given executor, and done runs on the event thread, so the callback may update Swing
     * components.
     */
    private static class AdditionalModelLoaderWorker extends SwingWorker<Void, Void> {

        private final static Logger LOG = Logger.getLogger(AdditionalModelLoaderWorker.class.getName());
        private final RestContext context;
        private final MTModelHeader selectedModel;
        private final BiConsumer<RestModel, MTModelHeader> modelSelected;

        public AdditionalModelLoaderWorker(RestContext context, MTModelHeader selectedModel, BiConsumer<RestModel, MTModelHeader> modelSelected) {
            this.context = context;
            this.selectedModel = selectedModel;
            this.modelSelected = modelSelected;
        }

        @Override
        protected Void doInBackground() {
            // Loads by the header's ID, while the lookup in done afterwards uses its UUID.
            context.loadAdditionalModels(Set.of(selectedModel.getID()));
            return null;
        }

        @Override
        protected void done() {
            // get rethrows any failure from doInBackground. An interrupt is only logged and the
            // callback is skipped, while a load failure is logged and then rethrown unchecked on
            // the event thread.
            try {
                get();
                modelSelected.accept(context.model(selectedModel.getUUID()), selectedModel);
            } catch (InterruptedException e) {
                LOG.log(Level.SEVERE, "Failed to load additional model for id : " + selectedModel.getID(), e);
            } catch (ExecutionException e) {
                LOG.log(Level.SEVERE, "Failed to load additional model for id : " + selectedModel.getID(), e.getCause());
                throw new RuntimeException(e.getCause());
            }
        }
    }

    /**
     * Object counterpart of AdditionalModelLoaderWorker, with the same threading and the same
     * failure handling.
     */
    private static class AdditionalObjectLoaderWorker extends SwingWorker<Void, Void> {

        private final static Logger LOG = Logger.getLogger(AdditionalObjectLoaderWorker.class.getName());
        private final RestContext context;
        private final MTSymbolHeader selectedObject;
        private final BiConsumer<RestObject, MTSymbolHeader> objectSelected;

        public AdditionalObjectLoaderWorker(RestContext context, MTSymbolHeader selectedObject, BiConsumer<RestObject, MTSymbolHeader> objectSelected) {
            this.context = context;
            this.selectedObject = selectedObject;
            this.objectSelected = objectSelected;
        }

        @Override
        protected Void doInBackground() {
            context.loadAdditionalObjects(Set.of(selectedObject.getID()));
            return null;
        }


        @Override
        protected void done() {
            try {
                get();
                objectSelected.accept(context.object(selectedObject.getUUID()), selectedObject);
            } catch (InterruptedException e) {
                LOG.log(Level.SEVERE, "Failed to load additional object for id : " + selectedObject.getID(), e);
            } catch (ExecutionException e) {
                LOG.log(Level.SEVERE, "Failed to load additional object for id : " + selectedObject.getID(), e.getCause());
                throw new RuntimeException(e.getCause());
            }
        }
    }
}
