/*
 * Builds the call-direction report from one repository query that returns per-direction rows of
 * duration, call-leg count, call count and cost. All rows are first summed into totals, and then
 * the first five become detailed table rows and chart entries, while the rest are folded into an
 * "other" remainder. Each chart entry is labelled with its rounded percentage share of the total
 * for the requested sort column. ReportUtility builds the remainder entry, the totals row, the
 * other row and the headers. The request's unit type and direction decide whether call-count and
 * cost columns appear and which localized title is used.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.charts.cost.DirectionCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IDirectionReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDirectionReportService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.CallDirectionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/**
 * Holds only its three injected collaborators; all report data lives in local variables of a
 * single call.
 */
@Service
public class DirectionReportService implements IDirectionReportService {
    private IDirectionReportRepository directionReportRepository;
    private ReportUtility reportUtility;
    private CallDirectionType callDirectionType;
    /**
     * Value 0; here it only makes an ALL unit type behave like the default unit type 1.
     */
    public static final int ALL = 0;
    /**
     * Any direction other than this one, including ALL, takes the incoming branches below, which
     * drop the cost column and cost chart and use the Incoming title.
     */
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * The direction on the request must be non-null, because the int comparisons below unbox it;
     * a null or ALL unit type counts as 1, as in the repository. An unknown or missing sort column is rejected with BadRequestException,
     * even when the repository returns no rows, because the switch after the loop also throws.
     */
    @Override
    public CostReportResponse getGlobalDirectionData(CallListReportRequest request, User user) throws BadRequestException {
        // The labels, the page title and the sort-column error message all come from the messages
        // bundle for the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The order of this list matters, because the first five rows are shown individually and
        // every later row is merged into the other entry.
        List<DirectionCost> directionCostList = directionReportRepository.getGlobalDirectionCosts(request);

        // sum up the totals; call counts are only summed when unit type is not 1
        Integer unitType = (request.getUnitType() != null && request.getUnitType() != ALL) ? request.getUnitType() : 1;
        Integer direction = request.getDirection();
        // Totals are accumulated over every row before the detail loop, because each percentage
        // label below divides by the full total.
        Long totalDuration = 0L;
        Double totalCost = 0.0;
        Long totalCount = 0L;
        Long totalCallCount = 0L;

        for (int i = 0; i < directionCostList.size(); i++) {
            totalDuration += directionCostList.get(i).getDuration();
            totalCount += directionCostList.get(i).getCount();
            if (unitType != 1)
                totalCallCount += directionCostList.get(i).getCallCount();
            totalCost += directionCostList.get(i).getCost();
        }

        // tableList gets one list per detailed row; chartList gets one label/value list per
        // detailed row plus the other entry.
        List<Object> tableList = new ArrayList<>();
        List<Object> chartList = new ArrayList<>();

        // These accumulate only rows after the fifth, so they stay zero when the repository
        // returns five or fewer rows.
        Long otherDuration = 0L;
        Long otherCount = 0L;
        Long otherCallCount = 0L;
        Double otherCost = 0.0;

        // A null sort column is mapped to the empty string because switching on a null String
        // throws NullPointerException; the empty string then falls to the default branch instead.
        String sortCol = (request.getSortCol() != null) ? request.getSortCol() : "";
        for (int i = 0; i < directionCostList.size(); i++) {

            // Example: with seven rows, indices 0 to 4 become detailed rows and chart entries,
            // while rows 5 and 6 are summed into the other counters.
            if (i < 5) {
                List<Object> tableArray = new ArrayList<>();
                List<Object> chartArray = new ArrayList<>();
                // Translates the numeric direction type into a localized label using the same
                // bundle.
                String directionStr = callDirectionType.getCallDirectionString(directionCostList.get(i).getDirectionType(), bundle);

                // Table cell order is: label, optional call count, call-leg count, formatted
                // duration, optional cost, and finally the call_direction map.
                tableArray.add(directionStr);
                // call count column only when unit type is not 1
                if (unitType != 1)
                    tableArray.add(directionCostList.get(i).getCallCount());

                tableArray.add(directionCostList.get(i).getCount());
                // Duration is rendered according to the request's duration type and decimal
                // digits, the same way as for the totals and other rows.
                tableArray.add(DateTimeUtility.setDurationOfReports(directionCostList.get(i).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                // Any commas are stripped from the formatted cost, so the table shows a plain
                // number matching the values that are parsed with Double.valueOf elsewhere.
                if (request.getDirection() == OUTGOING)
                    tableArray.add(Formatter.formatFloatingPoint(directionCostList.get(i).getCost().toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                // chartArray can stay empty or partial. That happens for callcount when unit type
                // is 1, for cost when the direction is not outgoing, and for duration with a
                // duration type outside 1 to 3 (label only). The list is still appended to
                // chartList at that point.
                switch (sortCol) {
                    case "callcount":
                        if (unitType != 1) {
                            // Share = round(value * 100 / total). Example: 30 of 120 gives 3000.0
                            // / 120 = 25.0, which is labelled "label - 25%". A zero value over a
                            // zero total gives NaN, which Math.round turns into 0, so no exception
                            // is thrown.
                            chartArray.add(directionStr
                                    .concat(" - ")
                                    .concat(String.valueOf
                                            (
                                                    Math.round((Double.valueOf(directionCostList.get(i).getCallCount() * 100).doubleValue() / Double.parseDouble(totalCallCount.toString())))
                                            ))
                                    .concat("%")
                            );
                            chartArray.add(directionCostList.get(i).getCallCount());
                        }
                        break;
                    case "callleg":
                        // Same percentage label as above, computed from the call-leg count against
                        // the summed call-leg total.
                        chartArray.add(directionStr
                                .concat(" - ")
                                .concat(String.valueOf
                                        (
                                                Math.round((Double.valueOf(directionCostList.get(i).getCount() * 100).doubleValue() / Double.parseDouble(totalCount.toString())))
                                        ))
                                .concat("%")
                        );
                        chartArray.add(directionCostList.get(i).getCount());
                        break;
                    case "duration":
                        // Same percentage label, computed from the raw duration against the raw
                        // duration total, before any formatting.
                        chartArray.add(directionStr
                                .concat(" - ")
                                .concat(String.valueOf
                                        (
                                                Math.round((Double.valueOf(directionCostList.get(i).getDuration() * 100).doubleValue() / Double.parseDouble(totalDuration.toString())))
                                        ))
                                .concat("%")
                        );
                        // A null duration type, or type 1 or 3, charts the duration formatted as
                        // type 1 and parsed as a Long. Type 2 charts it parsed as a Double; any
                        // other type adds no value.
                        if (Objects.isNull(request.getDurationType()) || request.getDurationType() == 1 || request.getDurationType() == 3)
                            chartArray.add(Long.parseLong(DateTimeUtility.setDurationOfReports(directionCostList.get(i).getDuration(), Integer.valueOf(1), request.getDigitsAfterFloatPoint())));
                        else if (request.getDurationType() == 2)
                            chartArray.add(Double.valueOf(Double.parseDouble(DateTimeUtility.setDurationOfReports(directionCostList.get(i).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()))));
                        break;
                    case "cost":
                        if (direction == OUTGOING) {
                            // The cost share is taken from the unrounded cost and total, while the
                            // chart value next to it uses the formatted cost.
                            chartArray.add(directionStr
                                    .concat(" - ")
                                    .concat(String.valueOf
                                            (
                                                    Math.round((Double.valueOf(directionCostList.get(i).getCost() * 100).doubleValue() / Double.parseDouble(totalCost.toString())))
                                            ))
                                    .concat("%")
                            );
                            // The cost is formatted to the requested digits, cleared of commas and
                            // parsed back, so the chart receives a number rounded the same way as
                            // the table cell.
                            chartArray.add(Double.valueOf(Formatter.formatFloatingPoint(directionCostList.get(i).getCost().toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()));
                        }
                        break;
                    default:
                        throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                }
                chartList.add(chartArray);

                // Each table row ends with a map that carries the raw direction type under
                // call_direction, wrapped in a one-element list.
                Map<String, List<Object>> callDirection = new HashMap<>();
                List<Object> costCallDirectionArray = new ArrayList<>();
                costCallDirectionArray.add(directionCostList.get(i).getDirectionType());
                callDirection.put("call_direction", costCallDirectionArray);

                tableArray.add(callDirection);

                tableList.add(tableArray);
            } else {
                // The call count is added to the remainder only when unit type is not 1, matching
                // how the totals were summed.
                otherCount += directionCostList.get(i).getCount();
                if (unitType != 1)
                    otherCallCount += directionCostList.get(i).getCallCount();

                otherDuration += directionCostList.get(i).getDuration();
                otherCost += directionCostList.get(i).getCost();
            }
        }

        // add the "other" entry to the chart list
        switch (sortCol) {
            // The other entry is appended whenever its guard holds, even with five or fewer rows,
            // in which case its value is zero.
            case "callcount":
                if (unitType != 1)
                    chartList.add(reportUtility.createOtherCostListForChartList(user, otherCallCount, totalCallCount));
                break;
            case "callleg":
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherCount, totalCount));
                break;
            case "duration":
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherDuration, totalDuration));
                break;
            case "cost":
                if (direction == OUTGOING)
                    chartList.add(reportUtility.createOtherCostListForChartList(user, Double.valueOf(Formatter.formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()), Double.valueOf(Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim())));
                break;
            default:
                throw new BadRequestException(bundle.getString("Sort_Col_Error"));
        }

        // unit type is not 1: tables include call counts
        if (unitType != 1) {
            if (direction == OUTGOING) {

                // Outgoing with call counts: the totals and other rows carry a call count, a
                // call-leg count, a formatted duration and a comma-free cost string.
                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalCount, DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount, otherCallCount, DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Call_Direction", request);

                // The other table is attached only when there are more than five rows; otherwise
                // the response carries null for it.
                return CostReportResponse
                        .builder()
                        .chartData(chartList)
                        .tableData(tableList)
                        .pageTitle(bundle.getString("Distribution_by_direction").concat(" - ").concat(bundle.getString("Outgoing")))
                        .tableHeaders(tableHeaders)
                        .otherTable(directionCostList.size() > 5 ? tableOther : null)
                        .tableTotal(tableTotal)
                        .build();
            } else {

                // Incoming with call counts: the same as the outgoing case but without a cost
                // argument, so no cost column appears.
                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalCount, DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount, otherCallCount, DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Call_Direction", request);

                return CostReportResponse
                        .builder()
                        .chartData(chartList)
                        .tableData(tableList)
                        .pageTitle(bundle.getString("Distribution_by_direction").concat(" - ").concat(bundle.getString("Incoming")))
                        .tableHeaders(tableHeaders)
                        .otherTable(directionCostList.size() > 5 ? tableOther : null)
                        .tableTotal(tableTotal)
                        .build();
            }
        } else {
            // unit type is 1: tables without call counts
            if (direction == OUTGOING) {

                // Outgoing without call counts: the totals and other rows carry only the call-leg
                // count, duration and cost.
                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCount, DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount, DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Call_Direction", request);

                return CostReportResponse
                        .builder()
                        .chartData(chartList)
                        .tableData(tableList)
                        .pageTitle(bundle.getString("Distribution_by_direction").concat(" - ").concat(bundle.getString("Outgoing")))
                        .tableHeaders(tableHeaders)
                        .otherTable(directionCostList.size() > 5 ? tableOther : null)
                        .tableTotal(tableTotal)
                        .build();
            } else {

                // Incoming without call counts: the totals and other rows carry only the call-leg
                // count and the formatted duration.
                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCount, DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount, DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Call_Direction", request);

                return CostReportResponse
                        .builder()
                        .chartData(chartList)
                        .tableData(tableList)
                        .pageTitle(bundle.getString("Distribution_by_direction").concat(" - ").concat(bundle.getString("Incoming")))
                        .tableHeaders(tableHeaders)
                        .otherTable(directionCostList.size() > 5 ? tableOther : null)
                        .tableTotal(tableTotal)
                        .build();
            }
        }
    }


    /**
     * Spring uses this single constructor to inject the repository, the report helpers and the
     * direction-label resolver.
     */
    public DirectionReportService(final IDirectionReportRepository directionReportRepository, final ReportUtility reportUtility, final CallDirectionType callDirectionType) {
        this.directionReportRepository = directionReportRepository;
        this.reportUtility = reportUtility;
        this.callDirectionType = callDirectionType;
    }

}
