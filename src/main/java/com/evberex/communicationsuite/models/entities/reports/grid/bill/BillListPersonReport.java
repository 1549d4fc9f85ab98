/*
 * Holds one GSM line row of the person bill list grid: per-bill cells, Detail-suffixed companions,
 * dynamic map columns and grandTotal-prefixed fields. Because the class is also deserialized, each
 * field's name and type fixes the JSON property it reads. Renaming or retyping a field stops
 * stored values under the old name from reaching it.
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
 * One GSM line row of the person bill list report; also read back from JSON by the comparison
 * report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BillListPersonReport extends ReportModel implements Serializable {

    private static final long serialVersionUID = -498458645492171045L;

    /**
     * When Jackson reads JSON into an Object field, a JSON string stays a String and a JSON object
     * becomes a Map. Code reading gsmNo or firstName back must therefore check the runtime type.
     */
    private Object gsmNo;
    private Object firstName;
    private String title;
    private String organization;
    private String lineType;
    private Long organizationId;
    private String billCount;
    private String costDetail;
    private String calculatedCostDetail;
    private String calculatedDiffDetail;
    private String itemCostDetail;
    private String itemDiscountedCostDetail;
    private Integer type1NullCheck;
    private String type;
    private String billDate;
    private String cost;
    private String itemCost;
    private String itemDiscountedCost;
    private String calculatedCost;
    private String domesticCostLimit;
    private Integer distinctCount;
    private Integer denseRank;
    /**
     * The Map fields are read back as generic maps, so nested values arrive as Strings, Numbers,
     * Lists or Maps, not as any specific class.
     */
    private Map<String, Object> dynamicValues;
    private String billCountDetail;
    private Map<String, Object> dynamicValuesDetail;
    /**
     * Lombok's getRCount and setRCount make Jackson use the property name rcount, both when
     * writing and when reading back.
     */
    private Long rCount;
    private String grandTotalBillCount;
    private String grandTotalBillCost;
    private String grandTotalDiscountedCost;
    private String grandTotalCalculatedDiff;
    private String grandTotalItemBillCost;
    private String grandTotalItemDiscountedCost;
    private Map<String, Object> grandTotalDynamicValues;
    private Map<String, Object> datePivot;
    private List<Object> grandTotalDatePivot;
    /**
     * rowName and lineCount appear only on this person row among the bill rows. Unset values are
     * omitted on write and stay null when absent on read.
     */
    private String rowName;
    private String lineCount;
}
