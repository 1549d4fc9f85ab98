/*
 * Serializable data holder for one row of a date-based department call report, covering date
 * parts, call counts, durations and costs. Each count or ratio comes with a sum counterpart, and
 * Lombok generates the getters, setters, builder and constructors.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.date;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The builder relies on the all-args constructor, while the no-args constructor lets an instance
 * be created empty and filled through setters.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DateDepartmentCallReportEntity implements Serializable {

    /**
     * A fixed value keeps serialized instances readable after recompilation, as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 3099442080506593465L;

    /**
     * Month, weekday name and year are held as text, while the day of the month is an Integer.
     */
    private String month;
    private String weekDayName;
    private String year;
    private Integer date;
    private String name;
    private Long callLeg;
    private Long callCount;
    private Long unansweredCall;
    private Long answeredCall;
    private Long faultCount;
    private Long busyCount;
    private Long userUnansweredCall;
    private Long duration;
    private Double cost;
    private Integer departmentId;
    /**
     * The sum fields carry totals next to the per-row values above, but nothing in this class
     * links or computes them.
     */
    private Long sumCallLeg;
    private Long sumCallCount;
    private Long sumUnansweredCall;
    private Long sumAnsweredCall;
    private Long sumFaultCount;
    private Long sumBusyCount;
    private Long sumUserUnansweredCall;
    private Long sumDuration;
    private Double sumCost;
    /**
     * Averages and ratios are Float, so they keep less precision than the Double cost fields.
     */
    private Float avgCost;
    private Float avgDuration;
    private Float missedCallRatio;
    private Float answeredRatio;
    private Float sumAnsweredRatio;
    private Float faultRatio;
    private Float sumFaultRatio;
    private Float busyRatio;
    private Float sumBusyRatio;
    private Float userMissedCallRatio;
    private Float sumUserMissedCallRatio;
    private Long shortDurationCount;
    private Long sumShortDurationCount;
    private Float shortDurationRatio;
    private Float sumShortDurationRatio;
    private Double answer10CallSum;
    private Double sumAnswer10CallSum;
    private Double averageUnansweredTimeSum;
    private Double sumAvgUnansweredTime;
    private Long uniquePersonnelCount;
    private Long uniquePersonnelCountByDepartment;
    private Float avgDurationPerPersonnel;
    private Double sumAvgDurationPerPersonnel;

}
