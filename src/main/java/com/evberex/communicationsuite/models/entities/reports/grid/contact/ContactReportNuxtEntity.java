/*
 * Holds one contact row of the contact grids. @SuperBuilder also sets the inherited ReportModel
 * fields, and NON_NULL inclusion drops unset fields from JSON.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.contact;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;

/**
 * One contact row of the contact grid reports.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContactReportNuxtEntity extends ReportModel implements Serializable {

    private static final long serialVersionUID = -1623023689774999637L;

    private String caller;
    private String callee;
    /**
     * Spelled lastDateTime here but lastDatetime in CompanyContactReportEntity, so Jackson writes
     * different property names for what look like matching fields.
     */
    private String lastDateTime;
    private String callbackTime;
    /**
     * callStatus is a String here but an Integer in CompanyContactReportEntity, so a value copied
     * between them needs a conversion.
     */
    private String callStatus;
    private String callbackPerson;
    private Integer isClickable;
    /**
     * The Integer counters and flags stay null when unset and are then omitted, rather than
     * written as 0.
     */
    private Integer contactTotalIncoming;
    private Integer contactUnsuccessIncoming;
    private String callbackDuration;
    private Integer userId;
    private String groupId;
    private String extension;
    private String contactDepartment;
    private Integer doesNoteExist;
}
