/*
 * Builds a call-type distribution report for one request. It fetches per-call-type rows from the
 * repository, totals them, and turns the first five rows into table and chart rows; all later rows
 * are folded into an "Other" row and chart slice. The request's sort column picks the chart
 * measure (duration, cost, call legs or call count), and any other value is rejected. The unit
 * type decides whether call-count columns appear, and the direction decides whether cost columns
 * appear and whether the title says Outgoing or Incoming. ReportUtility builds the Other, Total
 * and header rows, and the user's locale selects the message bundle for all labels.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CallTypeCost;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICallTypeReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICallTypeReportNuxtService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.CallType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/**
 * Call type distribution report service
 */
@Service
public class CallTypeReportNuxtService implements ICallTypeReportNuxtService {
    /**
     * The callTypeReportRepository
     */
    private ICallTypeReportNuxtRepository callTypeReportRepository;

    /**
     * The reportUtility
     */
    private ReportUtility reportUtility;

    /**
     * The callType helper
     */
    private CallType callType;

    /**
     * The all static final integer
     */
    public static final int ALL = 0;

    /**
     * Direction code for outgoing calls; only this direction gets cost columns, cost chart slices
     * and the Outgoing title.
     */
    private static final int OUTGOING = 1;

    /**
     * Direction code for incoming calls; the branches below test only for OUTGOING, so any other
     * direction value, this one included, takes the incoming path and title.
     */
    private static final int INCOMING = 2;

