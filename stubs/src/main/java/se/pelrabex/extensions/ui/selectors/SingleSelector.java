// Stands in for the host program: a widget for picking one item.
package se.pelrabex.extensions.ui.selectors;

import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

public interface SingleSelector<T> {

    JComponent getSelectorUI();

    Optional<T> getSingleSelectedContent();

    /** True once the user has made a final choice (e.g. a double-click). */
    boolean isContentChosen();

    /** True while an item is highlighted. */
    boolean isContentSelected();

    void addChangeListener(ChangeListener listener);
}
