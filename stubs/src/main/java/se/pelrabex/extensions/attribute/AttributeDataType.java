// Stands in for the host program: a data type of attribute values.
package se.pelrabex.extensions.attribute;

public interface AttributeDataType {

    String getID();
}
