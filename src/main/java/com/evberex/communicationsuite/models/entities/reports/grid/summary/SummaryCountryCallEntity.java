/*
 * Carries one country row of the summary country report, laid out like the city row but with
 * country as ActionableData and an Integer countryCode. Lombok generates the accessors, the
 * constructors and a @SuperBuilder builder, and Jackson omits null fields.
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

/**
 * One country row of the summary country report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SummaryCountryCallEntity extends ReportModel implements Serializable {

    private static final long serialVersionUID = 115880436353076878L;

    private String detail;
    private Long legCountDetail;
    private Long callCountDetail;
    private String durationDetail;
    private String costDetail;
    private Integer distinctCount;
    private Integer denseRank;
    private ActionableData country;
    private Integer year;
    private Integer callCount;
    private Integer legCount;
    private Long durationLDetail;
    private Long durationL;
    /**
     * countryCode is Integer here but a String in the all-calls row and in the dialled-number row,
     * so values moving between them need a conversion.
     */
    private Integer countryCode;
    private String cost;
    private String duration;
    private Integer grandTotalCallCount;
    private Integer grandTotalLegCount;
    private String grandTotalCost;
    private Long grandTotalDuration;
    private Long rCount;
    private String chart;
    /**
     * These GrandTotal-suffixed fields duplicate the grandTotal fields above in other types and
     * are set separately.
     */
    private Long legCountGrandTotal;
    private Long callCountGrandTotal;
    private String durationGrandTotal;
    private String costGrandTotal;
}
