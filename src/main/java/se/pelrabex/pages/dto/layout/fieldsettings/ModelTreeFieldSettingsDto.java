/*
 * Holds two display flags for a model tree field, whether to show models with no parent and
 * whether to hide the icon, each behind a getter and setter.
 */
package se.pelrabex.pages.dto.layout.fieldsettings;

import se.pelrabex.pages.dto.layout.FieldSettingsDto;

public class ModelTreeFieldSettingsDto implements FieldSettingsDto {
    private boolean showModelsWithNoParent;
    private boolean hideIcon;

    /**
     * Both flags start off.
     */
    public ModelTreeFieldSettingsDto() {
        showModelsWithNoParent = false;
        hideIcon = false;
    }

    public boolean isShowModelsWithNoParent() {
        return showModelsWithNoParent;
    }

    public void setShowModelsWithNoParent(boolean showModelsWithNoParent) {
        this.showModelsWithNoParent = showModelsWithNoParent;
    }

    public boolean isHideIcon() {
        return hideIcon;
    }

    public void setHideIcon(boolean hideIcon) {
        this.hideIcon = hideIcon;
    }
}
