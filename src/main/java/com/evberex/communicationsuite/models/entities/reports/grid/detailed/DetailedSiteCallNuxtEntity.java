/*
 * Holds one site row of the detailed site call grid, with its detail rows and grand totals, in one
 * flat bean. Lombok's SuperBuilder chains to ReportModel's builder, and the all-arguments
 * constructor covers only the fields declared here, in order. Jackson leaves out every null field,
 * so summary, detail and total rows each show only what they set. Its fields closely match the
 * company grid row, with siteId in place of companyId.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.detailed;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One site row of the detailed site call grid report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DetailedSiteCallNuxtEntity extends ReportModel implements Serializable {

    /**
     * Changing this value breaks Java deserialization of instances written with the old one.
     */
    private static final long serialVersionUID = 1702436213330848775L;

    /**
     * Detail-suffixed fields mostly mirror the unsuffixed metrics by name. Each is set
     * independently.
     */
    private String detail;
    private Long callCountDetail;
    private Long legCountDetail;
    private Integer answeredCountDetail;
    private Float answeredCallRatioDetail;
    private Double avgAnswerCallDetail;
    private Integer missedCountDetail;
    private Float missedCallRatioDetail;
    private Integer unansweredCallCountDetail;
    private Float unansweredCallRatioDetail;
    private Double averageUnansweredTimeDetail;
    private Integer shortDurationCountDetail;
    private Float shortDurationRatioDetail;
    private Integer busyCountDetail;
    private Float busyRatioDetail;
    private Integer faultCountDetail;
    private Float faultRatioDetail;
    private Long durationDetail;
    private Double averageDuration;
    /**
     * Typed Object, so any value is accepted and serialized by its runtime type. The same holds
     * for organization.
     */
    private Object userIdCount;
    private Long avgDurationPersonnelDetail;
    private Double costDetail;
    private Double averageCost;
    private Integer distinctCount;
    private Integer denseRank;
    private String cost;
    private String avgCost;
    private Object organization;
    private String organizationCode;
    /**
     * Each map key becomes a JSON property name in a nested object. A null map is omitted.
     */
    private Map<String, Object> dynamicValues;
    private Long organizationId;
    private Long callCount;
    private Long legCount;
    private Integer answeredCallCount;
    /**
     * Ratios appear both as Str text and as Float. Setting one leaves the other untouched.
     */
    private String answeredCallRatioStr;
    private Float answeredCallRatio;
    private String avgResponseTime;
    private Double answer10CallSum;
    private Integer missedCallCount;
    private Integer missedCount;
    private String missedCallRatioStr;
    private Float missedCallRatio;
    private Integer unansweredCallCount;
    private String unansweredCallRatioStr;
    private Float unansweredCallRatio;
    private String avgUnansweredTime;
    private Double averageUnansweredTimeSum;
    /**
     * shortDurationCallCount and shortDurationCount are distinct fields, as are missedCallCount
     * and missedCount. Any of them that is non-null is written.
     */
    private Integer shortDurationCallCount;
    private String shortDurationCallRatioStr;
    private Float shortDurationRatio;
    private Integer busyCount;
    private String busyRatioStr;
    private Float busyRatio;
    private Integer faultCount;
    private String faultRatioStr;
    private Float faultRatio;
    private String duration;
    private String avgDuration;
    private Float avgDurationDb;
    private Integer uniquePersonnelCount;
    private String avgDurationPerPerson;
    private Float avgDurationPerPersonnel;
    private Integer shortDurationCount;
    private Integer year;
    private Long durationL;
    private String name;
    private Integer siteId;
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
    private Integer grandTotalPersonnelCount;
    private Long grandTotalAvgPersonnelDuration;
    /**
     * With Jackson's default naming, the getter getRCount yields the property name rcount.
     */
    private Long rCount;
    private Map<String, Object> datePivot;
    private List<Object> grandTotalDatePivot;
}
