/*
 * Holds an id plus up to four filter ids, keyed by "left", "bottom", "right" and "menu" in one
 * map, so the named getters and setters and getMap all read and write the same entries.
 */
package se.pelrabex.pages.dto;

import java.util.HashMap;
import java.util.Map;

public class FilterSummaryDto {

    private Long id;
    /**
     * A position has a key only once its setter has run, and setting null keeps the key with a
     * null value. getMap hands out this same map, so changes made through it show in the getters.
     */
    private final Map<String, Long> map = new HashMap<>();

    public FilterSummaryDto(Long id) {
        this(id, null);
    }

    public FilterSummaryDto(Long id, Long menuId) {
        this.id = id;
        // A null menuId adds no "menu" key, which leaves the map empty.
        if (menuId != null) setMenuFilterId(menuId);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getLeftFilterId() {
        return (map.containsKey("left")) ? map.get("left") : null;
    }

    public void setLeftFilterId(Long leftFilterId) {
        map.put("left", leftFilterId);
    }

    public Long getBottomFilterId() {
        return (map.containsKey("bottom")) ? map.get("bottom") : null;
    }

    public void setBottomFilterId(Long bottomFilterId) {
        map.put("bottom", bottomFilterId);
    }

    public Long getRightFilterId() {
        return (map.containsKey("right")) ? map.get("right") : null;
    }

    public void setRightFilterId(Long rightFilterId) {
        map.put("right", rightFilterId);
    }

    public Long getMenuFilterId() {
        return (map.containsKey("menu")) ? map.get("menu") : null;
    }

    public void setMenuFilterId(Long menuFilterId) {
        map.put("menu", menuFilterId);
    }

    public Map<String, Long> getMap() {
        return map;
    }
}
