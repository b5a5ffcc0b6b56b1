/*
 * Read-only snapshot of a document type: its id, its uuid and a title for each requested language.
 */
package se.pelrabex.pages.dto;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestDocumentType;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.dto.layout.LanguageDto;

public class DocumentTypeDto {
    private long id;
    private String uuid;
    private Map<RestLocale, String> title;

    public DocumentTypeDto(RestDocumentType documentType, Set<LanguageDto> languages) {
        id = documentType.getId();
        uuid = documentType.getUuid();
        // One entry per language; Collectors.toMap throws if two languages share a locale or if a
        // title comes back null.
        title = languages.stream().collect(Collectors.toMap(LanguageDto::getLocale, lang -> documentType.getTitle(lang.getLocale())));
    }

    public long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public Map<RestLocale, String> getTitle() {
        return title;
    }
}
