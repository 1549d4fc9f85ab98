/*
 * Builds the all-cause-code grid report, one row per cause code with incoming, outgoing, internal
 * and total leg counts and each count's percentage, plus an overall-total row, metadata and
 * optional charts. getAllCalls drives the flow: it loads localized messages and report metadata,
 * fetches totals, chooses the denominators for the percentages, then fetches the rows and maps
 * them into response objects. The overallTotal map is shared by both repository calls and
 * getGrandTotal, so its four keys must be set before the row query runs. getCharts adds bar and
 * pie data through the bar service only when the result is not an export.
 */
package com.evberex.communicationsuite.services.reports.grid.causecode;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.cousecode.AllCauseCodeReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CauseCodeReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.grid.causecode.AllCauseCodeReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.IAllCauseCodeReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.causecode.IAllCauseCodeReportBarNuxtService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.cousecode.IAllCauseCodeReportNuxtService;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CauseCodeReportUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class AllCauseCodeReportNuxtService implements IAllCauseCodeReportNuxtService {


    /**
     * Supplies the report metadata entity: column attributes and the fixLeft setting used in the
     * response meta.
     */
    private final ReportUtility reportUtility;
    /**
     * Applies app-level adjustments to the metadata and derives the filter-stripped request used
     * for percentage denominators.
     */
    private final CauseCodeReportUtility causeCodeReportUtility;
    /**
     * Source of both the aggregate counts (getTotal) and the per-cause-code rows (getCallList).
     */
    private final IAllCauseCodeReportNuxtRepository allCauseCodeReportRepository;
    /**
     * Produces the bar data and the pie chart derived from it for the chart section.
     */
    private final IAllCauseCodeReportBarNuxtService allCauseCodeReportBarService;



    @Override
    public GridResponse<ReportModel> getAllCalls(CauseCodeReportRequest request, User user, String pageId, boolean isExport) throws UnprocessableEntityException {

        List<AllCauseCodeReportResponse> data = new ArrayList<>();

        // The user's locale picks the message bundle, so every label, title and the "Unknown"
        // replacement text come out in that language.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);

        causeCodeReportUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity,request);

        // Seeded with zeros so each of the four keys exists before the map is passed into the
        // first getTotal call.
        Map<String, Long> overallTotal = new HashMap<String, Long>();
        overallTotal.put("incomingLegs", 0L);
        overallTotal.put("outgoingLegs", 0L);
        overallTotal.put("internalLegs", 0L);
        overallTotal.put("sumLegs", 0L);

        // Totals for the request exactly as filtered; they feed the grand-total row and the row
        // count, and are the denominators when no filters are removed.
        CountsOfReports counts = allCauseCodeReportRepository.getTotal(request, overallTotal);

        // A null result skips the second total query, leaving the request's own counts as the
        // denominators.
        CauseCodeReportRequest reportRequest = causeCodeReportUtility.removeSelectedFilters(request);

        // Ratios are computed against the totals without the selected filters, when any were removed
        if(Objects.nonNull(reportRequest)){

            // The same overallTotal map is passed in again here, then overwritten with the
            // unfiltered counts.
            CountsOfReports countsOfReports = allCauseCodeReportRepository.getTotal(reportRequest, overallTotal);

                overallTotal.put("incomingLegs", countsOfReports.getIncomingCallCount());
                overallTotal.put("internalLegs", countsOfReports.getStarterIntervalCallCount());
                overallTotal.put("outgoingLegs", countsOfReports.getOutgoingCallCount());
                overallTotal.put("sumLegs", countsOfReports.getTotalCount());

        }
        else {
            // Numerators and denominators are the same counts here, so any non-zero grand-total
            // percentage comes out as 100.
            overallTotal.put("incomingLegs", counts.getIncomingCallCount());
            overallTotal.put("internalLegs", counts.getStarterIntervalCallCount());
            overallTotal.put("outgoingLegs", counts.getOutgoingCallCount());
            overallTotal.put("sumLegs", counts.getTotalCount());
        }

        // The reported total row count is computed from the raw count and top before
        // setLengthWithTopParameter changes the request, so the call order must stay as it is.
        Long count = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        ReportHelper.setLengthWithTopParameter(request);

        // Runs after overallTotal holds its final denominators, since the map is passed along with
        // the request.
        List<AllCauseCodeReportEntity> causeCodeReportEntities = allCauseCodeReportRepository.getCallList(request, overallTotal);

        causeCodeReportEntities.forEach(entity -> {

            // The cast assumes every row's cause code object is an ActionableData; any other type
            // would throw ClassCastException.
            ActionableData causeCodeWithFormatObject = (ActionableData) entity.getCauseCodeWithFormat();
            if(causeCodeWithFormatObject.getText().equals("Unknown"))
                causeCodeWithFormatObject.setText(bundle.getString("Unknown"));

            // Each stored ratio is a fraction scaled by 100 before formatting, so 0.125 becomes
            // 12.5 and then gets the request's decimal digits and a "%" suffix.
            data.add(AllCauseCodeReportResponse.builder().causeCodeWithFormat(entity.getCauseCodeWithFormat())
                    .incomingLeg(entity.getIncomingTotalLegs())
                    .incomingLegRatio(Formatter.formatFloatingPointPercentage(String.valueOf(entity.getIncomingTotalLegsRatio().doubleValue() * 100),request.getDigitsAfterFloatPoint()) + "%")
                    .outgoingLeg(entity.getOutgoingTotalLegs())
                    .outgoingLegRatio(Formatter.formatFloatingPointPercentage(String.valueOf(entity.getOutgoingTotalLegsRatio().doubleValue() * 100),request.getDigitsAfterFloatPoint()) + "%")
                    .internalLeg(entity.getInternalTotalLegs())
                    .internalLegRatio(Formatter.formatFloatingPointPercentage(String.valueOf(entity.getInternalTotalLegsRatio().doubleValue() * 100),request.getDigitsAfterFloatPoint()) + "%")
                    .totalLeg(entity.getTotalLegs())
                    .totalLegRatio(Formatter.formatFloatingPointPercentage(String.valueOf(entity.getTotalLegsRatio().doubleValue() * 100),request.getDigitsAfterFloatPoint()) + "%")
                    .build());
        });

        // Exports get no chart map, and an empty row list yields no grand-total row; fixLeft is
        // passed on only when it is below the attribute count, and digits default to 0 when the
        // request gives none.
        return GridResponse.<ReportModel>builder()
                .data(new ArrayList<>(data))
                .chart(isExport ? null : getCharts(request, user, bundle))
                .meta(Meta.<ReportModel>builder()
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft((Objects.nonNull(reportMetaDataEntity.getFixLeft())
                                && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size())
                                ? reportMetaDataEntity.getFixLeft() : null)
                        .type(AllCauseCodeReportResponse.class)
                        .name(bundle.getString("cause_code_all_report"))
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(CauseCodeReportUtility.CC_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint((Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0))
                        .total(count)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .grandTotals(data.isEmpty() ? null : getGrandTotal(request, counts, overallTotal, bundle))
                .build();
    }

    /**
     * Returns nine strings: the localized label, then a count and a percentage for incoming,
     * outgoing, internal and total, in the same column order as the grid rows.
     */
    private List<String> getGrandTotal(CauseCodeReportRequest request, CountsOfReports counts, Map<String, Long> overallTotal,  ResourceBundle bundle) {

         // Each percentage is count divided by its overallTotal entry times 100; with 30 incoming
         // legs against 120 that is 25.0 before formatting. A zero denominator yields a bare "0"
         // with no "%" sign, which avoids division by zero.
         return new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                 counts.getIncomingCallCount().toString(),
                 overallTotal.get("incomingLegs") == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf(((double)counts.getIncomingCallCount() / overallTotal.get("incomingLegs")) * 100),request.getDigitsAfterFloatPoint()) + '%',
                 counts.getOutgoingCallCount().toString(),
                 overallTotal.get("outgoingLegs") == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf(((double)counts.getOutgoingCallCount() / overallTotal.get("outgoingLegs")) * 100),request.getDigitsAfterFloatPoint()) + '%',
                 counts.getStarterIntervalCallCount().toString(),
                 overallTotal.get("internalLegs") == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf(((double)counts.getStarterIntervalCallCount() / overallTotal.get("internalLegs")) * 100),request.getDigitsAfterFloatPoint()) + '%',
                 counts.getTotalCount().toString(),
                 overallTotal.get("sumLegs") == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf(((double)counts.getTotalCount() / overallTotal.get("sumLegs")) * 100),request.getDigitsAfterFloatPoint()) + '%'));
    }

    /**
     * Returns an empty map unless the user's showGraph flag is exactly 1.
     */
    private Map<String, Object> getCharts(CauseCodeReportRequest request, User user, ResourceBundle bundle) {

        Map<String, Object> charts = new HashMap<>();
        // A leading "-" on the sort key is removed so ascending and descending sorts on the same
        // column get the same chart title.
        String orderRow = request.getSort();

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            orderRow = request.getSort().substring(1);
        }

        if (Objects.nonNull(user.getShowGraph()) && user.getShowGraph() == 1) {

            // Sorting by cause code requests bar data with the argument 0; every other sort,
            // including none, uses 1.
            if ("causeCodeWithFormat".equals(orderRow)) {
                    charts.put("chart_title", bundle.getString("Cause_Code_Report_Title_By_All"));
                    BarReportResponse barChart = allCauseCodeReportBarService.getCauseCodeTotalData(request,user,0);

                    charts.put("barChart",barChart);
                    Map<String, Object> reportListServerPieChart = allCauseCodeReportBarService.getPieChart(barChart,bundle);
                    List<Object> pieChartList = new ArrayList<>();
                    pieChartList.add(reportListServerPieChart);

                    charts.put("pieChart", pieChartList);
                } else {
                    // A null sort key becomes the empty string and falls to the default title,
                    // avoiding a null switch; a value and its ratio column share one title.
                    switch (Objects.toString(orderRow, "")) {
                        case "incomingLeg":
                        case "incomingLegRatio":
                            charts.put("chart_title", bundle.getString("CauseCode_Incoming_Calls"));
                            break;
                        case "outgoingLeg":
                        case "outgoingLegRatio":
                            charts.put("chart_title", bundle.getString("CauseCode_Outgoing_Calls"));
                            break;
                        case "internalLeg":
                        case "internalLegRatio":
                            charts.put("chart_title", bundle.getString("CauseCode_Interval_Calls"));
                            break;
                        case "totalLeg":
                        case "totalLegRatio":
                            charts.put("chart_title", bundle.getString("Total"));
                            break;
                        default:
                            charts.put("chart_title", bundle.getString("Cause_Code_Report_Title_By_All"));
                            break;
                    }
                    // In both branches the pie chart is built from the bar response just fetched
                    // and stored as a one-element list under "pieChart".
                    BarReportResponse barChart = allCauseCodeReportBarService.getCauseCodeTotalData(request,user,1);

                    charts.put("barChart",barChart);
                    Map<String, Object> reportListServerPieChart = allCauseCodeReportBarService.getPieChart(barChart,bundle);
                    List<Object> pieChartList = new ArrayList<>();
                    pieChartList.add(reportListServerPieChart);

                    charts.put("pieChart", pieChartList);
                }
            }
        return charts;

    }
}
