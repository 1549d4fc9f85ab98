package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDepartmentDetailBreakdownBarReportRepository;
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
 * Builds bar chart reports and line count data for bill department detail
 * breakdowns.
 */
@Service
public class BillDepartmentDetailBreakdownBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDepartmentDetailBreakdownBarReportRepository billDepartmentDetailBreakdownBarReportRepository;

    /**
     * @return BarReportResponse
     */
    public BarReportResponse getItemBillCost(BillListReportRequest request, User user) {
        // Builds one stacked series per type from the breakdown rows, with one slot per column
        // label. The user's locale string is used as the language for the "messages" bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to the minDfiff result before it is compared with the thresholds below.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // The LinkedHashMap keeps types in the order they first appear in the repository rows, and
        // that order fixes the series order. groupingBy throws NullPointerException if a row's
        // type is null. It never creates an empty group, so the get(0) calls below always find a
        // row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new , Collectors.toList()));
        // The label count sets the length of every data array, so each row's slot index must stay
        // below it.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Date types 5, 6 and 7 place each row by calendar month: month 1 fills slot 0 and month
        // 12 fills slot 11. A month beyond the label count throws IndexOutOfBoundsException.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series shares stack "1", so all types stack into a single bar per label.
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is skipped here and added as the last series below, whatever its
                // position among the rows.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A row with a null cost leaves the zero from fillWithZeros in place. If
                        // two rows map to the same slot, the later row wins.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // The cost is passed through Formatter.formatFloatingPoint with the
                            // request's digit count and stored as a Double.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                            request.getDigitsAfterFloatPoint()
                                    ))
                            );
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
                    if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(
                                entityListGrouped.get("Other").get(j).getItemCost().toString(),
                                request.getDigitsAfterFloatPoint()
                        )));
                    }
                }
                entity.setStack("1");
                // Only the Other series gets a localized name; every other series uses its raw
                // type. A missing "Other" key in the bundle throws MissingResourceException.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else {
            // Slots are keyed by monthOrder when minDiff is at most 527041 or getMonthDiff reports
            // exactly 12 months; longer spans are keyed by yearOrder. For example, a minDfiff
            // result of 527040 becomes a minDiff of 527041, which still takes this branch.
            if (minDiff <= 527041 || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                // monthOrder is used directly as a zero-based slot, unlike month
                                // in the branch above, which is shifted down by one.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                                request.getDigitsAfterFloatPoint()
                                        ))
                                );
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
                        if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(
                                    entityListGrouped.get("Other").get(j).getItemCost().toString(),
                                    request.getDigitsAfterFloatPoint()
                            )));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (minDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                // yearOrder is used directly as a zero-based slot, one slot per
                                // year label.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                                request.getDigitsAfterFloatPoint()
                                        ))
                                );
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
                        if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(
                                    entityListGrouped.get("Other").get(j).getItemCost().toString(),
                                    request.getDigitsAfterFloatPoint()
                            )));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        // The title and the y-axis title share the same bundle key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_department_chart_title_item_cost"))
                .yAxisTitle(bundle.getString("bill_detail_department_chart_title_item_cost"))
                .series(series)
                .build();
    }

    /**
     * @return BarReportResponse
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest request, User user) {
        // This method has the same layout as getItemBillCost. Values come from each row's dynamic
        // values under the sort key, and the title comes from the filter's name for that key.
        ResourceBundle r = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Surrounding whitespace and every hyphen are removed, so "-cost" and "cost" select the
        // same value. This key is used both for the per-row lookup and for the alias search at the
        // end. A null sort throws NullPointerException.
        String sort = request.getSort().strip().replace("-", "");
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, r, entityListGrouped);
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only a null dynamic-values object is skipped. Values are stored exactly
                        // as returned, without the formatting applied in getItemBillCost.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort)
                            );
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
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, entityListGrouped.get("Other").get(j).getDynamicValues().get(sort));
                    }
                }
                entity.setStack("1");
                entity.setName(r.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else {
            // The thresholds and the "+1" on minDiff work the same way as in getItemBillCost.
            if (minDiff <= 527041 || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort)
                                );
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
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), entityListGrouped.get("Other").get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(r.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (minDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort)
                                );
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
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(), entityListGrouped.get("Other").get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(r.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        // Aliases and names are read as parallel lists: the title is the name at the alias's
        // position. If sort matches no alias, indexOf gives -1 and the lookup on the next line
        // throws.
        int idx = request.getBillItemTypeFilter().getAliases().indexOf(sort);
        String name = request.getBillItemTypeFilter().getNames().get(idx);
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(name)
                .yAxisTitle(name)
                .series(series)
                .build();
    }

    /**
     * @return List holding one CostReportResponse with the line counts per type
     */
    public List<CostReportResponse> getLineCountBar(BillListReportRequest request, User user) {
        // Builds one chart of [type, count] pairs, with Other moved to the end under a localized
        // name.
        ResourceBundle r = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getLineCount(request);
        List<Object> chartList = new ArrayList<>();
        for (BarChartReportEntity entity : entities) {
            List<Object> chartEntityValues = new ArrayList<>();
            // Rows with a null or empty type are dropped. Other rows are held back for the single
            // entry added after the loop.
            if (StringUtils.hasLength(entity.getType()) && !entity.getType().equals("Other")) {
                chartEntityValues.add(StringUtils.hasLength(entity.getType()) ? entity.getType(): "-");
                chartEntityValues.add(entity.getCount());
                chartList.add(chartEntityValues);
            }
        }
        // Other becomes one final entry that carries the count of the first Other row only; any
        // further Other rows are ignored.
        if (entities.stream().anyMatch(key -> "Other".equals(key.getType()))) {
            List<Object> chartEntityValues = new ArrayList<>();
            chartEntityValues.add(r.getString("Other"));
            chartEntityValues.add(entities.stream()
                    .filter(entity -> "Other".equals(entity.getType()))
                    .findFirst().orElse(BarChartReportEntity.builder().count(0).build()).getCount());
            chartList.add(chartEntityValues);
        }
        // The result always holds exactly one response. When the repository returns no rows, its
        // chartData is an empty list.
        List<CostReportResponse> pieChart = new ArrayList<>();
        pieChart.add(
                CostReportResponse.builder()
                        .chartData(chartList)
                        .build()
        );
        return pieChart;
    }

    /**
     * Spring supplies the utilities and repository through this constructor.
     */
    public BillDepartmentDetailBreakdownBarReportService(final BarChartUtility barChartUtility, final DateTimeUtility dateTimeUtility, final BillDepartmentDetailBreakdownBarReportRepository billDepartmentDetailBreakdownBarReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.billDepartmentDetailBreakdownBarReportRepository = billDepartmentDetailBreakdownBarReportRepository;
    }
}
