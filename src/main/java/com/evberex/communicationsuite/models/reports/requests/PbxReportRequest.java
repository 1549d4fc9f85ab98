/*
 * Carries the PBX definitions list filters as a Lombok bean that implements ReportRequest directly
 * instead of extending BaseReportRequest. It therefore declares its own viewer, paging, ordering
 * and organization fields. The all-arguments constructor takes all 42 fields in declaration order.
 */
package com.evberex.communicationsuite.models.reports.requests;

import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.ValueFilters;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

/**
 * The PBX definitions list request, filled by PbxReportRequestMapper. It pages by start and
 * length and carries two date ranges of its own (t1 and t2).
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PbxReportRequest implements ReportRequest, Serializable {

    private static final long serialVersionUID = -2586723401197346829L;

    private Integer viewerUserId;
    /**
     * Paging values; as Integers they may be null when the caller sends none.
     */
    private Integer start;
    private Integer length;
    private Integer orderColumnIndex;
    private String orderSortKeyword;
    private Integer top;
    private Integer favouriteReportId;
    private List<Integer> sendUsers;
    private List<ValueFilters> valueFilters;

    // Organization filters
    private Short subscribers;
    private List<Integer> companies;
    private List<Integer> sites;
    private List<Integer> departments;
    private List<Integer> users;
    /**
     * The source lists are texts, while the id lists above are Integers.
     */
    private List<String> companySrc;
    private List<String> siteSrc;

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
    /**
     * Two more Integers after the t2 block, outside both twelve-field ranges, so either may also
     * be null.
     */
    private Integer alignStart;
    private Integer excludeLastPeriod;
}
