/*
 * Plain serializable holder for internal-call report totals: Long counts and durations, Double
 * averages and per-scope call values, and Float ratios, with nothing computed here.
 */
package com.evberex.communicationsuite.models.entities.reports;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok's all-args constructor takes fields in declaration order, so reordering fields silently
 * reorders its positional parameters.
 */
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CountsOfInternalCallReports implements Serializable {

    /**
     * Changing this fixed ID breaks deserializing earlier serialized instances.
     */
    private static final long serialVersionUID = -1258100449167784203L;

    /**
     * Wrapper types leave every unset field null, not zero.
     */
    private Long rCount;

    private Long totalLegCount;

    private Long totalDuration;

    private Long totalAnsweredCount;

    private Long totalUnansweredCount;

    private Long totalFaultCount;

    private Long totalBusyCount;

    private Long totalMissedCount;

    private Long totalShortDurationCount;

    private Double totalInDepartmentCall;

    private Double totalInSiteCall;

    private Double totalInterSiteCall;

    private Double totalAvgDuration;

    private Double totalAvgResponseDuration;

    private Double totalAvgRingDuration;

    private Float totalAnsweredRatio;

    private Float totalUnansweredRatio;

    private Float totalFaultRatio;

    private Float totalBusyRatio;

    private Float totalMissedRatio;

    private Float totalShortDurationRatio;
}
