package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillCompanyDetailBreakdownBarReportRepository;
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
import org.springframework.util.StringUtils;

/**
 * Builds bar chart reports for bill company detail breakdowns: item cost series,
 * dynamic column series, and line count pie data.
 */
@Service
@AllArgsConstructor
public class BillCompanyDetailBreakdownBarReportService {

    /**
     * The fields are set by the Lombok all-args constructor, which Spring uses for injection.
     */
    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private BillCompanyDetailBreakdownBarReportRepository billCompanyDetailBreakdownBarReportRepository;

    /**
     * Builds a stacked bar chart of the dynamic column named by the request's sort, one series per
     * type. The title and y-axis label come from the bill item type filter's name for that column.
     */
    public BarReportResponse getDynamicColumnsBar(
            BillListReportRequest request,
            User user
    ) {
        // Messages are looked up for the user's locale string. ResourceBundle falls back to the
        // default bundle for languages it has no file for.
        ResourceBundle bundle = ResourceBundle
                .getBundle(
                        "messages",
                        new Locale(user.getLocale())
                );
        Constants
                .Headers
                .RELATIVE_DATE_TYPES
                .contains(
                        request.getDateType()
                );
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // One is added to the value from minDfiff before the branch thresholds below are checked.
        // Both dates must be present on the request.
        Long minDiff = dateTimeUtility.minDfiff(
                request.getDateStart(),
                request.getDateEnd()
        ) + 1L;

        // The result may be empty. Then no series are added and only the labels from
        // prepareLabelList reach the response.
        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository
                .getBreakdownBar(request);

        ArrayList<BarChartSeriesEntity> seriesArray = new ArrayList<>();

        // Trimming and removing every hyphen turns a sort value such as " -total" into "total".
        // That stripped string is both the key read from each row's dynamic values and the alias
        // looked up for the title, so a descending prefix still selects the same column. An alias
        // that itself contains a hyphen would no longer match.
        String colId = request.getSort().strip().replace("-","");

        // LinkedHashMap keeps the types in the order the repository first returns them, which
        // fixes the order of the series in the chart. Collectors.groupingBy throws
        // NullPointerException if any row has a null type, so the repository must supply a type
        // for every row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                .stream()
                .collect(
                        Collectors.groupingBy(
                                BarChartReportEntity::getType,
                                LinkedHashMap::new,
                                Collectors.toList()
                        )
                );

        // The label count sets the length of every data array, so the indexes used below must stay
        // below it.
        ArrayList<String> columnLabelArray = barChartUtility
                .prepareLabelList(
                        request,
                        bundle,
                        entityListGrouped
                );

        // For these date types a row's getMonth() is one-based: month 1 fills slot 0 and month 12
        // fills slot 11. A month outside 1 to the label count makes set throw
        // IndexOutOfBoundsException.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                // All series share stack "1", so the chart draws them stacked in one column per
                // category.
                series.setStack("1");
                // Every series gets exactly one slot per category label, so all series line up
                // with the categories. A slot that no row writes keeps its fill value.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The "Other" group is skipped here and appended after the loop, so it is always
                // the last series whatever its position in the grouped map.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows without dynamic values leave their slot unchanged. If the map lacks
                        // colId, get returns null and the slot is set to null. When two rows share
                        // a slot, the later row wins.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(colId)
                            );
                        }
                    }
                    series.setData(data);
                    seriesArray.add(series);
                }
            }
            // Keys come from getType and are never null after grouping, so calling equals on each
            // key cannot throw.
            if (entityListGrouped.keySet().stream().anyMatch((r) -> r.equals("Other"))) {
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                        otherData.set(
                                entityListGrouped.get("Other").get(j).getMonth() - 1,
                                entityListGrouped.get("Other").get(j).getDynamicValues().get(colId)
                        );
                    }
                }
                seriesOther.setStack("1");
                // Only "Other" gets a localized display name. Other series keep the raw type from
                // the data. A bundle without an "Other" key throws MissingResourceException.
                seriesOther.setName(bundle.getString("Other"));
                seriesOther.setData(otherData);
                seriesArray.add(seriesOther);
            }
        } else if (minDiff > 527041 && monthDiff != 12) {
            if (minDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                // getYearOrder is used as-is, so its first value lands in slot 0.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(colId)
                                );
                            }
                        }
                        series.setData(data);
                        seriesArray.add(series);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch((r) -> r.equals("Other"))) {
                    BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                    ArrayList<Object> otherData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                            otherData.set(
                                    entityListGrouped.get("Other").get(j).getYearOrder(),
                                    entityListGrouped.get("Other").get(j).getDynamicValues().get(colId)
                            );
                        }
                    }
                    seriesOther.setStack("1");
                    seriesOther.setName(bundle.getString("Other"));
                    seriesOther.setData(otherData);
                    seriesArray.add(seriesOther);
                }
            }
        } else {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // getMonthOrder is likewise zero-based, with no subtraction as in the
                            // month branch.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(colId)
                            );
                        }
                    }
                    series.setData(data);
                    seriesArray.add(series);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch((r) -> r.equals("Other"))) {
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                        otherData.set(
                                entityListGrouped.get("Other").get(j).getMonthOrder(),
                                entityListGrouped.get("Other").get(j).getDynamicValues().get(colId)
                        );
                    }
                }
                seriesOther.setStack("1");
                seriesOther.setName(bundle.getString("Other"));
                seriesOther.setData(otherData);
                seriesArray.add(seriesOther);
            }
        }
        // Aliases and names are parallel lists: the alias position picks the header name. If colId
        // is not among the aliases, indexOf returns -1 and get(-1) throws
        // IndexOutOfBoundsException, so the response is never built.
        int idx = request.getBillItemTypeFilter().getAliases().indexOf(colId);
        String headerName = request.getBillItemTypeFilter().getNames().get(idx);

        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(headerName)
                .yAxisTitle(headerName)
                .series(
                        seriesArray
                )
                .build();
    }

    /**
     * Builds the same stacked layout as getDynamicColumnsBar but plots each row's item cost. The
     * title and axis label come from the resource bundle.
     */
    public BarReportResponse getItemBillCost(
            BillListReportRequest request,
            User user
    ) {
        ResourceBundle bundle = ResourceBundle
                .getBundle(
                        "messages",
                        new Locale(user.getLocale())
                );
        Constants
                .Headers
                .RELATIVE_DATE_TYPES
                .contains(
                        request.getDateType()
                );
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        Long minDiff = dateTimeUtility.minDfiff(
                request.getDateStart(),
                request.getDateEnd()
        ) + 1L;

        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository
                .getBreakdownBar(request);

        ArrayList<BarChartSeriesEntity> seriesArray = new ArrayList<>();

        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                .stream()
                .collect(
                        Collectors.groupingBy(
                                BarChartReportEntity::getType,
                                LinkedHashMap::new,
                                Collectors.toList()
                        )
                );

        ArrayList<String> columnLabelArray = barChartUtility
                .prepareLabelList(
                        request,
                        bundle,
                        entityListGrouped
                );

        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // The cost is formatted to the request's digits after the point and
                            // parsed back. The series therefore holds Doubles limited to that
                            // precision, and the formatter's output must be parseable by
                            // Double.valueOf. A null cost leaves the slot at its fill value.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                                    request.getDigitsAfterFloatPoint()
                                            )
                                    )
                            );
                        }
                    }
                    series.setData(data);
                    seriesArray.add(series);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch((r) -> r.equals("Other"))) {
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    // Same null rule as the named series: an "Other" row without a cost leaves its
                    // slot untouched.
                    if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                        otherData.set(
                                entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                                entityListGrouped.get("Other").get(j).getItemCost().toString(),
                                                request.getDigitsAfterFloatPoint()
                                        )
                                )
                        );
                    }
                }
                seriesOther.setStack("1");
                seriesOther.setName(bundle.getString("Other"));
                seriesOther.setData(otherData);
                seriesArray.add(seriesOther);
            }
        } else if (minDiff > 527041 && monthDiff != 12) {
            if (minDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(
                                                Formatter.formatFloatingPoint(
                                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                                        request.getDigitsAfterFloatPoint()
                                                )
                                        )
                                );
                            }
                        }
                        series.setData(data);
                        seriesArray.add(series);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch((r) -> r.equals("Other"))) {
                    BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                    ArrayList<Object> otherData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                            otherData.set(
                                    entityListGrouped.get("Other").get(j).getYearOrder(),
                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    entityListGrouped.get("Other").get(j).getItemCost().toString(),
                                                    request.getDigitsAfterFloatPoint()
                                            )
                                    )
                            );
                        }
                    }
                    seriesOther.setStack("1");
                    seriesOther.setName(bundle.getString("Other"));
                    seriesOther.setData(otherData);
                    seriesArray.add(seriesOther);
                }
            }
        } else {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                                    request.getDigitsAfterFloatPoint()
                                            )
                                    )
                            );
                        }
                    }
                    series.setData(data);
                    seriesArray.add(series);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch((r) -> r.equals("Other"))) {
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                        otherData.set(
                                entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                                entityListGrouped.get("Other").get(j).getItemCost().toString(),
                                                request.getDigitsAfterFloatPoint()
                                        )
                                )
                        );
                    }
                }
                seriesOther.setStack("1");
                seriesOther.setName(bundle.getString("Other"));
                seriesOther.setData(otherData);
                seriesArray.add(seriesOther);
            }
        }
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_company_chart_title_item_cost"))
                .yAxisTitle(bundle.getString("bill_detail_company_chart_title_item_cost"))
                .series(
                        seriesArray
                )
                .build();
    }

    /**
     * Returns pie data as [label, count] pairs wrapped in a single-element response list. Rows
     * with a null or empty type are dropped. "Other" is added last under its localized name, using
     * the count of the first "Other" row only.
     */
    public List<CostReportResponse> getLineCountBar(
            BillListReportRequest request,
            User user
    ) {
        ResourceBundle bundle = ResourceBundle
                .getBundle(
                        "messages",
                        new Locale(user.getLocale())
                );
        List<BarChartReportEntity> entities = billCompanyDetailBreakdownBarReportRepository.getLineCount(request);

        List<Object> chartList = new ArrayList<>();
        for (BarChartReportEntity entity : entities) {
            // Skipping empty types here means the "-" fallback below is only a default. Skipping
            // "Other" keeps it out of the list until it is appended at the end.
            if(!StringUtils.hasLength(entity.getType()) || entity.getType().equals("Other")) continue;
            List<Object> chartEntityValues = new ArrayList<>();
            chartEntityValues.add(
                    StringUtils.hasLength(entity.getType()) ? entity.getType() : "-"
            );
            chartEntityValues.add(
                    entity.getCount()
            );
            chartList.add(chartEntityValues);
        }
        // This is reached only when an "Other" row exists, so findFirst always finds one.
        // Duplicate "Other" rows contribute only the first count.
        if (entities.stream().anyMatch((r) -> "Other".equals(r.getType()))) {
            List<Object> chartEntityValues = new ArrayList<>();
            chartEntityValues.add(bundle.getString("Other"));
            chartEntityValues
                    .add(entities
                            .stream()
                            .filter(
                                    f -> "Other"
                                            .equals(f.getType())
                            )
                            .findFirst()
                            .orElse(
                                    BarChartReportEntity
                                            .builder()
                                            .count(0)
                                            .build()
                            )
                            .getCount()
                    );
            chartList.add(chartEntityValues);
        }

        // The caller receives a list, but it always holds exactly one response carrying all the
        // pairs.
        List<CostReportResponse> pieChart = new ArrayList<>();
        pieChart.add(
                CostReportResponse.builder().chartData(chartList).build()
        );

        return pieChart;
    }
}
