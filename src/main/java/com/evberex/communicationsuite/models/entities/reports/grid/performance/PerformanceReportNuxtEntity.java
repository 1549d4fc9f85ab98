/*
 * Carries one organization row of the company, site and department performance grids. Counts are
 * Integer and rates are preformatted Strings, so any arithmetic on a rate has to happen before it
 * is set. Lombok generates the accessors, the constructors and a @SuperBuilder builder, and
 * Jackson omits null fields.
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
 * One organization row of the company, site and department performance grid reports.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PerformanceReportNuxtEntity extends ReportModel implements Serializable {

    private static final long serialVersionUID = -2032540817191701492L;

    /**
     * organization is typed Object, so Jackson writes the stored value in that value's own shape.
     * Java serialization of the row needs that value to be serializable.
     */
    private Object organization;
    private Integer incomingCallCount;
    private Integer contactCount;
    private Integer answeredCallCount;
    private String answeredCallRate;
    private Integer missed;
    private String missedRate;
    private Integer callBackCount;
    private String callBackRate;
    private Integer unsuccessfulCallBack;
    private Integer fraudCallBack;
    private Integer unsuccessfulContactCount;
    private String unsuccessfulContactRate;
    private Integer successfulContactCount;
    private Integer earnedCommunication;
    private String successfulContactRate;
    private Long id;
    private Integer totalUnansweredCallCount;
    private String interactionRate;
    private String generalSuccessRate;
    private Long companyId;
}
