package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Forms a tree of model ids in which each node holds an id and an optional child list;
 * findAllModelIDs walks the tree to gather every id.
 */
public class ModelTreeNodeDto {

    private final long id;
    private final List<ModelTreeNodeDto> children;

    public ModelTreeNodeDto(long id, List<ModelTreeNodeDto> children) {
        this.id = id;
        this.children = children;
    }

    public ModelTreeNodeDto(long id) {
        this(id, null);
    }

    public long getI() {
        return id;
    }

    /**
     * Jackson names these properties "i" and "c" after the getters, and NON_NULL omits "c" for
     * leaf nodes built without children.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<ModelTreeNodeDto> getC() {
        return children;
    }

    public Set<Long> findAllModelIDs() {
        Set<Long> modelIDs = new HashSet<>();
        appendAllModelIDs(modelIDs);
        return modelIDs;
    }

    /**
     * Each node adds its own id and then recurses into its children, so a repeated id is stored
     * once.
     */
    private void appendAllModelIDs(Set<Long> ids) {
        ids.add(id);
        if (children != null) {
            children.forEach(child -> child.appendAllModelIDs(ids));
        }
    }
}
