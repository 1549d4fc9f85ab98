/*
 * Carries one company row of the number reports on top of the ReportModel fields. Lombok supplies
 * the accessors, the constructors and a @SuperBuilder builder, and Jackson omits null fields when
 * writing it.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.number;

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
 * One company row of the number reports.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NumberCompanyCallEntity extends ReportModel implements Serializable {

    private static final long serialVersionUID = 3404447712808404140L;

    private String companyName;
    private Integer callCount;
    private Integer callLeg;
    /**
     * Per-row duration and cost are numeric (Long and Double), while totalDuration and sumCost are
     * Strings. The same quantity can therefore sit in two forms, and nothing here keeps them
     * equal.
     */
    private Long duration;
    private Double totalCost;
    private ActionableData number;
    private Integer sumCallCount;
    private Integer totalCallLeg;
    private String totalDuration;
    private String sumCost;
    private String chart;
    private String actions;
    private Long denseRank;
    private Long sumDuration;
    private Double sumTotalCost;
    private Boolean isUndefined;
    private Integer distinctCompanyCount;
    private String groupId;
    private Integer totalCount;
    private Long rCount;
    private Integer grandCallCount;
    private Long grandDuration;
    private Double grandCost;
    private Integer grandCallLeg;
}
