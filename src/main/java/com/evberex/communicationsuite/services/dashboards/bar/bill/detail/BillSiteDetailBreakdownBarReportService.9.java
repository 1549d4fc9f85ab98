package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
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
import org.springframework.util.StringUtils;

/**
 * Builds bar chart and pie chart report responses for bill site breakdowns.
 */
@Service
public class BillSiteDetailBreakdownBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    private BillSiteDetailBreakdownBarReportRepository billSiteDetailBreakdownBarReportRepository;

    /**
     * Builds a stacked bar chart of item cost per type, with one series per type and one slot per
     * label from prepareLabelList. An empty repository result gives the labels with no series. A
     * row whose type is null makes groupingBy throw a NullPointerException.
     */
    public BarReportResponse getItemBillCost(BillListReportRequest request, User user) {
        // The bundle must hold the keys "Other" and "bill_detail_site_chart_title_item_cost", or
        // getString throws MissingResourceException.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The value from minDfiff is raised by one before it is compared with the limits in the
        // else branch.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // LinkedHashMap keeps the types in the order the repository first returns them, so the
        // series order follows the query order rather than hash order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The label count sets the length of every data array. A row's slot index must fall below
        // it, or ArrayList.set throws IndexOutOfBoundsException.
        ArrayList<String> _columnLabelList = barChartUtility.prepareLabelList(request, messages, entityListGrouped);
        // For date types 5, 6 and 7, the slot comes from the calendar month minus one. For
        // example, month 3 goes to index 2 and month 12 goes to index 11.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Slots start at zero, so periods with no row, or with a null cost, show as 0
                // rather than as a gap.
                ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                // The "Other" group is skipped here and appended after the loop, so it is always
                // the last series whatever its position in the map.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows with a null cost leave their slot at zero. When two rows of a type
                        // map to the same slot, the later one wins.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // The cost is formatted to request.getDigitsAfterFloatPoint() digits
                            // and parsed back, so the chart holds rounded numbers.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // "Other" gets the same slot rule as the other types, but its display name comes from
            // the bundle instead of the raw type value.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // When this condition holds, the slot comes from getYearOrder(). Otherwise it comes
            // from getMonthOrder(). Both must be zero-based indexes into the label list.
            if (minDiff > 527041L && monthDiff != 12) {
                if (minDiff >= 527040L) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(messages.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // The slot comes from getMonthOrder(), used directly as a zero-based index.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        // The same bundle key serves as both the report title and the y-axis title.
        return BarReportResponse.builder().categories(_columnLabelList).reportTitle(messages.getString("bill_detail_site_chart_title_item_cost")).yAxisTitle(messages.getString("bill_detail_site_chart_title_item_cost")).series(series).build();
    }

    /**
     * Same layout as getItemBillCost, but each slot holds the dynamic value stored under the sort
     * alias, unrounded. The title is the filter name paired with that alias.
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest request, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // The sort must not be null. All dashes are removed, not only a leading one, so "-total"
        // and "total" read the same key.
        String sort = request.getSort().strip().replace("-", "");
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> _columnLabelList = barChartUtility.prepareLabelList(request, messages, entityListGrouped);
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A row with no dynamic values keeps its zero. A row whose values lack the
                        // alias stores whatever get returns for a missing key.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // The slot rules match getItemBillCost: month minus one for date types
                            // 5, 6 and 7, getYearOrder() or getMonthOrder() otherwise.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, entityListGrouped.get("Other").get(j).getDynamicValues().get(sort));
                    }
                }
                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            if (minDiff > 527041L && monthDiff != 12) {
                if (minDiff >= 527040L) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), entityListGrouped.get("Other").get(j).getDynamicValues().get(sort));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(messages.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), entityListGrouped.get("Other").get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        // Aliases and names are read as parallel lists, so the name at the alias's position
        // becomes the title. An alias that is not found gives -1, and the name lookup then fails.
        int idx = request.getBillItemTypeFilter().getAliases().indexOf(sort);
        String name = (String) request.getBillItemTypeFilter().getNames().get(idx);
        return BarReportResponse.builder().categories(_columnLabelList).reportTitle(name).yAxisTitle(name).series(series).build();
    }

    /**
     * Builds pie chart data as [label, count] pairs, one per non-empty type, with "Other" last
     * under its localized label. It is wrapped in a single-element list.
     */
    public List<CostReportResponse> getLineCountBar(BillListReportRequest request, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getLineCount(request);
        List<Object> chartList = new ArrayList<>();

        for (BarChartReportEntity entity : entities) {
            List<Object> chartEntityValues = new ArrayList<>();
            // Rows whose type is null or empty are dropped, and "Other" is left for the step after
            // the loop.
            if (StringUtils.hasLength(entity.getType()) && !entity.getType().equals("Other")) {
                chartEntityValues.add(StringUtils.hasLength(entity.getType()) ? entity.getType() : "-");
                chartEntityValues.add(entity.getCount());
                chartList.add(chartEntityValues);
            }
        }

        // Only one "Other" slice is emitted. Its count is taken from the first "Other" row; later
        // "Other" rows are ignored.
        if (entities.stream().anyMatch(key -> "Other".equals(key.getType()))) {
            List<Object> chartEntityValues = new ArrayList<>();
            chartEntityValues.add(messages.getString("Other"));
            chartEntityValues.add(entities.stream().filter(entity -> "Other".equals(entity.getType())).findFirst().orElse(BarChartReportEntity.builder().count(0).build()).getCount());
            chartList.add(chartEntityValues);
        }
        List<CostReportResponse> pieChart = new ArrayList<>();
        pieChart.add(CostReportResponse.builder()
                .chartData(chartList)
                .build());
        return pieChart;
    }

    /**
     * All three collaborators are injected through this constructor and are never reassigned
     * afterwards.
     */
    public BillSiteDetailBreakdownBarReportService(final BarChartUtility barChartUtility,
            final DateTimeUtility dateTimeUtility,
            final BillSiteDetailBreakdownBarReportRepository billSiteDetailBreakdownBarReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.billSiteDetailBreakdownBarReportRepository = billSiteDetailBreakdownBarReportRepository;
    }
}
