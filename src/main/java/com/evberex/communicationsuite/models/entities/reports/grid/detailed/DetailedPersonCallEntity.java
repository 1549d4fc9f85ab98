/*
 * Carries one person's call totals and ratios for the detailed person report as a plain Lombok
 * bean with a builder. Besides the metrics it holds the person's extension, record number, title,
 * site and department as text. Without a JsonInclude filter, nulls are written by default.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.detailed;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * One person row of the detailed person call report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DetailedPersonCallEntity implements Serializable {

    private static final long serialVersionUID = 630938455647137372L;

    /**
     * cost is a String and avgCost a Float. Each must be set on its own.
     */
    private String cost;
    private Float avgCost;
    private Long duration;
    private Long callCount;
    private String name;
    private String extension;
    private String employeeRecordNo;
    private String title;
    private String site;
    private String department;
    private Integer answeredCallCount;
    private Float answeredCallRatio;
    private Double answer10CallSum;
    private Integer missedCount;
    private Float missedCallRatio;
    private Integer unansweredCallCount;
    private Float unansweredCallRatio;
    private Double averageUnansweredTimeSum;
    private Integer shortDurationCount;
    private Float shortDurationRatio;
    private Integer busyCount;
    private Float busyRatio;
    private Integer faultCount;
    private Float faultRatio;
    private Float avgDuration;
    /**
     * userId is an Integer here, while the all-calls grid row holds userId as a Long. Matching the
     * two needs a conversion.
     */
    private Integer userId;
    private Integer departmentId;
}
