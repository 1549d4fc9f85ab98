/*
 * Describes one all cause code grid row as a Lombok bean built through @SuperBuilder over
 * ReportModel; NON_NULL drops unset cells from the JSON.
 */
package com.evberex.communicationsuite.models.reports.responses.grid.causecode;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;

/**
 * One row of the all cause code grid. The field names are the column keys used by
 * CauseCodeReportUtility (CC_WITH_FORMAT, CC_INCOMING_LEG, ...) for value filters and export
 * styles. Ratios are already formatted percentages such as "12.50%".
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AllCauseCodeReportResponse extends ReportModel implements Serializable {

    private static final long serialVersionUID = 2749174650127533840L;

    /**
     * The cause code as an actionable cell.
     */
    private Object causeCodeWithFormat;
    /**
     * Each leg count is a Long paired with its ratio text, for the incoming, outgoing and internal
     * legs.
     */
    private Long incomingLeg;
    private String incomingLegRatio;
    private Long outgoingLeg;
    private String outgoingLegRatio;
    private Long internalLeg;
    private String internalLegRatio;
    /**
     * totalLeg is a separate field; nothing here recomputes it from the three leg counts.
     */
    private Long totalLeg;
    private String totalLegRatio;
}
