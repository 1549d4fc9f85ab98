/*
 * Holds one organization row of the company, site and department bill list grids. It carries
 * per-bill cells with Detail-suffixed companions, dynamic map columns and grandTotal-prefixed
 * fields. @SuperBuilder also sets the inherited ReportModel fields, and NON_NULL inclusion omits
 * unset fields from JSON.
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
 * One organization row of the company, site and department bill list reports.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BillListReport extends ReportModel implements Serializable {

    private static final long serialVersionUID = 4409555018232519159L;

    /**
     * organization is Object, so it may hold a plain name or a richer value, and Jackson writes it
     * by runtime type.
     */
    private Object organization;
    private Long organizationId;
    private String lineCount;
    private String billCount;
    private String costDetail;
    private String itemCostDetail;
    private String itemDiscountedCostDetail;
    private String calculatedCostDetail;
    private String calculatedDiffDetail;
    private Integer type1NullCheck;
    private String type;
    /**
     * billDate is Object here, while the other bill rows hold it as String, so any value type
     * assigned to it is serialized as is.
     */
    private Object billDate;
    private String cost;
    private String calculatedCost;
    private String itemCost;
    private String itemDiscountedCost;
    private String calculatedDiff;
    private Integer distinctCount;
    private Integer denseRank;
    /**
     * dynamicValues and dynamicValuesDetail serialize as nested JSON objects keyed by their map
     * keys. A null map is omitted, while an empty one is written as {}.
     */
    private Map<String, Object> dynamicValues;
    private String lineCountDetail;
    private String billCountDetail;
    private Map<String, Object> dynamicValuesDetail;
    private String grandTotalLineCount;
    private String grandTotalBillCount;
    private String grandTotalBillCost;
    private String grandTotalDiscountedCost;
    private String grandTotalCalculatedDiff;
    private String grandTotalItemBillCost;
    private String grandTotalItemDiscountedCost;
    private Map<String, Object> grandTotalDynamicValues;
    private List<Object> grandTotalDatePivot;
    /**
     * Lombok names the accessors getRCount and setRCount, which Jackson's default naming exposes
     * as rcount.
     */
    private Long rCount;
    private String domesticCostLimit;
    private Map<String, Object> datePivot;
}
