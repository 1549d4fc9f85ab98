/*
 * Holds one serializable row of a per-person call report, keyed by date parts (month, weekday
 * name, year, day) and carrying identity, site and department fields plus per-row counts, sums,
 * averages and ratios. Lombok generates every getter and setter, a no-args and an all-args
 * constructor, and a builder; the code itself holds no logic.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.date;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-args constructor takes fields in declaration order and the builder's build() calls it,
 * so inserting or reordering fields changes that parameter list. The no-args constructor leaves
 * every field null.
 */
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class DatePersonCallReportEntity implements Serializable {

    /**
     * A fixed value keeps Java serialization from deriving one from the class shape, which would
     * change whenever a field is added.
     */
    private static final long serialVersionUID = -6288372720147791544L;

    @Getter
    @Setter
    private String month;

    @Getter
    @Setter
    private String weekDayName;

    @Getter
    @Setter
    private String year;

    @Getter
    @Setter
    private Integer date;

    @Getter
    @Setter
    private String name;

    @Getter
    @Setter
    private Integer userId;

    @Getter
    @Setter
    private String employeeRecordNo;

    @Getter
    @Setter
    private String title;

    @Getter
    @Setter
    private String site;

    @Getter
    @Setter
    private String department;

    /**
     * Counts and ratios are boxed types, so an unset value reads as null rather than zero, and
     * unboxing it throws NullPointerException.
     */
    @Getter
    @Setter
    private Long callCount;

    @Getter
    @Setter
    private Long unansweredCall;

    @Getter
    @Setter
    private Long answeredCall;

    @Getter
    @Setter
    private Long faultCount;

    @Getter
    @Setter
    private Long busyCount;

    @Getter
    @Setter
    private Long userUnansweredCall;

    @Getter
    @Setter
    private Long duration;

    @Getter
    @Setter
    private Double cost;

    @Getter
    @Setter
    private Integer siteId;

    @Getter
    @Setter
    private Integer departmentId;

    @Getter
    @Setter
    private Float avgUnansweredDuration;

    @Getter
    @Setter
    private Long sumCallCount;

    @Getter
    @Setter
    private Long sumUnansweredCall;

    @Getter
    @Setter
    private Long sumAnsweredCall;

    @Getter
    @Setter
    private Long sumFaultCount;

    @Getter
    @Setter
    private Long sumBusyCount;

    @Getter
    @Setter
    private Long sumUserUnansweredCall;

    @Getter
    @Setter
    private Long sumDuration;

    @Getter
    @Setter
    private Double sumCost;

    @Getter
    @Setter
    private Float avgCost;

    @Getter
    @Setter
    private Float avgDuration;

    @Getter
    @Setter
    private Float missedCallRatio;

    @Getter
    @Setter
    private Float answeredRatio;

    @Getter
    @Setter
    private Float sumAnsweredRatio;

    @Getter
    @Setter
    private Float faultRatio;

    @Getter
    @Setter
    private Float sumFaultRatio;

    @Getter
    @Setter
    private Float busyRatio;

    @Getter
    @Setter
    private Float sumBusyRatio;

    @Getter
    @Setter
    private Float userMissedCallRatio;

    @Getter
    @Setter
    private Float sumUserMissedCallRatio;

    @Getter
    @Setter
    private Long shortDurationCount;

    @Getter
    @Setter
    private Long totalShortDurationCount;

    @Getter
    @Setter
    private Float shortDurationRatio;

    @Getter
    @Setter
    private Float sumShortDurationRatio;

    @Getter
    @Setter
    private Double answer10CallSum;

    @Getter
    @Setter
    private Double sumAnswer10CallSum;

    @Getter
    @Setter
    private Float sumAvgUnansweredDuration;


    public static DatePersonCallReportEntityBuilder builder() {
        return new DatePersonCallReportEntityBuilder();
    }
}
