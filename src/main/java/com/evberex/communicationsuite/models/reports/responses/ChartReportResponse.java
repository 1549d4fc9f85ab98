/*
 * Bundles the charts of an exported report, a list of pie-chart reports and one bar chart, with
 * the favourite report's name and its sort, direction and unit settings. It serves as one of the
 * ExportResponse types.
 */
package com.evberex.communicationsuite.models.reports.responses;

import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;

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
@NoArgsConstructor
@AllArgsConstructor
public class ChartReportResponse implements ExportResponse, Serializable {
  private static final long serialVersionUID = 1652276454529852143L;
  private List<CostReportResponse> pieChartReports;
  private BarReportResponse barChartReport;
  /**
   * direction, sortColumn and unitType are primitive ints, so any left unset, including through
   * the builder, are 0 rather than null.
   */
  private int direction;
  private String favReportName;
  private int sortColumn;
  private int unitType;
  
}
