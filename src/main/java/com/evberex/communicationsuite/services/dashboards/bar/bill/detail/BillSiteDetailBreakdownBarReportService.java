/*
 * Builds stacked bar-chart responses for a bill site detail breakdown, one public method per
 * plotted metric, plus a line-count chart that returns name and count pairs instead. Each bar
 * method loads rows through BillSiteDetailBreakdownBarReportRepository.getBreakdownBar, groups
 * them by type in first-seen order, asks BarChartUtility for the category labels, and turns each
 * type into a series whose zero-filled data list is indexed by calendar month, month order or year
 * order. The position rule depends on the request's date type and on the span from
 * DateTimeUtility.minDfiff and getMonthDiff, and in every bar method the "Other" group is emitted
 * last under a localized name. Titles come from the request's custom column definitions, from
 * fixed message keys, or from the bill item type filter. The service keeps no state between calls
 * beyond its three constructor-supplied collaborators.
 */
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
import lombok.AllArgsConstructor;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import org.springframework.util.StringUtils;

/**
 * Bar-report service for the bill site detail breakdown: turns breakdown entities
 * into grouped bar series.
 */
@Service
public class BillSiteDetailBreakdownBarReportService {
    /**
     * Supplies the category labels through prepareLabelList and the zero-filled data lists through
     * fillWithZeros. Every bar method calls both, labels first, because each data list is sized
     * from the label count. It is assigned once in the constructor and only read afterwards.
     */
    private BarChartUtility barChartUtility;

    /**
     * Provides minDfiff and getMonthDiff, the two span measures that decide between year and month
     * positioning in every bar method. The static DateTimeUtility.convertTimeToMinutes used by the
     * call charts is reached through the class, not through this field.
     */
    private DateTimeUtility dateTimeUtility;

    // Repositories
    private BillSiteDetailBreakdownBarReportRepository billSiteDetailBreakdownBarReportRepository;

    /**
     * Plots the optional1 value of each breakdown row, one series per type. The request must carry
     * a non-null date type, sort and custom column definition list, and the user a non-null locale
     * string, because each is dereferenced or unboxed without a check and the first null met
     * throws NullPointerException. An empty repository result still yields a response with labels
     * and titles and an empty series list.
     */
    public BarReportResponse getOptional1Bar (BillListReportRequest billListReportRequest, User currentUser) {
        // Loads the "messages" bundle for the user's language. ResourceBundle falls back through
        // its usual candidate chain and throws MissingResourceException only when no bundle at all
        // is found. The bundle feeds prepareLabelList and the localized "Other" series name.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // One is added to the minDfiff result before any comparison, which moves the year-order
        // boundary by one unit. Example: a raw span of 527040 becomes 527041 and still passes the
        // month-order test below, while a raw 527041 becomes 527042, exceeds 527041, and switches
        // to year order unless monthDiff is 12.
        Long limitByHours = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;
        // A month difference of exactly 12 keeps month-order positioning even when limitByHours
        // exceeds 527041, so a twelve-month range is drawn per month rather than per year.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Rows arrive in repository order; that order fixes the series order, because the grouping
        // below keeps first appearances.
        List<BarChartReportEntity> usageList = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Groups rows by getType into a LinkedHashMap, so series appear in the order each type
        // first occurs in the row list. Every row needs a non-null type, because
        // Collectors.groupingBy throws NullPointerException for a null key. Since the key is the
        // type, get(0).getType() of any group equals that group's key.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = usageList.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList())
        );

        // Built before any series because each data list takes its length from this label list;
        // the grouped map is passed in as well, so the labels can depend on the rows and not only
        // on the request.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);

