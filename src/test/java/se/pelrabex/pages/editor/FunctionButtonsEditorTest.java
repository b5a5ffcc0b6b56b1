/*
 * Drives the function buttons area of the profile editor. The first test adds a button of each
 * offered type through the new-button popup and its editor, changes the language button's default
 * locale and deletes print. It then checks the saved and published JSON. The second test drags the
 * print button and checks the saved order with and without a layers button. open waits for report
 * profiles and layers to load before any popup is used, and rows are found by their wrapped
 * button's type rather than by position.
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
import static se.pelrabex.pages.editor.InfoPanelsEditorTest.publish;
import static se.pelrabex.pages.editor.InfoPanelsEditorTest.save;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;

import se.pelrabex.mt.ui.dnd.RowComponent;
import se.pelrabex.pages.dto.layout.FunctionButtonDto;
import se.pelrabex.pages.dto.layout.FunctionButtonType;
import se.pelrabex.pages.editor.widgets.NewFunctionButtonPopup;

class FunctionButtonsEditorTest {

    @TempDir
    Path dir;

    static NewFunctionButtonPopup addPopup(FunctionButtonsEditor buttons) throws Exception {
        edt(() -> {
            JLabel add = get(buttons, "lblAddFunctionButton");
            // A synthetic mouse release at (2,2) inside the add label opens the popup; the popup
            // window is then awaited outside the event thread.
            add.dispatchEvent(new MouseEvent(add, MouseEvent.MOUSE_RELEASED, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        return waitWindow(NewFunctionButtonPopup.class);
    }

    static void saveButtonEditor() throws Exception {
        FunctionButtonEditor editor = waitWindow(FunctionButtonEditor.class);
        // After a short pause Save is clicked later, and the method returns only once the editor
        // window has stopped showing.
        Thread.sleep(300);
        later(() -> button(editor, "Save").doClick());
        waitFor(() -> !editor.isShowing());
    }

    static List<RowComponent> rows(FunctionButtonsEditor buttons) throws Exception {
        return edt(() -> all(buttons).filter(RowComponent.class::isInstance).map(RowComponent.class::cast).toList());
    }

    static RowComponent row(FunctionButtonsEditor buttons, FunctionButtonType type) throws Exception {
        // Reads the functionButtonDto field of each row's wrapped component and returns the first
        // row of the wanted type. orElseThrow fails the test when no row has that type.
        return rows(buttons).stream().filter(r -> ((FunctionButtonDto) get(r.getWrapped(), "functionButtonDto")).isType(type))
                .findFirst().orElseThrow();
    }

    /** Opens the function buttons editor and waits until it has loaded the report profiles and layers. */
    static FunctionButtonsEditor open(EditorDriver run) throws Exception {
        hoverAndClick(center(run), "pnlFunctionButtonArea", "btnEditFunctions");
        FunctionButtonsEditor buttons = get(center(run), "functionButtonsEditor");
        // Both must hold: the report profiles have arrived and at least one layer is loaded.
        waitFor(() -> edt(() -> get(buttons, "reportProfiles") != null && !((List<?>) get(buttons, "layers")).isEmpty()));
        return buttons;
    }

    @Test
    void functionButtonsAreAddedEditedAndDeleted() throws Exception {
        EditorDriver run = new EditorDriver(dir);
        FunctionButtonsEditor buttons = open(run);

        // the sample has search, language and print; every type the popup offers is added once
        NewFunctionButtonPopup popup = addPopup(buttons);
        // The offered types are read and the popup closed in one event-thread step, so no add
        // happens from this popup.
        List<FunctionButtonType> offered = edt(() -> {
            JList<FunctionButtonType> list = get(popup, "list");
            List<FunctionButtonType> types = new ArrayList<>();
            for (int i = 0; i < list.getModel().getSize(); i++) {
                types.add(list.getModel().getElementAt(i));
            }
            popup.close(false);
            return types;
        });
        // containsAll checks presence only. The loop below then adds every offered type once, in
        // popup order.
        assertTrue(offered.containsAll(List.of(FunctionButtonType.LAYERS, FunctionButtonType.REPORT,
                FunctionButtonType.EMAIL_LINK, FunctionButtonType.EXPORT_FILE, FunctionButtonType.ACCESSIBILITY_VIEW)), offered.toString());
        for (FunctionButtonType type : offered) {
            add(buttons, type);
        }
        // Three sample rows plus one per offered type.
        waitFor(() -> rows(buttons).size() == 3 + offered.size());

        // the language button makes Svenska (the second row, by title) the default; print is deleted
        later(rowButton(row(buttons, FunctionButtonType.LANGUAGE), 0)::doClick);
        FunctionButtonEditor languageEditor = waitWindow(FunctionButtonEditor.class);
        edt(() -> {
            // The table is the first JTable found in the language editor. Row 1, column 2 is set
            // to true.
            find(languageEditor, JTable.class, t -> true).setValueAt(true, 1, 2);
            return null;
        });
        saveButtonEditor();
        Thread.sleep(300);
        // Button 1 of the print row deletes it once the confirmation is accepted.
        later(rowButton(row(buttons, FunctionButtonType.PRINT_MODEL), 1)::doClick);
        confirm();

        JsonNode layout = save(run);
        List<String> saved = new ArrayList<>();
        layout.get("functionButtons").forEach(b -> saved.add(b.get("type").asText()));
        // Expected types are language, every offered type and search; print is absent. They are
        // compared sorted because only search's position is fixed.
        List<String> expected = new ArrayList<>(List.of("language"));
        offered.forEach(t -> expected.add(t.name));
        expected.add("search");
        assertEquals(expected.stream().sorted().toList(), saved.stream().sorted().toList());
        assertEquals("search", saved.get(saved.size() - 1));
        // The language edit shows up as the layout's defaultLocale rather than in the button's own
        // entry.
        assertEquals("sv_SE", layout.get("defaultLocale").asText());
        layout.get("functionButtons").forEach(b -> {
            if (b.get("type").asText().equals("report")) {
                // the store's report profile, as the launcher's locator lists it
                assertEquals(901, b.get("settings").get("reportProfileId").asLong());
            }
        });

        String published = publish(run, dir.resolve("site"));
        // Each expected type must appear as "type":"name" in the published text, and printModel
        // must appear nowhere.
        for (String type : expected) {
            assertTrue(published.contains("\"type\":\"" + type + "\""), type);
        }
        assertTrue(!published.contains("\"type\":\"printModel\""));
    }

    /** Drops the row's drag handle at the given height of its container. */
    static void drop(RowComponent row, int y) throws Exception {
        edt(() -> {
            // The handle is the row's direct child label that has an icon. The drop point is x 2
            // at the given height in the row's container, converted to the handle's coordinates.
            JLabel handle = find(row, JLabel.class, l -> l.getIcon() != null && l.getParent() == row);
            Point at = SwingUtilities.convertPoint(row.getParent(), 2, y, handle);
            MenuEditorTest.release(handle, at.x, at.y, 1);
            return null;
        });
    }

    static void add(FunctionButtonsEditor buttons, FunctionButtonType type) throws Exception {
        NewFunctionButtonPopup popup = addPopup(buttons);
        // The choice runs later, so saveButtonEditor can wait for the button editor that follows.
        later(() -> {
            ((JList<?>) get(popup, "list")).setSelectedValue(type, false);
            popup.close(true);
        });
        saveButtonEditor();
    }

    @Test
    void aDraggedButtonMovesAmongTheOthersWithOrWithoutALayersButton() throws Exception {
        EditorDriver run = new EditorDriver(dir);
        FunctionButtonsEditor buttons = open(run);

        // the sample has no layers button: print is dragged behind the two added buttons
        add(buttons, FunctionButtonType.EMAIL_LINK);
        add(buttons, FunctionButtonType.EXPORT_FILE);
        // Three sample rows plus the email and export rows.
        waitFor(() -> rows(buttons).size() == 5);
        RowComponent export = row(buttons, FunctionButtonType.EXPORT_FILE);
        // The drop height is the export row's bottom edge in the container, so print lands after
        // export.
        drop(row(buttons, FunctionButtonType.PRINT_MODEL), edt(() -> export.getY() + export.getHeight()));
        // a layers button added now, then print dragged back to the front
        add(buttons, FunctionButtonType.LAYERS);
        waitFor(() -> rows(buttons).size() == 6);
        // Dropped at height 0 after the layers button exists. The saved order below still shows
        // layers and language ahead of print.
        drop(row(buttons, FunctionButtonType.PRINT_MODEL), 0);

        List<String> saved = new ArrayList<>();
        save(run).get("functionButtons").forEach(b -> saved.add(b.get("type").asText()));
        assertEquals(List.of("layers", "language", "printModel", "emailLink", "exportFile", "search"), saved);
    }
}
