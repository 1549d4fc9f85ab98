/*
 * Gathers the job order report filters and the action values as a Lombok bean over
 * BaseReportRequest, so a single bound object carries both what to list and what to do with it.
 * The t1 and t2 blocks use the same twelve field names under different prefixes, and t2 adds
 * t2Type.
 */
package com.evberex.communicationsuite.models.reports.requests;

import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.TariffeValue;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

/**
 * The job order report request, filled by JobOrderReportRequestMapper on top of the shared fields
 * of BaseReportRequest. Besides the line filters it carries two date ranges (t1 and t2) and the
 * values of the job order actions (creating, sending and noting orders).
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class JobOrderReportRequest extends BaseReportRequest implements Serializable {

    private static final long serialVersionUID = -7781920375468126093L;

    // Lines
    private List<String> gsmNo;
    private List<Integer> lineType;
    private Integer permanent;
    private Integer excludePermanent;
    private List<TariffeValue> permanentTariffValues;
    private List<TariffeValue> orderedTariffs;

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
     * 1, 2 or 3: the job order's process time is missing, zero or positive.
     */
    private Integer t2Type;

    // Job orders
    private List<String> operationCode;
    private List<Integer> jobList;
    private String jobNotes;
    /**
     * "oss" or "agent", lowercased.
     */
    private String channel;
    private Integer completedDays;
    private Integer confirmedInHours;
    private Integer statusReportedInHours;

    // Actions
    private Integer createOrder;
    private String sendNow;
    private String note;
    private String addNote;
}
