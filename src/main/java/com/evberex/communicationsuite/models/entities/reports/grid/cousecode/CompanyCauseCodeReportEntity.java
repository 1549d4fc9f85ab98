/*
 * Holds one row of a per-company cause-code grid report: the cause code's own call, leg, duration
 * and cost figures sit alongside report-wide totals and incoming, outgoing and internal leg
 * breakdowns. Lombok generates the accessors, both constructors and the builder, and sorting
 * orders rows by entity name.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.cousecode;

import java.io.Serializable;
import java.text.Collator;
import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@Setter
@Builder
@Getter
@NoArgsConstructor
public class CompanyCauseCodeReportEntity implements Serializable, Comparable<CompanyCauseCodeReportEntity> {
    private static final long serialVersionUID = 1790883219789938232L;

    private String causeCodeWithFormat;
    private Long causeCodeID;
    private String causeCodeDescription;
    /**
     * Call counts and unanswered calls are Strings while leg and duration totals are Longs, so
     * numeric work on them needs parsing first.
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

    @Override
    public int compareTo(CompanyCauseCodeReportEntity arg) {
        // A Turkish-locale Collator is created on every comparison, so rows sort by Turkish
        // alphabet rules rather than raw character codes.
        Collator collatorToUSe = Collator.getInstance(new Locale("tr", "TR"));
        return collatorToUSe.compare(getEntityName(),arg.getEntityName());
    }
}
