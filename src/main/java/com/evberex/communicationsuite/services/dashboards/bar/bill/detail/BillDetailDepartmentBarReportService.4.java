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
 * Builds stacked bar chart responses with one series per department from the rows of
 * getDepartmentBar. Rows with departmentId -1 are gathered into a single localized "Other" series,
 * which is always added after every named department.
 */
@Service
public class BillDetailDepartmentBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDetailDepartmentBarReportRepository billDetailDepartmentBarReportRepository;


    /**
     * Bar chart of bill counts per department. If the repository returns no rows, the response has
     * no series, but its categories still come from prepareLabelList.
     */
    public BarReportResponse getBillCountBar(BillListReportRequest requests, User user) {

        // The bundle is looked up for the user's locale, and all labels and titles below come from
        // it. A missing bundle or key throws MissingResourceException.
        ResourceBundle messageResource = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(requests.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(requests.getDateStart(), requests.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(requests);
        List<BarChartReportEntity> finalList = billDetailDepartmentBarReportRepository.getDepartmentBar(requests);
        ArrayList<BarChartSeriesEntity> chartSeries = new ArrayList<>();
        // LinkedHashMap keeps departments in the order they first appear in the rows, so series
        // order follows the repository order. The j loops below index keys through toArray()[j]
        // and depend on this fixed order. groupingBy never creates an empty list, so get(0) always
        // has a row.
        Map<Object, List<BarChartReportEntity>> lists = finalList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));
        // The label count sets the slot count of every series. Each series is zero-filled to that
        // length so its data lines up with the categories, and a row whose slot index is not below
        // this size throws IndexOutOfBoundsException.
        ArrayList<String> finalLabelList = barChartUtility.prepareLabelList(requests, messageResource, lists);
        // The first branch that matches decides how a row maps to a slot. For date types 5, 6 and
        // 7 the slot comes from the 1-based getMonth(), so month 3 goes to slot 2.
        if (requests.getDateType() == 7 || requests.getDateType() == 6 || requests.getDateType() == 5) {
            for (int j = 0; j < lists.keySet().size(); j++) {

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series shares stack "1", so the departments stack into one bar per
                // category.
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                // Skipping -1 here and handling it after the loop keeps "Other" as the last
                // series.
                if (lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentId() != -1) { // Filter Other

                    barChartSeriesEntity.setName(lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < lists.get(lists.keySet().toArray()[j]).size(); k++) {
                        // A null count leaves the zero in that slot. If two rows map to the same
                        // slot, the later row overwrites the earlier one; the values are not
                        // summed.
                        if (lists.get(lists.keySet().toArray()[j]).get(k).getBillCount() != null) {
                            monthList.set((lists.get(lists.keySet().toArray()[j]).get(k).getMonth()).shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(lists.get(lists.keySet().toArray()[j]).get(k).getBillCount(), requests.getDigitsAfterFloatPoint())));

                        }
                    }
                    barChartSeriesEntity.setData(monthList);
                    chartSeries.add(barChartSeriesEntity);
                }

            }

            // lists.get(-1) is only reached after this check shows a -1 key exists.
            if (lists.keySet().stream().anyMatch(p -> p.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                for (int k = 0; k < lists.get(-1).size(); k++) {
                    if (lists.get(-1).get(k).getBillCount() != null) {
                        monthList.set((lists.get(-1).get(k).getMonth()).shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(lists.get(-1).get(k).getBillCount(), requests.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messageResource.getString("Other"));
                barChartSeriesEntity.setData(monthList);
                chartSeries.add(barChartSeriesEntity);
            }
        } else if (minDiff <= 527041 || monthDiff == 12) { //is in Year
            for (int j = 0; j < lists.keySet().size(); j++) {

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                if (lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentId() != -1) { // Filter Other

                    barChartSeriesEntity.setName(lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < lists.get(lists.keySet().toArray()[j]).size(); k++) {
                        if (lists.get(lists.keySet().toArray()[j]).get(k).getBillCount() != null) {
                            monthList.set(lists.get(lists.keySet().toArray()[j]).get(k).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(lists.get(lists.keySet().toArray()[j]).get(k).getBillCount(), requests.getDigitsAfterFloatPoint())));

                        }
                    }
                    barChartSeriesEntity.setData(monthList);
                    chartSeries.add(barChartSeriesEntity);
                }

            }

            if (lists.keySet().stream().anyMatch(p -> p.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                for (int k = 0; k < lists.get(-1).size(); k++) {
                    if (lists.get(-1).get(k).getBillCount() != null) {
                        monthList.set(lists.get(-1).get(k).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(lists.get(-1).get(k).getBillCount(), requests.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messageResource.getString("Other"));
                barChartSeriesEntity.setData(monthList);
                chartSeries.add(barChartSeriesEntity);
            }
        } else if (minDiff >= 527040) {
            for (int j = 0; j < lists.keySet().size(); j++) {

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                if (lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentId() != -1) { // Filter Other

                    barChartSeriesEntity.setName(lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < lists.get(lists.keySet().toArray()[j]).size(); k++) {
                        if (lists.get(lists.keySet().toArray()[j]).get(k).getBillCount() != null) {
                            monthList.set(lists.get(lists.keySet().toArray()[j]).get(k).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(lists.get(lists.keySet().toArray()[j]).get(k).getBillCount(), requests.getDigitsAfterFloatPoint())));

                        }
                    }
                    barChartSeriesEntity.setData(monthList);
                    chartSeries.add(barChartSeriesEntity);
                }

            }

            if (lists.keySet().stream().anyMatch(p -> p.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                for (int k = 0; k < lists.get(-1).size(); k++) {
                    if (lists.get(-1).get(k).getBillCount() != null) {
                        monthList.set(lists.get(-1).get(k).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(lists.get(-1).get(k).getBillCount(), requests.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messageResource.getString("Other"));
                barChartSeriesEntity.setData(monthList);
                chartSeries.add(barChartSeriesEntity);
            }


        }

        // The report title and the y-axis title use the same message key.
        return BarReportResponse.builder()
                .categories(finalLabelList)
                .reportTitle(messageResource.getString("bill_detail_department_header_billCount"))
                .yAxisTitle(messageResource.getString("bill_detail_department_header_billCount"))
                .series(chartSeries)
                .build();

    }

    /**
     * Same layout and branch rules as getBillCountBar, read from the same getDepartmentBar query.
     * The plotted value here is getInterCompany(), converted by
     * DateTimeUtility.convertTimeToMinutes with the request before rounding.
     */
    public BarReportResponse getInterCompanyBar(BillListReportRequest requests, User user) {

        ResourceBundle messageResource = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(requests.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(requests.getDateStart(), requests.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(requests);
        List<BarChartReportEntity> finalList = billDetailDepartmentBarReportRepository.getDepartmentBar(requests);
        ArrayList<BarChartSeriesEntity> chartSeries = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> lists = finalList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> finalLabelList = barChartUtility.prepareLabelList(requests, messageResource, lists);
        if (requests.getDateType() == 7 || requests.getDateType() == 6 || requests.getDateType() == 5) {
            for (int j = 0; j < lists.keySet().size(); j++) {

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                if (lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentId() != -1) { // Filter Other

                    barChartSeriesEntity.setName(lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < lists.get(lists.keySet().toArray()[j]).size(); k++) {
                        // A null interCompany value leaves the slot at zero. It is not passed to
                        // the conversion.
                        if (lists.get(lists.keySet().toArray()[j]).get(k).getInterCompany() != null) {
                            monthList.set((lists.get(lists.keySet().toArray()[j]).get(k).getMonth()).shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(lists.get(lists.keySet().toArray()[j]).get(k).getInterCompany(), requests), requests.getDigitsAfterFloatPoint())));

                        }
                    }
                    barChartSeriesEntity.setData(monthList);
                    chartSeries.add(barChartSeriesEntity);
                }

            }

            // The "Other" series is built from every row keyed -1 and is always added after the
            // named departments.
            if (lists.keySet().stream().anyMatch(p -> p.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                for (int k = 0; k < lists.get(-1).size(); k++) {
                    if (lists.get(-1).get(k).getInterCompany() != null) {
                        monthList.set((lists.get(-1).get(k).getMonth()).shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(lists.get(-1).get(k).getInterCompany(), requests), requests.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messageResource.getString("Other"));
                barChartSeriesEntity.setData(monthList);
                chartSeries.add(barChartSeriesEntity);
            }
        } else if (minDiff <= 527041 || monthDiff == 12) { //is in Year
            for (int j = 0; j < lists.keySet().size(); j++) {

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                if (lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentId() != -1) { // Filter Other

                    barChartSeriesEntity.setName(lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < lists.get(lists.keySet().toArray()[j]).size(); k++) {
                        if (lists.get(lists.keySet().toArray()[j]).get(k).getInterCompany() != null) {
                            monthList.set(lists.get(lists.keySet().toArray()[j]).get(k).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(lists.get(lists.keySet().toArray()[j]).get(k).getInterCompany(), requests), requests.getDigitsAfterFloatPoint())));

                        }
                    }
                    barChartSeriesEntity.setData(monthList);
                    chartSeries.add(barChartSeriesEntity);
                }

            }

            if (lists.keySet().stream().anyMatch(p -> p.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                for (int k = 0; k < lists.get(-1).size(); k++) {
                    if (lists.get(-1).get(k).getInterCompany() != null) {
                        monthList.set(lists.get(-1).get(k).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(lists.get(-1).get(k).getInterCompany(), requests), requests.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messageResource.getString("Other"));
                barChartSeriesEntity.setData(monthList);
                chartSeries.add(barChartSeriesEntity);
            }
        } else if (minDiff >= 527040) {
            for (int j = 0; j < lists.keySet().size(); j++) {

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                if (lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentId() != -1) { // Filter Other

                    barChartSeriesEntity.setName(lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < lists.get(lists.keySet().toArray()[j]).size(); k++) {
                        if (lists.get(lists.keySet().toArray()[j]).get(k).getInterCompany() != null) {
                            monthList.set(lists.get(lists.keySet().toArray()[j]).get(k).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(lists.get(lists.keySet().toArray()[j]).get(k).getInterCompany(), requests), requests.getDigitsAfterFloatPoint())));

                        }
                    }
                    barChartSeriesEntity.setData(monthList);
                    chartSeries.add(barChartSeriesEntity);
                }

            }

            if (lists.keySet().stream().anyMatch(p -> p.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                for (int k = 0; k < lists.get(-1).size(); k++) {
                    if (lists.get(-1).get(k).getInterCompany() != null) {
                        monthList.set(lists.get(-1).get(k).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(lists.get(-1).get(k).getInterCompany(), requests), requests.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messageResource.getString("Other"));
                barChartSeriesEntity.setData(monthList);
                chartSeries.add(barChartSeriesEntity);
            }


        }

        // The inter-company chart uses the same message key for both the title and the y axis.
        return BarReportResponse.builder()
                .categories(finalLabelList)
                .reportTitle(messageResource.getString("bill_detail_department_header_inter_company"))
                .yAxisTitle(messageResource.getString("bill_detail_department_header_inter_company"))
                .series(chartSeries)
                .build();

    }
}
