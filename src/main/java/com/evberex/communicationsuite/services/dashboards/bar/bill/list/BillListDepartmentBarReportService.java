/*
 * Builds bar chart responses for a bill list report split by department. Each public method runs
 * the same getDepartmentBar query, groups the rows by department id in the order each id first
 * appears, and asks BarChartUtility for the category labels. It then turns each group into a
 * series with one slot per category. The methods differ only in which row value they plot and
 * where the chart title comes from. Rows with department id -1 are pooled into a localized "Other"
 * series after every named department. The request's date type, the span value and the month count
 * decide which slot each row fills.
 */
package com.evberex.communicationsuite.services.dashboards.bar.bill.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.list.BillListDepartmentBarReportRepository;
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
 * Spring service bean. Each public method is a self-contained pipeline from request to response
 * and reads only its arguments and the three collaborators set in the constructor, so the methods
 * can be called in any order and share no results.
 */
@Service
public class BillListDepartmentBarReportService {

    /**
     * Produces the category labels and a starting slot list for every series. Each method calls
     * prepareLabelList once, then fillWithZeros once per department and once more for the Other
     * series.
     */
    private BarChartUtility barChartUtility;
    /**
     * Supplies the two numbers that choose the slot layout: minDfiff over dateStart and dateEnd,
     * and getMonthDiff over the whole request.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Source of the chart rows. Every method issues the same getDepartmentBar query and differs
     * only in which value it reads from each row.
     */
    private BillListDepartmentBarReportRepository billListDepartmentBarReportRepository;

