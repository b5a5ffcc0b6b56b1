// Stands in for the host program: URL creation without checked exceptions.
package se.pelrabex.mt.tools;

import java.net.MalformedURLException;
import java.net.URL;

public final class URLS {

    private URLS() {
    }

    public static URL createURL(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Malformed URL: " + spec, e);
        }
    }
}
