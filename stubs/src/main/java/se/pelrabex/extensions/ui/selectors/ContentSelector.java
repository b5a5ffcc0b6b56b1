// Stands in for the host program: a multi-select widget whose result is some content (a query).
package se.pelrabex.extensions.ui.selectors;

import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

public interface ContentSelector<T> {

    JComponent getSelectorUI();

    T getSelectedContent();

    void addChangeListener(ChangeListener listener);

    void setAlwaysSelected(Predicate<? super Object> alwaysSelected);
}
