/*
 * Holds a matrix field's layout settings: a string key and a custom-heading flag, each behind a
 * plain getter and setter.
 */
package se.pelrabex.pages.dto.layout.fieldsettings;

import se.pelrabex.pages.dto.layout.FieldSettingsDto;

public class MatrixFieldSettingsDto implements FieldSettingsDto {
    /**
     * No constructor is declared, so matrixKey starts null and useCustomHeading starts false.
     */
    private String matrixKey;
    private boolean useCustomHeading;

    public String getMatrixKey() {
        return matrixKey;
    }

    public void setMatrixKey(String matrixKey) {
        this.matrixKey = matrixKey;
    }

    public boolean isUseCustomHeading() {
        return useCustomHeading;
    }

    public void setUseCustomHeading(boolean useCustomHeading) {
        this.useCustomHeading = useCustomHeading;
    }
}
