/*
 * Carries one company's call totals and ratios for the detailed company report as a plain Lombok
 * bean with a builder. It has no JsonInclude filter, so by default Jackson writes its null fields
 * as null. Builder fields left unset stay null, since no defaults are declared.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.detailed;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * One company row of the detailed company call report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DetailedCompanyCallEntity implements Serializable {

    private static final long serialVersionUID = 3373583259343755525L;

    /**
     * cost is text while avgCost is a Float. Neither is computed from the other in this class, so
     * each must be set separately.
     */
    private String cost;
    private Float avgCost;
    private Long duration;
    private Long callCount;
    private String name;
    private Long legCount;
    private Integer answeredCallCount;
    private Float answeredCallRatio;
    private Double answer10CallSum;
    private Integer missedCount;
    private Float missedCallRatio;
    private Integer unansweredCallCount;
    private Float unansweredCallRatio;
    private Double averageUnansweredTimeSum;
    private Integer shortDurationCallCount;
    private Float shortDurationCallRatio;
    private Integer busyCount;
    private Float busyRatio;
    private Integer faultCount;
    private Float faultRatio;
    private Float avgDuration;
    private Integer uniquePersonnelCount;
    private Float avgDurationPersonnel;
    private Integer companyId;
}
