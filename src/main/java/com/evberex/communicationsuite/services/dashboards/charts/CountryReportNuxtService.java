/*
 * Builds the per-country distribution report along the same path as the company report. Country
 * rows from the repository are summed in a first pass. The first five become table rows and chart
 * slices, and the rest are folded into an other bucket. The sort column picks the charted measure
 * and its percentage label; unit type decides whether call counts appear, and direction decides
 * whether costs appear. The final totals row, other row and title are chosen from both unit type
 * and direction through the matching ReportUtility overloads. Each table row ends with the country
 * code for drill-down.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.LocationReportEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICountryReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICountryReportNuxtService;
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
public class CountryReportNuxtService implements ICountryReportNuxtService {

    /**
     * Source of the country rows. The service never sorts them, so the repository's order decides
     * which five countries are listed one by one.
     */
    private ICountryReportNuxtRepository countryReportRepository;
    /**
     * Shared helper for the other chart slice, the totals and other rows, and the localized
     * headers.
     */
    private ReportUtility reportUtility;

    // outgoing, incoming and all calls type
    public final static int ALL = 0;
    private final static int OUTGOING = 1;
    private final static int INCOMING = 2;

    /**
     * Preconditions: unitType and direction must be non-null, since they are unboxed when compared
     * with the int constants. sortCol must be callcount, callleg, duration or cost. A null or
     * unknown value ends in BadRequestException with the localized Sort_Col_Error text, even for
     * an empty result, because the switch after the loop rejects it as well. Each listed country
     * code must parse as an int.
     */
    @Override
    public CostReportResponse getCountryData(CallListReportNuxtRequest request, User user) throws BadRequestException {
        //Initialize Bundle
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<LocationReportEntity> countryCostList = countryReportRepository.getCountryCosts(request);
        // When unit type equals OUTGOING, call counts are neither summed nor shown, and the final
        // branch uses the overloads without them.
        Integer unitType = request.getUnitType();
        Integer direction = request.getDirection();
        Long totalDuration = 0L;
        Double totalCost = 0D;
        // totalCount sums getCount, which the callleg sort charts and which fills the column where
        // the company report puts leg count.
        Long totalCount = 0L;
        Long totalCallCount = 0L;
        // The first pass covers every row, so the percentages and the totals row reflect the whole
        // list, not just the five listed countries.
        for (int i = 0; i < countryCostList.size(); i++) {
            totalDuration += countryCostList.get(i).getDuration();
            totalCount += countryCostList.get(i).getCount();
            if (unitType != OUTGOING) {
                totalCallCount += countryCostList.get(i).getCallCount();
            }
            // Costs are added as plain numbers and only formatted to the requested digits when
            // written out.
            totalCost += countryCostList.get(i).getCost();
        }
        List<Object> tableList = new ArrayList<>();
        List<Object> chartList = new ArrayList<>();
        Long otherDuration = 0L;
        Long otherCount = 0L;
        Long otherCallCount = 0L;
        Double otherCost = 0D;

        // A null sort column becomes an empty string, which matches no case and reaches the
        // default branch.
        String sortCol = request.getSortCol() != null ? request.getSortCol() : "";

        // Rows at indexes 0 to 4 are listed one by one; every later row goes into the other sums.
        for (int i = 0; i < countryCostList.size(); i++) {
            if (i < 5) {
                List<Object> tableArray = new ArrayList<>();
                List<Object> chartArray = new ArrayList<>();
                // Row layout is country name, call count (only when unit type is not OUTGOING),
                // count, formatted duration, cost (only when direction is OUTGOING), and the
                // drill-down payload appended last. Header order from fillHeadersTable must match
                // these shifting positions.
                tableArray.add(countryCostList.get(i).getCountryName());
                if (unitType != OUTGOING) {
                    tableArray.add(countryCostList.get(i).getCallCount());
                }
                tableArray.add(countryCostList.get(i).getCount());
                // The duration string follows the request's duration type and digit count.
                tableArray.add(DateTimeUtility.setDurationOfReports(countryCostList.get(i).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                if (request.getDirection() == OUTGOING) {
                    // The cost is formatted to the requested digits, with commas stripped and
                    // whitespace trimmed, so the cell is a plain numeric string.
                    tableArray.add(Formatter.formatFloatingPoint(countryCostList.get(i).getCost().toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                }

                //Check Sort Col parameter
                switch (sortCol) {
                    // Call count slices are built only when unit type is not OUTGOING. Otherwise
                    // chartArray stays empty but is still added to chartList below.
                    case "callcount":
                        if (unitType != OUTGOING) {
                            //create category array
                            chartArray.add(countryCostList.get(i).getCountryName().concat(" - ")
                                    .concat(String.valueOf(Math.round(Double.valueOf(countryCostList.get(i).getCallCount() * 100)
                                                    / Double.parseDouble(totalCallCount.toString())))).concat("%"));
                            chartArray.add(countryCostList.get(i).getCallCount());
                        }
                        break;
                    // Example: a country with count 1 out of a total of 3 gets 1*100/3.0 = 33.33,
                    // which rounds to 33, giving the label "Name - 33%".
                    case "callleg":
                        //Push first element to array ( Name + Percentage )
                        chartArray.add(countryCostList.get(i).getCountryName().concat(" - ").concat
                                (String.valueOf(Math.round(Double.valueOf(countryCostList.get(i).getCount() * 100)
                                        / Double.parseDouble(totalCount.toString())))).concat("%"));
                        //Push Leg count to array
                        chartArray.add(countryCostList.get(i).getCount());
                        break;
                    case "duration":
                        //Push first element to array ( Name + Percentage )
                        chartArray.add(countryCostList.get(i).getCountryName().concat(" - ").concat
                                (String.valueOf(Math.round(Double.valueOf(countryCostList.get(i).getDuration() * 100)            //Add Percentage
                                        / Double.parseDouble(totalDuration.toString())))).concat("%"));                     // Add % Symbol
                        //setDuration with DurationType parameter
                        if (Objects.isNull(request.getDurationType()) || request.getDurationType() == 1 || request.getDurationType() == 3) {
                            chartArray.add(Long.parseLong(DateTimeUtility.setDurationOfReports(countryCostList.get(i).getDuration(), 1, request.getDigitsAfterFloatPoint())));
                        } else if (request.getDurationType() == 2) {
                            chartArray.add( Double.parseDouble(DateTimeUtility.setDurationOfReports(countryCostList.get(i).getDuration(), request.getDurationType(),request.getDigitsAfterFloatPoint())));
                        }
                        break;
                    case "cost":
                        // Cost slices exist only for outgoing direction; for any other direction
                        // the entry stays empty.
                        if (direction == OUTGOING) {
                            //Push first element to array ( Name + Percentage )
                            chartArray.add(countryCostList.get(i).getCountryName().concat(" - ").concat(String.valueOf(
                                    Math.round(( Double.valueOf(countryCostList.get(i).getCost())                 //Percentage
                                                    * 100)
                                                    / Double.parseDouble(totalCost.toString())))).concat("%"));             //add % Symbol
                            //Push Cost To array
                            chartArray.add(Double.valueOf(Formatter.formatFloatingPoint(countryCostList.get(i).getCost().toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()));
                        }
                        break;
                    default:
                        // An unknown sort column aborts on the first row, before that row is added
                        // to either list.
                        throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                }
                // The chart entry is appended before the drill-down payload is attached, and it is
                // appended even when the case left it empty.
                chartList.add(chartArray);
                //Create object for Drill Down
                Map<String, List<Object>> payload = new HashMap<>();
                List<Object> payloadArray = new ArrayList<>();
                payloadArray.add(0,Integer.parseInt(countryCostList.get(i).getCountryCode()));
                payload.put("country", payloadArray);
                tableArray.add(payload);
                tableList.add(tableArray);
            } else {
                // Rows from the sixth onward only feed the other sums.
                otherCount += countryCostList.get(i).getCount();
                if (unitType != OUTGOING) {
                    otherCallCount += countryCostList.get(i).getCallCount();
                }
                otherDuration += countryCostList.get(i).getDuration();
                otherCost += countryCostList.get(i).getCost();
            }
        }

        // One extra chart entry for the other bucket is appended from the other amount and its
        // total. With five rows or fewer it is still added, with an other amount of zero.
        switch (sortCol) {
            case "callcount":
                if (unitType != OUTGOING) {
                    //Add Other List to chart Array
                    chartList.add(reportUtility.createOtherCostListForChartList(user, otherCallCount, totalCallCount));
                }
                break;
            case "callleg":
                //Add Other List to chart Array
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherCount, totalCount));
                break;
            case "duration":
                //Add Other List to chart Array
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherDuration, totalDuration));
                break;
            // The other cost and the total cost are both rounded through formatting, stripped of
            // commas and parsed back before being passed on.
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

        // There are four branches. When unit type is not OUTGOING, call counts go to
        // fillTotalTable and fillOtherTable; when it is OUTGOING, the overloads without them are
        // used. Inside each, direction OUTGOING adds the formatted cost and the Outgoing title.
        // Any other direction, ALL included, drops the cost and uses the Incoming title.
        if (unitType != OUTGOING) {
            if (direction == OUTGOING) {
                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalCount, DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint( totalCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                // fillOtherTable receives count before call count, the reverse of fillTotalTable's
                // order.
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount, otherCallCount, DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint( otherCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Country", request);
                // The other row is returned only when there are more than five countries;
                // otherwise otherTable is null.
                return CostReportResponse.builder()
                        .chartData(chartList)
                        .tableData(tableList)
                        .pageTitle(bundle.getString("Distribution_by_country").concat(" - ").concat(bundle.getString("Outgoing")))
                        .tableHeaders(tableHeaders)
                        .otherTable(countryCostList.size() > 5 ? tableOther : null)
                        .tableTotal(tableTotal)
                        .build();
            } else {
                // Same as the outgoing case above, but without the cost argument.
                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalCount, DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount, otherCallCount, DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Country", request);
                return CostReportResponse.builder()
                        .chartData(chartList)
                        .tableData(tableList)
                        .pageTitle(bundle.getString("Distribution_by_country").concat(" - ").concat(bundle.getString("Incoming")))
                        .tableHeaders(tableHeaders)
                        .otherTable(countryCostList.size() > 5 ? tableOther : null)
                        .tableTotal(tableTotal)
                        .build();
            }
        } else {
            // No call counts are passed here, since none were summed for this unit type.
            if (direction == OUTGOING) {
                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCount, DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount, DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Country", request);
                return CostReportResponse.builder()
                        .chartData(chartList)
                        .tableData(tableList)
                        .pageTitle(bundle.getString("Distribution_by_country").concat(" - ").concat(bundle.getString("Outgoing")))
                        .tableHeaders(tableHeaders)
                        .otherTable(countryCostList.size() > 5 ? tableOther : null)
                        .tableTotal(tableTotal)
                        .build();
            } else {
                // Smallest variant: only the count and the formatted duration go into the totals
                // and other rows.
                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCount, DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount, DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Country", request);
                return CostReportResponse.builder()
                        .chartData(chartList)
                        .tableData(tableList)
                        .pageTitle(bundle.getString("Distribution_by_country").concat(" - ").concat(bundle.getString("Incoming")))
                        .tableHeaders(tableHeaders)
                        .otherTable(countryCostList.size() > 5 ? tableOther : null)
                        .tableTotal(tableTotal)
                        .build();
            }
        }
    }

    // all the necessary initializations regarding access to the database information
    public CountryReportNuxtService(final ICountryReportNuxtRepository countryReportRepository, final ReportUtility reportUtility) {
        // Both collaborators arrive through this constructor, which Spring uses to inject them
        // into the service bean.
        this.countryReportRepository = countryReportRepository;
        this.reportUtility = reportUtility;
    }
}
