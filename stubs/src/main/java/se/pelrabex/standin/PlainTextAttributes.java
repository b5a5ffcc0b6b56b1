// Stands in for the host program: its plain-text attribute data type and the presenter that shows it.
package se.pelrabex.standin;

import java.util.Optional;

import org.apache.commons.lang3.StringEscapeUtils;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.PreparedAttribute;

public class PlainTextAttributes implements AttributeDataType, AttributePresenter {

    public static final String ID = "se.pelrabex.text";

    record Prepared(String value) implements PreparedAttribute {
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public boolean isSupported(AttributeDataType type) {
        return ID.equals(type.getID());
    }

    @Override
    public PreparedAttribute prepare(String rawValue, String refinement, AttributeDataType type, String objectUUID) {
        return new Prepared(rawValue == null ? "" : rawValue);
    }

    @Override
    public String stringPresentation(PreparedAttribute attribute) {
        return ((Prepared) attribute).value();
    }

    @Override
    public Optional<String> htmlPresentation(PreparedAttribute attribute) {
        return Optional.of(StringEscapeUtils.escapeHtml4(stringPresentation(attribute)));
    }
}
