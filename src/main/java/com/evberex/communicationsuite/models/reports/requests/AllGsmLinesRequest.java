/*
 * Request of the GSM number settings grid, extending BaseReportRequest so that it also carries the
 * shared paging, organization and date fields. Lombok's all-arguments constructor here covers only
 * the fields declared in this class and calls BaseReportRequest's no-argument constructor, so
 * inherited fields must be set through setters. List filters and bulk-update values share one
 * instance. Each of the three date ranges repeats the field set of BaseReportRequest's single
 * range under its own prefix.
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
 * The GSM lines request: the list filters of the GSM number settings grid (filled by
 * AllGsmReportRequestMapper) and the values of a bulk line update (filled by
 * SettingGsmNoListMapper). The three date ranges filter the last seen (t1), last bill (t2) and
 * first seen (t3) dates.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class AllGsmLinesRequest extends BaseReportRequest implements Serializable {

    private static final long serialVersionUID = 4870615238497120364L;

    // List filters
    private String searchText;
    private List<String> telNumbers;
    private List<String> gsmNo;
    private List<String> operators;
    private List<Integer> lineType;
    /**
     * A single status value, unlike the list filters around it.
     */
    private Integer status;
    private List<String> gsmNotes;
    private List<Integer> limitPolicy;
    /**
     * A Boolean wrapper, so a request may leave it null as well as true or false.
     */
    private Boolean showHistory;
    /**
     * Ranges of the line limits; the "Null" flag selects lines without the limit.
     */
    private Boolean minDataNull;
    /**
     * The bounds are kept as text, as sent.
     */
    private String minDataMin;
    private String minDataMax;
    private Boolean maxDataNull;
    private String maxDataMin;
    private String maxDataMax;
    private Boolean dataLimitNull;
    private String dataLimitMin;
    private String dataLimitMax;
    private Boolean voiceLimitNull;
    private String voiceLimitMin;
    private String voiceLimitMax;
    private Boolean domesticCostLimitNull;
    private String domesticCostLimitMin;
    private String domesticCostLimitMax;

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

    // Third date range (t3)
    private Integer t3DateType;
    private String t3DateStart;
    private String t3DateEnd;
    private Integer t3DeltaParameter;
    private Integer t3TimeUnit;
    private List<DateRange> t3DateRanges;
    private Integer t3StartType;
    private Integer t3EndType;
    private Integer t3StartDelta;
    private Integer t3EndDelta;
    private Integer t3StartUnit;
    private Integer t3EndUnit;

    // Bulk update of the lines in gsmNumbers
    private List<String> gsmNumbers;
    private List<Integer> permanentTariffs;
    private List<Integer> permanentTariffIds;
    private Integer activateTariff;
    /**
     * New limits. A "Force" flag is set when the key was sent without a value, and clears the
     * limit (sets it to NULL) on the lines.
     */
    private Integer minData;
    private Boolean minDataForce;
    private Integer maxData;
    private Boolean maxDataForce;
    private Integer dataLimit;
    private Boolean dataLimitForce;
    private Integer voiceLimit;
    private Boolean voiceLimitForce;
    private Integer domesticCostLimit;
    /**
     * The flag for domesticCostLimit is named domesticCostForce, without "Limit", so code that
     * derives flag names from limit names must use this name.
     */
    private Boolean domesticCostForce;
    /**
     * notes is a single text, while addNotes and removeNotes below are lists.
     */
    private String notes;
    private List<String> addNotes;
    private List<String> removeNotes;
}
