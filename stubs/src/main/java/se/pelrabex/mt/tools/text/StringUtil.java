// Stands in for the host program: text helpers.
package se.pelrabex.mt.tools.text;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * The text with every markup tag (and HTML comment) removed; character references are kept as written.
     */
    public static String removeTags(String html) {
        if (html == null) {
            return null;
        }
        return html.replaceAll("(?s)<!--.*?-->", "").replaceAll("<[^>]*>", "");
    }
}
