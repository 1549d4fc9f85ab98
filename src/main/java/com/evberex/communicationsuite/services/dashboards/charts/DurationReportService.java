/*
 * Builds the call-duration distribution report. It loads DurationCost rows for the request, groups
 * them into table and chart rows, and wraps those with localized headers, a title and a totals row
 * in a CostReportResponse. When the requested call statuses include ALL, only the first row is
 * read and split into four status rows. Otherwise the labels from ReportUtility.prepareLabelArray
 * each become one bucket, summed over every row by minute range or answer code. Cost columns
 * appear only for the outgoing direction, and the sort column decides which measure the chart
 * shows.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.charts.cost.DurationCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IDurationReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDurationReportService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators arrive through the constructor.
 */
@Service
public class DurationReportService implements IDurationReportService {

    /**
     * Source of the DurationCost rows that every table, chart and total is computed from.
     */
    private IDurationReportRepository durationReportRepository;
    /**
     * Shared helper that builds the header row, the bucket labels and the totals row.
     */
    private ReportUtility reportUtility;

    /**
     * Call-status value that switches the report to the per-status breakdown when it is present in
     * the request. It is also written into the Missed drill-down so that following that link asks
     * for the breakdown.
     */
    public static final int ALL = 0;
    /**
     * Direction value that adds cost columns, cost charts, a cost total and the "Outgoing" title.
     */
    private static final int OUTGOING = 1;
    /**
     * Direction value that selects the two-value totals row without cost.
     */
    private static final int INCOMING = 2;

    public DurationReportService(final IDurationReportRepository durationReportRepository,
                                 final ReportUtility reportUtility) {
        this.durationReportRepository = durationReportRepository;
        this.reportUtility = reportUtility;
    }

