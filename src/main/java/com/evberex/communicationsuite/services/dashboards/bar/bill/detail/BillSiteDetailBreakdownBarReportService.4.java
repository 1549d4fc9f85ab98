package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillSiteDetailBreakdownBarReportRepository;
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

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Builds stacked bar charts from the rows returned by getBreakdownBar. Both methods read the same
 * rows and lay them out the same way. They differ only in which field is plotted and which title
 * key is used.
 */
@Service
@AllArgsConstructor
public class BillSiteDetailBreakdownBarReportService {

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private BillSiteDetailBreakdownBarReportRepository billSiteDetailBreakdownBarReportRepository;

    /**
     * Returns one series per row type, with "Other" always last. If the repository returns no
     * rows, the series list is empty and the categories come from prepareLabelList alone.
     */
    public BarReportResponse getBillCountBar(BillListReportRequest request, User user) {
        // getBundle throws MissingResourceException if no "messages" bundle exists. For an unknown
        // locale it falls back to the base bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1 is added before the thresholds below are compared, so they test the adjusted
        // value.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // groupingBy throws NullPointerException if any row has a null type. The LinkedHashMap
        // keeps the order in which types first appear in the repository rows, and that order
        // becomes the series order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // The size of this list fixes the length of every data array, so every index written below
        // must be below it.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Date types 7, 6 and 5 are always placed by calendar month, whatever the length of the
        // range.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            // The index is resolved through keySet().toArray() to keep insertion order. Each group
            // holds at least one row, so get(0) cannot fail.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is skipped here and appended after the loop, so it stays last wherever
                // it appears in the query order.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // A null count leaves that slot at the fill value from fillWithZeros.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // Month is one-based, so month 1 goes to index 0. A month outside
                            // 1..size throws IndexOutOfBoundsException. When two rows share a
                            // month, the later row overwrites the earlier one; values are not
                            // summed.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }

                    }
                    entity.setData(data);
                    series.add(entity);
                }

            }
            // Keys are matched against the raw "Other" type. The displayed name comes from the
            // localized bundle, and getString throws if that key is missing.
            if (entityListGrouped.keySet().stream().anyMatch((val) -> val.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get("Other").size(); i++) {
                    if (entityListGrouped.get("Other").get(i).getBillCount() != null) {
                        data.set(entityListGrouped.get("Other").get(i).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(i).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }
                // Every series uses stack "1", so all types pile into a single bar per category.
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else if (minDiff <= 527041L || monthDiff == 12) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // Unlike the month branch, monthOrder is used as the index directly,
                            // with nothing subtracted.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }

                    }
                    entity.setData(data);
                    series.add(entity);
                }

            }
            if (entityListGrouped.keySet().stream().anyMatch((val) -> val.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get("Other").size(); i++) {
                    if (entityListGrouped.get("Other").get(i).getBillCount() != null) {
                        data.set(entityListGrouped.get("Other").get(i).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(i).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else if (minDiff >= 527040L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // Rows are bucketed by yearOrder, used directly as the index.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }

                    }
                    entity.setData(data);
                    series.add(entity);
                }

            }
            if (entityListGrouped.keySet().stream().anyMatch((val) -> val.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get("Other").size(); i++) {
                    if (entityListGrouped.get("Other").get(i).getBillCount() != null) {
                        data.set(entityListGrouped.get("Other").get(i).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(i).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // The same bundle key supplies both the report title and the y-axis title.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("bill_reports_common_header_billCount")).yAxisTitle(bundle.getString("bill_reports_common_header_billCount"))
                .series(series).build();
    }

    /**
     * Same layout and branch rules as getBillCount, but it plots interCompany. Each value is
     * converted with convertTimeToMinutes using the request before formatting.
     */
    public BarReportResponse getInterCompanyBar(BillListReportRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Date types 7, 6 and 5 are placed by calendar month, as in getBillCount.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is held back and appended last, so its position does not depend on query
                // order.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // A null interCompany value is skipped before conversion, and the slot
                        // keeps its fill value.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                            // The month is one-based; a repeated month overwrites the earlier
                            // value.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                        }

                    }
                    entity.setData(data);
                    series.add(entity);
                }

            }
            // Each series is named after the raw type, except "Other", which takes its localized
            // name from the bundle.
            if (entityListGrouped.keySet().stream().anyMatch((val) -> val.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get("Other").size(); i++) {
                    if (entityListGrouped.get("Other").get(i).getInterCompany() != null) {
                        data.set(entityListGrouped.get("Other").get(i).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(i).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        }
        else if (minDiff <= 527041L || monthDiff == 12) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                            // monthOrder is used directly as the index, and it must be below the
                            // label count.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                        }

                    }
                    entity.setData(data);
                    series.add(entity);
                }

            }
            if (entityListGrouped.keySet().stream().anyMatch((val) -> val.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get("Other").size(); i++) {
                    if (entityListGrouped.get("Other").get(i).getInterCompany() != null) {
                        data.set(entityListGrouped.get("Other").get(i).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(i).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else if (minDiff >= 527040L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                            // yearOrder is used directly as the index, and it must be below the
                            // label count.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                        }

                    }
                    entity.setData(data);
                    series.add(entity);
                }

            }
            if (entityListGrouped.keySet().stream().anyMatch((val) -> val.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get("Other").size(); i++) {
                    if (entityListGrouped.get("Other").get(i).getInterCompany() != null) {
                        data.set(entityListGrouped.get("Other").get(i).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(i).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // The title and the y-axis share the inter-company bundle key.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("bill_reports_common_header_inter_company")).yAxisTitle(bundle.getString("bill_reports_common_header_inter_company"))
                .series(series).build();
    }

}
