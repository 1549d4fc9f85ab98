/*
 * Carries one department-level row of a contact report grid; Lombok supplies accessors, a builder
 * and both constructors, and the field set matches SiteContactReportEntity exactly.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.contact;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-field constructor takes arguments in declaration order, so reordering or inserting
 * fields changes its signature and breaks positional callers.
 */
@AllArgsConstructor
@Builder
@NoArgsConstructor
@Getter
@Setter
public class DepartmentContactReportEntity implements Serializable {
    private static final long serialVersionUID = 7297781076732436290L;
    private Integer isClickable;
    private String caller;
    private String lastDatetime;
    private Integer callStatus;
    private String callbackTime;
    private String callbackPerson;
    private String callee;
    private Integer row;
    private String callbackDuration;
    private Integer total;
    private Integer unsuccess;
    private String groupId;
}
