// Stands in for the host program: a user of the repository.
package se.pelrabex.extensions.content;

public interface RestUser {

    String getFullName();
}
