/*
 * Makes each FilterLayout row a drop target for dragged filters. A drop reads the FilterDto out of
 * the transfer and passes it, with this row's zero-based position, to the rearrange callback,
 * which reorders the list.
 */
package se.pelrabex.pages.editor.adapters;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.util.function.BiConsumer;

import se.pelrabex.pages.dto.layout.FilterDto;
import se.pelrabex.pages.editor.widgets.filterSelectors.FilterLayout;

public class FilterLayoutDropTargetListener extends DropTargetAdapter {

    private final DropTarget dropTarget;
    private final FilterDto filterDto;
    private final BiConsumer<FilterDto, Integer> rearrangeFilterLayout;
    /**
     * Taken from the row's priority when the listener is built, so priority 3 gives index 2. A row
     * at priority Integer.MAX_VALUE gives Integer.MAX_VALUE - 1.
     */
    int currentIndex;

    public FilterLayoutDropTargetListener(FilterLayout filterLayout,
                                          BiConsumer<FilterDto, Integer> rearrangeFilterLayout) {
        currentIndex = filterLayout.getFilterDto().getPriority() -1;
        filterDto = filterLayout.getFilterDto();
        this.rearrangeFilterLayout = rearrangeFilterLayout;
        // Creating the DropTarget with this listener registers the listener on the row.
        dropTarget = new DropTarget(filterLayout, DnDConstants.ACTION_COPY, this, true, null);
    }

    @Override
    public void drop(DropTargetDropEvent event) {
        try {
            Transferable tr = event.getTransferable();
            FilterDto droppedFilterDto = (FilterDto)tr.getTransferData(TransferableFilterLayout.filterFlavor);
            if (event.isDataFlavorSupported(TransferableFilterLayout.filterFlavor)) {
                if (currentIndex == Integer.MAX_VALUE - 1) event.rejectDrop();
                event.acceptDrop(DnDConstants.ACTION_COPY);
                rearrangeFilterLayout.accept(droppedFilterDto, currentIndex);
                event.getDropTargetContext().dropComplete(true);
            } else {
                event.rejectDrop();
            }
        } catch (Exception e) {
            // A failure while reading the transfer or while rearranging is printed and the drop is
            // refused, so the exception does not reach the drag-and-drop machinery.
            e.printStackTrace();
            event.rejectDrop();
        }
    }
}
