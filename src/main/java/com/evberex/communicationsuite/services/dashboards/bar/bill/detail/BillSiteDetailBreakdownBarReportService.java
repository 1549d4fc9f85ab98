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
 * Bar-report service for the bill site detail breakdown: turns breakdown entities
 * into grouped bar series.
 */
@Service
public class BillSiteDetailBreakdownBarReportService {
    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private BillSiteDetailBreakdownBarReportRepository billSiteDetailBreakdownBarReportRepository;

    /**
     * Builds stacked bar series from getOptional1 for each breakdown type, with one value slot per
     * category label. How rows are placed into slots depends on the date type and the span between
     * the start and end dates.
     */
    public BarReportResponse getOptional1Bar (BillListReportRequest billListReportRequest, User currentUser) {
        // The user's locale string is passed as the language argument of the Locale constructor.
        // Lookups fall back through ResourceBundle's normal chain.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // The plus one is added to the result of minDfiff. For example, a result of 0 gives
        // limitByHours of 1.
        Long limitByHours = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        List<BarChartReportEntity> usageList = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // The LinkedHashMap keeps types in the order they first appear in the repository rows, so
        // series come out in that order. groupingBy throws NullPointerException if any row has a
        // null type. Every group holds at least one row, which makes get(0) below always valid.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = usageList.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList())
        );

        // Labels are built before any series because their count sets the length of every data
        // list. With no rows the response still carries these categories but no series.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);

        if (billListReportRequest.getDateType() == 7
                || billListReportRequest.getDateType() == 6
                || billListReportRequest.getDateType() == 5)
        {
            for(int i = 0; i < entityListGrouped.keySet().size(); i++ ){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series, "Other" included, uses stack key "1", so all bars of one category
                // share a single stack.
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The group key is the type, so this skips the "Other" group. That group is added
                // once after the loop so it always ends up as the last series.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null value leaves the slot as fillWithZeros made it. Two rows of one
                        // type that map to the same slot do not add up; the later row replaces the
                        // earlier one.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                            // Date types 5, 6 and 7 place rows by calendar month. Month 1 goes to
                            // slot 0 and month 12 to slot 11. A month whose slot is at or past the
                            // label count makes ArrayList.set throw IndexOutOfBoundsException.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
            // This only runs when some row had type "Other". Without such rows no "Other" series
            // is added at all.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional1() != null) {
                        data.set(
                                entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                barChartSeriesEntity.setStack("1");
                // Named types keep their raw value as the series name, but "Other" is shown
                // through the messages bundle. A bundle without that key makes getString throw
                // MissingResourceException.
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else {
            // The first test wins for every value up to 527041, even though the else-if below
            // starts at 527040. monthDiff == 12 also forces this branch whatever the span, so such
            // a request is bucketed by getMonthOrder.
            if (limitByHours <= 527041 || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                // The slot is getMonthOrder used as given, with no minus one. It
                                // must be below columnLabelArray.size() or set throws.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional1() != null) {
                            data.set(
                                    entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            } else if (limitByHours >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                // The slot is getYearOrder used as given. It must be below
                                // columnLabelArray.size() or set throws.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional1() != null) {
                            data.set(
                                    entityListGrouped.get("Other").get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
        }

        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }

    /**
     * Same as getOptional1Bar, including slot placement, "Other" handling and titles, but reads
     * getOptional2. A change to one method needs the same change in the other.
     */
    public BarReportResponse getOptional2Bar (
            BillListReportRequest billListReportRequest,
            User currentUser
    ) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        Long limitByHours = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        List<BarChartReportEntity> usageList = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        Map<Object, List<BarChartReportEntity>> entityListGrouped = usageList.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList())
        );

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);

        if (billListReportRequest.getDateType() == 7
                || billListReportRequest.getDateType() == 6
                || billListReportRequest.getDateType() == 5)
        {
            for(int i = 0; i < entityListGrouped.keySet().size(); i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is skipped here and appended last by the block below.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                            // Same month minus one placement as in getOptional1Bar: month 1 goes
                            // to slot 0.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
            // Only present when some row had type "Other", and it is named through the messages
            // bundle.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional2() != null) {
                        data.set(
                                entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else {
            // The same overlap applies here. Values up to 527041, or monthDiff == 12, always land
            // in this branch.
            if (limitByHours <= 527041 || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional2() != null) {
                            data.set(
                                    entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            } else if (limitByHours >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        barChartSeriesEntity.setData(data);
                        series.add(barChartSeriesEntity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getOptional2() != null) {
                            data.set(
                                    entityListGrouped.get("Other").get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
        }

        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }

}
