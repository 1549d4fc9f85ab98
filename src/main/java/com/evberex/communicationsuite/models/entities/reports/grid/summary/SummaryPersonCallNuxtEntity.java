/*
 * Display row of the person summary grid, built through @SuperBuilder, which needs ReportModel to
 * carry @SuperBuilder as well so that the builder also sets its fields. Each measure can appear at
 * three levels: the row itself, its detail (the …Detail fields) and the whole result (the
 * …GrandTotal fields). NON_NULL drops whichever levels a query did not fill.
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
 * One person row of the summary person grid report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SummaryPersonCallNuxtEntity extends ReportModel implements Serializable {

    private static final long serialVersionUID = 3485916238143247904L;

    private String detail;
    private Long legCountDetail;
    private String durationDetail;
    private String costDetail;
    private Integer distinctCount;
    private Integer denseRank;
    private ActionableData nameSurname;
    private Integer year;
    private Long legCount;
    private Long durationLDetail;
    /**
     * durationL and durationLDetail are numeric, next to the text duration and durationDetail.
     */
    private Long durationL;
    private Integer userId;
    private String title;
    private String employeeRecordNo;
    private String duration;
    private String cost;
    /**
     * An empty map is still written to the JSON, since NON_NULL leaves out only null values.
     */
    private Map<String, Object> datePivot;
    private List<Object> grandTotalDatePivot;
    private Long legCountGrandTotal;
    private String durationGrandTotal;
    private String costGrandTotal;
    private Long rCount;
    private Integer departmentId;
    private Integer siteId;
    private String pieChartStr;
}
