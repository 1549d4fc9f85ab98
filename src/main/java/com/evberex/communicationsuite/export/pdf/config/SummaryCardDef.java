package com.evberex.communicationsuite.export.pdf.config;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Defines how a summary card should be built from a column value.
 *
 * Example:
 * <pre>{@code
 * SummaryCardDef.builder()
 *     .columnKey("totalAmount")
 *     .unit("TL")
 *     .primaryAccent(true)
 *     .build();
 * }</pre>
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SummaryCardDef implements Serializable {
    /**
     * The UID is fixed so serialized forms stay compatible across recompiles. All fields are
     * Strings or a boolean, so default serialization covers them. primaryAccent is false unless
     * set.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The column key from which to source the summary value.
     */
    private String columnKey;
    /**
     * Optional unit label (e.g. "TL", "EUR").
     */
    private String unit;
    /**
     * Whether this card should get a primary accent.
     */
    private boolean primaryAccent;
    /**
     * The footer column key this card is associated with.
     */
    private String footerColumnKey;
}
