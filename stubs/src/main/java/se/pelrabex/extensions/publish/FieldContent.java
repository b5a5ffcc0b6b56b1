// Stands in for the host program: one piece of extension-field content.
package se.pelrabex.extensions.publish;

public interface FieldContent {

    String getContentID();
}
