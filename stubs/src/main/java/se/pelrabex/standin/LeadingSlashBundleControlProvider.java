// Stands in for the host program: its bundle class loader accepts bundle names with a leading '/'.
package se.pelrabex.standin;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.spi.ResourceBundleControlProvider;

/**
 * Lets {@code ResourceBundle.getBundle("/resources/UITranslations")} load from the class path by
 * dropping the leading '/' from the bundle name.
 */
public class LeadingSlashBundleControlProvider implements ResourceBundleControlProvider {
    private static final ResourceBundle.Control CONTROL = new ResourceBundle.Control() {
        @Override
        public String toBundleName(String baseName, Locale locale) {
            return super.toBundleName(baseName.substring(1), locale);
        }
    };

    @Override
    public ResourceBundle.Control getControl(String baseName) {
        return baseName.startsWith("/") ? CONTROL : null;
    }
}
