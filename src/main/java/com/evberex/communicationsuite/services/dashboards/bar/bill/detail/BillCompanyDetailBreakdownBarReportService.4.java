package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillCompanyDetailBreakdownBarReportRepository;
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
 * Builds stacked bar chart responses for the company detail breakdown. Both methods use the same
 * three column layouts, chosen from the request's date type and range.
 */
@Service
public class BillCompanyDetailBreakdownBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillCompanyDetailBreakdownBarReportRepository billCompanyDetailBreakdownBarReportRepository;


    /**
     * Builds a stacked bar chart of bill counts per type. Every type except Other becomes one
     * series, and Other is added last if present. With no rows, the response has the labels but no
     * series.
     */
    public BarReportResponse getBillCountBar(BillListReportRequest request, User user) {

        // The user's locale string is passed as the language. getBundle throws
        // MissingResourceException only if neither a matching nor a fallback messages bundle
        // exists.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean hasRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());



        // When monthDiff equals 12, the monthly layout is used regardless of minDiff, unless the
        // date type is 5, 6 or 7.
        int monthDiff =  dateTimeUtility.getMonthDiff(request);

        // One is added to the difference returned by minDfiff before it is compared with the
        // thresholds below.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);

        ArrayList<BarChartSeriesEntity> seriesEntities = new ArrayList<>();
        // LinkedHashMap keeps types in the order the repository first returns them, and that
        // becomes the series order. groupingBy throws NullPointerException if any row has a null
        // type. It never creates an empty group, so get(0) below always finds a row.
        final Map<Object, List<BarChartReportEntity>> groupedObjects = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Labels are built before any series. Their count fixes the length of every data array and
        // the upper bound for the indices written below.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, groupedObjects);


        // Date types 5, 6 and 7 skip the minDiff and monthDiff tests and always place rows by
        // calendar month.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < groupedObjects.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                // Every series shares stack 1, so the chart stacks all types into a single bar per
                // column.
                seriesEntity.setStack("1");
                // A column with no row, or whose row has a null bill count, stays at zero, so
                // every series has one value per label.
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The Other group is skipped here so it can be appended after all named types,
                // whatever position it had among the repository rows. Named series keep their raw
                // type as the label.
                if (!Objects.equals(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesEntity.setName(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedObjects.get(groupedObjects.keySet().toArray()[i]).size(); j++) {
                        if (groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // Calendar months 1..12 map to columns 0..11, so month 3 goes to index
                            // 2. ArrayList.set throws IndexOutOfBoundsException if the month is
                            // past the last label, and a null month throws NullPointerException.
                            // Rows with a null count are skipped before the month is read. A
                            // second row for the same month overwrites the first.
                            values.set(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setData(values);
                    seriesEntities.add(seriesEntity);
                }
            }
            // This matches only the literal key Other, so a type spelled any other way is charted
            // as an ordinary named series.
            if (groupedObjects.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < groupedObjects.get("Other").size(); j++) {
                    if (groupedObjects.get("Other").get(j).getBillCount() != null) {
                        values.set(groupedObjects.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(groupedObjects.get("Other").get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                // Only the Other series gets a localized name. getString throws
                // MissingResourceException if the bundle lacks the key.
                seriesEntity.setName(resourceBundle.getString("Other"));
                seriesEntity.setData(values);
                seriesEntities.add(seriesEntity);
            }
        } else if (minDiff <= 527041 || monthDiff == 12) {

            // The thresholds overlap: a minDiff of 527040 or 527041 lands in this monthly branch,
            // and monthDiff == 12 keeps a range here however large minDiff is. getMonthOrder is
            // used directly as a zero-based column index.
            for (int i = 0; i < groupedObjects.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesEntity.setName(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedObjects.get(groupedObjects.keySet().toArray()[i]).size(); j++) {
                        if (groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            values.set(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setData(values);
                    seriesEntities.add(seriesEntity);
                }
            }
            if (groupedObjects.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < groupedObjects.get("Other").size(); j++) {
                    if (groupedObjects.get("Other").get(j).getBillCount() != null) {
                        values.set(groupedObjects.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(groupedObjects.get("Other").get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                seriesEntity.setName(resourceBundle.getString("Other"));
                seriesEntity.setData(values);
                seriesEntities.add(seriesEntity);
            }
        }  else if (minDiff >= 527040) {
            // This branch is reached only when minDiff exceeds 527041 and monthDiff is not 12, so
            // the minDiff >= 527040 test above always holds here. Each row is placed by
            // getYearOrder, used directly as a zero-based column index.
            for (int i = 0; i < groupedObjects.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesEntity.setName(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedObjects.get(groupedObjects.keySet().toArray()[i]).size(); j++) {
                        if (groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            values.set(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setData(values);
                    seriesEntities.add(seriesEntity);
                }
            }
            if (groupedObjects.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < groupedObjects.get("Other").size(); j++) {
                    if (groupedObjects.get("Other").get(j).getBillCount() != null) {
                        values.set(groupedObjects.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint
                                (groupedObjects.get("Other").get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                seriesEntity.setName(resourceBundle.getString("Other"));
                seriesEntity.setData(values);
                seriesEntities.add(seriesEntity);
            }
        }

        // The title and the y-axis use the same message key.
        return BarReportResponse.builder().categories(columnLabelArray).
                reportTitle(resourceBundle.getString("bill_reports_common_header_billCount")).
                yAxisTitle(resourceBundle.getString("bill_reports_common_header_billCount"))
                .series(seriesEntities).build();

    }


    /**
     * Same layout as getBillCountBar over the same getBreakdownBar rows, charting each row's
     * inter-company value instead of its bill count.
     */
    public BarReportResponse getInterCompanyBar(BillListReportRequest request, User user) {

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean hasRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());


        int monthDiff =  dateTimeUtility.getMonthDiff(request);

        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository.getBreakdownBar(request);

        ArrayList<BarChartSeriesEntity> seriesEntities = new ArrayList<>();
        final Map<Object, List<BarChartReportEntity>> groupedObjects = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, groupedObjects);

        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < groupedObjects.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesEntity.setName(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedObjects.get(groupedObjects.keySet().toArray()[i]).size(); j++) {
                        if (groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                            // Inter-company values go through convertTimeToMinutes with the
                            // request before rounding to digitsAfterFloatPoint. The column mapping
                            // is the same as in getBillCountBar.
                            values.set(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setData(values);
                    seriesEntities.add(seriesEntity);
                }
            }
            if (groupedObjects.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < groupedObjects.get("Other").size(); j++) {
                    if (groupedObjects.get("Other").get(j).getInterCompany() != null) {
                        values.set(groupedObjects.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedObjects.get("Other").get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                seriesEntity.setName(resourceBundle.getString("Other"));
                seriesEntity.setData(values);
                seriesEntities.add(seriesEntity);
            }
        } else if (minDiff <= 527041 || monthDiff == 12) {

            for (int i = 0; i < groupedObjects.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesEntity.setName(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedObjects.get(groupedObjects.keySet().toArray()[i]).size(); j++) {
                        if (groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                            values.set(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint
                                            (DateTimeUtility.convertTimeToMinutes(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setData(values);
                    seriesEntities.add(seriesEntity);
                }
            }
            if (groupedObjects.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < groupedObjects.get("Other").size(); j++) {
                    if (groupedObjects.get("Other").get(j).getInterCompany() != null) {
                        values.set(groupedObjects.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedObjects.get("Other").get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                seriesEntity.setName(resourceBundle.getString("Other"));
                seriesEntity.setData(values);
                seriesEntities.add(seriesEntity);
            }
        }  else if (minDiff >= 527040) {
            for (int i = 0; i < groupedObjects.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesEntity.setName(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedObjects.get(groupedObjects.keySet().toArray()[i]).size(); j++) {
                        if (groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                            values.set(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint
                                    (DateTimeUtility.convertTimeToMinutes(groupedObjects.get(groupedObjects.keySet().toArray()[i]).get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setData(values);
                    seriesEntities.add(seriesEntity);
                }
            }
            if (groupedObjects.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < groupedObjects.get("Other").size(); j++) {
                    if (groupedObjects.get("Other").get(j).getInterCompany() != null) {
                        values.set(groupedObjects.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint
                                (DateTimeUtility.convertTimeToMinutes(groupedObjects.get("Other").get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                seriesEntity.setName(resourceBundle.getString("Other"));
                seriesEntity.setData(values);
                seriesEntities.add(seriesEntity);
            }
        }

        return BarReportResponse.builder().categories(columnLabelArray).
                reportTitle(resourceBundle.getString("bill_reports_common_header_inter_company")).
                yAxisTitle(resourceBundle.getString("bill_reports_common_header_inter_company"))
                .series(seriesEntities).build();

    }

}
