/*
 * Holds one hunt-group row of the hunt callee group report, with its detail and grand-total
 * fields, as a plain Lombok bean with a builder. Several metrics appear twice: as display strings,
 * and as numbers named Value, Ratio or avg. Nothing in the class keeps the two forms equal.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.hunt;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * One hunt group row of the hunt callee group report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class HuntCalleeGroupEntity implements Serializable {

    /**
     * Changing this value makes earlier serialized instances unreadable.
     */
    private static final long serialVersionUID = -835722676826287494L;

    private String huntTitle;
    private String huntEmployeeRecordNumber;
    private String huntGroupName;
    private String personnel;
    private String title;
    private String employeeRecordNumber;
    /**
     * huntGroup is an ActionableData object, so it serializes as a nested structure, while
     * huntGroupName keeps the name as plain text.
     */
    private ActionableData huntGroup;
    private Long legCount;
    private Long answeredCount;
    /**
     * The text ratio here pairs with the Double answeredRatio below. Each is set on its own.
     */
    private String answeredCallRatio;
    private Long unansweredCount;
    private String unansweredCallRatio;
    private Long shortDurationCount;
    private String shortDurationRatio;
    private Long faultCount;
    private String faultRatio;
    private String duration;
    private String averageDuration;
    /**
     * Typed Object, so it accepts any value and is written by runtime type.
     */
    private Object huntGroupMemberCount;
    private Integer calleeCount;
    private String mostCalled;
    private Long huntId;
    private Double answeredRatio;
    private Double unansweredRatio;
    private Double shortDurationRatioValue;
    private Double faultRatioValue;
    private Long durationValue;
    private Double avgDuration;
    private Integer denseRank;
    /**
     * Detail-suffixed fields hold the detail-level counts and ratios. Ratios here are Float, while
     * the summary numbers above are Double.
     */
    private String detail;
    private Long legCountDetail;
    private Long answeredCountDetail;
    private Float answeredRatioDetail;
    private Long unansweredCountDetail;
    private Float unansweredRatioDetail;
    private Long shortDurationCountDetail;
    private Float shortDurationRatioDetail;
    private Long faultCountDetail;
    private Float faultRatioDetail;
    private Long durationDetail;
    private Double avgDurationDetail;
    private Integer distinctCount;
    private String huntType;
    private Long totalHuntSubs;
    private Long totalCalleeCount;
    private Long grandTotalLegCount;
    private Long grandTotalAnsweredCount;
    private Long grandTotalUnansweredCount;
    private Long grandTotalShortDuration;
    private Long grandTotalFaultCount;
    private Long grandTotalDuration;
    private Double grandTotalAvgDuration;
    /**
     * Under Jackson's default naming, getRCount is written as rcount.
     */
    private Long rCount;
}
