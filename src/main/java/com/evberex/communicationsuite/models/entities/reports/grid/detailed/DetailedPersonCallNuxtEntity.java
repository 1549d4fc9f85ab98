/*
 * Holds one report grid row as a plain Lombok bean with getters, setters, both constructors and a
 * builder that extends ReportModel's. Jackson writes only the non-null fields, so a row's JSON
 * carries just the values its producer set. Many measures appear twice, once as a number and once
 * as a String field ending in Str. Grand-total fields sit on the row beside its own values.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.detailed;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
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
 * One person row of the detailed person call grid report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DetailedPersonCallNuxtEntity extends ReportModel implements Serializable {

    /**
     * Kept fixed so that serialized rows stay readable after a rebuild; change it only when old
     * serialized forms should be rejected.
     */
    private static final long serialVersionUID = -765154835599851912L;

    private String detail;
    private Long legCountDetail;
    private Integer answeredCountDetail;
    private Float answeredCallRatio;
    private Double avgAnswerCallDetail;
    private Integer missedCountDetail;
    private Float missedCallRatio;
    private Integer unansweredCallCountDetail;
    private Float unansweredCallRatio;
    private Double averageUnansweredTimeDetail;
    private Integer shortDurationCountDetail;
    private Float shortDurationRatio;
    private Integer busyCountDetail;
    private Float busyRatio;
    private Integer faultCountDetail;
    private Float faultRatio;
    private Long durationDetail;
    private Double averageDuration;
    private Double costDetail;
    private String avgCost;
    private String avgCostDetail;
    private Integer distinctCount;
    private Integer denseRank;
    private String cost;
    /**
     * Typed as ActionableData, unlike the other person fields, which are plain Strings.
     */
    private ActionableData nameSurname;
    private String extension;
    private String employeeRecordNo;
    private String site;
    private String title;
    private String department;
    private Long legCount;
    private Integer answeredCallCount;
    /**
     * Nothing here keeps a ...Str field in step with its numeric ratio, so code that fills one has
     * to fill the other itself.
     */
    private String answeredCallRatioStr;
    private String avgResponseTime;
    private Double answer10CallSum;
    private Integer missedCallCount;
    private Integer missedCount;
    private String missedCallRatioStr;
    private Integer unansweredCallCount;
    private String unansweredCallRatioStr;
    private String avgUnansweredTime;
    private Double averageUnansweredTimeSum;
    private Integer shortDurationCallCount;
    private Integer shortDurationCount;
    private String shortDurationCallRatioStr;
    private Integer busyCount;
    private String busyRatioStr;
    private Integer faultCount;
    private String faultRatioStr;
    private String duration;
    private String avgDuration;
    private Integer year;
    private Long durationL;
    private Integer userId;
    /**
     * A Map with String keys, which Jackson writes as a JSON object with one member per entry.
     */
    private Map<String, Object> datePivot;
    private List<Object> grandTotalDatePivot;
    /**
     * With NON_NULL, these totals appear in the JSON only on rows where they were set.
     */
    private Long grandTotalLegCount;
    private Long grandTotalDuration;
    private String grandTotalCost;
    private Integer grandTotalAnsweredCount;
    private Integer grandTotalMissedCount;
    private Integer grandTotalUnansweredCount;
    private Integer grandTotalShortDuration;
    private Integer grandTotalBusyCount;
    private Integer grandTotalFaultCount;
    private Long rCount;
    private Integer departmentId;
    private Double grandTotalAvgAnsweredCall;
    private Double grandTotalAvgUnansweredTime;
    private String grandTotalAvgCost;
    private Long grandTotalAvgDuration;
    // a person's own ratios on the rows of a detail list, whose other ratio fields hold the detail's
    private Float sumAnsweredCallRatio;
    private Float sumMissedCallRatio;
    private Float sumUnansweredCallRatio;
    private Float sumShortDurationRatio;
    private Float sumBusyRatio;
    private Float sumFaultRatio;
}
