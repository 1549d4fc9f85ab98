/*
 * Carries the grand totals of the performance reports as a ReportModel subclass with Lombok
 * accessors, constructors and a @SuperBuilder builder. Jackson writes only the non-null fields.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.performance;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;

/**
 * Grand totals of the performance reports.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PerformanceReportCounts extends ReportModel implements Serializable {

    private static final long serialVersionUID = 199166412197238512L;

    private Integer incomingCallCount;
    private Integer contactCount;
    private Integer answeredContactCount;
    /**
     * Counts are Integer and ratios are Double here, whereas the per-row performance classes hold
     * their rates as Strings, so moving a value between the two needs a conversion.
     */
    private Double answeredContactRatio;
    private Integer missedCount;
    private Double missedRatio;
    private Integer callBackCount;
    private Double callBackRatio;
    private Integer unsuccessfullCallBack;
    private Integer shortCallBack;
    private Integer unsuccessfulContactCount;
    private Double unsuccessfulContactRatio;
    private Integer successfulContactCount;
    private Integer earnedCount;
    private Double successfulContactRatio;
    private Double totalSuccessRatio;
    private Double interactionRate;
    /**
     * Every field is boxed, so a total that was never set is null, not zero, and is left out of
     * the JSON.
     */
    private Long rowCount;
}
