// Stands in for the host program: a list (static list or custom relation) of the repository.
package se.pelrabex.extensions.store;

public interface MTList extends MTHistoryEnabled, MTListHeader {

    String getTitle();

    String getTitle(MTLanguage language);

    String getActionObject();
}
