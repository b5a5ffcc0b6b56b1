package se.pelrabex.pages.editor.adapters;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import se.pelrabex.pages.dto.layout.FilterDto;

/**
 * Wraps one FilterDto for drag and drop inside the running program and offers it under a single
 * flavor whose representation class is FilterDto.
 */
public class TransferableFilterLayout implements Transferable {

    /**
     * Protected and static so that FilterLayoutDropTargetListener, in this package, reads a drop
     * with this same flavor.
     */
    protected final static DataFlavor filterFlavor
            = new DataFlavor(FilterDto.class,
            "FilterFlavor Layout");

    protected static final DataFlavor[] supportedFlavors = {
            filterFlavor

    };

    private final FilterDto filterDto;

    public TransferableFilterLayout(FilterDto filterDto) { this.filterDto = filterDto; }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return supportedFlavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor.equals(filterFlavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (flavor.equals(filterFlavor)) {
            // Hands back the wrapped object itself, so the drop side works on the instance held by
            // the dragged row.
            return filterDto;
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
