/*
 * Shapes a bar or column chart for JSON output from category labels, one or more series, a chart
 * title, a y-axis title and optional tooltip usage rows. It is filled through the Lombok builder
 * or the setters.
 */
package com.evberex.communicationsuite.models.reports.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.CurrentUsageResponse;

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
public class BarReportResponse implements Serializable {
  
  private static final long serialVersionUID = 7524052556006932777L;
  
  private List<String> categories;
  /**
   * The JSON key is chart_title rather than reportTitle, just as yAxisTitle below is written as
   * yAxis_title.
   */
  @JsonProperty("chart_title")
  private String reportTitle;
  @JsonProperty("yAxis_title")
  private String yAxisTitle;
  private List<BarChartSeriesEntity> series;
  /**
   * Jackson treats defaultValue as metadata and does not fill it in. A response built without
   * setting type therefore keeps type null.
   */
  @JsonProperty(defaultValue = "column")
  private String type;
  /**
   * The key is omitted only when the list is null. An empty list is still written.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private List<CurrentUsageResponse> tooltips;
  
}
