/*
 * Wraps one CustomLayoutable so AWT drag and drop can carry it under a single custom DataFlavor,
 * which the drop listener in this package reads back.
 */
package se.pelrabex.pages.editor.adapters;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import se.pelrabex.pages.dto.layout.CustomLayoutable;

public class TransferableCustomLayout implements Transferable {

   /**
    * Built from the class plus a display name, so it equals any flavor with the same MIME type and
    * representation class. It is protected so the drop listener in the same package can use it.
    */
   protected static final DataFlavor CUSTOM_LAYOUT_FLAVOR =
         new DataFlavor(CustomLayoutable.class, "CustomLayout");

   protected static final DataFlavor[] supportedFlavors = {CUSTOM_LAYOUT_FLAVOR};
   private final CustomLayoutable customLayoutable;

   public TransferableCustomLayout(CustomLayoutable customLayoutable) {
      this.customLayoutable = customLayoutable;
   }

   @Override
   public DataFlavor[] getTransferDataFlavors() {
      return supportedFlavors;
   }

   @Override
   public boolean isDataFlavorSupported(DataFlavor flavor) {
      return flavor.equals(CUSTOM_LAYOUT_FLAVOR);
   }

   /**
    * Returns the wrapped object for the custom flavor, and throws UnsupportedFlavorException for
    * any other flavor, as Transferable requires.
    */
   @Override
   public Object getTransferData(DataFlavor flavor)
         throws UnsupportedFlavorException {
      if (flavor.equals(CUSTOM_LAYOUT_FLAVOR)) {
         return customLayoutable;
      } else {
         throw new UnsupportedFlavorException(flavor);
      }
   }
}
