/*
 * Holds one row of the current usage grids, either per GSM line or per company. It carries used,
 * left, expected and end-of-period usage cells, package sizes, delta values and used, unused and
 * passive line counts with grandTotal counterparts. @SuperBuilder also sets ReportModel fields,
 * and unset fields are dropped from JSON.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.bill;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One GSM line (or company) row of the current usage reports. The internet columns hold megabytes
 * until they are formatted as text.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CurrentUsage extends ReportModel implements Serializable {

    private static final long serialVersionUID = 4578511210697095921L;

    private String gsmNo;
    private String firstName;
    private String lineType;
    private String title;
    private String userType;
    private String organization;
    private String billDate;
    private String tariffPackages;
    private String period;
    private String notes;
    private String domesticCall;
    private String domesticSms;
    /**
     * The internet cells are Object so one field can first hold a number and later its formatted
     * String. Code reading them must check the runtime type before doing arithmetic.
     */
    private Object domesticInternet;
    private String internationalVoice;
    private String leftDomesticCall;
    private Object leftDomesticInternet;
    private String leftDomesticSms;
    private String leftInternationalVoice;
    private String expectDomesticCall;
    private String expectDomesticSms;
    private Object expectDomesticInternet;
    private String expectInternationalVoice;
    private String expectXDomesticCall;
    private String expectXDomesticSms;
    private Object expectXDomesticInternet;
    private String expectXInternationalVoice;
    private Integer dayCount;
    private Integer leftDay;
    /**
     * overageCost is a BigDecimal, so it keeps exact decimal digits and Jackson writes it as a
     * JSON number.
     */
    private BigDecimal overageCost;
    private String lastDomesticCall;
    private String lastDomesticSms;
    private String lastDomesticInternet;
    private String lastInternationalVoice;
    private String endOfPeriodVoice;
    private Object endOfPeriodInt;
    private String endOfPeriodSms;
    private String endOfPeriodInternational;
    /**
     * The delta cells mix Integer, Object and String, so only deltaDay, deltaSms and
     * deltaInternational always serialize as numbers.
     */
    private Integer deltaDay;
    private Object deltaInt;
    private Integer deltaSms;
    private Integer deltaInternational;
    private String deltaVoice;
    private Long rCount;
    private String lastBillDate;
    private String jobOrders;
    private String usageSummary;
    /**
     * bundleInternetSize and tariffInternetSize are Object like the other internet cells, while
     * the voice and SMS sizes are Integer.
     */
    private Object bundleInternetSize;
    private Object tariffInternetSize;
    private Integer tariffVoiceSize;
    private Integer bundleSmsSize;
    private Integer tariffSmsSize;
    private String companyName;
    private String billPeriod;
    private String lastDataDate;
    /**
     * The count fields are Integer, so unset counts stay null and are omitted rather than written
     * as 0.
     */
    private Integer gsmCount;
    private Integer usedCount;
    private Integer unusedCount;
    private Integer passiveCount;
    private Integer grandTotalPassiveCount;
    private Integer grandTotalUnusedCount;
    private Integer grandTotalUsedCount;
    private Integer grandTotalGsmCount;
}
