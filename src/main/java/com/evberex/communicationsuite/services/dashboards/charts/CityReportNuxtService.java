/*
 * Builds a per-city distribution report of chart and table data from the city rows that the
 * repository returns for a request, with labels taken from the user's locale. getCityData makes
 * two passes over the rows. The first pass sums totals over every row, because each chart label
 * shows a city's share of those totals. The second pass lists the first five rows one by one and
 * folds the remaining rows into "other" sums. ReportUtility then builds the total, other and
 * header rows. Unit type 1 drops every call-count value, and only the OUTGOING direction adds
 * cost; an unknown sort column fails with BadRequestException.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.LocationReportEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICityReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICityReportNuxtService;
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
public class CityReportNuxtService implements ICityReportNuxtService {

    /**
     * Both collaborators are set once through the constructor and only read afterwards.
     */
    private ICityReportNuxtRepository cityReportRepository;
    private ReportUtility reportUtility;
    /**
     * Compared against the request's direction; OUTGOING selects the cost column and the
     * "Outgoing" title.
     */
    public static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    public CityReportNuxtService(final ICityReportNuxtRepository cityReportRepository,
            final ReportUtility reportUtility) {
        this.cityReportRepository = cityReportRepository;
        this.reportUtility = reportUtility;
    }

    @Override
    public CostReportResponse getCityData(CallListReportNuxtRequest request, User user) throws BadRequestException {
        // Messages come from the "messages" bundle for the user's locale; they supply the
        // sort-column error text and the page title parts.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<LocationReportEntity> cityCostList = cityReportRepository.getCityCosts(request);
        Integer unitType = request.getUnitType();
        Integer direction = request.getDirection();

        // Running totals over all rows; they must be complete before the second loop, which
        // divides each city's value by them.
        Long totalDuration = 0L;
        Double totalCost = 0.0;
        Long totalCount = 0L;
        Long totalCallCount = 0L;

        for (int i = 0; i < cityCostList.size(); i++) {

            totalDuration = totalDuration + cityCostList.get(i).getDuration();
            totalCount = totalCount + cityCostList.get(i).getCount();
            // With unit type 1 no call counts are read, so totalCallCount stays 0 and no
            // call-count column is produced anywhere.
            if (unitType != 1) {
                totalCallCount = totalCallCount + cityCostList.get(i).getCallCount();
            }
            totalCost = totalCost + cityCostList.get(i).getCost();
        }

        List<Object> tableList = new ArrayList<>();
        List<Object> chartList = new ArrayList<>();
        Long otherDuration = 0L;
        Long otherCount = 0L;
        Long otherCallCount = 0L;
        Double otherCost = 0.0;

        // A missing sort column becomes "", which matches no case below and so ends in
        // BadRequestException.
        String sortCol = request.getSortCol() != null ? request.getSortCol() : "";

        for (int i = 0; i < cityCostList.size(); i++) {

            // The first five cities are listed individually, the rest are summed up as "other"
            if (i < 5) {
                // Row layout: city name, call count (unless unit type 1), count, formatted
                // duration, cost (OUTGOING only), then a map of city and country codes.
                List<Object> tableArray = new ArrayList<Object>();

                // Each chart entry is a label followed by its numeric value; it stays empty when
                // the chosen column does not apply, yet is still added to chartList.
                List<Object> chartArray = new ArrayList<Object>();
                tableArray.add(cityCostList.get(i).getCityName());

                if (unitType != 1) {
                    tableArray.add(cityCostList.get(i).getCallCount());
                }
                tableArray.add(cityCostList.get(i).getCount());
                tableArray.add(DateTimeUtility.setDurationOfReports(cityCostList.get(i).getDuration(),
                        request.getDurationType(), request.getDigitsAfterFloatPoint()));

                if (request.getDirection() == OUTGOING) {
                    // Grouping commas are stripped and the text trimmed, so the cell holds plain
                    // digits; later the same cleanup lets Double.parseDouble read such text.
                    tableArray.add(Formatter
                                    .formatFloatingPoint(
                                            cityCostList.get(i).getCost().toString(),
                                            request.getDigitsAfterFloatPoint())
                                    .replaceAll(",", "").trim());
                }

                // The label gives the city's rounded percentage of the matching total; for
                // example, count 30 with totalCount 120 gives 30*100/120.0 = 25.0, labelled "name
                // - 25%". Math.round rounds halves up, so 12.5 becomes 13.
                switch (sortCol) {
                case "callleg":
                    chartArray.add(cityCostList.get(i).getCityName().concat(" - ")
                            .concat(String.valueOf(Math.round((cityCostList.get(i).getCount() * 100) / Double
                                    .parseDouble(totalCount.toString()))))
                            .concat("%"));
                    chartArray.add(cityCostList.get(i).getCount());
                    break;
                case "callcount":
                    // With unit type 1 there is no call count, so this entry stays empty.
                    if (unitType != 1) {
                        chartArray.add(cityCostList.get(i).getCityName().concat(" - ").concat(String
                                .valueOf(Math.round((cityCostList.get(i).getCallCount() * 100)
                                        / Double.parseDouble(totalCallCount.toString()))))
                                .concat("%"));
                        chartArray.add(cityCostList.get(i).getCallCount());
                    }
                    break;
                case "duration":
                    chartArray.add(cityCostList.get(i).getCityName().concat(" - ").concat(String
                            .valueOf(Math.round((cityCostList.get(i).getDuration() * 100)
                                    / Double.parseDouble(totalDuration.toString()))))
                            .concat("%"));

                    // Duration types null, 1 and 3 are all formatted with type 1 and parsed as a
                    // whole number. Type 2 is parsed as a decimal. Any other type leaves only the
                    // label.
                    if (Objects.isNull(request.getDurationType())
                            || request.getDurationType() == 1
                            || request.getDurationType() == 3) {
                        chartArray.add(Long.parseLong(DateTimeUtility.setDurationOfReports(
                                cityCostList.get(i).getDuration(), 1,
                                request.getDigitsAfterFloatPoint())));
                    } else if (request.getDurationType() == 2) {
                        chartArray.add(Double.parseDouble(DateTimeUtility.setDurationOfReports(
                                cityCostList.get(i).getDuration(), request.getDurationType(),
                                request.getDigitsAfterFloatPoint())));
                    }
                    break;
                case "cost":
                    // Cost is charted only for OUTGOING; for other directions the entry stays
                    // empty.
                    if (direction == OUTGOING) {
                        chartArray.add(
                                cityCostList.get(i).getCityName()
                                        .concat(" - ").concat(String
                                                        .valueOf(Math.round((cityCostList.get(i).getCost() * 100)
                                                                / Double.parseDouble(totalCost.toString())))
                                                .concat("%")));
                        chartArray.add(Double
                                .parseDouble(Formatter
                                        .formatFloatingPoint(cityCostList.get(i).getCost().toString(), request.getDigitsAfterFloatPoint())
                                        .replaceAll(",", "").trim()));
                    }
                    break;
                default:
                    // This throw happens only when there is at least one row; the switch after the
                    // loop repeats the check, so an empty list with a bad sort column fails too.
                    throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                }
                chartList.add(chartArray);
                Map<String, List<Object>> payload = new HashMap<>();
                List<Object> country = new ArrayList<>();
                // The country code must be numeric, or Integer.parseInt throws
                // NumberFormatException. Each code is wrapped in a one-element list under its key.
                country.add(0, Integer.parseInt(cityCostList.get(i).getCountryCode()));
                List<Object> city = new ArrayList<>();
                // An empty city code is kept as the string ""; any other value is parsed as an
                // integer.
                if (!cityCostList.get(i).getCityCode().equals("")) {
                    city.add(0, Integer.parseInt(cityCostList.get(i).getCityCode()));
                } else {
                    city.add(0, cityCostList.get(i).getCityCode());
                }
                payload.put("city", city);
                payload.put("country", country);
                tableArray.add(payload);
                tableList.add(tableArray);
            } else {

                // Rows from the sixth onward, in repository order, only add to the "other" sums.
                otherCount = otherCount + cityCostList.get(i).getCount();
                if (unitType != 1) {
                    otherCallCount = otherCallCount + cityCostList.get(i).getCallCount();
                }
                otherDuration = otherDuration + cityCostList.get(i).getDuration();
                otherCost = otherCost + cityCostList.get(i).getCost();

            }
        }

        // Adds one "other" slice, built from the leftover sum and the matching total, using the
        // same column choice as the per-city entries.
        switch (sortCol) {
        case "callleg":
            chartList.add(reportUtility.createOtherCostListForChartList(user, otherCount, totalCount));
            break;
        case "callcount":
            if (unitType != 1) {
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherCallCount, totalCallCount));
            }
            break;
        case "duration":
            chartList.add(reportUtility.createOtherCostListForChartList(user, otherDuration, totalDuration));
            break;
        case "cost":
            if (direction == OUTGOING) {
                // The other and total costs are rounded to the requested decimal places before
                // being passed on, matching the rounding of the per-city cost values.
                chartList.add(reportUtility.createOtherCostListForChartList(
                        user,
                        Double.parseDouble(Formatter.
                                formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint())
                                .replaceAll(",", "").trim()),
                        Double.parseDouble(Formatter
                                .formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint())
                                .replaceAll(",", "").trim()))
                );
            }
            break;
        default:
            throw new BadRequestException(bundle.getString("Sort_Col_Error"));
        }

        String title = "City";

        // Four outcomes: with or without call counts, crossed with OUTGOING (cost included,
        // "Outgoing" title) or any other direction ("Incoming" title, no cost).
        if (unitType != 1) {
            if (direction == OUTGOING) {
                // This total row passes the call count before the count, while the other row below
                // passes the count first.
                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalCount,
                        DateTimeUtility.setDurationOfReports(
                                totalDuration,
                                request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint())
                                .replaceAll(",", "").trim());
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount, otherCallCount,
                        DateTimeUtility.setDurationOfReports(
                                otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        Formatter.formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint())
                                .replaceAll(",", "").trim());
                List<String> tableHeaders = reportUtility.fillHeadersTable(user, title, request);
                // The other row is attached only when more than five rows exist, that is, when
                // some city was folded into it; otherwise otherTable is null.
                return CostReportResponse.builder().chartData(chartList).tableData(tableList)
                        .pageTitle(bundle.getString("Distribution_by_city").concat(" - ")
                                .concat(bundle.getString("Outgoing")))
                        .tableHeaders(tableHeaders).otherTable(cityCostList.size() > 5 ? tableOther : null)
                        .tableTotal(tableTotal).build();
            }
            // Non-outgoing variant with call counts: neither the total row nor the other row
            // carries a cost.
            List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalCount, DateTimeUtility
                    .setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount, otherCallCount, DateTimeUtility
                    .setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            List<String> tableHeaders = reportUtility.fillHeadersTable(user, title, request);
            return CostReportResponse.builder().chartData(chartList).tableData(tableList)
                    .pageTitle(bundle.getString("Distribution_by_city").concat(" - ")
                            .concat(bundle.getString("Incoming")))
                    .tableHeaders(tableHeaders).otherTable(cityCostList.size() > 5 ? tableOther : null)
                    .tableTotal(tableTotal).build();

        } 
            // Reached only with unit type 1, so the total and other rows are built without any
            // call count.
            if (direction == OUTGOING) {
                List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCount,
                        DateTimeUtility.setDurationOfReports(totalDuration,
                                request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint())
                                .replaceAll(",", "").trim());
                List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount,
                        DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(),
                                request.getDigitsAfterFloatPoint()),
                        Formatter.formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint())
                                .replaceAll(",", "").trim());
                List<String> tableHeaders = reportUtility.fillHeadersTable(user, title, request);
                return CostReportResponse.builder().chartData(chartList).tableData(tableList)
                        .pageTitle(bundle.getString("Distribution_by_city").concat(" - ")
                                .concat(bundle.getString("Outgoing")))
                        .tableHeaders(tableHeaders).otherTable(cityCostList.size() > 5 ? tableOther : null)
                        .tableTotal(tableTotal).build();
            }

            // Unit type 1 and a direction other than OUTGOING: each row has only a count and a
            // duration.
            List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCount, DateTimeUtility.
                    setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            List<Object> tableOther = reportUtility.fillOtherTable(user, otherCount, DateTimeUtility.
                    setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            List<String> tableHeaders = reportUtility.fillHeadersTable(user, title, request);
            return CostReportResponse.builder().chartData(chartList).tableData(tableList)
                    .pageTitle(bundle.getString("Distribution_by_city").concat(" - ")
                            .concat(bundle.getString("Incoming")))
                    .tableHeaders(tableHeaders).otherTable(cityCostList.size() > 5 ? tableOther : null)
                    .tableTotal(tableTotal).build();

    }

}
