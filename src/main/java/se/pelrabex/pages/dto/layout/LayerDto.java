/*
 * Describes one layer as shown in a layout: its id, icon, model type, per-locale titles and three
 * flags. New instances are visible, hideable and included. The static factory copies id, icon and
 * model type from a RestLayer and builds the titles from the given languages. Jackson writes icon,
 * visible, allowHiding and titles first, in that order.
 */
package se.pelrabex.pages.dto.layout;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.content.RestLayer;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.pages.helpers.PublishHelper;

@JsonPropertyOrder({"icon", "visible", "allowHiding", "titles"})
public class LayerDto {

    private long id;
    private String icon;
    private boolean visible;
    private boolean allowHiding;
    private boolean include;
    private String modelType;
    // This stays null until set. Unlike FieldDto and FunctionButtonDto, the getter returns the
    // stored map itself and the setter keeps the caller's reference.
    private Map<RestLocale, String> titles;

    public LayerDto() {
        this.visible = true;
        this.allowHiding = true;
        this.include = true;
    }

    // PublishHelper.createLanguageMap builds the titles from the languages and
    // restLayer::getTitle. The three flags keep the constructor's true values.
    public static LayerDto newLayerDtoForRestLayer(RestLayer restLayer, Set<LanguageDto> allLanguagesInRepository) {
        LayerDto layerDto = new LayerDto();
        layerDto.setId(restLayer.getId());
        Map<RestLocale, String> titles = PublishHelper.createLanguageMap(allLanguagesInRepository, restLayer::getTitle);
        layerDto.setTitles(titles);
        layerDto.setModelType(restLayer.getModelType());
        layerDto.setIcon(restLayer.getIcon());
        return layerDto;
    }

		public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getIcon() {
        return icon;
    }

    // Marked as a required property in the JSON mapping.
    @JsonProperty(value = "icon", required = true)
    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isVisible() {
        return visible;
    }

    @JsonProperty
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isAllowHiding() {
        return allowHiding;
    }

    public void setAllowHiding(boolean allowHiding) {
        this.allowHiding = allowHiding;
    }

    public boolean isInclude() {
        return include;
    }

    public void setInclude(boolean include) {
        this.include = include;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public Map<RestLocale, String> getTitles() {
        return titles;
    }

    @JsonProperty
    public void setTitles(Map<RestLocale, String> titles) {
        this.titles = titles;
    }

}
