/*
 * Builds the most-called-numbers report: chart entries and table rows for the first five groups
 * returned, one Other aggregate for the rest, and a totals row. getNumberData reads two read
 * permissions that decide how numbers are masked and loads the grouped rows from the repository.
 * It sums the totals first, because every percentage label divides by them, then walks the rows
 * once, sending the first five to chart and table rows and folding the rest into other sums. The
 * sort column chooses what the chart plots, the unit type decides whether call counts appear, and
 * the direction decides whether cost columns appear. ReportUtility shapes the other slice, the
 * total and other rows and the headers.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CallNumberCost;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICallNumberReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICallNumberReportNuxtService;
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

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Service;

@Service
public class CallNumberReportNuxtService implements ICallNumberReportNuxtService {
    private ReportUtility reportUtility;
    private PhoneNumberFormat phoneNumberFormat;
    private IPermissionsRepository permissionsRepository;
    private ICallNumberReportNuxtRepository callNumberReportRepository;
    /**
     * Codes compared with request values: ALL for the unit type, OUTGOING and INCOMING for the
     * direction.
     */
    public static final int ALL=0;
    private static final int OUTGOING=1;
    private static final int INCOMING=2;


    @Override
    public CostReportResponse getNumberData(CallListReportNuxtRequest request, User user) throws BadRequestException {
        // Localizes the placeholder group name, the Other and title labels, and the sort error
        // message.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Both permission values go into every maskNumber call and decide how much of a numeric
        // label is shown.
        Integer readF = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(),"report.grid.number.site");
        Integer phoneBookPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(),"phonebook");
        // Only the first five rows in list order get their own chart and table entries, so the
        // order the repository returns is the order shown.
        List<CallNumberCost> callNumberCostList = callNumberReportRepository.getNumberCosts(request);
        // A null unit type or ALL (0) is treated as 1, and unit type 1 means no call-count values
        // are read or shown; for example, 0 becomes 1 and 3 stays 3.
        Integer unitType = (request.getUnitType() != null && request.getUnitType() != ALL) ? request.getUnitType() : 1;
        Integer direction = request.getDirection();

        Long totalDuration=0L, totalCount=0L, totalCallCount =0L;
        Double totalCost=0.0;

        // Totals must be complete before the second loop because every share divides by them. Call
        // counts are summed only when the unit type isn't 1, so totalCallCount stays 0 otherwise.
        for(int i=0; i<callNumberCostList.size(); i++){
            totalDuration = totalDuration + callNumberCostList.get(i).getDuration();
            totalCount = totalCount + callNumberCostList.get(i).getCount();
            if(unitType.intValue() != 1){
                totalCallCount = totalCallCount + callNumberCostList.get(i).getCallCount();
            }
            totalCost = totalCost + callNumberCostList.get(i).getCost();
        }

        List<Object> tableList = new ArrayList<>();
        List<Object> chartList = new ArrayList<>();
        // Running sums for rows from index 5 onward, which feed the Other chart slice and the
        // Other table row.
        Long otherDurationValues = 0L, otherCountValues = 0L, otherCallCountValues = 0L;
        Double otherCostValues =0.0;
        // A null sort column becomes "", which reaches the default case and is rejected with
        // Sort_Col_Error.
        String sortCol = request.getSortCol()!=null ? request.getSortCol():"";

        for(int i=0; i< callNumberCostList.size(); i++) {
            // Rows 0 to 4 get their own entries and every later row only adds to the other sums.
            // For example, 8 rows give 5 table rows plus one Other row built from rows 5 to 7.
            if(i<5) {
                List<Object> chartArray = new ArrayList<>();
                List<Object> tableArray = new ArrayList<>();
                // The placeholder id is replaced by its localized text in the row itself, so the
                // chart label, the table label and the phone_description link below all use the
                // localized text.
                if(callNumberCostList.get(i).getGroupId().equals("Unknown_or_private")){
                    callNumberCostList.get(i).setGroupId(bundle.getString("Unknown_or_private"));
                }
                // Each chart entry is a pair: a label with its percentage share, then the plotted
                // value.
                switch (sortCol){
                    case "callleg":
                        if(unitType.intValue() != 1){
                            // Characters other than letters, digits and underscore are removed
                            // only for the numeric check. If the rest parses as a number, the
                            // label is the masked number, otherwise the group id itself, followed
                            // by " - " and the rounded share. For example, call count 25 out of
                            // 200 is 12.5, which rounds to 13 and gives "... - 13%"; with a total
                            // of 0 the division gives NaN, which Math.round turns into 0.
                            chartArray.add(
                                    NumberUtils.isParsable(callNumberCostList.get(i).getGroupId().replaceAll("[^a-zA-Z0-9_]", ""))? phoneNumberFormat.maskNumber(callNumberCostList.get(i).getGroupId(), readF, phoneBookPermission)
                                            .concat(" - ")
                                            .concat(String.valueOf(Math.round((((Double.valueOf(callNumberCostList.get(i).getCallCount()*100L)))/Double.parseDouble(totalCallCount.toString()))))).concat("%"):
                                            callNumberCostList.get(i).getGroupId()
                                                    .concat(" - ")
                                                    .concat(String.valueOf(Math.round((((Double.valueOf(callNumberCostList.get(i).getCallCount()*100L)))/Double.parseDouble(totalCallCount.toString()))))).concat("%")
                            );
                            // For callleg the plotted value is always the row count, even when the
                            // label share is based on call counts.
                            chartArray.add(callNumberCostList.get(i).getCount());
                        }
                        else{
                            // With unit type 1 the share is count over totalCount, the only total
                            // available.
                            chartArray.add(
                                    NumberUtils.isParsable(callNumberCostList.get(i).getGroupId().replaceAll("[^a-zA-Z0-9_]", ""))? phoneNumberFormat.maskNumber(callNumberCostList.get(i).getGroupId(), readF, phoneBookPermission)
                                            .concat(" - ")
                                            .concat(String.valueOf(Math.round((((Double.valueOf(callNumberCostList.get(i).getCount()*100L)))/Double.parseDouble(totalCount.toString()))))).concat("%"):
                                            callNumberCostList.get(i).getGroupId()
                                                    .concat(" - ")
                                                    .concat(String.valueOf(Math.round((((Double.valueOf(callNumberCostList.get(i).getCount()*100L)))/Double.parseDouble(totalCount.toString()))))).concat("%")
                            );
                            chartArray.add(callNumberCostList.get(i).getCount());
                        }
                        break;
                    case "callcount":
                        // With unit type 1 there are no call counts, so this case adds nothing to
                        // the chart entry.
                        if(unitType.intValue() != 1){
                            chartArray.add(
                                    NumberUtils.isParsable(callNumberCostList.get(i).getGroupId().replaceAll("[^a-zA-Z0-9_]", ""))? phoneNumberFormat.maskNumber(callNumberCostList.get(i).getGroupId(), readF, phoneBookPermission)
                                            .concat(" - ")
                                            .concat(String.valueOf(Math.round((((Double.valueOf(callNumberCostList.get(i).getCallCount()*100L)))/Double.parseDouble(totalCallCount.toString()))))).concat("%"):
                                            callNumberCostList.get(i).getGroupId()
                                                    .concat(" - ")
                                                    .concat(String.valueOf(Math.round((((Double.valueOf(callNumberCostList.get(i).getCallCount()*100L)))/Double.parseDouble(totalCallCount.toString()))))).concat("%")
                            );
                            chartArray.add(callNumberCostList.get(i).getCallCount());
                        }
                        break;
                    case "duration":
                        // The share uses count for unit type 1 or incoming calls, and call count
                        // otherwise.
                        if(unitType.intValue() == 1 || direction.intValue() == INCOMING) {
                            chartArray.add(
                                    NumberUtils.isParsable(callNumberCostList.get(i).getGroupId().replaceAll("[^a-zA-Z0-9_]", ""))? phoneNumberFormat.maskNumber(callNumberCostList.get(i).getGroupId(), readF, phoneBookPermission) // callNumber mask
                                            .concat(" - ")
                                            .concat(String.valueOf(Math.round((((Double.valueOf(callNumberCostList.get(i).getCount()*100L)))/Double.parseDouble(totalCount.toString()))))).concat("%"):
                                            callNumberCostList.get(i).getGroupId()  // phone, desc mask
                                                    .concat(" - ")
                                                    .concat(String.valueOf(Math.round((((Double.valueOf(callNumberCostList.get(i).getCount()*100L)))/Double.parseDouble(totalCount.toString()))))).concat("%")
                            );
                        }
                        else{
                            chartArray.add(
                                    NumberUtils.isParsable(callNumberCostList.get(i).getGroupId().replaceAll("[^a-zA-Z0-9_]", ""))? phoneNumberFormat.maskNumber(callNumberCostList.get(i).getGroupId(), readF, phoneBookPermission)
                                            .concat(" - ")
                                            .concat(String.valueOf(Math.round((((Double.valueOf(callNumberCostList.get(i).getCallCount()*100L)))/Double.parseDouble(totalCallCount.toString()))))).concat("%"):
                                            callNumberCostList.get(i).getGroupId()
                                                    .concat(" - ")
                                                    .concat(String.valueOf(Math.round((((Double.valueOf(callNumberCostList.get(i).getCallCount()*100L)))/Double.parseDouble(totalCallCount.toString()))))).concat("%")
                            );
                        }
                        // Duration types null, 1 and 3 plot a whole number formatted with type 1
                        // and parsed as Long. Type 2 keeps the request's decimal digits and is
                        // parsed as Double. Any other type adds no value.
                        if(Objects.isNull(request.getDurationType()) || request.getDurationType().intValue() == 1 || request.getDurationType().intValue() == 3){
                            chartArray.add(
                                    Long.parseLong(DateTimeUtility.setDurationOfReports(callNumberCostList.get(i).getDuration(), 1,  request.getDigitsAfterFloatPoint()))
                            );
                        } else if(request.getDurationType().intValue() == 2){
                            chartArray.add(
                                    Double.parseDouble(DateTimeUtility.setDurationOfReports(callNumberCostList.get(i).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                        break;
                    case "cost":
                        // Cost is plotted only for outgoing calls. The share is
                        // cost*100/totalCost, so 12.4 out of 50.0 gives 24.8 and the label shows
                        // "25%".
                        if(direction.intValue() == OUTGOING) {
                            chartArray.add(
                                    NumberUtils.isParsable(callNumberCostList.get(i).getGroupId().replaceAll("[^a-zA-Z0-9_]", ""))? phoneNumberFormat.maskNumber(callNumberCostList.get(i).getGroupId(), readF, phoneBookPermission)
                                            .concat(" - ")
                                            .concat(String.valueOf(Math.round((callNumberCostList.get(i).getCost()*100)/totalCost))).concat("%"): // callNumber mask
                                            callNumberCostList.get(i).getGroupId()  // phone, desc mask
                                                    .concat(" - ")
                                                    .concat(String.valueOf(Math.round((callNumberCostList.get(i).getCost()*100)/totalCost))).concat("%")
                            );
                            // The cost is formatted to the requested digits, thousands commas are
                            // removed, and the text is parsed back, so the plotted number matches
                            // the table's cost text.
                            chartArray.add(
                                    Double.valueOf(Formatter.formatFloatingPoint(callNumberCostList.get(i).getCost().toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim())
                            );
                        }
                        break;
                    default:
                        // Thrown on the first row when the sort column is unknown, before any
                        // entry is added.
                        throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                }
                chartList.add(chartArray);
                // Table columns in order: label (masked when numeric), call count (only when the
                // unit type isn't 1), count, duration text, cost (only for outgoing), and finally
                // the link entry.
                tableArray.add(NumberUtils.isParsable(callNumberCostList.get(i).getGroupId().replaceAll("[^a-zA-Z0-9_]", ""))? phoneNumberFormat.maskNumber(callNumberCostList.get(i).getGroupId(), readF, phoneBookPermission):callNumberCostList.get(i).getGroupId()); // callNumber mask
                if(unitType.intValue() != 1){ tableArray.add(callNumberCostList.get(i).getCallCount());}
                tableArray.add(callNumberCostList.get(i).getCount());
                // Unlike the chart value, the table keeps the formatted duration string for the
                // request's duration type.
                tableArray.add(DateTimeUtility.setDurationOfReports(callNumberCostList.get(i).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                if (request.getDirection().intValue()==OUTGOING){
                    tableArray.add(Formatter.formatFloatingPoint(callNumberCostList.get(i).getCost().toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                }
                // link section
                Map<String, List<Object>> fullNumber = new HashMap<>();
                List<Object> telNoArray = new ArrayList<>();
                // Ids starting with "+" become a phone_number link without the plus. When the
                // masked label contains "*", the link slot is null, so the number is never sent
                // out in full. Any other id becomes a phone_description link holding the id
                // itself.
                if(callNumberCostList.get(i).getGroupId().startsWith("+")){
                    if(tableArray.get(0).toString().contains("*")){
                        tableArray.add(null);
                    }
                    else {
                        telNoArray.add(
                                callNumberCostList.get(i).getGroupId().substring(1)
                        );
                        fullNumber.put("phone_number", telNoArray);
                        tableArray.add(fullNumber);
                    }
                }
                else{
                    telNoArray.add(
                            callNumberCostList.get(i).getGroupId()
                    );
                    fullNumber.put("phone_description", telNoArray);
                    tableArray.add(fullNumber);
                }
                tableList.add(tableArray);
            }
            else{
                // Call counts are added only when the unit type isn't 1, matching the totals loop.
                otherCountValues += callNumberCostList.get(i).getCount();
                if(unitType.intValue() != 1){
                    otherCallCountValues += callNumberCostList.get(i).getCallCount();
                }
                otherDurationValues += callNumberCostList.get(i).getDuration();
                otherCostValues = otherCostValues + callNumberCostList.get(i).getCost();
            }
        }
        // Appends the Other slice as share of the matching total. It also rejects an unknown sort
        // column when the list is empty and the loop never reached its default case.
        switch (sortCol){
            case "callleg":
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherCountValues, totalCount)); // add other values for chart
                break;
            case "callcount":
                if(unitType.intValue() != 1){
                    // With unit type 1 no Other slice is added, matching the empty call-count
                    // chart entries.
                    chartList.add(reportUtility.createOtherCostListForChartList(user, otherCallCountValues, totalCallCount)); // add other value for chart
                }
                break;
            case "duration":
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherDurationValues, totalDuration)); // add other value for chart
                break;
            case "cost":
                if(direction.intValue() == OUTGOING) {
                    // Other and total are both rounded to the requested digits before the share is
                    // computed, so the slice agrees with the displayed row costs.
                    chartList.add(reportUtility.createOtherCostListForChartList(user,
                            Double.valueOf(Formatter.formatFloatingPoint(otherCostValues.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()),
                            Double.valueOf(Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim())
                    )); // add other value for chart
                }
                break;
            default:
                throw new BadRequestException(bundle.getString("Sort_Col_Error"));
        }
        // Four shapes: a call-count column appears when the unit type isn't 1, and cost columns
        // appear when the direction is OUTGOING. Any other direction is titled Incoming.
        if(unitType.intValue() != 1){
            if(direction.intValue() == OUTGOING) {
                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalCount, DateTimeUtility.setDurationOfReports(totalDuration,request.getDurationType(), request.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(totalCost.toString(),request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCountValues, otherCallCountValues, DateTimeUtility.setDurationOfReports(otherDurationValues,request.getDurationType(), request.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(otherCostValues.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Tel_No", request);
                // The Other table is sent only when more than five rows exist, that is, when some
                // row was folded into the other sums.
                return CostReportResponse.builder().chartData(chartList).tableData(tableList)
                        .pageTitle(bundle.getString("Most_Called_Number_Cost").concat(" - ").concat(bundle.getString("Outgoing"))).tableHeaders(tableHeaders).otherTable(callNumberCostList.size()>5? tableOther:null).tableTotal(tableTotal).build();
            }
            else{
                // The non-outgoing variants pass no cost argument, so their total and other rows
                // have no cost column, matching the table rows above.
                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalCount, DateTimeUtility.setDurationOfReports(totalDuration,request.getDurationType(), request.getDigitsAfterFloatPoint()));
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCountValues, otherCallCountValues, DateTimeUtility.setDurationOfReports(otherDurationValues,request.getDurationType(), request.getDigitsAfterFloatPoint()));
                List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Tel_No", request);
                return CostReportResponse.builder().chartData(chartList).tableData(tableList)
                        .pageTitle(bundle.getString("Most_Called_Number_Cost").concat(" - ").concat(bundle.getString("Incoming"))).tableHeaders(tableHeaders).otherTable(callNumberCostList.size()>5? tableOther:null).tableTotal(tableTotal).build();
            }
        }
        else{
            if(direction.intValue() == OUTGOING) {
                // With unit type 1 the total and other rows omit call counts and start with the
                // row count.
                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCount, DateTimeUtility.setDurationOfReports(totalDuration,request.getDurationType(), request.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(totalCost.toString(),request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCountValues, DateTimeUtility.setDurationOfReports(otherDurationValues,request.getDurationType(), request.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(otherCostValues.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Tel_No", request);
                return CostReportResponse.builder().chartData(chartList).tableData(tableList)
                        .pageTitle(bundle.getString("Most_Called_Number_Cost").concat(" - ").concat(bundle.getString("Outgoing"))).tableHeaders(tableHeaders).otherTable(callNumberCostList.size()>5? tableOther:null).tableTotal(tableTotal).build();
            }
            else{
                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCount, DateTimeUtility.setDurationOfReports(totalDuration,request.getDurationType(), request.getDigitsAfterFloatPoint()));
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCountValues, DateTimeUtility.setDurationOfReports(otherDurationValues,request.getDurationType(), request.getDigitsAfterFloatPoint()));
                List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Tel_No", request);
                return CostReportResponse.builder().chartData(chartList).tableData(tableList)
                        .pageTitle(bundle.getString("Most_Called_Number_Cost").concat(" - ").concat(bundle.getString("Incoming"))).tableHeaders(tableHeaders).otherTable(callNumberCostList.size()>5? tableOther:null).tableTotal(tableTotal).build();
            }
        }
    }


    /**
     * Constructor injection supplies the report helpers, the number masking, the permission lookup
     * and the data repository.
     */
    public CallNumberReportNuxtService(final ReportUtility reportUtility,
                                     final PhoneNumberFormat phoneNumberFormat,
                                     final IPermissionsRepository permissionsRepository,
                                     final ICallNumberReportNuxtRepository callNumberReportRepository) {
        this.reportUtility = reportUtility;
        this.phoneNumberFormat = phoneNumberFormat;
        this.permissionsRepository = permissionsRepository;
        this.callNumberReportRepository = callNumberReportRepository;
    }
}
