/*
 * A popup list of field types, each paired with a label, where hovering selects the row under the
 * mouse and clicking a row closes the popup. Confirming or hiding the popup passes the selected
 * index and pair to onSelection, so whatever is selected when it hides is reported, and leaving
 * the list beforehand clears that selection.
 */
package se.pelrabex.pages.editor.widgets;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.BiConsumer;

import javafx.util.Pair;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.pages.dto.layout.FieldType;

public class FieldTypeSelectorPopup extends UIPopup {

    private final JList<Pair<FieldType, String>> list;
    private final BiConsumer<Integer, Pair<FieldType, String>> onSelection;

    public FieldTypeSelectorPopup(Window parent, ListModel<Pair<FieldType, String>> model, final BiConsumer<Integer, Pair<FieldType, String>> onSelection) {
        super(parent, false, true);
        this.list = new JList<>(model);
        this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.onSelection = onSelection;

        setLayout(new MigLayout("insets 0 0 0 0"));

        add(list);

        list.addMouseListener(new MouseAdapter() {

            // Set once a row is clicked, so that a later mouseExited does not wipe the chosen row.
            private boolean closed = false;

            @Override
            public void mouseReleased(MouseEvent e) {
                // locationToIndex returns the nearest row even for a point below the last one, so
                // the cell bounds check limits closing to clicks on an actual row.
                int idx = list.locationToIndex(e.getPoint());
                if (idx != -1) {
                    if (list.getCellBounds(idx, idx).contains(e.getPoint())) {
                        closed = true;
                        close(true);
                    }
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (!closed) {
                    list.clearSelection();
                }
            }
        });

        list.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // On an empty list the index is -1, which clears the selection.
                list.setSelectedIndex(list.locationToIndex(e.getPoint()));
            }
        });
    }

    @Override
    protected void onConfirm() {
        if (onSelection != null && list.getSelectedValue() != null) {
            onSelection.accept(list.getSelectedIndex(), list.getSelectedValue());
        }
    }

    @Override
    protected void onCancel() {
    }

    /**
     * Hiding counts as confirming, so the current selection is reported; onConfirm skips the
     * callback when nothing is selected.
     */
    @Override
    protected void onHide() {
        onConfirm();
    }

    public ListModel<Pair<FieldType, String>> getModel() {
        return this.list.getModel();
    }

    public void setCellRenderer(ListCellRenderer<Pair<FieldType, String>> renderer) {
        this.list.setCellRenderer(renderer);
    }
}
