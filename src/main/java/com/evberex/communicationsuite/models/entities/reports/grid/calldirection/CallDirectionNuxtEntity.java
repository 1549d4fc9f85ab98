/*
 * Holds one row of the call direction grids, combining raw counts, Float ratios, text-formatted
 * ratio and duration cells, and grand, total and sum figures. Many fields share names with
 * CallDirectionEntity, but some types differ. @SuperBuilder also sets ReportModel fields, and
 * NON_NULL inclusion drops unset fields from JSON.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.calldirection;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;

/**
 * One row of the call direction grid reports, with its totals and formatted cells.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CallDirectionNuxtEntity extends ReportModel implements Serializable {

    private static final long serialVersionUID = 1596515493190847022L;

    /**
     * organization is an ActionableData, so the cell serializes as that type's nested structure
     * rather than plain text.
     */
    private ActionableData organization;
    private Long organizationId;
    private String employeeRecordNo;
    private String title;
    private String department;
    private String site;
    private Long legCount;
    private Long answeredCallCount;
    /**
     * The Str-suffixed ratio fields are Strings that sit beside Float ratio fields. A row that
     * fills only one form omits the other from JSON.
     */
    private String answeredCallRatioStr;
    private String avgResponseTime;
    private Long missedCallCount;
    private String missedCallRatioStr;
    private Long unansweredCallCount;
    private String unansweredCallRatioStr;
    private String avgUnansweredTime;
    private Long shortDurationCallCount;
    private String shortDurationCallRatioStr;
    private Long busyCount;
    private String busyRatioStr;
    private Long faultCount;
    private String faultRatioStr;
    private String duration;
    private String avgDuration;
    private Double cost;
    private Double avgCost;
    /**
     * denseRank is Long here, while the bill rows use Integer.
     */
    private Long denseRank;
    private Integer distinctEntityCount;
    /**
     * The grand-prefixed figures are Long, including grandCost, except grandAvgCost, which is a
     * String.
     */
    private Long grandLegCount;
    private Long grandAnsweredCall;
    private Long grandAnswer10Call;
    private Long grandUnanswered;
    private Long grandUserUnanswered;
    private Long grandAvgUnansweredDuration;
    private Long grandShortAnsweredCount;
    private Long grandBusyCount;
    private Long grandFaultCount;
    private Long grandDuration;
    private Long grandAvgDuration;
    private Long grandCost;
    private String grandAvgCost;
    private String callDirection;
    /**
     * These names mirror CallDirectionEntity, but avgUnansweredDuration is Double here and Float
     * there, and totalAvgDuration is Long here and Double there. Copying between them needs a
     * conversion.
     */
    private Long totalLegCount;
    private Long answeredCall;
    private Long totalAnsweredCall;
    private Float answeredRatio;
    private Double answer10CallSum;
    private Long unansweredCall;
    private Long totalUnansweredCall;
    private Float missedCallRatio;
    private Long userUnansweredCall;
    private Long totalUserUnansweredCall;
    private Double avgUnansweredDuration;
    private Long shortDurationCount;
    private Long totalShortDurationCount;
    private Float shortDurationRatio;
    private Long totalBusyCount;
    private Float busyRatio;
    private Long totalFaultCount;
    private Float faultRatio;
    private Long totalDuration;
    private Double averageDuration;
    private Double averageCost;
    private Float sumAnsweredRatio;
    private Double sumAnswer10CallSum;
    private Float sumMissedCallRatio;
    private Float sumUserMissedCallRatio;
    private Float sumShortDurationRatio;
    private Float sumBusyRatio;
    private Float sumFaultRatio;
    private Long totalAvgDuration;
    private Double totalCost;
    private Double totalAvgCost;
    private Long callCount;
    private Long uniquePersonnelCount;
    /**
     * avgDurationPerPerson is a String, while avgDurationPerPersonnel and
     * avgDurationPerPersonnelMain are Double, so the text and numeric forms are separate fields.
     */
    private String avgDurationPerPerson;
    private Long grandCallCount;
    private Long grandTotalUniquePersonnelCount;
    private Double grandTotalAvgDurationPerPersonnel;
    private Long totalCallCount;
    private Double avgDurationPerPersonnel;
    private Long uniquePersonnelCountByOrganization;
    private Double avgDurationPerPersonnelMain;
    private Float totalAvgUnansweredDuration;
    private Float userMissedCallRatio;
    private Long answeredDuration;
    private Long unansweredDuration;
}
