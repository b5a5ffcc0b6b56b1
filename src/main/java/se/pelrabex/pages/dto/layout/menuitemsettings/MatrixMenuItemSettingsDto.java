/*
 * Holds the single key of the matrix that a matrix menu item refers to; it is null until set.
 */
package se.pelrabex.pages.dto.layout.menuitemsettings;

import se.pelrabex.pages.dto.layout.MenuItemSettingsDto;

public class MatrixMenuItemSettingsDto implements MenuItemSettingsDto {

    private String matrixKey;

    public String getMatrixKey() {
        return matrixKey;
    }

    public void setMatrixKey(String matrixKey) {
        this.matrixKey = matrixKey;
    }

}
