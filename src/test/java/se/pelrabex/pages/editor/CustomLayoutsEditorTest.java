/*
 * Drives the custom-layout dialog of the left panel's model area. Three layouts are added through
 * the query popup, then one is dragged to the top, one renamed and one deleted. The test then
 * checks the saved profile JSON for titles, order and per-layout element counts. Helpers read the
 * dialog's layouts and row components on the event thread. waitCounted polls until both agree and
 * every layout has a count, so each step acts on a settled dialog.
 */
package se.pelrabex.pages.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.pages.editor.EditorDriver.all;
import static se.pelrabex.pages.editor.EditorDriver.button;
import static se.pelrabex.pages.editor.EditorDriver.edt;
import static se.pelrabex.pages.editor.EditorDriver.find;
import static se.pelrabex.pages.editor.EditorDriver.get;
import static se.pelrabex.pages.editor.EditorDriver.later;
import static se.pelrabex.pages.editor.EditorDriver.waitFor;
import static se.pelrabex.pages.editor.EditorDriver.waitWindow;
import static se.pelrabex.pages.editor.FieldsEditorTest.rowButton;
import static se.pelrabex.pages.editor.InfoPanelsEditorTest.center;
import static se.pelrabex.pages.editor.InfoPanelsEditorTest.confirm;
import static se.pelrabex.pages.editor.InfoPanelsEditorTest.hoverAndClick;
import static se.pelrabex.pages.editor.InfoPanelsEditorTest.save;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;

import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.ui.dnd.RowComponent;
import se.pelrabex.pages.dto.layout.CustomLayoutable;
import se.pelrabex.pages.editor.widgets.customlayoutselectors.CustomLayoutEditor;
import se.pelrabex.pages.editor.widgets.customlayoutselectors.CustomLayoutEditorPopUp;

class CustomLayoutsEditorTest {

    @TempDir
    Path dir;

    /** Names the layout in the shown query popup, checks the model titled model (when given) and confirms. */
    static void fillPopup(String name, String model) throws Exception {
        CustomLayoutEditorPopUp popup = waitWindow(CustomLayoutEditorPopUp.class);
        edt(() -> {
            // The first text field found in the popup is taken as the name field.
            find(popup, JTextField.class, t -> true).setText(name);
            JTable table = find(popup, JTable.class, t -> "selectorTable".equals(t.getName()));
            // A null model skips the loop and leaves the selection table as it stands. Otherwise
            // every row whose column 1 equals the model title gets its column 0 checkbox set.
            for (int row = 0; model != null && row < table.getRowCount(); row++) {
                if (model.equals(table.getValueAt(row, 1))) {
                    table.setValueAt(true, row, 0);
                }
            }
            // OK is found by the look-and-feel's own button text, so the lookup follows whatever
            // locale UIManager uses.
            button(popup, UIManager.getString("OptionPane.okButtonText")).doClick();
            return null;
        });
    }

    static List<CustomLayoutable> layouts(CustomLayoutEditor editor) throws Exception {
        // Copies the layouts on the event thread, so callers read a snapshot rather than the
        // dialog's live collection.
        return edt(() -> new ArrayList<>(editor.getCustomLayoutables()));
    }

    static List<RowComponent> rows(CustomLayoutEditor editor) throws Exception {
        return edt(() -> all(editor).filter(RowComponent.class::isInstance).map(RowComponent.class::cast).toList());
    }

    /** Waits until the editor holds count layouts (the default one included) and all are counted. */
    static void waitCounted(CustomLayoutEditor editor, int count) throws Exception {
        // A count below zero is read as not yet counted. The default layout has no row, so rows
        // must equal count - 1. For example, with 4 layouts the probe wants 4 entries, every count
        // >= 0, and 3 rows.
        waitFor(() -> layouts(editor).size() == count && layouts(editor).stream().allMatch(l -> l.getLastElementCount() >= 0)
                && rows(editor).size() == count - 1);
    }

    @Test
    void customLayoutsAreAddedRenamedReorderedAndDeletedWithTheirCounts() throws Exception {
        EditorDriver run = new EditorDriver(dir);
        hoverAndClick(center(run), "pnlLeftPanelArea", "btnEditLeftPanel");
        InfoPanelEditor left = get(center(run), "leftPanelEditor");
        ModelObjectLayout models = get(left, "modelLayout");
        InfoPanelsEditorTest.showModelLayout(left);
        later(((JButton) get(models, "btnEditFilter"))::doClick);
        CustomLayoutEditor editor = waitWindow(CustomLayoutEditor.class);
        JLabel add = get(editor, "lblAddFilter");
        for (String[] layout : new String[][] {{"Orders", "Order to cash"}, {"Organisation", "Organisation"}, {"Temporary", null}}) {
            // A mouse release at (2,2) inside the add label opens the query popup. later returns
            // at once, so fillPopup can then wait for that popup on this thread.
            later(() -> add.dispatchEvent(new MouseEvent(add, MouseEvent.MOUSE_RELEASED, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
            fillPopup(layout[0], layout[1]);
        }
        waitCounted(editor, 4);

        // Organisation is dragged to the top, Orders renamed, Temporary (all models) deleted
        List<RowComponent> rows = rows(editor);
        edt(() -> {
            // Component 0 of a row is taken as its drag handle. The release point is just below
            // the top of the rows' container, converted into the handle's coordinates, so the
            // second row (Organisation) is dropped above the first.
            Component handle = rows.get(1).getComponent(0);
            Point top = SwingUtilities.convertPoint(rows.get(0).getParent(), 0, 1, handle);
            handle.dispatchEvent(new MouseEvent(handle, MouseEvent.MOUSE_RELEASED, 0, 0, top.x, top.y, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        waitCounted(editor, 4);
        // After the drag, row 1 holds Orders. Its button 0 reopens the query popup, and a null
        // model keeps the existing selection while only the name changes.
        later(rowButton(rows(editor).get(1), 0)::doClick);
        fillPopup("Order processes", null);
        // Both the query and the English title must have arrived before the counts are awaited
        // again, otherwise the rename could still be pending.
        waitFor(() -> layouts(editor).get(1).getSerializedQuery() != null
                && "Order processes".equals(layouts(editor).get(1).getTitle(RestLocale.en_GB)));
        waitCounted(editor, 4);
        // Row 2 is Temporary. Its button 1 deletes it once the confirmation is accepted, leaving 3
        // layouts.
        later(rowButton(rows(editor).get(2), 1)::doClick);
        confirm();
        waitCounted(editor, 3);
        edt(() -> {
            button(editor, "Save").doClick();
            return null;
        });

        // The left panel's model containers are read in saved order, with the default layout last.
        JsonNode containers = save(run).get("panels").get("left").get("model");
        List<String> titles = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        containers.forEach(c -> {
            titles.add(c.get("titles").get("en_GB").asText());
            counts.add(c.get("lastElementCount").asInt());
        });
        assertEquals(List.of("Organisation", "Order processes", "Default for all models"), titles);
        // each model counts once, for the first layout that selects it (Handle order is left to the default)
        assertEquals(List.of(1, 1, 1), counts);
        // The layout dragged to the top kept a non-empty serialized query through the reorder and
        // save.
        assertTrue(containers.get(0).get("serializedQuery").asText().length() > 0);
    }
}
