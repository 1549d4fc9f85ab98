/*
 * Builds the call-direction distribution report. getGlobalDirectionData loads per-direction
 * duration, leg count, call count and cost from the direction repository and sums them. It shows
 * the first five rows in the table and as pie-chart entries with a rounded percentage label, and
 * folds later rows into an "other" bucket. CallDirectionType turns each direction code into a
 * label using the user's message bundle. sortCol chooses the charted measure. unitType decides
 * whether a call-count column exists and which ReportUtility total and other overloads are used,
 * and direction 1 adds cost and the Outgoing title.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.charts.cost.DirectionCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDirectionReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDirectionReportNuxtService;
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

@Service
public class DirectionReportNuxtService implements IDirectionReportNuxtService {

    private IDirectionReportNuxtRepository directionReportRepository;
    private ReportUtility reportUtility;
    private CallDirectionType callDirectionType;
    public static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;



    @Override
    public CostReportResponse getGlobalDirectionData(CallListReportNuxtRequest callListReportNuxtRequest, User user) throws BadRequestException {
        // The bundle is resolved first because it is also passed to CallDirectionType, so the
        // direction labels and the error text share the user's language.
        ResourceBundle bundle = ResourceBundle.getBundle("messages",new Locale(user.getLocale()));
        // Rows are used in the order the repository returns them, and that order alone decides the
        // top five.
        List<DirectionCost> directionCostList = directionReportRepository.getGlobalDirectionCosts(callListReportNuxtRequest);

        // A null unitType or ALL (0) becomes 1, so unitType is never null below, and only other
        // values turn call counts on. Example: unitType 0 becomes 1, so there is no call-count
        // column and totalCallCount stays 0.
        Integer unitType = (callListReportNuxtRequest.getUnitType() != null && callListReportNuxtRequest.getUnitType() != ALL) ? callListReportNuxtRequest.getUnitType() : 1;
        Integer direction = callListReportNuxtRequest.getDirection();
        Long totalDuration = 0L, totalCount = 0L, totalCallCount = 0L;
        Double totalCost = 0.0;

        //all part
        for (int i = 0; i < directionCostList.size(); i++) {
            // The totals span every row, because they are the denominators for every percentage
            // and for the totals row. Example: durations 120, 60 and 20 give totalDuration 200.
            totalDuration = totalDuration + directionCostList.get(i).getDuration();
            totalCount = totalCount + directionCostList.get(i).getCount();
            if (unitType != 1) {
                totalCallCount = totalCallCount + directionCostList.get(i).getCallCount();
            }
            // Here getCost is numeric and is added directly, with no parsing from text.
            totalCost = totalCost + directionCostList.get(i).getCost();
        }

        List<Object> tableList = new ArrayList<>();
        List<Object> chartList = new ArrayList<>();
        Long otherDuration = 0L, otherCount = 0L, otherCallCount = 0L;
        Double otherCost = 0.0;

        // A null sortCol becomes "" so the String switches can run and reject it through their
        // default branch.
        String sortCol = (callListReportNuxtRequest.getSortCol() != null) ? callListReportNuxtRequest.getSortCol() : "";

        // Indices 0 to 4 get their own rows, and index 5 onward only feeds the other* sums. With 6
        // directions, only the sixth row goes into "other".
        for (int i = 0; i < directionCostList.size(); i++) {
            //top5
            if (i < 5) {
                List<Object> tableArray = new ArrayList<>();
                List<Object> chartArray = new ArrayList<>();

                // The localized label is used as the table's first cell and as the prefix of the
                // chart label.
                String directionStr = callDirectionType.getCallDirectionString(directionCostList.get(i).getDirectionType(), bundle);
                tableArray.add(directionStr);
                // Columns are: label, call count (when unitType is not 1), leg count, formatted
                // duration, cost (direction 1), and then the call_direction map, which is appended
                // after the chart switch.
                if (unitType != 1) {
                    tableArray.add(directionCostList.get(i).getCallCount());
                }
                tableArray.add(directionCostList.get(i).getCount());

                tableArray.add(DateTimeUtility.setDurationOfReports(directionCostList.get(i).getDuration(), callListReportNuxtRequest.getDurationType(),
                        callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                if (callListReportNuxtRequest.getDirection() == 1) {
                    // The cost is formatted with the requested decimals and its commas are
                    // stripped, so the cell holds plain numeric text.
                    tableArray.add(Formatter.formatFloatingPoint(directionCostList.get(i).getCost().toString(),
                            callListReportNuxtRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                }

                // The chart entry is ["label - N%", value], where N is the row's share of the
                // matching total rounded to a whole percent. Example: duration 120 of 200 gives
                // 120 * 100 / 200 = 60, so the label is "label - 60%".
                switch (sortCol) {
                    case "cost":
                        // Cost is charted only for direction 1. Otherwise the entry stays empty
                        // but is still added to chartList.
                        if (direction == 1) {
                            chartArray.add(directionStr.concat(" - ") + String.valueOf(Math.round(Double.valueOf(directionCostList.get(i).getCost() * 100).doubleValue() / Double.parseDouble(totalCost.toString()))) + "%");
                            chartArray.add(Double.valueOf(Formatter.formatFloatingPoint(directionCostList.get(i).getCost().toString(), callListReportNuxtRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()));
                        }
                        break;
                    case "callcount":
                        if (unitType != 1) {
                            // The count is multiplied by 100 before the double division. Example:
                            // 1 of 3 calls gives 33.3, which rounds to 33%. When both values are
                            // zero, the result is NaN and Math.round returns 0.
                            chartArray.add(directionStr.concat(" - ") + String.valueOf(Math.round(Double.valueOf(directionCostList.get(i).getCallCount() * 100).doubleValue() / Double.parseDouble(totalCallCount.toString()))) + "%");
                            chartArray.add(directionCostList.get(i).getCallCount());
                        }
                        break;
                    case "callleg":
                        chartArray.add(directionStr.concat(" - ") + String.valueOf(Math.round(Double.valueOf(directionCostList.get(i).getCount() * 100).doubleValue() / Double.parseDouble(totalCount.toString()))) + "%");
                        chartArray.add(directionCostList.get(i).getCount());
                        break;
                    case "duration":
                        chartArray.add(directionStr.concat(" - ") + String.valueOf(Math.round(Double.valueOf(directionCostList.get(i).getDuration() * 100).doubleValue() / Double.parseDouble(totalDuration.toString()))) + "%");
                        // Type 2 charts a Double. Null, 1 or 3 chart a Long parsed from type-1
                        // text, which must be whole-number text. Any other type leaves only the
                        // label in the entry.
                        if (!Objects.isNull(callListReportNuxtRequest.getDurationType()) && callListReportNuxtRequest.getDurationType() != 1 && callListReportNuxtRequest.getDurationType() != 3) {
                            if (callListReportNuxtRequest.getDurationType() == 2) {
                                chartArray.add(Double.valueOf(Double.parseDouble(DateTimeUtility.setDurationOfReports(directionCostList.get(i).getDuration(), callListReportNuxtRequest.getDurationType(), callListReportNuxtRequest.getDigitsAfterFloatPoint()))));
                            }
                        } else {
                            chartArray.add(Long.valueOf(Long.parseLong(DateTimeUtility.setDurationOfReports(directionCostList.get(i).getDuration(), 1, callListReportNuxtRequest.getDigitsAfterFloatPoint()))));
                        }
                        break;
                    default:
                        // An unknown sortCol stops at the first row and throws with the localized
                        // Sort_Col_Error text.
                        throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                }
                chartList.add(chartArray);
                // The raw direction type code is kept in a one-element list under
                // "call_direction", and that map becomes the last table cell.
                Map<String, List<Object>> callDirection = new HashMap<>();
                List<Object> costCallDirectionArray = new ArrayList<>();
                costCallDirectionArray.add(directionCostList.get(i).getDirectionType());
                callDirection.put("call_direction", costCallDirectionArray);
                tableArray.add(callDirection);
                tableList.add(tableArray);
            } else {
                // Rows past the top five only add to the other* sums, and call counts follow the
                // same unitType rule as the totals.
                otherCount = otherCount + directionCostList.get(i).getCount();
                if (unitType != 1) {
                    otherCallCount = otherCallCount + directionCostList.get(i).getCallCount();
                }
                otherDuration = otherDuration + directionCostList.get(i).getDuration();
                otherCost = otherCost + directionCostList.get(i).getCost();
            }
        }

        // This adds one other slice from the other sums against the full totals. It also runs for
        // an empty list, so an unknown sortCol always throws. Cost values are formatted, stripped
        // of commas and parsed back, so the slice matches the table's rounding.
        switch (sortCol) {
            case "cost":
                if (direction == 1)
                    chartList.add(reportUtility.createOtherCostListForChartList(user, Double.valueOf(Formatter.formatFloatingPoint(otherCost.toString(), callListReportNuxtRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()), Double.valueOf(Formatter.formatFloatingPoint(totalCost.toString(), callListReportNuxtRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim())));
                break;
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
            default:
                throw new BadRequestException(bundle.getString("Sort_Col_Error"));
        }

        // There are four result shapes. unitType chooses the fillTotalTable and fillOtherTable
        // overloads with or without call count. Direction chooses whether cost is included and
        // whether the title reads Outgoing (1) or Incoming (any other value).
        if (unitType != 1) {
            if (direction == 1) {
                // Totals are passed as call count first and leg count second, and fillOtherTable
                // below takes leg count first.
                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalCount, DateTimeUtility.setDurationOfReports(totalDuration,
                        callListReportNuxtRequest.getDurationType(),
                        callListReportNuxtRequest.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(totalCost.toString(), callListReportNuxtRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());

                // Adding the calls that are in additional rows to others category
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount, otherCallCount, DateTimeUtility.setDurationOfReports(otherDuration,
                        callListReportNuxtRequest.getDurationType(),
                        callListReportNuxtRequest.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(otherCost.toString(), callListReportNuxtRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Call_Direction", callListReportNuxtRequest);
                // otherTable is sent only when there are more than five rows. The chart's other
                // slice was added above in every case.
                return CostReportResponse.builder().
                        chartData(chartList).
                        tableData(tableList).
                        pageTitle(bundle.getString("Distribution_by_direction").concat(" - ") + bundle.getString("Outgoing")).
                        tableHeaders(tableHeaders).
                        otherTable(directionCostList.size() > 5 ? tableOther : null).
                        tableTotal(tableTotal).build();
            } else {
                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalCount, DateTimeUtility.setDurationOfReports(totalDuration,
                        callListReportNuxtRequest.getDurationType(),
                        callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount, otherCallCount, DateTimeUtility.setDurationOfReports(otherDuration,
                        callListReportNuxtRequest.getDurationType(),
                        callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Call_Direction", callListReportNuxtRequest);
                return CostReportResponse.builder().
                        chartData(chartList).
                        tableData(tableList).
                        pageTitle(bundle.getString("Distribution_by_direction").concat(" - ") + bundle.getString("Incoming")).
                        tableHeaders(tableHeaders).
                        otherTable(directionCostList.size() > 5 ? tableOther : null).
                        tableTotal(tableTotal).build();
            }
        } else {
            // With unitType 1, the overloads without call count are used, in line with the table
            // rows that leave that column out.
            if (direction == 1) {
                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCount, DateTimeUtility.setDurationOfReports(totalDuration,
                        callListReportNuxtRequest.getDurationType(),
                        callListReportNuxtRequest.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(totalCost.toString(), callListReportNuxtRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount, DateTimeUtility.setDurationOfReports(otherDuration,
                        callListReportNuxtRequest.getDurationType(),
                        callListReportNuxtRequest.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(otherCost.toString(), callListReportNuxtRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Call_Direction", callListReportNuxtRequest);

                return CostReportResponse.builder().
                        chartData(chartList).
                        tableData(tableList).
                        pageTitle(bundle.getString("Distribution_by_direction").concat(" - ") + bundle.getString("Outgoing")).
                        tableHeaders(tableHeaders).
                        otherTable(directionCostList.size() > 5 ? tableOther : null).
                        tableTotal(tableTotal).build();
            } else {
                // This branch has neither a cost column nor a call-count column: only the leg
                // count and the formatted duration reach the totals and other rows.
                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCount, DateTimeUtility.setDurationOfReports(totalDuration,
                        callListReportNuxtRequest.getDurationType(),
                        callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount, DateTimeUtility.setDurationOfReports(otherDuration,
                        callListReportNuxtRequest.getDurationType(),
                        callListReportNuxtRequest.getDigitsAfterFloatPoint()));
                List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Call_Direction", callListReportNuxtRequest);
                return CostReportResponse.builder().
                        chartData(chartList).
                        tableData(tableList).
                        pageTitle(bundle.getString("Distribution_by_direction").concat(" - ") + bundle.getString("Incoming")).
                        tableHeaders(tableHeaders).
                        otherTable(directionCostList.size() > 5 ? tableOther : null).
                        tableTotal(tableTotal).build();
            }
        }

    }
    /**
     * Instantiates a new Direction report service.
     *
     * @param directionReportRepository the direction report repository
     */
    public DirectionReportNuxtService(final IDirectionReportNuxtRepository directionReportRepository,
                                      final ReportUtility reportUtility, final CallDirectionType callDirectionType) {

        // Spring injects the @Service bean's dependencies through this constructor.
        this.directionReportRepository = directionReportRepository;
        this.reportUtility = reportUtility;
        this.callDirectionType = callDirectionType;
    }

}
