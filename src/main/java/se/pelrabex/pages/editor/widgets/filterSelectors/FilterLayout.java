/*
 * Draws one filter as a row showing its title and element count, and wires the row into drag and
 * drop and into selection. Dragging the row wraps its FilterDto in a TransferableFilterLayout.
 * Dropping onto another row goes through FilterLayoutDropTargetListener to the rearrange callback.
 * A click reports the row to the select callback, and a double click also runs the edit action.
 */
package se.pelrabex.pages.editor.widgets.filterSelectors;

import java.awt.Cursor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.pages.dto.layout.FilterDto;
import se.pelrabex.pages.editor.ModelObjectLayout.LayoutType;
import se.pelrabex.pages.editor.adapters.FilterLayoutDropTargetListener;
import se.pelrabex.pages.editor.adapters.TransferableFilterLayout;

public class FilterLayout extends JPanel implements DragGestureListener {

    private final JLabel lblTitle;
    private final JLabel lblElementCount;
    private final FilterDto filterDto;
    private final Consumer<FilterLayout> selectFilterCallback;

    public FilterLayout(FilterDto filterDto,
                        BiConsumer<FilterDto, Integer> rearrangeFilterLayout,
                        Consumer<FilterLayout> selectFilterCallback,
                        Runnable editFilter) {
        this.filterDto = filterDto;
        this.selectFilterCallback = selectFilterCallback;

        lblTitle = new JLabel(filterDto.getTitle());
        // Default filters get an empty count label. Any other filter reads, for example, "12
        // Models" for the MODEL type and "12 Objects" for every other type.
        if (filterDto.isDefault()) lblElementCount = new JLabel("");
        else lblElementCount = new JLabel((filterDto.getType() == LayoutType.MODEL) ?
                filterDto.getLastElementCount() + " Models" : filterDto.getLastElementCount() + " Objects");
        // Uses two columns: the title column grows while the count column keeps its size, and the
        // title is at least 200 pixels wide.
        setLayout(new MigLayout("insets 1, fill", "[grow][]"));
        add(lblTitle, "width 200::");
        add(lblElementCount, "width 100");

        // The listener registers itself on this row through its DropTarget, so the returned object
        // need not be kept.
        new FilterLayoutDropTargetListener(this, rearrangeFilterLayout);
        DragSource ds = new DragSource();
        // A drag gesture on this row calls dragGestureRecognized below.
        ds.createDefaultDragGestureRecognizer (this, DnDConstants.ACTION_COPY, this);


        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                setAsSelected();
            }
        });

        // Runs beside the single-click listener. In a double click, the first click selects the
        // row, and the second click selects it again and then runs editFilter.
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    setAsSelected();
                    editFilter.run();
                }
            }
        });
    }
    @Override
    public void dragGestureRecognized(DragGestureEvent event) {

        Cursor cursor = Cursor.getDefaultCursor();
        // Uses the copy-drop cursor for a copy action and the default cursor otherwise.
        if (event.getDragAction() == DnDConstants.ACTION_COPY) {
            cursor = DragSource.DefaultCopyDrop;

        }
        // begin the drag
        event.startDrag (cursor, getTransferable());
    }
    private TransferableFilterLayout getTransferable() {
        return new TransferableFilterLayout(filterDto);
    }

    public FilterDto getFilterDto() {
        return filterDto;
    }

    public void setAsSelected() {
        selectFilterCallback.accept(this);
    }
}
