// Stands in for the host program: a locale the repository's languages use.
package se.pelrabex.extensions.store;

public enum MTLocale {
    en_GB, sv_SE;

    public String getCombinedISOCode() {
        return name();
    }

    public String getLanguageISOCode() {
        return name().substring(0, name().indexOf('_'));
    }
}
