/*
 * Carries one port group (trunk) row of the port group and gateway group reports, with its columns
 * in parallel families. Display values are held as Strings (the Ratios, avg Durations and
 * costValue fields), and the same measures are also held as numbers (ratio Doubles, duration and
 * cost Floats). There are also Detail copies, overall totals and grandTotal totals. Nothing in the
 * class ties these families together, so whoever fills a row sets each form separately. Lombok
 * generates the accessors, the constructors and a @SuperBuilder builder, and Jackson writes only
 * the non-null fields.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.portGroups;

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
 * One port group (trunk) row of the port group and gateway group reports.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PortGroupsReportEntity extends ReportModel implements Serializable {

    private static final long serialVersionUID = 3138144738353368752L;

    /**
     * trunkGroup and action are both ActionableData, so serializing the row requires that type to
     * be serializable.
     */
    private ActionableData trunkGroup;
    private String trunk;
    private String location;
    private String areaCode;
    private String tariffGroup;
    private String pbx;
    private Integer callCount;
    private Integer legCount;
    private Integer answeredCount;
    /**
     * answeredRatios is the String counterpart of the Double answeredRatio further down. They are
     * separate fields and can disagree.
     */
    private String answeredRatios;
    private String avgAnsweredDurations;
    private Integer unansweredCount;
    private String unansweredRatios;
    private Integer userMissedCount;
    private String userMissedRatios;
    private String avgUnansweredDurations;
    private Integer shortDurationCount;
    private String shortDurationRatios;
    private Integer busyCount;
    private String busyRatios;
    private Integer faultCount;
    private String faultRatios;
    private String durations;
    private String avgDurations;
    private String costValue;
    private String averageCost;
    private ActionableData action;
    private String detail;
    private Integer denseRank;
    /**
     * The numeric forms mix Double for ratios with Float for durations and costs. A Float keeps
     * only about seven significant decimal digits, so large costs or durations lose precision.
     */
    private Double answeredRatio;
    private Float avgAnsweredDuration;
    private Double unansweredRatio;
    private Double userMissedRatio;
    private Float avgUnansweredDuration;
    private Double shortDurationRatio;
    private Double busyRatio;
    private Double faultRatio;
    private Integer duration;
    private Float avgDuration;
    private Float cost;
    private Float avgCost;
    /**
     * The Detail fields repeat each measure under a second name. They are plain fields, filled and
     * read independently of the base ones.
     */
    private Integer callCountDetail;
    private Integer legCountDetail;
    private Integer answeredCountDetail;
    private Double answeredRatioDetail;
    private Float avgAnsweredDurationDetail;
    private Integer unansweredCountDetail;
    private Double unansweredRatioDetail;
    private Integer userMissedCountDetail;
    private Double userMissedRatioDetail;
    private Float avgUnansweredDurationDetail;
    private Integer shortDurationCountDetail;
    private Double shortDurationRatioDetail;
    private Integer busyCountDetail;
    private Double busyRatioDetail;
    private Integer faultCountDetail;
    private Double faultRatioDetail;
    private Integer durationDetail;
    private Float avgDurationDetail;
    private Float costDetail;
    private Float avgCostDetail;
    private Integer distinctCount;
    private Integer portGroupId;
    private String trunkName;
    /**
     * The overall fields and the grandTotal fields below are two separate total families with
     * different types. For example, overallCallCount is Integer but grandTotalCallCount is Long,
     * and overallCost is Float but grandTotalCost is a String.
     */
    private Integer overallCallCount;
    private Integer overallLegCount;
    private Integer overallDuration;
    private Float overallCost;
    private String personnel;
    private Integer overallAnsweredCount;
    private Double overallAnsweredRatio;
    private Float overallAvgAnsweredDuration;
    private Integer overallUnansweredCount;
    private Double overallUnansweredRatio;
    private Integer overallUserMissedCount;
    private Double overallUserMissedRatio;
    private Float overallAvgUnansweredDuration;
    private Integer overallShortDurationCount;
    private Double overallShortDurationRatio;
    private Integer overallBusyCount;
    private Double overallBusyRatio;
    private Integer overallFaultCount;
    private Double overallFaultRatio;
    private Float overallAvgDuration;
    private Float overallAvgCost;
    private Long grandTotalCallCount;
    private Long grandTotalLegCount;
    private Integer grandTotalAnsweredCount;
    private Double grandTotalAvgAnsweredCall;
    private Integer grandTotalMissedCount;
    private Integer grandTotalUnansweredCount;
    private Double grandTotalAvgUnansweredTime;
    private Integer grandTotalShortDuration;
    private Integer grandTotalBusyCount;
    private Integer grandTotalFaultCount;
    private Long grandTotalDuration;
    private String grandTotalCost;
    private String grandTotalAvgCost;
    private Long grandTotalAvgDuration;
    /**
     * rCount gets the Lombok accessors getRCount and setRCount.
     */
    private Long rCount;
}
