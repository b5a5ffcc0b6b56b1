/*
 * Enumerates two layout kinds, MODEL and OBJECT, as fixed constants.
 */
package se.pelrabex.pages.dto.layout;

public enum LayoutType {
    MODEL,
    OBJECT;
}
