/*
 * Carries one period row of the summary date report over a ReportModel base. It holds the period,
 * parentPeriod and weekDay labels, per-row and Detail measures, and grand totals. Lombok generates
 * the accessors, the constructors and a @SuperBuilder builder, and Jackson omits null fields.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.summary;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;

/**
 * One period row of the summary date report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SummaryDateCallEntity extends ReportModel implements Serializable {

    private static final long serialVersionUID = 282725750797478252L;

    private String datePeriod;
    private Integer callCount;
    private Integer legCount;
    private String duration;
    private String cost;
    private Integer denseRank;
    private Integer distinctCount;
    private String detail;
    private String period;
    private String parentPeriod;
    private String weekDay;
    private Integer legCountDetail;
    private Integer callCountDetail;
    private String durationDetail;
    private String costDetail;
    private Integer year;
    /**
     * dayCount is Integer, while the month count appears as the String monthCount, the Double
     * monthCounts and the String tmpMonthHolder. These are independent fields.
     */
    private Integer dayCount;
    private String monthCount;
    private Integer durationValue;
    private Integer durationValueDetail;
    /**
     * timeInterval is typed Object, so both its JSON and its serialized form follow whatever value
     * is stored.
     */
    private Object timeInterval;
    private Double monthCounts;
    private String tmpMonthHolder;
    private Integer flag;
    private Integer grandTotalCallCount;
    private Integer grandTotalLegCount;
    private String grandTotalCost;
    private Long grandTotalDuration;
    private Long rCount;
    private Integer grandTotalDayCount;
    private String grandTotalMonthCount;
}
