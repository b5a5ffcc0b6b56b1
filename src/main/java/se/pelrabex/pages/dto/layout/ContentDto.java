/*
 * Bean holding a serialized query and the options for selecting content: a selectedModels number
 * and two revision flags.
 */
package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ContentDto {

    private String serializedQuery;
    /**
     * Starts at -1 until a setter or deserialization stores another value.
     */
    private int selectedModels = -1;
    private boolean includeInitialModelRevisions = false;
    private boolean withLockedRevisions = false;

    public String getSerializedQuery() {
        return serializedQuery;
    }

    public void setSerializedQuery(String serializedQuery) {
        this.serializedQuery = serializedQuery;
    }

    public int getSelectedModels() {
        return selectedModels;
    }

    public void setSelectedModels(int selectedModels) {
        this.selectedModels = selectedModels;
    }

    public boolean isWithLockedRevisions() {
        return withLockedRevisions;
    }

    /**
     * Jackson reads this flag from the JSON key inLockedModels, though the field and the getter
     * use another name.
     */
    @JsonProperty("inLockedModels")
    public void setWithLockedRevisions(boolean inLockedModels) {
        this.withLockedRevisions = inLockedModels;
    }

    public boolean isIncludeInitialModelRevisions() {
        return includeInitialModelRevisions;
    }

    public void setIncludeInitialModelRevisions(boolean includeInitialModelRevisions) {
        this.includeInitialModelRevisions = includeInitialModelRevisions;
    }
}
