/*
 * Holds the two date ranges of the Nuxt PBX definitions report as a Lombok bean over
 * BaseReportRequest. Unlike PbxReportRequest, it declares no paging, ordering or organization
 * fields of its own.
 */
package com.evberex.communicationsuite.models.reports.requests;

import com.evberex.communicationsuite.models.reports.DateRange;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

/**
 * The PBX definitions report request of the Nuxt pages, filled by PbxReportNuxtRequestMapper on
 * top of the shared fields of BaseReportRequest. It carries two date ranges of its own (t1 and
 * t2), each given by explicit dates or computed from its date type.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PbxReportNuxtRequest extends BaseReportRequest implements Serializable {

    private static final long serialVersionUID = 6043357912874210569L;

    // First date range (t1)
    private Integer t1DateType;
    private String t1DateStart;
    private String t1DateEnd;
    private Integer t1DeltaParameter;
    private Integer t1TimeUnit;
    private List<DateRange> t1DateRanges;
    private Integer t1StartType;
    private Integer t1EndType;
    private Integer t1StartDelta;
    private Integer t1EndDelta;
    private Integer t1StartUnit;
    private Integer t1EndUnit;

    // Second date range (t2)
    private Integer t2DateType;
    private String t2DateStart;
    private String t2DateEnd;
    private Integer t2DeltaParameter;
    private Integer t2TimeUnit;
    private List<DateRange> t2DateRanges;
    private Integer t2StartType;
    private Integer t2EndType;
    private Integer t2StartDelta;
    private Integer t2EndDelta;
    private Integer t2StartUnit;
    private Integer t2EndUnit;
}
