/*
 * Holds one GSM line row of the bill discount audit grid. It carries the line's own cost and
 * discount cells, a per-row discountPivot, and grandTotal-prefixed fields on the same object.
 * @SuperBuilder also sets the ReportModel fields, and unset fields are left out of the JSON.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.bill;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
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
 * One GSM line row of the bill discount audit report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BillDiscountAudit extends ReportModel implements Serializable {

    private static final long serialVersionUID = -3870552572959946539L;

    private String grandTotalBillCost;
    private String grandTotalBillBeforeDiscount;
    private String grandTotalBillDiscount;
    private String grandTotalTotalDiscounts;
    /**
     * grandTotalDiscountedCost and grandTotalCalculatedDiff are Double while the other grand
     * totals are String, so only these two serialize as JSON numbers.
     */
    private Double grandTotalDiscountedCost;
    private Double grandTotalCalculatedDiff;
    private String grandTotalItemCost;
    private String grandTotalItemDiscountedCost;
    private String grandTotalFixedTax;
    private String grandTotalNonDiscounted;
    private String grandTotalUndefinedDiscount;
    private List<Object> grandTotalDiscountPivot;
    private String firstName;
    private String lineType;
    /**
     * gsmNo is an ActionableData here rather than the String or Object used by other bill rows, so
     * the cell serializes as the nested structure of that type.
     */
    private ActionableData gsmNo;
    private String title;
    private String organization;
    private String billDate;
    private String cost;
    private Double calculatedDiff;
    private String billBeforeDiscount;
    private String billDiscount;
    private String totalDiscounts;
    private String fixedTax;
    private String undefinedDiscount;
    private String nonDiscounted;
    private String itemCost;
    private String itemDiscountedCost;
    /**
     * calculatedCost and calculatedDiff are Double while cost is String, so a row mixes numeric
     * and text cells for related figures.
     */
    private Double calculatedCost;
    private Long rCount;
    /**
     * Per row the pivot is a keyed map, written as a JSON object, while grandTotalDiscountPivot is
     * a List written as an array.
     */
    private Map<String, Object> discountPivot;
}
