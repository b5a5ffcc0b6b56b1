// Stands in for the host program: the header data of a symbol (object).
package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.SymbolVariant;

public interface MTSymbolHeader extends MTHistoryEnabled {

    String getTitle(MTLanguage language);

    SymbolVariant getVariant();
}
