// Stands in for the host program: its progress display, here lines on the console.
package se.pelrabex.standin;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.ui.ProgressCallback;

public class ConsoleProgress implements ProgressCallback {

    private final List<String> warnings = new ArrayList<>();
    private boolean aborted;

    /** The warnings logged so far. */
    public List<String> getWarnings() {
        return warnings;
    }

    public boolean isAborted() {
        return aborted;
    }

    @Override
    public void startProgress(int steps) {
    }

    @Override
    public void startStep(int step, String description, boolean indeterminate) {
        System.out.println("[" + step + "] " + description);
    }

    @Override
    public void stepProgress(int percent) {
    }

    @Override
    public void finished() {
        System.out.println("Finished.");
    }

    @Override
    public boolean isUserAborting() {
        return false;
    }

    @Override
    public void aborted() {
        aborted = true;
        System.out.println("Aborted.");
    }

    @Override
    public void exception(Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void log(String msg) {
        System.out.println(msg);
    }

    @Override
    public void logWarning(String msg) {
        warnings.add(msg);
        System.out.println("Warning: " + msg);
    }

    @Override
    public boolean isGUI() {
        return false;
    }
}
