/*
 * Carries one company row of the summary company grid over a ReportModel base, with per-row,
 * Detail, date-pivot and grand-total columns. Lombok generates the accessors, the constructors and
 * a @SuperBuilder builder, and Jackson omits null fields.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.summary;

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
 * One company row of the summary company grid report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SummaryCompanyCallNuxtEntity extends ReportModel implements Serializable {

    private static final long serialVersionUID = 552203368558262930L;

    private String detail;
    private Long legCountDetail;
    private Long callCountDetail;
    private String durationDetail;
    private String costDetail;
    private Integer distinctCount;
    private Integer denseRank;
    private ActionableData organization;
    private Integer year;
    private Long callCount;
    private Long legCount;
    private Long durationLDetail;
    private Long durationL;
    private Long organizationId;
    /**
     * companyId is Integer while organizationId is Long.
     */
    private Integer companyId;
    private String duration;
    private String cost;
    /**
     * datePivot maps String keys to untyped values, and grandTotalDatePivot is a list of untyped
     * values. Jackson writes both as whatever they hold, and Java serialization needs every
     * contained value to be serializable.
     */
    private Map<String, Object> datePivot;
    private List<Object> grandTotalDatePivot;
    private Long legCountGrandTotal;
    private Long callCountGrandTotal;
    private String durationGrandTotal;
    private String costGrandTotal;
    private Long rCount;
    private String pieChartStr;
}
