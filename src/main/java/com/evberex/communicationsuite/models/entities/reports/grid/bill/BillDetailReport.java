/*
 * Holds one organization row for the company, site and department bill detail grids. Each per-bill
 * cell has a Detail-suffixed companion, and grandTotal-prefixed fields sit on the same object. Map
 * and List fields carry columns whose keys are not fixed here. The hand-written builder() pins the
 * builder's type to this class, so build() yields BillDetailReport directly.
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
import java.util.List;
import java.util.Map;

/**
 * One organization row of the company, site and department bill detail reports, with its detail
 * and grand total cells.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BillDetailReport extends ReportModel implements Serializable {

    private static final long serialVersionUID = -3691219452045510267L;

    /**
     * organization is Object, so it may hold a name or a richer value, and Jackson serializes it
     * by runtime type.
     */
    private Object organization;
    private Long organizationId;
    private String organizationCode;
    /**
     * The count columns, like the cost columns, are Strings, so they reach JSON as text and any
     * formatting applied before assignment is kept.
     */
    private String lineCount;
    private String billCount;
    private String costDetail;
    private String calculatedCostDetail;
    private String calculatedDiffDetail;
    private String interCompanyDetail;
    private String domesticCallDetail;
    private String domesticSmsDetail;
    private String domesticInternetDetail;
    private String roamingCallDetail;
    private String roamingSmsDetail;
    private String roamingInternetDetail;
    private String daysAbroadDetail;
    private String abroadCallDetail;
    private String abroadSmsDetail;
    private Integer type1NullCheck;
    private String type;
    private String itemCostDetail;
    private String itemDiscountedCostDetail;
    private String billDate;
    private String cost;
    private String calculatedCost;
    /**
     * calculatedDiff exists on this organization row and on BillListReport, but not on the person
     * rows, which carry only calculatedDiffDetail.
     */
    private String calculatedDiff;
    private String interCompany;
    private String domesticCall;
    private String domesticSms;
    private String domesticInternet;
    private String roamingCall;
    private String roamingSms;
    private String roamingInternet;
    private String daysAbroad;
    private String abroadCall;
    private String abroadSms;
    private String itemCost;
    private String itemDiscountedCost;
    private Integer distinctCount;
    private Integer denseRank;
    private String grandTotalLineCount;
    private String grandTotalBillCount;
    private String grandTotalBillCost;
    private String grandTotalDiscountedCost;
    private String grandTotalCalculatedDiff;
    private String grandTotalItemBillCost;
    private String grandTotalItemDiscountedCost;
    private String grandTotalInterCompany;
    private String grandTotalDomesticCall;
    private String grandTotalDomesticSms;
    private String grandTotalDomesticInternet;
    private String grandTotalRoamingCall;
    private String grandTotalRoamingSms;
    private String grandTotalRoamingInternet;
    private String grandTotalDaysAbroad;
    private String grandTotalInternationalCall;
    private String grandTotalInternationalSms;
    /**
     * Map fields serialize as nested JSON objects keyed by their map keys. Because NON_NULL
     * inclusion is on, a null map is left out entirely.
     */
    private Map<String, Object> grandTotalDynamicValues;
    /**
     * The grand total date pivot is a List, so it is written as a JSON array, while the per-row
     * datePivot is a keyed object.
     */
    private List<Object> grandTotalDatePivot;
    private Map<String, Object> dynamicValues;
    private String lineCountDetail;
    private String billCountDetail;
    private Map<String, Object> dynamicValuesDetail;
    private Map<String, Object> datePivot;
    /**
     * Lombok names the accessors getRCount and setRCount, which Jackson's default naming maps to
     * the JSON property rcount.
     */
    private Long rCount;

    /**
     * Declared by hand so that build() returns BillDetailReport itself rather than a captured
     * subtype; callers keep the built rows in a var-typed list and return it as
     * {@code List<BillDetailReport>}.
     */
    public static BillDetailReportBuilder<BillDetailReport, ?> builder() {
        // BillDetailReportBuilderImpl is the concrete builder that @SuperBuilder generates inside
        // this class. Its type arguments are fixed to BillDetailReport, which is why the declared
        // return type can name BillDetailReport in place of a wildcard.
        return new BillDetailReportBuilderImpl();
    }
}