    /**
     * Returns chart rows, table rows, headers, totals and a localized title. A BadRequestException
     * is thrown only on the label path, when the sort column is not callleg, callcount, duration
     * or cost and at least one label exists.
     */
    @Override
    public CostReportResponse getCallDurationData(final CallListReportRequest request,
                                                  final User user) throws BadRequestException {
        // Every label and title is looked up in this bundle for the user's locale, so a missing
        // key throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<DurationCost> durationCostList = durationReportRepository.getDurationCosts(request);
        // durations, counts and costs hold the current bucket only: each label branch resets them
        // before summing, and the chart code reads them afterwards.
        Long durations = 0L;
        Long counts = 0L;
        Double costs = 0.0;
        Integer direction = request.getDirection();
        List<Object> tableList = new ArrayList<>();
        List<Object> chartList = new ArrayList<>();
        List<Object> tableTotal = new ArrayList<>();
        List<String> tableHeaders = new ArrayList<>();
        // Headers are built before the empty check so that the empty response still carries them.
        tableHeaders = reportUtility.fillHeadersTable(user, "Call_Duration", request);

        // With no rows, the response has empty chart and table lists and a zero totals row. Its
        // title has no direction suffix.
        if (durationCostList.size() == 0) {
            tableTotal = reportUtility.fillTotalTable(user, 0L, 0L, "0", "0.00");
            return new CostReportResponse(chartList, tableList,
                    bundle.getString("Distribution_by_duration"), tableHeaders, tableTotal);
        }

        Long totalDuration = 0L;
        Double totalCost = 0.0;
        Long totalCount = 0L;

        // A null status list takes the label path.
        if (request.getCallStatus() != null && request.getCallStatus().contains(ALL)) {
            // the first row carries the aggregated values for unanswered calls
            DurationCost entity = durationCostList.get(0);
            // Totals here come only from the four status fields of the first row; any further rows
            // are ignored.
            totalCount = entity.getBusyCount() + entity.getFaultCount() + entity.getFreudCount() + entity.getMissedCount();
            totalDuration = entity.getBusyDuration() + entity.getFaultDuration() + entity.getFreudDuration() + entity.getMissedDuration();
            totalCost = entity.getBusyCost() + entity.getFaultCost() + entity.getFreudCost() + entity.getMissedCost();

            List<Object> missed = new ArrayList<>();
            List<Object> busy = new ArrayList<>();
            List<Object> systemError = new ArrayList<>();
            List<Object> freud = new ArrayList<>();
            missed.add(bundle.getString("Missed"));
            missed.add(durationCostList.get(0).getMissedCount());
            // Each status row holds a label, a count, a formatted duration and a cost with commas
            // stripped. For example, "1,234.50" becomes "1234.50". On this path cost is added for
            // every direction.
            missed.add(DateTimeUtility.setDurationOfReports(durationCostList.get(0).getMissedDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            missed.add(Formatter.formatFloatingPoint(durationCostList.get(0).getMissedCost().toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            chartList.add(missed);

            busy.add(bundle.getString("Busy"));
            busy.add(durationCostList.get(0).getBusyCount());
            busy.add(DateTimeUtility.setDurationOfReports(durationCostList.get(0).getBusyDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            busy.add(Formatter.formatFloatingPoint(durationCostList.get(0).getBusyCost().toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            chartList.add(busy);

            systemError.add(bundle.getString("System_error"));
            systemError.add(durationCostList.get(0).getFaultCount());
            systemError.add(DateTimeUtility.setDurationOfReports(durationCostList.get(0).getFaultDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            systemError.add(Formatter.formatFloatingPoint(durationCostList.get(0).getFaultCost()
                    .toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            chartList.add(systemError);

            freud.add(bundle.getString("Freud_call"));
            freud.add(durationCostList.get(0).getFreudCount());
            freud.add(DateTimeUtility.setDurationOfReports(durationCostList.get(0).getFreudDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            freud.add(Formatter.formatFloatingPoint(durationCostList.get(0).getFreudCost()
                    .toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            chartList.add(freud);
            // Both names now point to the same list, so the table and the chart show identical
            // rows.
            tableList = chartList;
        } else {

            // Grand totals cover every row, whatever its minute or answer code, and serve as the
            // percentage denominators below.
            for (int i = 0; i < durationCostList.size(); i++) {
                totalCount += durationCostList.get(i).getCount();
                totalDuration += durationCostList.get(i).getDuration();
                totalCost += durationCostList.get(i).getCost();
            }
            // Labels are matched against the localized Missed text, so they must come from the
            // same bundle.
            List<String> labels = reportUtility.prepareLabelArray(request, durationCostList, bundle);

            // A null sort column becomes empty, which falls to the default case and throws on the
            // first label.
            String sortCol = request.getSortCol() != null ? request.getSortCol() : "";

            for (int i = 0; i < labels.size(); i++) {
                List<Object> tableArray = new ArrayList<>();
                List<Object> chartArray = new ArrayList<>();

                tableArray.add(labels.get(i));
                if (labels.get(i).equals(bundle.getString("Missed"))) {
                    durations = 0L;
                    counts = 0L;
                    costs = 0.0;
                    for (int k = 0; k < durationCostList.size(); k++) {
                        // The Missed bucket sums rows with an answer code of 20 or more, at any
                        // minute.
                        if (durationCostList.get(k).getAnswerCode() >= 20) {

                            counts += durationCostList.get(k).getCount();
                            durations += durationCostList.get(k).getDuration();
                            costs += durationCostList.get(k).getCost();

                        }
                    }
                    tableArray.add(counts);
                    tableArray.add(DateTimeUtility.setDurationOfReports(durations, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                    // Only outgoing reports get a cost cell, so other directions have one column
                    // fewer per row.
                    if (direction == OUTGOING) {
                        tableArray.add(Formatter.formatFloatingPoint(costs.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                    }
                    Map<String, Object> drillDownObject = new HashMap<>();
                    ArrayList<Integer> callStatus = new ArrayList<>();
                    // The drill-down carries call_status [ALL] rather than a duration range.
                    callStatus.add(ALL);
                    drillDownObject.put("call_status", callStatus);
                    tableArray.add(drillDownObject);

                } else if (!labels.get(i).contains("+")) {
                    // label is a minute range "from-to"
                    String[] tokens = labels.get(i).split("-");
                    durations = 0L;
                    counts = 0L;
                    costs = 0.0;
                    for (int k = 0; k < durationCostList.size(); k++) {
                        // A row joins the range bucket when its minute is at least "from", below
                        // "to", and its answer code is exactly 10. The label "2-5" takes minutes
                        // 2, 3 and 4.
                        if (
                                durationCostList.get(k).getMinute() >= Integer
                                        .parseInt(tokens[0]) && durationCostList.get(k)
                                        .getMinute() < Integer
                                        .parseInt(tokens[1]) && (durationCostList.get(k)
                                        .getAnswerCode() == 10)
                        ) {
                            counts += durationCostList.get(k).getCount();
                            durations += durationCostList.get(k).getDuration();
                            costs += durationCostList.get(k).getCost();
                        }
                    }
                    tableArray.add(counts);
                    tableArray.add(DateTimeUtility.setDurationOfReports(durations, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                    if (direction == OUTGOING) {
                        tableArray.add(Formatter.formatFloatingPoint(costs.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                    }
                    Map<String, Object> drillDownObject = new HashMap<>();
                    // The drill-down range is in seconds, with an inclusive end: "2-5" becomes
                    // "120-299".
                    drillDownObject.put("call_duration",
                            Integer.parseInt(tokens[0]) * 60 + "-" + (Integer.parseInt(tokens[1]) * 60 - 1));
                    tableArray.add(drillDownObject);
                } else {
                    // label is an open range "N+"
                    Integer maxTime = Integer.parseInt(labels.get(i).replace("+", ""));
                    durations = 0L;
                    counts = 0L;
                    costs = 0.0;
                    for (int j = 0; j < durationCostList.size(); j++) {
                        if (durationCostList.get(j).getMinute() >= maxTime && durationCostList.get(j).getAnswerCode() < 20) {
                            counts += durationCostList.get(j).getCount();
                            durations += durationCostList.get(j).getDuration();
                            costs += durationCostList.get(j).getCost();
                        }
                    }
                    tableArray.add(counts);
                    tableArray.add(DateTimeUtility.setDurationOfReports(durations, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                    if (direction == OUTGOING) {
                        tableArray.add(Formatter.formatFloatingPoint(costs.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                    }
                    Map<String, Object> drillDownObject = new HashMap<>();
                    // The drill-down here is the single number maxTime*60-1, for example 599 for
                    // "10+", not a range.
                    drillDownObject.put("call_duration", (maxTime * 60 - 1));
                    tableArray.add(drillDownObject);
                }
                // The table row is stored before the switch, so it is kept even when the sort
                // column then throws.
                tableList.add(tableArray);

                // The chart entry holds "label - percent%" and a numeric value for the chosen
                // measure, taken from the bucket just summed.
                switch (sortCol) {
                    case "callleg":
                    case "callcount":
                        // Example: counts 30 of totalCount 120 gives "2-5 - 25%" with the value
                        // 30.
                        chartArray.add(labels.get(i).concat(" - ").concat(String.valueOf(Math.round((counts * 100) / Double.parseDouble(totalCount.toString()))))
                                .concat("%"));
                        chartArray.add(counts);
                        break;
                    case "duration":
                        chartArray.add(labels.get(i).concat(" - ").concat(String.valueOf(Math.round((durations * 100d / Double.parseDouble(totalDuration.toString()))))).concat("%"));
                        // For a null duration type or types 1 and 3, the duration is formatted
                        // with type 1 and parsed as a Long. Type 2 is parsed as a Double. Any
                        // other type adds only the label.
                        if (!Objects.isNull(request.getDurationType()) && (request.getDurationType() != 1 && request.getDurationType() != 3)) {
                            if (request.getDurationType() == 2) {
                                chartArray.add(Double.parseDouble(DateTimeUtility.setDurationOfReports(durations, request.getDurationType(), request.getDigitsAfterFloatPoint())));
                            }
                        } else {
                            chartArray.add(Long.parseLong(DateTimeUtility.setDurationOfReports(durations, 1, request.getDigitsAfterFloatPoint())));
                        }
                        break;
                    case "cost":
                        // For other directions the cost case leaves chartArray empty, yet it is
                        // still appended to the chart list.
                        if (direction == OUTGOING) {
                            chartArray.add(labels.get(i).concat(" - ").concat(String.valueOf(Math.round((costs * 100.0 / Double.parseDouble(totalCost.toString())))))
                                    .concat("%"));
                            chartArray.add(Double.parseDouble(Formatter
                                    .formatFloatingPoint(costs
                                            .toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()));
                        }
                        break;
                    default:
                        // The whole request fails with the localized sort-column error.
                        throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                }
                chartList.add(chartArray);
            }
        }
        // Outgoing totals add a formatted cost. A direction that is neither value leaves
        // tableTotal as the empty list.
        if (direction == INCOMING) {
            tableTotal = reportUtility.fillTotalTable(user, totalCount, DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
        } else if (direction == OUTGOING) {
            tableTotal = reportUtility.fillTotalTable(user, totalCount,
                    DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
        }

        // The suffix is "Outgoing" for OUTGOING and "Incoming" for any other direction value.
        return new CostReportResponse(chartList, tableList, bundle.getString("Distribution_by_duration")
                .concat(" - ")
                .concat(bundle.getString(request.getDirection() == OUTGOING
                        ? "Outgoing" : "Incoming")), tableHeaders, tableTotal);
    }
}
