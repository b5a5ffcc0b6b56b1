// Stands in for the host program: a denied or failed repository access.
package se.pelrabex.extensions.store;

public class MTAccessException extends RuntimeException {

    public MTAccessException(String message) {
        super(message);
    }
}
