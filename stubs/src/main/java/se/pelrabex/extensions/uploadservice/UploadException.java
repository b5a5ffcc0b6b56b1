// Stands in for the host program: a failed upload.
package se.pelrabex.extensions.uploadservice;

import java.io.IOException;

public class UploadException extends IOException {

    public UploadException(String message) {
        super(message);
    }
}
