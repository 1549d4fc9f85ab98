/*
 * Describes one main internal call grid row, built through @SuperBuilder over ReportModel.
 * NON_NULL leaves unset fields out of the JSON, so the "0" texts still appear while a null count
 * does not.
 */
package com.evberex.communicationsuite.models.reports.responses.grid.internal;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;

/**
 * One main row of the internal call grid, built from the Total* values of the first record of
 * its caller or callee. Ratios are formatted percentages and durations are formatted by the
 * request's duration type; a missing value is the string "0".
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InternalCallReportResponse extends ReportModel implements Serializable {

    private static final long serialVersionUID = 5136027413857742093L;

    private String callerCalleeName;
    /**
     * Counts are Long while ratios and durations are texts, so each count sits beside a display
     * string, such as answeredRatio for answeredCount.
     */
    private Long legCount;
    private Long answeredCount;
    private String answeredRatio;
    private String avgResponseDuration;
    private Long unansweredCount;
    private String unansweredRatio;
    private Long missedCount;
    private String missedRatio;
    private String avgRingDuration;
    private Long busyCount;
    private String busyRatio;
    private Long faultCount;
    private String faultRatio;
    private String duration;
    private String avgDuration;
}
