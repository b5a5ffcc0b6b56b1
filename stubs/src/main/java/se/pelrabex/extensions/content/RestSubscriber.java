// Stands in for the host program: a subscriber of a model.
package se.pelrabex.extensions.content;

public interface RestSubscriber {

    long getId();

    String getEmail();

    String getFirstName();

    String getLastName();

    boolean isGroup();
}
