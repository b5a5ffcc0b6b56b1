// Stands in for the host program: an attribute value.
package se.pelrabex.extensions.store;

public interface MTAttribute {

    MTAttributeTypeHeader getType();

    String getData(MTLanguage language);
}
