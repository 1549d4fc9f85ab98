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
 * Builds the bar chart reports for days abroad and for dynamic columns,
 * grouping the breakdown entities by type and filling each series by month,
 * month order or year order.
 */
@Service
@SuppressWarnings("All")
public class BillPersonDetailBreakdownBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillPersonDetailBreakdownBarReportRepository billPersonDetailBreakdownBarReportRepository;

    /**
     * Builds the days-abroad bar chart: one stacked series per type, each holding one slot per
     * column label, with the "Other" group added last under a localized name. Title and y-axis
     * share one bundle text.
     */
    public BarReportResponse getRoamingDaysBar(BillListReportRequest request, User user) {

        // The user's locale string picks the "messages" bundle; missing locales fall back by the
        // normal ResourceBundle lookup rules.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()))
            ;
        // minute difference
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> entities = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // groupingBy into a LinkedHashMap keeps types in the order they first appear in the
        // repository rows, and that order becomes the series order. Its lists are never empty, so
        // get(0) below always has an element. A row with a null type makes groupingBy throw.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Column labels come from the request and the grouped types, and every series is padded to
        // their count. With no rows there are no series, but the labels are still returned.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Date types 5, 6 and 7 always index slots by calendar month, whatever the length of the
        // range.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // All series share stack "1", so each slot shows one stacked bar made of all
                // types.
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // "Other" is skipped here and appended after the loop, so it is always the last
                // series whatever its position in the grouped map.
                if (!(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                        .getType(), "Other"))) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet()
                            .toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet()
                            .toArray()[i]).size(); j++) {
                        // Rows with a null value are skipped, so their slot keeps what
                        // fillWithZeros put there.
                        if (entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(j).getDaysAbroad() != null) {

                            // Month 1..12 maps to slot 0..11, e.g. month 3 fills slot 2. The label
                            // list must have at least that many columns or set throws
                            // IndexOutOfBoundsException. A later row for the same slot overwrites
                            // an earlier one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getDaysAbroad()
                                            , request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // The key lookup uses the String "Other", so this finds the group only when
                // getType returns that String.
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDaysAbroad() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j)
                                        .getDaysAbroad(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // Only this series gets a localized name; the others keep the raw type value.
                // getString throws MissingResourceException if the bundle has no "Other" key.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // 527040 is the number of minutes in a 365-day year
            if (minDiff > 527040 + 1 && monthDiff != 12) {
                if (minDiff >= 527040) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        if (!(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                .getType(), "Other"))) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(0).getType());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i]).get(j).getDaysAbroad() != null) {

                                    // getYearOrder is used as the slot index as is, with no shift,
                                    // unlike getMonth above.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet()
                                                    .toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(
                                                    entityListGrouped.get(entityListGrouped.keySet()
                                                            .toArray()[i]).get(j).getDaysAbroad(),
                                                    request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getDaysAbroad() != null) {
                                // Same year-order slots as the typed series above.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
                                                .get("Other").get(j).getDaysAbroad(),
                                                request.getDigitsAfterFloatPoint())));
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

                    if (!(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getType(), "Other"))) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(j).getDaysAbroad() != null) {
                                // getMonthOrder is used as the slot index as is, with no shift.
                                data.set(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                entityListGrouped.get(entityListGrouped.keySet()
                                                        .toArray()[i]).get(j).getDaysAbroad(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDaysAbroad() != null) {
                            // Same month-order slots as the typed series above.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
                                            .get("Other").get(j).getDaysAbroad(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_person_header_days_abroad"))
                .yAxisTitle(bundle.getString("bill_detail_person_header_days_abroad"))
                .series(series)
                .build();
    }

    /**
     * Builds the bar chart for the dynamic column chosen by the request sort: one stacked series
     * per type, with "Other" added last. The title and y-axis use the bill item type name matching
     * that column.
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()))
            ;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // minute difference
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        List<BarChartReportEntity> entities = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Every hyphen is removed, so "-x" and "x" pick the same dynamic value and the same alias.
        // getSort must be non-null here.
        String sort = request.getSort().strip().replace("-", "");
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)
        {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (!(Objects.equals(entityListGrouped.get(entityListGrouped.keySet()
                        .toArray()[i]).get(0).getType(), "Other"))) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet()
                            .toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet()
                            .toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(j).getDynamicValues() != null) {

                            // Dynamic values are stored as read under the sort key, without the
                            // rounding the days-abroad chart applies.
                            data.set(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getDynamicValues()
                                            .get(sort));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Same slot rules as the typed series above, filled only from the "Other" group.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                entityListGrouped.get("Other").get(j)
                                        .getDynamicValues().get(sort));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {

            // 527040 is the number of minutes in a 365-day year
            if (minDiff > 527040 + 1 && monthDiff != 12) {
                if (minDiff >= 527040) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        if (!(Objects.equals(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(0).getType(), "Other"))) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(0).getType());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i]).get(j).getDynamicValues() != null) {

                                    data.set(entityListGrouped.get(entityListGrouped.keySet()
                                                    .toArray()[i]).get(j).getYearOrder(),
                                            entityListGrouped.get(entityListGrouped.keySet()
                                                    .toArray()[i]).get(j).getDynamicValues()
                                                    .get(sort));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        entityListGrouped.get("Other").get(j)
                                                .getDynamicValues().get(sort));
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

                    if (!(Objects.equals(entityListGrouped.get(entityListGrouped.keySet()
                            .toArray()[i]).get(0).getType(), "Other"))) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(j).getDynamicValues() != null) {

                                data.set(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i]).get(j).getMonthOrder(),
                                        entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i]).get(j).getDynamicValues().get(sort));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    entityListGrouped.get("Other").get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        // Aliases and names are read as parallel lists: the alias position of sort picks the
        // display name. If sort is not among the aliases, indexOf gives -1 and get(-1) throws
        // instead of returning a title.
        int idx = request.getBillItemTypeFilter().getAliases().indexOf(sort);
        // The matching name is cast to String, so the names list must hold Strings.
        String name = (String) request.getBillItemTypeFilter().getNames().get(idx);
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(name)
                .yAxisTitle(name)
                .series(series)
                .build();
    }

    /**
     * Dependencies are supplied through the constructor when Spring creates the service.
     */
    public BillPersonDetailBreakdownBarReportService(final BarChartUtility barChartUtility,
            final DateTimeUtility dateTimeUtility,
            final BillPersonDetailBreakdownBarReportRepository billPersonDetailBreakdownBarReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.billPersonDetailBreakdownBarReportRepository = billPersonDetailBreakdownBarReportRepository;
    }
}
