/*
 * Drives the field list of the left panel's first model tab. A test field provider is first
 * registered with the running launcher's pages service. Every type the add popup offers is then
 * added and saved through its field editor, choosing content or a matrix when Save needs one.
 * After that, one field is dragged, one renamed and one removed, and the saved and published
 * output is checked. The second test checks that a menu provider whose loading throws ends the
 * content's menu wait with an exception instead of a hang.
 */
package se.pelrabex.pages.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.pages.editor.EditorDriver.all;
import static se.pelrabex.pages.editor.EditorDriver.edt;
import static se.pelrabex.pages.editor.EditorDriver.find;
import static se.pelrabex.pages.editor.EditorDriver.get;
import static se.pelrabex.pages.editor.EditorDriver.later;
import static se.pelrabex.pages.editor.EditorDriver.waitFor;
import static se.pelrabex.pages.editor.EditorDriver.waitWindow;
import static se.pelrabex.pages.editor.EditorDriver.window;
import static se.pelrabex.pages.editor.InfoPanelsEditorTest.center;
import static se.pelrabex.pages.editor.InfoPanelsEditorTest.click;
import static se.pelrabex.pages.editor.InfoPanelsEditorTest.confirm;
import static se.pelrabex.pages.editor.InfoPanelsEditorTest.hoverAndClick;
import static se.pelrabex.pages.editor.InfoPanelsEditorTest.publish;
import static se.pelrabex.pages.editor.InfoPanelsEditorTest.save;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import javafx.util.Pair;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;

import se.pelrabex.extensions.publish.FieldContent;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.mt.ui.dnd.RowComponent;
import se.pelrabex.pages.dto.layout.FieldType;
import se.pelrabex.pages.editor.widgets.ContentChooser;
import se.pelrabex.pages.editor.widgets.FieldTypeSelectorPopup;
import se.pelrabex.pages.helpers.CachedStore;
import se.pelrabex.pages.helpers.EditorContent;
import se.pelrabex.standin.MatrixMenuProvider;
import se.pelrabex.standin.Repository;
import se.pelrabex.standin.StandInStore;

class FieldsEditorTest {

    @TempDir
    Path dir;

    /** A small extension field of the test's own. */
    static class RatingField implements ModelFieldProvider {
        public String getProviderID() {
            return "test.rating";
        }

        public Set<String> getModelTypes() {
            // Offered only for models of type PROCESS.
            return Set.of("PROCESS");
        }

        public Map<String, Icon> getContentIcons() {
            return Map.of();
        }

        public Icon getStaticIcon() {
            return null;
        }

        public String getStaticTitle() {
            return "Rating";
        }

        public Map<String, String> getDefaultSettings() {
            // The editor starts from these defaults. update writes the edited text back under the
            // same stars key.
            return Map.of("stars", "5");
        }

        public JComponent getEditor(Map<String, String> settings) {
            return new JTextField(settings.get("stars"));
        }

        public void update(Map<String, String> settings, JComponent editor) {
            settings.put("stars", ((JTextField) editor).getText());
        }

        public List<FieldContent> getContent(MTCompleteModel model) {
            return List.of();
        }
    }

