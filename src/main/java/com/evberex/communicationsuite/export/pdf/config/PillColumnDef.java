package com.evberex.communicationsuite.export.pdf.config;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Defines a column whose values should be rendered as a pill badge
 * with background + text color from a fixed palette.
 *
 * Example:
 * <pre>{@code
 * PillColumnDef.builder()
 *     .columnKey("suspensionState")
 *     .style(PdfStyleEnums.GREEN)
 *     .build();
 * }</pre>
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PillColumnDef implements Serializable {
    /**
     * The UID is fixed so serialized instances stay readable after recompiling. The style is an
     * enum, so it is serialized by constant name rather than by field values.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The column key whose values should be rendered as pills.
     */
    private String columnKey;
    /**
     * The style to apply for all values in this column.
     */
    private PdfStyleEnums style;
}
