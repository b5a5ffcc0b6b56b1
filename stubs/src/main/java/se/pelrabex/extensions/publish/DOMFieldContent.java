// Stands in for the host program: extension-field content handled by a script function in the page.
package se.pelrabex.extensions.publish;

public interface DOMFieldContent extends FieldContent {

    String getManipulatorFn();
}