        // Date types 5, 6 and 7 position values by calendar month number and ignore the two span
        // measures computed above.
        if (billListReportRequest.getDateType() == 7
                || billListReportRequest.getDateType() == 6
                || billListReportRequest.getDateType() == 5)
        {
            // Walks the groups by index; keySet().toArray()[i] picks the i-th key in insertion
            // order, which is the grouping order.
            for(int i = 0; i < entityListGrouped.keySet().size(); i++ ){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series in this method, the "Other" one included, carries the same stack
                // value "1", so all of them share a single stack.
                barChartSeriesEntity.setStack("1");
                // Slots with no row, or whose optional1 is null, keep whatever fillWithZeros
                // placed there.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Skips the "Other" group in this pass so it can be appended after all named
                // types. The comparison is exact and case-sensitive, so a type spelled "other"
                // becomes an ordinary series.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    // Named types use the raw type value as the series name, untranslated, whereas
                    // the "Other" series gets its name from the bundle.
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                            // Calendar month is one-based, so it is shifted down by one: month 1
                            // fills index 0 and month 12 fills index 11. ArrayList.set throws
                            // IndexOutOfBoundsException when the month exceeds the label count,
                            // and a null month throws NullPointerException. Two rows of one type
                            // with the same month overwrite each other, and the later row wins.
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
            // Appends the "Other" series after the loop, so it is the last series no matter where
            // "Other" rows appeared in the repository order; without rows of that type no "Other"
            // series is produced.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Fills the "Other" data with the same calendar-month rule as the named types, so
                // both line up on the same labels.
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional1() != null) {
                        data.set(
                                entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                barChartSeriesEntity.setStack("1");
                // Reads the series name from the bundle under key "Other"; a bundle without that
                // key makes getString throw MissingResourceException.
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else {
            // Month-order positioning applies when the adjusted span is at most 527041 or the
            // month difference is exactly 12. Example: limitByHours 400000 with monthDiff 9 lands
            // here, and limitByHours 600000 with monthDiff 12 lands here too.
            if (limitByHours <= 527041 || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                // getMonthOrder is used directly as a zero-based index, unlike the
                                // calendar month in the first branch: a month order of 0 fills the
                                // first label and 5 the sixth.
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
                    // The "Other" rows follow the month-order rule, matching the named series of
                    // this branch.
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
                                // getYearOrder is taken as a zero-based position: year order 2
                                // fills the third label. Rows that share a year order within one
                                // type overwrite each other, so only the last such row's value
                                // survives.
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
                // Year-order "Other" series, built only when that key exists, again placed after
                // every named type.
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

        // Title and y-axis title come from the same lookup: the custom column definition whose
        // placeholder name equals the sort string with every "-" removed and then stripped.
        // Example: sort "-optional1" gives "optional1", and a definition with that placeholder
        // supplies its column name; no match yields "Unknown". A hyphen inside a placeholder is
        // removed too, so "opt-1" would be looked up as "opt1".
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }

    /**
     * Same flow and position rules as getOptional1Bar, but every slot is filled from getOptional2;
     * rows with a null optional2 leave their slot at the filler value.
     */
    public BarReportResponse getOptional2Bar (
            BillListReportRequest billListReportRequest,
            User currentUser
    ) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());

        // One is added before the threshold tests; spans well under 527041 take the month-order
        // branch unless the date type is 5, 6 or 7, and only spans whose adjusted value passes
        // 527041 can reach year order.
        Long limitByHours = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Same repository query as getOptional1Bar; which metric is plotted is decided only by the
        // getter that fills the slots.
        List<BarChartReportEntity> usageList = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Grouping by type in a LinkedHashMap keeps first-seen order, which becomes the order of
        // series in the response.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = usageList.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList())
        );

        // Labels are prepared before any data list because fillWithZeros is called with their
        // count.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);

        // Calendar-month positioning for date types 5, 6 and 7.
        if (billListReportRequest.getDateType() == 7
                || billListReportRequest.getDateType() == 6
                || billListReportRequest.getDateType() == 5)
        {
            for(int i = 0; i < entityListGrouped.keySet().size(); i++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The "Other" group is skipped here and emitted once after the loop, so it cannot
                // appear twice.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                            // Index is month minus one: a row for month 7 writes to position 6. A
                            // later row with the same type and month replaces the earlier value.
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
            // The "Other" series is created only when rows of that type exist; otherwise the
            // response has no "Other" entry.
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
            // Month-order positioning when the adjusted span is at most 527041 or monthDiff equals
            // 12.
            if (limitByHours <= 527041 || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                // Position is the row's month order, used as is, without the
                                // one-based shift applied to calendar months.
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
                            // "Other" rows use month order as well, so their bars stand under the
                            // same labels as the named types.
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
                                // Year order picks the slot; rows of one type with equal year
                                // order overwrite, the last one kept.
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
                // "Other" data uses the same year-order rule so it aligns with the named series.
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

        // Title lookup identical to getOptional1Bar; with an empty custom column definition list
        // both titles are "Unknown".
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }

    /**
     * Plots optional3 per type with the same three position rules as getOptional1Bar, but tests
     * the year-order case before the month-order case: date types 5, 6 and 7 first, then a span
     * over 527041 with a month difference other than 12, and month order for everything else. For
     * any given input the chosen positions are the same as in getOptional1Bar.
     */
    public BarReportResponse getOptional3Bar(BillListReportRequest billListReportRequest, User currentUser) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // The +1 matters only at the boundary: a raw result of 527041 becomes 527042 and selects
        // year order below, while a raw result of 527040 becomes 527041 and stays on month order.
        Long minDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // A diffInMonths of 12 keeps month order however large minDiff is.
        int diffInMonths = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Rows for every type and period come from one repository call; nothing is filtered in
        // this method except by null checks on optional3.
        List<BarChartReportEntity> barChartReportEntityList = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityArrayList = new ArrayList<>();

        // Grouping keeps insertion order; a row with a null type makes groupingBy throw
        // NullPointerException.
        Map<Object, List<BarChartReportEntity>> barChartReportEntityListGrouped = barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Labels come first, since every monthlyData list takes its length from them.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, barChartReportEntityListGrouped);

        // Grouping logic
        if (billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6 || billListReportRequest.getDateType() == 5){
            // Each iteration builds a fresh series and zero list; for the "Other" key both objects
            // are dropped and that group is handled after the loop.
            for (int i = 0; i < barChartReportEntityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Exact, case-sensitive match on "Other"; only that spelling is moved to the end.
                if(!Objects.equals(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){

                    barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getMonth() is unboxed before subtracting one, so a null month throws
                        // NullPointerException, and month 4 lands at index 3. The if has no braces
                        // and guards only the single set call that follows.
                        if (barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null)
                        monthlyData.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }

                    barChartSeriesEntity.setData(monthlyData);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }

            // Emits "Other" last, and only when such a key exists.
            if(barChartReportEntityListGrouped.keySet().stream()
                    .anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                // "Other" rows are placed by calendar month minus one, the same rule as the named
                // series in this branch.
                for (int j = 0; j < barChartReportEntityListGrouped.get("Other").size(); j++) {
                    if (barChartReportEntityListGrouped.get("Other").get(j).getOptional3() != null)
                        monthlyData.set(barChartReportEntityListGrouped.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get("Other").get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                }

                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(monthlyData);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (minDiff > 527041 && diffInMonths != 12){
            // 366 × 1440 is 527040; every minDiff that passed the outer test, being over 527041,
            // also passes this one, so year order applies throughout this branch.
            if (minDiff >= (366 * 1440)) {
                for (int i = 0; i < barChartReportEntityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");

                    ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if(!Objects.equals(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){

                        barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Year order is the slot: a row with year order 0 fills the first
                            // label, 1 the second.
                            if (barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null)
                                monthlyData.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }

                        barChartSeriesEntity.setData(monthlyData);
                        barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                    }
                }

                // Year-order "Other" series appended after the named ones.
                if(barChartReportEntityListGrouped.keySet().stream()
                        .anyMatch(key -> key.equals("Other"))){
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < barChartReportEntityListGrouped.get("Other").size(); j++) {
                        if (barChartReportEntityListGrouped.get("Other").get(j).getOptional3() != null)
                            monthlyData.set(barChartReportEntityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get("Other").get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }

                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(monthlyData);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
        }
        else {
            // Month-order branch, for adjusted spans up to 527041 or a month difference of exactly
            // 12.
            for (int i = 0; i < barChartReportEntityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(!Objects.equals(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){

                    barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getMonthOrder gives the slot directly; a null optional3 leaves the
                        // filler value in place.
                        if (barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null)
                            monthlyData.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }

                    barChartSeriesEntity.setData(monthlyData);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }            }

            // "Other" appended after the named types, with month-order positions.
            if(barChartReportEntityListGrouped.keySet().stream()
                    .anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < barChartReportEntityListGrouped.get("Other").size(); j++) {
                    if (barChartReportEntityListGrouped.get("Other").get(j).getOptional3() != null)
                        monthlyData.set(barChartReportEntityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get("Other").get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                }

                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(monthlyData);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }

        // Same placeholder lookup as the other optional charts: sort without hyphens, stripped,
        // matched against the custom column definitions, "Unknown" on no match.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(barChartSeriesEntityArrayList)
                .build();
    }

    /**
     * Plots optional4 per type; mirrors getOptional3Bar branch for branch, and only the getter
     * that fills the slots differs.
     */
    public BarReportResponse getOptional4Bar(BillListReportRequest billListReportRequest, User currentUser) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // Example of the adjusted span: raw 600000 gives 600001, which is over 527041, so year
        // order applies unless diffInMonths is 12.
        Long minDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        int diffInMonths = dateTimeUtility.getMonthDiff(billListReportRequest);

        // The breakdown rows are fetched once and reused for every series built below.
        List<BarChartReportEntity> barChartReportEntityList = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityArrayList = new ArrayList<>();

        Map<Object, List<BarChartReportEntity>> barChartReportEntityListGrouped = barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Labels are computed from the request, the bundle and the grouped rows; their count sizes
        // each data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, barChartReportEntityListGrouped);

        // Grouping logic
        if (billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6 || billListReportRequest.getDateType() == 5){
            // Calendar-month loop for date types 5, 6 and 7, one series per non-"Other" type.
            for (int i = 0; i < barChartReportEntityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                // "Other" is held back so it can be appended last.
                if(!Objects.equals(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){

                    barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month minus one is the index, so December rows need at least 12 labels
                        // or ArrayList.set throws IndexOutOfBoundsException.
                        if (barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null)
                            monthlyData.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }

                    barChartSeriesEntity.setData(monthlyData);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }

            // The "Other" series is appended only when that key is present in the grouping.
            if(barChartReportEntityListGrouped.keySet().stream()
                    .anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < barChartReportEntityListGrouped.get("Other").size(); j++) {
                    if (barChartReportEntityListGrouped.get("Other").get(j).getOptional4() != null)
                        monthlyData.set(barChartReportEntityListGrouped.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get("Other").get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                }

                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(monthlyData);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }
        else if (minDiff > 527041 && diffInMonths != 12){
            // Any minDiff over 527041 is also at least 366 × 1440, so this check never turns away
            // a value the outer test let through.
            if (minDiff >= (366 * 1440)) {
                for (int i = 0; i < barChartReportEntityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");

                    ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if(!Objects.equals(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){

                        barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Year order positions each value; duplicated year orders within a
                            // type keep the last value.
                            if (barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null)
                                monthlyData.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }

                        barChartSeriesEntity.setData(monthlyData);
                        barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                    }
                }

                if(barChartReportEntityListGrouped.keySet().stream()
                        .anyMatch(key -> key.equals("Other"))){
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < barChartReportEntityListGrouped.get("Other").size(); j++) {
                        // The "Other" series follows the same year-order placement.
                        if (barChartReportEntityListGrouped.get("Other").get(j).getOptional4() != null)
                            monthlyData.set(barChartReportEntityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get("Other").get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }

                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(monthlyData);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }
            }
        }
        else {
            // Month-order branch: adjusted span up to 527041, or exactly twelve months.
            for (int i = 0; i < barChartReportEntityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(!Objects.equals(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")){

                    barChartSeriesEntity.setName(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month order is a zero-based slot; a null optional4 leaves the filler
                        // value.
                        if (barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null)
                            monthlyData.set(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get(barChartReportEntityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }

                    barChartSeriesEntity.setData(monthlyData);
                    barChartSeriesEntityArrayList.add(barChartSeriesEntity);
                }            }

            // "Other" is appended last in the month-order branch as well.
            if(barChartReportEntityListGrouped.keySet().stream()
                    .anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthlyData = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < barChartReportEntityListGrouped.get("Other").size(); j++) {
                    if (barChartReportEntityListGrouped.get("Other").get(j).getOptional4() != null)
                        monthlyData.set(barChartReportEntityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(barChartReportEntityListGrouped.get("Other").get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                }

                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(monthlyData);
                barChartSeriesEntityArrayList.add(barChartSeriesEntity);
            }
        }

        // Titles come from the custom column definition matching the cleaned sort string, or
        // "Unknown".
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(barChartSeriesEntityArrayList)
                .build();
    }

    /**
     * Plots optional5 per type. It tests the inverse of the date-type condition first: types other
     * than 5, 6 and 7 go to the span checks, while 5, 6 and 7 fall to the calendar-month branch at
     * the end. The resulting positions match getOptional1Bar for every input.
     */
    public BarReportResponse getOptional5Bar(final BillListReportRequest request, final User user) {
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Adjusted span, compared below against 527041 to choose year or month order.
        final Long minDiffDays = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // yearDiff holds the getMonthDiff result; a value of 12 keeps month ordering however large
        // minDiffDays is.
        int yearDiff = dateTimeUtility.getMonthDiff(request);
        // One repository call supplies every row; the series below are built only from this list.
        final List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Type grouping in first-seen order; rows with a null type make the collector throw
        // NullPointerException.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors
                .groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Computed before the series so that every data list matches the label count.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Negated test: this outer branch runs for every date type except 5, 6 and 7, which reach
        // the calendar-month branch in the final else.
        if (request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5) {
            // Year ordering when the adjusted span is above 527041 and yearDiff is not 12;
            // example: 527042 with yearDiff 14 selects year order, while 527042 with yearDiff 12
            // falls to month order.
            if (minDiffDays > 527041L && yearDiff != 12) {
                // Every value above 527041 also meets 527040, so this inner check admits
                // everything the outer one did.
                if (minDiffDays >= 527040L) {
                    for (int idx = 0; idx < entityListGrouped.keySet().size(); idx++) {
                        final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Types equal to "Other" are left for the block after the loop.
                        if (!Objects.equals(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(0).getType(),
                                "Other")) {
                            entity.setName(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(0).getType());
                            for (int iidx = 0; iidx < entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[idx]).size(); iidx++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(iidx)
                                        .getOptional5() != null) {
                                    // Year order is the zero-based slot for each optional5 value;
                                    // a null optional5 leaves the slot at its filler value.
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
                    // "Other" series for the year-order branch, appended after the named types.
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
                        // The "Other" name is read from the bundle, so it follows the user's
                        // language.
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Month-order branch: reached when the adjusted span is at most 527041 or yearDiff
                // equals 12.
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
                                // Month order places the value; two rows of one type with the same
                                // month order keep the later value.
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
                // "Other" rows placed by month order, appended last.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int idx = 0; idx < entityListGrouped.get("Other").size(); idx++) {
                        if (entityListGrouped.get("Other").get(idx).getOptional5() != null) {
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
            // Calendar-month branch for date types 5, 6 and 7.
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
                            // Month is converted with shortValue() and shifted by one: month 1
                            // goes to index 0.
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
            // "Other" series appended last with calendar-month positions.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int idx = 0; idx < entityListGrouped.get("Other").size(); idx++) {
                    if (entityListGrouped.get("Other").get(idx).getOptional5() != null) {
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
        // Title and y-axis title from the custom column definition matching the sort string with
        // hyphens removed and whitespace stripped; "Unknown" when none matches.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName()).series(series)
                .build();
    }

    /**
     * Plots bill cost per type with the branch layout of getOptional5Bar. Titles come from message
     * key bill_reports_common_header_cost instead of the custom column definitions, so they do not
     * depend on the sort field.
     */
    public BarReportResponse getBillCostBar(final BillListReportRequest request, final User user) {
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Adjusted span used for the 527041 threshold below.
        final Long minDiffDays = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // yearDiff holds getMonthDiff; 12 keeps month order.
        int yearDiff = dateTimeUtility.getMonthDiff(request);
        // All breakdown rows for the request; cost values are read from them per type.
        final List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors
                .groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Labels are created first so every data list gets their length.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Every date type other than 5, 6 and 7 is handled by the span checks; those three go to
        // the calendar-month branch at the end.
        if (request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5) {
            // Example: adjusted span 700000 with yearDiff 24 takes year order; the same span with
            // yearDiff 12 takes month order.
            if (minDiffDays > 527041L && yearDiff != 12) {
                // Values that passed the outer test always pass this one, so the whole branch uses
                // year order.
                if (minDiffDays >= 527040L) {
                    for (int idx = 0; idx < entityListGrouped.keySet().size(); idx++) {
                        final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // "Other" is not built here; it follows after the loop.
                        if (!Objects.equals(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(0).getType(),
                                "Other")) {
                            entity.setName(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(0).getType());
                            for (int iidx = 0; iidx < entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[idx]).size(); iidx++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[idx]).get(iidx)
                                        .getBillCost() != null) {
                                    // Bill cost is turned into a string, formatted with the
                                    // request's digits after the point, and parsed back with
                                    // Double.valueOf before being stored at its year-order slot.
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
                    // "Other" series for year order, created only when that key exists.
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
                        // Localized "Other" label; a missing key throws MissingResourceException.
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Month-order branch for spans up to 527041 or yearDiff of 12.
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
                                // Month order is the slot; a null bill cost leaves the filler
                                // value there.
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
                // "Other" appended last with month-order positions.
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
            // Calendar-month branch for date types 5, 6 and 7.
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
                            // Month minus one: a bill cost for month 2 lands at index 1.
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
            // "Other" appended last in the calendar-month branch too.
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
        // Both titles come from one message key, so this chart's title does not change with the
        // request.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_cost"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_cost")).series(series).build();
    }

    /**
     * Plots bill count per type using getOptional1Bar's branch order. Unlike the cost charts,
     * getBillCount is handed to Formatter.formatFloatingPoint directly, without toString, before
     * being parsed with Double.valueOf.
     */
    public BarReportResponse getBillCountBar(BillListReportRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Adjusted span: minDfiff plus one, compared with 527041 below.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // A month difference of 12 selects month order regardless of minDiff.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // Rows grouped by type in first-seen order; the grouping key is the type itself.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Labels first, because fillWithZeros is called with their count.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Date types 5, 6 and 7 place values by calendar month.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Only types other than "Other" get a series in this loop; "Other" follows after
                // it.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    // The series name is the raw type string, not a bundle lookup.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // getMonth() minus one is the index; a null month throws
                            // NullPointerException on unboxing, and a month beyond the label count
                            // makes ArrayList.set throw IndexOutOfBoundsException.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }

                    }
                    entity.setData(data);
                    series.add(entity);
                }

            }
            // The "Other" series exists only when some row has that type.
            if (entityListGrouped.keySet().stream().anyMatch((val) -> val.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get("Other").size(); i++) {
                    if (entityListGrouped.get("Other").get(i).getBillCount() != null) {
                        // "Other" counts follow the same calendar-month rule as named types.
                        data.set(entityListGrouped.get("Other").get(i).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(i).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // Localized name for the "Other" series.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else if (minDiff <= 527041L || monthDiff == 12) {
            // Month-order branch, chosen because the span is at most 527041 or monthDiff is 12.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // Month order is used as the slot; a repeated month order within one
                            // type keeps the last count.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }

                    }
                    entity.setData(data);
                    series.add(entity);
                }

            }
            // "Other" appended last with month-order slots.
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
            // Year-order branch: only spans above 527041 with monthDiff not 12 reach here, and all
            // of them satisfy the 527040 test.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // Year order gives the slot; year order 1 writes to the second label.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }

                    }
                    entity.setData(data);
                    series.add(entity);
                }

            }
            // "Other" year-order series appended last.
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
        // Titles come from the fixed bill_reports_common_header_billCount key.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("bill_reports_common_header_billCount")).yAxisTitle(bundle.getString("bill_reports_common_header_billCount"))
                .series(series).build();
    }

    /**
     * Plots the inter-company value per type, converted through
     * DateTimeUtility.convertTimeToMinutes with the request before formatting. Branch order and
     * positioning follow getOptional1Bar.
     */
    public BarReportResponse getInterCompanyBar(BillListReportRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to minDfiff; 527041 after adjustment is the last value that still gives
        // month order on its own.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Breakdown rows for the request; their inter-company values feed the series.
        List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // Rows grouped by type, keeping the first-seen order as series order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Label list first; its size sets every data list's length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Calendar-month positions for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is skipped here and built after the loop.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                            // Each inter-company value passes through convertTimeToMinutes, then
                            // Formatter with the request's digits, then Double.valueOf; the result
                            // lands at month minus one, so month 10 writes index 9.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                        }

                    }
                    entity.setData(data);
                    series.add(entity);
                }

            }
            // "Other" series created only when rows of that type exist.
            if (entityListGrouped.keySet().stream().anyMatch((val) -> val.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get("Other").size(); i++) {
                    if (entityListGrouped.get("Other").get(i).getInterCompany() != null) {
                        // "Other" values use the same conversion and calendar-month slot.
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
            // Month-order branch: adjusted span at most 527041, or monthDiff exactly 12.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                            // Converted value stored at the row's month order; null inter-company
                            // values leave the filler value.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                        }

                    }
                    entity.setData(data);
                    series.add(entity);
                }

            }
            // Month-order "Other" series, appended last.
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
            // Year-order branch for spans above 527041 when monthDiff is not 12; every such span
            // meets 527040.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                            // Converted value stored at the row's year order.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                        }

                    }
                    entity.setData(data);
                    series.add(entity);
                }

            }
            // Year-order "Other" series, appended last.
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
        // Both titles from message key bill_reports_common_header_inter_company.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("bill_reports_common_header_inter_company")).yAxisTitle(bundle.getString("bill_reports_common_header_inter_company"))
                .series(series).build();
    }

    /**
     * Plots domestic call values per type, converted through convertTimeToMinutes. It checks date
     * type first, then tests the year-order condition before the month-order one; the loops skip
     * "Other" with continue rather than wrapping the body in an if.
     */
    public BarReportResponse getDomesticCallBar(BillListReportRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Adjusted span for the threshold tests; an adjusted value of 527042 or more can select
        // year order.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // monthDiff of 12 keeps month ordering.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouping by type in first-seen order sets the series order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Category labels; each data list is created with their count.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Date types 5, 6 and 7 use calendar-month positions.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // For "Other" the series and zero list just built are dropped and the loop moves
                // on; that group is handled once after the loop.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                }

                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Converted call value stored at month minus one; the if has no braces and
                    // covers only this set call.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall() != null)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                }

                entity.setData(data);
                series.add(entity);
            }
            // "Other" series, built only when that key exists, added after the named types.
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for(int j = 0; j < entityListGrouped.get("Other").size(); j++){
                    // "Other" call values use the same conversion and month slot.
                    if (entityListGrouped.get("Other").get(j).getDomesticCall() != null)
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                }

                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // Year order when the adjusted span is over 527041 and monthDiff is not 12; example:
            // 540000 with monthDiff 13 selects year order.
            if (minDiff > 527041L && monthDiff != 12) {
                // Everything over 527041 is also at least 527040, so this check admits every value
                // from the outer test.
                if (minDiff >= 527040L) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // Same continue-based skip of "Other" as in the calendar-month loop.
                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            continue;
                        }

                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Converted value placed at the row's year order.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setData(data);
                        series.add(entity);
                    }
                    // Year-order "Other" series appended last.
                    if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for(int j = 0; j < entityListGrouped.get("Other").size(); j++){
                            if (entityListGrouped.get("Other").get(j).getDomesticCall() != null)
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Month-order loop for spans up to 527041 or monthDiff of 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    // "Other" is skipped here and emitted after the loop.
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        continue;
                    }

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Converted value placed at the row's month order; repeated month orders
                        // within a type keep the last value.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                    }

                    entity.setData(data);
                    series.add(entity);
                }
                // Month-order "Other" series, appended last.
                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for(int j = 0; j < entityListGrouped.get("Other").size(); j++){
                        if (entityListGrouped.get("Other").get(j).getDomesticCall() != null)
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
                    }

                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        // Titles come from message key bill_reports_common_header_domestic_call.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_domestic_call"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_domestic_call"))
                .series(series)
                .build();
    }

    /**
     * Plots domestic SMS values per type with the same structure as getDomesticCallBar, including
     * the continue-based "Other" skip, but without the minutes conversion: values go straight to
     * Formatter and Double.valueOf.
     */
    public BarReportResponse getDomesticSmsBar(BillListReportRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Adjusted span used against the 527041 threshold.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // monthDiff of 12 forces month order.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Rows fetched once and reused by every branch.
        List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Labels first; their count sizes the data lists.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Calendar-month positions for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // "Other" is skipped with continue so it can be added last.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                }

                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // SMS value stored at month minus one; month 1 writes index 0.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms() != null)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                }

                entity.setData(data);
                series.add(entity);
            }
            // "Other" series added only when that key exists.
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for(int j = 0; j < entityListGrouped.get("Other").size(); j++){
                    if (entityListGrouped.get("Other").get(j).getDomesticSms() != null)
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                }

                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // Year order when the span exceeds 527041 and monthDiff is not 12.
            if (minDiff > 527041L && monthDiff != 12) {
                // Any span over 527041 passes this test too, so year order applies to the whole
                // branch.
                if (minDiff >= 527040L) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // "Other" skipped here, appended after the loop.
                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            continue;
                        }

                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // SMS value stored at the row's year order.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setData(data);
                        series.add(entity);
                    }
                    // Year-order "Other" series appended last.
                    if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for(int j = 0; j < entityListGrouped.get("Other").size(); j++){
                            if (entityListGrouped.get("Other").get(j).getDomesticSms() != null)
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Month-order loop for spans up to 527041 or a twelve-month difference.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    // Same skip of "Other" with continue.
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        continue;
                    }

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // SMS value stored at the row's month order.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                    }

                    entity.setData(data);
                    series.add(entity);
                }
                // Month-order "Other" series appended last.
                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))){
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for(int j = 0; j < entityListGrouped.get("Other").size(); j++){
                        if (entityListGrouped.get("Other").get(j).getDomesticSms() != null)
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDomesticSms(), request.getDigitsAfterFloatPoint())));
                    }

                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        // Titles come from message key bill_reports_common_header_domestic_sms.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_domestic_sms"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_domestic_sms"))
                .series(series)
                .build();
    }

    /**
     * Plots domestic internet values per type, without the minutes conversion, using
     * getOptional1Bar's branch order. Local variable series holds one series at a time, and
     * seriesList is the list that goes into the response.
     */
    public BarReportResponse getDomesticInternetBar(BillListReportRequest request, User user) {
        //set language for correct translation
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        //necessary time info
        boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Adjusted span: minDfiff plus one; 527041 is the highest value that still gives month
        // order by itself.
        Long diff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // monthDiff of 12 keeps month order.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        //prep data
        List<BarChartReportEntity> entityList = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);
        // Collects the finished series in the order they are built.
        ArrayList<BarChartSeriesEntity> seriesList = new ArrayList<>();
        // Groups rows by type, preserving the first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entityList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        //prep time labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);

        // intValue() unboxes the date type, so a null date type throws NullPointerException here;
        // 5, 6 and 7 use calendar-month slots.
        if (request.getDateType().intValue() == 7 || (request.getDateType().intValue() == 6) || (request.getDateType().intValue() == 5)) {
            // One pass per type key, taken in insertion order.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                // Every series gets stack "1", so all of them share one stack.
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                // Slots without data keep the filler value from fillWithZeros.
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is skipped in this loop and handled after it.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int p = 0; p < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); p++) {
                        // Internet value stored at month minus one; the unbraced if guards just
                        // this set call.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getDomesticInternet() != null)
                            seriesData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                    series.setData(seriesData);
                    seriesList.add(series);
                }
            }
            // "Other" series created only when that key exists.
            if (entityListGrouped.keySet().stream().anyMatch(entity -> entity.equals("Other"))) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int p = 0; p < entityListGrouped.get("Other").size(); p++) {
                    // "Other" values use the same calendar-month slot.
                    if (entityListGrouped.get("Other").get(p).getDomesticInternet() != null)
                        seriesData.set(entityListGrouped.get("Other").get(p).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(p).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                }
                series.setStack("1");
                // Name comes from the bundle key "Other".
                series.setName(messages.getString("Other"));
                series.setData(seriesData);
                seriesList.add(series);
            }
        } else if (diff <= 527041L || monthDiff == 12) {
            // Month-order loop, chosen when the span is at most 527041 or monthDiff is 12.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int p = 0; p < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); p++) {
                        // Value placed at the row's month order.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getDomesticInternet() != null)
                            seriesData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                    series.setData(seriesData);
                    seriesList.add(series);
                }
            }
            // Month-order "Other" series appended last.
            if (entityListGrouped.keySet().stream().anyMatch(entity -> entity.equals("Other"))) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int p = 0; p < entityListGrouped.get("Other").size(); p++) {
                    if (entityListGrouped.get("Other").get(p).getDomesticInternet() != null)
                        seriesData.set(entityListGrouped.get("Other").get(p).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(p).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                }
                series.setStack("1");
                series.setName(messages.getString("Other"));
                series.setData(seriesData);
                seriesList.add(series);
            }
        } else if (diff >= 527040L) {
            // Year-order loop; only spans over 527041 with monthDiff other than 12 get here, and
            // all of them meet 527040.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int p = 0; p < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); p++) {
                        // Value placed at the row's year order.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getDomesticInternet() != null)
                            seriesData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                    series.setData(seriesData);
                    seriesList.add(series);
                }
            }
            // Year-order "Other" series appended last.
            if (entityListGrouped.keySet().stream().anyMatch(entity -> entity.equals("Other"))) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int p = 0; p < entityListGrouped.get("Other").size(); p++) {
                    if (entityListGrouped.get("Other").get(p).getDomesticInternet() != null)
                        seriesData.set(entityListGrouped.get("Other").get(p).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(p).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                }
                series.setStack("1");
                series.setName(messages.getString("Other"));
                series.setData(seriesData);
                seriesList.add(series);
            }
        }


        // Both titles from message key bill_reports_common_header_domestic_internet.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_reports_common_header_domestic_internet"))
                .yAxisTitle(messages.getString("bill_reports_common_header_domestic_internet"))
                .series(seriesList).build();
    }

    /**
     * Plots roaming call values per type with the same layout as getDomesticInternetBar, but each
     * value first passes through DateTimeUtility.convertTimeToMinutes with the request.
     */
    public BarReportResponse getRoamingCallBar(BillListReportRequest request, User user) {
        //set language for correct translation
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        //necessary time info
        boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Adjusted span compared with 527041 below.
        Long diff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // monthDiff of 12 forces month order.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        //prep data
        List<BarChartReportEntity> entityList = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);
        // Finished series collected in build order; "Other" is always added last.
        ArrayList<BarChartSeriesEntity> seriesList = new ArrayList<>();
        // Type grouping in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entityList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        //prep time labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);

        // intValue() comparisons; a null date type throws NullPointerException.
        if (request.getDateType().intValue() == 7 || (request.getDateType().intValue() == 6) || (request.getDateType().intValue() == 5)) {
            // One series per type other than "Other".
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" is held back until after the loop.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int p = 0; p < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); p++) {
                        // Converted value stored at month minus one; month 6 writes index 5.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getRoamingCall() != null)
                            seriesData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                    series.setData(seriesData);
                    seriesList.add(series);
                }
            }
            // "Other" series only when that key exists.
            if (entityListGrouped.keySet().stream().anyMatch(entity -> entity.equals("Other"))) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int p = 0; p < entityListGrouped.get("Other").size(); p++) {
                    // "Other" values converted and placed by calendar month the same way.
                    if (entityListGrouped.get("Other").get(p).getRoamingCall() != null)
                        seriesData.set(entityListGrouped.get("Other").get(p).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(p).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                }
                series.setStack("1");
                series.setName(messages.getString("Other"));
                series.setData(seriesData);
                seriesList.add(series);
            }
        } else if (diff <= 527041L || monthDiff == 12) {
            // Month-order loop for spans up to 527041 or monthDiff of 12.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int p = 0; p < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); p++) {
                        // Converted value at the row's month order.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getRoamingCall() != null)
                            seriesData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                    series.setData(seriesData);
                    seriesList.add(series);
                }
            }
            // Month-order "Other" series appended last.
            if (entityListGrouped.keySet().stream().anyMatch(entity -> entity.equals("Other"))) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int p = 0; p < entityListGrouped.get("Other").size(); p++) {
                    if (entityListGrouped.get("Other").get(p).getRoamingCall() != null)
                        seriesData.set(entityListGrouped.get("Other").get(p).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(p).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                }
                series.setStack("1");
                series.setName(messages.getString("Other"));
                series.setData(seriesData);
                seriesList.add(series);
            }
        } else if (diff >= 527040L) {
            // Year-order loop; every span over 527041 also meets 527040.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int p = 0; p < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); p++) {
                        // Converted value at the row's year order.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getRoamingCall() != null)
                            seriesData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                    series.setData(seriesData);
                    seriesList.add(series);
                }
            }
            // Year-order "Other" series appended last.
            if (entityListGrouped.keySet().stream().anyMatch(entity -> entity.equals("Other"))) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int p = 0; p < entityListGrouped.get("Other").size(); p++) {
                    if (entityListGrouped.get("Other").get(p).getRoamingCall() != null)
                        seriesData.set(entityListGrouped.get("Other").get(p).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(p).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                }
                series.setStack("1");
                series.setName(messages.getString("Other"));
                series.setData(seriesData);
                seriesList.add(series);
            }
        }


        // Titles come from message key bill_reports_common_header_roaming_call.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_reports_common_header_roaming_call"))
                .yAxisTitle(messages.getString("bill_reports_common_header_roaming_call"))
                .series(seriesList).build();
    }

    /**
     * Plots roaming SMS values per type, without the minutes conversion. The date-type branch
     * comes first, then year order, then month order, as in getOptional3Bar.
     */
    public BarReportResponse getRoamingSmsBar(BillListReportRequest request, User user) {

        // Localized bundle used for labels and the "Other" name.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Adjusted span; 527040 + 1 in the test below is 527041, the same threshold used
        // throughout this class.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // monthDiff of 12 keeps month order.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Breakdown rows reused by every branch.
        List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouping by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Labels first; each data list uses their count.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) { // date types 5, 6 and 7 -- indexed by month number
            // One pass per type; the "Other" key yields no series in this loop.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Exact match on "Other" keeps that group for the end.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                            // Roaming SMS value stored at month minus one; a month beyond the
                            // label count throws IndexOutOfBoundsException from ArrayList.set.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // "Other" series created only when that key exists.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getRoamingSms() != null) {
                        // Same calendar-month placement for "Other" rows.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // Name from the bundle key "Other".
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            if (minDiff > 527040 + 1 && monthDiff != 12) { // more than a year and not exactly twelve months -- grouping per year
                // Any span that passed the outer test, being over 527041, also meets 527040, so
                // this block always runs inside the year branch.
                if (minDiff >= 527040) {

                    // One year-order series per type other than "Other".
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // "Other" left for after the loop.
                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {

                                    // Value placed at the row's year order; year order 3 writes
                                    // the fourth label.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // Year-order "Other" series appended last.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getRoamingSms() != null) {
                                // "Other" values placed by year order too.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else { // otherwise -- grouping per month
                // One month-order series per type other than "Other".
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    // "Other" left for after the loop.
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {

                                // Value placed at the row's month order.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Month-order "Other" series appended last.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getRoamingSms() != null) {
                            // "Other" values placed by month order.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        // Titles come from message key bill_reports_common_header_roaming_sms.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_roaming_sms"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_roaming_sms"))
                .series(series)
                .build();
    }

    /**
     * Plots roaming internet values per type with the same layout as getRoamingSmsBar; only the
     * getter differs.
     */
    public BarReportResponse getRoamingInternetBar(BillListReportRequest request, User user) {

        // Bundle for labels and the translated "Other" name.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Adjusted span; values of 527042 and above can select year order.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // monthDiff of 12 keeps month ordering.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Rows fetched once for all branches.
        List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Type grouping in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Labels first; their count sizes every data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) { // date types 5, 6 and 7 -- indexed by month number
            // Calendar-month loop over type keys in insertion order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // "Other" held back for the end.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                            // Value at month minus one; two rows of one type in the same month
                            // keep the later value.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // "Other" series only when that key exists.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getRoamingInternet() != null) {
                        // "Other" values placed by calendar month.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            if (minDiff > 527040 + 1 && monthDiff != 12) { // more than a year and not exactly twelve months -- grouping per year
                // Every span over 527041 also meets 527040, so this block runs whenever the outer
                // year test passes.
                if (minDiff >= 527040) {

                    // Year-order loop over type keys.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // "Other" skipped, handled after the loop.
                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {

                                    // Value placed at the row's year order.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // Year-order "Other" series appended last.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());


                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getRoamingInternet() != null) {
                                // "Other" values placed by year order.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else { // otherwise -- grouping per month
                // Month-order loop over type keys.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    // "Other" skipped, handled after the loop.
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {

                                // Value placed at the row's month order.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Month-order "Other" series appended last.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getRoamingInternet() != null) {
                            // "Other" values placed by month order.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        // Titles from message key bill_reports_common_header_roaming_internet.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_roaming_internet"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_roaming_internet"))
                .series(series)
                .build();
    }

    /**
     * Plots abroad call values per type, each converted through convertTimeToMinutes with the
     * request before formatting. It tests the inverse of the date-type condition first, so the
     * calendar-month branch for types 5, 6 and 7 sits at the end.
     */
    public BarReportResponse getAbroadCallBar(BillListReportRequest billListReportRequest, User reqUser) {
        //Translations
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(reqUser.getLocale()));
        //Checking if dateStart and dateEnd of current property are relative
        boolean datesRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // Length of the date range in minutes
        Long daysBetween = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // A month difference of 12 keeps month order regardless of daysBetween.
        int monthBetween = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Breakdown rows for the request; one repository call feeds all branches.
        List<BarChartReportEntity> breakdownDataList = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        // Finished series in build order, "Other" last.
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityList = new ArrayList<>();
        // Rows grouped by type in first-seen order; a null type throws NullPointerException in the
        // collector.
        Map<Object, List<BarChartReportEntity>> breakdownDataListGrouped = breakdownDataList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Labels first; every values list takes their count.
        ArrayList<String> categoryLabelList = barChartUtility.prepareLabelList(billListReportRequest, bundle, breakdownDataListGrouped);
        // Types other than 5, 6 and 7 go to the span checks; those three go to the final else.
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {
            // Year order when the adjusted span is over 527041 and monthBetween is not 12;
            // example: 600001 with monthBetween 18 selects year order.
            if (daysBetween > 527041L && monthBetween != 12) {
                // Iteration by series (range longer than a year: group by Year)
                if (daysBetween >= 527040L) {
                    // Every span that reached this point is also at least 527040, so year order
                    // covers the whole branch.
                    for (int i = 0; i < breakdownDataListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                        // "Other" excluded here; it is appended once after the loop.
                        if (!Objects.equals(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            barChartSeriesEntity.setName(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                                    // Abroad call value converted to minutes, formatted with the
                                    // request's digits, parsed with Double.valueOf, and stored at
                                    // the row's year order.
                                    values.set(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint((DateTimeUtility.convertTimeToMinutes(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), billListReportRequest)), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(values);
                            barChartSeriesEntityList.add(barChartSeriesEntity);
                        }
                    }
                    // Year-order "Other" series appended only when that key exists.
                    if (breakdownDataListGrouped.keySet().stream().anyMatch(arb -> arb.equals("Other"))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                        for (int j = 0; j < breakdownDataListGrouped.get("Other").size(); j++) {
                            if (breakdownDataListGrouped.get("Other").get(j).getAbroadCall() != null) {
                                // "Other" values use the same conversion and year-order slot.
                                values.set(breakdownDataListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint((DateTimeUtility.convertTimeToMinutes(breakdownDataListGrouped.get("Other").get(j).getAbroadCall(), billListReportRequest)), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        barChartSeriesEntity.setData(values);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }
            } else {
                // Iteration by series (group by Month order)
                for (int i = 0; i < breakdownDataListGrouped.keySet().size(); i++) {
                    // Each iteration creates a fresh series; for the "Other" key it is dropped
                    // unused.
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                    if (!Objects.equals(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        barChartSeriesEntity.setName(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                                // Converted value stored at the row's month order; a null abroad
                                // call leaves the filler value.
                                values.set(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint((DateTimeUtility.convertTimeToMinutes(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), billListReportRequest)), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(values);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }
                // Month-order "Other" series appended last.
                if (breakdownDataListGrouped.keySet().stream().anyMatch(arb -> arb.equals("Other"))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                    for (int j = 0; j < breakdownDataListGrouped.get("Other").size(); j++) {
                        if (breakdownDataListGrouped.get("Other").get(j).getAbroadCall() != null) {
                            // "Other" values converted and placed by month order.
                            values.set(breakdownDataListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint((DateTimeUtility.convertTimeToMinutes(breakdownDataListGrouped.get("Other").get(j).getAbroadCall(), billListReportRequest)), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    barChartSeriesEntity.setData(values);
                    barChartSeriesEntityList.add(barChartSeriesEntity);
                }
            }
        } else {
          // Iteration by series (group by calendar Month)
            for (int i = 0; i < breakdownDataListGrouped.keySet().size(); i++) {
                // Calendar-month loop for date types 5, 6 and 7.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                if (!Objects.equals(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                            // Converted value stored at month minus one; month 12 writes index 11.
                            values.set(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint((DateTimeUtility.convertTimeToMinutes(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), billListReportRequest)), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(values);
                    barChartSeriesEntityList.add(barChartSeriesEntity);
                }
            }
            // Calendar-month "Other" series appended last.
            if (breakdownDataListGrouped.keySet().stream().anyMatch(arb -> arb.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                for (int j = 0; j < breakdownDataListGrouped.get("Other").size(); j++) {
                    if (breakdownDataListGrouped.get("Other").get(j).getAbroadCall() != null) {
                        // "Other" values converted and placed by calendar month.
                        values.set(breakdownDataListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint((DateTimeUtility.convertTimeToMinutes(breakdownDataListGrouped.get("Other").get(j).getAbroadCall(), billListReportRequest)), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(bundle.getString("Other"));
                barChartSeriesEntity.setData(values);
                barChartSeriesEntityList.add(barChartSeriesEntity);
            }
        }
        // Creating the response entity for the Abroad Calls chart
        BarReportResponse barReportResponse = BarReportResponse.builder()
                .categories(categoryLabelList)
                .reportTitle(bundle.getString("bill_reports_common_header_abroad_call"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_abroad_call"))
                .series(barChartSeriesEntityList)
                .build();
        // Titles come from message key bill_reports_common_header_abroad_call.
        return barReportResponse;
    }

    /**
     * Plots abroad SMS values per type with getAbroadCallBar's layout but without the minutes
     * conversion; values go straight to Formatter and Double.valueOf.
     */
    public BarReportResponse getAbroadSmsBar(BillListReportRequest billListReportRequest, User reqUser) {
        //Translations
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(reqUser.getLocale()));
        //Checking if dateStart and dateEnd of current property are relative
        boolean datesRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // Length of the date range in minutes
        Long daysBetween = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1;
        // A month difference of 12 keeps month order.
        int monthBetween = dateTimeUtility.getMonthDiff(billListReportRequest);
        // Rows fetched once for every branch.
        List<BarChartReportEntity> breakdownDataList = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityList = new ArrayList<>();
        // Grouping by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> breakdownDataListGrouped = breakdownDataList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Labels first; their count sizes each values list.
        ArrayList<String> categoryLabelList = barChartUtility.prepareLabelList(billListReportRequest, bundle, breakdownDataListGrouped);
        // Date types other than 5, 6 and 7 take the span checks.
        if (billListReportRequest.getDateType() != 7 && billListReportRequest.getDateType() != 6 && billListReportRequest.getDateType() != 5) {
          // Year order for spans over 527041 when monthBetween is not 12.
          if (daysBetween > 527041L && monthBetween != 12) {
              // All spans over 527041 also satisfy this test, so it adds no further restriction.
              if (daysBetween >= 527040L) {
                  // Iteration by series (range longer than a year: group by Year)
                  for (int i = 0; i < breakdownDataListGrouped.keySet().size(); i++) {
                      // A new series per type; only types other than "Other" are kept.
                      BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                      barChartSeriesEntity.setStack("1");
                      ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                      // "Other" left for the block after the loop.
                      if (!Objects.equals(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                          barChartSeriesEntity.setName(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType());
                          for (int j = 0; j < breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).size(); j++) {
                              if (breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                                  // SMS value stored at the row's year order.
                                  values.set(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                              }
                          }
                          barChartSeriesEntity.setData(values);
                          barChartSeriesEntityList.add(barChartSeriesEntity);
                      }
                  }
                  // Year-order "Other" series appended last.
                  if (breakdownDataListGrouped.keySet().stream().anyMatch(arb -> arb.equals("Other"))) {
                      BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                      ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                      for (int j = 0; j < breakdownDataListGrouped.get("Other").size(); j++) {
                          if (breakdownDataListGrouped.get("Other").get(j).getAbroadSms() != null) {
                              // "Other" values placed by year order.
                              values.set(breakdownDataListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(breakdownDataListGrouped.get("Other").get(j).getAbroadSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                          }
                      }
                      barChartSeriesEntity.setStack("1");
                      barChartSeriesEntity.setName(bundle.getString("Other"));
                      barChartSeriesEntity.setData(values);
                      barChartSeriesEntityList.add(barChartSeriesEntity);
                  }
              }
          } else {
              // Iteration by series (group by Month order)
              for (int i = 0; i < breakdownDataListGrouped.keySet().size(); i++) {
                  // A new series per type in the month-order branch.
                  BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                  barChartSeriesEntity.setStack("1");
                  ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                  // "Other" left for after the loop.
                  if (!Objects.equals(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                      barChartSeriesEntity.setName(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType());
                      for (int j = 0; j < breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).size(); j++) {
                          if (breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                              // SMS value stored at the row's month order.
                              values.set(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                          }
                      }
                      barChartSeriesEntity.setData(values);
                      barChartSeriesEntityList.add(barChartSeriesEntity);
                  }
              }
              // Month-order "Other" series appended last.
              if (breakdownDataListGrouped.keySet().stream().anyMatch(arb -> arb.equals("Other"))) {
                  BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                  ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                  for (int j = 0; j < breakdownDataListGrouped.get("Other").size(); j++) {
                      if (breakdownDataListGrouped.get("Other").get(j).getAbroadSms() != null) {
                          // "Other" values placed by month order.
                          values.set(breakdownDataListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(breakdownDataListGrouped.get("Other").get(j).getAbroadSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                      }
                  }
                  barChartSeriesEntity.setStack("1");
                  barChartSeriesEntity.setName(bundle.getString("Other"));
                  barChartSeriesEntity.setData(values);
                  barChartSeriesEntityList.add(barChartSeriesEntity);
              }
          }
      }
        else {
          // Iteration by series (group by calendar Month)
            for (int i = 0; i < breakdownDataListGrouped.keySet().size(); i++) {
                // Calendar-month branch for date types 5, 6 and 7.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                // "Other" left for after the loop.
                if (!Objects.equals(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                            // SMS value stored at month minus one.
                            values.set(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(breakdownDataListGrouped.get(breakdownDataListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(values);
                    barChartSeriesEntityList.add(barChartSeriesEntity);
                }
            }
            // Calendar-month "Other" series appended last.
            if (breakdownDataListGrouped.keySet().stream().anyMatch(arb -> arb.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = barChartUtility.fillWithZeros(categoryLabelList.size());
                for (int j = 0; j < breakdownDataListGrouped.get("Other").size(); j++) {
                    if (breakdownDataListGrouped.get("Other").get(j).getAbroadSms() != null) {
                        // "Other" values placed by calendar month.
                        values.set(breakdownDataListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(breakdownDataListGrouped.get("Other").get(j).getAbroadSms(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(bundle.getString("Other"));
                barChartSeriesEntity.setData(values);
                barChartSeriesEntityList.add(barChartSeriesEntity);
            }
        }
        // Creating the response entity for the Abroad Sms chart
        BarReportResponse barReportResponse = BarReportResponse.builder()
              .categories(categoryLabelList)
              .reportTitle(bundle.getString("bill_reports_common_header_abroad_sms"))
              .yAxisTitle(bundle.getString("bill_reports_common_header_abroad_sms"))
              .series(barChartSeriesEntityList)
              .build();
      // Titles come from message key bill_reports_common_header_abroad_sms.
      return barReportResponse;
    }

    /**
     * Plots item cost per type. The date-type branch comes first, then year order for spans over
     * 527041 with a month difference other than 12, then month order. Titles come from message key
     * bill_detail_site_chart_title_item_cost.
     */
    public BarReportResponse getItemBillCost(BillListReportRequest request, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Adjusted span; 527041 is the last value that stays on month order by itself.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // monthDiff of 12 forces month order.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // All breakdown rows; item cost is read from each.
        List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Type grouping in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Labels first; each data list uses their count.
        ArrayList<String> _columnLabelList = barChartUtility.prepareLabelList(request, messages, entityListGrouped);
        // Calendar-month positions for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                // "Other" skipped here and appended after the loop.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // Item cost is turned into a string, formatted with the request's
                            // digits, parsed back to a Double, and stored at month minus one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // "Other" series only when that key exists.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                        // "Other" item costs placed by calendar month.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // Year order for spans over 527041 when monthDiff is not 12.
            if (minDiff > 527041L && monthDiff != 12) {
                // Any span that passed the outer test also meets 527040, so year order applies to
                // this whole branch.
                if (minDiff >= 527040L) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                    // Item cost stored at the row's year order.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // Year-order "Other" series appended last.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                                // "Other" item costs placed by year order.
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
                // Month-order loop for spans up to 527041 or monthDiff of 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                // Item cost stored at the row's month order.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Month-order "Other" series appended last.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                            // "Other" item costs placed by month order.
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

        // Both titles use one fixed message key, independent of the sort field.
        return BarReportResponse.builder().categories(_columnLabelList).reportTitle(messages.getString("bill_detail_site_chart_title_item_cost")).yAxisTitle(messages.getString("bill_detail_site_chart_title_item_cost")).series(series).build();
    }

    /**
     * Plots a column chosen by the sort field from each row's dynamic value map. Values are stored
     * as the map returns them, without Formatter or Double.valueOf. The title is the name paired
     * with the sort alias in the request's bill item type filter.
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest request, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // A month difference of 12 keeps month order.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Adjusted span compared with 527041 below.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Rows whose dynamic value maps hold the plotted column.
        List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Strips whitespace first and then removes every "-", the reverse order of the title
        // lookup in the optional charts. Example: " -roaming " becomes "-roaming" and then
        // "roaming". The result is both the map key and the alias searched for the title.
        String sort = request.getSort().strip().replace("-", "");
        // Grouping by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Labels first; each data list is sized from them.
        ArrayList<String> _columnLabelList = barChartUtility.prepareLabelList(request, messages, entityListGrouped);
        // Calendar-month positions for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                // "Other" skipped here and appended after the loop.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only the map itself is checked for null; a row whose map lacks the sort
                        // key still writes, and the slot then holds null instead of the filler
                        // value.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // The raw map value is stored at month minus one, as an Object, with
                            // no rounding.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // "Other" series only when that key exists.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                        // "Other" values taken from the same map key and placed by calendar month.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1, entityListGrouped.get("Other").get(j).getDynamicValues().get(sort));
                    }
                }
                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // Year order for spans over 527041 when monthDiff is not 12.
            if (minDiff > 527041L && monthDiff != 12) {
                // Every span over 527041 also meets 527040, so the whole branch uses year order.
                if (minDiff >= 527040L) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                    // Raw map value stored at the row's year order.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // Year-order "Other" series appended last.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                                // "Other" values placed by year order.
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
                // Month-order loop for spans up to 527041 or monthDiff of 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                // Raw map value stored at the row's month order.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Month-order "Other" series appended last.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(_columnLabelList.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                            // "Other" values placed by month order.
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
        // Aliases and names are read as parallel lists: the position of the cleaned sort string
        // among the aliases selects the name. The sort value must be one of the aliases, because
        // indexOf returns -1 otherwise and get(-1) throws IndexOutOfBoundsException.
        int idx = request.getBillItemTypeFilter().getAliases().indexOf(sort);
        // Example: aliases ["a", "b"] and names ["First", "Second"] with sort "-b" give index 1
        // and the title "Second".
        String name = request.getBillItemTypeFilter().getNames().get(idx);
        // The selected name serves as both report title and y-axis title.
        return BarReportResponse.builder().categories(_columnLabelList).reportTitle(name).yAxisTitle(name).series(series).build();
    }

    /**
     * Builds one chart payload of name and count pairs from getLineCount rows instead of bar
     * series. Named types come first in repository order, then a single "Other" entry with its
     * localized label; the result is a list holding exactly one CostReportResponse.
     */
    public List<CostReportResponse> getLineCountBar(BillListReportRequest request, User user) {
        // Bundle used only to translate the "Other" label.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Uses the repository's line-count query, not the breakdown query used by the bar methods.
        List<BarChartReportEntity> entities = billSiteDetailBreakdownBarReportRepository.getLineCount(request);
        // Each element is itself a two-item list: type name and count.
        List<Object> chartList = new ArrayList<>();

        // Rows are processed in repository order, which becomes the order of the chart entries.
        for (BarChartReportEntity entity : entities) {
            List<Object> chartEntityValues = new ArrayList<>();
            // Rows with a null or empty type are dropped, as are "Other" rows, which are handled
            // after the loop.
            if (StringUtils.hasLength(entity.getType()) && !entity.getType().equals("Other")) {
                chartEntityValues.add(StringUtils.hasLength(entity.getType()) ? entity.getType() : "-");
                // The row's count is added unchanged as the second item of the pair.
                chartEntityValues.add(entity.getCount());
                chartList.add(chartEntityValues);
            }
        }

        // Compares with "Other".equals(...), so a null type cannot throw here.
        if (entities.stream().anyMatch(key -> "Other".equals(key.getType()))) {
            List<Object> chartEntityValues = new ArrayList<>();
            chartEntityValues.add(messages.getString("Other"));
            // Only the first "Other" row's count is used; further "Other" rows are not added to
            // it.
            chartEntityValues.add(entities.stream().filter(entity -> "Other".equals(entity.getType())).findFirst().orElse(BarChartReportEntity.builder().count(0).build()).getCount());
            chartList.add(chartEntityValues);
        }
        // The chart entries are wrapped into a single CostReportResponse inside a new list.
        List<CostReportResponse> pieChart = new ArrayList<>();
        pieChart.add(CostReportResponse.builder()
                .chartData(chartList)
                .build());
        return pieChart;
    }

    public BillSiteDetailBreakdownBarReportService(final BarChartUtility barChartUtility,
            final DateTimeUtility dateTimeUtility,
            final BillSiteDetailBreakdownBarReportRepository billSiteDetailBreakdownBarReportRepository) {
        // Each field is assigned exactly once here and never reassigned by the report methods.
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.billSiteDetailBreakdownBarReportRepository = billSiteDetailBreakdownBarReportRepository;
    }

}
