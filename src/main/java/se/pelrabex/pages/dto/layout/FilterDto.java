/*
 * Carries one filter's settings: its id, title, layout type, sort priority, the query stored as a
 * string, and the element count last found for it. A filter with no stored query counts as the
 * default one.
 */
package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonIgnore;

import se.pelrabex.pages.editor.ModelObjectLayout.LayoutType;

public class FilterDto {

    private int priority;
    private LayoutType type;
    private Long id;
    private String title;
    private String serializedQuery;
    private int lastElementCount;

    /**
     * JsonIgnore keeps this derived flag out of Jackson output. FilterSelectionMainPanel builds no
     * row for a default filter and will not move, edit or remove one.
     */
    @JsonIgnore
    public boolean isDefault() {
        return serializedQuery == null;
    }

    public LayoutType getType() {
        return type;
    }

    public void setType(LayoutType type) {
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSerializedQuery() {
        return this.serializedQuery;
    }

    public void setSerializedQuery(String serializedQuery) {
        this.serializedQuery = serializedQuery;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getLastElementCount() {
        return lastElementCount;
    }

    public void setLastElementCount(int lastElementCount) {
        this.lastElementCount = lastElementCount;
    }
}
