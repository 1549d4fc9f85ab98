/*
 * Holds one aggregated call direction row with counts, ratios, durations and costs, plus total and
 * sum fields. It uses a plain @Builder, does not extend ReportModel and has no NON_NULL setting,
 * so Jackson writes unset fields as null. Its natural order compares only callDirection, which
 * lets a list of rows be sorted by direction.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.calldirection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.Comparator;

/**
 * One organization and call direction row of the call direction reports.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CallDirectionEntity implements Serializable, Comparable<CallDirectionEntity> {

    private static final long serialVersionUID = 1037553298657851716L;

    private String employeeRecordNo;
    private String title;
    private String site;
    private String department;
    private Long totalLegCount;
    private Long answeredCall;
    /**
     * Ratio fields are Float (single precision) while counts are Long and costs Double, so mixing
     * them in arithmetic widens to the larger type.
     */
    private Float answeredRatio;
    private Double answer10CallSum;
    private Long unansweredCall;
    private Float missedCallRatio;
    private Long userUnansweredCall;
    private Float userMissedCallRatio;
    private Float avgUnansweredDuration;
    private Long shortDurationCount;
    private Float shortDurationRatio;
    private Long busyCount;
    private Float busyRatio;
    private Long faultCount;
    private Float faultRatio;
    private Long duration;
    private Double averageDuration;
    private Double cost;
    private Double averageCost;
    private String entityName;
    /**
     * uniquePersonnelCount has separate company, site and department variants, so each
     * organization level keeps its own figure on one row.
     */
    private Long uniquePersonnelCountByDepartment;
    private String callDirection;
    private Long uniquePersonnelCountByCompany;
    private Long callCount;
    private Long totalDuration;
    private Double totalAvgDuration;
    private Long uniquePersonnelCount;
    private Double avgDurationPerPersonnel;
    private Long uniquePersonnelCountBySite;
    private Long entityId;
    private Long legCount;
    private Integer distinctEntityCount;
    /**
     * The total-prefixed and sum-prefixed fields sit beside the per-row values on the same object,
     * so one row can carry both.
     */
    private Long totalCallCount;
    private Double totalCost;
    private Long totalUnansweredCall;
    private Long totalAnsweredCall;
    private Long totalFaultCount;
    private Long totalBusyCount;
    private Long totalShortDurationCount;
    private Long totalUserUnansweredCall;
    private Double sumAnswer10CallSum;
    private Double totalAvgCost;
    private Float sumMissedCallRatio;
    private Float sumAnsweredRatio;
    private Float sumFaultRatio;
    private Float sumBusyRatio;
    private Float sumShortDurationRatio;
    private Float sumUserMissedCallRatio;
    private Float totalAvgUnansweredDuration;
    private Long answeredDuration;
    private Long unansweredDuration;

    /**
     * Natural order is by call direction, the first column of a detail row; rows without a
     * direction come first.
     */
    @Override
    public int compareTo(CallDirectionEntity other) {
        // Uses nullsFirst over natural String order, so directions null, "B" and "A" sort as null,
        // "A", "B". Rows with equal directions compare as 0, so the stable List.sort keeps their
        // earlier order. The other row must not be null.
        return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(this.callDirection, other.callDirection);
    }
}
