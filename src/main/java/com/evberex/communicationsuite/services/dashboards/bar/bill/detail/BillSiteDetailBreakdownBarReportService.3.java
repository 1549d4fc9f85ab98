package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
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

import org.springframework.stereotype.Service;

/**
 * Bar chart report builders for the bill site detail breakdown, such as the
 * optional-5 report and the bill cost report, which group repository rows by
 * type and fill per-period series.
 */
@Service
public class BillSiteDetailBreakdownBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillSiteDetailBreakdownBarReportRepository billSiteDetailBreakdownBarReportRepository;

    /**
     * Builds a stacked bar chart of optional5 values, one series per row type. Every series has
     * one slot per category label, and the "Other" group, if present, always comes last.
     */
    public BarReportResponse getOptional5Bar(final BillListReportRequest request, final User user) {
        // The user's locale picks the message bundle. Here it is used only for the "Other" series
        // name.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to the value from minDfiff, and the span thresholds below are compared
        // against this adjusted value.
        final Long minDiffDays = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int yearDiff = dateTimeUtility.getMonthDiff(request);
        final List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // LinkedHashMap keeps types in the order they first appear in the repository rows, so
        // series order follows row order. groupingBy never creates an empty list, so get(0) below
        // always finds a row.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors
                .groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count fixes the length of every data array. Each yearOrder, monthOrder or
        // month index written below must be in 0..size-1, or data.set throws
        // IndexOutOfBoundsException.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Date types 5, 6 and 7 place values by calendar month. All other types place them by
        // yearOrder or monthOrder, depending on the span.
        if (request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5) {
            // yearOrder buckets are used only when the adjusted span exceeds 527041 and the month
            // difference is not 12. Every other case goes to the monthOrder branch.
            if (minDiffDays > 527041L && yearDiff != 12) {
                if (minDiffDays >= 527040L) {
                    for (int idx = 0; idx < entityListGrouped.keySet().size(); idx++) {
                        final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        // Every series gets stack "1", so all types pile into a single bar per
                        // period.
                        entity.setStack("1");
                        // Starting from zeros means a period with no row, or with a null value, is
                        // drawn as 0 instead of leaving a gap.
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // The "Other" group is skipped here and appended after the loop, so it
                        // lands last even if its rows came first.
                        if (!Objects.equals(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(0).getType(),
                                "Other")) {
                            // Type names are used as returned by the repository. Only "Other" gets
                            // a bundle translation.
                            entity.setName(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(0).getType());
                            for (int iidx = 0; iidx < entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[idx]).size(); iidx++) {
                                // A null optional5 leaves that period at 0.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(iidx)
                                        .getOptional5() != null) {
                                    // The value is formatted to digitsAfterFloatPoint decimals and
                                    // parsed back into a Double, so the chart gets a number
                                    // limited to that precision. If two rows of one type share a
                                    // yearOrder, the later row overwrites the earlier one; values
                                    // are not summed.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[idx])
                                            .get(iidx).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(
                                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[idx])
                                                            .get(iidx).getOptional5().toString(),
                                                    request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // The "Other" rows are placed with the same yearOrder index as the other
                    // types, so this bar lines up with theirs.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int iidx = 0; iidx < entityListGrouped.get("Other").size(); iidx++) {
                            if (entityListGrouped.get("Other").get(iidx).getOptional5() != null) {
                                data.set(entityListGrouped.get("Other").get(iidx).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                entityListGrouped.get("Other").get(iidx).getOptional5().toString(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        // bundle.getString throws MissingResourceException if the bundle lacks the
                        // "Other" key.
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // This is the monthOrder layout, covering spans at or below the threshold or a
                // month difference of exactly 12. The skip-and-append handling of "Other" is the
                // same as above.
                for (int idx = 0; idx < entityListGrouped.keySet().size(); idx++) {
                    final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(0).getType());
                        for (int iidx = 0; iidx < entityListGrouped
                                .get(entityListGrouped.keySet().toArray()[idx]).size(); iidx++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(iidx)
                                    .getOptional5() != null) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(iidx)
                                        .getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[idx])
                                                        .get(iidx).getOptional5().toString(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int idx = 0; idx < entityListGrouped.get("Other").size(); idx++) {
                        if (entityListGrouped.get("Other").get(idx).getOptional5() != null) {
                            // The "Other" rows are indexed by monthOrder here to match the other
                            // series in this branch.
                            data.set(entityListGrouped.get("Other").get(idx).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            entityListGrouped.get("Other").get(idx).getOptional5().toString(),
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
            // Calendar-month layout: the label list is expected to hold one slot per month, and
            // each row's month picks its slot.
            for (int idx = 0; idx < entityListGrouped.keySet().size(); idx++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(0).getType(),
                        "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(0).getType());
                    for (int iidx = 0; iidx < entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[idx]).size(); iidx++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(iidx)
                                .getOptional5() != null) {
                            // Month is 1-based and slots are 0-based, so month 3 goes to index 2
                            // and month 12 to index 11. A null month throws NullPointerException.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(iidx)
                                    .getMonth().shortValue() - 1, Double
                                            .valueOf(Formatter.formatFloatingPoint(
                                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[idx])
                                                            .get(iidx).getOptional5().toString(),
                                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int idx = 0; idx < entityListGrouped.get("Other").size(); idx++) {
                    if (entityListGrouped.get("Other").get(idx).getOptional5() != null) {
                        // The same month-minus-one mapping as above keeps "Other" aligned with the
                        // other types.
                        data.set(entityListGrouped.get("Other").get(idx).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        entityListGrouped.get("Other").get(idx).getOptional5().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Both titles come from the custom column whose placeholder equals the sort key with every
        // "-" removed and surrounding whitespace stripped. For example, sort "-abc " matches
        // placeholder "abc". With no match, both titles fall back to "Unknown". A null sort throws
        // NullPointerException.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName()).series(series)
                .build();
    }

    /**
     * Same grouping, ordering and period layout as getOptional5Bar, but it reads billCost and uses
     * fixed localized titles. A change to the bucketing rules has to be made in both methods to
     * keep the charts consistent.
     */
    public BarReportResponse getBillCostBar(final BillListReportRequest request, final User user) {
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        final Long minDiffDays = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int yearDiff = dateTimeUtility.getMonthDiff(request);
        final List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors
                .groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // As above, the label count fixes every data array's length, and each period index must
        // fall inside it.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Date types 5, 6 and 7 place values by calendar month. All other types use yearOrder or
        // monthOrder.
        if (request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5) {
            // The thresholds match getOptional5Bar, so the same request produces the same period
            // layout in both charts.
            if (minDiffDays > 527041L && yearDiff != 12) {
                if (minDiffDays >= 527040L) {
                    for (int idx = 0; idx < entityListGrouped.keySet().size(); idx++) {
                        final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (!Objects.equals(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(0).getType(),
                                "Other")) {
                            entity.setName(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(0).getType());
                            for (int iidx = 0; iidx < entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[idx]).size(); iidx++) {
                                // A null billCost leaves that period at 0.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(iidx)
                                        .getBillCost() != null) {
                                    // billCost is formatted to digitsAfterFloatPoint decimals and
                                    // parsed back into a Double. A later row with the same
                                    // yearOrder overwrites an earlier one.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[idx])
                                            .get(iidx).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
                                                    .get(entityListGrouped.keySet().toArray()[idx]).get(iidx)
                                                    .getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // "Other" is added after all named types so it is always the last stacked
                    // series.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int iidx = 0; iidx < entityListGrouped.get("Other").size(); iidx++) {
                            if (entityListGrouped.get("Other").get(iidx).getBillCost() != null) {
                                data.set(entityListGrouped.get("Other").get(iidx).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                entityListGrouped.get("Other").get(iidx).getBillCost().toString(),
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
                // This is the monthOrder layout for the remaining spans, with the same
                // skip-and-append handling of "Other".
                for (int idx = 0; idx < entityListGrouped.keySet().size(); idx++) {
                    final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(0).getType());
                        for (int iidx = 0; iidx < entityListGrouped
                                .get(entityListGrouped.keySet().toArray()[idx]).size(); iidx++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(iidx)
                                    .getBillCost() != null) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(iidx)
                                        .getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[idx])
                                                        .get(iidx).getBillCost().toString(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int idx = 0; idx < entityListGrouped.get("Other").size(); idx++) {
                        if (entityListGrouped.get("Other").get(idx).getBillCost() != null) {
                            data.set(entityListGrouped.get("Other").get(idx).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            entityListGrouped.get("Other").get(idx).getBillCost().toString(),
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
            for (int idx = 0; idx < entityListGrouped.keySet().size(); idx++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(0).getType(),
                        "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(0).getType());
                    for (int iidx = 0; iidx < entityListGrouped
                            .get(entityListGrouped.keySet().toArray()[idx]).size(); iidx++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(iidx)
                                .getBillCost() != null) {
                            // month 1..12 maps to index 0..11. A null month throws
                            // NullPointerException.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(iidx)
                                    .getMonth().shortValue() - 1, Double
                                            .valueOf(Formatter.formatFloatingPoint(entityListGrouped
                                                    .get(entityListGrouped.keySet().toArray()[idx]).get(iidx)
                                                    .getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int idx = 0; idx < entityListGrouped.get("Other").size(); idx++) {
                    if (entityListGrouped.get("Other").get(idx).getBillCost() != null) {
                        data.set(entityListGrouped.get("Other").get(idx).getMonth().shortValue() - 1, Double.valueOf(
                                Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(idx).getBillCost().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Both titles use the same bundle key. getString throws MissingResourceException if the
        // key is missing.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_cost"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_cost")).series(series).build();
    }
}
