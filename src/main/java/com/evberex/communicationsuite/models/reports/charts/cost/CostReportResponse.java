/*
 * Wraps a cost report for JSON output, putting chart rows, table rows, headers, totals and an
 * extra table under snake_case keys; Lombok adds a builder, accessors and two constructors beside
 * a hand-written five-argument one.
 */
package com.evberex.communicationsuite.models.reports.charts.cost;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class CostReportResponse implements Serializable {
	
	private static final long serialVersionUID = 2382264326511135465L; //For Serializable

	@JsonProperty("data_chart")
	private List<Object> chartData;
	
	/**
	 * Optional parts left null are dropped from the JSON instead of written as null; chartData
	 * carries no such annotation.
	 */
	@JsonProperty("data_table")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private List<Object> tableData;
	
	@JsonProperty("page_title")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String pageTitle;
	
	@JsonProperty("table_headers")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private List<String> tableHeaders;
	
	@JsonProperty("table_other")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private List<Object> otherTable;
	
	@JsonProperty("table_total")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private List<Object> tableTotal;


	/**
	 * Used only on the Java side: Jackson neither writes nor reads it.
	 */
	@JsonIgnore
	private String reportType;
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Integer reversed;
	
	/**
	 * Leaves otherTable, reportType and reversed null, so table_other and reversed are omitted
	 * from the JSON.
	 */
	public CostReportResponse(List<Object> chartDataToSet, List<Object> tableDataToSet, String pageTitleToSet,
			List<String> tableHeadersToSet, List<Object> tableTotalToSet) {
		this.chartData = chartDataToSet;
		this.tableData = tableDataToSet;
		this.pageTitle = pageTitleToSet;
		this.tableHeaders = tableHeadersToSet;
		this.tableTotal = tableTotalToSet;
	}

	
}
