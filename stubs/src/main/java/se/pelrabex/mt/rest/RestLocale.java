// Stands in for the host program: the locales of the read model, named by their combined ISO codes.
package se.pelrabex.mt.rest;

public enum RestLocale {
    en_GB, sv_SE;

    /**
     * The RestLocale of a host locale, given the host locale's name.
     */
    public static RestLocale fromMTLocale(String mtLocaleName) {
        return valueOf(mtLocaleName);
    }

    public String getCombinedISOCode() {
        return name();
    }

    public String getLanguageISOCode() {
        return name().substring(0, name().indexOf('_'));
    }
}
