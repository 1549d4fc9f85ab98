/*
 * Builds the "most called numbers" report from the per-number rows the repository returns for a
 * request. It first totals duration, leg count, call count and cost over every row, then turns the
 * first five rows into chart and table entries and folds the remaining rows into "other" sums. The
 * sort column picks which metric the chart plots. The unit type decides whether call counts
 * appear, and the direction decides whether costs appear and which title suffix is used. Totals,
 * the "other" row and the headers are built by ReportUtility and packed into a CostReportResponse.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CallNumberCost;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICallNumberReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICallNumberReportService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Service;

/**
 * Spring injects the four instance fields through the Lombok constructor; the static constants are
 * not constructor arguments.
 */
@Service
@AllArgsConstructor
public class CallNumberReportService implements ICallNumberReportService {

    private ReportUtility reportUtility;
    private PhoneNumberFormat phoneNumberFormat;
    private IPermissionsRepository permissionsRepository;
    private ICallNumberReportRepository callNumberReportRepository;
    /**
     * Codes compared against the request's unit type and direction; a unit type of ALL (0) is
     * treated the same as a missing one.
     */
    public static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Needs a valid sort column ("duration", "callcount", "callleg" or "cost"); any other value
     * ends in a BadRequestException with a localized message, whichever loop or switch reaches it
     * first.
     */
    @Override
    public CostReportResponse getNumberData(CallListReportRequest request, User user) throws BadRequestException {

        // Localized texts for labels, titles and error messages come from the "messages" bundle in
        // the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Both read permissions are only passed on to maskNumber, which decides how much of each
        // phone number is shown.
        Integer readF = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(),
                "report.grid.number.site");

