/*
 * Holds the settings for an accessibility-view function button: one list of fields for the model
 * level, one for the object level, and a map from a string key to a set of strings used as a
 * filter. Setters replace the contents of the final backing collections instead of the references.
 * Getters return read-only views. getRequiredContent and getUsedFields are left out of JSON, and
 * both combine the two lists with model fields first.
 */
package se.pelrabex.pages.dto.layout.functionButtonSettings;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import se.pelrabex.pages.dto.layout.FieldDto;
import se.pelrabex.pages.dto.layout.FunctionButtonSettingsDto;
import se.pelrabex.pages.dto.layout.RequiredContent;
import se.pelrabex.pages.editor.ModelObjectLayout;

public class AccessibilityViewSettingsDto implements FunctionButtonSettingsDto {

    private final List<FieldDto> modelFields = new ArrayList<>();
    private final List<FieldDto> objectFields = new ArrayList<>();
    private final Map<String, Set<String>> modelObjectFilter = new HashMap<>();

    public List<FieldDto> getModelFields() {
        return Collections.unmodifiableList(modelFields);
    }

    public List<FieldDto> getObjectFields() {
        return Collections.unmodifiableList(objectFields);
    }

    /**
     * The list is cleared before copying, so a null argument throws NullPointerException and
     * leaves the list empty.
     */
    public void setModelFields(List<FieldDto> modelFields) {
        this.modelFields.clear();
        this.modelFields.addAll(modelFields);
    }

    public void setObjectFields(List<FieldDto> objectFields) {
        this.objectFields.clear();
        this.objectFields.addAll(objectFields);
    }

    public Map<String, Set<String>> getModelObjectFilter() {
        return Collections.unmodifiableMap(modelObjectFilter);
    }

    public void setModelObjectFilter(Map<String, Set<String>> modelObjectFilter) {
        this.modelObjectFilter.clear();
        this.modelObjectFilter.putAll(modelObjectFilter);
    }

    @JsonIgnore
    public Stream<RequiredContent> getRequiredContent() {
        // Each model field's type reports its content for the MODEL layout and each object field's
        // type for OBJECT, so one type can need different content depending on which list holds
        // it.
        return Stream.concat(
                modelFields.stream().map(FieldDto::getType)
                        .flatMap(type -> type.getRequiredContent(ModelObjectLayout.LayoutType.MODEL)),
                objectFields.stream().map(FieldDto::getType)
                        .flatMap(type -> type.getRequiredContent(ModelObjectLayout.LayoutType.OBJECT)));
    }

    @JsonIgnore
    public Stream<FieldDto> getUsedFields() {
        return Stream.concat(modelFields.stream(), objectFields.stream());
    }

}
