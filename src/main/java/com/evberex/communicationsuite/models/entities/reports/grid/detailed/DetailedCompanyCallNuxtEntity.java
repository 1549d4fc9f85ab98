/*
 * Holds one company row of the detailed company call grid, together with its detail rows and grand
 * totals, in one flat bean. Lombok's SuperBuilder extends the builder of ReportModel, so the
 * parent type must also carry SuperBuilder for this to compile. The all-arguments constructor
 * covers only the fields declared here, in order, so reordering them changes its signature.
 * Jackson omits every null field. A single class can therefore serve summary, detail and total
 * rows, each showing only the keys it fills.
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
 * One company row of the detailed company call grid report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DetailedCompanyCallNuxtEntity extends ReportModel implements Serializable {

    /**
     * Changing this value breaks Java deserialization of instances written under the old one.
     */
    private static final long serialVersionUID = 3621023406533372842L;

    /**
     * Fields ending in Detail mostly mirror the unsuffixed metrics by name. The class never
     * derives one set from the other, so each must be set on its own.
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
    private Float shortDurationDetail;
    private Integer busyCountDetail;
    private Float busyRatioDetail;
    private Integer faultCountDetail;
    private Float faultRatioDetail;
    private Long durationDetail;
    private Double averageDuration;
    /**
     * Typed Object, so it takes any value and Jackson serializes it by runtime type. The same
     * applies to organization.
     */
    private Object userIdCount;
    private Long avgDurationPersonnelDetail;
    private Double costDetail;
    private Double averageCost;
    private Integer distinctCount;
    private Integer denseRank;
    private String name;
    private Integer uniquePersonnelCount;
    private Long organizationId;
    private String cost;
    private String avgCost;
    private Object organization;
    private String organizationCode;
    /**
     * Each key becomes a JSON property name inside the nested dynamicValues object. A null map is
     * omitted altogether.
     */
    private Map<String, Object> dynamicValues;
    private Long callCount;
    private Long legCount;
    private Integer answeredCallCount;
    /**
     * Ratios are held twice, as String here and as Float beside it. Setting one does not update
     * the other.
     */
    private String answeredCallRatioStr;
    private Float answeredCallRatio;
    private String avgResponseTime;
    private Double answer10CallSum;
    /**
     * missedCallCount and missedCount are separate fields. Both are written when non-null, so a
     * caller must fill whichever one the consumer reads.
     */
    private Integer missedCallCount;
    private Integer missedCount;
    private String missedCallRatioStr;
    private Float missedCallRatio;
    private Integer unansweredCallCount;
    private String unansweredCallRatioStr;
    private Float unansweredCallRatio;
    private String avgUnansweredTime;
    private Double averageUnansweredTimeSum;
    private Integer shortDurationCallCount;
    private String shortDurationCallRatioStr;
    private Float shortDurationCallRatio;
    private Integer busyCount;
    private String busyRatioStr;
    private Float busyRatio;
    private Integer faultCount;
    private String faultRatioStr;
    private Float faultRatio;
    private String duration;
    private String avgDuration;
    private Float avgDurationDb;
    private String avgDurationPerPerson;
    private Float avgDurationPerPersonnel;
    private Integer year;
    private Long durationL;
    private Integer companyId;
    /**
     * Serialized as a nested JSON object whose keys are the map's keys. grandTotalDatePivot below
     * is a list and becomes a JSON array.
     */
    private Map<String, Object> datePivot;
    private List<Object> grandTotalDatePivot;
    private Long grandTotalLegCount;
    private Long grandTotalCallCount;
    private Long grandTotalDuration;
    private String grandTotalCost;
    private Integer grandTotalAnsweredCount;
    private Integer grandTotalMissedCount;
    private Integer grandTotalUnansweredCount;
    private Integer grandTotalShortDuration;
    private Integer grandTotalBusyCount;
    private Integer grandTotalFaultCount;
    /**
     * With Jackson's default bean naming, the Lombok getter getRCount produces the property name
     * rcount rather than rCount.
     */
    private Long rCount;
    private Double grandTotalAvgAnsweredCall;
    private Double grandTotalAvgUnansweredTime;
    private String grandTotalAvgCost;
    private Long grandTotalAvgDuration;
    private Integer grandTotalPersonnelCount;
    private Long grandTotalAvgPersonnelDuration;
}