        Integer phoneBookPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(),
                "phonebook");

        List<CallNumberCost> callNumberCostList = callNumberReportRepository.getNumberCosts(request);
        // A null or ALL unit type falls back to 1, which equals OUTGOING, so call counts are then
        // left out of totals, chart and table.
        Integer unitType = (request.getUnitType() != null && request.getUnitType() != ALL) ? request.getUnitType() : 1;
        Integer direction = request.getDirection();

        Long totalDuration = 0L;
        Double totalCost = 0.0;
        Long totalCount = 0L;
        Long totalCallCount = 0L;
        // Totals run over every row, not just the first five, so the percentages below are shares
        // of the full result and the total row covers "other" as well.
        for (int i = 0; i < callNumberCostList.size(); i++) {
            totalDuration = totalDuration + callNumberCostList.get(i).getDuration();
            totalCount = totalCount + callNumberCostList.get(i).getCount();
            if (unitType != OUTGOING) {
                totalCallCount = totalCallCount + callNumberCostList.get(i).getCallCount();
            }
            totalCost = totalCost + callNumberCostList.get(i).getCost();
        }

        List<Object> tableList = new ArrayList<>();
        List<Object> tableArray;
        List<Object> chartArray;
        List<Object> chartList = new ArrayList<>();
        Long otherDuration = 0L;
        Long otherCount = 0L;
        Long otherCallCount = 0L;
        Double otherCost = 0.0;

        // A null sort column becomes "", which matches no case and so leads to the Sort_Col_Error
        // exception.
        String sortCol = (request.getSortCol() != null) ? request.getSortCol() : "";

        // The first five numbers are listed individually, the rest are summed up as "other"
        for (int i = 0; i < callNumberCostList.size(); i++) {
            // Rows are used in repository order, so the five listed numbers are the first five
            // rows returned; index 5 and beyond are summed as "other".
            if (i < 5) {
                chartArray = new ArrayList<>();
                tableArray = new ArrayList<>();

                // The placeholder group id is overwritten in the row itself with its localized
                // text, so every later label and the description column use the translated value.
                if (callNumberCostList.get(i).getGroupId().equals("Unknown_or_private")) {
                    callNumberCostList.get(i).setGroupId(bundle.getString("Unknown_or_private"));
                }

                // Each case adds a "label - N%" entry and then the plotted value. For example, a
                // number with 30 calls out of totalCallCount 120 gives 30*100/120 = 25.0, rounded
                // to "25%".
                switch (sortCol) {
                    case "duration":
                        // Digits-only ids (after stripping every character other than letters,
                        // digits and underscore, so "+49 30-12" becomes "493012") are masked;
                        // other ids, such as names, are shown as they are.
                        chartArray.add(NumberUtils.isParsable(callNumberCostList.get(i).getGroupId().replaceAll("[^a-zA-Z0-9_]", ""))
                                ? phoneNumberFormat.maskNumber(callNumberCostList.get(i).getGroupId(), readF, phoneBookPermission).concat(" - ").concat(String.valueOf(Math.round(unitType != OUTGOING ? (Double.valueOf((callNumberCostList.get(i).getCallCount()) * 100) / Double.parseDouble(totalCallCount.toString())) : (Double.valueOf((callNumberCostList.get(i).getCount()) * 100) / Double.parseDouble(totalCount.toString())))))
                                .concat("%")
                                : (callNumberCostList.get(i).getGroupId()).concat(" - ").concat(String.valueOf(Math.round(unitType != OUTGOING ? (Double.valueOf((callNumberCostList.get(i).getCallCount()) * 100) / Double.parseDouble(totalCallCount.toString())) : (Double.valueOf((callNumberCostList.get(i).getCount()) * 100) / Double.parseDouble(totalCount.toString())))))
                                .concat("%"));

                        // Duration type null, 1 or 3 plots the duration in unit 1 as a Long. Type
                        // 2 plots it as a Double. Any other type adds only the label, with no
                        // value.
                        if (!Objects.isNull(request.getDurationType()) && (request.getDurationType() != 1) && (request.getDurationType() != 3)) {
                            if (request.getDurationType() == 2) {
                                chartArray.add(Double.parseDouble(DateTimeUtility.setDurationOfReports(callNumberCostList.get(i).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint())));
                            }
                        } else {
                            chartArray.add(Long.parseLong(DateTimeUtility.setDurationOfReports(callNumberCostList.get(i).getDuration(), 1, request.getDigitsAfterFloatPoint())));
                        }
                        break;

                    case "callcount":
                        // With call counts excluded (unit type OUTGOING) this case adds nothing,
                        // and the chart row stays an empty list.
                        if (unitType != OUTGOING) {
                            chartArray.add(NumberUtils.isParsable(callNumberCostList.get(i).getGroupId().replaceAll("[^a-zA-Z0-9_]", ""))
                                    ? phoneNumberFormat.maskNumber(callNumberCostList.get(i).getGroupId(), readF, phoneBookPermission).concat(" - ").concat(String.valueOf(Math.round((Double.valueOf((callNumberCostList.get(i).getCallCount()) * 100) / Double.parseDouble(totalCallCount.toString())))))
                                    .concat("%")
                                    : (callNumberCostList.get(i).getGroupId()).concat(" - ").concat(String.valueOf(Math.round((Double.valueOf((callNumberCostList.get(i).getCallCount()) * 100) / Double.parseDouble(totalCallCount.toString())))))
                                    .concat("%"));
                            chartArray.add(callNumberCostList.get(i).getCallCount());
                        }
                        break;

                    case "callleg":
                        // When call counts are included, the label percentage is the share of call
                        // count while the plotted value is the leg count. Otherwise both come from
                        // the leg count.
                        if (unitType != OUTGOING) {
                            chartArray.add(NumberUtils.isParsable(callNumberCostList.get(i).getGroupId().replaceAll("[^a-zA-Z0-9_]", ""))
                                    ? phoneNumberFormat.maskNumber(callNumberCostList.get(i).getGroupId(), readF, phoneBookPermission).concat(" - ").concat(String.valueOf(Math.round(((Double.valueOf(callNumberCostList.get(i).getCallCount()) * 100) / Double.parseDouble(totalCallCount.toString())))))
                                    .concat("%")
                                    : (callNumberCostList.get(i).getGroupId()).concat(" - ").concat(String.valueOf(Math.round((Double.valueOf((callNumberCostList.get(i).getCallCount()) * 100) / Double.parseDouble(totalCallCount.toString())))))
                                    .concat("%"));
                            chartArray.add(callNumberCostList.get(i).getCount());
                        } else {
                            chartArray.add(NumberUtils.isParsable(callNumberCostList.get(i).getGroupId().replaceAll("[^a-zA-Z0-9_]", ""))
                                    ? phoneNumberFormat.maskNumber(callNumberCostList.get(i).getGroupId(), readF, phoneBookPermission).concat(" - ").concat(String.valueOf(Math.round((Double.valueOf((callNumberCostList.get(i).getCount()) * 100) / Double.parseDouble(totalCount.toString())))))
                                    .concat("%")
                                    : (callNumberCostList.get(i).getGroupId()).concat(" - ").concat(String.valueOf(Math.round((Double.valueOf((callNumberCostList.get(i).getCount()) * 100) / Double.parseDouble(totalCount.toString())))))
                                    .concat("%"));
                            chartArray.add(callNumberCostList.get(i).getCount());
                        }
                        break;

                    case "cost":
                        // Cost is charted only for outgoing direction; for other directions the
                        // row stays empty.
                        if (direction == OUTGOING) {
                            chartArray.add(NumberUtils.isParsable(callNumberCostList.get(i).getGroupId().replaceAll("[^a-zA-Z0-9_]", ""))
                                    ? phoneNumberFormat.maskNumber(callNumberCostList.get(i).getGroupId(), readF, phoneBookPermission).concat(" - ").concat(String.valueOf(Math.round((callNumberCostList.get(i).getCost() * 100) / totalCost)))
                                    .concat("%")
                                    : (callNumberCostList.get(i).getGroupId()).concat(" - ").concat(String.valueOf(Math.round((callNumberCostList.get(i).getCost() * 100) / totalCost)))
                                    .concat("%"));
                            // The formatted cost has any commas stripped and is trimmed so
                            // Double.parseDouble accepts it, e.g. "1,234.50" becomes 1234.50.
                            chartArray.add(Double.parseDouble(Formatter.formatFloatingPoint(callNumberCostList.get(i).getCost().toString(), request.getDigitsAfterFloatPoint())
                                    .replaceAll(",", "").trim()));
                        }
                        break;

                    default:
                        throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                }
                // Chart rows are added even when a case left them empty, so chart and table keep
                // one entry per listed number.
                chartList.add(chartArray);
                tableArray.add(NumberUtils.isParsable(callNumberCostList.get(i).getGroupId().replaceAll("[^a-zA-Z0-9_]", ""))
                        ? phoneNumberFormat.maskNumber(callNumberCostList.get(i).getGroupId(), readF, phoneBookPermission)
                        : callNumberCostList.get(i).getGroupId());
                // Column order is: label, call count (only when included), leg count, formatted
                // duration, cost (only when outgoing), then the number map. This has to match the
                // headers from fillHeadersTable.
                if (unitType != OUTGOING) {
                    tableArray.add(callNumberCostList.get(i).getCallCount());
                }
                tableArray.add(callNumberCostList.get(i).getCount());
                // Unlike the chart, the table passes the request's duration type through
                // unchanged.
                tableArray.add(DateTimeUtility.setDurationOfReports(callNumberCostList.get(i).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                if (request.getDirection() == OUTGOING) {
                    tableArray.add(Formatter.formatFloatingPoint(callNumberCostList.get(i).getCost().toString(), request.getDigitsAfterFloatPoint())
                            .replaceAll(",", "").trim());
                }

                // The last table column is a one-entry map. Ids starting with "+" go under
                // "phone_number" without the plus, or become null when the masked label contains
                // "*". Any other id goes under "phone_description" unchanged.
                Map<String, List<Object>> fullNumber = new HashMap<>();
                List<Object> telNoArray = new ArrayList<>();
                if (callNumberCostList.get(i).getGroupId().startsWith("+")) {
                    if (tableArray.get(0).toString().contains("*")) {
                        tableArray.add(null);
                    } else {
                        telNoArray.add((callNumberCostList.get(i).getGroupId().substring(1)));
                        fullNumber.put("phone_number", telNoArray);
                        tableArray.add(fullNumber);
                    }
                } else {
                    telNoArray.add((callNumberCostList.get(i).getGroupId()));
                    fullNumber.put("phone_description", telNoArray);
                    tableArray.add(fullNumber);
                }
                tableList.add(tableArray);
            } else {
                // "Other" sums mirror the totals: call counts are added only when the unit type
                // includes them.
                otherCount += callNumberCostList.get(i).getCount();
                if (unitType != OUTGOING) {
                    otherCallCount += callNumberCostList.get(i).getCallCount();
                }
                otherDuration = otherDuration + callNumberCostList.get(i).getDuration();
                otherCost = otherCost + callNumberCostList.get(i).getCost();
            }
        }

        // Appends the "other" chart entry for the same metric the first switch used. The default
        // case is reached with an unknown sort column only when the list is empty, since the loop
        // throws otherwise.
        switch (sortCol) {
            case "duration":
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherDuration, totalDuration));
                break;

            case "callcount":
                if (unitType != OUTGOING) {
                    // Like the per-row case, nothing is appended when call counts are excluded.
                    chartList.add(reportUtility.createOtherCostListForChartList(user, otherCallCount, totalCallCount));
                }
                break;

            case "callleg":
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherCount, totalCount));
                break;

            case "cost":
                if (direction == OUTGOING) {
                    // Other and total cost are rounded with the same formatter and comma stripping
                    // as the per-row values, so the "other" share is computed from the displayed
                    // figures.
                    chartList.add(reportUtility.createOtherCostListForChartList(user,
                            Double.parseDouble(Formatter.formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint())
                                    .replaceAll(",", "").trim()),
                            Double.parseDouble(Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint())
                                    .replaceAll(",", "").trim())));
                }
                break;

            default:
                throw new BadRequestException(bundle.getString("Sort_Col_Error"));
        }

        List<String> tableHeaders;
        List<Object> tableOther;
        List<Object> tableTotal;

        // Four branches come from two switches. Unit type decides whether call counts are passed
        // to the total and other rows, and direction decides whether costs are passed and whether
        // the title ends in Outgoing or Incoming.
        if (unitType != OUTGOING) {
            if (direction == OUTGOING) {
                // fillTotalTable and fillOtherTable take call count and leg count in opposite
                // orders (totalCallCount, totalCount versus otherCount, otherCallCount). Any
                // reordering must match the ReportUtility overloads.
                tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalCount,
                        DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                tableOther = reportUtility.fillOtherTable(user, otherCount, otherCallCount,
                        DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        Formatter.formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                tableHeaders = reportUtility.fillHeadersTable(user, "Tel_No", request);

                // The "other" row is returned only when there were more than five rows; otherwise
                // otherTable is null while tableTotal is always set.
                return CostReportResponse.builder().chartData(chartList).tableData(tableList)
                        .pageTitle(bundle.getString("Most_Called_Number_Cost").concat(" - ").concat(bundle.getString("Outgoing")))
                        .tableHeaders(tableHeaders)
                        .otherTable((callNumberCostList.size() > 5) ? tableOther : null)
                        .tableTotal(tableTotal).build();
            } else {
                // Incoming direction with call counts: same as the branch above, but without cost
                // arguments, so the overloads without a cost column are used.
                tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalCount,
                        DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                tableOther = reportUtility.fillOtherTable(user, otherCount, otherCallCount,
                        DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                tableHeaders = reportUtility.fillHeadersTable(user, "Tel_No", request);

                return CostReportResponse.builder().chartData(chartList).tableData(tableList)
                        .pageTitle(bundle.getString("Most_Called_Number_Cost").concat(" - ").concat(bundle.getString("Incoming")))
                        .tableHeaders(tableHeaders)
                        .otherTable((callNumberCostList.size() > 5) ? tableOther : null)
                        .tableTotal(tableTotal).build();
            }

        } else {
            if (direction == OUTGOING) {
                // Without call counts, only the leg count, duration and cost reach the total and
                // "other" rows.
                tableTotal = reportUtility.fillTotalTable(user, totalCount,
                        DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                tableOther = reportUtility.fillOtherTable(user, otherCount,
                        DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        Formatter.formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                tableHeaders = reportUtility.fillHeadersTable(user, "Tel_No", request);

                return CostReportResponse.builder().chartData(chartList).tableData(tableList)
                        .pageTitle(bundle.getString("Most_Called_Number_Cost").concat(" - ").concat(bundle.getString("Outgoing")))
                        .tableHeaders(tableHeaders)
                        .otherTable((callNumberCostList.size() > 5) ? tableOther : null)
                        .tableTotal(tableTotal).build();
            } else {
                // Without call counts and for a direction other than outgoing, the rows carry just
                // the leg count and the formatted duration.
                tableTotal = reportUtility.fillTotalTable(user, totalCount,
                        DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                tableOther = reportUtility.fillOtherTable(user, otherCount,
                        DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                tableHeaders = reportUtility.fillHeadersTable(user, "Tel_No", request);

                // The title is the localized report name joined to the localized direction with "
                // - ".
                return CostReportResponse.builder().chartData(chartList).tableData(tableList)
                        .pageTitle(bundle.getString("Most_Called_Number_Cost").concat(" - ").concat(bundle.getString("Incoming")))
                        .tableHeaders(tableHeaders)
                        .otherTable((callNumberCostList.size() > 5) ? tableOther : null)
                        .tableTotal(tableTotal).build();
            }
        }
    }
}
