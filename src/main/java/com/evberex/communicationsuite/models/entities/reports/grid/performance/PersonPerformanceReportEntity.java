/*
 * Carries one person's row of a performance report grid: identity and organisation fields plus
 * call and contact counts with paired rate values. Lombok generates accessors, constructors and a
 * builder, and nothing here computes or checks a value.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.performance;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The builder calls the all-args constructor, whose parameters follow field declaration order, so
 * reordering fields changes positional constructor calls.
 */
@Getter
@Setter
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class PersonPerformanceReportEntity implements Serializable {

    /**
     * Keeping this id fixed lets serialized instances stay readable after compatible field
     * changes.
     */
    private static final long serialVersionUID = -9117910359736054292L;


    private String name;

    private String departmentName;

    private String siteName;

    /**
     * All numeric fields are boxed, so an unset metric stays null rather than zero.
     */
    private Integer userId;

    private Integer incomingCallCount;

    private Integer contactCount;

    private Integer answeredCallCount;

    /**
     * Each rate is stored as given; nothing keeps it consistent with its count.
     */
    private Double answeredCallRate;

    private Integer missedCallCount;

    private Double missedCallRate;

    private Integer callbackCount;

    private Double callbackRate;

    private Integer unsuccessContactCount;

    private Double unsuccessContactRate;

    private Integer successContactCount;

    private Integer earnedCommunication;

    private Double successContactRate;

    private Double generalSuccessRate;

    private Integer shortCallBack;

    private Integer unsuccessfullCallBack;

    private Double interactionRate;

    private String title;

    private String recordNo;

    private String departmentCode;

    private Long departmentId;

    private Long siteId;

    private Long companyId;

    private String notes;

}
