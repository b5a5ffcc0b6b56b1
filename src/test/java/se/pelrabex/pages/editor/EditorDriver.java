package se.pelrabex.pages.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import se.pelrabex.standin.Launcher;
import se.pelrabex.standin.Repository;

/**
 * The profile editor as the launcher's edit command opens it on a copy of the sample profile,
 * with small helpers to find, click and wait in it from a test (run under Xvfb).
 */
public class EditorDriver {

    public final Launcher launcher;
    public final Path zip;
    public final PagesProfileEditor editor;
    private final Thread editing;

    /**
     * Opens the editor on dir/profile.zip (a copy of target/sample-profile.zip unless it exists) and
     * waits until its layout and context are loaded.
     */
    public EditorDriver(Path dir) throws Exception {
        this.launcher = new Launcher(Repository.loadSample());
        this.zip = dir.resolve("profile.zip");
        if (!Files.exists(zip)) {
            Files.copy(Paths.get("target/sample-profile.zip"), zip);
        }
        editing = new Thread(() -> {
            try {
                launcher.edit(zip);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        editing.start();
        editor = waitWindow(PagesProfileEditor.class);
        waitFor(() -> edt(() -> get(editor, "context") != null && !editor.getGlassPane().isVisible()));
    }

    /** Whether the editor's window has closed (and the launcher's edit command returned). */
    public boolean closed(long millis) throws InterruptedException {
        editing.join(millis);
        return !editing.isAlive();
    }

    /** Clicks Save and waits until the editor has closed and rewritten the zip. */
    public void save() throws Exception {
        byte[] before = Files.readAllBytes(zip);
        later(() -> button(editor, "Save").doClick());
        waitFor(() -> closed(100) && !Arrays.equals(before, Files.readAllBytes(zip)));
    }

    /** Clicks Cancel on an editor without changes and waits until it has closed. */
    public void cancel() throws Exception {
        later(() -> button(editor, "Cancel").doClick());
        waitFor(() -> closed(100));
    }

    /** An entry of the zip as text, or null. */
    public String entry(String name) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            ZipEntry entry = file.getEntry(name);
            return entry == null ? null : new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A field's value, looked up in the object's class and its superclasses. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    try {
                        return (T) f.get(owner);
                    } catch (IllegalAccessException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Runs the task on the event thread and returns its result. */
    public static <T> T edt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception ex) {
                failure.set(ex);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Runs an action on the event thread without waiting (it may open a modal window). */
    public static void later(Runnable action) {
        SwingUtilities.invokeLater(action);
    }

    /** Polls for up to 30 s until the probe gives neither null nor false, and returns that. */
    public static <T> T waitFor(Callable<T> probe) throws Exception {
        for (int i = 0; i < 300; i++) {
            T value = probe.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    public static Optional<Window> window(Predicate<Window> p) {
        return Arrays.stream(Window.getWindows()).filter(Window::isShowing).filter(p).findFirst();
    }

    /** Waits for a shown window of the class. */
    public static <W extends Window> W waitWindow(Class<W> type) throws Exception {
        return type.cast(waitFor(() -> window(type::isInstance).orElse(null)));
    }

    public static Stream<Component> all(Component root) {
        Stream<Component> children = root instanceof Container c
                ? Arrays.stream(c.getComponents()).flatMap(EditorDriver::all) : Stream.empty();
        return Stream.concat(Stream.of(root), children);
    }

    /** The first component under root of the type that passes p. */
    public static <C extends Component> C find(Component root, Class<C> type, Predicate<C> p) {
        return all(root).filter(type::isInstance).map(type::cast).filter(p).findFirst()
                .orElseThrow(() -> new AssertionError("no " + type.getSimpleName()));
    }

    /** The showing button with that text. */
    public static AbstractButton button(Component root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing());
    }
}
