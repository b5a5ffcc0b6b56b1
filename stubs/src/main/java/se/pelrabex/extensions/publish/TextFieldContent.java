// Stands in for the host program: extension-field content showing text.
package se.pelrabex.extensions.publish;

import se.pelrabex.extensions.store.MTLanguage;

public interface TextFieldContent extends FieldContent {

    String getContent(MTLanguage language);
}
