/*
 * Holds one row of a per-entity cause-code report: per-cause values, matching totals, and leg
 * counts split into incoming, outgoing and internal. Lombok generates the getters, setters,
 * builder and both constructors. Rows sort by entity name using Turkish collation.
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

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SiteCauseCodeReportEntity implements Serializable, Comparable<SiteCauseCodeReportEntity> {
    /**
     * Java serialization checks this value, so changing it makes previously serialized rows fail
     * to deserialize.
     */
    private static final long serialVersionUID = -8694931496965063012L;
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
    public int compareTo(SiteCauseCodeReportEntity siteCauseCodeEntity) {
        // A Turkish collator puts "Çorum" between "Cankaya" and "Denizli", whereas
        // String.compareTo would put it after every ASCII letter. A null entity name on either
        // side throws NullPointerException.
        return Collator.getInstance(new Locale("tr", "TR")).compare(this.getEntityName(),
                siteCauseCodeEntity.getEntityName());
    }
}
