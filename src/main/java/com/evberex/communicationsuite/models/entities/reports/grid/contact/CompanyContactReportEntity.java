/*
 * Holds one caller and callee contact row of the company summary contact report. It uses a plain
 * @Builder with no ReportModel base or null exclusion. Unlike the grid contact row, callStatus is
 * an Integer and the date property is spelled lastDatetime, so the two classes produce different
 * JSON names and types.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.contact;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * One contact row of the company summary contact report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CompanyContactReportEntity implements Serializable {

    private static final long serialVersionUID = -4242559905719608835L;

    private String caller;
    private String callee;
    private String lastDatetime;
    private Integer callStatus;
    private String callbackTime;
    private String callbackPerson;
    private Integer isClickable;
}