    /**
     * The getCallTypeData method
     * @param callListReportRequest the callListReportRequest
     * @param findUser the user
     * @return the CostReportResponse
     * @throws BadRequestException
     */
    @Override
    public CostReportResponse getCallTypeData(
            CallListReportNuxtRequest callListReportRequest, User findUser
    ) throws BadRequestException {
        // The user's locale string picks the "messages" bundle, which supplies the call type
        // names, page titles and the sort-column error text.
        ResourceBundle rb = ResourceBundle.getBundle(
                "messages", new Locale(findUser.getLocale()));
        // The repository's row order matters here: the first five rows become their own table and
        // chart rows, and every later row is merged into Other.
        List<CallTypeCost> callTypeCosts =
                callTypeReportRepository.getCallTypeCosts(callListReportRequest);
        // direction is unboxed in the comparisons below, so it must be non-null. A null or ALL unit
        // type counts as 1, as in the repository, which returns no call count for it.
        Integer unitType = (callListReportRequest.getUnitType() != null && callListReportRequest.getUnitType() != ALL) ? callListReportRequest.getUnitType() : 1;
        Integer direction = callListReportRequest.getDirection();
        // Totals span every row, including those later folded into Other, so percentages and the
        // Total row cover the whole result.
        Long totalDuration = 0L;
        double totalCost = 0;
        Long totalCount = 0L;
        Long totalCallCount = 0L;
        for (int i = 0; i < callTypeCosts.size(); i++) {
            totalDuration = totalDuration + callTypeCosts.get(i).getDuration();
            totalCount = totalCount + callTypeCosts.get(i).getCount();
            // unit type 1 has no call count column
            if (unitType != 1) {
                // Call count is summed only when the unit type provides it, so totalCallCount
                // stays 0 for unit type 1.
                totalCallCount = totalCallCount + callTypeCosts.get(i).getCallCount();
            }
            // Cost is summed for every direction, though only outgoing reports display it.
            totalCost += callTypeCosts.get(i).getCost();
        }
        // Each element of table and chart is itself a list, one per table row or chart slice.
        List<Object> table = new ArrayList<>();
        List<Object> chart = new ArrayList<>();
        // Accumulators for rows past the fifth; they feed the Other chart slice and the Other
        // table row.
        Long callTypeOtherCount = 0L;
        Long callTypeOtherDuration = 0L;
        Long callTypeOtherCallCount = 0L;
        double callTypeOtherCost = 0;
        // A missing sort column becomes an empty string, which falls to the default branch of the
        // switches and raises BadRequestException.
        String sort = callListReportRequest.getSortCol() != null ? callListReportRequest.getSortCol() : "";

        // Example with seven rows: indices 0 to 4 are listed individually, indices 5 and 6 are
        // added into the Other accumulators, and otherTable is later set because 7 > 5.
        for (int i = 0; i < callTypeCosts.size(); i++) {
            // the first five call types are listed, the rest are summed up as "Other"
            if (i < 5) {
                List<Object> tableSet = new ArrayList<>();
                List<Object> chartSet = new ArrayList<>();
                // The translated call type name is used both as the table row's first cell and as
                // the chart label prefix.
                String str = callType.getCallTypeString(callTypeCosts.get(i).getCallType(), rb);
                tableSet.add(str);
                // Table cells go in this order: name, call count (unit types other than 1), call
                // legs, formatted duration, cost (outgoing only), and finally the directory map.
                if (unitType != 1) {
                    tableSet.add(callTypeCosts.get(i).getCallCount());
                }
                tableSet.add(callTypeCosts.get(i).getCount());
                tableSet.add(DateTimeUtility.setDurationOfReports(
                    callTypeCosts.get(i).getDuration(),
                    callListReportRequest.getDurationType(),
                    callListReportRequest.getDigitsAfterFloatPoint()
                ));
                // Cost is formatted to the requested number of decimals, stripped of commas and
                // trimmed, and then added as a string.
                if (callListReportRequest.getDirection() == OUTGOING) {
                    tableSet.add(Formatter
                            .formatFloatingPoint(
                                    callTypeCosts.get(i).getCost().toString(),
                                    callListReportRequest.getDigitsAfterFloatPoint()
                            ).replaceAll(",", "")
                            .trim());
                }
                // The sort column chooses the chart measure; each case builds a label "name - N%",
                // where N is this row's share of the overall total, rounded to a whole number.
                switch (sort) {
                    // Example: a row with duration 300 out of a total duration of 1200 gives
                    // round(300*100/1200.0) = 25, so the label reads "name - 25%".
                    case "duration":
                        chartSet.add(str.concat(" - ")
                        .concat(String.valueOf(Math.round(
                            (double) (callTypeCosts.get(i).getDuration() * 100L) / Double.parseDouble(totalDuration.toString())
                        ))).concat("%"));
                        // A null duration type, or type 1 or 3, plots the value converted with
                        // type 1 and parsed as a whole number; type 2 is parsed as a decimal with
                        // the requested digits; any other type adds only the label.
                        if (Objects.isNull(callListReportRequest.getDurationType())
                            || callListReportRequest.getDurationType() == 1
                            || callListReportRequest.getDurationType() == 3
                        ) {
                            chartSet.add(Long.parseLong(DateTimeUtility.setDurationOfReports(
                                                callTypeCosts.get(i).getDuration(),
                                                1,
                                                callListReportRequest.getDigitsAfterFloatPoint()
                                        )
                                ));
                        } else if (callListReportRequest.getDurationType() == 2) {
                            chartSet.add(Double.parseDouble(DateTimeUtility.setDurationOfReports(
                                                callTypeCosts.get(i).getDuration(),
                                                callListReportRequest.getDurationType(),
                                                callListReportRequest.getDigitsAfterFloatPoint()
                                        )
                                ));
                        }
                        break;
                    case "cost":
                        // Cost slices exist only for outgoing reports; for other directions this
                        // row's chart entry is left empty.
                        if (direction == OUTGOING) {
                            chartSet.add(str.concat(" - ")
                            .concat(String.valueOf(Math.round(
                                (callTypeCosts.get(i).getCost() * 100.0) / Double.parseDouble(totalCost + "")
                            ))).concat("%"));
                            // Commas are removed so that Double.parseDouble can read the formatted
                            // cost.
                            chartSet.add(Double.parseDouble(Formatter
                                                .formatFloatingPoint(
                                                        callTypeCosts.get(i).getCost().toString(),
                                                        callListReportRequest.getDigitsAfterFloatPoint()
                                                )
                                                .replaceAll(",", "").trim())
                            );
                        }
                        break;
                    case "callleg":
                        // For callleg, the plotted value is the row's count, and its share is
                        // taken against totalCount.
                        chartSet.add(str.concat(" - ")
                                .concat(String.valueOf(
                                    Math.round(
                                        (double) (callTypeCosts.get(i).getCount() * 100L) / Double.parseDouble(totalCount.toString())
                                    ))).concat("%"));
                        chartSet.add(callTypeCosts.get(i).getCount());
                        break;
                    case "callcount":
                        // The call count chart needs a unit type other than 1; with unit type 1,
                        // the row's chart entry stays empty.
                        if (unitType != 1) {
                            chartSet.add(str.concat(" - ")
                                    .concat(String.valueOf(
                                        Math.round(
                                            (double) (callTypeCosts.get(i).getCallCount() * 100L) / Double.parseDouble(totalCallCount.toString())
                                        ))).concat("%"));
                            chartSet.add(callTypeCosts.get(i).getCallCount());
                        }
                        break;
                    // This branch is reached only when at least one row exists; the second switch
                    // below also rejects an unknown sort column for an empty result.
                    default:
                        throw new BadRequestException(rb.getString("Sort_Col_Error"));
                }
                // The chart entry is added even when a case left it empty, so chart entries stay
                // one to one with the first five table rows.
                chart.add(chartSet);
                // The trailing map holds the raw call type value under the key "directory", next
                // to the translated name in the row's first cell.
                Map<String, List<Object>> map = new HashMap<>();
                List<Object> set = new ArrayList<>();
                set.add(0, callTypeCosts.get(i).getCallType());
                map.put("directory", set);
                tableSet.add(map);
                table.add(tableSet);
            } else {
                // Rows past the fifth are summed the same way as the totals, including the unit
                // type rule for call count.
                callTypeOtherCount = callTypeOtherCount + callTypeCosts.get(i).getCount();
                if (unitType != 1) {
                    callTypeOtherCallCount = callTypeOtherCallCount + callTypeCosts.get(i).getCallCount();
                }
                callTypeOtherDuration = callTypeOtherDuration + callTypeCosts.get(i).getDuration();
                callTypeOtherCost += callTypeCosts.get(i).getCost();
            }
        }

        // Appends one Other slice for the chosen measure, built by ReportUtility from the Other
        // sum and the total; it is added even with five rows or fewer, where the Other sum is 0.
        switch (sort) {
            case "duration":
                // "Other" portion inserted to chart list
                chart.add(reportUtility.createOtherCostListForChartList(
                        findUser,
                        callTypeOtherDuration,
                        totalDuration));
                break;
            case "cost":
                // For cost, both the Other sum and the total are rounded to the requested digits
                // and parsed back to numbers before they are passed on.
                if (direction == OUTGOING) {
                    // "Other" portion inserted to chart list
                    chart.add(reportUtility.createOtherCostListForChartList(
                        findUser,
                        Double.parseDouble(Formatter
                            .formatFloatingPoint(
                                    callTypeOtherCost + "",
                                    callListReportRequest.getDigitsAfterFloatPoint()
                            )
                            .replaceAll(",", "").trim()),
                        Double.parseDouble(Formatter
                            .formatFloatingPoint(
                                    totalCost + "",
                                    callListReportRequest.getDigitsAfterFloatPoint()
                            )
                            .replaceAll(",", "".trim()))));
                }
                break;
            case "callleg":
                // "Other" portion inserted to chart list
                chart.add(reportUtility.createOtherCostListForChartList(
                        findUser,
                        callTypeOtherCount,
                        totalCount));
                break;
            case "callcount":
                if (unitType != 1) {
                    // "Other" portion inserted to chart list
                    chart.add(reportUtility.createOtherCostListForChartList(
                            findUser,
                            callTypeOtherCallCount,
                            totalCallCount));
                }
                break;
            // Runs even when the repository returned no rows, so a missing or unknown sort column
            // fails whether or not there is data.
            default:
                throw new BadRequestException(rb.getString("Sort_Col_Error"));
        }
        // Four return paths follow, one per combination of "unit type 1 or not" and "outgoing or
        // not"; they differ only in whether call count and cost are passed to the Total and Other
        // rows, and in the title.
        if (unitType != 1) {
            // Outgoing with call count: the Total and Other rows both receive call count, call
            // legs, duration and cost.
            if (direction == OUTGOING) {
                /**
                 * Creating "Total" list element in table object
                 */
                List<Object> tableRowTotal = reportUtility.fillTotalTable(
                        findUser,
                        totalCallCount,
                        totalCount,
                        DateTimeUtility.setDurationOfReports(
                        totalDuration,
                        callListReportRequest.getDurationType(),
                        callListReportRequest.getDigitsAfterFloatPoint()),
                        Formatter
                            .formatFloatingPoint(totalCost + "", callListReportRequest.getDigitsAfterFloatPoint())
                            .replaceAll(",", "".trim()));
                /**
                 * Creating "Other" list element in table object
                 */
                List<Object> tableRowOther = reportUtility.fillOtherTable(
                        findUser,
                        callTypeOtherCount,
                        callTypeOtherCallCount,
                        DateTimeUtility.setDurationOfReports(
                        callTypeOtherDuration,
                        callListReportRequest.getDurationType(),
                        callListReportRequest.getDigitsAfterFloatPoint()),
                        Formatter
                            .formatFloatingPoint(
                                callTypeOtherCost + "",
                                callListReportRequest.getDigitsAfterFloatPoint()
                            )
                            .replaceAll(",", "")
                            .trim());
                // Headers come from ReportUtility for the "Call_Type" key and the same request
                // used to build the columns.
                List<String> tableHeaders = reportUtility.fillHeadersTable(findUser, "Call_Type", callListReportRequest);
                // otherTable is null unless more than five rows came back, matching the i < 5
                // cut-off; tableTotal is set on every path.
                return CostReportResponse.builder()
                    .chartData(chart)
                    .tableData(table)
                    .pageTitle(rb.getString("Distribution_by_call_type").concat(" - ").concat(rb.getString("Outgoing")))
                    .tableHeaders(tableHeaders)
                    .otherTable(callTypeCosts.size() > 5 ? tableRowOther : null)
                    .tableTotal(tableRowTotal)
                    .build();
            }
            /**
             * Creating "Total" list element in table object
             */
            List<Object> tableRowTotal = reportUtility.fillTotalTable(
                    findUser,
                    totalCallCount,
                    totalCount,
                    DateTimeUtility.setDurationOfReports(
                        totalDuration, callListReportRequest.getDurationType(),
                        callListReportRequest.getDigitsAfterFloatPoint()
                    )
            );
            /**
             * Creating "Other" list element in table object
             */
            List<Object> tableRowOther = reportUtility.fillOtherTable(
                findUser,
                callTypeOtherCount,
                callTypeOtherCallCount,
                DateTimeUtility.setDurationOfReports(
                        callTypeOtherDuration,
                        callListReportRequest.getDurationType(),
                        callListReportRequest.getDigitsAfterFloatPoint()
                )
            );
            List<String> tableHeaders = reportUtility.fillHeadersTable(findUser, "Call_Type", callListReportRequest);
            // Not outgoing with call count: no cost is passed to the Total and Other rows, and the
            // title uses the Incoming text.
            return CostReportResponse.builder()
                .chartData(chart)
                .tableData(table)
                .pageTitle(rb.getString("Distribution_by_call_type").concat(" - ").concat(rb.getString("Incoming")))
                .tableHeaders(tableHeaders)
                .otherTable(callTypeCosts.size() > 5 ? tableRowOther : null)
                .tableTotal(tableRowTotal).build();
        }
        // From here on the unit type is 1, so the Total and Other rows are built without call
        // count.
        if (direction == OUTGOING){
            /**
             * Creating "Total" list element in table object
             */
            List<Object> tableRowTotal = reportUtility.fillTotalTable(
                    findUser,
                    totalCount,
                    DateTimeUtility.setDurationOfReports(
                        totalDuration,
                        callListReportRequest.getDurationType(),
                        callListReportRequest.getDigitsAfterFloatPoint()),
                    Formatter
                        .formatFloatingPoint(
                            totalCost + "",
                            callListReportRequest.getDigitsAfterFloatPoint()
                        )
                        .replaceAll(",", "".trim())
            );
            /**
             * Creating "Other" list element in table object
             */
            List<Object> tableRowOther = reportUtility.fillOtherTable(
                    findUser,
                    callTypeOtherCount,
                    DateTimeUtility.setDurationOfReports(
                        callTypeOtherDuration,
                        callListReportRequest.getDurationType(),
                        callListReportRequest.getDigitsAfterFloatPoint()),
                    Formatter.formatFloatingPoint(
                            callTypeOtherCost + "",
                            callListReportRequest.getDigitsAfterFloatPoint()
                        )
                        .replaceAll(",", "")
                        .trim()
            );
            List<String> tableHeaders = reportUtility.fillHeadersTable(findUser, "Call_Type", callListReportRequest);
            return CostReportResponse.builder()
                .chartData(chart)
                .tableData(table)
                .pageTitle(rb.getString("Distribution_by_call_type").concat(" - ").concat(rb.getString("Outgoing")))
                .tableHeaders(tableHeaders)
                .otherTable(callTypeCosts.size() > 5 ? tableRowOther : null)
                .tableTotal(tableRowTotal)
                .build();
        }
        /**
         * Creating "Total" list element in table object
         */
        List<Object> tableRowTotal = reportUtility.fillTotalTable(
                findUser,
                totalCount,
                DateTimeUtility.setDurationOfReports(
                    totalDuration, callListReportRequest.getDurationType(),
                    callListReportRequest.getDigitsAfterFloatPoint()
                )
        );
        /**
         * Creating "Other" list element in table object
         */
        List<Object> tableRowOther = reportUtility.fillOtherTable(
                    findUser,
                    callTypeOtherCount,
                    DateTimeUtility.setDurationOfReports(
                        callTypeOtherDuration,
                        callListReportRequest.getDurationType(),
                        callListReportRequest.getDigitsAfterFloatPoint()
                    )
        );
        List<String> tableHeaders = reportUtility.fillHeadersTable(findUser, "Call_Type", callListReportRequest);
        // Unit type 1 and not outgoing: the Total and Other rows carry only call legs and
        // duration, under the Incoming title.
        return CostReportResponse.builder()
            .chartData(chart)
            .tableData(table)
            .pageTitle(rb.getString("Distribution_by_call_type").concat(" - ").concat(rb.getString("Incoming")))
            .tableHeaders(tableHeaders)
            .otherTable(callTypeCosts.size() > 5 ? tableRowOther : null)
            .tableTotal(tableRowTotal)
            .build();
    }

    /**
     * Constructor method
     *
     * @param callTypeReportRepository
     * @param reportUtility
     * @param callType
     */
    public CallTypeReportNuxtService(
            final ICallTypeReportNuxtRepository callTypeReportRepository,
            final ReportUtility reportUtility,
            final CallType callType
    ) {
        // The three collaborators are assigned only in this constructor; the report method reads
        // them but never reassigns them.
        this.callTypeReportRepository = callTypeReportRepository;
        this.reportUtility = reportUtility;
        this.callType = callType;
    }
}
