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
 * Builds stacked bar chart data for bill details per person: abroad call duration in one report
 * and abroad SMS in the other. Each user becomes one series, and the rows grouped under user id -1
 * are merged into a single "Other" series.
 */
@Service
public class BillDetailPersonBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDetailPersonBarReportRepository billDetailPersonBarReportRepository;

    /**
     * Returns one series per user with abroad call values converted to minutes. Categories come
     * from prepareLabelList, and every series has exactly that many data points.
     */
    public BarReportResponse getAbroadCallBar(BillListReportRequest request, User user){
        ResourceBundle labelsBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long rawMinDiffs = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiffs = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> barReportEntities = this.billDetailPersonBarReportRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> seriesEntities = new ArrayList<>();
        // The LinkedHashMap keeps users in the order they first appear in the repository rows, so
        // series follow that order. Every group holds at least one row, so get(0) on a group
        // always succeeds.
        Map<Object, List<BarChartReportEntity>> personListGrouped = barReportEntities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, labelsBundle, personListGrouped);

        // For date types 5, 6 and 7 the bucket index is the row's month minus one, so month 1
        // fills index 0 and month 12 fills index 11.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < personListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // All series share stack "1", so the values of every person stack into one bar per
                // category.
                barChartSeriesEntity.setStack("1");
                // Pre-filling with zeros makes buckets without rows plot as 0 and keeps every
                // series aligned with the category labels. An index at or past the label count
                // throws IndexOutOfBoundsException.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Rows with user id -1 are left out of the named series here and gathered into one
                // "Other" series after this loop, so "Other" always comes last.
                if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() != -1) {
                    barChartSeriesEntity.setName(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < personListGrouped.get(personListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                            // Each value is converted to minutes, rounded to the requested number
                            // of decimals and parsed back to a Double. If two rows map to the same
                            // index, the later row overwrites the earlier one. Rows with a null
                            // value keep the zero.
                            data.set(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    seriesEntities.add(barChartSeriesEntity);
                }
            }
            // The literal -1 is boxed to Integer, so this test and get(-1) only match when
            // getUserId returns an Integer.
            if (personListGrouped.keySet().stream().anyMatch(userId -> userId.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < personListGrouped.get(-1).size(); j++) {
                    if (personListGrouped.get(-1).get(j).getAbroadCall() != null) {
                        data.set(personListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(personListGrouped.get(-1).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                // The "Other" label is read from the user's bundle, and getString throws
                // MissingResourceException if the key is absent.
                barChartSeriesEntity.setName(labelsBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                seriesEntities.add(barChartSeriesEntity);
            }
        // 527040 is the number of minutes in 366 days
        } else if (rawMinDiffs > 527041L && !(monthDiffs == 12)) {
            if (rawMinDiffs >= 527040L) {
                for (int i = 0; i < personListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() != -1) {
                        barChartSeriesEntity.setName(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserName());
                        for (int j = 0; j < personListGrouped.get(personListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                                data.set(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(data);
                        seriesEntities.add(barChartSeriesEntity);
                    }
                }
                if (personListGrouped.keySet().stream().anyMatch(userId -> userId.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < personListGrouped.get(-1).size(); j++) {
                        if (personListGrouped.get(-1).get(j).getAbroadCall() != null) {
                            data.set(personListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(personListGrouped.get(-1).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(labelsBundle.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    seriesEntities.add(barChartSeriesEntity);
                }
            }
        } else {
            // In all remaining cases the bucket index comes from getMonthOrder, so the label list
            // is expected to hold one column per month of the range.
            for (int i = 0; i < personListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() != -1) {
                    barChartSeriesEntity.setName(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < personListGrouped.get(personListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                            data.set(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    seriesEntities.add(barChartSeriesEntity);
                }
            }
            if (personListGrouped.keySet().stream().anyMatch(userId -> userId.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < personListGrouped.get(-1).size(); j++) {
                    if (personListGrouped.get(-1).get(j).getAbroadCall() != null) {
                        data.set(personListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(personListGrouped.get(-1).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(labelsBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                seriesEntities.add(barChartSeriesEntity);
            }
        }
        // The title and the y-axis share one bundle key, so both always show the same text.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(labelsBundle.getString("bill_detail_person_header_abroad_call"))
                .yAxisTitle(labelsBundle.getString("bill_detail_person_header_abroad_call"))
                .series(seriesEntities).build();
    }

    /**
     * Same layout and branch rules as getAbroadCallBar, but SMS values are only rounded, with no
     * time-to-minutes conversion.
     */
    public BarReportResponse getAbroadSmsBar(BillListReportRequest request, User user){
        ResourceBundle labelsBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long rawMinDiffs = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiffs = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> barReportEntities = this.billDetailPersonBarReportRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> seriesEntities = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> personListGrouped = barReportEntities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, labelsBundle, personListGrouped);

        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < personListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() != -1) {
                    barChartSeriesEntity.setName(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < personListGrouped.get(personListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                            // The month minus one is used as the index, so the month has to lie
                            // between 1 and the number of labels.
                            data.set(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    seriesEntities.add(barChartSeriesEntity);
                }
            }
            // The same -1 matching applies here: the boxed Integer has to equal the key type
            // returned by getUserId.
            if (personListGrouped.keySet().stream().anyMatch(userId -> userId.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < personListGrouped.get(-1).size(); j++) {
                    if (personListGrouped.get(-1).get(j).getAbroadSms() != null) {
                        data.set(personListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(personListGrouped.get(-1).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(labelsBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                seriesEntities.add(barChartSeriesEntity);
            }
        // 527040 is the number of minutes in 366 days
        } else if (rawMinDiffs > 527041L && !(monthDiffs == 12)) {
            if (rawMinDiffs >= 527040L) {
                for (int i = 0; i < personListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() != -1) {
                        barChartSeriesEntity.setName(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserName());
                        for (int j = 0; j < personListGrouped.get(personListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                                data.set(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(data);
                        seriesEntities.add(barChartSeriesEntity);
                    }
                }
                if (personListGrouped.keySet().stream().anyMatch(userId -> userId.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < personListGrouped.get(-1).size(); j++) {
                        if (personListGrouped.get(-1).get(j).getAbroadSms() != null) {
                            data.set(personListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(personListGrouped.get(-1).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(labelsBundle.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    seriesEntities.add(barChartSeriesEntity);
                }
            }
        } else {
            // Here the index comes from getMonthOrder, in line with the per-month labels built for
            // the remaining ranges.
            for (int i = 0; i < personListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserId().intValue() != -1) {
                    barChartSeriesEntity.setName(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < personListGrouped.get(personListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                            data.set(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(personListGrouped.get(personListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    seriesEntities.add(barChartSeriesEntity);
                }
            }
            if (personListGrouped.keySet().stream().anyMatch(userId -> userId.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < personListGrouped.get(-1).size(); j++) {
                    if (personListGrouped.get(-1).get(j).getAbroadSms() != null) {
                        data.set(personListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(personListGrouped.get(-1).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(labelsBundle.getString("Other"));
                barChartSeriesEntity.setData(data);
                seriesEntities.add(barChartSeriesEntity);
            }
        }
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(labelsBundle.getString("bill_detail_person_header_abroad_sms"))
                .yAxisTitle(labelsBundle.getString("bill_detail_person_header_abroad_sms"))
                .series(seriesEntities).build();
    }
}
