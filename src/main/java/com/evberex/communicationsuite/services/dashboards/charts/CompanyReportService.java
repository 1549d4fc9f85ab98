/*
 * Builds the per-company distribution report. It loads company rows from the repository and sums
 * duration, leg count, call count and cost over all of them. The first five rows then become table
 * rows and chart slices, and every later row is folded into an "other" bucket. The sort column
 * picks which measure the chart slices show, each as a percentage of its total. The request's unit
 * type decides whether call counts appear, and its direction decides whether costs appear.
 * ReportUtility builds the other slice, the totals row, the other row and the localized headers,
 * which are packed into a CostReportResponse.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCompanyCallEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICompanyReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICompanyReportService;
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
public class CompanyReportService implements ICompanyReportService {

    /**
     * Source of the company rows. The service never sorts them, so the repository's order alone
     * decides which five companies get their own row.
     */
    private ICompanyReportRepository companyReportRepository;
    /**
     * Shared helper that builds the other chart slice, the totals and other rows, and the
     * localized table headers.
     */
    private ReportUtility reportUtility;

    // outgoing, incoming and all calls type
    public final static int ALL = 0;
    private final static int OUTGOING = 1;
    private final static int INCOMING = 2;

    /**
     * Preconditions: unitType and direction must be non-null, because comparing them with the int
     * constants unboxes them. sortCol must be callcount, callleg, duration or cost. Any other
     * value ends in BadRequestException with the localized Sort_Col_Error text. This holds even
     * when the repository returns no rows, because the switch after the loop also rejects it.
     */
    @Override
    public CostReportResponse getCompanyData(CallListReportRequest request, User user) throws BadRequestException {
        //Initialize Bundle
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        //Call Company Table
        List<SummaryCompanyCallEntity> companyCostList = companyReportRepository.getCompanyCosts(request);
        // Unit type only controls whether call counts are summed and shown. When it equals
        // OUTGOING, totalCallCount and otherCallCount stay 0.
        Integer unitType = request.getUnitType();
        Integer direction = request.getDirection();
        //Initialize total variables
        Long totalDuration = 0L;
        Double totalCost = 0D;
        Long totalCallCount = 0L;
        Long totalLegCount = 0L;
        // The first pass sums every row, including those past the fifth, so each percentage
        // computed later is taken against the whole list.
        for (int i = 0; i < companyCostList.size(); i++) {
            totalDuration += companyCostList.get(i).getDuration();
            totalLegCount += companyCostList.get(i).getLegCount();
            if (unitType != OUTGOING) {
                totalCallCount += companyCostList.get(i).getCallCount();
            }
            // Costs are summed unrounded and only formatted to the requested digits when written
            // out.
            totalCost += Double.valueOf(companyCostList.get(i).getCost());
        }
        //Initialize list objects
        List<Object> tableList = new ArrayList<>();
        List<Object> chartList = new ArrayList<>();
        //Initialize variable for other table
        Long otherDuration = 0L;
        Long otherCallCount = 0L;
        Long otherLegCount = 0L;
        Double otherCost = 0D;

        // A null sort column becomes an empty string so the switches can run on it; the empty
        // string matches no case and falls into the default branch.
        String sortCol = request.getSortCol() != null ? request.getSortCol() : "";

        //Create list for table and chart
        for (int i = 0; i < companyCostList.size(); i++) {
            // less than 5
            if (i < 5) {
                //Create List of objects
                List<Object> tableArray = new ArrayList<>();
                // Each chart entry is a two-element list: a label of the form name, dash, rounded
                // percentage and percent sign, followed by the raw value. When a case's guard
                // fails, the list stays empty but is still appended to chartList.
                List<Object> chartArray = new ArrayList<>();
                //Add Company Name, Call Count, Leg Count, Duration and Cost to the table list
                tableArray.add(companyCostList.get(i).getName());
                // Row layout is name, call count (only when unit type is not OUTGOING), leg count,
                // formatted duration, cost (only when direction is OUTGOING), and finally the
                // drill-down map. Column positions therefore shift with these two request fields
                // and must line up with the headers from fillHeadersTable.
                if (unitType != OUTGOING) {
                    tableArray.add(companyCostList.get(i).getCallCount());
                }
                tableArray.add(companyCostList.get(i).getLegCount());
                // The duration is formatted according to the request's duration type and digit
                // count, and kept as a string for the table.
                tableArray.add(DateTimeUtility.setDurationOfReports(companyCostList.get(i).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                if (request.getDirection() == OUTGOING) {
                    // Commas are stripped from the formatted cost and whitespace is trimmed, so
                    // the table cell holds a plain numeric string.
                    tableArray.add(Formatter.formatFloatingPoint(companyCostList.get(i).getCost(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                }


                //Create object for Drill Down
                Map<String, Map<String, String>> drillDownObject = new HashMap<>();
                Map<String, String> drillDownValues = new HashMap<>();
                //Add Id and Name to Drill Down Object
                drillDownValues.put("value", companyCostList.get(i).getCompanyId().toString());
                drillDownValues.put("text", companyCostList.get(i).getName());
                drillDownObject.put("company", drillDownValues);
                tableArray.add(drillDownObject);

                //Check Sort Col parameter
                switch (sortCol) {
                    // Example: a company with 30 calls out of a total of 120 gets 30*100/120.0 =
                    // 25.0, rounded to 25, giving the label "Name - 25%".
                    case "callcount":
                        if (unitType != OUTGOING) {
                            //create category array
                            chartArray.add(companyCostList.get(i).getName().concat(" - ").concat
                                        (String.valueOf(Math.round(Double.valueOf(companyCostList.get(i).getCallCount() * 100)
                                                / Double.parseDouble(totalCallCount.toString())))).concat("%"));
                            chartArray.add(companyCostList.get(i).getCallCount());
                        }
                        break;
                    case "callleg":
                        //Push first element to array ( Name + Percentage )
                        chartArray.add(companyCostList.get(i).getName().concat(" - ").concat
                                (String.valueOf(Math.round(Double.valueOf(companyCostList.get(i).getLegCount() * 100)
                                        / Double.parseDouble(totalLegCount.toString())))).concat("%"));
                        //Push Leg count to array
                        chartArray.add(companyCostList.get(i).getLegCount());
                        break;
                    case "duration":
                        //Push first element to array ( Name + Percentage )
                        chartArray.add( companyCostList.get(i).getName().concat(" - ").concat
                                (String.valueOf(Math.round(Double.valueOf(companyCostList.get(i).getDuration() * 100)            //Add Percentage
                                        / Double.parseDouble(totalDuration.toString())))).concat("%"));                     // Add % Symbol
                        //setDuration with DurationType parameter
                        if (Objects.isNull(request.getDurationType()) || request.getDurationType() == 1 || request.getDurationType() == 3) {
                            chartArray.add( Long.parseLong(DateTimeUtility.setDurationOfReports(companyCostList.get(i).getDuration(), 1, request.getDigitsAfterFloatPoint())));
                         } else if (request.getDurationType() == 2) {
                            chartArray.add( Double.parseDouble(DateTimeUtility.setDurationOfReports(companyCostList.get(i).getDuration(), request.getDurationType(),request.getDigitsAfterFloatPoint())));
                         }
                        break;
                    case "cost":
                        // Cost slices exist only for outgoing direction; for other directions the
                        // entry gets neither label nor value.
                        if (direction == OUTGOING) {
                        //Push first element to array ( Name + Percentage )
                            chartArray.add( companyCostList.get(i).getName().concat(" - ").concat(String.valueOf(
                                    Math.round((   Double.valueOf( companyCostList.get(i).getCost())                 //Percentage
                                                 * 100)
                                                 / Double.parseDouble(totalCost.toString())))).concat("%"));             //add % Symbol
                            //Push Cost To array
                            chartArray.add( Double.valueOf( Formatter.formatFloatingPoint( companyCostList.get(i).getCost(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()));
                        }
                        break;
                    default:
                        // An unknown sort column aborts on the first row, before that row is added
                        // to either list.
                        throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                }


                tableList.add(tableArray);
                chartList.add(chartArray);

            } else {

                // Rows from the sixth onward are added to the other sums instead of being listed.
                otherLegCount += companyCostList.get(i).getLegCount();
                if (unitType != OUTGOING) {
                    otherCallCount += companyCostList.get(i).getCallCount();
                }
                otherDuration += companyCostList.get(i).getDuration();
                otherCost += Double.valueOf(companyCostList.get(i).getCost());
            }
        }

        // The second switch appends one more chart entry for the other bucket, built from the
        // other amount and the matching total. It is appended even with five rows or fewer, in
        // which case the other amount is zero.
        switch (sortCol) {
            case "callcount":
                if (unitType != OUTGOING) {
                    //Add Other List to chart Array
                    chartList.add(reportUtility.createOtherCostListForChartList(user, otherCallCount, totalCallCount));
                }
                break;
            case "callleg":
                //Add Other List to chart Array
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherLegCount, totalLegCount));
                break;
            case "duration":
                //Add Other List to chart Array
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherDuration, totalDuration));
                break;
            // Both the other cost and the total cost are formatted to the requested digits,
            // stripped of commas and parsed back before being handed over, so the other slice uses
            // rounded figures.
            case "cost":
                //Check if direction is outgoing, then push the cost
                if (direction == OUTGOING) {
                    //Add Other List to chart Array
                    chartList.add(reportUtility.createOtherCostListForChartList(user, Double.valueOf(Formatter.formatFloatingPoint( otherCost.toString(),request.getDigitsAfterFloatPoint())
                                                .replaceAll(",","")
                                                .trim())
                                        ,         Double.valueOf(Formatter.formatFloatingPoint( totalCost.toString(),request.getDigitsAfterFloatPoint())
                                                .replaceAll(",","")
                                                .trim())
                    ));
                }
                break;
            default:
                throw new BadRequestException(bundle.getString("Sort_Col_Error"));
        }

        // Direction alone picks the branch. OUTGOING builds the totals and other rows with a cost
        // column and an Outgoing title. Every other value, ALL included, uses the overloads
        // without cost and the Incoming title.
        if (direction == OUTGOING) {
        List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalLegCount, DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
        // fillOtherTable takes leg count before call count, the reverse of fillTotalTable's order.
        List<Object> tableOther = reportUtility.fillOtherTable(user, otherLegCount, otherCallCount, DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
        List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Company", request);
        // The other row is returned only when there are more than five companies; otherwise
        // otherTable is null.
        return CostReportResponse.builder()
                .chartData(chartList)
                .tableData(tableList)
                .pageTitle(bundle.getString("Distribution_by_company").concat(" - ").concat(bundle.getString("Outgoing")))
                .tableHeaders(tableHeaders)
                .otherTable(companyCostList.size() > 5 ? tableOther : null)
                .tableTotal(tableTotal)
                    .build();
        } else {
        // Same totals and other rows as above, but without the cost argument.
        List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalLegCount, DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
        List<Object> tableOther = reportUtility.fillOtherTable(user, otherLegCount, otherCallCount, DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
        List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Company", request);
            return CostReportResponse.builder()
                    .chartData(chartList)
                    .tableData(tableList)
                    .pageTitle(bundle.getString("Distribution_by_company").concat(" - ").concat(bundle.getString("Incoming")))
                    .tableHeaders(tableHeaders)
                    .otherTable(companyCostList.size() > 5 ? tableOther : null)
                    .tableTotal(tableTotal)
                    .build();
        }
    }

    // all the necessary initializations regarding access to the database information
    public CompanyReportService(final ICompanyReportRepository companyReportRepository, final ReportUtility reportUtility) {
        // Both collaborators arrive through this constructor, which Spring uses to inject them
        // into the service bean.
        this.companyReportRepository = companyReportRepository;
        this.reportUtility = reportUtility;
    }
}
