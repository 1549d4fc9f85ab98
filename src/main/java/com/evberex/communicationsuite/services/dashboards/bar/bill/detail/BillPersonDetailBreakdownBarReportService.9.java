package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillPersonDetailBreakdownBarReportRepository;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import static com.evberex.communicationsuite.utilities.Constants.Headers.RELATIVE_DATE_TYPES;
import static com.evberex.communicationsuite.utilities.Formatter.formatFloatingPoint;
import static java.util.stream.Collectors.toList;

/**
 * Builds stacked bar chart data for a person's bill breakdown: one series per row type, with the
 * "Other" type always added as the last series. All series share stack "1", so they render as a
 * single stacked column per category.
 */
@Service
public class BillPersonDetailBreakdownBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillPersonDetailBreakdownBarReportRepository billPersonDetailBreakdownBarReportRepository;

    /**
     * Returns item cost per category. This mirrors getBillItemDiscountedCostBar except for the
     * value read from each row and the title key. Keep the two in step when changing the bucketing
     * rules.
     */
    public BarReportResponse getItemBillCost(BillListReportRequest reportRequest, User user) {
        // Labels come from the "messages" bundle for the user's locale. getString throws
        // MissingResourceException if a key such as "Other" or the title key is absent.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        RELATIVE_DATE_TYPES.contains(reportRequest.getDateType());
        // relativeMonth is only compared with 12 when choosing the second bucketing rule.
        int relativeMonth = dateTimeUtility.getMonthDiff(reportRequest);
        // One is added to the utility's result before it is compared with 527041 below.
        Long yearMonthDiff = dateTimeUtility.minDfiff(reportRequest.getDateStart(), reportRequest.getDateEnd()) + 1L;

        List<BarChartReportEntity> entityList = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(reportRequest);

        ArrayList<BarChartSeriesEntity> seriesArray = new ArrayList<>();

        // Groups rows by type in a LinkedHashMap, so series follow the order in which the
        // repository first returns each type. groupingBy throws NullPointerException if any row
        // has a null type. An empty repository result gives no groups and no series, but the
        // categories are still built.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entityList.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, toList()));

        // Category labels decide the length of every data array. Each row index used below must
        // fall inside this list, or ArrayList.set throws IndexOutOfBoundsException.
        ArrayList<String> dateAddress = barChartUtility.prepareLabelList(reportRequest, bundle, entityListGrouped);

        // First rule: for date types 5, 6 and 7, rows are placed by calendar month. Month 1 goes
        // to slot 0, so with 12 labels a month-12 row lands in slot 11.
        if (reportRequest.getDateType() == 7 || reportRequest.getDateType() == 6
                || reportRequest.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                // Slots with no row, or with a null cost, stay at the zero placed here.
                ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                // skip "Other" here, it is added as the last series
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // When two rows of one type map to the same slot, the later row
                            // overwrites the earlier one and nothing is summed.
                            forReport.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                            reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    series.setData(forReport);
                    seriesArray.add(series);
                }
            }
            // if we have other, we add it as the last series of the chart
            if (entityListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                        forReport.set(entityListGrouped.get("Other").get(j).getMonth() - 1,Double.valueOf(formatFloatingPoint(
                                entityListGrouped.get("Other").get(j).getItemCost().toString(), reportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                series.setStack("1");
                // Only "Other" gets a localized name. Other series keep the raw type value as
                // their name.
                series.setName(bundle.getString("Other"));
                series.setData(forReport);
                seriesArray.add(series);
            }

        }
    else if (yearMonthDiff > 527041 && relativeMonth != 12) {//CASE 2
            if (yearMonthDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                    // skip "Other" here, it is added as the last series
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                // No offset is applied here, unlike the month rule, so a year
                                // order of 0 fills the first category.
                                forReport.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(formatFloatingPoint(
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                                reportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        series.setData(forReport);
                        seriesArray.add(series);
                    }
                }
                // if we have other, we add it as the last series of the chart
                if (entityListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                            // The "Other" series uses the same year-order slots as the other
                            // series, so its stacks line up with the same categories.
                            forReport.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                    Double.valueOf(formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemCost().toString(),
                                            reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    series.setStack("1");
                    series.setName(bundle.getString("Other"));
                    series.setData(forReport);
                    seriesArray.add(series);
                }
            }
        }
        //CASE 3
        else {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                // skip "Other" here, it is added as the last series
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // A repeated month order within one type overwrites the earlier value.
                            forReport.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                            reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    series.setData(forReport);
                    seriesArray.add(series);
                }
            }

            // As in the other rules, "Other" is filled separately and appended last, with a
            // localized name.
            if (entityListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                        forReport.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemCost().toString(),
                                        reportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                series.setStack("1");
                series.setName(bundle.getString("Other"));
                series.setData(forReport);
                seriesArray.add(series);
            }
        }

        // The same bundle key supplies both the report title and the y-axis title.
        return BarReportResponse.builder()
                .categories(dateAddress)
                .reportTitle( bundle.getString("bill_detail_person_chart_title_item_cost"))
                .yAxisTitle(bundle.getString("bill_detail_person_chart_title_item_cost"))
                .series(seriesArray)
                .build();

    }

    /**
     * Returns discounted item cost per category, using the same grouping, slot rules and "Other"
     * ordering as getItemCost. Only getItemDiscountedCost and the title key differ.
     */
    public BarReportResponse getBillItemDiscountedCostBar(BillListReportRequest reportRequest, User user){
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        RELATIVE_DATE_TYPES.contains(reportRequest.getDateType());
        int relativeMonth = dateTimeUtility.getMonthDiff(reportRequest);
        Long yearMonthDiff = dateTimeUtility.minDfiff(reportRequest.getDateStart(), reportRequest.getDateEnd()) + 1L;

        List<BarChartReportEntity> entityList = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(reportRequest);

        ArrayList<BarChartSeriesEntity> seriesArray = new ArrayList<>();

        // Same grouping as in getItemCost: types keep the order of first appearance, and a null
        // type throws NullPointerException.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entityList.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, toList()));

        // The label count fixes the data array length, and every slot index below must be smaller
        // than it.
        ArrayList<String> dateAddress = barChartUtility.prepareLabelList(reportRequest, bundle, entityListGrouped);

        //CASE 1
        if (reportRequest.getDateType() == 7 || reportRequest.getDateType() == 6
                || reportRequest.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                // skip "Other" here, it is added as the last series
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null discounted cost leaves the slot at zero. It does not skip the
                        // category.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost() != null) {
                            // If several rows share a month, the last one wins.
                            forReport.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost().toString(),
                                            reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    series.setData(forReport);
                    seriesArray.add(series);
                }
            }
            // if we have other, we add it as the last series of the chart
            if (entityListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getItemDiscountedCost() != null) {
                        forReport.set(entityListGrouped.get("Other").get(j).getMonth() - 1,Double.valueOf(formatFloatingPoint(
                                entityListGrouped.get("Other").get(j).getItemDiscountedCost().toString(), reportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                series.setStack("1");
                series.setName(bundle.getString("Other"));
                series.setData(forReport);
                seriesArray.add(series);
            }

        }
    //CASE 2
        else if (yearMonthDiff > 527041 && relativeMonth != 12) {
            if (yearMonthDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                    // skip "Other" here, it is added as the last series
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost() != null) {
                                // Year order is a zero-based slot index with no offset.
                                forReport.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(formatFloatingPoint(
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost().toString(),
                                                reportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        series.setData(forReport);
                        seriesArray.add(series);
                    }
                }
                // if we have other, we add it as the last series of the chart
                if (entityListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getItemDiscountedCost() != null) {
                            // "Other" rows use the same year-order slots as the other series.
                            forReport.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                    Double.valueOf(formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemDiscountedCost().toString(),
                                            reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    series.setStack("1");
                    series.setName(bundle.getString("Other"));
                    series.setData(forReport);
                    seriesArray.add(series);
                }
            }
        }
        //CASE 3
        else {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                // skip "Other" here, it is added as the last series
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost() != null) {
                            // A repeated month order within one type overwrites the earlier value.
                            forReport.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost().toString(),
                                            reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    series.setData(forReport);
                    seriesArray.add(series);
                }
            }

            // "Other" is appended after all named series so it stays on the top of each stack.
            if (entityListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getItemDiscountedCost() != null) {
                        forReport.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemDiscountedCost().toString(),
                                        reportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                series.setStack("1");
                series.setName(bundle.getString("Other"));
                series.setData(forReport);
                seriesArray.add(series);
            }

        }

        // The title key for the discounted cost is used for both the report title and the y-axis
        // title.
        return BarReportResponse.builder()
                .categories(dateAddress)
                .reportTitle(bundle.getString("bill_detail_person_header_item_discounted_cost"))
                .yAxisTitle(bundle.getString("bill_detail_person_header_item_discounted_cost"))
                .series(seriesArray)
                .build();
    }
}
