/*
 * Holds matrix summaries keyed by matrix key and exposes them only through a read-only view.
 */
package se.pelrabex.pages.dto;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MatrixIndexDto {

    private final Map<String, MatrixSummaryDto> matrixKeyToTitles = new HashMap<>();

    public MatrixIndexDto(Map<String, MatrixSummaryDto> matrixKeyToTitles) {
        // Null is rejected; entries are copied, so later changes to the argument don't show here.
        this.matrixKeyToTitles.putAll(Objects.requireNonNull(matrixKeyToTitles));
    }

    public Map<String, MatrixSummaryDto> getMatrices() {
        return Collections.unmodifiableMap(matrixKeyToTitles);
    }
}
