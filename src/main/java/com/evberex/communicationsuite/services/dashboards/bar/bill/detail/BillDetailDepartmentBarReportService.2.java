package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDetailDepartmentBarReportRepository;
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
 * Turns per-department repository rows into bar chart series for the optional3 and optional4 bill
 * columns.
 */
@Service
public class BillDetailDepartmentBarReportService {

    private BillDetailDepartmentBarReportRepository billDetailDepartmentBarReportRepository;
    private DateTimeUtility dateTimeUtility;
    private BarChartUtility barChartUtility;


    /**
     * Builds a stacked bar chart of optional3 per department. dateType 5, 6 or 7 places values by
     * calendar month. A span longer than 366 days that is not exactly 12 months places them by
     * year. Anything else places them by month order. Department id -1 is merged into one series
     * labelled from the bundle key "Other".
     */
    public BarReportResponse getOptional3Bar(BillListReportRequest request, User user) {

        // new Locale(String) treats the user's locale string as a language code.
        // getString("Other") throws MissingResourceException if the resolved bundle lacks that
        // key, but it is only reached when id -1 is present.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // minutesDiff counts the end minute too, hence the +1. The year layout further down needs
        // more than 527041 of these. Since 366 days × 1440 = 527040 minutes, a span of 366 days or
        // less never uses it.
        Long minutesDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthsDiff = dateTimeUtility.getMonthDiff(request);

        // Empty rawData gives no groups and an empty series list, while the categories still come
        // from prepareLabelList.
        List<BarChartReportEntity> rawData = billDetailDepartmentBarReportRepository.getDepartmentBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> groupedDepartmentData;
        // LinkedHashMap keeps departments in the order they first appear in rawData, and that
        // order becomes the series order. groupingBy throws NullPointerException if any row has a
        // null departmentId.
        groupedDepartmentData = rawData
                .stream().collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));

        // Categories are built before any series because their count sets the length of every data
        // list below.
        ArrayList<String> categoriesArray = barChartUtility.prepareLabelList(request, rb, groupedDepartmentData);

        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            // fill series
            for (int i = 0; i < groupedDepartmentData.keySet().size(); i++) {
                // A series object is created for every key, but the one for id -1 is never added
                // here. That group gets its own "Other" series after the loop.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // All series share stack "1", so the chart piles departments into one bar per
                // category.
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                // groupingBy never yields an empty list, so get(0) always exists. Every row in a
                // group shares one departmentId, so the first row supplies the series name for the
                // whole group.
                if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    // named departments; id -1 is collected under "Other"
                    barChartSeriesEntity.setName(groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).size(); j++) {
                        // A null optional3 leaves that slot holding whatever fillWithZeros put
                        // there.
                        if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional3() != null) {
                            // getMonth() - 1 maps months 1..12 to slots 0..11, and ArrayList.set
                            // throws IndexOutOfBoundsException if the result falls outside
                            // basicList. Rows with the same month overwrite each other rather than
                            // add, so the last one wins. The value is formatted with
                            // getDigitsAfterFloatPoint() and parsed back to Double. Text that
                            // Double.valueOf cannot parse throws NumberFormatException.
                            basicList.set(
                                    groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedDepartmentData
                                                    .get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional3().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(basicList);
                    series.add(barChartSeriesEntity);
                }
            }
            // The "Other" series is appended after every named department, so it is always last,
            // whatever position id -1 had in rawData.
            if (groupedDepartmentData.keySet().stream().anyMatch(r -> r.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());

                for (int k = 0; k < groupedDepartmentData.get(-1).size(); k++) {
                    if (groupedDepartmentData.get(-1).get(k).getOptional3() != null) {
                        // Rows for id -1 use the same slot placement as named departments and
                        // overwrite by slot in the same way.
                        basicList.set(
                                groupedDepartmentData.get(-1).get(k).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        groupedDepartmentData.get(-1).get(k).getOptional3().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }


                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(rb.getString("Other"));
                barChartSeriesEntity.setData(basicList);
                series.add(barChartSeriesEntity);
            }


        } else if (minutesDiff > 527041L && monthsDiff != 12) {
            // here series should be years
            // year order
            if (minutesDiff >= 527040L) {
                // Year layout: getYearOrder is used as the slot index directly, so it must be
                // 0-based and below categoriesArray.size().
                for (int i = 0; i < groupedDepartmentData.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                    if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        // named departments; id -1 is collected under "Other"
                        barChartSeriesEntity.setName(groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).size(); j++) {
                            if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional3() != null) {
                                basicList.set(
                                        groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional3().toString(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(basicList);
                        series.add(barChartSeriesEntity);
                    }
                }
                if (groupedDepartmentData.keySet().stream().anyMatch(r -> r.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                    for (int k = 0; k < groupedDepartmentData.get(-1).size(); k++) {
                        if (groupedDepartmentData.get(-1).get(k).getOptional3() != null) {
                            basicList.set(
                                    groupedDepartmentData.get(-1).get(k).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedDepartmentData.get(-1).get(k).getOptional3().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    barChartSeriesEntity.setData(basicList);
                    series.add(barChartSeriesEntity);
                }
            }

        } else {
            // series are months
            for (int i = 0; i < groupedDepartmentData.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    // named departments; id -1 is collected under "Other"
                    barChartSeriesEntity.setName(groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).size(); j++) {
                        if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional3() != null) {

                            // Month layout: getMonthOrder is the slot index as it stands, not
                            // month - 1, so it must be 0-based and within categoriesArray.
                            basicList.set(
                                    groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional3().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(basicList);
                    series.add(barChartSeriesEntity);
                }
            }
            if (groupedDepartmentData.keySet().stream().anyMatch(r -> r.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                for (int k = 0; k < groupedDepartmentData.get(-1).size(); k++) {
                    if (groupedDepartmentData.get(-1).get(k).getOptional3() != null) {
                        basicList.set(
                                groupedDepartmentData.get(-1).get(k).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        groupedDepartmentData.get(-1).get(k).getOptional3().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(rb.getString("Other"));
                barChartSeriesEntity.setData(basicList);
                series.add(barChartSeriesEntity);
            }
        }
        // Both titles name the custom column whose placeholder equals the sort key with every '-'
        // removed and surrounding whitespace stripped, e.g. sort "-optional3 " is matched as
        // "optional3". With no match both fall back to "Unknown". A null sort throws
        // NullPointerException.
        return BarReportResponse.builder().
                categories(categoriesArray).
                reportTitle(request.getCustomColumnDefinitions().stream()
                        .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(
                                CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName()).
                yAxisTitle(request.getCustomColumnDefinitions().stream()
                        .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(
                                CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName()).
                series(series).build();
    }

    /**
     * Same as getOptional3Bar but reads optional4. Layout choice, slot indexing, the "Other"
     * handling and the titles follow the same rules, so a change to one method belongs in both.
     */
    public BarReportResponse getOptional4Bar(BillListReportRequest request, User user) {
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        Long minutesDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthsDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> rawData = billDetailDepartmentBarReportRepository.getDepartmentBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> groupedDepartmentData;
        groupedDepartmentData = rawData
                .stream().collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> categoriesArray = barChartUtility.prepareLabelList(request, rb, groupedDepartmentData);

        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            // fill series
            for (int i = 0; i < groupedDepartmentData.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    // named departments; id -1 is collected under "Other"
                    barChartSeriesEntity.setName(groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).size(); j++) {
                        if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional4() != null) {
                            // As in getOptional3Bar: getMonth() - 1 must land inside basicList,
                            // and null optional4 rows are skipped.
                            basicList.set(
                                    groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedDepartmentData
                                                    .get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional4().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(basicList);
                    series.add(barChartSeriesEntity);
                }
            }
            if (groupedDepartmentData.keySet().stream().anyMatch(r -> r.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());

                for (int k = 0; k < groupedDepartmentData.get(-1).size(); k++) {
                    if (groupedDepartmentData.get(-1).get(k).getOptional4() != null) {
                        basicList.set(
                                groupedDepartmentData.get(-1).get(k).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        groupedDepartmentData.get(-1).get(k).getOptional4().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }


                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(rb.getString("Other"));
                barChartSeriesEntity.setData(basicList);
                series.add(barChartSeriesEntity);
            }


        } else if (minutesDiff > 527041L && monthsDiff != 12) {
            // here series should be years
            // year order
            if (minutesDiff >= 527040L) {
                for (int i = 0; i < groupedDepartmentData.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                    if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        // named departments; id -1 is collected under "Other"
                        barChartSeriesEntity.setName(groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).size(); j++) {
                            if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional4() != null) {
                                basicList.set(
                                        groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional4().toString(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(basicList);
                        series.add(barChartSeriesEntity);
                    }
                }
                if (groupedDepartmentData.keySet().stream().anyMatch(r -> r.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                    for (int k = 0; k < groupedDepartmentData.get(-1).size(); k++) {
                        if (groupedDepartmentData.get(-1).get(k).getOptional4() != null) {
                            basicList.set(
                                    groupedDepartmentData.get(-1).get(k).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedDepartmentData.get(-1).get(k).getOptional4().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    barChartSeriesEntity.setData(basicList);
                    series.add(barChartSeriesEntity);
                }
            }

        } else {
            // series are months
            for (int i = 0; i < groupedDepartmentData.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    // named departments; id -1 is collected under "Other"
                    barChartSeriesEntity.setName(groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).size(); j++) {
                        if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional4() != null) {

                            // getMonthOrder is the slot index directly here as well.
                            basicList.set(
                                    groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional4().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(basicList);
                    series.add(barChartSeriesEntity);
                }
            }
            if (groupedDepartmentData.keySet().stream().anyMatch(r -> r.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                for (int k = 0; k < groupedDepartmentData.get(-1).size(); k++) {
                    if (groupedDepartmentData.get(-1).get(k).getOptional4() != null) {
                        basicList.set(
                                groupedDepartmentData.get(-1).get(k).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        groupedDepartmentData.get(-1).get(k).getOptional4().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(rb.getString("Other"));
                barChartSeriesEntity.setData(basicList);
                series.add(barChartSeriesEntity);
            }
        }
        return BarReportResponse.builder().
                categories(categoriesArray).
                reportTitle(request.getCustomColumnDefinitions().stream()
                        .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(
                                CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName()).
                yAxisTitle(request.getCustomColumnDefinitions().stream()
                        .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(
                                CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName()).
                series(series).build();
    }
}
