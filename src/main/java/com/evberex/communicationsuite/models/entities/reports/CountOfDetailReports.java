/*
 * Lombok bean of totals: counts and durations as Long and costs as Double. Because these are boxed
 * types, a field not set through the builder or setters stays null rather than zero.
 */
package com.evberex.communicationsuite.models.entities.reports;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CountOfDetailReports implements Serializable {

    private static final long serialVersionUID = -6053803442119162953L;
    private Long count;
    private Long duration;
    private Long useDuration;
    private Long ringDuration;
    private Double cost;
    private Double callCost;
    private Double fixedCost;
    private Long missedCount;

}
