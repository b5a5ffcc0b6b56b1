// Stands in for the host program: the data type of an attribute type.
package se.pelrabex.extensions.store;

public interface MTAttributeTypeHeader {

    String getDataType();

    String getRefinement(MTLanguage language);
}
