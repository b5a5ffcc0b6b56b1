/*
 * Mutable bean describing one document, with a no-argument constructor and a getter and setter per
 * field, filled from a RestDocument by either convenience constructor. The icon URL becomes a CSS
 * class name through the SpriteIcons held in the passed reference. Titles are built per language
 * by PublishHelper.createLanguageMap, and each document type becomes a DocumentTypeDto for the
 * same languages. Equality and hash code depend only on the id.
 */
package se.pelrabex.pages.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestDocumentType;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.dto.layout.LanguageDto;
import se.pelrabex.pages.generators.SpriteIcons;
import se.pelrabex.pages.helpers.PublishHelper;

public class DocumentDto {
    private Document.DocumentID id;
    private String contentType;
    private String icon;
    private boolean showInPanel;
    private Map<RestLocale, String> titles;
    private Map<RestLocale, String> contents;
    private String prefix;
    private List<DocumentTypeDto> types;

    public DocumentDto() {

    }

    /**
     * Builds titles and contents for every language in the set; the SpriteIcons reference is read
     * once here and must already hold a value.
     */
    public DocumentDto(RestDocument document, AtomicReference<SpriteIcons> spriteIcons, Set<LanguageDto> languages) {
        this.id = document.getID();
        this.contentType = document.getContentType();
        this.icon = spriteIcons.get().getCssClassNameForStringUrl(document.getIcon());
        this.showInPanel = document.showInPanel();
        this.titles = PublishHelper.createLanguageMap(languages,document::getTitle);
        this.contents = PublishHelper.createLanguageMap(languages,document::getContent);
        this.prefix = document.getPrefix();
        // Types keep the order in which getDocumentTypes yields them.
        types = new ArrayList<>();
        for (RestDocumentType docType : document.getDocumentTypes()) {
            types.add(new DocumentTypeDto(docType, languages));
        }
    }

    /**
     * Same as the constructor above, except that contents come from the caller and are stored as
     * that very map rather than rebuilt per language.
     */
    public DocumentDto(RestDocument document, AtomicReference<SpriteIcons> spriteIcons, Set<LanguageDto> languages, Map<RestLocale, String> contents) {
        this.id = document.getID();
        this.contentType = document.getContentType();
        this.icon = spriteIcons.get().getCssClassNameForStringUrl(document.getIcon());
        this.showInPanel = document.showInPanel();
        this.titles = PublishHelper.createLanguageMap(languages,document::getTitle);
        this.contents = contents;
        this.prefix = document.getPrefix();
        types = new ArrayList<>();
        for (RestDocumentType docType : document.getDocumentTypes()) {
            types.add(new DocumentTypeDto(docType, languages));
        }
    }

    public Document.DocumentID getId() {
        return id;
    }

    /**
     * Changing the id of an instance already held in a hash-based set changes its hash code, since
     * equality rests on the id.
     */
    public void setId(Document.DocumentID id) {
        this.id = id;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(final String contentType) {
        this.contentType = contentType;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(final String icon) {
        this.icon = icon;
    }

    public boolean isShowInPanel() {
        return showInPanel;
    }

    public void setShowInPanel(final boolean showInPanel) {
        this.showInPanel = showInPanel;
    }

    public Map<RestLocale, String> getTitles() {
        return titles;
    }

    public void setTitles(final Map<RestLocale, String> titles) {
        this.titles = titles;
    }

    public Map<RestLocale, String> getContents() {
        return contents;
    }

    public void setContents(final Map<RestLocale, String> contents) {
        this.contents = contents;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(final String prefix) {
        this.prefix = prefix;
    }

    public List<DocumentTypeDto> getTypes() {
        return types;
    }

    public void setTypes(final List<DocumentTypeDto> types) {
        this.types = types;
    }

    /**
     * Only the id is compared, so two DTOs for the same document are equal even if their titles or
     * contents differ; two DTOs with null ids are also equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final DocumentDto that = (DocumentDto) o;

        return id != null ? id.equals(that.id) : that.id == null;
    }

    /**
     * Kept consistent with equals: 0 for a null id, otherwise the id's own hash.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
