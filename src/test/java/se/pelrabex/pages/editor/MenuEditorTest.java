/*
 * Exercises the menu editor. Items of several types are added through the new-item popup and their
 * item editors, one sample item is deleted and another is dragged to the front, and the result is
 * read from the saved layout.json and the published layout.js. Two smaller tests cover a logo and
 * header colour chosen in the menu design, and a profile whose menus array is empty. Each dialog
 * step waits for its window with waitWindow or waitFor, and clicks that open further windows go
 * through later so the test thread stays free to wait.
 */
package se.pelrabex.pages.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.pages.editor.EditorDriver.button;
import static se.pelrabex.pages.editor.EditorDriver.edt;
import static se.pelrabex.pages.editor.EditorDriver.find;
import static se.pelrabex.pages.editor.EditorDriver.get;
import static se.pelrabex.pages.editor.EditorDriver.later;
import static se.pelrabex.pages.editor.EditorDriver.waitFor;
import static se.pelrabex.pages.editor.EditorDriver.waitWindow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import se.pelrabex.mt.ui.colors.UIColorPickerButton;
import se.pelrabex.mt.ui.dnd.RowComponent;
import se.pelrabex.pages.dto.layout.MenuItemType;
import se.pelrabex.pages.editor.widgets.ContentChooser;
import se.pelrabex.pages.editor.widgets.NewMenuItemPopup;
import se.pelrabex.pages.editor.widgets.SubMenuPopup;
import se.pelrabex.pages.helpers.MenuProviderFacade;
import se.pelrabex.pages.publish.TestProfiles;

class MenuEditorTest {

    @TempDir
    Path dir;

