// Stands in for the host program: an entry of a model's revision log.
package se.pelrabex.extensions.content;

import java.util.Date;

public interface RestRevisionEntry {

    String getType();

    Date getTime();

    RestUser getUser();

    String getMessage();
}
