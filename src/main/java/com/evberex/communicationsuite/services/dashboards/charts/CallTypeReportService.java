/*
 * Builds the call-type distribution report. Per-call-type rows from the repository become up to
 * five table rows and pie slices, the remaining rows fold into an other slice and an other table,
 * and grand totals fill a total row. getCallTypeData first sums every measure over all rows,
 * because each slice label is a share of the total of the measure named by the sort column. The
 * sort column picks the measure that drives the chart, the unit type decides whether call-count
 * columns and sums exist, and only the outgoing direction adds cost columns. ReportUtility builds
 * the other slice, the headers and the total and other rows, and CallType turns each type code
 * into a localized name.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CallTypeCost;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICallTypeReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICallTypeReportService;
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
 * this class builds the call type distribution report (chart and table data)
 */
@Service
public class CallTypeReportService implements ICallTypeReportService {
    /**
     * ICallTypeReportRepository object
     */
    private ICallTypeReportRepository callTypeReportRepository;
    /**
     * ReportUtility object
     */
    private ReportUtility reportUtility;
    /**
     * CallType object
     */
    private CallType callType;
    /**
     * direction value meaning all calls
     */
    public static final int ALL=0;
    /**
     * this property used for figuring out the report is outgoing or not
     */
    private static final int OUTGOING = 1;
    /**
     * this property used for figuring out the report is incoming or not
     */
    private static final int INCOMING = 2;

    /**
     * constructor
     * @param callTypeReportRepository:this is ICallTypeReportRepository instance
     * @param reportUtility:this is reportUtility instance
     * @param callType:this is callType instance
     */
    public CallTypeReportService(final ICallTypeReportRepository callTypeReportRepository,final ReportUtility reportUtility,
                                 final CallType callType) {
        // The three collaborators arrive through Spring constructor injection and are only read
        // afterwards: the repository supplies the rows, and the two helpers label and lay them
        // out.
        this.callTypeReportRepository = callTypeReportRepository;
        this.reportUtility = reportUtility;
        this.callType=callType;
    }

