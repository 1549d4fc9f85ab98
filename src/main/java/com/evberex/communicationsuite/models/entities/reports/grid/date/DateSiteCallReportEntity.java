/*
 * Holds one row of a site or daily call report as a mutable bean, and every field is a boxed type,
 * so anything left unset by the builder or setters stays null rather than zero.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.date;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Site grid and daily grid
 * */
@Setter
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DateSiteCallReportEntity implements Serializable {

    /**
     * A fixed value keeps serialized instances readable after the class changes; changing it makes
     * earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = -8929394711054649798L;

    private String month;
    private String weekDayName;
    private Integer date;
    private String year;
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
    private Integer siteId;
    private Long answer10CallSum;

    private Long sumCallLeg;
    private Long sumCallCount;
    private Long sumUnansweredCall;
    private Long sumAnsweredCall;
    private Long sumFaultCount;
    private Long sumBusyCount;
    private Long sumUserUnansweredCall;
    private Long sumDuration;
    private Long shortDurationCount;
    private Long sumShortDurationCount;
    private Double sumCost;

    /**
     * Averages and ratios are Float while cost values are Double, so storing a double result here
     * needs an explicit narrowing cast.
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
    private Float shortDurationRatio;
    private Float sumShortDurationRatio;
    private Float sumUserMissedCallRatio;
    private Long uniquePersonnelCount;
    private Long uniquePersonnelCountBySite;

    private Float avgDurationPerPersonnel;
    /**
     * Boxed Float and Double do not convert implicitly, so values cannot be copied between this
     * field and avgDurationPerPersonnel without an explicit conversion.
     */
    private Double sumAvgDurationPerPersonnel;

}
