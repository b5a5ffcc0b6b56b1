/*
 * Layout container that keeps an ordered list of tabs on top of the type, priority and titles held
 * by CustomLayoutable. Each of the four factories builds a model or object container at priority
 * Integer.MAX_VALUE with one fresh starter tab, whose single field is a TITLE field. The default
 * variants also set English and Swedish titles. None of the factories sets a serialized query, so
 * each container they build reports isDefaultLayout as true. Queries for fields and for required
 * content fan out across the tabs in list order.
 */
package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.editor.ModelObjectLayout;

@JsonPropertyOrder({"filter", "tabs"})
public class ContainerDto extends CustomLayoutable {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("/resources/UITranslations");

    private final List<TabDto> tabs = new ArrayList<>();

    public static ContainerDto newDefaultModelContainer(){
        final ContainerDto defModelContainer = new ContainerDto(ModelObjectLayout.LayoutType.MODEL, Integer.MAX_VALUE);
        defModelContainer.setTitle(RestLocale.en_GB,"Default for all models");
        defModelContainer.setTitle(RestLocale.sv_SE,"Standard f\u00f6r alla modeller");
        defModelContainer.addTab(newModelTab());
        return defModelContainer;
    }

    public static ContainerDto newDefaultObjectContainer(){
        final ContainerDto defObjectContainer = new ContainerDto(ModelObjectLayout.LayoutType.OBJECT, Integer.MAX_VALUE);
        defObjectContainer.setTitle(RestLocale.en_GB,"Default for all objects");
        defObjectContainer.setTitle(RestLocale.sv_SE,"Standard f\u00f6r alla objekt");
        defObjectContainer.addTab(newObjectTab());
        return defObjectContainer;
    }

    public static ContainerDto newModelContainer(){
        final ContainerDto defModelContainer = new ContainerDto(ModelObjectLayout.LayoutType.MODEL, Integer.MAX_VALUE);
        defModelContainer.addTab(newModelTab());
        return defModelContainer;
    }

    public static ContainerDto newObjectContainer(){
        final ContainerDto containerDto = new ContainerDto(ModelObjectLayout.LayoutType.OBJECT, Integer.MAX_VALUE);
        containerDto.addTab(newObjectTab());
        return containerDto;
    }

    public ContainerDto() {
    }

    public ContainerDto(ModelObjectLayout.LayoutType type, int priority) {
        super(type, priority);
    }

    @JsonIgnore
    public Stream<RequiredContent> getRequiredContent(ModelObjectLayout.LayoutType layoutType){
        return tabs.stream()
                .flatMap(tab -> tab.getRequiredContent(layoutType));
    }

    // No deduplication happens here, so a field used by two tabs is yielded twice.
    @JsonIgnore
    public Stream<FieldDto> getUsedFields(){
        return tabs.stream()
                .flatMap(TabDto::getUsedFields);
    }

    // Read-only view of the live list; changes go through setTabs, addTab and removeTab.
    public List<TabDto> getTabs(){
        return Collections.unmodifiableList(tabs);
    }

    public void setTabs(List<TabDto> newTabs){
        // The list is cleared before copying, so passing this container's own getTabs() view
        // leaves it with no tabs.
        tabs.clear();
        tabs.addAll(newTabs);
    }

    public Stream<TabDto> tabs() {
        return tabs.stream();
    }

    public void addTab(TabDto tabDto) {
        // A null tab is rejected with a NullPointerException, which keeps the list free of nulls
        // for the streams above.
        tabs.add(Objects.requireNonNull(tabDto));
    }

    public void removeTab(TabDto tabDto){
        // Removes the first tab equal to the argument and does nothing if there is none.
        tabs.remove(tabDto);
    }

    // Builds a new tab on each call, so no two containers share a starter tab.
    private static TabDto newModelTab(){
        final TabDto tab = new TabDto();
        tab.setTitles(Map.of(RestLocale.sv_SE, "Modelltabb",
                RestLocale.en_GB, "New Tab"
        ));
        final FieldDto field = new FieldDto();
        field.setType(FieldType.TITLE);
        field.setHeading(RestLocale.sv_SE, "Modelltitel");
        field.setHeading(RestLocale.en_GB, "Model Title");
        tab.addField(field);
        return tab;
    }

    private static TabDto newObjectTab(){
        final TabDto tab = new TabDto();
        tab.setTitles(Map.of(RestLocale.sv_SE, "Objekttabb",
                RestLocale.en_GB, "New Tab"
        ));
        final FieldDto field = new FieldDto();
        field.setType(FieldType.TITLE);
        field.setHeading(RestLocale.sv_SE, "Objekttitel");
        field.setHeading(RestLocale.en_GB, "Object Title");
        tab.addField(field);
        return tab;
    }
}
