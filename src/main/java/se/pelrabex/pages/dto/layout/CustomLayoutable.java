/*
 * Abstract base for a layout that can be customised. It holds a layout type, a priority,
 * per-locale titles, an optional serialized query and a last element count. A layout with no
 * serialized query is the default one for its type.
 */
package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.editor.ModelObjectLayout;

public abstract class CustomLayoutable {

    private int priority;
    private ModelObjectLayout.LayoutType type;
    /**
     * Drawn at random for every new instance and never assigned again, since there is no setter.
     */
    private final long layoutId = new Random().nextLong();

    private final Map<RestLocale,String> titles = new HashMap<>();

    private String serializedQuery;

    /**
     * Starts at -1 until a count is stored.
     */
    private int lastElementCount = -1;

    public CustomLayoutable(ModelObjectLayout.LayoutType type, int priority) {
        this.type = type;
        this.priority = priority;
    }

    /**
     * Leaves the type null and the priority 0.
     */
    public CustomLayoutable() {
    }

    public long getLayoutId() {
        return layoutId;
    }

    @JsonIgnore
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * @return true if the filterable is the default filterable of a type
     */
    @JsonIgnore
    public boolean isDefaultLayout() {
        return serializedQuery == null;
    }

    /**
     * used to check filterable state
     * @param customLayoutable filterable to compare with
     * @return true if both are equal
     */
    @JsonIgnore
    public boolean equalsFilterable(CustomLayoutable customLayoutable){
        // Goes through this object's equals; a null argument gives false.
        return Objects.equals(this, customLayoutable);
    }

    public Map<RestLocale, String> getTitles() {
        // Read-only view; setTitles replaces the whole map, while setTitle changes one entry.
        return Collections.unmodifiableMap(titles);
    }

    public void setTitles(Map<RestLocale, String> titles) {
        this.titles.clear();
        this.titles.putAll(titles);
    }

    @JsonIgnore
    public String getTitle(RestLocale locale) {
        // A locale without a title yields the empty string, not null.
        return titles.getOrDefault(locale,"");
    }

    @JsonIgnore
    public void setTitle(RestLocale locale, String title) {
        titles.put(locale,title);
    }

    public String getSerializedQuery() {
        return serializedQuery;
    }

    public void setSerializedQuery(String serializedQuery) {
        this.serializedQuery = serializedQuery;
    }

    public int getLastElementCount() {
        return lastElementCount;
    }

    public void setLastElementCount(int lastElementCount) {
        this.lastElementCount = lastElementCount;
    }

    public ModelObjectLayout.LayoutType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Priority, query and element count are left out of this text.
        return "CustomLayoutable{" +
                "type=" + type +
                ", layoutId=" + layoutId +
                ", titles=" + titles +
                '}';
    }
}
