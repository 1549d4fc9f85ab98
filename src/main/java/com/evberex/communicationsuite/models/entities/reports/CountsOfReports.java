/*
 * Lombok totals class extending ReportModel. Its builder is declared by hand only to replace
 * callCount, and @SuperBuilder fills in every other builder method and the concrete builder around
 * it.
 */
package com.evberex.communicationsuite.models.entities.reports;

import com.evberex.communicationsuite.models.dto.ReportModel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;

/**
 * Grand totals and row counts of a report query, read once per report and turned into the totals
 * row of the grid or export.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
public class CountsOfReports extends ReportModel implements Serializable {

    /**
     * Changing this value makes earlier serialized instances unreadable.
     */
    private static final long serialVersionUID = 830130238858802640L;

    private Long rCount;
    private Long totalDuration;
    private Long responseSize;
    /**
     * These counts are boxed Longs, so null means unset, distinct from zero.
     */
    private Long legCount;
    private Integer answeredCallCount;
    private Float answeredCallRatio;
    private Double answer10CallSum;
    private Integer missedCount;
    private Float missedCallRatio;
    private Long unansweredCallCount;
    private Float unansweredCallRatio;
    private Double averageUnansweredTimeSum;
    private Long shortDurationCount;
    private Float shortDurationRatio;
    /**
     * busyCount and faultCounts are text, unlike the numeric counts, so totals over them need
     * parsing.
     */
    private String busyCount;
    private Float busyRatio;
    private String faultCounts;
    private Float faultRatio;
    private Long duration;
    private Float avgDuration;
    private Double cost;
    private Double avgCost;
    /**
     * Through the builder this is either unset (null) or a boxed long value; the setter still
     * accepts null.
     */
    private Long callCount;
    private Integer uniquePersonnelCount;
    private Float avgDurationPersonnel;
    private Long numOfAttendee;
    private Long incomingCallCount;
    private Long starterIntervalCallCount;
    private Long outgoingCallCount;
    private Long totalCount;
    private Long totalTravelCount;
    private Long pending;
    private Long refused;
    private Long planned;
    private Long ongoing;
    private Long ended;
    private String key;
    private Long p2pCount;
    private Long p2pDuration;
    private Long multiCount;
    private Long multiDuration;

    /**
     * callCount takes a primitive long on the builder: the totals mappers pass
     * {@code showInternalCalls ? 0 : rs.getLong(...)}, which javac 17 types against a Long
     * parameter as an int that cannot be boxed to Long.
     */
    public abstract static class CountsOfReportsBuilder<C extends CountsOfReports, B extends CountsOfReportsBuilder<C, B>>
            extends ReportModel.ReportModelBuilder<C, B> {

        /**
         * The long argument is boxed into the Long field, and returning self() keeps the chain
         * typed as the subclass builder.
         */
        public B callCount(long callCount) {
            this.callCount = callCount;
            return self();
        }
    }
}
