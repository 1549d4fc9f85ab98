package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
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
 * Builds stacked bar charts of domestic usage per department from the department bar repository
 * rows. The result has one series per department plus a trailing "Other" series.
 */
@Service
public class BillDetailDepartmentBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    private BillDetailDepartmentBarReportRepository billDetailDepartmentBarReportRepository;

    /**
     * Returns domestic call usage per department, with each value converted to minutes.
     */
    public BarReportResponse getDomesticCallBar(BillListReportRequest filter, User user) {
        // getBundle throws MissingResourceException when no "messages" bundle resolves. The user's
        // locale string is passed as the language only.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(filter.getDateType());

        // One is added to the difference before the threshold checks below. For example, a
        // minDfiff of 527041 becomes 527042 and takes the getYearOrder() branch unless the month
        // difference is exactly 12.
        Long totalMinDifferenceDate = dateTimeUtility.minDfiff(filter.getDateStart(), filter.getDateEnd()) + 1L;
        int differenceInMonths = dateTimeUtility.getMonthDiff(filter);


        List<BarChartReportEntity> definedPackets = billDetailDepartmentBarReportRepository
                .getDepartmentBar(filter);

        ArrayList<BarChartSeriesEntity> billDetailTallerReportSeriesEntities = new ArrayList<>();
        // Grouping into a LinkedHashMap keeps departments in the order they first appear in the
        // repository rows, and that order fixes the series order. Collectors.groupingBy throws a
        // NullPointerException for a null department id. Every group it builds holds at least one
        // row, so the get(0) calls below cannot fail.
        Map<Object, List<BarChartReportEntity>> departmentIdListMap = definedPackets.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> labelList = barChartUtility.prepareLabelList(filter,messages, departmentIdListMap);

        // date types 5, 6 and 7 are bucketed by calendar month
        if (filter.getDateType() == 7 || filter.getDateType() == 6 || filter.getDateType() == 5) {
            for (int i = 0; i < departmentIdListMap.keySet().size(); i++) {
                BarChartSeriesEntity tallerSerie = new BarChartSeriesEntity();
                // All series share stack "1", so the chart draws one stacked bar per label.
                tallerSerie.setStack("1");
                // Each series starts from a fresh list sized to the label count. ArrayList.set
                // below throws IndexOutOfBoundsException when a bucket index falls outside that
                // size.
                ArrayList<Object> dataEntries = barChartUtility.fillWithZeros(labelList.size());
                // Rows with department id -1 are skipped here and gathered into the single "Other"
                // series below, so "Other" is always added after every named department.
                if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    tallerSerie.setName(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).size(); j++) {
                        // Rows with a null domestic call value leave their slot at its initial
                        // value. When two rows of a department map to the same slot, the later row
                        // overwrites the earlier one and the values are not summed. Calendar
                        // months 1 to 12 map to slots 0 to 11, so month 3 lands at index 2.
                        // Durations are converted to minutes for the filter, rounded to
                        // getDigitsAfterFloatPoint() digits and parsed back, so each filled slot
                        // holds a Double.
                        if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticCall() != null)
                            dataEntries.set(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticCall(), filter), filter.getDigitsAfterFloatPoint())));
                    }
                    tallerSerie.setData(dataEntries);
                    billDetailTallerReportSeriesEntities.add(tallerSerie);
                }
            }
            // The literal -1 is boxed to an Integer here and in get(-1), so the "Other" rows are
            // found only when department ids are Integer values; a Long -1 would never be equal.
            if (departmentIdListMap.keySet().stream().anyMatch(entry -> entry.equals(-1))) {
                BarChartSeriesEntity otherTallerSerie = new BarChartSeriesEntity();
                ArrayList<Object> otherDataEntries = barChartUtility.fillWithZeros(labelList.size());
                for (int j = 0; j < departmentIdListMap.get(-1).size(); j++) {
                    if (departmentIdListMap.get(-1).get(j).getDomesticCall() != null)
                        otherDataEntries.set(departmentIdListMap.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(departmentIdListMap.get(-1).get(j).getDomesticCall(), filter), filter.getDigitsAfterFloatPoint())));
                }
                otherTallerSerie.setStack("1");
                // getString throws MissingResourceException when the bundle lacks the "Other" key.
                // The same holds for the title key used in the response.
                otherTallerSerie.setName(messages.getString("Other"));
                otherTallerSerie.setData(otherDataEntries);
                billDetailTallerReportSeriesEntities.add(otherTallerSerie);
            }

        } else if (totalMinDifferenceDate > 527041L && !(differenceInMonths == 12)) {
            if (totalMinDifferenceDate>=527040L) {
                // Spans above 527041 that are not exactly twelve months are bucketed by
                // getYearOrder(), which is used directly as a zero-based slot index.
                for (int i = 0; i < departmentIdListMap.keySet().size(); i++) {
                    BarChartSeriesEntity tallerSerie = new BarChartSeriesEntity();
                    tallerSerie.setStack("1");
                    ArrayList<Object> dataEntries = barChartUtility.fillWithZeros(labelList.size());
                    if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        tallerSerie.setName(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).size(); j++) {
                            if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticCall() != null)
                                dataEntries.set(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticCall(), filter), filter.getDigitsAfterFloatPoint())));
                        }
                        tallerSerie.setData(dataEntries);
                        billDetailTallerReportSeriesEntities.add(tallerSerie);
                    }
                }
                if (departmentIdListMap.keySet().stream().anyMatch(entry -> entry.equals(-1))) {
                    BarChartSeriesEntity otherTallerSerie = new BarChartSeriesEntity();
                    ArrayList<Object> otherDataEntries = barChartUtility.fillWithZeros(labelList.size());
                    for (int j = 0; j < departmentIdListMap.get(-1).size(); j++) {
                        if (departmentIdListMap.get(-1).get(j).getDomesticCall() != null)
                            otherDataEntries.set(departmentIdListMap.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(departmentIdListMap.get(-1).get(j).getDomesticCall(), filter), filter.getDigitsAfterFloatPoint())));
                    }
                    otherTallerSerie.setStack("1");
                    otherTallerSerie.setName(messages.getString("Other"));
                    otherTallerSerie.setData(otherDataEntries);
                    billDetailTallerReportSeriesEntities.add(otherTallerSerie);
                }
            }
        } else {
            // All remaining spans, including exactly twelve months, are bucketed by
            // getMonthOrder(), which is used directly as a zero-based slot index.
            for (int i = 0; i < departmentIdListMap.keySet().size(); i++) {
                BarChartSeriesEntity tallerSerie = new BarChartSeriesEntity();
                tallerSerie.setStack("1");
                ArrayList<Object> dataEntries = barChartUtility.fillWithZeros(labelList.size());
                if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    tallerSerie.setName(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).size(); j++) {
                        if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticCall() != null)
                            dataEntries.set(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticCall(), filter), filter.getDigitsAfterFloatPoint())));
                    }
                    tallerSerie.setData(dataEntries);
                    billDetailTallerReportSeriesEntities.add(tallerSerie);
                }
            }
            if (departmentIdListMap.keySet().stream().anyMatch(entry -> entry.equals(-1))) {
                BarChartSeriesEntity otherTallerSerie = new BarChartSeriesEntity();
                ArrayList<Object> otherDataEntries = barChartUtility.fillWithZeros(labelList.size());
                for (int j = 0; j < departmentIdListMap.get(-1).size(); j++) {
                    if (departmentIdListMap.get(-1).get(j).getDomesticCall() != null)
                        otherDataEntries.set(departmentIdListMap.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(departmentIdListMap.get(-1).get(j).getDomesticCall(), filter), filter.getDigitsAfterFloatPoint())));
                }
                otherTallerSerie.setStack("1");
                otherTallerSerie.setName(messages.getString("Other"));
                otherTallerSerie.setData(otherDataEntries);
                billDetailTallerReportSeriesEntities.add(otherTallerSerie);
            }
        }

        // The categories and every series data list have the same length, one entry per label.
        // When the repository returns no rows, the response carries labels and an empty series
        // list.
        return BarReportResponse.builder()
                .categories(labelList)
                .reportTitle(messages.getString("bill_detail_department_header_domestic_call"))
                .yAxisTitle(messages.getString("bill_detail_department_header_domestic_call"))
                .series(billDetailTallerReportSeriesEntities)
                .build();
    }

    /**
     * Uses the same layout as getDomesticCallBar, but charts domestic SMS values without any time
     * conversion.
     */
    public BarReportResponse getDomesticSmsBar(BillListReportRequest filter, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(filter.getDateType());

        // One is added here as in getDomesticCallBar, so the same thresholds pick the bucketing.
        Long totalMinDifferenceDate = dateTimeUtility.minDfiff(filter.getDateStart(), filter.getDateEnd()) + 1L;
        int differenceInMonths = dateTimeUtility.getMonthDiff(filter);


        List<BarChartReportEntity> definedPackets = billDetailDepartmentBarReportRepository
                .getDepartmentBar(filter);

        ArrayList<BarChartSeriesEntity> billDetailTallerReportSeriesEntities = new ArrayList<>();
        // As for calls, repository order fixes the series order, and each group holds at least one
        // row.
        Map<Object, List<BarChartReportEntity>> departmentIdListMap = definedPackets.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> labelList = barChartUtility.prepareLabelList(filter,messages, departmentIdListMap);

        // date types 5, 6 and 7 are bucketed by calendar month
        if (filter.getDateType() == 7 || filter.getDateType() == 6 || filter.getDateType() == 5) {
            for (int i = 0; i < departmentIdListMap.keySet().size(); i++) {
                BarChartSeriesEntity tallerSerie = new BarChartSeriesEntity();
                tallerSerie.setStack("1");
                ArrayList<Object> dataEntries = barChartUtility.fillWithZeros(labelList.size());
                if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    tallerSerie.setName(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).size(); j++) {
                        // SMS values are rounded and parsed back to Double unchanged. Null values
                        // keep the slot's initial value, and later rows for the same slot
                        // overwrite earlier ones.
                        if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticSms() != null)
                            dataEntries.set(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticSms(), filter.getDigitsAfterFloatPoint())));
                    }
                    tallerSerie.setData(dataEntries);
                    billDetailTallerReportSeriesEntities.add(tallerSerie);
                }
            }
            // As for calls, -1 is boxed to Integer, so this matches only Integer department ids.
            if (departmentIdListMap.keySet().stream().anyMatch(entry -> entry.equals(-1))) {
                BarChartSeriesEntity otherTallerSerie = new BarChartSeriesEntity();
                ArrayList<Object> otherDataEntries = barChartUtility.fillWithZeros(labelList.size());
                for (int j = 0; j < departmentIdListMap.get(-1).size(); j++) {
                    if (departmentIdListMap.get(-1).get(j).getDomesticSms() != null)
                        otherDataEntries.set(departmentIdListMap.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(departmentIdListMap.get(-1).get(j).getDomesticSms(), filter.getDigitsAfterFloatPoint())));
                }
                otherTallerSerie.setStack("1");
                otherTallerSerie.setName(messages.getString("Other"));
                otherTallerSerie.setData(otherDataEntries);
                billDetailTallerReportSeriesEntities.add(otherTallerSerie);
            }

        } else if (totalMinDifferenceDate > 527041L && !(differenceInMonths == 12)) {
            if (totalMinDifferenceDate>=527040L) {
                // Long spans that are not exactly twelve months are indexed by getYearOrder().
                for (int i = 0; i < departmentIdListMap.keySet().size(); i++) {
                    BarChartSeriesEntity tallerSerie = new BarChartSeriesEntity();
                    tallerSerie.setStack("1");
                    ArrayList<Object> dataEntries = barChartUtility.fillWithZeros(labelList.size());
                    if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        tallerSerie.setName(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).size(); j++) {
                            if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticSms() != null)
                                dataEntries.set(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticSms(), filter.getDigitsAfterFloatPoint())));
                        }
                        tallerSerie.setData(dataEntries);
                        billDetailTallerReportSeriesEntities.add(tallerSerie);
                    }
                }
                if (departmentIdListMap.keySet().stream().anyMatch(entry -> entry.equals(-1))) {
                    BarChartSeriesEntity otherTallerSerie = new BarChartSeriesEntity();
                    ArrayList<Object> otherDataEntries = barChartUtility.fillWithZeros(labelList.size());
                    for (int j = 0; j < departmentIdListMap.get(-1).size(); j++) {
                        if (departmentIdListMap.get(-1).get(j).getDomesticSms() != null)
                            otherDataEntries.set(departmentIdListMap.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(departmentIdListMap.get(-1).get(j).getDomesticSms(), filter.getDigitsAfterFloatPoint())));
                    }
                    otherTallerSerie.setStack("1");
                    otherTallerSerie.setName(messages.getString("Other"));
                    otherTallerSerie.setData(otherDataEntries);
                    billDetailTallerReportSeriesEntities.add(otherTallerSerie);
                }
            }
        } else {
            // Otherwise rows are indexed by getMonthOrder() as zero-based slots.
            for (int i = 0; i < departmentIdListMap.keySet().size(); i++) {
                BarChartSeriesEntity tallerSerie = new BarChartSeriesEntity();
                tallerSerie.setStack("1");
                ArrayList<Object> dataEntries = barChartUtility.fillWithZeros(labelList.size());
                if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    tallerSerie.setName(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).size(); j++) {
                        if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticSms() != null)
                            dataEntries.set(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticSms(), filter.getDigitsAfterFloatPoint())));
                    }
                    tallerSerie.setData(dataEntries);
                    billDetailTallerReportSeriesEntities.add(tallerSerie);
                }
            }
            if (departmentIdListMap.keySet().stream().anyMatch(entry -> entry.equals(-1))) {
                BarChartSeriesEntity otherTallerSerie = new BarChartSeriesEntity();
                ArrayList<Object> otherDataEntries = barChartUtility.fillWithZeros(labelList.size());
                for (int j = 0; j < departmentIdListMap.get(-1).size(); j++) {
                    if (departmentIdListMap.get(-1).get(j).getDomesticSms() != null)
                        otherDataEntries.set(departmentIdListMap.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(departmentIdListMap.get(-1).get(j).getDomesticSms(), filter.getDigitsAfterFloatPoint())));
                }
                otherTallerSerie.setStack("1");
                otherTallerSerie.setName(messages.getString("Other"));
                otherTallerSerie.setData(otherDataEntries);
                billDetailTallerReportSeriesEntities.add(otherTallerSerie);
            }
        }

        return BarReportResponse.builder()
                .categories(labelList)
                .reportTitle(messages.getString("bill_detail_department_header_domestic_sms"))
                .yAxisTitle(messages.getString("bill_detail_department_header_domestic_sms"))
                .series(billDetailTallerReportSeriesEntities)
                .build();
    }

}
