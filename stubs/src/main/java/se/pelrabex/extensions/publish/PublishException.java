// Stands in for the host program: a failed publish.
package se.pelrabex.extensions.publish;

public class PublishException extends RuntimeException {

    public PublishException(String message) {
        super(message);
    }

    public PublishException(String message, Throwable cause) {
        super(message, cause);
    }
}
