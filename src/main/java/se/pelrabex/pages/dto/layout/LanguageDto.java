package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.helpers.PublishHelper;

/**
 * Immutable. Equality is by UUID only, so an instance read from JSON equals the one built from
 * the repository language. Only the repository-built instance carries an MTLanguage.
 */
public class LanguageDto {
    private final String uuid;
    private final RestLocale locale;
    private final String title;
    private final MTLanguage mtLanguage;

    public LanguageDto(MTLanguage mtLanguage) {
        this.uuid = mtLanguage.getUUID();
        this.locale = PublishHelper.getLocale(mtLanguage);
        this.title = mtLanguage.getTitle();
        this.mtLanguage = mtLanguage;
    }

    @JsonCreator
    public LanguageDto(@JsonProperty("uuid") String uuid, @JsonProperty("locale") RestLocale locale,
            @JsonProperty("title") String title) {
        this.uuid = uuid;
        this.locale = locale;
        this.title = title;
        this.mtLanguage = null;
    }

    public String getUuid() {
        return uuid;
    }

    public RestLocale getLocale() {
        return locale;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The locale's name, e.g. "en_GB".
     */
    @JsonIgnore
    public String getLocaleStr() {
        return locale.name();
    }

    /**
     * Null for an instance read from JSON.
     */
    public MTLanguage toMTLanguage() {
        return mtLanguage;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof LanguageDto && Objects.equals(uuid, ((LanguageDto) o).uuid));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uuid);
    }

    @Override
    public String toString() {
        return title + " (" + locale + ", " + uuid + ")";
    }
}
