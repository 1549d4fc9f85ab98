/*
 * Builds stacked bar chart responses for a bill site breakdown report, plus one payload of label
 * and count pairs. Each bar method reads rows from the repository and groups them by type in
 * first-seen order. BarChartUtility derives the category labels from the request and those groups.
 * Each group then gets a fresh list from fillWithZeros, filled at a slot taken from the row's
 * month, yearOrder or monthOrder; the choice depends on the request's date type and the two span
 * values from DateTimeUtility. The "Other" group is held back and appended last under a localized
 * name, and the bar methods differ mainly in which row value they plot and where the title comes
 * from.
 */
package com.evberex.communicationsuite.services.dashboards.bar.bill.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.list.BillSiteBreakdownBarReportRepository;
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
 * Spring service bean whose only fields are the three collaborators set in the constructor; every
 * method builds its lists in locals, so one call's series never leak into another call's result.
 */
@Service
public class BillSiteBreakdownBarReportService {
    /**
     * Builds the category labels from the request, bundle and grouped rows, and hands out the
     * starting data lists; every data list is requested with the label count so bar slots line up
     * with labels.
     */
    private BarChartUtility barChartUtility;
    /**
     * Gives the two span figures, minDfiff and getMonthDiff, that decide which row field picks the
     * bar slot when the date type is not 5, 6 or 7.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Data source: getBreakdownBar feeds every bar method and getLineCount feeds getLineCountBar;
     * each method call runs its own query.
     */
    private BillSiteBreakdownBarReportRepository billSiteBreakdownBarReportRepository;

