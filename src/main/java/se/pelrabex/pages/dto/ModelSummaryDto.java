/*
 * Summary of one model. The uuid, web id, type, per-locale titles, icon and prefix are set once in
 * the constructor, and lastModified alone can change later. The id and lastModified carry
 * @JsonIgnore, so Jackson leaves them out of the JSON, while code can still read them through
 * their getters.
 */
package se.pelrabex.pages.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.ZonedDateTime;
import java.util.Map;

import se.pelrabex.mt.rest.RestLocale;

public class ModelSummaryDto {
    private final String uuid;
    private final String webId;
    private final Map<RestLocale,String> titles;
    private final String prefix;
    private final String type;
    private final String icon;
    @JsonIgnore
    private ZonedDateTime lastModified;
    @JsonIgnore
    private final Long id;

    /**
     * The id is a boxed Long, so null is accepted.
     */
    public ModelSummaryDto(Long id, String uuid, String webId, String type, Map<RestLocale, String> titles, String icon, String prefix, ZonedDateTime lastModified) {
        this.id = id;
        this.uuid = uuid;
        this.webId = webId;
        this.type = type;
        // The titles map is stored as passed, not copied.
        this.titles = titles;
        this.icon = icon;
        this.prefix = prefix;
        this.lastModified = lastModified;
    }

    public String getUuid() {
        return uuid;
    }

    public String getWebId() {
        return webId;
    }

    public String getType() {
        return type;
    }

    public Map<RestLocale, String> getTitles() {
        return titles;
    }

    public String getIcon() {
        return icon;
    }

    public String getPrefix() {
        return prefix;
    }

    public ZonedDateTime getLastModified() {
        return lastModified;
    }

    public void setLastModified(ZonedDateTime lastModified) {
        this.lastModified = lastModified;
    }

    public Long getId() {
        return id;
    }
}
