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

// Builds department bar chart reports for bill detail: the item cost report and the
// dynamic-columns report.
@Service
public class BillDetailDepartmentBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDetailDepartmentBarReportRepository billDetailDepartmentBarReportRepository;

    /**
     * Builds one stacked series per department of item cost per period, plus a final "Other"
     * series for department -1. Categories come from prepareLabelList. The date type and the range
     * length decide whether a row is placed by month, month order or year order.
     */
    public BarReportResponse getItemBillCost(BillListReportRequest request, User user) {
        // new Locale(String) treats the user's locale string as a language code. ResourceBundle
        // throws MissingResourceException when neither the bundle nor a fallback is found, and
        // getString does the same for an absent key such as "Other".
        ResourceBundle bundle
                = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Boolean isItRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // One is added to the difference the utility returns before it is compared with the
        // thresholds below.
        Long minDiff =
                dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entities = billDetailDepartmentBarReportRepository.getDepartmentBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // The LinkedHashMap keeps departments in the order they first appear in the repository
        // rows, and series follow that order. groupingBy throws NullPointerException if any row
        // has a null department id.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId,
                        LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // All series share stack "1", so the bars of every department stack in each
                // category.
                entity.setStack("1");
                // Every slot starts from the fill value. Rows that are absent, or whose item cost
                // is null, leave their slot at that value instead of dropping it, so each series
                // lines up with the categories.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Rows are grouped by department id, so the first row's id is the key of the whole
                // group. The -1 group is skipped here and added afterwards as "Other", which keeps
                // it as the last series.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // Date types 5, 6 and 7 carry a 1-based month, so month 3 goes into
                            // slot 2. ArrayList.set throws IndexOutOfBoundsException when that
                            // slot is not below the label count. A later row for the same slot
                            // overwrites an earlier one.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1
                                    , Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                                    request.getDigitsAfterFloatPoint())
                                    ));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // "Other" is built after all named departments, so it always comes last no matter
            // where the -1 rows sat in the repository order.
            if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getItemCost() != null) {
                        data.set(
                                entityListGrouped.get(-1).get(j).getMonth() - 1
                                , Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                                entityListGrouped.get(-1).get(j).getItemCost().toString(),
                                                request.getDigitsAfterFloatPoint())
                                ));
                    }
                }
                entity.setStack("1");
                // The label for department -1 comes from the bundle, so every locale's messages
                // must define "Other".
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // Taken when minDiff is at most 527041 or the range spans twelve months. The monthDiff
            // test wins even for longer ranges, so those still fill slots by getMonthOrder rather
            // than getYearOrder.
            if (minDiff <= 527041 || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                // getMonthOrder is used as a 0-based slot as is, with no shift,
                                // unlike the getMonth() - 1 used for date types 5, 6 and 7.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(
                                                Formatter.formatFloatingPoint(
                                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                                        request.getDigitsAfterFloatPoint())
                                        ));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getItemCost() != null) {
                            data.set(
                                    entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    entityListGrouped.get(-1).get(j).getItemCost().toString(),
                                                    request.getDigitsAfterFloatPoint())
                                    ));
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
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                // getYearOrder is used as a 0-based slot as is. It must stay below
                                // the label count that prepareLabelList built.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(
                                                Formatter.formatFloatingPoint(
                                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                                        request.getDigitsAfterFloatPoint())
                                        ));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getItemCost() != null) {
                            data.set(
                                    entityListGrouped.get(-1).get(j).getYearOrder(),
                                    Double.valueOf(
                                            Formatter.formatFloatingPoint(
                                                    entityListGrouped.get(-1).get(j).getItemCost().toString(),
                                                    request.getDigitsAfterFloatPoint())
                                    ));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);

                }
            }

        }
        // The report title and the y-axis title use the same message key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_department_chart_title_item_cost"))
                .yAxisTitle(bundle.getString("bill_detail_department_chart_title_item_cost"))
                .series(series)
                .build();
    }

    /**
     * Works like getItemBillCost, but charts the dynamic value chosen by the request's sort
     * instead of item cost. It titles the chart with the bill item type name that matches that
     * sort.
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest request, User user) {
        ResourceBundle bundle =
                ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Boolean isItRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        int monthDiff =
                dateTimeUtility.getMonthDiff(request);
        Long minDiff =
                dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        List<BarChartReportEntity> entities = billDetailDepartmentBarReportRepository.getDepartmentBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // strip trims the ends, and replace removes every hyphen, not only a leading one. For
        // example, " -total " becomes "total". The request must carry a sort, since a null sort
        // fails here. The result is both the key into each row's dynamic values and the alias
        // looked up for the title.
        String sort = request.getSort().strip().replace("-", "");

        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId,
                        LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // The value stored is whatever the row's dynamic values hold under the
                            // sort key, with no rounding, unlike the item cost report.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDynamicValues() != null) {
                        data.set(
                                entityListGrouped.get(-1).get(j).getMonth() - 1, entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            if (minDiff <= 527041 || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getDynamicValues() != null) {
                            data.set(
                                    entityListGrouped.get(-1).get(j).getMonthOrder(), entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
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
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getDynamicValues() != null) {
                            data.set(
                                    entityListGrouped.get(-1).get(j).getYearOrder(), entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);

                }
            }

        }
        // Aliases and names are read as lists in step: the name at the sort alias's position
        // becomes both titles. The sort must therefore be one of the filter's aliases.
        int idx = request.getBillItemTypeFilter().getAliases().indexOf(sort);
        String name = (String) request.getBillItemTypeFilter().getNames().get(idx);
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(name)
                .yAxisTitle(name)
                .series(series)
                .build();
    }

    /**
     * All collaborators are supplied through this constructor, and none of them is replaced after
     * construction.
     */
    public BillDetailDepartmentBarReportService(final BarChartUtility barChartUtility,
            final DateTimeUtility dateTimeUtility,
            final BillDetailDepartmentBarReportRepository billDetailDepartmentBarReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.billDetailDepartmentBarReportRepository = billDetailDepartmentBarReportRepository;
    }
}
