/*
 * Gathers everything shown for one GSM line's current usage: scalar usage and limit cells, nested
 * job orders, lists of map rows and a set of BarReportResponse graphs. It uses a plain @Builder
 * and does not extend ReportModel. It has no NON_NULL setting, so unset fields appear as null in
 * Jackson output.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.bill;

import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Current usage details of one GSM line: usage history, job orders, travels and the graphs built
 * from them.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CurrentUsageResponse implements Serializable {

    private static final long serialVersionUID = -4044909082959237091L;

    private String date;
    private String tariffName;
    /**
     * The usage amounts are Integer here, while the left, expected and end-of-period values are
     * Strings.
     */
    private Integer roamingInternet;
    private Integer roamingCall;
    private Integer domesticInternet;
    private Integer domesticSms;
    private Integer domesticCall;
    private Integer internationalVoice;
    private Integer offset;
    private Integer rollover;
    private String operation;
    private String travel;
    private Integer status;
    private String tooltip;
    private Integer totalUsage;
    private String tariffs;
    private String dateTime;
    /**
     * processTime is Object, so Jackson writes whatever type a caller assigns.
     */
    private Object processTime;
    /**
     * Job order entries reuse this class, so each one can carry its own jobOrders list, and
     * Jackson serializes the tree depth-first.
     */
    private List<CurrentUsageResponse> jobOrders;
    private String leftDomesticInternet;
    private String expectDomesticInternet;
    private String endOfDomesticInternet;
    private Integer lineType;
    private String leftDomesticCall;
    private String expectDomesticCall;
    private String endOfDomesticCall;
    private String leftDomesticSms;
    private String expectDomesticSms;
    private String endOfDomesticSms;
    private String leftInternationalVoice;
    private String expectInternationalVoice;
    private String endOfInternationalVoice;
    /**
     * data and historyData are lists of maps, so their column keys are not fixed by this class and
     * each entry serializes as a JSON object.
     */
    private List<Map<String, Object>> data;
    private List<Map<String, Object>> historyData;
    private String travelNotes;
    /**
     * Each graph is a separate BarReportResponse. Any graph left unset is still written, as null,
     * because this class does not exclude nulls.
     */
    private BarReportResponse currentRoamingIntGraph;
    private BarReportResponse linesRoamingIntGraph;
    private BarReportResponse currentRoamingVoiceGraph;
    private BarReportResponse linesRoamingVoiceGraph;
    private BarReportResponse currentInternetGraph;
    private BarReportResponse currentSmsGraph;
    private BarReportResponse linesInternetGraph;
    private BarReportResponse linesSmsGraph;
    private BarReportResponse currentVoiceGraph;
    private BarReportResponse currentInternationalGraph;
    private BarReportResponse linesVoiceGraph;
    private BarReportResponse linesInternationalGraph;
    private String firstName;
    private String title;
    private String organization;
    private String userNotes;
    private String nextBillDate;
    private String daysLeft;
    private String permanentTariff;
    private String lineNotes;
    /**
     * overageCost is a BigDecimal, so it keeps exact decimal digits.
     */
    private BigDecimal overageCost;
    private String leftRoamingInternet;
    private String leftRoamingCall;
}
