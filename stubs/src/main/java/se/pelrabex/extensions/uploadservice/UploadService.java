// Stands in for the host program: a kind of upload target.
package se.pelrabex.extensions.uploadservice;

public interface UploadService {
}
