// Stands in for the host program: reports the progress of RestContext.load.
package se.pelrabex.extensions.content;

@FunctionalInterface
public interface LoadCallback {

    void progress(String task, int percent);
}
