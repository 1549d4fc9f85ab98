/*
 * Carries one site row of the number reports, keyed by siteName, with the same per-row, summed and
 * grand-total columns as the company and department rows. Lombok builds the accessors, the
 * constructors and a @SuperBuilder builder, and Jackson leaves null fields out.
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
 * One site row of the number reports.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NumberSiteCallEntity extends ReportModel implements Serializable {

    private static final long serialVersionUID = -1676163252672337534L;

    private String siteName;
    private Integer callCount;
    private Integer callLeg;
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
    /**
     * isUndefined is a Boolean wrapper, so Lombok names its accessors getIsUndefined and
     * setIsUndefined. An unset value stays null and is dropped from the JSON rather than written
     * as false.
     */
    private Boolean isUndefined;
    private Integer distinctSiteCount;
    private String groupId;
    private Integer totalCount;
    private Long rCount;
    private Integer grandCallCount;
    private Long grandDuration;
    private Double grandCost;
    private Integer grandCallLeg;
}
