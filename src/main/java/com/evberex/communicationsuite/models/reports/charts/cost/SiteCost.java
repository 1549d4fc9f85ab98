/*
 * Serializable holder for one site's count, duration, missed count and cost totals, with Lombok
 * accessors, builder and a no-arg constructor. The builder calls the explicit seven-argument
 * constructor, so built objects also get the name formatting.
 */
package com.evberex.communicationsuite.models.reports.charts.cost;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Builder
@Getter
@Setter
@NoArgsConstructor
public class SiteCost implements Serializable {

    private static final long serialVersionUID = -2573937802693844480L;

    private Integer siteId;
    private String siteCode;
    private String siteName;
    private Long count;
    private Long duration;
    private Long missedCount;
    private Double cost;

    public SiteCost(Integer siteIdToSet, String siteCodeToSet, String siteNameToSet, Long countToSet,
                    Long durationToSet, Long missedCountToSet, Double costToSet) {
        this.siteId = siteIdToSet;
        this.siteCode = siteCodeToSet;
        // Appends the code only when both code and name are non-empty, so name North and code N1
        // give "North [N1 ]", with a space before the bracket; otherwise the name is kept as
        // given, null included.
        this.siteName = siteCodeToSet != null && !siteCodeToSet.isEmpty() && siteNameToSet != null && siteNameToSet.length() > 0?
                siteNameToSet + " [" + siteCodeToSet + " ]" : siteNameToSet;
        this.count = countToSet;
        this.duration = durationToSet;
        this.missedCount = missedCountToSet;
        this.cost = costToSet;
    }
}
