/*
 * Builds the distribution-by-city report from per-city rows returned by the repository. A first
 * pass sums duration, leg count, call count and cost over all rows. A second pass turns the first
 * five rows into table rows and chart slices and folds every later row into an "other" bucket. The
 * request's sort column picks the measure each chart slice carries, its unit type decides whether
 * call counts appear, and its direction decides whether cost appears and which title is used.
 * ReportUtility builds the other slice, totals, other row and headers, and everything is packed
 * into a CostReportResponse.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.LocationReportEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICityReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICityReportService;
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
 * Spring service whose two collaborators arrive through the constructor and are not reassigned
 * anywhere in this class.
 */
@Service
public class CityReportService implements ICityReportService {

    /**
     * Source of the per-city rows. The first five rows are used in the order this repository
     * returns them, so that order decides which cities are shown separately.
     */
    private ICityReportRepository cityReportRepository;
    private ReportUtility reportUtility;

    public static final int ALL = 0;
    /**
     * Compared with the request's unit type. When they are equal, the call-count column,
     * call-count total and call-count chart slice are all left out.
     */
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Throws BadRequestException with the localized Sort_Col_Error text unless the sort column is
     * duration, callleg, callcount or cost. This holds even when there are no rows, because the
     * switch after the loop repeats the check.
     */
    @Override
    public CostReportResponse getCityData(CallListReportRequest callListReportRequest, User user) throws BadRequestException {

        // Bundle for the user's locale. It supplies the sort-column error text and the page title
        // pieces.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<LocationReportEntity> cityCostList = cityReportRepository.getCityCosts(callListReportRequest);

        Integer unitType = callListReportRequest.getUnitType();
        Integer direction = callListReportRequest.getDirection();

        Long totalDuration = 0l;
        Double totalCost = 0.0;
        Long totalCount = 0l;
        Long totalCallCount = 0l;

        // Totals cover every row, not just the first five, so each slice's percentage is a share
        // of the whole. Call counts are only summed when the unit type is not OUTGOING; otherwise
        // totalCallCount stays 0.
        for(int i=0; i<cityCostList.size(); i++){

            totalDuration = totalDuration + cityCostList.get(i).getDuration();
            totalCount = totalCount + cityCostList.get(i).getCount();
            if(unitType!=OUTGOING)
                totalCallCount = totalCallCount + cityCostList.get(i).getCallCount();
            totalCost = totalCost + cityCostList.get(i).getCost();
        }

        List<Object> tableList = new ArrayList<>();
        List<Object> chartList = new ArrayList<>();

        Long otherDuration = 0l;
        Long otherCount = 0l;
        Long otherCallCount = 0l;
        Double otherCost = 0.0;

        // A null sort column becomes an empty string because switching on a null String throws
        // NullPointerException. The empty string falls to the default branch and raises
        // BadRequestException instead.
        String sortCol = callListReportRequest.getSortCol()!=null?callListReportRequest.getSortCol():"";
        for(int i=0; i<cityCostList.size(); i++){

            // Indices 0 to 4 produce visible rows and slices. Rows from index 5 on only feed the
            // other totals.
            if(i<5) {

                // Table row column order is: name, call count (unless OUTGOING), leg count,
                // formatted duration, cost (direction 1 only), then a code map. This order has to
                // line up with the headers from fillHeadersTable.
                List<Object> tableArray = new ArrayList<>();
                List<Object> chartArray = new ArrayList<>();
                tableArray.add(cityCostList.get(i).getCityName());
                if (unitType != OUTGOING)
                    tableArray.add(cityCostList.get(i).getCallCount());
                tableArray.add(cityCostList.get(i).getCount());

                tableArray.add(DateTimeUtility.setDurationOfReports(cityCostList.get(i).getDuration(), callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                // The cost column is added only for direction 1. Commas are stripped from the
                // formatted text so that the value is plain digits.
                if (callListReportRequest.getDirection() == 1 )
                    tableArray.add(Formatter.formatFloatingPoint(cityCostList.get(i).getCost().toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());


                switch (sortCol) {
                    case "duration":

                        // The slice label is the share of total duration rounded to a whole
                        // percent. For example, duration 250 of total 1000 gives 25000 / 1000.0 =
                        // 25.0, which becomes "Name - 25%".
                        chartArray.add(cityCostList.get(i).getCityName().concat(" - ").concat(String.valueOf(Math.round(Double.valueOf(cityCostList.get(i).getDuration()* 100) / Double.parseDouble(totalDuration.toString())))).concat("%"));
                        // A null duration type, type 1 or type 3 all yield a Long value formatted
                        // as type 1. Type 2 yields a Double formatted with the requested digits.
                        // Any other type adds only the label.
                        if(Objects.isNull(callListReportRequest.getDurationType())||callListReportRequest.getDurationType()==1||callListReportRequest.getDurationType()==3)
                            chartArray.add(Long.parseLong(DateTimeUtility.setDurationOfReports(cityCostList.get(i).getDuration(),1,callListReportRequest.getDigitsAfterFloatPoint())));
                        else if(callListReportRequest.getDurationType()==2)
                         chartArray.add(Double.parseDouble(DateTimeUtility.setDurationOfReports(cityCostList.get(i).getDuration(),callListReportRequest.getDurationType(),callListReportRequest.getDigitsAfterFloatPoint())));
                        break;
                    case "callleg":

                        // Leg-count share, for example 3 legs of 12 gives 300 / 12.0 = 25 and the
                        // label "Name - 25%". The raw count is the slice value.
                        chartArray.add(cityCostList.get(i).getCityName().concat(" - ").concat(String.valueOf(Math.round(Double.valueOf(cityCostList.get(i).getCount()* 100) / Double.parseDouble(totalCount.toString())))).concat("%"));
                        chartArray.add(cityCostList.get(i).getCount());
                        break;
                    case "callcount":

                        // With OUTGOING units this case adds nothing, leaving the slice list
                        // empty.
                        if (unitType != OUTGOING) {
                            chartArray.add(cityCostList.get(i).getCityName().concat(" - ").concat(String.valueOf(Math.round(Double.valueOf(cityCostList.get(i).getCallCount()* 100) / Double.parseDouble(totalCallCount.toString())))).concat("%"));
                            chartArray.add(cityCostList.get(i).getCallCount());
                        }
                        break;
                    case "cost":
                        // Only direction 1 carries cost. The percentage uses the raw cost, while
                        // the slice value is the cost formatted to the requested digits and parsed
                        // back to a Double.
                        if (direction == 1) {

                            chartArray.add(cityCostList.get(i).getCityName().concat(" - ").concat(String.valueOf(Math.round(Double.valueOf(cityCostList.get(i).getCost()* 100) / Double.parseDouble(totalCost.toString())))).concat("%"));
                            chartArray.add(Double.valueOf(Formatter.formatFloatingPoint(cityCostList.get(i).getCost().toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()));
                        }
                        break;
                    default:
                        // Thrown on the first row, before any row has been stored in either list.
                        throw new BadRequestException(rb.getString("Sort_Col_Error"));
                }

                // The slice is appended even when the case added nothing, so the chart list still
                // has one entry per shown row.
                chartList.add(chartArray);

                // Country and city codes are each wrapped in a one-element list under the keys
                // "country" and "city". This map becomes the last column of the table row.
                Map<String, List<Object>> payload = new HashMap<>();
                List<Object> country = new ArrayList<>();
                country.add(0, Integer.parseInt(cityCostList.get(i).getCountryCode()));
                List<Object> city = new ArrayList<>();
                // Integer.parseInt throws NumberFormatException on an empty string, so an empty
                // city code is stored as the string itself.
                if(!cityCostList.get(i).getCityCode().equals("")){
                    city.add(0, Integer.parseInt(cityCostList.get(i).getCityCode()));
                }
                else{
                    city.add(0, cityCostList.get(i).getCityCode());
                }
                payload.put("city",city);
                payload.put("country",country);
                tableArray.add(payload);
                tableList.add(tableArray);
            }
            else{

                // Rows past the fifth are summed into the other bucket using the same measures and
                // the same unit-type rule as the totals.
                otherCount = otherCount + cityCostList.get(i).getCount();
                if(unitType!=OUTGOING)
                    otherCallCount = otherCallCount + cityCostList.get(i).getCallCount();
                otherDuration = otherDuration + cityCostList.get(i).getDuration();
                otherCost = otherCost + cityCostList.get(i).getCost();
            }
        }

        // Appends one "other" slice for the same measure as the row slices. With five or fewer
        // rows, the other values are all 0. Like the row slices, the callcount and cost cases add
        // nothing with OUTGOING units or a direction other than 1.
        switch (sortCol) {
            case "duration":
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherDuration, totalDuration));
                break;
            case "callleg":
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherCount, totalCount));
                break;
            case "callcount":
                if (unitType != OUTGOING) {
                    chartList.add(reportUtility.createOtherCostListForChartList(user, otherCallCount, totalCallCount));
                }
                break;
            case "cost":
                if (direction == 1) {
                    // Both the other cost and the total cost go through the same formatting and
                    // comma stripping as the row costs before being passed on.
                    chartList.add(reportUtility.createOtherCostListForChartList(user, Double.valueOf(Formatter.formatFloatingPoint(otherCost.toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()), Double.valueOf(Formatter.formatFloatingPoint(totalCost.toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim())));
                }
                break;
            default:
                throw new BadRequestException(rb.getString("Sort_Col_Error"));
        }

        // Four branches pick the ReportUtility overloads. The unit type decides whether call
        // counts are passed, and the direction decides whether cost is passed and whether the
        // title ends in Outgoing or Incoming.
        if(unitType != OUTGOING ) {

            if(direction==1) {

                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalCount, DateTimeUtility.setDurationOfReports(totalDuration, callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(totalCost.toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount, otherCallCount, DateTimeUtility.setDurationOfReports(otherDuration, callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(otherCost.toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<String> tableHeaders = reportUtility.fillHeadersTable(user,"City", callListReportRequest);

                return CostReportResponse.builder()
                        .chartData(chartList)
                        .tableData(tableList)
                        .pageTitle(rb.getString("Distribution_by_city").concat(" - ").concat(rb.getString("Outgoing")))
                        .tableHeaders(tableHeaders)
                        .otherTable((cityCostList.size() > 5) ? tableOther : null)
                        .tableTotal(tableTotal)
                        .build();

            }else{

                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalCount, DateTimeUtility.setDurationOfReports(totalDuration, callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount, otherCallCount, DateTimeUtility.setDurationOfReports(otherDuration, callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                List<String> tableHeaders = reportUtility.fillHeadersTable(user,"City", callListReportRequest);

                return CostReportResponse.builder()
                        .chartData(chartList)
                        .tableData(tableList)
                        .pageTitle(rb.getString("Distribution_by_city").concat(" - ").concat(rb.getString("Incoming")))
                        .tableHeaders(tableHeaders)
                        .otherTable((cityCostList.size() > 5) ? tableOther : null)
                        .tableTotal(tableTotal)
                        .build();
            }
        }else{

            if(direction==1) {

                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCount, DateTimeUtility.setDurationOfReports(totalDuration, callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(totalCost.toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount, DateTimeUtility.setDurationOfReports(otherDuration, callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(otherCost.toString(), callListReportRequest.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<String> tableHeaders = reportUtility.fillHeadersTable(user,"City", callListReportRequest);

                return CostReportResponse.builder()
                        .chartData(chartList)
                        .tableData(tableList)
                        .pageTitle(rb.getString("Distribution_by_city").concat(" - ").concat(rb.getString("Outgoing")))
                        .tableHeaders(tableHeaders)
                        .otherTable((cityCostList.size() > 5) ? tableOther : null)
                        .tableTotal(tableTotal)
                        .build();

            }else{

                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCount, DateTimeUtility.setDurationOfReports(totalDuration, callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount, DateTimeUtility.setDurationOfReports(otherDuration, callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                List<String> tableHeaders = reportUtility.fillHeadersTable(user,"City", callListReportRequest);

                return CostReportResponse.builder()
                        .chartData(chartList)
                        .tableData(tableList)
                        .pageTitle(rb.getString("Distribution_by_city").concat(" - ").concat(rb.getString("Incoming")))
                        .tableHeaders(tableHeaders)
                        .otherTable((cityCostList.size() > 5) ? tableOther : null)
                        .tableTotal(tableTotal)
                        .build();
            }
        }
    }


    /**
     * Constructor used by Spring to inject the repository and the report helper.
     */
    public CityReportService(final ICityReportRepository cityReportRepository, final ReportUtility reportUtility) {

        this.cityReportRepository = cityReportRepository;
        this.reportUtility = reportUtility;
    }
}
