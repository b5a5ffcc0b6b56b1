// Stands in for the host program: it loads the repository, creates its services and the plug-in's components,
// binds them as the host would, and runs one command.
package se.pelrabex.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebView;

import se.pelrabex.extensions.publish.CSSStyleSheets;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.mt.ui.tabs.nicetabs.NiceTabbedPaneUI;
import se.pelrabex.pages.PagesService;
import se.pelrabex.pages.css.PagesCSSProvider;
import se.pelrabex.pages.helpers.PreviewURLScheme;

public class Launcher {

    private static final String USAGE = "usage: publish <profile.zip> <site-dir> | edit <profile.zip> | stylesheets <profile.zip>...\n"
            + "       each with an optional --repository <file> (default: the sample repository)";

    final Repository repository;
    final StandInStore store;
    public final PagesService pagesService = new PagesService();
    final PagesCSSProvider cssProvider = new PagesCSSProvider();

    public Launcher(Repository repository) {
        this.repository = repository;
        this.store = new StandInStore(repository);
        StandInURLStreamHandlerProvider.register("preview", new PreviewURLScheme().createURLStreamHandler("preview"));
        PublishProfileLocatorService locator = () -> List.copyOf(store.getProfiles());
        bind(pagesService, "bindStore", store);
        StandInListProvider lists = new StandInListProvider(repository);
        bind(pagesService, "bindPublishListProvider", lists);
        bind(pagesService, "addPublishService", new ReportPublishService(store, lists));
        repository.reportProfiles.forEach((id, title) ->
                store.getProfiles().add(new StandInPublishProfile(id, ReportPublishService.PROFILE_TYPE, title, new byte[0])));
        bind(pagesService, "bindContentService", new StandInContentService(repository));
        bind(pagesService, "bindModelImageExporter", new SvgModelImageExporter());
        bind(pagesService, "bindPublishProfileLocator", locator);
        bind(pagesService, "addMenuProvider", new MatrixMenuProvider(repository));
        bind(pagesService, "bindExportService", new StandInExportService(repository));
        bind(pagesService, "addModelExtension", repository);
        PlainTextAttributes plainText = new PlainTextAttributes();
        bind(pagesService, "addAttributeDataType", plainText);
        bind(pagesService, "addAttributePresenter", plainText);
        StandInSelectors selectors = new StandInSelectors(store);
        bind(pagesService, "bindContentSelectorFactory", selectors);
        bind(pagesService, "bindQueryBuilderFactory", selectors);
        bind(pagesService, "bindRepositoryConfiguration", (RepositoryConfiguration) () -> repository.documentResponsible);
        bind(cssProvider, "bindStore", store);
        bind(cssProvider, "addPublishService", pagesService);
    }

    /** Calls a component's bind or add method, as the host's service registry does. */
    public static void bind(Object component, String method, Object service) {
        try {
            for (Method m : component.getClass().getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == 1) {
                    m.setAccessible(true);
                    m.invoke(component, service);
                    return;
                }
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        throw new IllegalArgumentException(component.getClass().getSimpleName() + " has no " + method);
    }

    /** A profile of the repository from a zip; a missing zip starts from the default profile. */
    public MutablePublishProfile addProfile(Path zip) throws IOException {
        byte[] data;
        if (Files.exists(zip)) {
            data = Files.readAllBytes(zip);
        } else {
            try (InputStream in = PagesService.class.getResourceAsStream("/resources/default-layout.json")) {
                data = in.readAllBytes();
            }
        }
        String title = zip.getFileName().toString().replaceFirst("\\.zip$", "");
        MutablePublishProfile profile = new StandInPublishProfile(store.getProfiles().size() + 1, pagesService.getProfileType(), title, data);
        store.getProfiles().add(profile);
        return profile;
    }

    /** Publishes the profile into the site folder; false when the plug-in aborted the publish. */
    public boolean publish(Path zip, Path siteDir) throws IOException {
        ConsoleProgress progress = new ConsoleProgress();
        pagesService.publish(addProfile(zip), new FolderUploadProfile(siteDir), progress, new HashMap<>(), false, new HashMap<>());
        return !progress.isAborted();
    }

    /** Opens the profile editor; a save writes the profile data back into the zip. */
    public void edit(Path zip) throws Exception {
        MutablePublishProfile profile = addProfile(zip);
        UIManager.put("TabbedPaneUI", NiceTabbedPaneUI.class.getName());
        // the host runs JavaFX and its web engine already when an editor opens: start both first
        SwingUtilities.invokeAndWait(JFXPanel::new);
        CompletableFuture<Void> webEngine = new CompletableFuture<>();
        Platform.runLater(() -> {
            new WebView();
            webEngine.complete(null);
        });
        webEngine.get();
        SwingUtilities.invokeAndWait(() -> {
            try {
                pagesService.editProfile(null, profile, () -> {
                    try {
                        Files.write(zip, profile.getProfileData());
                        System.out.println("Saved " + zip);
                    } catch (IOException ex) {
                        throw new UncheckedIOException(ex);
                    }
                });
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });
    }

    public void printStyleSheets(List<Path> zips) throws IOException {
        for (Path zip : zips) {
            addProfile(zip);
        }
        for (CSSStyleSheets.StyleSheetInfo info : cssProvider.getStyleSheetInfo()) {
            System.out.println("/* " + info.getTitle() + " (" + info.getID() + ") */");
            System.out.println(cssProvider.getStyleSheet(info.getID()).orElse(""));
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> arguments = new java.util.ArrayList<>(List.of(args));
        int repositoryOption = arguments.indexOf("--repository");
        Repository repository;
        if (repositoryOption >= 0 && repositoryOption + 1 < arguments.size()) {
            try (InputStream in = Files.newInputStream(Paths.get(arguments.get(repositoryOption + 1)))) {
                repository = Repository.load(in);
            }
            arguments.subList(repositoryOption, repositoryOption + 2).clear();
        } else {
            repository = Repository.loadSample();
        }
        if (arguments.size() < 2) {
            System.err.println(USAGE);
            System.exit(2);
        }
        Launcher launcher = new Launcher(repository);
        switch (arguments.get(0)) {
            case "publish" -> {
                if (arguments.size() != 3) {
                    System.err.println(USAGE);
                    System.exit(2);
                }
                if (!launcher.publish(Paths.get(arguments.get(1)), Paths.get(arguments.get(2)))) {
                    System.exit(1);
                }
            }
            case "edit" -> {
                launcher.edit(Paths.get(arguments.get(1)));
                // no exit here: the editor's save finishes after its window has closed
                Platform.exit();
                return;
            }
            case "stylesheets" -> launcher.printStyleSheets(arguments.subList(1, arguments.size()).stream().map(Paths::get).toList());
            default -> {
                System.err.println(USAGE);
                System.exit(2);
            }
        }
        System.exit(0);
    }
}