    /**
     * Stacked bars of each row's optional1 value per type, titled by the custom column that
     * matches the sort field. The slot a row fills comes from month, yearOrder or monthOrder
     * depending on the date type and the span checks, and the "Other" type is always plotted last.
     */
    public BarReportResponse getOptional1Bar(BillListReportRequest requestSett, User currentUser) {
        ResourceBundle rb;
        List<BarChartReportEntity> results;
        Long minDiff;
        int monthDiff;
        ArrayList<BarChartSeriesEntity> seriesList;
        Map<Object, List<BarChartReportEntity>> groupedByName;
        ArrayList<String> categories;
        // Bundle for the user's locale, used by the label builder and for the "Other" series name;
        // getBundle throws MissingResourceException when no "messages" bundle can be found.
        rb = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(requestSett.getDateType());
        // One is added to the minDfiff result before the > 527041 test below: a raw result of
        // 527041 becomes 527042 and passes, while 527040 becomes 527041 and fails.
        minDiff = dateTimeUtility.minDfiff(requestSett.getDateStart(), requestSett.getDateEnd()) + 1;
        // Month span of the request; a value of exactly 12 sends the date types other than 5, 6
        // and 7 to monthOrder placement however large minDiff is.
        monthDiff = dateTimeUtility.getMonthDiff(requestSett);
        // All rows for the breakdown; each supplies a type, the slot fields month, yearOrder and
        // monthOrder, and the value getters read below.
        results = this.billSiteBreakdownBarReportRepository.getBreakdownBar(requestSett);
        seriesList = new ArrayList<>();
        // LinkedHashMap keeps types in the order they first appear in the rows, and that becomes
        // the series order; a row with a null type makes groupingBy throw NullPointerException.
        // Each group holds at least one row, which the get(0) calls below depend on.
        groupedByName = results.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Label list built from the request and the groups; its size sets the length of every data
        // list below, so it has to exist before any series is built.
        categories = barChartUtility.prepareLabelList(requestSett, rb, groupedByName);
        // Date types 5, 6 and 7 place each row by its month; every other date type goes through
        // the minDiff and monthDiff test instead.
        if (requestSett.getDateType() == 7 || requestSett.getDateType() == 6 || requestSett.getDateType() == 5) {
            // Iterates by position: keySet().toArray()[i] rebuilds the key array on each use and
            // returns the i-th key in insertion order.
            for (int i = 0; i < groupedByName.keySet().size(); i++) {
                BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                // All series share stack "1", so the chart draws one stacked bar per category with
                // every type, "Other" included, piled together.
                seriesItem.setStack("1");
                // Each type starts from its own list from fillWithZeros, requested for the label
                // count; slots for categories without a row for this type keep that initial
                // content.
                ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                // A group's first row has the key as its type, so this skips exactly the "Other"
                // group; that group is added after the loop, which keeps it at the end of
                // seriesList.
                if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Named series carry the raw type text; only "Other" gets a translated name.
                    seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                        // Rows lacking optional1 are passed over, leaving their slot as it was
                        // rather than writing null into the data.
                        if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional1() != null) {
                            // Month is one-based: month 3 writes slot 2. The value goes through
                            // toString and Formatter.formatFloatingPoint with the requested digit
                            // count before becoming a Double. Two rows with the same month
                            // overwrite each other and the later one stays; a month larger than
                            // the label count makes ArrayList.set throw IndexOutOfBoundsException.
                            data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional1().toString(), requestSett.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesItem.setData(data);
                    // Reached only for non-Other groups, so each named type contributes exactly
                    // one series.
                    seriesList.add(seriesItem);
                }
            }
            // Checks the keys for "Other" before any get("Other") call, since that lookup returns
            // null when no such row came back.
            if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                // "Other" gets its own list so its values never land in a named type's slots.
                ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                    if (groupedByName.get("Other").get(j).getOptional1() != null) {
                        // Same month-minus-one rule as the named series: an "Other" row for month
                        // 12 fills slot 11.
                        dataOther.set(groupedByName.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getOptional1().toString(), requestSett.getDigitsAfterFloatPoint())));
                    }
                }
                otherItem.setStack("1");
                // Display name from the bundle key "Other"; a bundle without that key makes
                // getString throw MissingResourceException.
                otherItem.setName(rb.getString("Other"));
                otherItem.setData(dataOther);
                // Added after every named series, making "Other" the final entry in seriesList.
                seriesList.add(otherItem);
            }
        } else {
            // For the remaining date types, yearOrder placement happens only when minDiff exceeds
            // 527041 and monthDiff is not 12. For example minDiff 600000 with monthDiff 24 comes
            // here, while the same minDiff with monthDiff 12 goes to the monthOrder branch.
            if (minDiff > 527041 && monthDiff != 12) {
                if (minDiff >= 527040) {
                    for (int i = 0; i < groupedByName.keySet().size(); i++) {
                        BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                        seriesItem.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                        if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                                if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                    // yearOrder is the slot index as is, with no offset: yearOrder
                                    // 0 fills the first category, 2 the third.
                                    data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional1().toString(), requestSett.getDigitsAfterFloatPoint())));
                                }
                            }
                            seriesItem.setData(data);
                            seriesList.add(seriesItem);
                        }
                    }
                    if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                        ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                        for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                            if (groupedByName.get("Other").get(j).getOptional1() != null) {
                                // "Other" rows follow the same yearOrder slot rule, keeping their
                                // bars aligned with the named types.
                                dataOther.set(groupedByName.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getOptional1().toString(), requestSett.getDigitsAfterFloatPoint())));
                            }
                        }
                        otherItem.setStack("1");
                        otherItem.setName(rb.getString("Other"));
                        otherItem.setData(dataOther);
                        seriesList.add(otherItem);
                    }
                }
            } else {
                // Covers minDiff up to 527041 and any span whose monthDiff is exactly 12; rows are
                // placed by monthOrder.
                for (int i = 0; i < groupedByName.keySet().size(); i++) {
                    BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                    seriesItem.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                    if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                            if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                // monthOrder is also used without offset: monthOrder 4 fills the
                                // fifth category.
                                data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional1().toString(), requestSett.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesItem.setData(data);
                        seriesList.add(seriesItem);
                    }
                }
                if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                    ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                    for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                        if (groupedByName.get("Other").get(j).getOptional1() != null) {
                            // "Other" values in this branch use monthOrder too, so every series in
                            // one response shares one slot scheme.
                            dataOther.set(groupedByName.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getOptional1().toString(), requestSett.getDigitsAfterFloatPoint())));
                        }
                    }
                    otherItem.setStack("1");
                    otherItem.setName(rb.getString("Other"));
                    otherItem.setData(dataOther);
                    seriesList.add(otherItem);
                }
            }
        }
        // Title and axis label use the same lookup. The sort text has every "-" removed and outer
        // whitespace stripped, so "-colA " becomes "colA", and is compared with each custom
        // column's placeholder name. The first match's column name is used, or "Unknown" when none
        // matches.
        return BarReportResponse.builder()
                .categories(categories)
                .reportTitle(requestSett.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(requestSett.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(requestSett.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(requestSett.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(seriesList)
                .build();
    }

    /**
     * Same flow as getOptional1Bar, but each bar holds the row's optional2 value; the title still
     * comes from the custom column matching the sort field.
     */
    public BarReportResponse getOptional2Bar(BillListReportRequest requestSett, User currentUser) {
        ResourceBundle rb;
        List<BarChartReportEntity> results;
        Long minDiff;
        int monthDiff;
        ArrayList<BarChartSeriesEntity> seriesList;
        Map<Object, List<BarChartReportEntity>> groupedByName;
        ArrayList<String> categories;
        // Locale comes from the user's stored locale string, so two users viewing the same data
        // can get differently labeled categories and "Other" names.
        rb = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(requestSett.getDateType());
        minDiff = dateTimeUtility.minDfiff(requestSett.getDateStart(), requestSett.getDateEnd()) + 1;
        monthDiff = dateTimeUtility.getMonthDiff(requestSett);
        // The query and grouping match the other optional methods; only the getter read per row
        // changes.
        results = this.billSiteBreakdownBarReportRepository.getBreakdownBar(requestSett);
        seriesList = new ArrayList<>();
        // Within a type, rows stay in repository order, which decides which value survives when
        // two rows target the same slot.
        groupedByName = results.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        categories = barChartUtility.prepareLabelList(requestSett, rb, groupedByName);
        // Month-based placement for date types 5, 6 and 7; the span values above are not consulted
        // on this path.
        if (requestSett.getDateType() == 7 || requestSett.getDateType() == 6 || requestSett.getDateType() == 5) {
            for (int i = 0; i < groupedByName.keySet().size(); i++) {
                BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                seriesItem.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                        // A type whose rows all lack optional2 still produces a series, with each
                        // slot left at its fillWithZeros value.
                        if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional2() != null) {
                            // With three labels and optional2 rows for months 1 and 3, the list
                            // becomes [value1, initial, value3].
                            data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional2().toString(), requestSett.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesItem.setData(data);
                    seriesList.add(seriesItem);
                }
            }
            // Also runs when "Other" is the only type; seriesList then holds just this one series.
            if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                    if (groupedByName.get("Other").get(j).getOptional2() != null) {
                        // "Other" optional2 values go to month minus one in their own list.
                        dataOther.set(groupedByName.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getOptional2().toString(), requestSett.getDigitsAfterFloatPoint())));
                    }
                }
                otherItem.setStack("1");
                otherItem.setName(rb.getString("Other"));
                otherItem.setData(dataOther);
                seriesList.add(otherItem);
            }
        } else {
            // A monthDiff of 12 makes this false for any minDiff, so a twelve-month range always
            // uses monthOrder placement.
            if (minDiff > 527041 && monthDiff != 12) {
                if (minDiff >= 527040) {
                    for (int i = 0; i < groupedByName.keySet().size(); i++) {
                        BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                        seriesItem.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                        if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                                if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                    // Rows with yearOrder 0 and 1 fill the first two categories;
                                    // any labels past the highest yearOrder keep their initial
                                    // value.
                                    data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional2().toString(), requestSett.getDigitsAfterFloatPoint())));
                                }
                            }
                            seriesItem.setData(data);
                            seriesList.add(seriesItem);
                        }
                    }
                    if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                        ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                        for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                            if (groupedByName.get("Other").get(j).getOptional2() != null) {
                                // "Other" uses yearOrder here as well, so a yearOrder of 1 puts
                                // its optional2 value under the second label beside the named
                                // types.
                                dataOther.set(groupedByName.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getOptional2().toString(), requestSett.getDigitsAfterFloatPoint())));
                            }
                        }
                        otherItem.setStack("1");
                        otherItem.setName(rb.getString("Other"));
                        otherItem.setData(dataOther);
                        seriesList.add(otherItem);
                    }
                }
            } else {
                for (int i = 0; i < groupedByName.keySet().size(); i++) {
                    BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                    seriesItem.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                    if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                            if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                // optional2 rows placed by monthOrder; a monthOrder at or beyond
                                // the label count makes ArrayList.set throw
                                // IndexOutOfBoundsException.
                                data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional2().toString(), requestSett.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesItem.setData(data);
                        seriesList.add(seriesItem);
                    }
                }
                if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                    ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                    for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                        if (groupedByName.get("Other").get(j).getOptional2() != null) {
                            dataOther.set(groupedByName.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getOptional2().toString(), requestSett.getDigitsAfterFloatPoint())));
                        }
                    }
                    otherItem.setStack("1");
                    otherItem.setName(rb.getString("Other"));
                    otherItem.setData(dataOther);
                    seriesList.add(otherItem);
                }
            }
        }
        // The custom column lookup runs once for the title and once for the axis label; both end
        // with the same text.
        return BarReportResponse.builder()
                .categories(categories)
                .reportTitle(requestSett.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(requestSett.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(requestSett.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(requestSett.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(seriesList)
                .build();
    }

    /**
     * optional3 version of the per-type stacked chart; apart from the getter it matches the other
     * optional methods, including the custom column title.
     */
    public BarReportResponse getOptional3Bar(BillListReportRequest requestSett, User currentUser) {
        ResourceBundle rb;
        List<BarChartReportEntity> results;
        Long minDiff;
        int monthDiff;
        ArrayList<BarChartSeriesEntity> seriesList;
        Map<Object, List<BarChartReportEntity>> groupedByName;
        ArrayList<String> categories;
        rb = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(requestSett.getDateType());
        minDiff = dateTimeUtility.minDfiff(requestSett.getDateStart(), requestSett.getDateEnd()) + 1;
        monthDiff = dateTimeUtility.getMonthDiff(requestSett);
        // When getBreakdownBar returns no rows, the grouping is empty and no series are built; the
        // response then carries the labels from prepareLabelList, the title and an empty series
        // list.
        results = this.billSiteBreakdownBarReportRepository.getBreakdownBar(requestSett);
        seriesList = new ArrayList<>();
        // Map keys are whatever getType returns, compared with equals, so the "Other" lookups
        // below find the group only when the type text matches exactly, case included.
        groupedByName = results.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        categories = barChartUtility.prepareLabelList(requestSett, rb, groupedByName);
        if (requestSett.getDateType() == 7 || requestSett.getDateType() == 6 || requestSett.getDateType() == 5) {
            for (int i = 0; i < groupedByName.keySet().size(); i++) {
                BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                seriesItem.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                // Tests the first row's type; every row in a group shares the key's type, so this
                // gives the same answer as testing the key.
                if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                        // Rows whose optional3 is null are skipped rather than written as null.
                        if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional3() != null) {
                            // Two optional3 rows for month 5 both target slot 4; the later row's
                            // formatted value is the one kept.
                            data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional3().toString(), requestSett.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesItem.setData(data);
                    seriesList.add(seriesItem);
                }
            }
            // Whether an "Other" series exists is decided once from the keys, not per row.
            if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                    if (groupedByName.get("Other").get(j).getOptional3() != null) {
                        dataOther.set(groupedByName.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getOptional3().toString(), requestSett.getDigitsAfterFloatPoint())));
                    }
                }
                otherItem.setStack("1");
                otherItem.setName(rb.getString("Other"));
                otherItem.setData(dataOther);
                seriesList.add(otherItem);
            }
        } else {
            // Same span test as the other methods: yearOrder slots only for minDiff above 527041
            // with a monthDiff other than 12.
            if (minDiff > 527041 && monthDiff != 12) {
                if (minDiff >= 527040) {
                    for (int i = 0; i < groupedByName.keySet().size(); i++) {
                        BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                        seriesItem.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                        if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                                if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional3() != null) {
                                    // optional3 values are placed directly at their yearOrder
                                    // index after formatting.
                                    data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional3().toString(), requestSett.getDigitsAfterFloatPoint())));
                                }
                            }
                            seriesItem.setData(data);
                            seriesList.add(seriesItem);
                        }
                    }
                    if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                        ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                        for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                            if (groupedByName.get("Other").get(j).getOptional3() != null) {
                                // The "Other" optional3 list uses yearOrder slots before it is
                                // named and appended.
                                dataOther.set(groupedByName.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getOptional3().toString(), requestSett.getDigitsAfterFloatPoint())));
                            }
                        }
                        otherItem.setStack("1");
                        otherItem.setName(rb.getString("Other"));
                        otherItem.setData(dataOther);
                        seriesList.add(otherItem);
                    }
                }
            } else {
                // Fallback branch for short spans and twelve-month ranges.
                for (int i = 0; i < groupedByName.keySet().size(); i++) {
                    BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                    seriesItem.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                    if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                            if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional3() != null) {
                                // optional3 rows placed at monthOrder, for example monthOrder 0
                                // fills the first label.
                                data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional3().toString(), requestSett.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesItem.setData(data);
                        seriesList.add(seriesItem);
                    }
                }
                if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                    ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                    for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                        if (groupedByName.get("Other").get(j).getOptional3() != null) {
                            dataOther.set(groupedByName.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getOptional3().toString(), requestSett.getDigitsAfterFloatPoint())));
                        }
                    }
                    otherItem.setStack("1");
                    otherItem.setName(rb.getString("Other"));
                    otherItem.setData(dataOther);
                    seriesList.add(otherItem);
                }
            }
        }
        // A sort with a leading "-" matches the same custom column as without it, since every
        // hyphen is removed before comparing placeholder names.
        return BarReportResponse.builder()
                .categories(categories)
                .reportTitle(requestSett.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(requestSett.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(requestSett.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(requestSett.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(seriesList)
                .build();
    }

    /**
     * Stacked per-type bars of optional4, titled like the other optional methods.
     */
    public BarReportResponse getOptional4Bar(BillListReportRequest requestSett, User currentUser) {
        ResourceBundle rb;
        List<BarChartReportEntity> results;
        Long minDiff;
        int monthDiff;
        ArrayList<BarChartSeriesEntity> seriesList;
        Map<Object, List<BarChartReportEntity>> groupedByName;
        ArrayList<String> categories;
        rb = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(requestSett.getDateType());
        minDiff = dateTimeUtility.minDfiff(requestSett.getDateStart(), requestSett.getDateEnd()) + 1;
        monthDiff = dateTimeUtility.getMonthDiff(requestSett);
        results = this.billSiteBreakdownBarReportRepository.getBreakdownBar(requestSett);
        seriesList = new ArrayList<>();
        // Types become series in first-appearance order; a different row order from the repository
        // would reorder the series but not the slots, which come from the row fields.
        groupedByName = results.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        categories = barChartUtility.prepareLabelList(requestSett, rb, groupedByName);
        // Month placement for date types 5, 6 and 7; minDiff and monthDiff only matter in the else
        // branch.
        if (requestSett.getDateType() == 7 || requestSett.getDateType() == 6 || requestSett.getDateType() == 5) {
            for (int i = 0; i < groupedByName.keySet().size(); i++) {
                BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                seriesItem.setStack("1");
                // A fresh list per type; sharing one list across types would mix their values into
                // the same slots.
                ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                        if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional4() != null) {
                            // optional4 is formatted with the digit count from
                            // getDigitsAfterFloatPoint before Double.valueOf, so the stored number
                            // reflects that formatting.
                            data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional4().toString(), requestSett.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesItem.setData(data);
                    seriesList.add(seriesItem);
                }
            }
            // Adds "Other" only if that key exists; without it seriesList holds just the named
            // types.
            if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                    if (groupedByName.get("Other").get(j).getOptional4() != null) {
                        dataOther.set(groupedByName.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getOptional4().toString(), requestSett.getDigitsAfterFloatPoint())));
                    }
                }
                otherItem.setStack("1");
                otherItem.setName(rb.getString("Other"));
                otherItem.setData(dataOther);
                seriesList.add(otherItem);
            }
        } else {
            // The span test decides between yearOrder and monthOrder placement for optional4
            // values.
            if (minDiff > 527041 && monthDiff != 12) {
                if (minDiff >= 527040) {
                    for (int i = 0; i < groupedByName.keySet().size(); i++) {
                        BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                        seriesItem.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                        if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                                if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional4() != null) {
                                    // optional4 rows indexed by yearOrder; rows sharing a
                                    // yearOrder overwrite one another, the last one staying.
                                    data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional4().toString(), requestSett.getDigitsAfterFloatPoint())));
                                }
                            }
                            seriesItem.setData(data);
                            seriesList.add(seriesItem);
                        }
                    }
                    if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                        ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                        for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                            if (groupedByName.get("Other").get(j).getOptional4() != null) {
                                dataOther.set(groupedByName.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getOptional4().toString(), requestSett.getDigitsAfterFloatPoint())));
                            }
                        }
                        otherItem.setStack("1");
                        otherItem.setName(rb.getString("Other"));
                        otherItem.setData(dataOther);
                        seriesList.add(otherItem);
                    }
                }
            } else {
                // monthOrder placement when minDiff is at most 527041 or monthDiff is 12.
                for (int i = 0; i < groupedByName.keySet().size(); i++) {
                    BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                    seriesItem.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                    if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                            if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional4() != null) {
                                // Formatting then Double.valueOf turns the optional4 value into
                                // the number stored in the monthOrder slot.
                                data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional4().toString(), requestSett.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesItem.setData(data);
                        seriesList.add(seriesItem);
                    }
                }
                if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                    ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                    for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                        if (groupedByName.get("Other").get(j).getOptional4() != null) {
                            // "Other" optional4 values follow monthOrder like the named types.
                            dataOther.set(groupedByName.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getOptional4().toString(), requestSett.getDigitsAfterFloatPoint())));
                        }
                    }
                    otherItem.setStack("1");
                    otherItem.setName(rb.getString("Other"));
                    otherItem.setData(dataOther);
                    seriesList.add(otherItem);
                }
            }
        }
        // Custom column title as in the other optional methods; the sort text must equal a
        // placeholder name once hyphens and outer whitespace are gone.
        return BarReportResponse.builder()
                .categories(categories)
                .reportTitle(requestSett.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(requestSett.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(requestSett.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(requestSett.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(seriesList)
                .build();
    }

    /**
     * optional5 take on the per-type stacked chart; slots, "Other" handling and the custom column
     * title match the other optional methods.
     */
    public BarReportResponse getOptional5Bar(BillListReportRequest requestSett, User currentUser) {
        ResourceBundle rb;
        List<BarChartReportEntity> results;
        Long minDiff;
        int monthDiff;
        ArrayList<BarChartSeriesEntity> seriesList;
        Map<Object, List<BarChartReportEntity>> groupedByName;
        ArrayList<String> categories;
        rb = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(requestSett.getDateType());
        minDiff = dateTimeUtility.minDfiff(requestSett.getDateStart(), requestSett.getDateEnd()) + 1;
        monthDiff = dateTimeUtility.getMonthDiff(requestSett);
        // categories needs the grouping, and the grouping needs these rows, so this order of steps
        // must hold.
        results = this.billSiteBreakdownBarReportRepository.getBreakdownBar(requestSett);
        seriesList = new ArrayList<>();
        groupedByName = results.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        categories = barChartUtility.prepareLabelList(requestSett, rb, groupedByName);
        // The same three date types take the month path in every method; adding another
        // month-placed type means extending this test in each of them.
        if (requestSett.getDateType() == 7 || requestSett.getDateType() == 6 || requestSett.getDateType() == 5) {
            for (int i = 0; i < groupedByName.keySet().size(); i++) {
                BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                seriesItem.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                // A type whose text is exactly "Other" is always handled as the catch-all group,
                // never as a normal named series.
                if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                        if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // optional5 at month minus one; a month of 0 gives index -1 and makes
                            // ArrayList.set throw IndexOutOfBoundsException.
                            data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional5().toString(), requestSett.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesItem.setData(data);
                    seriesList.add(seriesItem);
                }
            }
            // Keys are compared with equals, so only an exact "Other" string key matches.
            if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                    if (groupedByName.get("Other").get(j).getOptional5() != null) {
                        dataOther.set(groupedByName.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getOptional5().toString(), requestSett.getDigitsAfterFloatPoint())));
                    }
                }
                otherItem.setStack("1");
                otherItem.setName(rb.getString("Other"));
                otherItem.setData(dataOther);
                seriesList.add(otherItem);
            }
        } else {
            // yearOrder path for optional5 when the span checks pass.
            if (minDiff > 527041 && monthDiff != 12) {
                if (minDiff >= 527040) {
                    for (int i = 0; i < groupedByName.keySet().size(); i++) {
                        BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                        seriesItem.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                        if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                                if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional5() != null) {
                                    // optional5 at yearOrder; a negative yearOrder makes set throw
                                    // IndexOutOfBoundsException.
                                    data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional5().toString(), requestSett.getDigitsAfterFloatPoint())));
                                }
                            }
                            seriesItem.setData(data);
                            seriesList.add(seriesItem);
                        }
                    }
                    if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                        ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                        for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                            if (groupedByName.get("Other").get(j).getOptional5() != null) {
                                dataOther.set(groupedByName.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getOptional5().toString(), requestSett.getDigitsAfterFloatPoint())));
                            }
                        }
                        otherItem.setStack("1");
                        otherItem.setName(rb.getString("Other"));
                        otherItem.setData(dataOther);
                        seriesList.add(otherItem);
                    }
                }
            } else {
                // monthOrder path, taken whenever the span test fails.
                for (int i = 0; i < groupedByName.keySet().size(); i++) {
                    BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                    seriesItem.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                    if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                            if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional5() != null) {
                                // optional5 values placed by monthOrder after formatting with the
                                // requested digit count.
                                data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getOptional5().toString(), requestSett.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesItem.setData(data);
                        seriesList.add(seriesItem);
                    }
                }
                if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                    ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                    for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                        if (groupedByName.get("Other").get(j).getOptional5() != null) {
                            // "Other" optional5 values use monthOrder as well.
                            dataOther.set(groupedByName.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getOptional5().toString(), requestSett.getDigitsAfterFloatPoint())));
                        }
                    }
                    otherItem.setStack("1");
                    otherItem.setName(rb.getString("Other"));
                    otherItem.setData(dataOther);
                    seriesList.add(otherItem);
                }
            }
        }
        // When no custom column's placeholder equals the cleaned sort text, both title and axis
        // label fall back to "Unknown".
        return BarReportResponse.builder()
                .categories(categories)
                .reportTitle(requestSett.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(requestSett.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(requestSett.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(requestSett.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(seriesList)
                .build();
    }

    /**
     * Plots bill cost per type with the same slot rules; title and axis use the bundle text under
     * bill_reports_common_header_cost instead of a custom column.
     */
    public BarReportResponse getBillCostBar(BillListReportRequest requestSett, User currentUser) {
        ResourceBundle rb;
        List<BarChartReportEntity> results;
        Long minDiff;
        int monthDiff;
        ArrayList<BarChartSeriesEntity> seriesList;
        Map<Object, List<BarChartReportEntity>> groupedByName;
        ArrayList<String> categories;
        rb = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(requestSett.getDateType());
        // monthDiff is read before minDiff here; both only feed the branch test below.
        monthDiff = dateTimeUtility.getMonthDiff(requestSett);
        minDiff = dateTimeUtility.minDfiff(requestSett.getDateStart(), requestSett.getDateEnd()) + 1;
        results = this.billSiteBreakdownBarReportRepository.getBreakdownBar(requestSett);
        seriesList = new ArrayList<>();
        groupedByName = results.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        categories = barChartUtility.prepareLabelList(requestSett, rb, groupedByName);
        if (requestSett.getDateType() == 7 || requestSett.getDateType() == 6 || requestSett.getDateType() == 5) {

            for (int i = 0; i < groupedByName.keySet().size(); i++) {
                BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                seriesItem.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                        // Rows with no bill cost keep their slot untouched.
                        if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // Bill cost for month 2 lands in slot 1 after being formatted with the
                            // requested digits and converted to Double.
                            data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getBillCost().toString(), requestSett.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesItem.setData(data);
                    seriesList.add(seriesItem);
                }
            }
            if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                    if (groupedByName.get("Other").get(j).getBillCost() != null) {
                        dataOther.set(groupedByName.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getBillCost().toString(), requestSett.getDigitsAfterFloatPoint())));
                    }
                }
                otherItem.setStack("1");
                otherItem.setName(rb.getString("Other"));
                otherItem.setData(dataOther);
                seriesList.add(otherItem);
            }
        } else {
            // yearOrder placement for bill cost needs minDiff above 527041 and monthDiff not equal
            // to 12.
            if (minDiff > 527041 && monthDiff != 12) {
                if (minDiff >= 527040) {
                    for (int i = 0; i < groupedByName.keySet().size(); i++) {
                        BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                        seriesItem.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                        if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                                if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getBillCost() != null) {
                                    // Bill cost rows written at their yearOrder index.
                                    data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getBillCost().toString(), requestSett.getDigitsAfterFloatPoint())));
                                }
                            }
                            seriesItem.setData(data);
                            seriesList.add(seriesItem);
                        }
                    }
                    if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                        ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                        for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                            if (groupedByName.get("Other").get(j).getBillCost() != null) {
                                // "Other" bill cost shares the yearOrder scheme of the named
                                // types.
                                dataOther.set(groupedByName.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getBillCost().toString(), requestSett.getDigitsAfterFloatPoint())));
                            }
                        }
                        otherItem.setStack("1");
                        otherItem.setName(rb.getString("Other"));
                        otherItem.setData(dataOther);
                        seriesList.add(otherItem);
                    }
                }
            } else {
                for (int i = 0; i < groupedByName.keySet().size(); i++) {
                    BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                    seriesItem.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                    if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                            if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getBillCost() != null) {
                                // Bill cost rows written at their monthOrder index in the fallback
                                // branch.
                                data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getBillCost().toString(), requestSett.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesItem.setData(data);
                        seriesList.add(seriesItem);
                    }
                }
                if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                    ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                    for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                        if (groupedByName.get("Other").get(j).getBillCost() != null) {
                            // "Other" bill cost placed by monthOrder in its own list.
                            dataOther.set(groupedByName.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getBillCost().toString(), requestSett.getDigitsAfterFloatPoint())));
                        }
                    }
                    otherItem.setStack("1");
                    otherItem.setName(rb.getString("Other"));
                    otherItem.setData(dataOther);
                    seriesList.add(otherItem);
                }
            }
        }
        // Title and axis both come from one bundle key; a bundle missing it makes getString throw
        // MissingResourceException.
        return BarReportResponse.builder()
                .categories(categories)
                .reportTitle(rb.getString("bill_reports_common_header_cost"))
                .yAxisTitle(rb.getString("bill_reports_common_header_cost"))
                .series(seriesList)
                .build();
    }

    /**
     * Stacked bill count per type with the same slot and "Other" handling as the cost chart,
     * titled from bill_reports_common_header_billCount.
     */
    public BarReportResponse getBillCountBar(BillListReportRequest requestSett, User currentUser) {
        ResourceBundle rb;
        List<BarChartReportEntity> results;
        Long minDiff;
        int monthDiff;
        ArrayList<BarChartSeriesEntity> seriesList;
        Map<Object, List<BarChartReportEntity>> groupedByName;
        ArrayList<String> categories;
        rb = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(requestSett.getDateType());
        monthDiff = dateTimeUtility.getMonthDiff(requestSett);
        minDiff = dateTimeUtility.minDfiff(requestSett.getDateStart(), requestSett.getDateEnd()) + 1;
        results = this.billSiteBreakdownBarReportRepository.getBreakdownBar(requestSett);
        seriesList = new ArrayList<>();
        groupedByName = results.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        categories = barChartUtility.prepareLabelList(requestSett, rb, groupedByName);
        if (requestSett.getDateType() == 7 || requestSett.getDateType() == 6 || requestSett.getDateType() == 5) {
            for (int i = 0; i < groupedByName.keySet().size(); i++) {
                BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                seriesItem.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                        if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // getBillCount goes to the formatter directly, with no toString call,
                            // unlike the other metrics; it is still formatted with the request's
                            // digit count and stored as a Double at month minus one.
                            data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getBillCount(), requestSett.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesItem.setData(data);
                    seriesList.add(seriesItem);
                }
            }
            if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                    if (groupedByName.get("Other").get(j).getBillCount() != null) {
                        // "Other" bill counts use month minus one in their own list.
                        dataOther.set(groupedByName.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getBillCount(), requestSett.getDigitsAfterFloatPoint())));
                    }
                }
                otherItem.setStack("1");
                otherItem.setName(rb.getString("Other"));
                otherItem.setData(dataOther);
                seriesList.add(otherItem);
            }
        } else {
            // Span test for bill counts: above 527041 and monthDiff not 12 means yearOrder
            // placement.
            if (minDiff > 527041 && monthDiff != 12) {
                if (minDiff >= 527040) {
                    for (int i = 0; i < groupedByName.keySet().size(); i++) {
                        BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                        seriesItem.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                        if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                                if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getBillCount() != null) {
                                    // Bill counts written at yearOrder; a later row with the same
                                    // yearOrder replaces an earlier one.
                                    data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getBillCount(), requestSett.getDigitsAfterFloatPoint())));
                                }
                            }
                            seriesItem.setData(data);
                            seriesList.add(seriesItem);
                        }
                    }
                    if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                        ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                        for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                            if (groupedByName.get("Other").get(j).getBillCount() != null) {
                                // "Other" bill counts placed by yearOrder alongside the named
                                // types.
                                dataOther.set(groupedByName.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getBillCount(), requestSett.getDigitsAfterFloatPoint())));
                            }
                        }
                        otherItem.setStack("1");
                        otherItem.setName(rb.getString("Other"));
                        otherItem.setData(dataOther);
                        seriesList.add(otherItem);
                    }
                }
            } else {
                for (int i = 0; i < groupedByName.keySet().size(); i++) {
                    BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                    seriesItem.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                    if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                            if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getBillCount() != null) {
                                // Bill counts placed by monthOrder in the fallback branch.
                                data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getBillCount(), requestSett.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesItem.setData(data);
                        seriesList.add(seriesItem);
                    }
                }
                if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                    ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                    for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                        if (groupedByName.get("Other").get(j).getBillCount() != null) {
                            // "Other" bill counts placed by monthOrder.
                            dataOther.set(groupedByName.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getBillCount(), requestSett.getDigitsAfterFloatPoint())));
                        }
                    }
                    otherItem.setStack("1");
                    otherItem.setName(rb.getString("Other"));
                    otherItem.setData(dataOther);
                    seriesList.add(otherItem);
                }
            }
        }
        // Both title fields read bill_reports_common_header_billCount from the user's bundle.
        return BarReportResponse.builder()
                .categories(categories)
                .reportTitle(rb.getString("bill_reports_common_header_billCount"))
                .yAxisTitle(rb.getString("bill_reports_common_header_billCount"))
                .series(seriesList)
                .build();
    }

    /**
     * Stacked item cost per type with the shared slot rules, titled from
     * bill_detail_site_chart_title_item_cost.
     */
    public BarReportResponse getItemBillCostBar(BillListReportRequest requestSett, User currentUser) {
        ResourceBundle rb;
        List<BarChartReportEntity> results;
        Long minDiff;
        int monthDiff;
        ArrayList<BarChartSeriesEntity> seriesList;
        Map<Object, List<BarChartReportEntity>> groupedByName;
        ArrayList<String> categories;
        rb = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(requestSett.getDateType());
        monthDiff = dateTimeUtility.getMonthDiff(requestSett);
        minDiff = dateTimeUtility.minDfiff(requestSett.getDateStart(), requestSett.getDateEnd()) + 1;
        results = this.billSiteBreakdownBarReportRepository.getBreakdownBar(requestSett);
        seriesList = new ArrayList<>();
        groupedByName = results.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        categories = barChartUtility.prepareLabelList(requestSett, rb, groupedByName);
        if (requestSett.getDateType() == 7 || requestSett.getDateType() == 6 || requestSett.getDateType() == 5) {
            for (int i = 0; i < groupedByName.keySet().size(); i++) {
                BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                seriesItem.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                        if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // Item cost goes through toString and the formatter, then lands at
                            // month minus one; rows without an item cost are skipped just above.
                            data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getItemCost().toString(), requestSett.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesItem.setData(data);
                    seriesList.add(seriesItem);
                }
            }
            // An "Other" item cost series is added only when that type came back from the
            // repository.
            if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                    if (groupedByName.get("Other").get(j).getItemCost() != null) {
                        dataOther.set(groupedByName.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getItemCost().toString(), requestSett.getDigitsAfterFloatPoint())));
                    }
                }
                otherItem.setStack("1");
                otherItem.setName(rb.getString("Other"));
                otherItem.setData(dataOther);
                seriesList.add(otherItem);
            }
        } else {
            // yearOrder placement for item cost under the same span test as the other charts.
            if (minDiff > 527041 && monthDiff != 12) {
                if (minDiff >= 527040) {
                    for (int i = 0; i < groupedByName.keySet().size(); i++) {
                        BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                        seriesItem.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                        if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                                if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                    // Item cost written at its yearOrder index.
                                    data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getItemCost().toString(), requestSett.getDigitsAfterFloatPoint())));
                                }
                            }
                            seriesItem.setData(data);
                            seriesList.add(seriesItem);
                        }
                    }
                    if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                        ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                        for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                            if (groupedByName.get("Other").get(j).getItemCost() != null) {
                                dataOther.set(groupedByName.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getItemCost().toString(), requestSett.getDigitsAfterFloatPoint())));
                            }
                        }
                        otherItem.setStack("1");
                        otherItem.setName(rb.getString("Other"));
                        otherItem.setData(dataOther);
                        seriesList.add(otherItem);
                    }
                }
            } else {
                for (int i = 0; i < groupedByName.keySet().size(); i++) {
                    BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                    seriesItem.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                    if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                            if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                // Item cost written at its monthOrder index when the span test
                                // fails.
                                data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getItemCost().toString(), requestSett.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesItem.setData(data);
                        seriesList.add(seriesItem);
                    }
                }
                if (groupedByName.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                    ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                    for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                        if (groupedByName.get("Other").get(j).getItemCost() != null) {
                            // "Other" item cost follows monthOrder too.
                            dataOther.set(groupedByName.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(groupedByName.get("Other").get(j).getItemCost().toString(), requestSett.getDigitsAfterFloatPoint())));
                        }
                    }
                    otherItem.setStack("1");
                    otherItem.setName(rb.getString("Other"));
                    otherItem.setData(dataOther);
                    seriesList.add(otherItem);
                }
            }
        }
        // Title and axis come from the item cost bundle key rather than from the sort field.
        return BarReportResponse.builder()
                .categories(categories)
                .reportTitle(rb.getString("bill_detail_site_chart_title_item_cost"))
                .yAxisTitle(rb.getString("bill_detail_site_chart_title_item_cost"))
                .series(seriesList)
                .build();
    }

    /**
     * Plots a column chosen by the sort field. Each row's dynamic value map is read under that
     * column's alias, and the title is the name paired with the alias in the bill item type
     * filter.
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest requestSett, User currentUser) {
        ResourceBundle rb;
        List<BarChartReportEntity> results;
        Long minDiff;
        int monthDiff;
        ArrayList<BarChartSeriesEntity> seriesList;
        Map<Object, List<BarChartReportEntity>> groupedByName;
        ArrayList<String> categories;
        rb = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(requestSett.getDateType());
        monthDiff = dateTimeUtility.getMonthDiff(requestSett);
        minDiff = dateTimeUtility.minDfiff(requestSett.getDateStart(), requestSett.getDateEnd()) + 1;
        results = this.billSiteBreakdownBarReportRepository.getBreakdownBar(requestSett);
        seriesList = new ArrayList<>();
        // Alias of the plotted column: the sort text stripped, then every "-" removed, so "-colA"
        // gives "colA"; it is used both for the value lookups and for the title.
        String key = requestSett.getSort().strip().replace("-", "");
        groupedByName = results.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        categories = barChartUtility.prepareLabelList(requestSett, rb, groupedByName);
        if (requestSett.getDateType() == 7 || requestSett.getDateType() == 6 || requestSett.getDateType() == 5) {
            for (int i = 0; i < groupedByName.keySet().size(); i++) {
                BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                seriesItem.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                        // Rows without a dynamic value map are skipped; rows with one store the
                        // entry under key.
                        if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // Stored as is, with no formatting or Double conversion, so the data
                            // list holds whatever the map holds for key.
                            data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getMonth() - 1, groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getDynamicValues().get(key));
                        }
                    }
                    seriesItem.setData(data);
                    seriesList.add(seriesItem);
                }
            }
            // The lambda parameter is named key1 because Java forbids a lambda parameter from
            // reusing the name of the enclosing local key.
            if (groupedByName.keySet().stream().anyMatch(key1 -> key1.equals("Other"))) {
                BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                    if (groupedByName.get("Other").get(j).getDynamicValues() != null) {
                        // "Other" values come from the same alias entry, placed at month minus
                        // one.
                        dataOther.set(groupedByName.get("Other").get(j).getMonth() - 1, groupedByName.get("Other").get(j).getDynamicValues().get(key));
                    }
                }
                otherItem.setStack("1");
                otherItem.setName(rb.getString("Other"));
                otherItem.setData(dataOther);
                seriesList.add(otherItem);
            }
        } else {
            // Span test picks yearOrder placement for the dynamic column as in the other charts.
            if (minDiff > 527041 && monthDiff != 12) {
                if (minDiff >= 527040) {
                    for (int i = 0; i < groupedByName.keySet().size(); i++) {
                        BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                        seriesItem.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                        if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                                if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                    // Dynamic values written unformatted at the row's yearOrder.
                                    data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getYearOrder(), groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getDynamicValues().get(key));
                                }
                            }
                            seriesItem.setData(data);
                            seriesList.add(seriesItem);
                        }
                    }
                    if (groupedByName.keySet().stream().anyMatch(key1 -> key1.equals("Other"))) {
                        BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                        ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                        for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                            if (groupedByName.get("Other").get(j).getDynamicValues() != null) {
                                // "Other" dynamic values at yearOrder in their own list.
                                dataOther.set(groupedByName.get("Other").get(j).getYearOrder(), groupedByName.get("Other").get(j).getDynamicValues().get(key));
                            }
                        }
                        otherItem.setStack("1");
                        otherItem.setName(rb.getString("Other"));
                        otherItem.setData(dataOther);
                        seriesList.add(otherItem);
                    }
                }
            } else {
                for (int i = 0; i < groupedByName.keySet().size(); i++) {
                    BarChartSeriesEntity seriesItem = new BarChartSeriesEntity();
                    seriesItem.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());
                    if (!Objects.equals(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        seriesItem.setName(groupedByName.get(groupedByName.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < groupedByName.get(groupedByName.keySet().toArray()[i]).size(); j++) {
                            if (groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                // Dynamic values written unformatted at monthOrder in the fallback
                                // branch.
                                data.set(groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getMonthOrder(), groupedByName.get(groupedByName.keySet().toArray()[i]).get(j).getDynamicValues().get(key));
                            }
                        }
                        seriesItem.setData(data);
                        seriesList.add(seriesItem);
                    }
                }
                if (groupedByName.keySet().stream().anyMatch(key1 -> key1.equals("Other"))) {
                    BarChartSeriesEntity otherItem = new BarChartSeriesEntity();
                    ArrayList<Object> dataOther = barChartUtility.fillWithZeros(categories.size());
                    for (int j = 0; j < groupedByName.get("Other").size(); j++) {
                        if (groupedByName.get("Other").get(j).getDynamicValues() != null) {
                            // "Other" dynamic values placed by monthOrder.
                            dataOther.set(groupedByName.get("Other").get(j).getMonthOrder(), groupedByName.get("Other").get(j).getDynamicValues().get(key));
                        }
                    }
                    otherItem.setStack("1");
                    otherItem.setName(rb.getString("Other"));
                    otherItem.setData(dataOther);
                    seriesList.add(otherItem);
                }
            }
        }
        // Aliases and names are matched by position: the title is the name at the alias's index.
        // An alias missing from the list gives -1, and get(-1) on a standard List throws
        // IndexOutOfBoundsException after all series have been built.
        int idx = requestSett.getBillItemTypeFilter().getAliases().indexOf(key);
        String title = requestSett.getBillItemTypeFilter().getNames().get(idx);
        return BarReportResponse.builder()
                .categories(categories)
                .reportTitle(title)
                .yAxisTitle(title)
                .series(seriesList)
                .build();
    }

    /**
     * Builds [label, count] pairs for each type from getLineCount and wraps them in a single
     * CostReportResponse; unlike the bar methods it has no categories or slots.
     */
    public List<CostReportResponse> getLineCountBar(BillListReportRequest requestSett, User currentUser) {
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));
        // Rows from getLineCount, each read here for its type and count.
        List<BarChartReportEntity> results = this.billSiteBreakdownBarReportRepository.getLineCount(requestSett);
        List<Object> chartList = new ArrayList<>();
        for (BarChartReportEntity result : results) {
            List<Object> chartEntityValues = new ArrayList<>();
            // Rows with a null or empty type and the "Other" row are left out of this pass;
            // "Other" is appended afterwards so it ends the list.
            if (StringUtils.hasLength(result.getType()) && !result.getType().equals("Other")) {
                // Each pair is the type text followed by its count, kept in repository order.
                chartEntityValues.add(StringUtils.hasLength(result.getType()) ? result.getType() : "-");
                chartEntityValues.add(result.getCount());
                chartList.add(chartEntityValues);
            }
        }
        // "Other".equals is written literal-first, so rows with a null type don't throw here.
        if (results.stream().anyMatch(key -> "Other".equals(key.getType()))) {
            List<Object> chartEntityValues = new ArrayList<>();
            chartEntityValues.add(rb.getString("Other"));
            // Only the first "Other" row's count is used, labeled with the translated "Other"
            // name; the count-0 entity is the orElse fallback.
            chartEntityValues.add(results.stream().filter(e -> "Other".equals(e.getType())).findFirst().orElse(BarChartReportEntity.builder().count(0).build()).getCount());
            chartList.add(chartEntityValues);
        }
        // Returns a one-element list whose chartData holds all the pairs.
        List<CostReportResponse> pieChart = new ArrayList<>();
        pieChart.add(CostReportResponse.builder().chartData(chartList).build());
        return pieChart;
    }

    /**
     * Constructor injection: as the only constructor, Spring passes the three collaborators when
     * it creates the bean.
     */
    public BillSiteBreakdownBarReportService(final BarChartUtility barChartUtility, final DateTimeUtility dateTimeUtility, final BillSiteBreakdownBarReportRepository billSiteBreakdownBarReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.billSiteBreakdownBarReportRepository = billSiteBreakdownBarReportRepository;
    }
}
