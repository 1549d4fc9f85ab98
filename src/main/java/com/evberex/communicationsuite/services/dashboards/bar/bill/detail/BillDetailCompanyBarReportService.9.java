package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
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
 * Builds the bar chart responses for bill detail company reports, grouping
 * entities by company and filling each series with values per period.
 */
@Service
public class BillDetailCompanyBarReportService
{

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private BillDetailCompanyBarReportRepository billDetailCompanyBarReportRepository;

    /**
     * Builds a stacked bar chart of item cost per company and period, with each cost rounded to
     * the request's digits after the decimal point. Companies come first in repository order, with
     * rows lacking a company gathered into a trailing "Other" series.
     */
    public BarReportResponse getItemBillCost(BillListReportRequest request, User user)
    {
        // The bundle follows the user's locale. A missing "Other" or title key makes getString
        // throw MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to the minDfiff result before it is compared against 527041 below.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> entities = billDetailCompanyBarReportRepository.getCompanyBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouping into a LinkedHashMap keeps companies in the order the repository first returns
        // them, and that becomes the series order. Rows without a company share the key -1.
        // groupingBy never makes an empty list, so get(0) below always has a row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Three index schemes share the same series logic. Date types 5, 6 and 7 place each row by
        // calendar month. Ranges where minDiff exceeds 527041 and monthDiff is not 12 place it by
        // getYearOrder. All others place it by getMonthOrder. The index must be below
        // columnLabelArray.size(), or ArrayList.set throws.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)
        {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series uses stack "1", so all companies and Other stack into one bar per
                // period.
                entity.setStack("1");
                // There is one slot per column label, and periods with no row keep the value
                // fillWithZeros put there.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1)
                {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                    {
                        // Rows with a null cost leave their slot at its filled value.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null)
                        {
                            // Months count from 1 and slots from 0, so month 3 lands at index 2.
                            // The cost goes through Formatter.formatFloatingPoint with the
                            // requested digits before becoming a Double. A later row for the same
                            // month replaces the earlier value rather than adding to it.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                            request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setData(data);
                    // Only named companies are added here; the -1 group is handled after this
                    // loop.
                    series.add(entity);
                }
            }
            // The -1 group is skipped in the loop above and added here as a single "Other" series,
            // so it always comes after every named company. The -1 in equals and get is a boxed
            // Integer, so it matches only when company ids are Integer values.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++)
                {
                    if (entityListGrouped.get(-1).get(j).getItemCost() != null)
                    {
                        data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getItemCost().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (minDiff > 527041 && monthDiff != 12)
        {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1)
                {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                    {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null)
                        {
                            // getYearOrder is used as the slot index unchanged, so it must already
                            // be zero-based.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost()
                                            .toString(), request.getDigitsAfterFloatPoint()))
                            );

                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++)
                {
                    if (entityListGrouped.get(-1).get(j).getItemCost() != null)
                    {
                        data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getItemCost().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        else
        {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1)
                {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                    {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null)
                        {
                            // getMonthOrder is used unchanged as a zero-based slot index.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost()
                                            .toString(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++)
                {
                    if (entityListGrouped.get(-1).get(j).getItemCost() != null)
                    {
                        data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getItemCost().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_company_chart_title_item_cost"))
                .yAxisTitle(bundle.getString("bill_detail_company_chart_title_item_cost"))
                .series(series)
                .build();
    }

    /**
     * Builds the same chart layout as getItemBillCost, but takes each value from the dynamic
     * column named by the request's sort. The chart is titled with that column's display name
     * instead of a fixed message.
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest request, User user)
    {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        List<BarChartReportEntity> entities = billDetailCompanyBarReportRepository.getCompanyBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // All hyphens are removed, so "-x" and "x" pick the same dynamic column. A null sort fails
        // here, after the repository has already been queried.
        String sort = request.getSort().strip().replace("-", "");
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)
        {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1)
                {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                    {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null)
                        {
                            // The dynamic value is stored as returned, without rounding. If
                            // get(sort) yields null, that null replaces the filled value in the
                            // slot.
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
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++)
                {
                    if (entityListGrouped.get(-1).get(j).getDynamicValues() != null)
                    {
                        // The Other series reads the same sort key as the named companies, so its
                        // bars measure the same column.
                        data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1, entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (minDiff > 527041 && monthDiff != 12)
        {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1)
                {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                    {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null)
                        {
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
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++)
                {
                    if (entityListGrouped.get(-1).get(j).getDynamicValues() != null)
                    {
                        data.set(entityListGrouped.get(-1).get(j).getYearOrder(), entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        else
        {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1)
                {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                    {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null)
                        {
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
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++)
                {
                    if (entityListGrouped.get(-1).get(j).getDynamicValues() != null)
                    {
                        data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // The chart title is the display name at the same position as the sorted column's alias
        int idx = request.getBillItemTypeFilter().getAliases().indexOf(sort);
        // When sort is not among the aliases, indexOf gives -1 and there is no name at that
        // position.
        String name = (String) request.getBillItemTypeFilter().getNames().get(idx);
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(name)
                .yAxisTitle(name)
                .series(series)
                .build();
    }

    /**
     * This is the only constructor, so Spring injects these three dependencies through it.
     */
    public BillDetailCompanyBarReportService(final BarChartUtility barChartUtility,
                                             final DateTimeUtility dateTimeUtility,
                                             final BillDetailCompanyBarReportRepository billDetailCompanyBarReportRepository)
    {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.billDetailCompanyBarReportRepository = billDetailCompanyBarReportRepository;
    }
}
