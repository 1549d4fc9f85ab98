/*
 * Builds the chart payload for an hourly report. buildCharts folds the "other" rows into one extra
 * series and wraps the series in a line-type bar response. It then turns that response into a pie
 * entry with buildPieFromBarChart. For call-status and direction display types with a non-zero
 * row, it instead sums callStatusDetails into per-status series with buildCallStatusBarChartSeries
 * and charts those. Nothing is built for exports or when the user's graph setting is not 1.
 */
package com.evberex.communicationsuite.services.dashboards.bar.hour;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class HourChartReportService {

    /**
     * Returns an empty map unless charts are shown; otherwise it fills barChart, report_title and
     * pieChart. The caller's series list is changed in place when an "Other" series is appended.
     */
    public Map<String, Object> buildCharts(CallListReportRequest request,
                                           User user,
                                           List<String> headers,
                                           List<List<List<Double>>> callStatusDetails,
                                           List<BarChartSeriesEntity> series,
                                           ArrayList<ArrayList<Object>> otherSeries,
                                           List<String> callStatusNames,
                                           boolean isExport)
    {
        Map<String, Object> charts = new HashMap<>();
        if(!isExport && Objects.nonNull(user.getShowGraph()) && user.getShowGraph().equals(1)){
            // All titles and the "Other" label are looked up in the "messages" bundle for the
            // user's locale, so each key used here must exist there.
            ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
            List<CostReportResponse> pieChart= new ArrayList<>();
            ArrayList<Object> others = new ArrayList<>();
            // Column i of every otherSeries row is summed into one value, so each row must be at
            // least as long as the first and hold Double values for the cast. Example: rows [1.0,
            // 2.0] and [3.0, 4.0] give [4.0, 6.0].
            for(int i = 0; !otherSeries.isEmpty() && i < otherSeries.get(0).size(); i++){
                Double subT = 0.0;
                for (ArrayList<Object> other : otherSeries) {
                    subT += (Double) other.get(i);
                }
                others.add(subT);
            }
            // An empty otherSeries leaves others empty, so no "Other" series is added.
            if(!others.isEmpty()){
                series.add(BarChartSeriesEntity.builder()
                        .data(others)
                        .name(bundle.getString("Other"))
                        .stack("1")
                        .build());
            }
            // The first header is left out of the categories, so the x-axis labels start at
            // headers index 1.
            BarReportResponse barReportResponse = BarReportResponse.builder()
                        .reportTitle(bundle.getString("Bar_call_legcount"))
                        .yAxisTitle(bundle.getString("Bar_call_legcount"))
                        .categories(headers.subList(1, Math.max(headers.size(), 1)))
                        .series(series)
                        .type("line")
                        .build();
            // The pie entry for the plain bar chart is always added before the branch. In the
            // call-status branch, pieChart therefore ends with two entries, the plain one first.
            buildPieFromBarChart(pieChart, barReportResponse);
            // Because && binds tighter than ||, the plain chart is kept for any display type
            // outside the five listed ones, or whenever row is exactly 0. The call-status chart
            // replaces it only for a listed type with a null or non-zero row.
            if(
                    !request.getDisplayType().equalsIgnoreCase("answer_status") &&
                    !request.getDisplayType().equalsIgnoreCase("direction_count") &&
                    !request.getDisplayType().equalsIgnoreCase("direction_duration") &&
                    !request.getDisplayType().equalsIgnoreCase("answer_status_ratio") &&
                    !request.getDisplayType().equalsIgnoreCase("answer_status_ratio_cr")
                || (Objects.nonNull(request.getRow()) && request.getRow() == 0)){
                charts.put("barChart", barReportResponse);
                charts.put("report_title", bundle.getString("Bar_call_legcount"));
            } else{
                List<BarChartSeriesEntity> callStatusSeries = buildCallStatusBarChartSeries(request, callStatusDetails, callStatusNames);
                BarReportResponse callStatusBarReportResponse = BarReportResponse.builder()
                        .reportTitle(bundle.getString("Call_status"))
                        .yAxisTitle(bundle.getString("Call_status"))
                        .categories(headers.subList(1, Math.max(headers.size(), 1)))
                        .series(callStatusSeries)
                        .type("line")
                        .build();
                buildPieFromBarChart(pieChart, callStatusBarReportResponse);
                charts.put("barChart", callStatusBarReportResponse);
                charts.put("report_title", bundle.getString("Call_status"));
            }
            charts.put("pieChart", pieChart);
        }
        return charts;
    }

    /**
     * Each series becomes a [name, combined values] pair, with an empty name shown as "-". All
     * pairs go into a single CostReportResponse, so each call adds exactly one pie entry.
     */
    private void buildPieFromBarChart(List<CostReportResponse> pieChart, BarReportResponse barReportResponse){
        ArrayList<Object> chartList = new ArrayList<>() ;
        for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
            ArrayList<Object> chartEntityValues = new ArrayList<>();
            chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
            chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
            chartList.add(chartEntityValues);
        }
        pieChart.add(CostReportResponse.builder().chartData(chartList).build());
    }

    private List<BarChartSeriesEntity> buildCallStatusBarChartSeries(CallListReportRequest request,
                                                                     List<List<List<Double>>> callStatusDetails,
                                                                     List<String> callStatusNames){
        List<BarChartSeriesEntity> callStatusSeries = new ArrayList<>();
        // callStatusDetails is read as [k][i][j]: k is summed away, i selects the status series
        // and j the point along the axis. The sizes are taken from the first element. Example: two
        // k blocks of [[1,2],[3,4]] give series [2,4] and [6,8].
        for(int i = 0; !callStatusDetails.isEmpty() && i < callStatusDetails.get(0).size(); i++){
            ArrayList<Object> callStatusSeriesData = new ArrayList<>();
            for(int j = 0; !callStatusDetails.get(0).isEmpty() && j < callStatusDetails.get(0).get(0).size(); j++){
                Double subT = 0.0;
                for (int k = 0; k < callStatusDetails.size(); k++) {
                    subT += callStatusDetails.get(k).get(i).get(j);
                }
                callStatusSeriesData.add(subT);
            }
            // Except for direction types, names skip index 1 after the first series
            callStatusSeries.add(
                    (!request.getDisplayType().equalsIgnoreCase("direction_count") && !request.getDisplayType().equalsIgnoreCase("direction_duration"))
                            ? BarChartSeriesEntity.builder()
                            .data(callStatusSeriesData)
                            .name(callStatusNames.get(i == 0 ? i : i + 1))
                            .stack("1")
                            .build()
                            : BarChartSeriesEntity.builder()
                            .data(callStatusSeriesData)
                            .name(callStatusNames.get(i))
                            .stack("1")
                            .build());
        }
        // For non-direction types, series i > 0 reads name i + 1, so callStatusNames needs one
        // entry more than there are series. For example, three series use names 0, 2 and 3.
        return callStatusSeries;
    }

}
