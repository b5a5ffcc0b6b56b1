/*
 * Holds one setting for a documents field, whether documents are sorted on their document types,
 * read and written through a getter and setter.
 */
package se.pelrabex.pages.dto.layout.fieldsettings;

import se.pelrabex.pages.dto.layout.FieldSettingsDto;

public class DocumentsFieldSettingsDto implements FieldSettingsDto {
    private boolean sortOnDocumentTypes;

    /**
     * Sorting starts off.
     */
    public DocumentsFieldSettingsDto() {
        sortOnDocumentTypes = false;
    }

    public boolean isSortOnDocumentTypes() {
        return sortOnDocumentTypes;
    }

    public void setSortOnDocumentTypes(boolean sortOnDocumentTypes) {
        this.sortOnDocumentTypes = sortOnDocumentTypes;
    }
}
