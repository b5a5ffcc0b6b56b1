// Stands in for the host program: a language of the repository.
package se.pelrabex.extensions.store;

public interface MTLanguage {

    String getUUID();

    String getTitle();

    boolean isDefaultLanguage();

    MTLocale getLocale();
}
