/*
 * Carries one row of call figures (counts, durations, costs and ratios) tagged with month,
 * weekday, date, year, a name and a company id, with no logic of its own. Lombok supplies getters,
 * setters, an empty constructor, an all-fields constructor and a builder.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.date;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-fields constructor takes its parameters in field declaration order, so reordering or
 * inserting fields silently changes which value lands where for positional callers.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DateCompanyCallReportEntity implements Serializable {

    /**
     * Changing this fixed identifier makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1811950889827850115L;
    /**
     * Every field uses a wrapper type, so any value left unset, for example omitted from the
     * builder, stays null and throws when unboxed.
     */
    private String month;
    private String weekDayName;
    private Integer date;
    private String name;
    private String year;
    private Long callLeg;
    private Long callCount;
    private Long unansweredCall;
    private Long shortDurationCall;
    private Long answeredCall;
    private Long faultCount;
    private Long busyCount;
    private Long userUnansweredCall;
    private Long duration;
    private Double cost;
    private Integer companyId;

    /**
     * Nothing here keeps these sum fields consistent with the matching per-row fields above.
     */
    private Long sumCallLeg;
    private Long sumCallCount;
    private Long sumUnansweredCall;
    private Long sumShortDurationCall;
    private Long sumAnsweredCall;
    private Long sumFaultCount;
    private Long sumBusyCount;
    private Long sumUserUnansweredCall;
    private Long sumDuration;
    private Double sumCost;

    private Float avgCost;
    private Float avgDuration;
    private Float missedCallRatio;

    private Float shortDurationRatio;
    private Float sumShortDurationRatio;

    private Float answeredRatio;
    private Float sumAnsweredRatio;

    private Float faultRatio;
    private Float sumFaultRatio;

    private Float busyRatio;
    private Float sumBusyRatio;

    private Float userMissedCallRatio;
    private Float sumUserMissedCallRatio;

    /**
     * These time averages use Double while the other ratios use Float.
     */
    private Double avgAnsweredTime;
    private Double sumAvgAnsweredTime;

    private Double avgUnansweredTime;
    private Double sumAvgUnansweredTime;

    private Long uniquePersonnelCount;
    private Long uniquePersonnelCountByCompany;
    private Float avgDurationPerPersonnel;
    private Double sumAvgDurationPerPersonnel;

}
