/*
 * Groups up to three panels, left, right and bottom, and merges their content and field streams. A
 * new instance has an empty left panel and no right or bottom panel. Every aggregate skips null
 * panels, so any slot may be unset.
 */
package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

@JsonPropertyOrder({"left", "right", "bottom"})
public class PanelsDto
{
  private PanelDto leftPanel = new PanelDto();
  private PanelDto rightPanel = null;
  private PanelDto bottomPanel = null;

  // Panels are streamed in left, right, bottom order, so the results keep that order.
  @JsonIgnore
  public Stream<RequiredContent> getRequiredContent()
  {
    return Stream.of(leftPanel, rightPanel, bottomPanel)
                 .filter(Objects::nonNull)
                 .flatMap(PanelDto::getRequiredContent);
  }

  @JsonIgnore
  public Stream<FieldDto> getUsedFields()
  {
    return Stream.of(leftPanel, rightPanel, bottomPanel)
                 .filter(Objects::nonNull)
                 .flatMap(PanelDto::getUsedFields);
  }

  @JsonIgnore
  public Stream<FieldDto> getUsedModelFields()
  {
    return Stream.of(leftPanel, rightPanel, bottomPanel)
                 .filter(Objects::nonNull)
                 .flatMap(PanelDto::getUsedModelFields);
  }

  @JsonIgnore
  public Stream<FieldDto> getUsedObjectFields()
  {
    return Stream.of(leftPanel, rightPanel, bottomPanel)
                 .filter(Objects::nonNull)
                 .flatMap(PanelDto::getUsedObjectFields);
  }

  @JsonProperty("left")
  public PanelDto getLeftPanel()
  {
    return leftPanel;
  }

  // Left may be set to null like the others; the aggregates and getAllPanels then skip it.
  public void setLeftPanel(PanelDto leftPanel)
  {
    this.leftPanel = leftPanel;
  }

  @JsonProperty("right")
  public PanelDto getRightPanel()
  {
    return rightPanel;
  }

  public void setRightPanel(PanelDto rightPanel)
  {
    this.rightPanel = rightPanel;
  }

  @JsonProperty("bottom")
  public PanelDto getBottomPanel()
  {
    return bottomPanel;
  }

  public void setBottomPanel(PanelDto bottomPanel)
  {
    this.bottomPanel = bottomPanel;
  }

  // Builds a new mutable list on each call, in left, right, bottom order; changing the list does
  // not change which panels are set, but it holds the same panel objects.
  @JsonIgnore
  public List<PanelDto> getAllPanels()
  {
    List<PanelDto> panels = new ArrayList<>();
    if(leftPanel != null) {
      panels.add(leftPanel);
    }
    if(rightPanel != null) {
      panels.add(rightPanel);
    }
    if(bottomPanel != null) {
      panels.add(bottomPanel);
    }
    return panels;
  }
}