    /**
     * Dispatches only a release and a click, with no press, at (x, y) in the component's own
     * coordinates; the tests use it on labels, rows and lists, always from inside edt.
     */
    static void release(Component c, int x, int y, int count) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, count, false, MouseEvent.BUTTON1));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, count, false, MouseEvent.BUTTON1));
    }

    /** Picks a type in the new-item popup under the add label and returns the item editor it opens. */
    static MenuItemEditor add(Component addLabel, MenuItemType type) throws Exception {
        edt(() -> {
            // A release at (2, 2) on the add label opens the popup of item types.
            release(addLabel, 2, 2, 1);
            return null;
        });
        NewMenuItemPopup popup = waitWindow(NewMenuItemPopup.class);
        later(() -> {
            // Selects the type and closes the popup with true, after which the item editor for
            // that type is awaited as its own window.
            find(popup, JList.class, l -> true).setSelectedValue(type, false);
            popup.close(true);
        });
        return waitWindow(MenuItemEditor.class);
    }

    /** Chooses by title in the stand-in selector that the item editor's content chooser opens. */
    static void choose(MenuItemEditor itemEditor, String title) throws Exception {
        // the chooser closes when it loses the focus, which the item editor may still take: clicked again after a second
        int[] polls = {0};
        // polls[0] counts the waitFor calls. The chooser button is clicked again on the first call
        // and on every tenth after it, and the wait ends once a window from a contentchoosers
        // package is open.
        Window chooser = waitFor(() -> {
            if (polls[0]++ % 10 == 0) {
                later(() -> find(find(itemEditor, ContentChooser.class, c -> true), JButton.class, b -> true).doClick());
            }
            return EditorDriver.window(w -> w.getClass().getPackageName().endsWith("contentchoosers")).orElse(null);
        });
        edt(() -> {
            // The list is found by its name, selectorList. Each row's rendered label text is
            // compared with title, and the last match wins.
            JList<?> list = find(chooser, JList.class, l -> "selectorList".equals(l.getName()));
            for (int i = 0; i < list.getModel().getSize(); i++) {
                if (title.equals(((JLabel) render(list, i)).getText())) {
                    list.setSelectedIndex(i);
                }
            }
            // A double release on the list picks the selected row, and the wait that follows ends
            // when the item editor's Save button is enabled.
            release(list, 2, 2, 2);
            return null;
        });
        waitFor(() -> edt(() -> button(itemEditor, "Save").isEnabled()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Component render(JList list, int index) {
        return list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(index), index, false, false);
    }

    static void save(MenuItemEditor itemEditor) throws Exception {
        later(() -> button(itemEditor, "Save").doClick());
        // The item editor counts as saved once it is no longer showing.
        waitFor(() -> edt(() -> !itemEditor.isShowing()));
    }

    @Test
    void modelObjectNewVersionsAndSubMenuItemsAreSavedAndPublished() throws Exception {
        EditorDriver run = new EditorDriver(dir);
        CenterContainer center = get(run.editor, "centerContainer");
        MenuEditor menuEditor = get(center, "menuEditor");
        // The matrix menu provider loads in the background, so no item is added until isLoaded is
        // true.
        waitFor(() -> ((MenuProviderFacade) get(menuEditor, "matrixMenuProvider")).isLoaded());
        edt(() -> {
            // A release inside the menu area at (10, 10) comes before the add label is used.
            release(get(center, "pnlMenuArea"), 10, 10, 1);
            return null;
        });
        Component addLabel = get(menuEditor, "lblAddMenuItem");

        MenuItemEditor itemEditor = add(addLabel, MenuItemType.MODEL);
        choose(itemEditor, "Handle order");
        save(itemEditor);

        itemEditor = add(addLabel, MenuItemType.OBJECT);
        choose(itemEditor, "Sales");
        save(itemEditor);

        itemEditor = add(addLabel, MenuItemType.NEW_VERSIONS);
        // The new-versions item gets 14 days, which is later checked as settings.numOfDays.
        find(itemEditor, JSpinner.class, s -> true).setValue(14);
        save(itemEditor);

        itemEditor = add(addLabel, MenuItemType.SUB_MENU);
        find(itemEditor, JTextField.class, t -> true).setText("More");
        save(itemEditor);
        // Saving the sub-menu item shows its SubMenuPopup within the centre container; that
        // popup's own add label adds the nested matrix item.
        SubMenuPopup subMenu = waitFor(() -> edt(() -> EditorDriver.all(center)
                .filter(SubMenuPopup.class::isInstance).map(SubMenuPopup.class::cast).filter(Component::isShowing).findFirst().orElse(null)));
        MenuItemEditor matrixEditor = add(get(subMenu, "lblAddMenuItem"), MenuItemType.MATRIX);
        // The matrix list is polled for by its name, matrixList, and index 0 picks the first
        // matrix.
        JList<?> matrices = waitFor(() -> edt(() -> EditorDriver.all(matrixEditor).filter(c -> "matrixList".equals(c.getName()))
                .map(JList.class::cast).findFirst().orElse(null)));
        edt(() -> {
            matrices.setSelectedIndex(0);
            return null;
        });
        save(matrixEditor);

        // the sample's "Organisation" item is deleted, then the new-versions item dragged to the front
        Component menuRow = waitFor(() -> edt(() -> EditorDriver.all(menuEditor).filter(c -> c instanceof MenuItemLayout l
                && l.getMenuItemDto().getTitle(se.pelrabex.mt.rest.RestLocale.en_GB).equals("Organisation")).findFirst().orElse(null)));
        // The last JButton under the Organisation row's parent deletes it; the click is queued
        // with later because the UIPopup confirmation it opens is answered next.
        later(() -> EditorDriver.all(menuRow.getParent()).filter(JButton.class::isInstance).map(JButton.class::cast)
                .reduce((first, last) -> last).orElseThrow().doClick());
        Window confirmation = waitWindow(se.pelrabex.mt.ui.dialog.UIPopup.class);
        later(() -> button(confirmation, javax.swing.UIManager.getString("OptionPane.okButtonText")).doClick());
        edt(() -> {
            // The new-versions row is found through the type of its wrapped MenuItemLayout.
            RowComponent newVersions = EditorDriver.all(menuEditor).filter(c -> c instanceof RowComponent r
                    && ((MenuItemLayout) r.getWrapped()).getMenuItemDto().getType() == MenuItemType.NEW_VERSIONS)
                    .map(RowComponent.class::cast).findFirst().orElseThrow();
            // The release goes to the row's own icon label, at x equal to minus the row's offset
            // in its parent, which puts the drop point at the front of the list.
            release(find(newVersions, JLabel.class, l -> l.getIcon() != null && l.getParent() == newVersions), -newVersions.getX(), 2, 1);
            return null;
        });

        run.save();
        // the editor writes the profile in the background after it has closed
        String saved = waitFor(() -> {
            try {
                return run.entry("layout.json").contains("newVersions") ? run.entry("layout.json") : null;
            } catch (java.io.IOException ex) {
                return null;
            }
        });
        // The sample's items without Organisation plus the four added ones make six. newVersions
        // was dragged to index 0, the two kept sample items follow, then the model item at 3, the
        // object item at 4 and the sub-menu at 5.
        JsonNode items = new ObjectMapper().readTree(saved).get("menus").get(0).get("items");
        assertEquals("newVersions", items.get(0).get("type").asText());
        assertEquals(14, items.get(0).get("settings").get("numOfDays").asInt());
        assertEquals(6, items.size());
        assertEquals("handle-order", items.get(3).get("settings").get("modelWebId").asText());
        assertTrue(items.get(4).get("settings").get("objectUuid").isTextual());
        JsonNode subMenuItem = items.get(5);
        assertEquals("More", subMenuItem.get("titles").get("en_GB").asText());
        assertEquals(1, subMenuItem.get("settings").get("items").size());
        // The sub-menu holds only the one matrix item, and its matrix key is saved as text.
        assertTrue(subMenuItem.get("settings").get("items").get(0).get("settings").get("matrixKey").isTextual());

        String published = InfoPanelsEditorTest.publish(run, dir.resolve("site"));
        assertTrue(published.contains("\"newVersions\""), published);
        assertTrue(published.contains("\"More\""));
        assertTrue(published.contains("\"matrix\""));
    }

    @Test
    void aLogoAndAHeaderColourChosenInTheMenuDesignAreSaved() throws Exception {
        Path logo = dir.resolve("logo.png");
        // A 40 by 20 PNG is written before the editor opens, so the file chooser can select it.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", logo.toFile());
        EditorDriver run = new EditorDriver(dir);
        later(() -> ((JButton) get(InfoPanelsEditorTest.center(run), "btnDesignMenu")).doClick());
        MenuDesignEditor design = get(run.editor, "menuDesignEditor");
        waitFor(() -> edt(design::isShowing));
        later(() -> ((JButton) get(design, "btnEditLogo")).doClick());
        LogoEditor logoEditor = waitWindow(LogoEditor.class);
        later(() -> button(logoEditor, "Browse...").doClick());
        // The file chooser's window is found as any window that holds a JFileChooser.
        Window chooserWindow = waitFor(() -> edt(() -> EditorDriver.window(w -> EditorDriver.all(w).anyMatch(JFileChooser.class::isInstance)).orElse(null)));
        JFileChooser chooser = find(chooserWindow, JFileChooser.class, c -> true);
        edt(() -> {
            chooser.setSelectedFile(logo.toFile());
            chooser.approveSelection();
            return null;
        });
        // Waits until the logo editor has taken the file name before its Save is pressed.
        waitFor(() -> edt(() -> "logo.png".equals(logoEditor.getSelectedFileName())));
        edt(() -> {
            // The logo editor is saved and the header colour is set in one event-thread task; red
            // 0x12, green 0x34 and blue 0x56 are saved as #123456.
            button(logoEditor, "Save").doClick();
            ((UIColorPickerButton) get(design, "cpbtnBackgroundColor")).setColor(new Color(0x12, 0x34, 0x56));
            return null;
        });

        JsonNode layout = InfoPanelsEditorTest.save(run);
        assertEquals("logo.png", layout.get("menuDesignDto").get("logo").asText());
        assertEquals("#123456", layout.get("theme").get("headerBackgroundColor").asText());
        try (ZipFile zip = new ZipFile(run.zip.toFile())) {
            // The zip stores the logo image as banner.png, and a width of 40 shows it is the image
            // from the chosen file.
            assertEquals(40, ImageIO.read(zip.getInputStream(zip.getEntry("banner.png"))).getWidth());
        }
    }

    @Test
    void anItemAddedToAProfileWithoutMenusIsSaved() throws Exception {
        // Writes the profile with an empty menus array before the editor opens.
        TestProfiles.profile(dir, "profile", layout -> layout.putArray("menus"));
        EditorDriver run = new EditorDriver(dir);
        CenterContainer center = get(run.editor, "centerContainer");
        MenuEditor menuEditor = get(center, "menuEditor");
        edt(() -> {
            release(get(center, "pnlMenuArea"), 10, 10, 1);
            return null;
        });
        MenuItemEditor itemEditor = add(get(menuEditor, "lblAddMenuItem"), MenuItemType.NEW_VERSIONS);
        save(itemEditor);

        JsonNode menus = InfoPanelsEditorTest.save(run).get("menus");
        // Adding an item to a profile with no menus leaves exactly one menu, and its first item is
        // the new one.
        assertEquals(1, menus.size());
        assertEquals("newVersions", menus.get(0).get("items").get(0).get("type").asText());
    }
}
