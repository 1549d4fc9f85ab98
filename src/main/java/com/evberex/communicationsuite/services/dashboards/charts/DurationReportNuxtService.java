/*
 * Builds a call-duration distribution report for one user. It loads DurationCost rows from the
 * repository for the request and then takes one of two paths. If the call-status list contains 0,
 * it splits the first row into four unanswered-call categories. Otherwise it groups the rows into
 * labelled minute buckets supplied by ReportUtility. Both paths produce table rows, chart entries
 * and a totals row, and these are returned with localized headers and a title in a
 * CostReportResponse. Cost values appear only for outgoing calls, and the shape of each chart
 * entry depends on the request's sort column.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.charts.cost.DurationCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IDurationReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDurationReportNuxtService;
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

@Service
public class DurationReportNuxtService implements IDurationReportNuxtService {
    /**
     * Assigned only in the constructor; it supplies the raw per-minute and per-answer-code rows
     * this service aggregates.
     */
    private IDurationReportNuxtRepository durationReportRepository;
    /**
     * Builds the headers, the totals row and the bucket labels, so the layout of the table depends
     * on it.
     */
    private ReportUtility reportUtility;

    /**
     * Code for all status
     *
     */
    public static final int ALL = 0;
    /**
     * Direction codes compared against request.getDirection(). The direction is unboxed in these
     * comparisons, so it must be non-null whenever the repository returns rows. A value other than
     * 1 or 2 gets no cost column and no totals row.
     */
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Get Duration Report Data
     */
    @Override
    public CostReportResponse getCallDurationData(CallListReportNuxtRequest request, User user) throws BadRequestException {

        // Every label, the title and the sort error text come from this bundle.
        // ResourceBundle.getString throws MissingResourceException for an absent key.
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(user.getLocale()));

        // An empty result is handled separately below. Otherwise the first row or all rows are
        // read, depending on the call-status branch.
        List<DurationCost> durationCostList = durationReportRepository.getDurationCosts(request);

        // Per-bucket accumulators shared across loop iterations. Each label branch resets them to
        // zero, and the sort switch later reads the values for the current label.
        Long durations = 0l;
        Long counts = 0l;

        Double costs = 0.0;
        // These stay null on the empty path and are set to zero once rows exist.
        Long totalDuration = null;
        Double totalCost = null;
        Long totalCount = null;
        List<Object> tableList = new ArrayList<>();
        List<Object> chartList = new ArrayList<>();
        List<Object> tableTotal = new ArrayList<>();
        List<String> tableHeaders = new ArrayList<>();
        // Replaces the empty list created above, so the headers always come from ReportUtility.
        tableHeaders = this.reportUtility.fillHeadersTable(user, "Call_Duration", request);
        Integer direction = request.getDirection();
        // With no rows, zero totals are returned along with empty chart and table lists. The title
        // here has no direction suffix, unlike the normal return.
        if (durationCostList.size() == 0) {
            tableTotal = reportUtility.fillTotalTable(user, 0L, 0L, "0", "0.00");
            return new CostReportResponse(
                    chartList,
                    tableList,
                    bundle.getString("Distribution_by_duration"),
                    tableHeaders,
                    tableTotal
            );
        }
        totalDuration = 0l;
        totalCost = 0.0;
        totalCount = 0l;
        // This path reads only the first row, which must carry separate counts, durations and
        // costs for the busy, fault, freud and missed categories.
        if (request.getCallStatus() != null && request.getCallStatus().contains(0)) {

            DurationCost entity = durationCostList.get(0);
            // The totals are the sums of the four categories from that single row.
            totalCount = entity.getBusyCount() + entity.getFaultCount() + entity.getFreudCount() + entity.getMissedCount();
            totalDuration = entity.getBusyDuration() + entity.getFaultDuration() + entity.getFreudDuration() + entity.getMissedDuration();
            totalCost = (entity.getBusyCost() + entity.getFaultCost() + entity.getFreudCost() + entity.getMissedCost());

            List<Object> missed2 = new ArrayList<>();
            List<Object> busy2 = new ArrayList<>();
            List<Object> systemError2 = new ArrayList<>();
            List<Object> freud = new ArrayList<>();
            // Each category row holds the localized label, count, formatted duration and formatted
            // cost, in the order Missed, Busy, System error, Freud.
            missed2.add(bundle.getString("Missed"));
            missed2.add(durationCostList.get(0).getMissedCount());
            missed2.add(DateTimeUtility.setDurationOfReports(durationCostList.get(0).getMissedDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            // Commas are stripped and the string trimmed so the cost reads as a plain number.
            missed2.add(Formatter.formatFloatingPoint(durationCostList.get(0).getMissedCost().toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            chartList.add(missed2);
            busy2.add(bundle.getString("Busy"));
            busy2.add(durationCostList.get(0).getBusyCount());
            busy2.add(DateTimeUtility.setDurationOfReports(durationCostList.get(0).getBusyDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            busy2.add(Formatter.formatFloatingPoint(durationCostList.get(0).getBusyCost().toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            chartList.add(busy2);
            systemError2.add(bundle.getString("System_error"));
            systemError2.add(durationCostList.get(0).getFaultCount());
            systemError2.add(DateTimeUtility.setDurationOfReports(durationCostList.get(0).getFaultDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            systemError2.add(Formatter.formatFloatingPoint(durationCostList.get(0).getFaultCost().toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            chartList.add(systemError2);
            freud.add(bundle.getString("Freud_call"));
            freud.add(durationCostList.get(0).getFreudCount());
            freud.add(DateTimeUtility.setDurationOfReports(durationCostList.get(0).getFreudDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            freud.add(Formatter.formatFloatingPoint(durationCostList.get(0).getFreudCost().toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            chartList.add(freud);
            // Both names now refer to the same list, so the table and the chart share identical
            // rows. In this path cost is included whatever the direction.
            tableList = chartList;
        } else {
            // Totals span every row regardless of answer code, so each bucket's percentage is
            // relative to the whole result.
            for (int i = 0; i < durationCostList.size(); i++) {
                totalCount = totalCount + durationCostList.get(i).getCount();
                totalDuration = totalDuration + durationCostList.get(i).getDuration();
                totalCost = totalCost + durationCostList.get(i).getCost();
            }
            // Each label is matched to one of three cases: the localized Missed text, an
            // open-ended "N+" bucket, or an "a-b" interval.
            List<String> labels = reportUtility.prepareLabelArray(request, durationCostList, bundle);

            // A null sort column becomes an empty string, which matches no case below and ends in
            // BadRequestException.
            String sortCol = request.getSortCol() != null ? request.getSortCol() : "";
            for (int i = 0; i < labels.size(); i++) {
                List<Object> tableArray = new ArrayList<>();
                List<Object> chartArray = new ArrayList<>();
                tableArray.add(labels.get(i));
                String[] s;
                //Missed
                if (labels.get(i).equals(bundle.getString("Missed"))) {
                    durations = 0l;
                    counts = 0l;
                    costs = 0.0;
                    for (int k = 0; k < durationCostList.size(); k++) {
                        // Any answer code of 20 or above counts as missed here, whatever the
                        // minute.
                        if (durationCostList.get(k).getAnswerCode() >= 20) {
                            counts = counts + durationCostList.get(k).getCount();
                            durations = durations + durationCostList.get(k).getDuration();
                            costs = costs + durationCostList.get(k).getCost();
                        }
                    }
                    tableArray.add(counts);
                    tableArray.add(DateTimeUtility.setDurationOfReports(durations, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                    // Incoming rows skip the cost cell, so the drill-down map moves one position
                    // earlier in their table row.
                    if (direction == OUTGOING) {
                        tableArray.add(Formatter.formatFloatingPoint(costs.toString(), request.getDigitsAfterFloatPoint())
                                .replaceAll(",", "").trim());

                    }
                    // Drill-down for the missed bucket filters by call_status containing ALL (0).
                    Map<String, Object> drillDownObject = new HashMap<>();
                    ArrayList<Integer> callStatus = new ArrayList<>();
                    callStatus.add(ALL);
                    drillDownObject.put("call_status", callStatus);
                    tableArray.add(drillDownObject);

                }
                //Max_Minute
                else if (labels.get(i).contains("+")) {
                    // For example "10+" gives maxTime 10. A non-numeric label throws
                    // NumberFormatException.
                    String value = labels.get(i).replace("+", "");
                    Integer maxTime = Integer.parseInt(value);
                    durations = 0l;
                    counts = 0l;
                    costs = 0.0;
                    for (int j = 0; j < durationCostList.size(); j++) {
                        // Unlike the interval case, any answer code below 20 qualifies here, not
                        // only 10.
                        if (durationCostList.get(j).getMinute() >= maxTime && durationCostList.get(j).getAnswerCode() < 20) {
                            counts = counts + durationCostList.get(j).getCount();
                            durations = durations + durationCostList.get(j).getDuration();
                            costs = costs + durationCostList.get(j).getCost();
                        }
                    }
                    tableArray.add(counts);
                    tableArray.add(DateTimeUtility.setDurationOfReports(durations, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                    if (direction == OUTGOING) {
                        tableArray.add(Formatter.formatFloatingPoint(costs.toString(), request.getDigitsAfterFloatPoint())
                                .replaceAll(",", "").trim());


                    }
                    Map<String, Object> drillDownObject = new HashMap<>();
                    // The value is the open bucket's lower bound in seconds, minus one; for
                    // example "10+" gives 10*60-1 = 599.
                    drillDownObject.put("call_duration", (maxTime * 60) - 1);
                    tableArray.add(drillDownObject);
                }
                //Interval
                else {
                    //Get split_condition as 2-5
                    s = labels.get(i).split("-");
                    durations = 0l;
                    counts = 0l;
                    costs = 0.0;
                    for (int k = 0; k < durationCostList.size(); k++) {
                        // The interval is half-open, and only rows with answer code exactly 10 are
                        // counted. For example "2-5" takes minutes 2, 3 and 4.
                        if (durationCostList.get(k).getMinute() >= Integer.parseInt(s[0]) &&
                                durationCostList.get(k).getMinute() < Integer.parseInt(s[1]) && durationCostList.get(k).getAnswerCode() == 10) {
                            counts = counts + durationCostList.get(k).getCount();
                            durations = durations + durationCostList.get(k).getDuration();
                            costs = costs + durationCostList.get(k).getCost();
                        }
                    }
                    tableArray.add(counts);
                    tableArray.add(DateTimeUtility.setDurationOfReports(durations, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                    if (direction == OUTGOING) {
                        tableArray.add(Formatter.formatFloatingPoint(costs.toString(), request.getDigitsAfterFloatPoint())
                                .replaceAll(",", "").trim());
                    }
                    Map<String, Object> drillDownObject = new HashMap<>();
                    // The interval converted to seconds; for example "2-5" becomes "120-299".
                    Integer lowerLimit = Integer.parseInt(s[0]) * 60;
                    Integer upperLimit = (Integer.parseInt(s[1]) * 60) - 1;
                    drillDownObject.put("call_duration", lowerLimit + "-" + upperLimit);
                    tableArray.add(drillDownObject);
                }
                // The table row is added before the sort switch. An invalid sort column then
                // throws out of the whole method, so no partial response is returned.
                tableList.add(tableArray);
                // Each chart entry is "label - pct%" followed by a value. For example, counts 25
                // out of totalCount 200 gives 12.5, which Math.round makes 13, so "2-5 - 13%". The
                // division is done in double, so a zero total does not throw.
                switch (sortCol) {
                    case "callleg":
                    case "callcount":
                        chartArray.add(labels.get(i).concat(" - ").
                                concat(String.valueOf(Math.round((counts * 100) / Double.parseDouble(totalCount.toString())))).concat("%"));
                        chartArray.add(counts);
                        break;

                    case "duration":
                        chartArray.add(labels.get(i).concat(" - ").
                                concat(String.valueOf(Math.round((durations * 100) / Double.parseDouble(totalDuration.toString())))).concat("%"));
                        // Duration type null, 1 or 3 is charted as a whole number by formatting
                        // with type 1 and parsing as long. Type 2 is parsed as a double. Any other
                        // type adds a label but no value.
                        if (Objects.isNull(request.getDurationType()) || request.getDurationType() == 1 || request.getDurationType() == 3) {
                            chartArray.add(Long.parseLong(DateTimeUtility
                                    .setDurationOfReports(durations, 1,
                                            request.getDigitsAfterFloatPoint())));
                        } else if (request.getDurationType() == 2) {
                            chartArray.add(Double.parseDouble(DateTimeUtility
                                    .setDurationOfReports(durations, request.getDurationType(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                        break;
                    case "cost":
                        // For directions other than outgoing the chart entry stays empty, yet it
                        // is still appended below.
                        if (direction == OUTGOING) {
                            chartArray.add(labels.get(i).concat(" - ").
                                    concat(String.valueOf(Math.round((costs * 100) / Double.parseDouble(totalCost.toString())))).concat("%"));
                            chartArray.add(Double.parseDouble(
                                    Formatter.formatFloatingPoint(costs.toString(), request.getDigitsAfterFloatPoint())
                                            .replaceAll(",", "").trim()));
                        }
                        break;
                    default:
                        throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                }
                chartList.add(chartArray);
            }
        }
        // The incoming total has count and duration only. The outgoing total also has the
        // formatted cost. Any other direction leaves tableTotal as the empty list.
        if (direction == INCOMING) {
            tableTotal = reportUtility.fillTotalTable(user, totalCount, DateTimeUtility
                    .setDurationOfReports(totalDuration, request.getDurationType(),
                            request.getDigitsAfterFloatPoint()));
        } else
            if (direction == OUTGOING) {
            tableTotal = reportUtility.fillTotalTable(user, totalCount, DateTimeUtility.
                            setDurationOfReports(totalDuration, request.getDurationType(),
                                    request.getDigitsAfterFloatPoint()),
                    Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint())
                            .replaceAll(",", "").trim());
        }
        // The title gets the "Outgoing" suffix only for direction 1; every other value gets
        // "Incoming".
        return new CostReportResponse(
                chartList,
                tableList,
                bundle.getString("Distribution_by_duration").concat(" - ")
                        .concat(bundle.getString(request.getDirection() == OUTGOING ? "Outgoing" : "Incoming")),
                tableHeaders,
                tableTotal
        );
    }


    public DurationReportNuxtService(final IDurationReportNuxtRepository durationReportRepository,
                                     final ReportUtility reportUtility) {
        this.durationReportRepository = durationReportRepository;
        this.reportUtility = reportUtility;
    }

}
