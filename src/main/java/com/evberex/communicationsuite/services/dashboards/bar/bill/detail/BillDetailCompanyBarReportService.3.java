package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDetailCompanyBarReportRepository;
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
 * Builds bar reports that group bill entries by company and fill per-period series.
 */
@Service
public class BillDetailCompanyBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDetailCompanyBarReportRepository billDetailCompanyBarReportRepository;

    /**
     * Builds one stacked bar series per company from the optional5 values, plus a final "Other"
     * series for rows whose company id is -1. With no rows, the series list stays empty and only
     * the labels are returned.
     */
    public BarReportResponse getOptional5Bar(final BillListReportRequest request, final User user) {
        // Messages come from the user's locale. getString throws MissingResourceException if a key
        // such as "Other" is absent from the bundle.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        final List<BarChartReportEntity> entities = billDetailCompanyBarReportRepository.getCompanyBar(request);
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // LinkedHashMap keeps the repository's row order, so company series appear in the order
        // each company first shows up. Collectors.groupingBy never creates an empty list, so
        // get(0) on any group is always valid.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

        // Every data array below is sized to this label list, so every period index written into
        // it must be below the label count.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // For date types 5, 6 and 7, slots are indexed by calendar month, whatever the span
        // between the start and end dates.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // All series share stack "1", so each period shows one column with the companies
                // stacked in it.
                entity.setStack("1");
                // Slots start at zero, so periods with no row, or with a null value, show as 0
                // rather than a gap.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The -1 group is skipped here and added after the loop. That makes "Other" always
                // the last series, wherever its rows appeared in the result.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // Month is 1-based, so month 3 goes to slot 2. If two rows of one
                            // company share a month, the later row overwrites the earlier one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // key.equals(-1) compares with a boxed Integer, so it matches only when company ids
            // are Integer values.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {

            // Spans above this threshold use yearOrder as the slot index. A monthDiff of exactly
            // 12 still falls through to monthOrder, however long the span.
            if (minDiff > 527041L && monthDiff != 12) {
                if (minDiff >= 527040L) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                                    // yearOrder is used as a 0-based slot with no offset. A value
                                    // at or above the label count throws
                                    // IndexOutOfBoundsException.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                                // monthOrder is used as a 0-based slot with no offset, unlike
                                // getMonth() in the calendar-month branch.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        // The title and the y-axis title both come from the custom column whose placeholder equals
        // the sort key with every "-" removed and surrounding whitespace stripped. For example,
        // "-optional5" looks up "optional5". If no column matches, "Unknown" is used. The sort
        // must be non-null.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream()
                        .filter(customColumnDefinition -> {
                            return customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip());
                        })
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream()
                        .filter(customColumnDefinition -> {
                            return customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip());
                        })
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series).build();
    }

    /**
     * Same series layout as getOptional5Bar, filled from bill cost instead of optional5. The
     * titles come from a fixed message key rather than from the sort column.
     */
    public BarReportResponse getBillCostBar(final BillListReportRequest request, final User user) {
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        final List<BarChartReportEntity> entities = billDetailCompanyBarReportRepository.getCompanyBar(request);
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // As above, date types 5, 6 and 7 index slots by getMonth() - 1, so month 1 lands in slot
        // 0.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The -1 group is left out here so that it can be appended once, as the last
                // series, named "Other".
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // Rows with a null bill cost leave their zero in place. A later row
                            // for the same month replaces an earlier one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }

            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {

            // The same threshold rule as in getOptional5Bar picks yearOrder or monthOrder as the
            // slot index. The two methods must stay in step, or the two charts will place the same
            // rows in different columns.
            if (minDiff > 527041L && monthDiff != 12) {
                if (minDiff >= 527040L) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                                    // yearOrder is taken as a 0-based slot and must be below
                                    // columnLabelArray.size().
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                                // monthOrder is taken as a 0-based slot and must be below
                                // columnLabelArray.size().
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        // Both titles use the same bundle key. A missing key throws MissingResourceException
        // before the response is built.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_company_header_cost"))
                .yAxisTitle(bundle.getString("bill_detail_company_header_cost"))
                .series(series).build();
    }
}
