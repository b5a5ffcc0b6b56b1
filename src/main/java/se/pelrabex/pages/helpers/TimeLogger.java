/*
 * Measures named phases of a run by wall-clock time and formats them as a text table. Each start
 * call closes the previous step by adding the time since the last call to that step's total, so a
 * repeated step name accumulates. stop closes the last step and sums all totals, after which only
 * getReport may be called. getReport lists the steps longest first, with milliseconds and share of
 * the total.
 */
package se.pelrabex.pages.helpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TimeLogger {

    
    private static final String[] COLUMN_NAMES = new String[] {
        "Step",
        "Time",
        "Percent"
    };
    
    /**
     * -1 marks unset: start and previous until the first start call, total until stop; start
     * serves only as the first-call marker.
     */
    private long start = -1;
    private long previous = -1;
    private Map<String, Long> stepDuration = new LinkedHashMap<>();
    private long total = -1;
    private String thisStep = null;
    
    public void start(String nextStep) {
        if (total != -1) {
            throw new IllegalStateException("Timer has already been stopped");
        }
        long now = System.currentTimeMillis();
        if (start == -1) {
            start = now;
            previous = now;
        } else {
            // Example: start("parse") at 1000 ms, then start("write") at 1250 ms, adds 250 ms to
            // parse; a later start("parse") adds to that same entry.
            long duration = now - previous;
            long totalDuration = stepDuration.getOrDefault(thisStep, 0l);
            totalDuration = totalDuration + duration;
            stepDuration.put(thisStep, totalDuration);
        }
        previous = now;
        thisStep = nextStep;
    }
    
    public String getReport() {
        if (total == -1) {
            throw new IllegalStateException("Timer has not been stopped yet");
        }
        Map<String, String> duration = stepDuration.entrySet()
                .stream().collect(Collectors.toMap(
                        entry -> entry.getKey(),
                        entry -> toTime(entry.getValue())
                ));
        Map<String, String> percent = stepDuration.entrySet()
                .stream().collect(Collectors.toMap(
                        entry -> entry.getKey(),
                        entry -> toPercent(entry.getValue(), total)
                ));
        
        // Each column is as wide as its longest value plus one, and at least its header plus one;
        // step names of at most 3 characters still get width 5 from "Step".
        int stepNameColumnLength
                = stepDuration.keySet()
                .stream()
                .mapToInt(String::length)
                .max()
                .orElse(0) + 1;
        stepNameColumnLength = Math.max(stepNameColumnLength, COLUMN_NAMES[0].length() + 1);
        int durationColumnLength = duration.values()
                .stream()
                .mapToInt(String::length)
                .max()
                .orElse(0) + 1;
        durationColumnLength = Math.max(durationColumnLength, COLUMN_NAMES[1].length() + 1);
        
        int percentColumnLength = percent.values()
                .stream()
                .mapToInt(String::length)
                .max()
                .orElse(0) + 1;
        percentColumnLength = Math.max(percentColumnLength, COLUMN_NAMES[2].length() + 1);
        
        
        StringBuilder builder = new StringBuilder();
        builder.append(String.format(
                getFormatString(stepNameColumnLength, durationColumnLength, percentColumnLength, false),
                COLUMN_NAMES[0],
                COLUMN_NAMES[1],
                COLUMN_NAMES[2]));
        builder.append("\n");
        // The 2 counts the single spaces the format string puts between the three columns.
        int allColumnLengths = stepNameColumnLength + durationColumnLength + percentColumnLength + 2;
        for (int i = 0; i < allColumnLengths; i++) {
            builder.append("=");
        }
        builder.append("\n");
        for (String stepName : getSortedStepNames()) {
            builder.append(String.format(
                    getFormatString(stepNameColumnLength, durationColumnLength, percentColumnLength, true),
                    stepName,
                    duration.get(stepName),
                    percent.get(stepName)
            ));
            builder.append("\n");
        }
        for (int i = 0; i < allColumnLengths; i++) {
            builder.append("=");
        }
        builder.append("\n");
        // The total row ends without a newline, unlike the rows above it.
        builder.append(String.format(
                    getFormatString(stepNameColumnLength, durationColumnLength, percentColumnLength, true),
                    "Total",
                    toTime(total),
                    toPercent(total, total)
            ));
        
        return builder.toString();
    }
    
    private List<String> getSortedStepNames() {
        List<String> names = new ArrayList<>(stepDuration.keySet());
        names.sort((n1, n2) -> {
            long l1 = stepDuration.get(n1);
            long l2 = stepDuration.get(n2);
            
            // Descending by duration; List.sort is stable, so equal durations keep the order in
            // which the steps were first recorded.
            return Long.compare(l2, l1);
        });
        return names;
    }
    
    private String getFormatString(int column1, int column2, int column3,
            boolean alignRight) {
        
        // Headers are all left-aligned, while data rows right-align time and percent; widths 6, 7
        // and 4 give "%-6s %7s %4s" for a row.
        return alignRight ? "%-" + column1 + "s %" + column2 + "s %" + column3 + "s"
                : "%-" + column1 + "s %-" + column2 + "s %-" + column3 + "s";
    }
    
    private static String toTime(long ms) {
        return ms + " ms";
    }
    
    private static String toPercent(long ms, long total) {
        double fraction = (double) ms / total;
        double percent = fraction * 100;
        // Example: 50 of 200 ms gives 25 %, and 1 of 300 ms gives about 0.33 and shows <1 %. The
        // last branch is reached only for NaN, as when total is 0 and the division is 0/0, which
        // shows 0 %.
        if (percent >= 1) {
            return Math.round(percent) + " %";
        } else if (percent < 1) {
            return "<1 %";
        } else {
            return "0 %";
        }
    }
    
    public void stop() {
        if (total != -1) {
            throw new IllegalStateException("Timer has already been stopped");
        }
        // Passing null closes the running step through the same accounting as start; when start
        // was never called, total becomes 0.
        if (thisStep != null) {
            start(null);
        }
        total = stepDuration.values().stream()
                .mapToLong(Long::longValue)
                .sum();
    }
}
