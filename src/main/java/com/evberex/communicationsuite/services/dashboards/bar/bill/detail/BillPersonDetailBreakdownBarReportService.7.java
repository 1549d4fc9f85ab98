package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillPersonDetailBreakdownBarReportRepository;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Builds stacked bar chart data for one person's bill breakdown, one series per type returned by
 * the repository. The two public methods differ only in the value read from each row and the
 * header key.
 */
@Service
public class BillPersonDetailBreakdownBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillPersonDetailBreakdownBarReportRepository billPersonDetailBreakdownBarReportRepository;

    /**
     * Returns one series per type, with the "Other" type always last, over the categories from
     * prepareLabelList. An empty repository result yields no series, but the categories are still
     * returned.
     */
    public BarReportResponse getRoamingSmsBar(BillListReportRequest billListReportRequest, User user) {
        // new Locale(String) takes the user's locale as a language code. A key missing from the
        // "messages" bundle makes getString throw MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean relativePeriodChecked = Constants.Headers.RELATIVE_DATE_TYPES
                .contains(billListReportRequest.getDateType());
        BarReportResponse barReportResponse;
        ArrayList<String> columnLabelArray;
        // The one added here is applied before the thresholds below. A difference of 527041
        // becomes 527042, which already passes the first check.
        Long minDiffAsMinutes = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(),
                billListReportRequest.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        List<BarChartReportEntity> barChartEntities = billPersonDetailBreakdownBarReportRepository
                .getBreakdownBar(billListReportRequest);

        ArrayList<BarChartSeriesEntity> allSeries = new ArrayList<>();
        BarChartSeriesEntity series;

        // LinkedHashMap keeps the types in the order they first appear in the repository rows, so
        // series order follows query order. Collectors.groupingBy throws NullPointerException for
        // a null type, so every row needs a type.
        Map<Object, List<BarChartReportEntity>> barChartEntityListGrouped = barChartEntities.stream()
                .collect(Collectors
                        .groupingBy(BarChartReportEntity::getType,
                                LinkedHashMap::new,
                                Collectors.toList()));

        //region Bar Chart Range
        columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, bundle, barChartEntityListGrouped);
        //endregion

        if (billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6 ||
                billListReportRequest.getDateType() == 5) {
            // keySet().toArray()[i] has a stable order because the map is a LinkedHashMap.
            // groupingBy never creates an empty group, so get(0) below always finds a row.
            for (int i = 0; i < barChartEntityListGrouped.keySet().size(); i++) {
                series = new BarChartSeriesEntity();
                series.setStack("1");

                // Every slot starts at zero. A column with no row, or a row whose value is null,
                // stays zero rather than leaving a gap.
                ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is skipped here and added after the loop, so it always comes after the
                // named types.
                if (!Objects.equals(barChartEntityListGrouped
                        .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(barChartEntityListGrouped
                            .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGrouped
                            .get(barChartEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Null values are skipped, not written, so the zero filled above remains.
                        if (barChartEntityListGrouped
                                .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                            // For these date types the slot is the month number minus one, so
                            // month 1 goes to index 0 and month 12 to index 11. A month outside 1
                            // to the label count throws IndexOutOfBoundsException. When two rows
                            // of a type share a month, the later row overwrites the earlier one.
                            // Double.valueOf must be able to parse what formatFloatingPoint
                            // returns, or NumberFormatException is thrown.
                            tmpData.set(barChartEntityListGrouped
                                            .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            barChartEntityListGrouped
                                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }

                    series.setData(tmpData);
                    allSeries.add(series);
                }
            }

            // The "Other" series is built only when the repository returned that type. Its name
            // comes from the bundle, not from the row.
            if (barChartEntityListGrouped.keySet().stream().anyMatch(k -> k.equals("Other"))) {
                series = new BarChartSeriesEntity();
                ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < barChartEntityListGrouped.get("Other").size(); j++) {
                    if (barChartEntityListGrouped.get("Other").get(j).getRoamingSms() != null) {
                        tmpData.set(barChartEntityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        barChartEntityListGrouped.get("Other").get(j).getRoamingSms(),
                                        billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                // Every series uses stack "1", so all types stack in a single bar per column.
                series.setStack("1");

                // Unlike the named types, this label is localized, so the bundle must contain an
                // "Other" key.
                series.setName(bundle.getString("Other"));
                series.setData(tmpData);
                allSeries.add(series);
            }
        } else {
            // Long spans, except those with a month difference of 12, index by getYearOrder. All
            // other spans index by getMonthOrder. The order value must be a zero-based index below
            // the number of labels.
            if (minDiffAsMinutes > 527041 &&
                    monthDiff != 12) {
                if (minDiffAsMinutes >= 527040) {
                    for (int i = 0; i < barChartEntityListGrouped.keySet().size(); i++) {
                        series = new BarChartSeriesEntity();
                        series.setStack("1");

                        ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (!Objects.equals(barChartEntityListGrouped
                                .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            series.setName(barChartEntityListGrouped
                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < barChartEntityListGrouped
                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (barChartEntityListGrouped
                                        .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                                    // The year order value is used directly as the zero-based
                                    // slot, with no subtraction.
                                    tmpData.set(barChartEntityListGrouped
                                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(
                                                    barChartEntityListGrouped
                                                            .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(),
                                                    billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }

                            series.setData(tmpData);
                            allSeries.add(series);
                        }
                    }

                    // This fills the "Other" series the same way as the named types above, but
                    // indexed by year order.
                    if (barChartEntityListGrouped.keySet().stream().anyMatch(k -> k.equals("Other"))) {
                        series = new BarChartSeriesEntity();
                        ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < barChartEntityListGrouped.get("Other").size(); j++) {
                            if (barChartEntityListGrouped.get("Other").get(j).getRoamingSms() != null) {
                                tmpData.set(barChartEntityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                barChartEntityListGrouped.get("Other").get(j).getRoamingSms(),
                                                billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        series.setStack("1");

                        series.setName(bundle.getString("Other"));
                        series.setData(tmpData);
                        allSeries.add(series);
                    }
                }
            } else {
                // This handles shorter spans, and spans with a month difference of exactly 12,
                // indexed by month order.
                for (int i = 0; i < barChartEntityListGrouped.keySet().size(); i++) {
                    series = new BarChartSeriesEntity();
                    series.setStack("1");

                    ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(barChartEntityListGrouped
                            .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        series.setName(barChartEntityListGrouped
                                .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < barChartEntityListGrouped
                                .get(barChartEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (barChartEntityListGrouped
                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                                // The month order value is used directly as the zero-based slot.
                                // As above, a later row for the same slot wins.
                                tmpData.set(barChartEntityListGrouped
                                                .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                barChartEntityListGrouped
                                                        .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(),
                                                billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }

                        series.setData(tmpData);
                        allSeries.add(series);
                    }
                }

                // This fills the "Other" series by month order and adds it last.
                if (barChartEntityListGrouped.keySet().stream().anyMatch(k -> k.equals("Other"))) {
                    series = new BarChartSeriesEntity();
                    ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < barChartEntityListGrouped.get("Other").size(); j++) {
                        if (barChartEntityListGrouped.get("Other").get(j).getRoamingSms() != null) {
                            tmpData.set(barChartEntityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            barChartEntityListGrouped.get("Other").get(j).getRoamingSms(),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    series.setStack("1");

                    series.setName(bundle.getString("Other"));
                    series.setData(tmpData);
                    allSeries.add(series);
                }
            }
        }

        // The same localized header is used as both the report title and the y-axis title.
        String reportHeader = bundle.getString("bill_reports_common_header_roaming_sms");
        barReportResponse = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(reportHeader)
                .yAxisTitle(reportHeader)
                .series(allSeries)
                .build();

        return barReportResponse;
    }

    /**
     * Same layout and rules as getRoamingSmsBar, reading getRoamingInternet instead of
     * getRoamingSms and using the roaming internet header.
     */
    public BarReportResponse getRoamingInternetBar(BillListReportRequest billListReportRequest, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean relativePeriodChecked = Constants.Headers.RELATIVE_DATE_TYPES
                .contains(billListReportRequest.getDateType());
        BarReportResponse barReportResponse;
        ArrayList<String> columnLabelArray;
        // The one added here shifts the span before the threshold checks, as in getRoamingSmsBar.
        Long minDiffAsMinutes = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(),
                billListReportRequest.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        List<BarChartReportEntity> barChartEntities = billPersonDetailBreakdownBarReportRepository
                .getBreakdownBar(billListReportRequest);

        ArrayList<BarChartSeriesEntity> allSeries = new ArrayList<>();
        BarChartSeriesEntity series;

        // Insertion order of types decides series order, and a null type makes groupingBy throw
        // NullPointerException.
        Map<Object, List<BarChartReportEntity>> barChartEntityListGrouped = barChartEntities.stream()
                .collect(Collectors
                        .groupingBy(BarChartReportEntity::getType,
                                LinkedHashMap::new,
                                Collectors.toList()));

        //region Bar Chart Range
        columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, bundle, barChartEntityListGrouped);
        //endregion

        if (billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6 ||
                billListReportRequest.getDateType() == 5) {
            for (int i = 0; i < barChartEntityListGrouped.keySet().size(); i++) {
                series = new BarChartSeriesEntity();
                series.setStack("1");

                // Slots start at zero, so missing or null values show as zero.
                ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is left out here and appended after the loop so that it comes last.
                if (!Objects.equals(barChartEntityListGrouped
                        .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(barChartEntityListGrouped
                            .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGrouped
                            .get(barChartEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (barChartEntityListGrouped
                                .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                            // Calendar month minus one gives the slot, 1 to 0 and 12 to 11. A
                            // duplicate month for a type overwrites the earlier value.
                            tmpData.set(barChartEntityListGrouped
                                            .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            barChartEntityListGrouped
                                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }

                    series.setData(tmpData);
                    allSeries.add(series);
                }
            }

            // Built only when an "Other" group exists. It is named from the bundle key "Other".
            if (barChartEntityListGrouped.keySet().stream().anyMatch(k -> k.equals("Other"))) {
                series = new BarChartSeriesEntity();
                ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < barChartEntityListGrouped.get("Other").size(); j++) {
                    if (barChartEntityListGrouped.get("Other").get(j).getRoamingInternet() != null) {
                        tmpData.set(barChartEntityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        barChartEntityListGrouped.get("Other").get(j).getRoamingInternet(),
                                        billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                series.setStack("1");

                series.setName(bundle.getString("Other"));
                series.setData(tmpData);
                allSeries.add(series);
            }
        } else {
            // Same split as getRoamingSmsBar: long spans other than a 12-month difference index by
            // year order, the rest by month order.
            if (minDiffAsMinutes > 527041 &&
                    monthDiff != 12) {
                if (minDiffAsMinutes >= 527040) {
                    for (int i = 0; i < barChartEntityListGrouped.keySet().size(); i++) {
                        series = new BarChartSeriesEntity();
                        series.setStack("1");

                        ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (!Objects.equals(barChartEntityListGrouped
                                .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            series.setName(barChartEntityListGrouped
                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < barChartEntityListGrouped
                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (barChartEntityListGrouped
                                        .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                                    // The year order value is the zero-based slot and must be
                                    // below the label count.
                                    tmpData.set(barChartEntityListGrouped
                                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(
                                                    barChartEntityListGrouped
                                                            .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(),
                                                    billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }

                            series.setData(tmpData);
                            allSeries.add(series);
                        }
                    }

                    if (barChartEntityListGrouped.keySet().stream().anyMatch(k -> k.equals("Other"))) {
                        series = new BarChartSeriesEntity();
                        ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < barChartEntityListGrouped.get("Other").size(); j++) {
                            if (barChartEntityListGrouped.get("Other").get(j).getRoamingInternet() != null) {
                                tmpData.set(barChartEntityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                barChartEntityListGrouped.get("Other").get(j).getRoamingInternet(),
                                                billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        series.setStack("1");

                        series.setName(bundle.getString("Other"));
                        series.setData(tmpData);
                        allSeries.add(series);
                    }
                }
            } else {
                for (int i = 0; i < barChartEntityListGrouped.keySet().size(); i++) {
                    series = new BarChartSeriesEntity();
                    series.setStack("1");

                    ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(barChartEntityListGrouped
                            .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        series.setName(barChartEntityListGrouped
                                .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < barChartEntityListGrouped
                                .get(barChartEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (barChartEntityListGrouped
                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                                // The month order value is the zero-based slot and must be below
                                // the label count.
                                tmpData.set(barChartEntityListGrouped
                                                .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                barChartEntityListGrouped
                                                        .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(),
                                                billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }

                        series.setData(tmpData);
                        allSeries.add(series);
                    }
                }

                if (barChartEntityListGrouped.keySet().stream().anyMatch(k -> k.equals("Other"))) {
                    series = new BarChartSeriesEntity();
                    ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < barChartEntityListGrouped.get("Other").size(); j++) {
                        if (barChartEntityListGrouped.get("Other").get(j).getRoamingInternet() != null) {
                            tmpData.set(barChartEntityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            barChartEntityListGrouped.get("Other").get(j).getRoamingInternet(),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    series.setStack("1");

                    series.setName(bundle.getString("Other"));
                    series.setData(tmpData);
                    allSeries.add(series);
                }
            }
        }

        // Title and y-axis share this header.
        String reportHeader = bundle.getString("bill_reports_common_header_roaming_internet");
        barReportResponse = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(reportHeader)
                .yAxisTitle(reportHeader)
                .series(allSeries)
                .build();

        return barReportResponse;
    }
}
