/*
 * Holds one row of a department cause-code report: per-cause-code figures, grand totals and
 * per-direction leg totals. Lombok generates the accessors, both constructors and a builder, and
 * rows sort by entity name under Turkish collation.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.cousecode;

import java.io.Serial;
import java.io.Serializable;
import java.text.Collator;
import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DepartmentCauseCodeReportEntity implements Serializable, Comparable<DepartmentCauseCodeReportEntity> {

    /**
     * A fixed serialization id keeps serialized rows readable as long as the fields stay
     * compatible.
     */
    @Serial
    private static final long serialVersionUID = -7619996463611090844L;
    private String causeCodeWithFormat;
    private Long causeCodeID;
    private String causeCodeDescription;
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
    public int compareTo(final DepartmentCauseCodeReportEntity o) {
      // Builds a Turkish collator on each call, so letters such as ç, ğ, ı, ş sort beside their
      // base letters rather than by code point. A null entity name on either side makes the
      // comparison throw.
      return Collator.getInstance(new Locale("tr","TR")).compare(getEntityName(), o.getEntityName());
    }
}
