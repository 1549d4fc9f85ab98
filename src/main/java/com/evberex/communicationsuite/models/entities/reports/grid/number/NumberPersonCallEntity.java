/*
 * Carries one person row of the number reports, naming the person by firstName, title and recordNo
 * and counting legCount rather than calls. Lombok generates the accessors, the constructors and a
 * @SuperBuilder builder, and Jackson skips null fields on output.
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
 * One person row of the number reports.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NumberPersonCallEntity extends ReportModel implements Serializable {

    private static final long serialVersionUID = 407228920779782611L;

    /**
     * The all-args constructor takes only this class's fields, in declaration order. Swapping two
     * fields of the same type therefore swaps their values silently for positional callers.
     */
    private ActionableData number;
    private Integer totalCallLeg;
    private String totalDuration;
    private String sumCost;
    private String chart;
    private String actions;
    private Long denseRank;
    private Long sumDuration;
    private Double sumTotalCost;
    private Boolean isUndefined;
    private String firstName;
    private Integer distinctPersonCount;
    private Integer legCount;
    private Long duration;
    private Double totalCost;
    private String title;
    private String recordNo;
    private String groupId;
    private Integer totalCount;
    private Long rCount;
    private Integer grandLegCount;
    private Long grandDuration;
    private Double grandCost;
}
