// Stands in for the host program: provides extension fields for models or vertices.
package se.pelrabex.extensions.publish;

import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface FieldProvider {

    String getProviderID();

    Set<String> getModelTypes();

    Map<String, Icon> getContentIcons();

    Icon getStaticIcon();

    String getStaticTitle();

    Map<String, String> getDefaultSettings();

    JComponent getEditor(Map<String, String> settings);

    void update(Map<String, String> settings, JComponent editor);
}
