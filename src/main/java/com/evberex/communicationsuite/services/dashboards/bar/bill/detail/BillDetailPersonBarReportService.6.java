package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDetailPersonBarReportRepository;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Builds the per-person bar chart reports for bill details, such as domestic
 * internet and roaming call usage.
 */
@Service
public class BillDetailPersonBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDetailPersonBarReportRepository billDetailPersonBarReportRepository;

    public BarReportResponse getDomesticInternetBar(BillListReportRequest billListReportRequest, User loginUser) {
        // Messages come from the "messages" bundle for the user's locale. A missing bundle, or a
        // missing "Other" or header key, throws MissingResourceException.
        ResourceBundle rsBundle = ResourceBundle.getBundle("messages", new Locale(loginUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // The span is measured with minDfiff and one is added so that a range whose start equals
        // its end still counts as one unit. The thresholds below are compared against this
        // adjusted value.
        Long day = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        int count = dateTimeUtility.getMonthDiff(billListReportRequest);
        // An empty result produces no series, but the labels are still built, so the response
        // carries categories with an empty series list.
        List<BarChartReportEntity> reportDataList = billDetailPersonBarReportRepository.getPersonBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> barChartSeriesList = new ArrayList<>();
        // A LinkedHashMap keeps users in the order the repository first returns them, and that
        // order becomes the series order in the chart. The keys stay as returned by getUserId, and
        // lookups against -1 use the boxed Integer -1.
        Map<Object, List<BarChartReportEntity>> groupList =
                reportDataList.stream().collect(Collectors.groupingBy((BarChartReportEntity::getUserId), LinkedHashMap::new, Collectors.<BarChartReportEntity>toList()));
        // Labels are built from the same grouping, and every series is zero-filled to this label
        // count. Each series therefore lines up column for column with the categories.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, rsBundle, groupList);
        // Date types 5, 6 and 7 put each value in a calendar-month column. These types are checked
        // before the span test, so they use month columns even for very long ranges.
        if (billListReportRequest.getDateType() == 7
                || billListReportRequest.getDateType() == 6
                || billListReportRequest.getDateType() == 5) {
            for (int k = 0; k < groupList.keySet().size(); k++) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                // Every series shares stack "1", so the chart stacks all users, including "Other",
                // into a single bar per column.
                barChartSeries.setStack("1");
                // Columns start at zero so that a month or year with no row, or with a null value,
                // shows as 0 rather than leaving a gap.
                ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Rows with user id -1 are not charted here. They are gathered into a single
                // "Other" series after this loop, which keeps "Other" after every named user. Each
                // group holds at least one row because groupingBy never creates an empty list, so
                // get(0) always has an element.
                if (groupList.get(groupList.keySet().toArray()[k]).get(0).getUserId().intValue() != -1) {
                    barChartSeries.setName(groupList.get(groupList.keySet().toArray()[k]).get(0).getUserName());
                    for (int rowIndex = 0; rowIndex < groupList.get(groupList.keySet().toArray()[k]).size(); rowIndex++) {
                        // A null usage value is skipped, which leaves that column at its zero
                        // default.
                        if (groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getDomesticInternet() != null) {
                            // getMonth() is 1-based, so month 3 goes into column index 2. If a
                            // user has more than one row for the same month, the later row
                            // overwrites the earlier one. A month larger than the label count
                            // throws IndexOutOfBoundsException.
                            columnData.set(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getDomesticInternet(),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeries.setData(columnData);
                    barChartSeriesList.add(barChartSeries);
                }
            }
            // The "Other" series is added only when some row carries user id -1. It follows the
            // same column rules as the named users and takes its display name from the "Other"
            // message key.
            if (groupList.keySet().stream().anyMatch(u -> u.equals(-1))) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int rowIndex = 0; rowIndex < groupList.get(-1).size(); rowIndex++) {
                    if (groupList.get(-1).get(rowIndex).getDomesticInternet() != null) {
                        columnData.set(groupList.get(-1).get(rowIndex).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(groupList.get(-1).get(rowIndex).getDomesticInternet(),
                                        billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }

                barChartSeries.setStack("1");
                barChartSeries.setName(rsBundle.getString("Other"));
                barChartSeries.setData(columnData);
                barChartSeriesList.add(barChartSeries);
            }
        } else if (day > 527041L && count != 12) {
            // long ranges are charted by year order
            if (day >= 527040L) {
                for (int k = 0; k < groupList.keySet().size(); k++) {
                    BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                    barChartSeries.setStack("1");
                    ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (groupList.get(groupList.keySet().toArray()[k]).get(0).getUserId().intValue() != -1) {
                        barChartSeries.setName(groupList.get(groupList.keySet().toArray()[k]).get(0).getUserName());
                        for (int rowIndex = 0; rowIndex < groupList.get(groupList.keySet().toArray()[k]).size(); rowIndex++) {
                            if (groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getDomesticInternet() != null) {
                                // The year order is used directly as a zero-based column index, so
                                // it has to stay below the label count from prepareLabelList.
                                columnData.set(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getDomesticInternet(),
                                                billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeries.setData(columnData);
                        barChartSeriesList.add(barChartSeries);
                    }
                }
                if (groupList.keySet().stream().anyMatch(u -> u.equals(-1))) {
                    BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                    ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int rowIndex = 0; rowIndex < groupList.get(-1).size(); rowIndex++) {
                        if (groupList.get(-1).get(rowIndex).getDomesticInternet() != null) {
                            columnData.set(groupList.get(-1).get(rowIndex).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(groupList.get(-1).get(rowIndex).getDomesticInternet(),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeries.setStack("1");
                    barChartSeries.setName(rsBundle.getString("Other"));
                    barChartSeries.setData(columnData);
                    barChartSeriesList.add(barChartSeries);
                }
            }
        } else {
            // All remaining ranges place values by getMonthOrder, a zero-based position within the
            // requested range rather than a calendar month.
            for (int k = 0; k < groupList.keySet().size(); k++) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                barChartSeries.setStack("1");
                ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (groupList.get(groupList.keySet().toArray()[k]).get(0).getUserId().intValue() != -1) {
                    barChartSeries.setName(groupList.get(groupList.keySet().toArray()[k]).get(0).getUserName());
                    for (int rowIndex = 0; rowIndex < groupList.get(groupList.keySet().toArray()[k]).size(); rowIndex++) {
                        if (groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getDomesticInternet() != null) {
                            columnData.set(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getDomesticInternet(),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeries.setData(columnData);
                    barChartSeriesList.add(barChartSeries);
                }
            }
            if (groupList.keySet().stream().anyMatch(u -> u.equals(-1))) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int rowIndex = 0; rowIndex < groupList.get(-1).size(); rowIndex++) {
                    if (groupList.get(-1).get(rowIndex).getDomesticInternet() != null) {
                        columnData.set(groupList.get(-1).get(rowIndex).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(groupList.get(-1).get(rowIndex).getDomesticInternet(),
                                        billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeries.setStack("1");
                barChartSeries.setName(rsBundle.getString("Other"));
                barChartSeries.setData(columnData);
                barChartSeriesList.add(barChartSeries);
            }
        }
        // The report title and the y-axis title use the same message key.
        return BarReportResponse.builder().
                categories(columnLabelArray)
                .reportTitle(rsBundle.getString("bill_detail_person_header_domestic_internet"))
                .yAxisTitle(rsBundle.getString("bill_detail_person_header_domestic_internet"))
                .series(barChartSeriesList).build();
    }

    /**
     * This builds the same per-user stacked chart as getDomesticInternetBar, but it charts roaming
     * call time. Each value is converted to minutes with the request before it is formatted.
     */
    public BarReportResponse getRoamingCallBar(BillListReportRequest billListReportRequest, User loginUser) {
        ResourceBundle rsBundle = ResourceBundle.getBundle("messages", new Locale(loginUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        Long day = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        int count = dateTimeUtility.getMonthDiff(billListReportRequest);
        List<BarChartReportEntity> reportDataList = billDetailPersonBarReportRepository.getPersonBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> barChartSeriesList = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> groupList =
                reportDataList.stream().collect(Collectors.groupingBy((BarChartReportEntity::getUserId), LinkedHashMap::new, Collectors.<BarChartReportEntity>toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, rsBundle, groupList);
        if (billListReportRequest.getDateType() == 7
                || billListReportRequest.getDateType() == 6
                || billListReportRequest.getDateType() == 5) {
            for (int k = 0; k < groupList.keySet().size(); k++) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                barChartSeries.setStack("1");
                ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // As with domestic internet, rows with user id -1 are left out here and collected
                // into the "Other" series afterwards.
                if (groupList.get(groupList.keySet().toArray()[k]).get(0).getUserId().intValue() != -1) {
                    barChartSeries.setName(groupList.get(groupList.keySet().toArray()[k]).get(0).getUserName());
                    for (int rowIndex = 0; rowIndex < groupList.get(groupList.keySet().toArray()[k]).size(); rowIndex++) {
                        if (groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getRoamingCall() != null) {
                            // Roaming time is converted to minutes first and only then formatted.
                            // Reversing the two steps would apply the precision to the unconverted
                            // value.
                            columnData.set(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            DateTimeUtility.convertTimeToMinutes(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getRoamingCall(),
                                                    billListReportRequest),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeries.setData(columnData);
                    barChartSeriesList.add(barChartSeries);
                }
            }
            if (groupList.keySet().stream().anyMatch(u -> u.equals(-1))) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int rowIndex = 0; rowIndex < groupList.get(-1).size(); rowIndex++) {
                    if (groupList.get(-1).get(rowIndex).getRoamingCall() != null) {
                        columnData.set(groupList.get(-1).get(rowIndex).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        DateTimeUtility.convertTimeToMinutes(groupList.get(-1).get(rowIndex).getRoamingCall(),
                                                billListReportRequest),
                                        billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }

                barChartSeries.setStack("1");
                barChartSeries.setName(rsBundle.getString("Other"));
                barChartSeries.setData(columnData);
                barChartSeriesList.add(barChartSeries);
            }
        } else if (day > 527041L && count != 12) {
            // long ranges are charted by year order
            if (day >= 527040L) {
                for (int k = 0; k < groupList.keySet().size(); k++) {
                    BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                    barChartSeries.setStack("1");
                    ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (groupList.get(groupList.keySet().toArray()[k]).get(0).getUserId().intValue() != -1) {
                        barChartSeries.setName(groupList.get(groupList.keySet().toArray()[k]).get(0).getUserName());
                        for (int rowIndex = 0; rowIndex < groupList.get(groupList.keySet().toArray()[k]).size(); rowIndex++) {
                            if (groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getRoamingCall() != null) {
                                columnData.set(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                DateTimeUtility.convertTimeToMinutes(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getRoamingCall(),
                                                        billListReportRequest),
                                                billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeries.setData(columnData);
                        barChartSeriesList.add(barChartSeries);
                    }
                }
                if (groupList.keySet().stream().anyMatch(u -> u.equals(-1))) {
                    BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                    ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int rowIndex = 0; rowIndex < groupList.get(-1).size(); rowIndex++) {
                        if (groupList.get(-1).get(rowIndex).getRoamingCall() != null) {
                            columnData.set(groupList.get(-1).get(rowIndex).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            DateTimeUtility.convertTimeToMinutes(groupList.get(-1).get(rowIndex).getRoamingCall(),
                                                    billListReportRequest),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeries.setStack("1");
                    barChartSeries.setName(rsBundle.getString("Other"));
                    barChartSeries.setData(columnData);
                    barChartSeriesList.add(barChartSeries);
                }
            }
        } else {
            // All remaining ranges place roaming minutes by month order within the requested
            // range.
            for (int k = 0; k < groupList.keySet().size(); k++) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                barChartSeries.setStack("1");
                ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (groupList.get(groupList.keySet().toArray()[k]).get(0).getUserId().intValue() != -1) {
                    barChartSeries.setName(groupList.get(groupList.keySet().toArray()[k]).get(0).getUserName());
                    for (int rowIndex = 0; rowIndex < groupList.get(groupList.keySet().toArray()[k]).size(); rowIndex++) {
                        if (groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getRoamingCall() != null) {
                            columnData.set(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            DateTimeUtility.convertTimeToMinutes(groupList.get(groupList.keySet().toArray()[k]).get(rowIndex).getRoamingCall(),
                                                    billListReportRequest),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeries.setData(columnData);
                    barChartSeriesList.add(barChartSeries);
                }
            }
            if (groupList.keySet().stream().anyMatch(u -> u.equals(-1))) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                ArrayList<Object> columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int rowIndex = 0; rowIndex < groupList.get(-1).size(); rowIndex++) {
                    if (groupList.get(-1).get(rowIndex).getRoamingCall() != null) {
                        columnData.set(groupList.get(-1).get(rowIndex).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        DateTimeUtility.convertTimeToMinutes(groupList.get(-1).get(rowIndex).getRoamingCall(),
                                                billListReportRequest),
                                        billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeries.setStack("1");
                barChartSeries.setName(rsBundle.getString("Other"));
                barChartSeries.setData(columnData);
                barChartSeriesList.add(barChartSeries);
            }
        }
        // The title and the y-axis both use the roaming call header key.
        return BarReportResponse.builder().
                categories(columnLabelArray)
                .reportTitle(rsBundle.getString("bill_detail_person_header_roaming_call"))
                .yAxisTitle(rsBundle.getString("bill_detail_person_header_roaming_call"))
                .series(barChartSeriesList).build();
    }
}
