package se.pelrabex.pages.dto.layout.menuitemsettings;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.pages.dto.layout.MenuItemSettingsDto;

public class DocumentMenuItemSettingsDto implements MenuItemSettingsDto {

    private String documentUuid;
    private String source;
    private String id;
    /**
     * getCtx returns this list itself, so callers add to it directly.
     */
    private final List<String> ctx = new ArrayList<>();

    public DocumentMenuItemSettingsDto() {
    }

    public DocumentMenuItemSettingsDto(String documentUuid, String source, String id) {
        this.documentUuid = documentUuid;
        this.source = source;
        this.id = id;
    }

    /**
     * The uuid string comes from id.encode() and the other two fields from the id's own parts, so
     * all three agree.
     */
    public DocumentMenuItemSettingsDto(Document.DocumentID id) {
        this(id.encode(), id.getSource(), id.getId());
    }

    public String getDocumentUuid() {
        return documentUuid;
    }

    public void setDocumentUuid(String documentUuid) {
        this.documentUuid = documentUuid;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<String> getCtx() {
        return ctx;
    }

    @JsonIgnore
    public Document.DocumentID toDocumentID() {
        if (source != null && id != null) {
            return new Document.DocumentID(source, id);
        }
        return null;
    }

    @JsonIgnore
    public void setDocumentID(Document.DocumentID id) {
        // Overwrites all three fields, unlike the single-field setters.
        this.source = id.getSource();
        this.id = id.getId();
        this.documentUuid = id.encode();

    }
}