    /** Opens the tab's add popup and returns it with the offered types. */
    static FieldTypeSelectorPopup addPopup(TabLayout tab) throws Exception {
        // Clicks the tab's add label with a synthetic release at (2,2) on the event thread, then
        // waits for the popup window from the calling thread.
        edt(() -> {
            JLabel add = get(tab, "lblAddField");
            add.dispatchEvent(new MouseEvent(add, MouseEvent.MOUSE_RELEASED, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        return waitWindow(FieldTypeSelectorPopup.class);
    }

    static List<Pair<FieldType, String>> offered(FieldTypeSelectorPopup popup) throws Exception {
        // Copies every element of the popup's list model in order, so the test adds types in the
        // order they are offered.
        return edt(() -> {
            JList<Pair<FieldType, String>> list = get(popup, "list");
            List<Pair<FieldType, String>> types = new ArrayList<>();
            for (int i = 0; i < list.getModel().getSize(); i++) {
                types.add(list.getModel().getElementAt(i));
            }
            return types;
        });
    }

    /** Picks the offered entry in the tab's add popup and saves the field editor; false when Save stays disabled. */
    static boolean addField(TabLayout tab, Pair<FieldType, String> type) throws Exception {
        FieldTypeSelectorPopup popup = addPopup(tab);
        // Selection and close(true) run later, so this thread can go on to wait for the field
        // editor that the choice leads to.
        later(() -> {
            JList<Pair<FieldType, String>> list = get(popup, "list");
            list.setSelectedValue(type, false);
            popup.close(true);
        });
        // Matrix fields need one extra step before saving. The list is found by name among all
        // components of the shown field editor window and polled until it exists.
        if (type.getKey() == FieldType.MATRIX) {
            // the stand-in's matrix editor: its first matrix
            JList<?> matrices = waitFor(() -> edt(() -> window(FieldEditor.class::isInstance)
                    .flatMap(w -> all(w).filter(c -> "matrixList".equals(c.getName())).map(JList.class::cast).findFirst()).orElse(null)));
            edt(() -> {
                matrices.setSelectedIndex(0);
                return null;
            });
        }
        // Returns false only when Save is still disabled after any content or matrix choice.
        return saveFieldEditor(null);
    }

    /** Chooses the first item of the content chooser that the shown selector list belongs to. */
    static void chooseFirst() throws Exception {
        // Finds the first showing window that holds a component named selectorList and returns
        // that JList. Polling continues until such a window appears.
        JList<?> list = waitFor(() -> edt(() -> window(w -> all(w)
                .anyMatch(c -> "selectorList".equals(c.getName()))).map(w -> find(w, JList.class, l -> "selectorList".equals(l.getName()))).orElse(null)));
        edt(() -> {
            list.setSelectedIndex(0);
            // Index 0 is selected before the click, so the click acts on the first item.
            click(list, 2);
            return null;
        });
    }

    /** Saves the shown field editor, choosing content first when Save waits for it; false when it cannot be saved. */
    static boolean saveFieldEditor(String heading) throws Exception {
        FieldEditor editor = waitWindow(FieldEditor.class);
        // A short pause before Save's enabled state is read.
        Thread.sleep(300);
        JButton save = get(editor, "btnSave");
        // Content is chosen only when Save is disabled and the editor contains a ContentChooser.
        // Afterwards the method waits until Save enables, failing with a timeout after about 30 s
        // if it never does.
        if (!edt(save::isEnabled) && edt(() -> all(editor).anyMatch(ContentChooser.class::isInstance))) {
            later(() -> ((JButton) get(find(editor, ContentChooser.class, c -> true), "button")).doClick());
            chooseFirst();
            waitFor(() -> edt(save::isEnabled));
        }
        // The heading is set and Save checked in one event-thread step. If Save is still disabled,
        // the editor is cancelled and false is returned instead of leaving it open.
        return edt(() -> {
            if (heading != null) {
                ((JTextField) get(editor, "tfHeading")).setText(heading);
            }
            if (!save.isEnabled()) {
                ((JButton) get(editor, "btnCancel")).doClick();
                return false;
            }
            save.doClick();
            return true;
        });
    }

    static List<RowComponent> rows(TabLayout tab) throws Exception {
        return edt(() -> all(tab).filter(RowComponent.class::isInstance).map(RowComponent.class::cast).toList());
    }

    static JButton rowButton(RowComponent row, int i) {
        // Index i counts the row's buttons in component-tree order. The tests use 0 to open a
        // row's editor and 1 to remove the row.
        return (JButton) all(row).filter(JButton.class::isInstance).toList().get(i);
    }

    @Test
    void fieldsAreAddedEditedReorderedAndRemoved() throws Exception {
        EditorDriver run = new EditorDriver(dir);
        // bound as the host binds a field provider that comes while the editor is open
        Object pagesService = get(run.launcher, "pagesService");
        // The method is private, so it is reached by reflection and made accessible. It registers
        // RatingField while the editor is already open, which lets the later popup offer the
        // extension-field type the assertion below requires.
        Method add = pagesService.getClass().getDeclaredMethod("addModelFieldProvider", ModelFieldProvider.class);
        add.setAccessible(true);
        add.invoke(pagesService, new RatingField());
        hoverAndClick(center(run), "pnlLeftPanelArea", "btnEditLeftPanel");
        InfoPanelEditor left = get(center(run), "leftPanelEditor");
        ModelObjectLayout models = get(left, "modelLayout");
        InfoPanelsEditorTest.showModelLayout(left);
        TabLayout tab = (TabLayout) edt(() -> ((JTabbedPane) get(models, "tabbedPane")).getComponentAt(0));
        // Both lookups must be non-null before the popup is opened.
        waitFor(() -> edt(() -> get(tab, "attributeTypes") != null && get(tab, "customRelations") != null));

        // the sample tab holds title, description and documents; every offered type is added after them
        FieldTypeSelectorPopup popup = addPopup(tab);
        List<Pair<FieldType, String>> types = offered(popup);
        edt(() -> {
            // close(false) dismisses the popup without adding anything.
            popup.close(false);
            return null;
        });
        List<String> expected = new ArrayList<>(List.of("title", "description", "documents"));
        for (Pair<FieldType, String> type : types) {
            // Each add must succeed, and the failure message names the type. The type's name is
            // appended to the expected order as it is added.
            assertTrue(addField(tab, type), type.getKey().name);
            expected.add(type.getKey().name);
        }
        // containsAll checks presence only; the order is checked later against the saved JSON.
        assertTrue(expected.containsAll(List.of("properties", "workflow", "tree", "custom-relations", "extension-field")), expected.toString());

        // the extension field is dragged to the top, the first title renamed, the sample's documents removed
        waitFor(() -> rows(tab).size() == expected.size());
        List<RowComponent> rows = rows(tab);
        edt(() -> {
            // The last row is the field added last. Releasing its handle at the top of the
            // container moves it to the front.
            Component handle = rows.get(rows.size() - 1).getComponent(0);
            Point top = SwingUtilities.convertPoint(rows.get(0).getParent(), 0, 1, handle);
            handle.dispatchEvent(new MouseEvent(handle, MouseEvent.MOUSE_RELEASED, 0, 0, top.x, top.y, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        // Mirrors the drag in the expected list. For example, [title, description, documents, …,
        // extension-field] becomes [extension-field, title, description, documents, …].
        expected.add(0, expected.remove(expected.size() - 1));
        // rows still holds the components captured before the drag, so rows.get(0) is the original
        // title row, now second. Its button 0 opens the editor, and the heading becomes Name.
        later(rowButton(rows.get(0), 0)::doClick);
        saveFieldEditor("Name");
        // rows.get(2) is the captured documents row, now at index 3. Its button 1 removes it after
        // confirmation, matching expected.remove(3).
        later(rowButton(rows.get(2), 1)::doClick);
        confirm();
        expected.remove(3);

        // Fields are read from the first tab of the first model container in the saved layout.
        JsonNode fields = save(run).get("panels").get("left").get("model").get(0).get("tabs").get(0).get("fields");
        List<String> savedTypes = new ArrayList<>();
        fields.forEach(f -> savedTypes.add(f.get("type").asText()));
        assertEquals(expected, savedTypes);
        // The dragged extension field is first and keeps its provider id in settings. The renamed
        // title is second.
        assertEquals("test.rating", fields.get(0).get("settings").get("providerId").asText());
        assertEquals("Name", fields.get(1).get("headings").get("en_GB").asText());

        String published = publish(run, dir.resolve("site"));
        // The published site must carry both the provider id and the new heading.
        assertTrue(published.contains("\"providerId\":\"test.rating\""), published);
        assertTrue(published.contains("\"Name\""));
    }

    @Test
    void aMatrixProviderThatFailsToLoadEndsTheFieldsTabsWait() throws Exception {
        // Every call to loadItems throws, so the provider can never supply items.
        MatrixMenuProvider failing = new MatrixMenuProvider(Repository.loadSample()) {
            @Override
            public Collection<ProvidedMenuItem> loadItems() {
                throw new IllegalStateException("matrices unavailable");
            }
        };
        EditorContent content = new EditorContent(new CachedStore(new StandInStore(Repository.loadSample()), null, List.of(failing)));
        // The menu provider future must complete exceptionally within 10 seconds. A
        // TimeoutException would not match ExecutionException and would fail the test.
        assertThrows(ExecutionException.class, () -> content.menuProvider().get(10, TimeUnit.SECONDS));
    }
}
