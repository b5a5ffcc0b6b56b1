// Stands in for the host program: a user group of the repository.
package se.pelrabex.extensions.content;

public interface RestGroup {

    String getName();
}
