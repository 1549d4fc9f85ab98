/*
 * Serializable data holder with Lombok-generated getters, setters, builder and no-argument and
 * all-argument constructors; it has no logic, so callers fill and read every field.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.cousecode;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-arguments constructor takes the fields in declaration order, so reordering them changes
 * its parameter order for every caller.
 */
@Getter
@Setter
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class AllCauseCodeReportEntity implements Serializable {
    /**
     * Changing this makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -1564201399445070852L;
    /**
     * Typed as Object, so any value fits and readers must cast it.
     */
    private Object causeCodeWithFormat;
    private Long causeCodeID;
    private String causeCodeDescription;
    /**
     * Several counts are Strings while their neighbours are Long; the class does no conversion.
     */
    private String callCount;
    private String legCount;
    private Long duration;
    private Double cost;
    private String unansweredCall;

    private String totalCallCount;
    private Long totalLegCount;
    private Long totalDuration;
    private Double totalCost;
    private String totalUnansweredCall;

    private String entityName;
    private Long distinctEntityCount;
    private Long incomingTotalLegCount;
    private Long outgoingTotalLegCount;
    private Long internalTotalLegCount;
    private Long incomingTotalLegs;
    private Long outgoingTotalLegs;
    private Long internalTotalLegs;
    private Long totalLegs;
    private Long totalCauseCode;

    private Double incomingTotalLegsRatio;
    private Double outgoingTotalLegsRatio;
    private Double internalTotalLegsRatio;
    private Double totalLegsRatio;

}
