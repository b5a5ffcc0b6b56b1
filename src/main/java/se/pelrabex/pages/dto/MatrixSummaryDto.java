package se.pelrabex.pages.dto;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Immutable. Titles are keyed by combined ISO code, e.g. "en_GB".
 */
public class MatrixSummaryDto {
    private final Map<String, String> titles;

    public MatrixSummaryDto(Map<String, String> titles) {
        this.titles = Collections.unmodifiableMap(new HashMap<>(titles));
    }

    public Map<String, String> getTitles() {
        return titles;
    }
}