    /**
     * this method fills response model of call type report
     * @param callListReportRequest:this is an CallListReportRequest instance
     * @param user:this is an User instance
     * @return:response of Call Type algorithm
     * @throws BadRequestException:throws when the sort column is not supported
     */
    @Override
    public CostReportResponse getCallTypeData(CallListReportRequest callListReportRequest, User user) throws BadRequestException {
        /**
         * instance of ResourceBundle that used for using localization values
         */
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        /**
         * list of CallTypeCost
         */
        final List<CallTypeCost> callTypeCostList = callTypeReportRepository.getCallTypeCosts(callListReportRequest);
        /**
         * a integer element refers to unit type
         */
        final Integer unitType = (callListReportRequest.getUnitType() != null && callListReportRequest.getUnitType() != ALL) ? callListReportRequest.getUnitType() : 1;
        /**
         * Integer value for direction
         */
        final Integer direction=callListReportRequest.getDirection();
        /**
         * total duration of all call types
         */
        Long sumOfCallTypeDuration = 0L;
        /**
         * total cost of all call types
         */
        Double sumOfCallTypeCost = 0.00;
        /**
         * total call leg count of all call types
         */
        Long sumOfCallTypeCallLeg = 0L;
        /**
         * total call count of all call types
         */
        Long sumOfCallTypeCallCount = 0L;
        // Totals are summed over every row before any chart label is built, because each slice
        // percentage divides by the total of its measure. Call count is summed only when unitType
        // is not 1, so in that case sumOfCallTypeCallCount stays 0. A null or ALL unit type counts
        // as 1, as in the repository, which returns no call count for it.
        for (int j = 0; j < callTypeCostList.size(); j++) {
            sumOfCallTypeDuration = sumOfCallTypeDuration + callTypeCostList.get(j).getDuration();
            sumOfCallTypeCallLeg = sumOfCallTypeCallLeg + callTypeCostList.get(j).getCount();
            if (unitType != 1) {
                sumOfCallTypeCallCount = sumOfCallTypeCallCount + callTypeCostList.get(j).getCallCount();
            }
            sumOfCallTypeCost = sumOfCallTypeCost + callTypeCostList.get(j).getCost();
        }

        /**
         * table data for rendering table in frontend side
         */
        final List<Object> tableData = new ArrayList<>();
        /**
         * chart data for pie chart in frontend side
         */
        final List<Object> chartListForPieChart = new ArrayList<>();
        /**
         * duration summed over the call types beyond the first five
         */
        Long sumOfOtherDuration = 0L;
        /**
         * call legs summed over the call types beyond the first five
         */
        Long sumOfOtherCallLeg = 0L;
        /**
         * call count summed over the call types beyond the first five
         */
        Long sumOfOtherCallCount = 0L;
        /**
         * cost summed over the call types beyond the first five
         */
        Double sumOfOtherCost = 0.00;
        /**
         * sort column of the request, empty when not given
         */
        String sortCol = callListReportRequest.getSortCol()!=null?callListReportRequest.getSortCol():"";
        // Rows are taken in the order the repository returns them. Indexes 0 to 4 each become
        // their own table row and chart entry, and every later row only adds to the other sums.
        // With eight rows, for example, rows 5, 6 and 7 are folded into the other slice and the
        // other table.
        for (int i = 0; i < callTypeCostList.size(); i++) {
            if (i < 5) {
                final List<Object> tableList = new ArrayList<>();
                final List<Object> chartList = new ArrayList<>();
                // Every case builds the same table row: the localized name, the call count only
                // when unitType is not 1, call legs, formatted duration, cost only for outgoing,
                // and then the payload map added after the switch. Only the chart entry differs,
                // holding a label with the row's percentage of the sorted measure followed by the
                // value for the slice. An unknown or empty sort column throws at the first row, so
                // no partial response is built.
                switch(sortCol){
                    case "callleg":
                        // This local name shadows the callType field, which is why the helper is
                        // reached through this.callType in every case.
                        String callType = this.callType.getCallTypeString(callTypeCostList.get(i).getCallType(), bundle);
                        tableList.add(callType);
                        if (unitType != 1) {
                            tableList.add(callTypeCostList.get(i).getCallCount());
                        }
                        tableList.add(callTypeCostList.get(i).getCount());
                        // The table duration uses the request's durationType exactly as given,
                        // unlike the chart value in the duration case, which maps a null type and
                        // type 3 to type 1.
                        tableList.add(DateTimeUtility.setDurationOfReports(callTypeCostList.get(i).getDuration(), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                        if (callListReportRequest.getDirection()==OUTGOING){
                            // Cost is formatted to the requested digits and its commas are
                            // removed, so the cell holds a plain number string.
                            tableList.add(Formatter.formatFloatingPoint(callTypeCostList.get(i).getCost().toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",","").trim());
                        }
                        // The label rounds count * 100 / total to a whole percent. For example, 30
                        // legs out of 120 gives 3000 / 120 = 25, so the label reads name - 25%.
                        // The slice value is the raw leg count.
                        chartList.add(
                                callType.concat(" - ").concat(String.valueOf(Math.round((Double.valueOf(callTypeCostList.get(i).getCount() * 100) / Double.parseDouble(sumOfCallTypeCallLeg.toString())))))
                                        .concat("%")
                        );
                        chartList.add(callTypeCostList.get(i).getCount());
                        break;
                    case "duration":
                        String durationCallType = this.callType.getCallTypeString(callTypeCostList.get(i).getCallType(), bundle);
                        tableList.add(durationCallType);
                        if (unitType != 1) {
                            tableList.add(callTypeCostList.get(i).getCallCount());
                        }
                        tableList.add(callTypeCostList.get(i).getCount());
                        tableList.add(DateTimeUtility.setDurationOfReports(callTypeCostList.get(i).getDuration(), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                        if (callListReportRequest.getDirection()==OUTGOING){
                            tableList.add(Formatter.formatFloatingPoint(callTypeCostList.get(i).getCost().toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                        }
                        // The share is computed from the raw duration before any formatting, so
                        // the percentage does not depend on durationType: 90 out of 360 shows 25%.
                        chartList.add(
                                durationCallType.concat(" - ").concat(String.valueOf(Math.round((Double.valueOf(callTypeCostList.get(i).getDuration() * 100) / Double.parseDouble(sumOfCallTypeDuration.toString())))))
                                        .concat("%")
                        );
                        // The slice value is parsed back from the formatted duration. A null type,
                        // 1 or 3 is always formatted with type 1 and parsed as a long, so that
                        // output must be a whole-number string. Type 2 is formatted with type 2
                        // and parsed as a double. Any other type adds no value, leaving the entry
                        // with only its label.
                        if(Objects.isNull(callListReportRequest.getDurationType()) || callListReportRequest.getDurationType()==3 || callListReportRequest.getDurationType()==1) {
                            chartList.add(Long.parseLong(DateTimeUtility.setDurationOfReports(callTypeCostList.get(i).getDuration(), 1, callListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        else if(callListReportRequest.getDurationType()==2){
                            chartList.add(Double.parseDouble(DateTimeUtility.setDurationOfReports(callTypeCostList.get(i).getDuration(), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint())));

                        }
                        break;
                    case "callcount":
                        String callCountCalType = this.callType.getCallTypeString(callTypeCostList.get(i).getCallType(), bundle);
                        tableList.add(callCountCalType);
                        if (unitType != 1) {
                            tableList.add(callTypeCostList.get(i).getCallCount());
                        }
                        tableList.add(callTypeCostList.get(i).getCount());
                        tableList.add(DateTimeUtility.setDurationOfReports(callTypeCostList.get(i).getDuration(), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                        if (callListReportRequest.getDirection()==OUTGOING){
                            tableList.add(Formatter.formatFloatingPoint(callTypeCostList.get(i).getCost().toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                        }
                        // When unitType is 1 the rows carry no call count, so this case adds
                        // nothing to the entry. An empty list still reaches chartListForPieChart
                        // for the row, and no other slice is added later.
                        if (unitType != 1) {
                            chartList.add(
                                    callCountCalType.concat(" - ").concat(String.valueOf(Math.round((Double.valueOf(callTypeCostList.get(i).getCallCount() * 100) / Double.parseDouble(sumOfCallTypeCallCount.toString())))))
                                            .concat("%")
                            );
                            chartList.add(callTypeCostList.get(i).getCallCount());
                        }
                        break;
                    case "cost":
                        String costBundle = this.callType.getCallTypeString(callTypeCostList.get(i).getCallType(), bundle);
                        tableList.add(costBundle);
                        if (unitType != 1) {
                            tableList.add(callTypeCostList.get(i).getCallCount());
                        }
                        tableList.add(callTypeCostList.get(i).getCount());
                        tableList.add(DateTimeUtility.setDurationOfReports(callTypeCostList.get(i).getDuration(), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                        // Cost is shown and charted only for outgoing reports. For any other
                        // direction the row has no cost column and the chart entry stays empty.
                        if (callListReportRequest.getDirection()==OUTGOING){
                            tableList.add(Formatter.formatFloatingPoint(callTypeCostList.get(i).getCost().toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                            chartList.add(costBundle.concat(" - ").concat(String.valueOf(Math.round((Double.valueOf(callTypeCostList.get(i).getCost() * 100) / Double.parseDouble(sumOfCallTypeCost.toString()))))).concat(
                                    "%"));
                            // The slice value is the same formatted, comma-free cost string as the
                            // table cell, parsed to a double, so the chart uses the table's
                            // rounding. Double.parseDouble cannot read commas, which is why they
                            // are removed first.
                            chartList.add(Double.parseDouble(Formatter.formatFloatingPoint(callTypeCostList.get(i).getCost().toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()));
                        }
                        break;
                    default:
                        // A second check for unknown sort columns follows after the loop, so the
                        // request is rejected even when the repository returns no rows.
                        throw new BadRequestException(bundle.getString("Sort_Col_Error"));

                }
                // The entry is added even when its case left it empty, so the chart list holds
                // exactly one element per shown row before the other slice.
                chartListForPieChart.add(chartList);
                Map<String, List<Object>> payLoadData = new HashMap<>();
                List<Object> payLoadArray = new ArrayList<>();
                // The raw call type code, not the localized name, is stored under the key
                // directory in a map that becomes the last cell of the row. Each row therefore
                // keeps the code next to its display name.
                payLoadArray.add(0, callTypeCostList.get(i).getCallType());
                payLoadData.put("directory", payLoadArray);
                tableList.add(payLoadData);
                tableData.add(tableList);
            } else {
                // Rows past the fifth only accumulate. Call count follows the same unitType rule
                // as the grand total, so the other figures and the totals stay comparable.
                sumOfOtherCallLeg = sumOfOtherCallLeg + callTypeCostList.get(i).getCount();
                if (unitType != 1) {
                    sumOfOtherCallCount = sumOfOtherCallCount + callTypeCostList.get(i).getCallCount();
                }
                sumOfOtherDuration = sumOfOtherDuration + callTypeCostList.get(i).getDuration();
                sumOfOtherCost = sumOfOtherCost + callTypeCostList.get(i).getCost();
            }
        }
        // The other slice is appended after the top five and uses the same measure as the slices
        // above it, so its share is measured against the same total. For callleg and duration it
        // is appended even with five rows or fewer, when its sum is 0. This switch also rejects
        // unknown sort columns, which covers an empty row list where the first switch never runs.
        switch(sortCol){
            case "callleg":
                chartListForPieChart.add(reportUtility.createOtherCostListForChartList(user, sumOfOtherCallLeg, sumOfCallTypeCallLeg));
                break;
            case "duration":
                chartListForPieChart.add(reportUtility.createOtherCostListForChartList(user, sumOfOtherDuration, sumOfCallTypeDuration));
                break;
            case "callcount":
                if (unitType != 1) {
                    chartListForPieChart.add(reportUtility.createOtherCostListForChartList(user, sumOfOtherCallCount, sumOfCallTypeCallCount));

                }
                break;
            case "cost":
                if (callListReportRequest.getDirection()==OUTGOING){
                    // For cost, the other sum and the grand total are both formatted to the
                    // requested digits, stripped of commas and parsed back to Double. The other
                    // slice then carries the same rounding as the per-row cost values. For any
                    // direction other than outgoing, no other slice is added.
                    chartListForPieChart.add(reportUtility.createOtherCostListForChartList(user, Double.valueOf(Formatter.formatFloatingPoint(sumOfOtherCost.toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()), Double.valueOf(Formatter.formatFloatingPoint(sumOfCallTypeCost.toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "".trim()))));
                }
                break;
            default:
                throw new BadRequestException(bundle.getString("Sort_Col_Error"));

        }
        // Four response shapes come from two choices. A unitType other than 1 adds call count to
        // the total and other rows, and an outgoing direction adds cost and the Outgoing title.
        // Any other direction, including 0 for all calls, gets the Incoming title and no cost.
        if (unitType != 1) {
            if (callListReportRequest.getDirection()!=OUTGOING){
                // fillTotalTable receives the call count before the call legs, while
                // fillOtherTable on the next line receives the call legs before the call count.
                // Keep this order matched to the helpers when editing either call.
                final List<Object> budgetTotalTable = reportUtility.fillTotalTable(user, sumOfCallTypeCallCount, sumOfCallTypeCallLeg, DateTimeUtility.setDurationOfReports(sumOfCallTypeDuration, callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                final List<Object> budgetOtherTable = reportUtility.fillOtherTable(user, sumOfOtherCallLeg, sumOfOtherCallCount, DateTimeUtility.setDurationOfReports(sumOfOtherDuration, callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                final List<String> tableHeaders = reportUtility.fillHeadersTable(user,"Call_Type", callListReportRequest);

                // The other table is returned only when there are more than five rows, matching
                // the loop that folds rows from index 5 onward. The total row is always returned,
                // and the headers come from the request, so they line up with the optional
                // columns.
                return CostReportResponse.builder().chartData(chartListForPieChart).tableData(tableData).pageTitle(bundle.getString("Distribution_by_call_type").concat(" - ").concat(bundle.getString("Incoming"))).tableHeaders(tableHeaders).otherTable(callTypeCostList.size()>5?budgetOtherTable:null).tableTotal(budgetTotalTable).build();
            }
            else{
                // Both cost totals are passed as formatted strings with commas removed, placed
                // after the duration, so the total and other rows gain a cost cell only in this
                // outgoing branch.
                final List<Object> budgetTotalTable = reportUtility.fillTotalTable(user, sumOfCallTypeCallCount, sumOfCallTypeCallLeg, DateTimeUtility.setDurationOfReports(sumOfCallTypeDuration, callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(sumOfCallTypeCost.toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",","".trim()));
                final List<Object> budgetOtherTable = reportUtility.fillOtherTable(user, sumOfOtherCallLeg, sumOfOtherCallCount, DateTimeUtility.setDurationOfReports(sumOfOtherDuration, callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(sumOfOtherCost.toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",","").trim());
                final List<String> tableHeaders = reportUtility.fillHeadersTable(user,"Call_Type", callListReportRequest);

                return CostReportResponse.builder().chartData(chartListForPieChart).tableData(tableData).pageTitle(bundle.getString("Distribution_by_call_type").concat(" - ").concat(bundle.getString("Outgoing"))).tableHeaders(tableHeaders).otherTable(callTypeCostList.size()>5?budgetOtherTable:null).tableTotal(budgetTotalTable).build();
            }
        } else {
            if (callListReportRequest.getDirection()!=OUTGOING){
                // With unitType 1 the call-count sums stay 0, so both rows use the overloads
                // without call count and hold only call legs and the formatted duration.
                final List<Object> budgetTotalTable = reportUtility.fillTotalTable(user, sumOfCallTypeCallLeg, DateTimeUtility.setDurationOfReports(sumOfCallTypeDuration, callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                final List<Object> budgetOtherTable = reportUtility.fillOtherTable(user, sumOfOtherCallLeg, DateTimeUtility.setDurationOfReports(sumOfOtherDuration, callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                final List<String> tableHeaders = reportUtility.fillHeadersTable(user,"Call_Type", callListReportRequest);

                return CostReportResponse.builder().chartData(chartListForPieChart).tableData(tableData).pageTitle(bundle.getString("Distribution_by_call_type").concat(" - ").concat(bundle.getString("Incoming"))).tableHeaders(tableHeaders).otherTable(callTypeCostList.size()>5?budgetOtherTable:null).tableTotal(budgetTotalTable).build();

            }

            else{
                // The outgoing shape matches the branch above, with the call count left out. The
                // cost totals are formatted to the requested digits and passed as strings after
                // the duration.
                final List<Object> budgetTotalTable = reportUtility.fillTotalTable(user, sumOfCallTypeCallLeg, DateTimeUtility.setDurationOfReports(sumOfCallTypeDuration, callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(sumOfCallTypeCost.toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",","".trim()));
                final List<Object> budgetOtherTable = reportUtility.fillOtherTable(user, sumOfOtherCallLeg, DateTimeUtility.setDurationOfReports(sumOfOtherDuration, callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(sumOfOtherCost.toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",","").trim());
                final List<String> tableHeaders = reportUtility.fillHeadersTable(user,"Call_Type", callListReportRequest);

                return CostReportResponse.builder().chartData(chartListForPieChart).tableData(tableData).pageTitle(bundle.getString("Distribution_by_call_type").concat(" - ").concat(bundle.getString("Outgoing"))).tableHeaders(tableHeaders).otherTable(callTypeCostList.size()>5?budgetOtherTable:null).tableTotal(budgetTotalTable).build();

            }
        }
    }
}
