/*
 * Provides a one-column toolbar of icon buttons for managing a filter list. It runs none of the
 * list logic itself: five buttons each run one Runnable passed in by the caller when clicked. The
 * caller decides what up, down, remove, add and edit do, and this panel only connects clicks to
 * those callbacks.
 */
package se.pelrabex.pages.editor.widgets.filterSelectors;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.pages.helpers.UIHelper;

public class FilterSelectionToolPanel extends JPanel {

    private final JButton btnAdd;
    private final JButton btnEdit;
    private final JButton btnRemove;
    private final JButton btnCopy;
    private final JButton btnDown;
    private final JButton btnUp;

    public FilterSelectionToolPanel(Runnable moveUpwards, Runnable moveDownwards, Runnable removeFilter,
                                    Runnable addFilter, Runnable editFilter) {
        // Every button is added with span and wrap, so each sits on its own row and the buttons
        // stack vertically in the order they are added.
        this.setLayout(new MigLayout(""));
        // The second argument is null for every button, so the buttons show only their icons.
        this.btnAdd = UIHelper.getIconButton("icon:o24/plus.png", null);
        this.btnEdit = UIHelper.getIconButton("icon:o24/pencil.png", null);
        this.btnRemove = UIHelper.getIconButton("icon:o24/garbage_can.png", null);
        this.btnCopy = UIHelper.getIconButton("icon:o24/copy.png", null);
        this.btnUp = UIHelper.getIconButton("icon:o24/arrow_up.png", null);
        this.btnDown = UIHelper.getIconButton("icon:o24/arrow_down.png", null);

        // These are mouse listeners, not action listeners, so the callbacks fire only on a mouse
        // click on the button and not when it is activated from the keyboard.
        this.btnUp.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                moveUpwards.run();
            }
        });
        this.btnDown.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                moveDownwards.run();
            }
        });
        this.btnRemove.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                removeFilter.run();
            }
        });
        this.btnAdd.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                addFilter.run();
            }
        });
        this.btnEdit.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                editFilter.run();
            }
        });

        this.add(this.btnAdd, "span, wrap");
        this.add(this.btnEdit, "span, wrap");
        this.add(this.btnRemove, "span, wrap");
        this.add(this.btnCopy, "span, wrap");
        this.add(this.btnUp, "span, wrap");
        // The last button has no wrap, since no component follows it in this panel.
        this.add(this.btnDown, "span");
    }
}
