/*
 * Describes one call transfer grid row. @SuperBuilder needs ReportModel to carry it too, and
 * NON_NULL leaves any unset field out of the JSON, so a row shows only the columns that were
 * filled.
 */
package com.evberex.communicationsuite.models.reports.responses.grid;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;

/**
 * One row of the call transfer grid. The field names are the column values of the report
 * metadata, so they are the JSON keys and the export columns.
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CallTransferReportResponse extends ReportModel implements Serializable {

    private static final long serialVersionUID = -4410872391544062213L;

    /**
     * The (possibly masked) number as an actionable cell.
     */
    private Object callerCallee;
    /**
     * A Long rather than a long, so an unset count is null and left out of the JSON instead of
     * appearing as 0.
     */
    private Long transferCount;
    private String startDate;
    /**
     * Already formatted by the request's duration type and decimal count.
     */
    private String duration;
    private String userDiagram;
}
