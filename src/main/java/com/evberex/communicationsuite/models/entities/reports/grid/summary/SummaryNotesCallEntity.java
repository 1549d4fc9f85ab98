/*
 * Carries one call-note row of the summary note report: the note as ActionableData with its cost,
 * call, leg and duration figures and grand totals. It sits over a ReportModel base with Lombok
 * accessors, constructors, a @SuperBuilder builder and JSON output that omits nulls.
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
 * One call note row of the summary note report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SummaryNotesCallEntity extends ReportModel implements Serializable {

    private static final long serialVersionUID = -522927102190946402L;

    private ActionableData note;
    private String cost;
    private Integer callCount;
    private Integer legCount;
    private String duration;
    private Integer grandTotalCallCount;
    private Integer grandTotalLegCount;
    private String grandTotalCost;
    /**
     * grandTotalDuration is a Long while the per-row duration is a String.
     */
    private Long grandTotalDuration;
    private Long rCount;
}
