/*
 * Four values: model and object, each also in an accessibility variant.
 */
package se.pelrabex.pages.dto.layout;

public enum Availability {
    MODEL, OBJECT, ACCESSIBILITY_MODEL, ACCESSIBILITY_OBJECT
}
