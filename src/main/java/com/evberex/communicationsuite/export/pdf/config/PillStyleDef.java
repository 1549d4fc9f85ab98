package com.evberex.communicationsuite.export.pdf.config;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Defines per-value styling for a column: each distinct value gets a different
 * pill color.
 *
 * Example:
 * <pre>{@code
 * Map<String, PdfStyleEnums> modeColors = new HashMap<>();
 * modeColors.put("Rent", PdfStyleEnums.BLUE);
 * modeColors.put("Buy", PdfStyleEnums.GREEN);
 * modeColors.put("Lease", PdfStyleEnums.PURPLE);
 *
 * PillStyleDef.builder()
 *     .columnKey("mode")
 *     .valueColorMap(modeColors)
 *     .build();
 * }</pre>
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PillStyleDef implements Serializable {
    /**
     * The UID is fixed so serialized forms stay compatible across recompiles. The map is whatever
     * instance the caller supplies, so that map must itself be serializable for this def to
     * serialize.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The column key this style applies to.
     */
    private String columnKey;
    /**
     * Map of value -> style.
     */
    private Map<String, PdfStyleEnums> valueColorMap;
}
