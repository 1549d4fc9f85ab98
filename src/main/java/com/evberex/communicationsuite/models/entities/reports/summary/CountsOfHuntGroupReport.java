/*
 * Carries a hunt group report's call statistics as plain boxed fields, grouped into answered and
 * unanswered counts, external and internal leg figures, combined totals and ratios. Lombok
 * generates getters, setters, a builder and both constructors; no value is computed or checked
 * here, so every field stays null until a caller sets it.
 */
package com.evberex.communicationsuite.models.entities.reports.summary;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CountsOfHuntGroupReport implements Serializable {
    /**
     * Fixed so serialized instances stay readable across compatible changes to the field list.
     */
    private static final long serialVersionUID = -918450210929943769L;

    private Long answeredCount;
    private Long unansweredCount;

    private Long externalShortDurationCount;
    private Long externalFaultCount;
    private Long externalAnsweredCount;
    private Double externalAverageDuration;


    private Long internalShortDurationCount;
    private Long internalFaultCount;
    private Long internalAnsweredCount;
    private Double internalAverageDuration;

    private Long shortDurationCount;
    private Long faultCount;
    private Double averageDuration;

    private Double answeredRatio;
    private Double unansweredRatio;
    private Double shortDurationRatio;
    private Double faultRatio;

    private Long externalLegCount;
    private Long externalDuration;
    private Long internalLegCount;
    private Long internalDuration;

    private Long totalLegCount;
    private Double totalAverageDuration;
    private Long totalShortDurationCount;
    private Long totalFaultCount;
    private Long totalAnsweredCount;
    private Long totalDuration;

    private Long rCount;
}
