// Stands in for the host program: an icon button action shown beside a row.
package se.pelrabex.mt.ui.dnd;

import java.awt.Component;
import java.net.URL;
import java.util.function.Consumer;

public class RowAction {

    private final URL icon;
    private final Consumer<Component> action;

    private RowAction(URL icon, Consumer<Component> action) {
        this.icon = icon;
        this.action = action;
    }

    public static RowAction createRowAction(URL icon, Runnable action) {
        return new RowAction(icon, invoker -> action.run());
    }

    /** The action receives the clicked button. */
    public static RowAction createRowAction(URL icon, Consumer<Component> action) {
        return new RowAction(icon, action);
    }

    URL getIcon() {
        return icon;
    }

    void perform(Component invoker) {
        action.accept(invoker);
    }
}
