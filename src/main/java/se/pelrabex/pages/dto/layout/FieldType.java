/*
 * Lists every kind of layout field with its JSON name, the layouts it is offered in and its editor
 * icon, and maps each kind to the content it needs loaded. Each constant's availability list names
 * the Availability values where it may be placed; for example, MATRIX is offered only in MODEL and
 * OBJECT. getRequiredContent turns a field kind plus the layout being built into zero or one
 * RequiredContent value. For four of the kinds, the answer depends on whether the layout is a
 * model layout.
 */
package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;
import java.util.stream.Stream;

import se.pelrabex.pages.editor.ModelObjectLayout;

public enum FieldType {
    TITLE("title", List.of(Availability.MODEL, Availability.OBJECT,
            Availability.ACCESSIBILITY_MODEL, Availability.ACCESSIBILITY_OBJECT),
            "icon:t16/font.png"),
    DESCRIPTION("description", List.of(Availability.MODEL, Availability.OBJECT,
            Availability.ACCESSIBILITY_MODEL, Availability.ACCESSIBILITY_OBJECT),
            "icon:t16/text.png"),
    ATTRIBUTE("attribute", List.of(Availability.MODEL, Availability.OBJECT,
            Availability.ACCESSIBILITY_MODEL, Availability.ACCESSIBILITY_OBJECT),
            "icon:t16/document_text.png"),
    DOCUMENTS("documents", List.of(Availability.MODEL, Availability.OBJECT,
            Availability.ACCESSIBILITY_MODEL, Availability.ACCESSIBILITY_OBJECT),
            "icon:t16/document_empty.png"),
    PROPERTIES("properties", List.of(Availability.MODEL, Availability.OBJECT,
            Availability.ACCESSIBILITY_OBJECT),
            "icon:t16/book2.png"),
    LIST("list", List.of(Availability.MODEL, Availability.OBJECT,
            Availability.ACCESSIBILITY_MODEL),
            "icon:t16/list.png"),
    MATRIX("matrix", List.of(Availability.MODEL, Availability.OBJECT),
            "icon:o16/table.png"),
    WORKFLOW("workflow", List.of(Availability.MODEL,
            Availability.ACCESSIBILITY_MODEL),
            "icon:t16/clock.png"),
    SUBSCRIBERS("subscribers", List.of(Availability.MODEL,
            Availability.ACCESSIBILITY_MODEL),
            "icon:t16/user_earth.png"),
    TREE("tree", List.of(Availability.MODEL, Availability.OBJECT),
            "icon:t16/elements_branch.png"),
    BREAKDOWNS("breakdowns", List.of(Availability.OBJECT,
            Availability.ACCESSIBILITY_OBJECT),
            "icon:t16/nav_down.png"),
    USED_IN("used-in", List.of(Availability.OBJECT,
            Availability.ACCESSIBILITY_OBJECT),
            "icon:t16/element_selection.png"),
    RELATIONS("relations", List.of(Availability.OBJECT,
            Availability.ACCESSIBILITY_OBJECT),
            "icon:t16/graph_connection.png"),
    RESPONSIBLE_FOR("responsible-for", List.of(Availability.OBJECT,
            Availability.ACCESSIBILITY_OBJECT),
            "icon:t16/document_empty.png"),
    CUSTOM_RELATIONS("custom-relations", List.of(Availability.MODEL,
            Availability.OBJECT, Availability.ACCESSIBILITY_OBJECT),
            "icon:t16/graph_connection_directed.png"),
    /**
     * This constant has an empty icon string, unlike all the others.
     */
    EXTENSION_FIELD("extension-field", List.of(Availability.MODEL, Availability.OBJECT),""),
    ;

    /**
     * Jackson writes each constant as this string instead of the constant name; for example,
     * USED_IN becomes "used-in". This field is separate from Enum.name().
     */
    @JsonValue
    public final String name;
    /**
     * Set once from an immutable List.of list, so its contents cannot be changed.
     */
    public final List<Availability> availability;
    public final String icon;

    FieldType(String name, List<Availability> availability, String icon) {
        this.name = name;
        this.availability = availability;
        this.icon = icon;
    }

    /**
     * The switch expression has no default and covers every constant, so adding a constant without
     * a case here fails to compile. For PROPERTIES, DESCRIPTION, ATTRIBUTE and DOCUMENTS, layout
     * MODEL picks the model variant and any other value, null included, picks the object variant.
     * For example, DESCRIPTION with MODEL gives MODEL_DESCRIPTIONS and with OBJECT gives
     * OBJECT_DESCRIPTIONS.
     */
    public Stream<RequiredContent> getRequiredContent(ModelObjectLayout.LayoutType layout) {
        return switch (this) {
            // TITLE and BREAKDOWNS return an empty stream, so they add nothing to what a layout
            // must load.
            case TITLE -> Stream.empty();
            case PROPERTIES -> {
                if (layout == ModelObjectLayout.LayoutType.MODEL) {
                    yield Stream.of(RequiredContent.MODEL_PROPERTIES);
                } else {
                    yield Stream.of(RequiredContent.OBJECT_PROPERTIES);
                }
            }
            case DESCRIPTION -> {
                if (layout == ModelObjectLayout.LayoutType.MODEL) {
                    yield Stream.of(RequiredContent.MODEL_DESCRIPTIONS);
                } else {
                    yield Stream.of(RequiredContent.OBJECT_DESCRIPTIONS);
                }
            }
            case ATTRIBUTE -> {
                if (layout == ModelObjectLayout.LayoutType.MODEL) {
                    yield Stream.of(RequiredContent.MODEL_ATTRIBUTES);
                } else {
                    yield Stream.of(RequiredContent.OBJECT_ATTRIBUTES);
                }
            }
            case DOCUMENTS -> {
                if (layout == ModelObjectLayout.LayoutType.MODEL) {
                    yield Stream.of(RequiredContent.MODEL_DOCUMENTS);
                } else {
                    yield Stream.of(RequiredContent.OBJECT_DOCUMENTS);
                }
            }
            // The remaining kinds each map to one fixed value whatever the layout. For example,
            // TREE gives MODEL_TREE even when the layout is not MODEL.
            case MATRIX -> Stream.of(RequiredContent.MATRIX);
            case LIST -> Stream.of(RequiredContent.LISTS);
            case TREE -> Stream.of(RequiredContent.MODEL_TREE);
            case SUBSCRIBERS -> Stream.of(RequiredContent.MODEL_SUBSCRIBERS);
            case RELATIONS -> Stream.of(RequiredContent.OBJECT_RELATIONS);
            case BREAKDOWNS -> Stream.empty();
            case USED_IN -> Stream.of(RequiredContent.OBJECT_USED_IN);
            case RESPONSIBLE_FOR -> Stream.of(RequiredContent.OBJECT_RESPONSIBLE_FOR);
            case CUSTOM_RELATIONS -> Stream.of(RequiredContent.CUSTOM_RELATIONS);
            case WORKFLOW -> Stream.of(RequiredContent.MODEL_WORKFLOW);
            case EXTENSION_FIELD -> Stream.of(RequiredContent.EXTENSION_FIELDS);
        };
    }
}
