/*
 * Builds the country distribution report for one request. It loads per-country rows, sums totals
 * over every row, turns the first five rows into table rows and labelled chart slices, and folds
 * the remaining rows into an "other" bucket. The request's sort column picks which measure the
 * chart shows, and its unit type decides whether call counts appear. Its direction decides whether
 * cost appears and which localized title is used. Totals must be complete before the second pass
 * because each chart label is a row's share of a total, and ReportUtility then supplies the other
 * slice, the total and other table rows, and the headers.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.LocationReportEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICountryReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICountryReportService;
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
public class CountryReportService implements ICountryReportService {

    /**
     * Source of the per-country rows, called once per request; the loops keep the returned row
     * order, so that order decides which five countries are shown by name.
     */
    private ICountryReportRepository countryReportRepository;
    /**
     * Helper that builds the other chart slice, the total and other table rows and the header row,
     * each call being given the acting user.
     */
    private ReportUtility reportUtility;
    public static final int ALL = 0;
    /**
     * Compared with the request direction: only this value adds cost cells, cost slices and cost
     * in the total and other rows, and any other direction, ALL included, gets the incoming title.
     */
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * @param request  reportRquest object
     * @param actualUser User
     * @return data to put in chart and table
     * @throws BadRequestException
     */
    @Override
    public CostReportResponse getCountryData(CallListReportRequest request, User actualUser) throws BadRequestException {
        // Bundle resolved for the user's locale, used for the page title parts and the sort column
        // error text.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(actualUser.getLocale()));
        List<LocationReportEntity> countryCostList = countryReportRepository.getCountryCosts(request);

        Integer unitType = request.getUnitType();
        Integer direction = request.getDirection();
        Long totalDuration = 0L;
        Double totalCost = 0D;
        Long totalCount = 0L;
        Long totalCallCount = 0L;
        // First pass over every row, needed before the second pass because chart percentages
        // divide by these totals. When unitType is 1 the ternary resets the call-count total to 0
        // on each step, so it ends at 0.
        for (int i = 0; i < countryCostList.size(); i++) {
            totalDuration += countryCostList.get(i).getDuration();
            totalCount += countryCostList.get(i).getCount();
            totalCallCount = unitType == 1 ? 0L : (totalCallCount += countryCostList.get(i).getCallCount());
            totalCost += countryCostList.get(i).getCost();
        }

        List<Object> tableList = new ArrayList<>();
        List<Object> chartList = new ArrayList<>();
        Long otherDuration = 0L;
        Long otherCount = 0L;
        Long otherCallCount = 0L;
        Double otherCost = 0D;
        // A null sort column becomes an empty string because a Java switch on a null String throws
        // NullPointerException; the empty string instead reaches the default branch and raises
        // BadRequestException.
        String sortCol = request.getSortCol() != null ? request.getSortCol() : "";

        // Second pass: indexes 0 to 4 get their own table row and chart entry, and from index 5 on
        // values only add into the other bucket. Example: with 8 rows, rows 5, 6 and 7 are summed
        // into other.
        for (int i = 0; i < countryCostList.size(); i++) {
            if (i < 5) {
                List<Object> tableArray = new ArrayList<>();
                List<Object> chartArray = new ArrayList<>();

                // Table row order: country name, call count (skipped when unitType is 1), count,
                // formatted duration, cost (only for OUTGOING), then the country payload map.
                tableArray.add(countryCostList.get(i).getCountryName());

                if (unitType != 1) {
                    tableArray.add(countryCostList.get(i).getCallCount());
                }
                tableArray.add(countryCostList.get(i).getCount());
                tableArray.add(DateTimeUtility.setDurationOfReports(countryCostList.get(i).getDuration(),
                        request.getDurationType(), request.getDigitsAfterFloatPoint()));
                if (request.getDirection() == OUTGOING) {
                    // Cost is formatted to the requested digits, then commas are stripped and
                    // whitespace trimmed so the cell holds a plain number string.
                    tableArray.add(Formatter.formatFloatingPoint(countryCostList.get(i).getCost().toString(),
                            request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                }

                // Each case adds a label "name - N%" and then the slice value for the chosen
                // measure, where N is the row's share of that measure's total rounded to a whole
                // percent. Example: count 30 of totalCount 120 gives round(3000 / 120.0) = 25, so
                // the label ends in " - 25%". A zero value over a zero total gives NaN, which
                // Math.round turns into 0.
                switch (sortCol) {
                case "callleg":
                    chartArray.add(
                            countryCostList.get(i).getCountryName()
                                    .concat(" - ")
                                    .concat(String.valueOf(Math
                                            .round(Double.valueOf(countryCostList.get(i).getCount() * 100L).doubleValue()
                                                    / Double.parseDouble(totalCount.toString()))))
                                    .concat("%"));
                    chartArray.add(countryCostList.get(i).getCount());
                    break;
                case "duration":
                    chartArray.add(
                            countryCostList.get(i).getCountryName()
                                    .concat(" - ")
                                    .concat(String.valueOf(Math
                                            .round(Double.valueOf(countryCostList.get(i).getDuration() * 100L).doubleValue()
                                                    / Double.parseDouble(totalDuration.toString()))))
                                    .concat("%"));
                    // Duration type 2 charts the formatted duration parsed as a double; null, 1
                    // and 3 chart the duration formatted with type 1 and parsed as a long; any
                    // other type adds the label but no value.
                    if (!Objects.isNull(request.getDurationType())
                            && (request.getDurationType() != 1 && request.getDurationType() != 3)) {
                        if (request.getDurationType() == 2) {
                            chartArray.add(Double.parseDouble(DateTimeUtility.setDurationOfReports(countryCostList.get(i).getDuration(),
                                    request.getDurationType(), request.getDigitsAfterFloatPoint())));
                        }
                    } else {
                        chartArray.add(Long.parseLong(DateTimeUtility.setDurationOfReports(countryCostList.get(i).getDuration(),
                                1, request.getDigitsAfterFloatPoint())));
                    }
                    break;
                case "cost":
                    // Cost slices exist only for outgoing reports; for other directions this entry
                    // stays empty but is still appended to the chart list, and the callcount case
                    // behaves the same way when unitType is 1.
                    if (direction == OUTGOING) {
                        chartArray.add(countryCostList.get(i).getCountryName()
                                .concat(" - ")
                                .concat(String.valueOf(Math.round((Double.valueOf(countryCostList.get(i).getCost() * 100D).doubleValue()
                                        / Double.parseDouble(totalCost.toString())))))
                                .concat("%"));
                        chartArray.add(Double.parseDouble(Formatter.formatFloatingPoint(countryCostList.get(i).getCost().toString(),
                                request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()));
                    }
                    break;
                case "callcount":
                    if (unitType != 1) {
                        chartArray.add(
                                countryCostList.get(i).getCountryName()
                                        .concat(" - ")
                                        .concat(String.valueOf(Math
                                                .round(Double.valueOf(countryCostList.get(i).getCallCount() * 100L).doubleValue()
                                                        / Double.parseDouble(totalCallCount.toString()))))
                                        .concat("%"));
                        chartArray.add(countryCostList.get(i).getCallCount());
                    }
                    break;
                default:
                    // An unknown sort column aborts on the first row, before any other bucket is
                    // built.
                    throw new BadRequestException(messages.getString("Sort_Col_Error"));
                }
                chartList.add(chartArray);
                Map<String, List<Object>> payload = new HashMap<>();
                List<Object> payloadArray = new ArrayList<>();
                // The country code must be a numeric string, since Integer.parseInt throws
                // NumberFormatException otherwise; it is sent as a one-element list under the key
                // "country".
                payloadArray.add(0, Integer.parseInt(countryCostList.get(i).getCountryCode()));
                payload.put("country", payloadArray);
                tableArray.add(payload);
                tableList.add(tableArray);
            } else {
                // Rows past the fifth only feed the other totals; as in the first pass, the other
                // call count stays 0 when unitType is 1.
                otherCount += countryCostList.get(i).getCount();
                otherCallCount = unitType == 1 ? 0L : (otherCallCount += countryCostList.get(i).getCallCount());
                otherDuration += countryCostList.get(i).getDuration();
                otherCost += countryCostList.get(i).getCost();
            }
        }
        // Appends the other slice for the same measure the rows used, even when there are five
        // rows or fewer and the other value is 0. This switch runs even for an empty list, so an
        // invalid sort column is rejected there too.
        switch (sortCol) {
        case "callleg":
            chartList.add(reportUtility.createOtherCostListForChartList(actualUser, otherCount, totalCount));
            break;
        case "duration":
            chartList.add(reportUtility.createOtherCostListForChartList(actualUser, otherDuration, totalDuration));
            break;
        case "cost":
            // Other and total cost are both rounded to the requested digits through the same
            // formatting as the table cells before the utility works out the share.
            if (direction == OUTGOING) {
                chartList.add(reportUtility.createOtherCostListForChartList(actualUser,
                        Double.valueOf(Formatter.formatFloatingPoint(otherCost.toString(),
                                request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()),
                        Double.valueOf(Formatter.formatFloatingPoint(totalCost.toString(),
                                request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim())));
            }
            break;
        case "callcount":
            if (unitType != 1) {
                chartList.add(reportUtility.createOtherCostListForChartList(actualUser, otherCallCount, totalCallCount));
            }
            break;
        default:
            throw new BadRequestException(messages.getString("Sort_Col_Error"));
        }
        // Four branches choose the ReportUtility overloads: a unitType other than 1 passes call
        // counts, and only OUTGOING passes cost text. The other row is returned only when more
        // than five rows existed, because otherwise nothing was folded into it.
        if (unitType != 1) {
            if (direction == OUTGOING) {
                List<Object> tableTotal = reportUtility.fillTotalTable(actualUser, totalCallCount, totalCount,
                        DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(),
                                request.getDigitsAfterFloatPoint()),
                        Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<Object> tableOther = reportUtility.fillOtherTable(actualUser, otherCount, otherCallCount,
                        DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(),
                                request.getDigitsAfterFloatPoint()),
                        Formatter.formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<String> tableHeaders = reportUtility.fillHeadersTable(actualUser, "Country", request);
                return CostReportResponse
                        .builder()
                        .chartData(chartList)
                        .tableData(tableList)
                        .pageTitle(messages.getString("Distribution_by_country").concat(" - ").concat(messages.getString("Outgoing")))
                        .tableHeaders(tableHeaders)
                        .otherTable(countryCostList.size() > 5 ? tableOther : null)
                        .tableTotal(tableTotal)
                        .build();
            }
            // Non-outgoing path: the same rows without cost, titled with the localized Incoming
            // text.
            List<Object> tableTotal = reportUtility.fillTotalTable(actualUser, totalCallCount, totalCount,
                    DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            List<Object> tableOther = reportUtility.fillOtherTable(actualUser, otherCount, otherCallCount,
                    DateTimeUtility
                            .setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            List<String> tableHeaders = reportUtility.fillHeadersTable(actualUser, "Country", request);
            return CostReportResponse.builder().chartData(chartList).tableData(tableList)
                    .pageTitle(messages.getString("Distribution_by_country").concat(" - ").concat(messages.getString("Incoming")))
                    .tableHeaders(tableHeaders)
                    .otherTable(countryCostList.size() > 5 ? tableOther : null)
                    .tableTotal(tableTotal)
                    .build();
        } else {
            // unitType 1: the total and other rows omit the call count entirely.
            if (direction == OUTGOING) {
                List<Object> tableTotal = reportUtility.fillTotalTable(actualUser, totalCount,
                        DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<Object> tableOther = reportUtility.fillOtherTable(actualUser, otherCount,
                        DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        Formatter.formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                List<String> tableHeaders = reportUtility.fillHeadersTable(actualUser, "Country", request);
                return CostReportResponse.builder().chartData(chartList).tableData(tableList)
                        .pageTitle(messages.getString("Distribution_by_country").concat(" - ").concat(messages.getString("Outgoing")))
                        .tableHeaders(tableHeaders)
                        .otherTable(countryCostList.size() > 5 ? tableOther : null)
                        .tableTotal(tableTotal)
                        .build();
            }
            List<Object> tableTotal = reportUtility.fillTotalTable(actualUser, totalCount,
                    DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            List<Object> tableOther = reportUtility.fillOtherTable(actualUser, otherCount,
                    DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            List<String> tableHeaders = reportUtility.fillHeadersTable(actualUser, "Country", request);
            return CostReportResponse.builder().chartData(chartList).tableData(tableList)
                    .pageTitle(messages.getString("Distribution_by_country").concat(" - ").concat(messages.getString("Incoming")))
                    .tableHeaders(tableHeaders)
                    .otherTable(countryCostList.size() > 5 ? tableOther : null).tableTotal(tableTotal)
                    .build();
        }
    }

    /**
     * Constructor injection: Spring passes in the repository and the report helper when it creates
     * this service bean.
     */
    public CountryReportService(final ICountryReportRepository countryReportRepository, final ReportUtility reportUtility) {
        this.countryReportRepository = countryReportRepository;
        this.reportUtility = reportUtility;
    }
}
