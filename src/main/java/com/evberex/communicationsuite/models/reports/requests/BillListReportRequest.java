/*
 * Bill report request that adds line, bill item type, breakdown formula, detail filter, call
 * direction, usage range and limit fields to BaseReportRequest. Lombok's all-arguments constructor
 * covers only the fields declared here and calls BaseReportRequest's no-argument constructor, so
 * inherited fields are set through setters. The has…Filter flags are values stored next to the
 * filters they summarize. Nothing in this class computes them, so the Boolean ones stay null and
 * the primitive one stays false until a caller sets them.
 */
package com.evberex.communicationsuite.models.reports.requests;

import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.reports.DetailValueFilters;
import com.evberex.communicationsuite.models.reports.TariffeValue;
import com.evberex.communicationsuite.models.reports.ValueFilters;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

/**
 * The bill report request (list, detail and breakdown pages), filled by
 * BillListReportRequestMapper on top of the shared fields of BaseReportRequest. Usage ranges keep
 * their raw text next to the parsed bounds.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class BillListReportRequest extends BaseReportRequest implements Serializable {

    private static final long serialVersionUID = -3305187612479036518L;

    // Lines
    private List<String> gsmNo;
    private List<Integer> lineType;
    private List<String> gsmNotes;
    /**
     * Favourite GSM reports whose numbers are added to gsmNo.
     */
    private List<Integer> gsmReportsFavReportIds;
    private Boolean includeAllLines;
    private Integer fullDate;

    // Bill item types
    private List<Short> type1;
    private List<Short> type2;
    private List<Short> type3;
    private List<String> billItem;
    private Boolean showTypesInColumns;
    private Boolean showDiscounts;
    private List<TariffeValue> tariffValues;
    /**
     * True when any type, bill item or breakdown filter is given; set after the favourite merge.
     */
    private Boolean hasTypeFilter;
    /**
     * True when type1, type2 or type3 is given; set after the favourite merge.
     */
    private Boolean hasType123Filter;
    private BillItemTypeFilter billItemTypeFilter;

    // Breakdown formulas: types, item, cost range and join operator of each column
    private List<Integer> type1BF;
    private List<Integer> type2BF;
    private List<Integer> type3BF;
    private List<String> billItemBF;
    private List<ValueFilters> billCostBF;
    private List<String> joinOpBF;

    // Detail filters
    private List<String> detailFilterFunctions;
    private List<String> detailFilterColumns;
    private List<String> detailFilterValues;
    private List<DetailValueFilters> detailValueFilters;
    private boolean hasDetailValueFilters;

    // Call direction switches
    private Integer domestic;
    private Integer international;
    private Integer roaming;

    // Usage ranges
    private String internalVoice;
    private String internalVoiceMin;
    private String internalVoiceMax;
    private String domesticVoice;
    private String domesticVoiceMin;
    private String domesticVoiceMax;
    private String domesticSms;
    private String domesticSmsMin;
    private String domesticSmsMax;
    private String domesticInternet;
    private String domesticInternetMin;
    private String domesticInternetMax;
    private String roamingVoice;
    private String roamingVoiceMin;
    private String roamingVoiceMax;
    private String roamingSms;
    private String roamingSmsMin;
    private String roamingSmsMax;
    private String roamingInternet;
    private String roamingInternetMin;
    private String roamingInternetMax;
    /**
     * The international voice range has only Min and Max bounds, with no raw internationalVoice
     * field.
     */
    private String internationalVoiceMin;
    private String internationalVoiceMax;
    private String internationalSms;
    private String internationalSmsMin;
    private String internationalSmsMax;
    private String daysAbroad;
    private String daysAbroadMin;
    private String daysAbroadMax;

    // Limits: a range, or the "Null" flag for lines without a limit
    private Boolean dataLimitNull;
    private String dataLimitMin;
    private String dataLimitMax;
    private Boolean voiceLimitNull;
    private String voiceLimitMin;
    private String voiceLimitMax;
    private Boolean domesticCostLimitNull;
    private String domesticCostLimitMin;
    private String domesticCostLimitMax;
}
