/*
 * Holds one tabular report for JSON output: rows of string cells with headers, plus optional
 * counters, totals, column layout and formats, tooltips, chart and messages. Nearly every field is
 * marked NON_NULL, so an unset field simply disappears from the payload. The fields marked
 * JsonIgnore, such as excelFormat and exportTotalSize, never reach the JSON and exist only for
 * Java-side use.
 */
package com.evberex.communicationsuite.models.reports.responses;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Unlike its sibling responses this class has no builder, so objects come from the no-args
 * constructor plus setters or from the all-args constructor, whose parameters follow field
 * declaration order; reordering or adding fields changes that constructor.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ReportResponse implements ExportResponse, Serializable {
    @Serial
    private static final long serialVersionUID = 4221034108925975843L;

    @JsonProperty("report_title")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String reportTitle;
    /**
     * Each inner list is one row, with every cell already held as a string.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<ArrayList<String>> data;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<String> headers;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ArrayList<ActionRouteDetail> actions;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long recordsFiltered;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long recordsTotal;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer draw;
    @JsonProperty("report_id")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String reportId;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer fixedColumnsLeft;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer fixedColumnsRight;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ArrayList<String> grandTotals;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ArrayList<String> totals;
    @JsonProperty("start_date")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String startDate;
    @JsonProperty("end_date")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String endDate;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ArrayList<Boolean> visibility;
    @JsonProperty("column_format")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ArrayList<ColumnFormat> formatColumns;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ArrayList<Object> tooltips;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String warning;
    @JsonProperty("row_detail")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ArrayList<Object> rowDetail;
    /**
     * Kept out of JSON, yet still part of Java serialization, like the other ignored fields below.
     */
    @JsonIgnore
    private Map<Integer, Integer> excelFormat;
    @JsonIgnore
    private Long exportTotalSize;
    @JsonIgnore
    private Integer numberOfDigitsAfterFloatPoint;
    @JsonIgnore
    private String favouriteReportDesc;
    @JsonProperty("continuing_import")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean continuingImport;
    @JsonProperty("hidden_columns")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ArrayList<Object> hiddenColumns;
    @JsonProperty("chart")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Object chart;
    /**
     * Serialized under the singular key "message" despite the plural field name.
     */
    @JsonProperty("message")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String messages;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer showPercentages;


}
