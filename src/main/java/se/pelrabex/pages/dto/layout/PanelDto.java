/*
 * Holds one panel as two ordered lists of containers, one for the model layout and one for the
 * object layout, plus a link-target flag. The aggregate methods walk the lists, handing each
 * container the matching layout type, and are hidden from JSON. In JSON the lists are named
 * "model" and "object"; setters copy into the owned lists and getters return read-only views.
 */
package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import se.pelrabex.pages.editor.ModelObjectLayout;

@JsonPropertyOrder({"model", "object", "linkTarget", "showOnMobile"})
public class PanelDto
{
  private final List<ContainerDto> modelContainers = new ArrayList<>();
  private final List<ContainerDto> objectContainers = new ArrayList<>();
  private boolean linkTarget = false;

  // Starts with one default container in each list, whereas the no-argument constructor leaves
  // both lists empty.
  public static PanelDto createDefaultPanelDto()
  {
    PanelDto panelDto = new PanelDto();
    panelDto.addModelContainer(ContainerDto.newDefaultModelContainer());
    panelDto.addObjectContainer(ContainerDto.newDefaultObjectContainer());
    return panelDto;
  }

  // Model containers' content comes first, then object containers'; repeats across containers are
  // not removed.
  @JsonIgnore
  public Stream<RequiredContent> getRequiredContent()
  {
    return Stream.concat(
      modelContainers.stream()
                     .flatMap(container -> container.getRequiredContent(ModelObjectLayout.LayoutType.MODEL)),
      objectContainers.stream()
                      .flatMap(container -> container.getRequiredContent(ModelObjectLayout.LayoutType.OBJECT)));
  }

  // Model fields come first, then object fields, and a field appears once for every container that
  // uses it.
  @JsonIgnore
  public Stream<FieldDto> getUsedFields()
  {
    return Stream.concat(
      modelContainers.stream()
                     .flatMap(ContainerDto::getUsedFields),
      objectContainers.stream()
                      .flatMap(ContainerDto::getUsedFields));
  }

  @JsonIgnore
  public Stream<FieldDto> getUsedModelFields()
  {
    return modelContainers.stream()
                          .flatMap(ContainerDto::getUsedFields);
  }

  @JsonIgnore
  public Stream<FieldDto> getUsedObjectFields()
  {
    return objectContainers.stream().flatMap(ContainerDto::getUsedFields);
  }

  @JsonProperty("model")
  public List<ContainerDto> getModelContainers()
  {
    return Collections.unmodifiableList(modelContainers);
  }

  public void setModelContainers(List<ContainerDto> modelContainers)
  {
    this.modelContainers.clear();
    this.modelContainers.addAll(modelContainers);
  }

  @JsonProperty("object")
  public List<ContainerDto> getObjectContainers()
  {
    return Collections.unmodifiableList(objectContainers);
  }

  public void setObjectContainers(List<ContainerDto> objectContainers)
  {
    this.objectContainers.clear();
    this.objectContainers.addAll(objectContainers);
  }

  public boolean isLinkTarget()
  {
    return linkTarget;
  }

  public void setLinkTarget(boolean linkTarget)
  {
    this.linkTarget = linkTarget;
  }

  public void addModelContainer(ContainerDto containerDto)
  {
    modelContainers.add(containerDto);
  }

  public void addObjectContainer(ContainerDto containerDto)
  {
    objectContainers.add(containerDto);
  }

  // True only when both lists are empty, whatever linkTarget is.
  @JsonIgnore
  public boolean isEmpty()
  {
    return getModelContainers().isEmpty() &&
           getObjectContainers().isEmpty();
  }
}
