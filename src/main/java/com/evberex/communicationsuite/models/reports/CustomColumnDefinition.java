package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Definition of a custom report column.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CustomColumnDefinition implements Serializable {

    /**
     * Fixed so that instances serialized before a field change still deserialize. Changing this
     * value makes reading those older instances fail with InvalidClassException. Added fields read
     * as null, or false for the boolean, when older data lacks them.
     */
    private static final long serialVersionUID = -8068466681862121101L;

    /**
     * Name of the custom column
     */
    private String columnName;

    /**
     * Tooltip of the custom column.
     */
    private String columnTooltip;

    /**
     * Placeholder name used in formula
     */
    private String columnPlaceholderName;

    /**
     * Formula for calculation of custom column
     */
    private String columnFormula;

    /**
     * Formula of the custom column to be shown in details
     */
    private String columnDetailFormula;

    /**
     * List of base columns when creating custom column by combining them together
     */
    private List<String> baseColumns;

    /**
     * Data type of the base columns.
     */
    private String baseColumnDataType;

    /**
     * Whether the custom column is invalid
     */
    private boolean isInvalid;

    /**
     * Formula for calculation of custom total column
     */
    private String totalColumnFormula;

    /**
     * Formula for calculation of custom grand total column
     */
    private String grandTotalColumnFormula;

    /**
     * Type of total column calculation
     */
    private Integer customTotalType;

    /**
     * Custom width of column
     */
    private Integer customColumnWidth;

}
