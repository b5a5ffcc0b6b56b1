/*
 * Keeps the relation entries of a relations field's settings in a mutable list. setRelations
 * copies its argument, so afterwards the caller's list and this DTO change independently.
 */
package se.pelrabex.pages.dto.layout.fieldsettings;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.pages.dto.layout.FieldSettingsDto;
import se.pelrabex.pages.dto.layout.RelationDto;

public class RelationsFieldSettingsDto implements FieldSettingsDto {
    private List<RelationDto> relations;

    /**
     * Starts with an empty list. getRelations returns the live, mutable list.
     */
    public RelationsFieldSettingsDto() {
        relations = new ArrayList<>();
    }

    public List<RelationDto> getRelations() {
        return relations;
    }

    public void setRelations(List<RelationDto> relations) {
        // A null list throws NullPointerException from the ArrayList constructor.
        this.relations = new ArrayList<>(relations);
    }
}
