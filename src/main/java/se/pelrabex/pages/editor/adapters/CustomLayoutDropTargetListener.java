/*
 * Turns a CustomLayoutPanel into a drop target for dragged custom layouts. A drop hands the
 * dropped CustomLayoutable and this panel's zero-based position to the rearrange callback.
 */
package se.pelrabex.pages.editor.adapters;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.util.function.BiConsumer;

import se.pelrabex.pages.dto.layout.CustomLayoutable;
import se.pelrabex.pages.editor.widgets.customlayoutselectors.CustomLayoutPanel;

public class CustomLayoutDropTargetListener extends DropTargetAdapter {
   /**
    * Registers this listener on the panel for copy actions, active from construction.
    */
   private final DropTarget dropTarget;
   private final CustomLayoutable customLayoutable;
   private final BiConsumer<CustomLayoutable, Integer> rearrangeCustomLayout;
   /**
    * Fixed at construction from the panel's priority, so priority 1 gives index 0.
    */
   int currentIndex;

   public CustomLayoutDropTargetListener(
         CustomLayoutPanel customLayoutPanel,
         BiConsumer<CustomLayoutable,
         Integer> rearrangeCustomLayout) {

      currentIndex = customLayoutPanel.getCustomLayoutable().getPriority() - 1;
      customLayoutable = customLayoutPanel.getCustomLayoutable();
      this.rearrangeCustomLayout = rearrangeCustomLayout;
      dropTarget = new DropTarget(
            customLayoutPanel,
            DnDConstants.ACTION_COPY,
            this,
            true,
            null);
   }

   @Override
   public void drop(DropTargetDropEvent event) {
      try {
         Transferable tr = event.getTransferable();
         var droppedLayoutable =
               (CustomLayoutable) tr.getTransferData(
                     TransferableCustomLayout.CUSTOM_LAYOUT_FLAVOR);

         if (event.isDataFlavorSupported(
               TransferableCustomLayout.CUSTOM_LAYOUT_FLAVOR)) {

            if (currentIndex == Integer.MAX_VALUE - 1) {
               event.rejectDrop();
            }

            event.acceptDrop(DnDConstants.ACTION_COPY);

            // The callback gets the dragged item and the target position; this panel's own
            // layoutable is not passed.
            rearrangeCustomLayout.accept(droppedLayoutable, currentIndex);

            event.dropComplete(true);
         } else {
            event.rejectDrop();
         }
      } catch (Exception e) {
         e.printStackTrace();
         event.rejectDrop();
      }
   }
}
