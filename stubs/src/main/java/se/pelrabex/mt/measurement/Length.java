// Stands in for the host program: a length with its unit.
package se.pelrabex.mt.measurement;

import java.math.BigDecimal;

public final class Length {

    private final double value;
    private final Unit unit;

    public Length(double value, Unit unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * The value without trailing zeros followed by the unit symbol, e.g. "120px" or "12.5px".
     */
    public String toCanonicalString() {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString() + unit.getSymbol();
    }

    @Override
    public String toString() {
        return toCanonicalString();
    }
}
