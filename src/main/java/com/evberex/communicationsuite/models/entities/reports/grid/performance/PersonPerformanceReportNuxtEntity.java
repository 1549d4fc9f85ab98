/*
 * Carries one person row of the person performance grid. It holds the person's identity and place
 * in the organization (name, department, site and their ids), then the same counts and String
 * rates as the organization rows, plus title, recordNo and notes. Lombok generates the accessors,
 * the constructors and a @SuperBuilder builder, and Jackson skips null fields.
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
 * One person row of the person performance grid report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PersonPerformanceReportNuxtEntity extends ReportModel implements Serializable {

    private static final long serialVersionUID = 4476763705780910262L;

    /**
     * userId is Integer while departmentId, siteId and companyId are Long, so copying ids to or
     * from Integer-typed fields needs an explicit conversion.
     */
    private Integer userId;
    private String name;
    private String department;
    private String departmentCode;
    private String site;
    private String typeName;
    private Long departmentId;
    private Long siteId;
    private Long companyId;
    private Integer incomingCallCount;
    private Integer contactCount;
    private Integer answeredCallCount;
    private String answeredCallRate;
    private Integer missed;
    private String missedRate;
    private Integer callBackCount;
    private String callBackRate;
    private Integer unsuccessfulContactCount;
    private String unsuccessfulContactRate;
    private Integer unsuccessfulCallBack;
    private String interactionRate;
    private Integer fraudCallBack;
    private Integer successfulContactCount;
    private Integer earnedCommunication;
    private String successfulContactRate;
    private String generalSuccessRate;
    private String title;
    private String recordNo;
    private String notes;
}
