/*
 * Holds one report row as a serializable value object with no behaviour of its own. Lombok
 * generates getters, setters, a no-argument constructor, an all-arguments constructor and a
 * builder, so callers fill it field by field or through the builder. Fields come in per-row and
 * total-prefixed pairs, plus identity and organisation details for the starter and end sides.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.internal;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-arguments constructor takes parameters in field declaration order, so reordering fields
 * below silently changes its parameter order for positional callers.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class InternalCallReportNuxtEntity implements Serializable {
    /**
     * A fixed serial version lets Java serialization read instances written before compatible
     * field changes.
     */
    private static final long serialVersionUID = 3202784777409550685L;

    private String starterName;
    private String endName;

    private Long starterId;
    private Long endId;

    /**
     * All counters are wrapper types, so an unset value stays null rather than zero, and readers
     * must check for null before unboxing.
     */
    private Long legCount;
    private Long duration;
    private Long answeredCount;
    private Long unansweredCount;
    private Long faultCount;
    private Long busyCount;
    private Long missedCount;

    /**
     * Each per-row figure has a total-prefixed companion of the same type, and they are set
     * independently, so nothing here keeps them consistent.
     */
    private Long totalLegCount;
    private Long totalDuration;
    private Long totalAnsweredCount;
    private Long totalUnansweredCount;
    private Long totalFaultCount;
    private Long totalBusyCount;
    private Long totalMissedCount;

    private Double avgDuration;
    private Double totalAvgDuration;
    private Double avgResponseDuration;
    private Double totalAvgResponseDuration;
    private Double avgRingDuration;
    private Double totalAvgRingDuration;

    /**
     * Ratios are Float while the averages above are Double, and no range is enforced on either.
     */
    private Float answeredRatio;
    private Float totalAnsweredRatio;
    private Float unansweredRatio;
    private Float totalUnansweredRatio;
    private Float faultRatio;
    private Float totalFaultRatio;
    private Float busyRatio;
    private Float totalBusyRatio;
    private Float missedRatio;
    private Float totalMissedRatio;

    private Long starterUserId;
    private Long starterDeptId;
    private Long starterSiteId;
    private Long starterComId;
    private String starterEmployeeRecordNo;
    private String starterTitle;
    private String starterDeptName;
    private String starterSiteName;
    private String starterComName;

    private Long endUserId;
    private Long endDeptId;
    private Long endSiteId;
    private Long endComId;
    private String endEmployeeRecordNo;
    private String endTitle;
    private String endDeptName;
    private String endSiteName;
    private String endComName;

    /**
     * Like every field, this stays null after the no-argument constructor or a builder call that
     * omits it.
     */
    private Integer distinctEntityCount;

}