    /**
     * Charts each row's optional1 value per department. The series hold doubles produced by
     * Formatter, the categories come from prepareLabelList, and both titles are the custom column
     * name whose placeholder matches the request's sort key. The request must carry dateStart,
     * dateEnd, dateType, sort and custom column definitions, and the user must carry a locale,
     * because each of these is dereferenced with no null check.
     */
    public BarReportResponse getOptional1Bar(BillListReportRequest reportRequestCriteria, User user) {
        // Loads the "messages" bundle for the user's locale. Only the "Other" series name is read
        // from it here, and when a -1 group exists but the bundle lacks that key, getString throws
        // MissingResourceException.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequestCriteria.getDateType());

        // The span value is minDfiff's result plus one. Worked example: a result of 527041 gives
        // 527042, which passes the strict > 527041 test below and, with a month count other than
        // 12, sends rows to their year order slot. A result of 527040 gives 527041, which fails
        // that test, so rows go to their month order slot.
        Long timeDiffInMins = (dateTimeUtility.minDfiff(reportRequestCriteria.getDateStart(), reportRequestCriteria.getDateEnd())) + 1;
        // Month count for the request. A count of exactly 12 forces the month order layout below,
        // however large the span value is.
        int diff = dateTimeUtility.getMonthDiff(reportRequestCriteria);

        // Fetches all rows for the request in one call. Each row carries a department id and name,
        // the period fields (month, month order, year order) and the values the various methods
        // plot.
        List<BarChartReportEntity> barChartReportEntityList = this.billListDepartmentBarReportRepository.getDepartmentBar(reportRequestCriteria);
        // Collects the series in output order: named departments first, then the Other series if
        // there is one.
        ArrayList<BarChartSeriesEntity> seriesEntityList = new ArrayList<>();

        // Groups rows by department id into a LinkedHashMap, so departments keep the order in
        // which their first row arrives, and that order becomes the series order. Rows of one
        // department need not be adjacent in the query result. Every group holds at least one row,
        // which makes the get(0) calls below safe. An empty query result gives an empty map and a
        // response with no series.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barChartReportEntityList.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));
        // The labels become the chart categories, and their count sizes every slot list. This
        // keeps each series aligned slot for slot with the categories. The grouped map, the
        // request and the bundle are all handed to the utility.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(reportRequestCriteria, messages, entityListGrouped);

        // Date types 5, 6 and 7 place each row by calendar month, shifted down by one. Any other
        // date type falls through to the span value and month count tests. For example, date type
        // 6 takes this branch, while date type 4 goes to the tests in the else part.
        if (reportRequestCriteria.getDateType() == 7 || reportRequestCriteria.getDateType() == 6 ||
                reportRequestCriteria.getDateType() == 5) {

            // Walks the department keys by position. toArray()[i] yields the i-th key in the map's
            // insertion order, so i runs over the departments in first-seen order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                // Every series, named or Other, gets stack id "1", so a chart that stacks by this
                // id piles all departments into one bar per category.
                seriesEntity.setStack("1");
                // A fresh slot list for each department, requested with the category count. Any
                // slot that no row writes keeps the value fillWithZeros put there.
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // The -1 group is skipped here and built after the loop, so the Other series
                // always comes after every named department. For that key, the series object and
                // slot list created above are simply dropped.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    continue;
                }
                // The series name comes from the group's first row. If rows of one department
                // carried different names, only the first would show.
                seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                // Each row of this department writes at most one slot.
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // A row whose optional1 is null writes nothing, leaving its slot as
                    // fillWithZeros built it.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                        // The slot is getMonth() - 1, so month 1 fills slot 0 and month 3 fills
                        // slot 2. A month below 1 or above the slot count makes ArrayList.set
                        // throw IndexOutOfBoundsException. The value is turned into text, passed
                        // through Formatter with the requested number of digits, and parsed back
                        // by Double.valueOf, which throws NumberFormatException if the text is not
                        // a number. When two rows share a month, the later row overwrites the
                        // earlier one.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).
                                                get(j).getOptional1().toString(),
                                        reportRequestCriteria.getDigitsAfterFloatPoint())));
                    }
                }
                // The series is added to the list only after all its slots are set.
                seriesEntity.setData(data);
                seriesEntityList.add(seriesEntity);
            }

            // entries grouped under department id -1 are shown as "Other"
            if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                // Builds the Other series once from the whole -1 group, using the same month slots
                // and formatting as the named departments.
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // get(-1) looks up the boxed Integer -1, the same key the anyMatch test above
                // compares with equals.
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional1() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).
                                                get(j).getOptional1().toString(),
                                        reportRequestCriteria.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                // The localized name for the pooled series. Its stack id "1" matches the named
                // departments, so it stacks with them.
                seriesEntity.setName(messages.getString("Other"));
                seriesEntity.setData(data);
                seriesEntityList.add(seriesEntity);
            }
        } else {
            // Outside date types 5 to 7, rows go by year order when timeDiffInMins exceeds 527041
            // and the month count is not 12, and by month order otherwise. Worked example: a span
            // value of 600000 with month count 24 takes this branch. A span value of 600000 with
            // month count 12, or 400000 with any count, takes the else branch.
            if (timeDiffInMins > 527041 && diff != 12) {
                if (timeDiffInMins >= 527040) {

                    // The same department loop as in the calendar month branch. Only the slot
                    // index differs.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        seriesEntity.setStack("1");
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            continue;
                        }
                        seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                // getYearOrder() is used directly as the slot index with no
                                // offset, so a year order of 0 fills the first category. It must
                                // stay below the slot count, or set throws
                                // IndexOutOfBoundsException.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()
                                                        [i]).get(j).getOptional1().toString(),
                                                reportRequestCriteria.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setData(data);
                        seriesEntityList.add(seriesEntity);
                    }

                    // The Other series for the year order layout, appended after every named
                    // department just as in the calendar month branch.
                    if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional1() != null) {
                                // Rows of department -1 are also placed by their unshifted year
                                // order.
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).get(j)
                                                        .getOptional1().toString(),
                                                reportRequestCriteria.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setStack("1");
                        seriesEntity.setName(messages.getString("Other"));
                        seriesEntity.setData(data);
                        seriesEntityList.add(seriesEntity);
                    }
                }
            } else {

                // The default layout, also reached whenever the month count is exactly 12: month
                // order indexes the slots directly.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    seriesEntity.setStack("1");
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        continue;
                    }
                    seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                            // getMonthOrder() is already the zero-based slot index here, unlike
                            // getMonth() in the first branch, which is shifted down by one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()
                                                    [i]).get(j).getOptional1().toString(),
                                            reportRequestCriteria.getDigitsAfterFloatPoint())));

                        }
                    }
                    seriesEntity.setData(data);
                    seriesEntityList.add(seriesEntity);
                }

                // The Other series for the month order layout. It is added only when some row has
                // department id -1.
                if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional1() != null) {
                            // Rows of department -1 are placed by month order without an offset,
                            // matching the named series in this branch.
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).get(j)
                                                    .getOptional1().toString(),
                                            reportRequestCriteria.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setStack("1");
                    seriesEntity.setName(messages.getString("Other"));
                    seriesEntity.setData(data);
                    seriesEntityList.add(seriesEntity);
                }
            }
        }

        // Both titles come from one lookup. The sort key, with every "-" removed and outer blanks
        // stripped, is matched against each custom column's placeholder name, and the first
        // match's column name is used. Worked example: sort "-colA" becomes "colA". A definition
        // with placeholder "colA" and column name "Amount" gives the titles "Amount", and no match
        // gives "Unknown".
        BarReportResponse response = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(reportRequestCriteria.getCustomColumnDefinitions().stream()
                        .filter(ccd -> ccd.getColumnPlaceholderName().equals(reportRequestCriteria.getSort().replace("-", "").strip()))
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(reportRequestCriteria.getCustomColumnDefinitions().stream()
                        .filter(ccd -> ccd.getColumnPlaceholderName().equals(reportRequestCriteria.getSort().replace("-", "").strip()))
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(seriesEntityList)
                .build();

        return response;
    }

    /**
     * Charts each row's optional2 value with the same pipeline as getOptional1Bar: group by
     * department, put -1 rows in a trailing Other series, choose slots by month, year order or
     * month order, and take the titles from the custom column matching the sort key. If every row
     * has a null optional2, each department still gets a series, left as fillWithZeros built it.
     */
    public BarReportResponse getOptional2Bar(BillListReportRequest reportRequestCriteria, User user) {
        // Bundle for the user's locale. Only the Other name is read from it in this method.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequestCriteria.getDateType());

        // minDfiff's result plus one. For example, 527041 becomes 527042 and passes the > 527041
        // test below.
        Long timeDiffInMins = (dateTimeUtility.minDfiff(reportRequestCriteria.getDateStart(), reportRequestCriteria.getDateEnd())) + 1;
        // A month count of 12 sends the rows to month order slots in the non-calendar branch.
        int diff = dateTimeUtility.getMonthDiff(reportRequestCriteria);

        // The same query as every other chart in this class.
        List<BarChartReportEntity> barChartReportEntityList = this.billListDepartmentBarReportRepository.getDepartmentBar(reportRequestCriteria);
        ArrayList<BarChartSeriesEntity> seriesEntityList = new ArrayList<>();

        // The LinkedHashMap keeps departments in the order of their first rows, which fixes the
        // order of the series.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barChartReportEntityList.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));
        // The category count from these labels sizes every slot list built below.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(reportRequestCriteria, messages, entityListGrouped);

        // Date types 5, 6 and 7 choose calendar month slots. All other types are settled by the
        // span value and month count.
        if (reportRequestCriteria.getDateType() == 7 || reportRequestCriteria.getDateType() == 6 ||
                reportRequestCriteria.getDateType() == 5) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // Rows of department -1 wait for the Other block that follows the loop.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    continue;
                }
                // The first row of the group names the series.
                seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Only non-null optional2 values are written. A null leaves the slot
                    // untouched.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                        // Month 3 lands in slot 2, and the formatted text must parse as a double.
                        // A later row with the same month replaces an earlier one.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).
                                                get(j).getOptional2().toString(),
                                        reportRequestCriteria.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setData(data);
                seriesEntityList.add(seriesEntity);
            }

            // True only when some row has department id -1. Otherwise no Other series is added.
            if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional2() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).
                                                get(j).getOptional2().toString(),
                                        reportRequestCriteria.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                // A missing "Other" key in the bundle throws MissingResourceException here.
                seriesEntity.setName(messages.getString("Other"));
                seriesEntity.setData(data);
                seriesEntityList.add(seriesEntity);
            }
        } else {
            // Year order slots are used when timeDiffInMins > 527041 and the month count is not
            // 12. A month count of 12 always leads to the month order branch below.
            if (timeDiffInMins > 527041 && diff != 12) {
                if (timeDiffInMins >= 527040) {

                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        seriesEntity.setStack("1");
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            continue;
                        }
                        seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                // Year order is the slot index as given, starting at 0 for the
                                // first category.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()
                                                        [i]).get(j).getOptional2().toString(),
                                                reportRequestCriteria.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setData(data);
                        seriesEntityList.add(seriesEntity);
                    }

                    // The Other series for the year order layout, still appended last.
                    if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional2() != null) {
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).get(j)
                                                        .getOptional2().toString(),
                                                reportRequestCriteria.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setStack("1");
                        seriesEntity.setName(messages.getString("Other"));
                        seriesEntity.setData(data);
                        seriesEntityList.add(seriesEntity);
                    }
                }
            } else {

                // The month order branch, also reached when the month count is exactly 12 or the
                // span value is at most 527041.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    seriesEntity.setStack("1");
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        continue;
                    }
                    seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                            // Month order is the slot index as given. A later row with the same
                            // month order replaces an earlier one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()
                                                    [i]).get(j).getOptional2().toString(),
                                            reportRequestCriteria.getDigitsAfterFloatPoint())));

                        }
                    }
                    seriesEntity.setData(data);
                    seriesEntityList.add(seriesEntity);
                }

                // Pools the -1 rows into the Other series for the month order layout.
                if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional2() != null) {
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).get(j)
                                                    .getOptional2().toString(),
                                            reportRequestCriteria.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setStack("1");
                    seriesEntity.setName(messages.getString("Other"));
                    seriesEntity.setData(data);
                    seriesEntityList.add(seriesEntity);
                }
            }
        }

        // The titles resolve as in getOptional1Bar: the first custom column whose placeholder
        // equals the sort key with its hyphens removed and blanks stripped, or "Unknown" when none
        // matches.
        BarReportResponse response = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(reportRequestCriteria.getCustomColumnDefinitions().stream()
                        .filter(ccd -> ccd.getColumnPlaceholderName().equals(reportRequestCriteria.getSort().replace("-", "").strip()))
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(reportRequestCriteria.getCustomColumnDefinitions().stream()
                        .filter(ccd -> ccd.getColumnPlaceholderName().equals(reportRequestCriteria.getSort().replace("-", "").strip()))
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(seriesEntityList)
                .build();

        return response;
    }

    /**
     * Charts each row's optional3 value through the same branch structure. Every variant in this
     * class repeats that structure, so a change to slot selection, Other handling or title lookup
     * has to be made in each method to keep the charts consistent with one another.
     */
    public BarReportResponse getOptional3Bar(BillListReportRequest reportRequestCriteria, User user) {
        // The single-argument Locale constructor treats user.getLocale() as a language code.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequestCriteria.getDateType());

        // The span value for the layout test. A result of 527040 from minDfiff becomes 527041,
        // which is not > 527041, so such a request uses month order slots.
        Long timeDiffInMins = (dateTimeUtility.minDfiff(reportRequestCriteria.getDateStart(), reportRequestCriteria.getDateEnd())) + 1;
        // Month count. Exactly 12 keeps the month order layout.
        int diff = dateTimeUtility.getMonthDiff(reportRequestCriteria);

        // The same rows as the other charts. The caller picks the plotted value by picking the
        // method.
        List<BarChartReportEntity> barChartReportEntityList = this.billListDepartmentBarReportRepository.getDepartmentBar(reportRequestCriteria);
        ArrayList<BarChartSeriesEntity> seriesEntityList = new ArrayList<>();

        // Groups by getDepartmentId in first-seen order. Series follow that order, except that -1
        // is always moved to the end.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barChartReportEntityList.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));
        // Categories for the chart. Their count sets how many slots each series requests.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(reportRequestCriteria, messages, entityListGrouped);

        // The calendar month layout for date types 5, 6 and 7.
        if (reportRequestCriteria.getDateType() == 7 || reportRequestCriteria.getDateType() == 6 ||
                reportRequestCriteria.getDateType() == 5) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // get(0).getDepartmentId() equals the group's key, so this tests whether the key
                // itself is -1.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    continue;
                }
                seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // A null optional3 leaves the slot as fillWithZeros built it.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                        // getMonth() - 1 gives the zero-based slot. Month 12 fills slot 11, which
                        // needs at least twelve slots.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).
                                                get(j).getOptional3().toString(),
                                        reportRequestCriteria.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setData(data);
                seriesEntityList.add(seriesEntity);
            }

            // The Other series is added after the named loop so that it ends up last in the series
            // list.
            if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional3() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).
                                                get(j).getOptional3().toString(),
                                        reportRequestCriteria.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                seriesEntity.setName(messages.getString("Other"));
                seriesEntity.setData(data);
                seriesEntityList.add(seriesEntity);
            }
        } else {
            // The year order layout needs both a span value above 527041 and a month count other
            // than 12.
            if (timeDiffInMins > 527041 && diff != 12) {
                if (timeDiffInMins >= 527040) {

                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        seriesEntity.setStack("1");
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            continue;
                        }
                        seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                                // The year order is used unshifted as the slot.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()
                                                        [i]).get(j).getOptional3().toString(),
                                                reportRequestCriteria.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setData(data);
                        seriesEntityList.add(seriesEntity);
                    }

                    // The Other series built with year order slots.
                    if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional3() != null) {
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).get(j)
                                                        .getOptional3().toString(),
                                                reportRequestCriteria.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setStack("1");
                        seriesEntity.setName(messages.getString("Other"));
                        seriesEntity.setData(data);
                        seriesEntityList.add(seriesEntity);
                    }
                }
            } else {

                // The month order layout for all remaining requests.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    seriesEntity.setStack("1");
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        continue;
                    }
                    seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                            // The month order is used unshifted as the slot, and duplicates
                            // overwrite.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()
                                                    [i]).get(j).getOptional3().toString(),
                                            reportRequestCriteria.getDigitsAfterFloatPoint())));

                        }
                    }
                    seriesEntity.setData(data);
                    seriesEntityList.add(seriesEntity);
                }

                // The Other series built with month order slots.
                if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional3() != null) {
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).get(j)
                                                    .getOptional3().toString(),
                                            reportRequestCriteria.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setStack("1");
                    seriesEntity.setName(messages.getString("Other"));
                    seriesEntity.setData(data);
                    seriesEntityList.add(seriesEntity);
                }
            }
        }

        // Titles come from the custom column matching the stripped, hyphen-free sort key, or
        // "Unknown" when none matches.
        BarReportResponse response = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(reportRequestCriteria.getCustomColumnDefinitions().stream()
                        .filter(ccd -> ccd.getColumnPlaceholderName().equals(reportRequestCriteria.getSort().replace("-", "").strip()))
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(reportRequestCriteria.getCustomColumnDefinitions().stream()
                        .filter(ccd -> ccd.getColumnPlaceholderName().equals(reportRequestCriteria.getSort().replace("-", "").strip()))
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(seriesEntityList)
                .build();

        return response;
    }

    /**
     * Charts each row's optional4 value. Everything else matches getOptional1Bar: the series order
     * follows first appearance, -1 rows form a trailing Other series, and the titles come from the
     * matching custom column.
     */
    public BarReportResponse getOptional4Bar(BillListReportRequest reportRequestCriteria, User user) {
        // Localized messages for the user. It supplies the "Other" series name.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequestCriteria.getDateType());

        // The span value is minDfiff plus one and is compared with 527041 further down.
        Long timeDiffInMins = (dateTimeUtility.minDfiff(reportRequestCriteria.getDateStart(), reportRequestCriteria.getDateEnd())) + 1;
        // Month count, compared with 12 further down.
        int diff = dateTimeUtility.getMonthDiff(reportRequestCriteria);

        // One repository call per chart request.
        List<BarChartReportEntity> barChartReportEntityList = this.billListDepartmentBarReportRepository.getDepartmentBar(reportRequestCriteria);
        ArrayList<BarChartSeriesEntity> seriesEntityList = new ArrayList<>();

        // Insertion-ordered grouping keeps the department order stable for a given query result.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barChartReportEntityList.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));
        // Labels first, because their count sizes every slot list.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(reportRequestCriteria, messages, entityListGrouped);

        // Date types 5 to 7 map rows to slots by calendar month.
        if (reportRequestCriteria.getDateType() == 7 || reportRequestCriteria.getDateType() == 6 ||
                reportRequestCriteria.getDateType() == 5) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // The -1 department is excluded here and reappears as the Other series.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    continue;
                }
                seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Only rows with an optional4 value fill a slot.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                        // The slot is month minus one. The value is formatted to the requested
                        // digit count and parsed back into a Double.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).
                                                get(j).getOptional4().toString(),
                                        reportRequestCriteria.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setData(data);
                seriesEntityList.add(seriesEntity);
            }

            // Builds the Other series only if the -1 key is present among the groups.
            if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional4() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).
                                                get(j).getOptional4().toString(),
                                        reportRequestCriteria.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                seriesEntity.setName(messages.getString("Other"));
                seriesEntity.setData(data);
                seriesEntityList.add(seriesEntity);
            }
        } else {
            // Chooses year order only for spans above 527041 that do not also have a month count
            // of 12.
            if (timeDiffInMins > 527041 && diff != 12) {
                if (timeDiffInMins >= 527040) {

                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        seriesEntity.setStack("1");
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            continue;
                        }
                        seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                                // Year order is used as the zero-based slot.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()
                                                        [i]).get(j).getOptional4().toString(),
                                                reportRequestCriteria.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setData(data);
                        seriesEntityList.add(seriesEntity);
                    }

                    // The year order variant of the Other series.
                    if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional4() != null) {
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).get(j)
                                                        .getOptional4().toString(),
                                                reportRequestCriteria.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setStack("1");
                        seriesEntity.setName(messages.getString("Other"));
                        seriesEntity.setData(data);
                        seriesEntityList.add(seriesEntity);
                    }
                }
            } else {

                // The month order layout, the fallback for the non-calendar date types.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    seriesEntity.setStack("1");
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        continue;
                    }
                    seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                            // Month order is used as the zero-based slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()
                                                    [i]).get(j).getOptional4().toString(),
                                            reportRequestCriteria.getDigitsAfterFloatPoint())));

                        }
                    }
                    seriesEntity.setData(data);
                    seriesEntityList.add(seriesEntity);
                }

                // The month order variant of the Other series.
                if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional4() != null) {
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).get(j)
                                                    .getOptional4().toString(),
                                            reportRequestCriteria.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setStack("1");
                    seriesEntity.setName(messages.getString("Other"));
                    seriesEntity.setData(data);
                    seriesEntityList.add(seriesEntity);
                }
            }
        }

        // The same title lookup as the other optional charts, keyed by the sort value with its
        // hyphens removed.
        BarReportResponse response = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(reportRequestCriteria.getCustomColumnDefinitions().stream()
                        .filter(ccd -> ccd.getColumnPlaceholderName().equals(reportRequestCriteria.getSort().replace("-", "").strip()))
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(reportRequestCriteria.getCustomColumnDefinitions().stream()
                        .filter(ccd -> ccd.getColumnPlaceholderName().equals(reportRequestCriteria.getSort().replace("-", "").strip()))
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(seriesEntityList)
                .build();

        return response;
    }

    /**
     * Charts each row's optional5 value with the same grouping, slot choice and Other handling as
     * the other optional charts. Its titles also come from the custom column definitions.
     */
    public BarReportResponse getOptional5Bar(BillListReportRequest reportRequestCriteria, User user) {
        // A missing "messages" bundle for this locale and its fallbacks makes getBundle throw
        // MissingResourceException.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequestCriteria.getDateType());

        // One more than minDfiff's result. This keeps a result of exactly 527041 above the strict
        // threshold.
        Long timeDiffInMins = (dateTimeUtility.minDfiff(reportRequestCriteria.getDateStart(), reportRequestCriteria.getDateEnd())) + 1;
        // When the month count is 12, the month order layout is used.
        int diff = dateTimeUtility.getMonthDiff(reportRequestCriteria);

        // Rows for every department in the request.
        List<BarChartReportEntity> barChartReportEntityList = this.billListDepartmentBarReportRepository.getDepartmentBar(reportRequestCriteria);
        ArrayList<BarChartSeriesEntity> seriesEntityList = new ArrayList<>();

        // Rows are grouped in first-seen department order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barChartReportEntityList.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));
        // One label per category. The slot lists are requested with this count.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(reportRequestCriteria, messages, entityListGrouped);

        // For date types 5, 6 and 7, slots come from the calendar month.
        if (reportRequestCriteria.getDateType() == 7 || reportRequestCriteria.getDateType() == 6 ||
                reportRequestCriteria.getDateType() == 5) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // Department -1 is handled after this loop so the Other series stays last.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    continue;
                }
                seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // A null optional5 writes nothing.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                        // The month minus one is the slot. The last row for a given month wins.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).
                                                get(j).getOptional5().toString(),
                                        reportRequestCriteria.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setData(data);
                seriesEntityList.add(seriesEntity);
            }

            // Checks whether any key equals Integer -1 before building the Other series.
            if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).
                                                get(j).getOptional5().toString(),
                                        reportRequestCriteria.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                seriesEntity.setName(messages.getString("Other"));
                seriesEntity.setData(data);
                seriesEntityList.add(seriesEntity);
            }
        } else {
            // Year order is chosen for a span value above 527041 unless the month count is 12.
            if (timeDiffInMins > 527041 && diff != 12) {
                if (timeDiffInMins >= 527040) {

                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        seriesEntity.setStack("1");
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            continue;
                        }
                        seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                                // The year order gives the slot with no offset.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()
                                                        [i]).get(j).getOptional5().toString(),
                                                reportRequestCriteria.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setData(data);
                        seriesEntityList.add(seriesEntity);
                    }

                    // The Other series in the year order layout.
                    if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).get(j)
                                                        .getOptional5().toString(),
                                                reportRequestCriteria.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setStack("1");
                        seriesEntity.setName(messages.getString("Other"));
                        seriesEntity.setData(data);
                        seriesEntityList.add(seriesEntity);
                    }
                }
            } else {

                // The month order layout for everything else.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    seriesEntity.setStack("1");
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        continue;
                    }
                    seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // The month order gives the slot with no offset.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()
                                                    [i]).get(j).getOptional5().toString(),
                                            reportRequestCriteria.getDigitsAfterFloatPoint())));

                        }
                    }
                    seriesEntity.setData(data);
                    seriesEntityList.add(seriesEntity);
                }

                // The Other series in the month order layout.
                if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).get(j)
                                                    .getOptional5().toString(),
                                            reportRequestCriteria.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setStack("1");
                    seriesEntity.setName(messages.getString("Other"));
                    seriesEntity.setData(data);
                    seriesEntityList.add(seriesEntity);
                }
            }
        }

        // Both titles use the first custom column whose placeholder equals the cleaned sort key,
        // or "Unknown" otherwise.
        BarReportResponse response = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(reportRequestCriteria.getCustomColumnDefinitions().stream()
                        .filter(ccd -> ccd.getColumnPlaceholderName().equals(reportRequestCriteria.getSort().replace("-", "").strip()))
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(reportRequestCriteria.getCustomColumnDefinitions().stream()
                        .filter(ccd -> ccd.getColumnPlaceholderName().equals(reportRequestCriteria.getSort().replace("-", "").strip()))
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(seriesEntityList)
                .build();

        return response;
    }

    /**
     * Charts each row's bill cost per department. Its titles come from a fixed bundle key instead
     * of the custom column definitions, so the sort key plays no part in this method. Slot choice
     * and Other handling match the optional charts.
     */
    public BarReportResponse getBillCostBar(BillListReportRequest reportRequestCriteria, User user) {

        // The bundle provides both the Other name and the cost title key.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequestCriteria.getDateType());
        // The month count is computed before the span value here. Both only read the request, so
        // the order does not matter.
        int diff = this.dateTimeUtility.getMonthDiff(reportRequestCriteria);
        // The span value, minDfiff plus one. For example, 527041 becomes 527042 and takes the year
        // order layout unless the month count is 12.
        Long timeDiffInMins = (dateTimeUtility.minDfiff(reportRequestCriteria.getDateStart(), reportRequestCriteria.getDateEnd())) + 1;


        // The same rows as the other charts. Only getBillCost is read from them here.
        List<BarChartReportEntity> barChartReportEntityList = this.billListDepartmentBarReportRepository.getDepartmentBar(reportRequestCriteria);
        ArrayList<BarChartSeriesEntity> seriesEntityList = new ArrayList<>();

        // Groups by department id in first-seen order, which also sets the series order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barChartReportEntityList.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));
        // The number of categories sets the slot count of each series.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(reportRequestCriteria, messages, entityListGrouped);

        // Calendar month slots for date types 5, 6 and 7.
        if (reportRequestCriteria.getDateType() == 7 || reportRequestCriteria.getDateType() == 6 ||
                reportRequestCriteria.getDateType() == 5) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // Department -1 rows go to the Other series.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    continue;
                }
                seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Rows with a null bill cost leave their slot unchanged.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                        // The bill cost's text is formatted to the requested digits and parsed
                        // into a Double for slot month minus one.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).
                                                get(j).getBillCost().toString(),
                                        reportRequestCriteria.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setData(data);
                seriesEntityList.add(seriesEntity);
            }

            // The Other series appears only when rows with department id -1 were returned.
            if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).
                                                get(j).getBillCost().toString(),
                                        reportRequestCriteria.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                seriesEntity.setName(messages.getString("Other"));
                seriesEntity.setData(data);
                seriesEntityList.add(seriesEntity);
            }
        } else {
            // Year order applies when timeDiffInMins > 527041 and the month count differs from 12.
            if (timeDiffInMins > 527041 && diff != 12) {
                if (timeDiffInMins >= 527040) {

                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        seriesEntity.setStack("1");
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            continue;
                        }
                        seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                                // The bill cost goes into the slot given by the year order.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()
                                                        [i]).get(j).getBillCost().toString(),
                                                reportRequestCriteria.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setData(data);
                        seriesEntityList.add(seriesEntity);
                    }

                    // Pools the -1 rows by year order.
                    if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).get(j)
                                                        .getBillCost().toString(),
                                                reportRequestCriteria.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setStack("1");
                        seriesEntity.setName(messages.getString("Other"));
                        seriesEntity.setData(data);
                        seriesEntityList.add(seriesEntity);
                    }
                }
            } else {

                // Month order layout.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    seriesEntity.setStack("1");
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        continue;
                    }
                    seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // The bill cost goes into the slot given by the month order.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()
                                                    [i]).get(j).getBillCost().toString(),
                                            reportRequestCriteria.getDigitsAfterFloatPoint())));

                        }
                    }
                    seriesEntity.setData(data);
                    seriesEntityList.add(seriesEntity);
                }

                // Pools the -1 rows by month order.
                if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).get(j)
                                                    .getBillCost().toString(),
                                            reportRequestCriteria.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setStack("1");
                    seriesEntity.setName(messages.getString("Other"));
                    seriesEntity.setData(data);
                    seriesEntityList.add(seriesEntity);
                }
            }
        }

        // Both titles use bundle key "bill_detail_department_header_cost". If the key is missing,
        // getString throws MissingResourceException even when there are no rows.
        BarReportResponse response = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_detail_department_header_cost"))
                .yAxisTitle(messages.getString("bill_detail_department_header_cost"))
                .series(seriesEntityList)
                .build();

        return response;
    }

    /**
     * Charts each row's bill count per department, with the fixed title key
     * "bill_detail_department_header_billCount". Unlike the cost charts, the count is handed to
     * the formatter without a toString call. Grouping, slot choice and Other handling follow the
     * same pattern as the methods above.
     */
    public BarReportResponse getBillCountBar(BillListReportRequest reportRequestCriteria, User user) {
        // The bundle supplies the Other name and the count title.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequestCriteria.getDateType());

        // Month count, where 12 forces month order slots.
        int diff = this.dateTimeUtility.getMonthDiff(reportRequestCriteria);
        // minDfiff plus one, tested against 527041.
        Long timeDiffInMins = (this.dateTimeUtility.minDfiff(
                reportRequestCriteria.getDateStart(), reportRequestCriteria.getDateEnd())) + 1;


        // Rows for every department, fetched once.
        List<BarChartReportEntity> barChartReportEntityList = this.billListDepartmentBarReportRepository.getDepartmentBar(reportRequestCriteria);
        ArrayList<BarChartSeriesEntity> seriesEntityList = new ArrayList<>();

        // First-seen department order becomes the series order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barChartReportEntityList.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));
        // Labels fix the slot count.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(reportRequestCriteria, messages, entityListGrouped);

        // Calendar month slots for date types 5 to 7.
        if (reportRequestCriteria.getDateType() == 7 || reportRequestCriteria.getDateType() == 6 ||
                reportRequestCriteria.getDateType() == 5) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // The -1 group is built separately and placed last.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    continue;
                }
                seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // A null bill count leaves the slot as fillWithZeros built it.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                        // getBillCount() goes to formatFloatingPoint as returned, with no toString
                        // call, and the result is parsed into a Double for slot month minus one.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).
                                                get(j).getBillCount(),
                                        reportRequestCriteria.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setData(data);
                seriesEntityList.add(seriesEntity);
            }

            // The Other series is built only if -1 is among the keys.
            if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getBillCount() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).
                                                get(j).getBillCount(),
                                        reportRequestCriteria.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                seriesEntity.setName(messages.getString("Other"));
                seriesEntity.setData(data);
                seriesEntityList.add(seriesEntity);
            }
        } else {

            // Year order slots for span values above 527041 whose month count is not 12.
            if (timeDiffInMins > 527041 && diff != 12) {
                if (timeDiffInMins >= 527040) {

                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        seriesEntity.setStack("1");
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            continue;
                        }
                        seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                                // The bill count goes into the year order slot.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()
                                                        [i]).get(j).getBillCount(),
                                                reportRequestCriteria.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setData(data);
                        seriesEntityList.add(seriesEntity);
                    }

                    // The Other series by year order.
                    if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getBillCount() != null) {
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).get(j)
                                                        .getBillCount(),
                                                reportRequestCriteria.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setStack("1");
                        seriesEntity.setName(messages.getString("Other"));
                        seriesEntity.setData(data);
                        seriesEntityList.add(seriesEntity);
                    }
                }
            } else {

                // Month order slots for the remaining cases.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    seriesEntity.setStack("1");
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        continue;
                    }
                    seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                            // The bill count goes into the month order slot, and a later duplicate
                            // replaces an earlier one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()
                                                    [i]).get(j).getBillCount(),
                                            reportRequestCriteria.getDigitsAfterFloatPoint())));

                        }
                    }
                    seriesEntity.setData(data);
                    seriesEntityList.add(seriesEntity);
                }

                // The Other series by month order.
                if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getBillCount() != null) {
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).get(j)
                                                    .getBillCount(),
                                            reportRequestCriteria.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setStack("1");
                    seriesEntity.setName(messages.getString("Other"));
                    seriesEntity.setData(data);
                    seriesEntityList.add(seriesEntity);
                }
            }
        }

        // Both titles use bundle key "bill_detail_department_header_billCount".
        BarReportResponse response = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_detail_department_header_billCount"))
                .yAxisTitle(messages.getString("bill_detail_department_header_billCount"))
                .series(seriesEntityList)
                .build();

        return response;
    }

    /**
     * Charts each row's item cost per department, titled from bundle key
     * "bill_detail_department_chart_title_item_cost". The structure is otherwise identical to
     * getBillCostBar.
     */
    public BarReportResponse getBillItemCostBar(BillListReportRequest reportRequestCriteria, User user) {
        // The bundle for the Other name and the item cost title.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequestCriteria.getDateType());
        // Month count used in the layout test.
        int diff = this.dateTimeUtility.getMonthDiff(reportRequestCriteria);
        // The span value, one more than minDfiff's result.
        Long timeDiffInMins = (this.dateTimeUtility.minDfiff(
                reportRequestCriteria.getDateStart(), reportRequestCriteria.getDateEnd())) + 1;


        // The same query as the other charts. Only getItemCost is plotted.
        List<BarChartReportEntity> barChartReportEntityList = this.billListDepartmentBarReportRepository.getDepartmentBar(reportRequestCriteria);
        ArrayList<BarChartSeriesEntity> seriesEntityList = new ArrayList<>();

        // Groups rows by department in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barChartReportEntityList.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));
        // The categories and the slot count for every series.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(reportRequestCriteria, messages, entityListGrouped);

        // Date types 5, 6 and 7 use calendar months.
        if (reportRequestCriteria.getDateType() == 7 || reportRequestCriteria.getDateType() == 6 ||
                reportRequestCriteria.getDateType() == 5) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // The -1 group is deferred to the Other series.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    continue;
                }
                seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // A null item cost leaves the slot unchanged.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                        // The item cost's text is formatted and parsed back to a Double at slot
                        // month minus one.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).
                                                get(j).getItemCost().toString(),
                                        reportRequestCriteria.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setData(data);
                seriesEntityList.add(seriesEntity);
            }

            // Adds the Other series when -1 rows exist.
            if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getItemCost() != null) {
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).
                                                get(j).getItemCost().toString(),
                                        reportRequestCriteria.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                seriesEntity.setName(messages.getString("Other"));
                seriesEntity.setData(data);
                seriesEntityList.add(seriesEntity);
            }
        } else {

            // The year order layout needs a span value over 527041 and a month count other than
            // 12.
            if (timeDiffInMins > 527041 && diff != 12) {
                if (timeDiffInMins >= 527040) {

                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        seriesEntity.setStack("1");
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            continue;
                        }
                        seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                // The item cost goes into the year order slot.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()
                                                        [i]).get(j).getItemCost().toString(),
                                                reportRequestCriteria.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setData(data);
                        seriesEntityList.add(seriesEntity);
                    }

                    // The Other series by year order.
                    if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getItemCost() != null) {
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).get(j)
                                                        .getItemCost().toString(),
                                                reportRequestCriteria.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setStack("1");
                        seriesEntity.setName(messages.getString("Other"));
                        seriesEntity.setData(data);
                        seriesEntityList.add(seriesEntity);
                    }
                }
            } else {

                // The month order layout.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    seriesEntity.setStack("1");
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        continue;
                    }
                    seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // The item cost goes into the month order slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()
                                                    [i]).get(j).getItemCost().toString(),
                                            reportRequestCriteria.getDigitsAfterFloatPoint())));

                        }
                    }
                    seriesEntity.setData(data);
                    seriesEntityList.add(seriesEntity);
                }

                // The Other series by month order.
                if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getItemCost() != null) {
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(Integer.valueOf(-1)).get(j)
                                                    .getItemCost().toString(),
                                            reportRequestCriteria.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setStack("1");
                    seriesEntity.setName(messages.getString("Other"));
                    seriesEntity.setData(data);
                    seriesEntityList.add(seriesEntity);
                }
            }
        }

        // Both titles use bundle key "bill_detail_department_chart_title_item_cost".
        BarReportResponse response = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_detail_department_chart_title_item_cost"))
                .yAxisTitle(messages.getString("bill_detail_department_chart_title_item_cost"))
                .series(seriesEntityList)
                .build();

        return response;
    }

    /**
     * Charts a dynamic column chosen by the request's sort key. Each row's dynamic value map is
     * read under that key, and the stored values are placed in the slots without formatting. The
     * titles come from the bill item type filter, whose alias list is searched for the same key.
     * The grouping, slot choice and Other series follow the same scheme as the other charts.
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest reportRequestCriteria, User user) {
        // Bundle used only for the Other series name in this method.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequestCriteria.getDateType());
        // Month count, where 12 selects month order slots.
        int diff = this.dateTimeUtility.getMonthDiff(reportRequestCriteria);
        // The span value, minDfiff plus one.
        Long timeDiffInMins = (this.dateTimeUtility.minDfiff(
                reportRequestCriteria.getDateStart(), reportRequestCriteria.getDateEnd())) + 1;


        // The same rows as the other charts. Their dynamic value maps hold the plotted values.
        List<BarChartReportEntity> barChartReportEntityList = this.billListDepartmentBarReportRepository.getDepartmentBar(reportRequestCriteria);
        ArrayList<BarChartSeriesEntity> seriesEntityList = new ArrayList<>();
        // The sort key with outer blanks stripped first, then every "-" removed. For example, "
        // -colB" gives "colB". It is both the key read from each row's dynamic map and the alias
        // looked up for the title.
        String sort = reportRequestCriteria.getSort().strip().replace("-", "");

        // Groups by department id in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barChartReportEntityList.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));
        // Labels and slot count for the series.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(reportRequestCriteria, messages, entityListGrouped);

        // Calendar month slots for date types 5, 6 and 7.
        if (reportRequestCriteria.getDateType() == 7 || reportRequestCriteria.getDateType() == 6 ||
                reportRequestCriteria.getDateType() == 5) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // The -1 group is saved for the Other series.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    continue;
                }
                seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Only rows that have a dynamic value map write a slot. A map without the sort
                    // key makes Map.get return null, which then replaces the slot's starting
                    // value.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                        // The stored object goes into slot month minus one as is, with no
                        // Formatter call and no Double conversion.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                    }
                }
                seriesEntity.setData(data);
                seriesEntityList.add(seriesEntity);
            }

            // The Other series is built from the -1 rows' dynamic values.
            if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDynamicValues() != null) {
                        // The -1 rows use the same sort key and the same month minus one slot.
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1,
                                entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                    }
                }
                seriesEntity.setStack("1");
                seriesEntity.setName(messages.getString("Other"));
                seriesEntity.setData(data);
                seriesEntityList.add(seriesEntity);
            }
        } else {

            // Year order slots for a span value above 527041 with a month count other than 12.
            if (timeDiffInMins > 527041 && diff != 12) {
                if (timeDiffInMins >= 527040) {

                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        seriesEntity.setStack("1");
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            continue;
                        }
                        seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                // The raw dynamic value goes into the year order slot.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                            }
                        }
                        seriesEntity.setData(data);
                        seriesEntityList.add(seriesEntity);
                    }

                    // The Other series by year order.
                    if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getDynamicValues() != null) {
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                        entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                            }
                        }
                        seriesEntity.setStack("1");
                        seriesEntity.setName(messages.getString("Other"));
                        seriesEntity.setData(data);
                        seriesEntityList.add(seriesEntity);
                    }
                }
            } else {

                // The month order layout.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    seriesEntity.setStack("1");
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        continue;
                    }
                    seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // The raw dynamic value goes into the month order slot, and a later
                            // row with the same month order wins.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));

                        }
                    }
                    seriesEntity.setData(data);
                    seriesEntityList.add(seriesEntity);
                }

                // The Other series by month order.
                if (entityListGrouped.keySet().stream().anyMatch(k -> k.equals(-1))) {
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getDynamicValues() != null) {
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                    entityListGrouped.get(-1).get(j).getDynamicValues().get(sort));
                        }
                    }
                    seriesEntity.setStack("1");
                    seriesEntity.setName(messages.getString("Other"));
                    seriesEntity.setData(data);
                    seriesEntityList.add(seriesEntity);
                }
            }
        }

        // The aliases and names are parallel lists: the position of the sort key among the aliases
        // picks the display name. If the sort key is not an alias, indexOf returns -1 and get(-1)
        // throws IndexOutOfBoundsException.
        int idx = reportRequestCriteria.getBillItemTypeFilter().getAliases().indexOf(sort);
        String name = reportRequestCriteria.getBillItemTypeFilter().getNames().get(idx);

        // Both titles use the display name found for the sort key.
        BarReportResponse response = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(name)
                .yAxisTitle(name)
                .series(seriesEntityList)
                .build();

        return response;
    }

    /**
     * Spring supplies the three collaborators through this single constructor. Each is stored
     * unchanged, and every chart method reads it.
     */
    public BillListDepartmentBarReportService(
            final BarChartUtility barChartUtility,
            final DateTimeUtility dateTimeUtility,
            final BillListDepartmentBarReportRepository billListDepartmentBarReportRepository
    ) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.billListDepartmentBarReportRepository = billListDepartmentBarReportRepository;
    }
}
