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
 * Builds bar-chart report responses from bill person detail breakdown entities.
 */
@Service
public class BillPersonDetailBreakdownBarReportService {

    // Utility for converting Bar entities to Bar responses for client
    private BarChartUtility barChartUtility;

    // Utility for matching dateType to Month or Year
    private DateTimeUtility dateTimeUtility;

    /**
     * Both report methods run the same getBreakdownBar query. They differ only in which field of
     * each row is plotted and in the title keys.
     */
    private BillPersonDetailBreakdownBarReportRepository billPersonDetailBreakdownBarReportRepository;

    /**
     * Returns Bar Response with billCount grouped by type
     *
     * @param request - Bill List Report Request Dto
     * @param user    - Logged in user
     * @return - Bar Response
     */
    public BarReportResponse getBillCountBar(BillListReportRequest request, User user) {

        // Get message source for localization purposes for current locale of a user
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Relative date filter check; the result is not used
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Get minute difference between dateStart and dateEnd
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // Get month difference between dateStart and dateEnd
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Get bar chart entity from the repository
        var entities = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);

        // Series holder for setting data
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Group by type
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                .stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Getting column label array
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Date types 5, 6 and 7: values are placed by calendar month
        if (request.getDateType().intValue() == 7 || request.getDateType().intValue() == 6 || request.getDateType().intValue() == 5) {
            // Keys keep the order in which types first appear in the repository rows, so the
            // series follow that order. groupingBy rejects a null type, so every key is non-null
            // and every group holds at least one row. That makes the get(0) calls below succeed.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Series entity for each type
                var entity = new BarChartSeriesEntity();

                // Stack index
                entity.setStack("1");

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Skip the "Other" group; it is added separately below
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // All rows in a group share one type, so checking the first row is enough.
                    // "Other" is compared against the raw type value, not the localized name.
                    continue;
                }
                // Setting name for the series
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // A row with a null bill count leaves the zero placed by fillWithZeros. A gap
                    // in the data therefore shows as 0 rather than as a missing bar.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                        // Calendar month 1..12 becomes a 0-based column, so month 3 goes to index
                        // 2. The label list from prepareLabelList must be at least as long as the
                        // highest month, or ArrayList.set throws IndexOutOfBoundsException. A
                        // later row for the same month overwrites an earlier one rather than
                        // adding to it.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Attaching
                entity.setData(data);
                // Only ordinary types are added here. The "Other" series is appended after this
                // loop, so it is always the last series in the stack whatever its position among
                // the keys.
                series.add(entity);
            }

            // Checking if the data is containing the group "Other"
            if (entityListGrouped.keySet().stream().anyMatch(p -> p.equals("Other"))) {
                // Creating bar chart series entity for the group Other
                var entity = new BarChartSeriesEntity();

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Set the values of the Other group by month
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCount() != null) {
                        // This uses the same calendar-month placement as the per-type loop. That
                        // keeps "Other" in the same column as the other series for each month.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Stack index
                entity.setStack("1");
                // Only the "Other" series gets a localized name, and the other series keep their
                // raw type value. getString throws MissingResourceException if the bundle lacks
                // the key.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Else if the difference of two dates is not more than one year then get the time range by months.
        else if (!(minDiff > 527041L) || monthDiff == 12) {
            // This branch is reached for date types other than 5, 6 and 7. minDiff is the minute
            // span plus one, and 527040 is 366 × 24 × 60. A span of up to 527041 minutes, or any
            // range whose month difference is exactly 12, is charted by month order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Series entity for each type
                var entity = new BarChartSeriesEntity();

                // Stack index
                entity.setStack("1");

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Skip the "Other" group; it is added separately below
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                }
                // Setting name for the series
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                        // getMonthOrder is used directly as a 0-based column index, with no -1 as
                        // in the calendar branch. Order 0 fills the first label.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Attaching
                entity.setData(data);
                // "Other" is appended after this loop, so it stays last in the series list.
                series.add(entity);
            }

            // Checking if the data is containing the group "Other"
            if (entityListGrouped.keySet().stream().anyMatch(p -> p.equals("Other"))) {
                // Creating bar chart series entity for the group Other
                var entity = new BarChartSeriesEntity();

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Set the values of the Other group by month order
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCount() != null) {
                        // The month order is used as the index, matching the per-type series, so
                        // "Other" aligns with them.
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Stack index
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Else get the time range by years
        else if (minDiff.compareTo(527040L) >= 0) {

            // This branch is reached only when minDiff exceeds 527041 and monthDiff is not 12. The
            // >= 527040 test then always holds, so every request ends in one of the three
            // branches. The values 527040 and 527041 are charted by month in the branch above.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                // Series entity for each type
                var entity = new BarChartSeriesEntity();

                // Stack index
                entity.setStack("1");

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Skip the "Other" group; it is added separately below
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                }
                // Setting name for the series
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                        // getYearOrder is used as a 0-based column index. Order 0 fills the first
                        // year label, and the label list must cover the highest order.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Attaching
                entity.setData(data);
                // "Other" is appended after this loop, so it stays last in the series list.
                series.add(entity);
            }

            // Checking if the data is containing the group "Other"
            if (entityListGrouped.keySet().stream().anyMatch(p -> p.equals("Other"))) {
                // Creating bar chart series entity for the group Other
                var entity = new BarChartSeriesEntity();

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Set the values of the Other group by year
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCount() != null) {
                        // The year order is used as the index, matching the per-type series.
                        data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Stack index
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // Returning response
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_billCount"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_billCount"))
                .series(series)
                .build();
    }


    /**
     * Returns Bar Response with Inter Company time grouped by type
     *
     * @param request - Bill List Report Request DTO
     * @param user    - Logged in user
     * @return - Bar Response
     */
    public BarReportResponse getInterCompanyBar(BillListReportRequest request, User user) {

        // Get message source for localization purposes for current locale of a user
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Relative date filter check; the result is not used
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Get minute difference between dateStart and dateEnd
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // Get month difference between dateStart and dateEnd
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Get bar chart entity from the repository
        var entities = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);

        // Series holder for setting data
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Group by type
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                .stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Getting column label array
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Date types 5, 6 and 7: values are placed by calendar month
        if (request.getDateType().intValue() == 7 || request.getDateType().intValue() == 6 || request.getDateType().intValue() == 5) {
            // The layout is the same as in getBillCountBar. The plotted value is the inter-company
            // time instead of the bill count.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                // Series entity for each type
                var entity = new BarChartSeriesEntity();

                // Stack index
                entity.setStack("1");

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Skip the "Other" group; it is added separately below
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                }
                // Setting name for the series
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // A null inter-company value leaves the column at zero.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                        // The inter-company value goes through convertTimeToMinutes with the
                        // request before rounding. The column index still comes from the calendar
                        // month minus one.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Attaching
                entity.setData(data);
                series.add(entity);
            }

            // Checking if the data is containing the group "Other"
            if (entityListGrouped.keySet().stream().anyMatch(p -> p.equals("Other"))) {
                // Creating bar chart series entity for the group Other
                var entity = new BarChartSeriesEntity();

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Set the values of the Other group by month
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getInterCompany() != null) {
                        // The "Other" group goes through the same minute conversion and
                        // calendar-month placement as the other types.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Stack index
                entity.setStack("1");
                // The name is localized through the bundle, unlike the per-type series.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Else if the difference of two dates is not more than one year then get the time range by months.
        else if (!(minDiff > 527041L) || monthDiff == 12) {
            // The thresholds are the same as in getBillCountBar, where 527040 minutes is 366 days.
            // Any range with a month difference of exactly 12 also lands here.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Series entity for each type
                var entity = new BarChartSeriesEntity();

                // Stack index
                entity.setStack("1");

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Skip the "Other" group; it is added separately below
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                }
                // Setting name for the series
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                        // The month order is a 0-based index here too, so the converted value
                        // lands in the column for that position in the range.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Attaching
                entity.setData(data);
                series.add(entity);
            }

            // Checking if the data is containing the group "Other"
            if (entityListGrouped.keySet().stream().anyMatch(p -> p.equals("Other"))) {
                // Creating bar chart series entity for the group Other
                var entity = new BarChartSeriesEntity();

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Set the values of the Other group by month order
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getInterCompany() != null) {
                        // The month order is used as the index, so the "Other" values align with
                        // the per-type columns.
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Stack index
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Else get the time range by years
        else if (minDiff.compareTo(527040L) >= 0) {
            // This branch is reached only when minDiff exceeds 527041 and monthDiff is not 12, so
            // the comparison always holds here.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Series entity for each type
                var entity = new BarChartSeriesEntity();

                // Stack index
                entity.setStack("1");

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Skip the "Other" group; it is added separately below
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                }
                // Setting name for the series
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                        // The year order is a 0-based column index, as in the bill count chart.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Attaching
                entity.setData(data);
                series.add(entity);
            }

            // Checking if the data is containing the group "Other"
            if (entityListGrouped.keySet().stream().anyMatch(p -> p.equals("Other"))) {
                // Creating bar chart series entity for the group Other
                var entity = new BarChartSeriesEntity();

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Set the values of the Other group by year
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getInterCompany() != null) {
                        // The year order is used as the index, so the "Other" values align with
                        // the per-type columns.
                        data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Stack index
                entity.setStack("1");
                // The name is localized through the bundle, as in the bill count chart.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // Returning response
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_inter_company"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_inter_company"))
                .series(series)
                .build();
    }}
