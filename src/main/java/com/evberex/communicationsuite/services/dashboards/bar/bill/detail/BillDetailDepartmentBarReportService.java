/*
 * Builds stacked department-by-period bar charts for bill detail reports, with one public method
 * per bill measure. Each method loads the matching rows from the repository once and groups them
 * by department id in first-seen order. It then asks BarChartUtility for the column labels and
 * turns each named department into one series, while rows with department id -1 are merged into a
 * final series named from the "Other" message. A row's value lands in a column chosen by its
 * calendar month for date types 5, 6 and 7, by its year order when the span exceeds 527041 minutes
 * and the month count is not 12, and by its month order otherwise. The methods share only the
 * three collaborators injected through the constructor and keep no state between calls, so they
 * can be called in any order. Titles come from custom column definitions, from the bill item type
 * filter, or from fixed message keys, depending on the measure.
 */
package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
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

/**
 * Service that builds department-based bar chart reports for bill details.
 */
@Service
public class BillDetailDepartmentBarReportService {

    /**
     * Supplies the category labels for each chart and the pre-sized value list each series fills
     * by index; both come from the same label count, so data slot n always lines up with label n.
     */
    private BarChartUtility barChartUtility;
    /**
     * Source of the minute span and the month count of the request; in every method these two
     * numbers choose between year-order and month-order columns for date types other than 5, 6 and
     * 7.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Data source of the service; each public method calls getDepartmentBar once with the incoming
     * request and reads a different measure from the same row type.
     */
    private BillDetailDepartmentBarReportRepository billDetailDepartmentBarReportRepository;

    /**
     * Builds the department chart for the first optional measure, using each row's getOptional1
     * value as the bar height. Every branch follows one pattern: a data list per department filled
     * by fillWithZeros, one write per row at an index chosen by the date mode, and a trailing
     * "Other" series for rows with department id -1.
     */
    public BarReportResponse getOptional1Bar(BillListReportRequest request,
                                             User user) {

        // Texts come from the "messages" bundle in the user's locale; new Locale(String) treats
        // the stored value as a language code, and getBundle walks the standard fallback chain
        // before throwing MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        var isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // The span is one minute longer than minDfiff reports. A raw difference of 527040 minutes
        // (366 days of 1440) becomes 527041 and still fails the "greater than 527041" test below.
        // A raw 527041 becomes 527042 and selects yearly columns when the month count is not 12.
        var diffInMinutes = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Month count of the request; a value of exactly 12 keeps month-order columns even for
        // spans above the minute threshold, so a twelve-month range stays monthly in this method.
        var diffInMonth = dateTimeUtility.getMonthDiff(request);
        // All rows for the chart arrive in one list; its order fixes the order of the department
        // series, because the grouping below keeps first-seen order.
        var billBarReport = billDetailDepartmentBarReportRepository.getDepartmentBar(request);
        // Output series in append order: named departments in grouping order, then at most one
        // "Other" series added by whichever branch runs.
        var series = new ArrayList<BarChartSeriesEntity>();


        // Groups rows by department id into a LinkedHashMap, so rows whose ids come as 4, 9, 4, -1
        // give keys 4, 9, -1 with two rows under 4. groupingBy only creates a key for a row it has
        // seen, so no group is empty and the get(0) calls below always find a row. With no rows at
        // all the map is empty and the chart has no series.
        Map<Object, List<BarChartReportEntity>> departmentListGroupedAccCode = billBarReport.
                stream()
                .collect(Collectors.groupingBy(
                                BarChartReportEntity::getDepartmentId,
                                LinkedHashMap::new,
                                Collectors.toList()
                        )
                );
        // The label list sizes every data list through fillWithZeros(columnLabelArray.size()), so
        // each row's index must stay below that size; a larger index makes ArrayList.set throw
        // IndexOutOfBoundsException and the whole request fails.
        var columnLabelArray = barChartUtility.prepareLabelList(request, bundle, departmentListGroupedAccCode);

        // Date types 5, 6 and 7 skip the span tests and use the final else branch, which indexes
        // by calendar month. For the rest, the inner test compares against 60 * 24 * 366 + 1 =
        // 527041. A span of 527042 minutes or more with a month count other than 12 gives yearly
        // columns, and anything else gives month-order columns.
        if (request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5) {
            //more than one year selected, unless exactly 12 months are selected
            if (diffInMinutes > 60 * 24 * 366 + 1 && diffInMonth != 12) {
                //at least more than 1 year selected
                if (diffInMinutes >= 60 * 24 * 366) {
                    //loop by departments (account codes)
                    for (int i = 0; i < departmentListGroupedAccCode.keySet().size(); i++) {
                        // Yearly branch: a new series object and data list are made per department
                        // key, so values of one department never carry into the next; the object
                        // made for key -1 is simply dropped because the id test below fails for
                        // it.
                        BarChartSeriesEntity data = new BarChartSeriesEntity();
                        // Every series in this service gets stack "1", so a chart that stacks by
                        // this value piles all departments into one bar per column.
                        data.setStack("1");
                        //data list of each column
                        ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());
                        //-1 = null department
                        if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                            //series name. taken from entity.
                            data.setName(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentName());

                            // Loops over every row of the current department; checking only get(0)
                            // above is enough, since all rows in a group share the department id
                            // they were grouped by.
                            for (int j = 0; j < departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).size(); j++) {
                                // Rows with a null first optional measure are skipped, which
                                // leaves their column at the value fillWithZeros put there and
                                // keeps toString from being called on null.
                                if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                    // getYearOrder is the zero-based column here, so year order 2
                                    // fills the third label. The value becomes text, is formatted
                                    // with getDigitsAfterFloatPoint digits and is parsed back by
                                    // Double.valueOf, which throws NumberFormatException unless
                                    // the formatter returns plain decimal text. A second row with
                                    // the same year order overwrites the first instead of adding
                                    // to it.
                                    percentageBarData.set(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(
                                                            departmentListGroupedAccCode
                                                                    .get(departmentListGroupedAccCode.keySet().toArray()[i])
                                                                    .get(j)
                                                                    .getOptional1()
                                                                    .toString(),
                                                            request.getDigitsAfterFloatPoint()))
                                    );
                                }
                            }

                            // The data list is attached after all rows are written, and the series
                            // is added inside the id test, so only departments with a real id
                            // appear under their own name.
                            data.setData(percentageBarData);
                            series.add(data);
                        }
                    }

                    //"other" item
                    if (departmentListGroupedAccCode.keySet().stream().anyMatch(x -> x.equals(-1))) {
                        // Built once after the department loop, so the "Other" series follows
                        // every named department in the output.
                        var otherData = new BarChartSeriesEntity();
                        //data list of each column
                        ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // get(-1) looks up the key with a boxed Integer, the same value the
                        // anyMatch test compared against, so this loop walks the rows of the group
                        // that test found.
                        for (int j = 0; j < departmentListGroupedAccCode.get(-1).size(); j++) {
                            if (departmentListGroupedAccCode.get(-1).get(j).getOptional1() != null) {
                                // Same year-order placement as for named departments; several id
                                // -1 rows sharing a year order overwrite one another rather than
                                // being summed.
                                percentageBarData.set(departmentListGroupedAccCode.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                departmentListGroupedAccCode
                                                        .get(-1)
                                                        .get(j)
                                                        .getOptional1().toString(),
                                                request.getDigitsAfterFloatPoint())
                                ));
                            }
                        }

                        otherData.setStack("1");
                        // The series name is the localized "Other" message; getString throws
                        // MissingResourceException when the key exists in no bundle along the
                        // locale's fallback chain.
                        otherData.setName(bundle.getString("Other"));
                        otherData.setData(percentageBarData);
                        series.add(otherData);
                    }

                }
                //whole diagram for single year.
            } else {
                //loop by departments (account codes)
                for (int i = 0; i < departmentListGroupedAccCode.keySet().size(); i++) {
                    // Month-order branch, reached when the span is at most 527041 minutes or the
                    // month count is exactly 12; for example 700000 minutes with a month count of
                    // 12 still lands here.
                    var data = new BarChartSeriesEntity();
                    data.setStack("1");
                    ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    //-1 = null department id
                    if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        data.setName(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentName());

                        for (int j = 0; j < departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).size(); j++) {
                            if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                // getMonthOrder is used as a zero-based index with no shift, so
                                // month order 0 fills the first label; unlike the calendar branch
                                // nothing is subtracted, and the label list must cover every month
                                // order the rows carry.
                                percentageBarData.set(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                departmentListGroupedAccCode
                                                        .get(departmentListGroupedAccCode.keySet().toArray()[i])
                                                        .get(j)
                                                        .getOptional1().toString(),
                                                request.getDigitsAfterFloatPoint())
                                        )
                                );
                            }
                        }

                        data.setData(percentageBarData);
                        series.add(data);
                    }
                }

                //"other" items.
                if (departmentListGroupedAccCode.keySet().stream().anyMatch(x -> x.equals(-1))) {
                    // Rows with department id -1 are placed by month order too, so the "Other"
                    // bars line up with the same labels as the named departments.
                    var otherData = new BarChartSeriesEntity();
                    //data list of each column
                    ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < departmentListGroupedAccCode.get(-1).size(); j++) {
                        if (departmentListGroupedAccCode.get(-1).get(j).getOptional1() != null) {
                            percentageBarData.set(departmentListGroupedAccCode.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            departmentListGroupedAccCode
                                                    .get(-1)
                                                    .get(j)
                                                    .getOptional1().toString(),
                                            request.getDigitsAfterFloatPoint())
                                    )
                            );
                        }
                    }

                    otherData.setStack("1");
                    otherData.setName(bundle.getString("Other"));
                    otherData.setData(percentageBarData);
                    series.add(otherData);
                }

            }


            //whole diagram for yearly view.
        } else {
            //loop by departments (account codes)
            for (int i = 0; i < departmentListGroupedAccCode.keySet().size(); i++) {
                // Calendar branch for date types 5, 6 and 7: each list still has the label list's
                // length, but rows are placed by the month number they carry rather than by an
                // order counted from the range start.
                var data = new BarChartSeriesEntity();
                data.setStack("1");
                ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());
                //-1 = null department id
                if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    data.setName(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (int j = 0; j < departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).size(); j++) {
                        if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getOptional1() != null) {
                            // getMonth is one-based, so month 1 writes index 0 and month 12 writes
                            // index 11; a label list shorter than the highest month present makes
                            // set throw IndexOutOfBoundsException.
                            percentageBarData.set(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            departmentListGroupedAccCode
                                                    .get(departmentListGroupedAccCode.keySet().toArray()[i])
                                                    .get(j)
                                                    .getOptional1().toString(),
                                            request.getDigitsAfterFloatPoint())
                                    )
                            );
                        }
                    }

                    data.setData(percentageBarData);
                    series.add(data);
                }

            }

            //"other" items.
            if (departmentListGroupedAccCode.keySet().stream().anyMatch(x -> x.equals(-1))) {
                // The "Other" series here is filled by calendar month as well; an id -1 row with
                // month 3 writes index 2.
                var otherData = new BarChartSeriesEntity();
                //data list of each column
                ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < departmentListGroupedAccCode.get(-1).size(); j++) {
                    if (departmentListGroupedAccCode.get(-1).get(j).getOptional1() != null) {
                        percentageBarData.set(departmentListGroupedAccCode.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        departmentListGroupedAccCode
                                                .get(-1)
                                                .get(j)
                                                .getOptional1().toString(),
                                        request.getDigitsAfterFloatPoint())
                                )
                        );
                    }
                }

                otherData.setStack("1");
                otherData.setName(bundle.getString("Other"));
                otherData.setData(percentageBarData);
                series.add(otherData);
            }
        }
        // Both titles come from the custom column definition whose placeholder name equals the
        // sort key after every "-" is removed and outer whitespace is stripped, so "-col" becomes
        // "col" and "a-b" becomes "ab". The first match wins; with no match, a definition built
        // with column name "Unknown" supplies the text. The stream is evaluated twice, once per
        // title.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions()
                        .stream()
                        .filter(
                                customColumnDefinition -> customColumnDefinition
                                        .getColumnPlaceholderName()
                                        .equals(request.getSort().replace("-", "").strip()))
                        .findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions()
                        .stream()
                        .filter(
                                customColumnDefinition -> customColumnDefinition
                                        .getColumnPlaceholderName()
                                        .equals(request.getSort().replace("-", "").strip()))
                        .findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName())
                .series(series)
                .build();
    }

    /**
     * Builds the same department chart as getOptional1Bar from the same repository rows, reading
     * getOptional2 instead; for one request both charts share labels, columns, series order and
     * titles and differ only in the plotted values.
     */
    public BarReportResponse getOptional2Bar(BillListReportRequest request,
                                             User user) {

        // The bundle is looked up on each call; ResourceBundle.getBundle caches loaded bundles, so
        // repeated calls for one locale reuse the cached instance.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        var isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // A one-day request with a raw difference of 1440 minutes becomes 1441 here, far below
        // 527041, so it uses month-order columns unless its date type is 5, 6 or 7.
        var diffInMinutes = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        var diffInMonth = dateTimeUtility.getMonthDiff(request);
        // Only this call reads data; nothing below drops rows except the split between named
        // departments and id -1, whose rows go to "Other".
        var billBarReport = billDetailDepartmentBarReportRepository.getDepartmentBar(request);
        var series = new ArrayList<BarChartSeriesEntity>();


        // Department grouping keeps the repository's first-seen order; the index i below walks the
        // keys in that order through keySet().toArray()[i], which builds a new array on every
        // access.
        Map<Object, List<BarChartReportEntity>> departmentListGroupedAccCode = billBarReport.
                stream()
                .collect(Collectors.groupingBy(
                                BarChartReportEntity::getDepartmentId,
                                LinkedHashMap::new,
                                Collectors.toList()
                        )
                );
        // Labels are derived from the request, the bundle and the grouped rows; their count
        // becomes the length of every data list in this method.
        var columnLabelArray = barChartUtility.prepareLabelList(request, bundle, departmentListGroupedAccCode);

        // Only date types 5, 6 and 7 fail this test; for them the final else branch places values
        // by month minus one instead of comparing spans.
        if (request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5) {
            //more than one year selected, unless exactly 12 months are selected
            if (diffInMinutes > 60 * 24 * 366 + 1 && diffInMonth != 12) {
                //at least more than 1 year selected
                if (diffInMinutes >= 60 * 24 * 366) {
                    //loop by departments (account codes)
                    for (int i = 0; i < departmentListGroupedAccCode.keySet().size(); i++) {
                        // Yearly branch for spans of at least 527042 minutes whose month count is
                        // not 12; for example 800000 minutes with a month count of 26 ends here.
                        BarChartSeriesEntity data = new BarChartSeriesEntity();
                        data.setStack("1");
                        //data list of each column
                        ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());
                        //-1 = null department id
                        if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                            //series name. taken from entity.
                            data.setName(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentName());

                            for (int j = 0; j < departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).size(); j++) {
                                // A null second optional measure leaves its column untouched;
                                // toString is only reached for non-null values.
                                if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                    // Year order 1 writes the second column; the formatted and
                                    // re-parsed Double replaces the filler value, and a later row
                                    // with the same year order replaces it again.
                                    percentageBarData.set(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(
                                                            departmentListGroupedAccCode
                                                                    .get(departmentListGroupedAccCode.keySet().toArray()[i])
                                                                    .get(j)
                                                                    .getOptional2().toString(),
                                                            request.getDigitsAfterFloatPoint())
                                            )
                                    );
                                }
                            }

                            data.setData(percentageBarData);
                            series.add(data);
                        }

                    }

                    //"other" item
                    if (departmentListGroupedAccCode.keySet().stream().anyMatch(x -> x.equals(-1))) {
                        // The "Other" series gathers rows of department id -1 and is appended
                        // after the named departments of this branch.
                        var otherData = new BarChartSeriesEntity();
                        //data list of each column
                        ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < departmentListGroupedAccCode.get(-1).size(); j++) {
                            if (departmentListGroupedAccCode.get(-1).get(j).getOptional2() != null) {
                                percentageBarData.set(departmentListGroupedAccCode.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                departmentListGroupedAccCode
                                                        .get(-1)
                                                        .get(j)
                                                        .getOptional2().toString(),
                                                request.getDigitsAfterFloatPoint())
                                        )
                                );
                            }
                        }

                        otherData.setStack("1");
                        otherData.setName(bundle.getString("Other"));
                        otherData.setData(percentageBarData);
                        series.add(otherData);
                    }
                }
                //whole diagram for single year.
            } else {
                //loop by departments (account codes)
                for (int i = 0; i < departmentListGroupedAccCode.keySet().size(); i++) {
                    // Month-order branch: spans of at most 527041 minutes, or any span whose month
                    // count is exactly 12.
                    var data = new BarChartSeriesEntity();
                    data.setStack("1");
                    ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    //-1 = null department id
                    if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        data.setName(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentName());

                        for (int j = 0; j < departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).size(); j++) {
                            if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                // Month order 11 writes the twelfth column; the index is used as
                                // is, in contrast to the calendar branch, which subtracts one from
                                // getMonth.
                                percentageBarData.set(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                departmentListGroupedAccCode
                                                        .get(departmentListGroupedAccCode.keySet().toArray()[i])
                                                        .get(j)
                                                        .getOptional2().toString(),
                                                request.getDigitsAfterFloatPoint())
                                        )
                                );
                            }
                        }
                        data.setData(percentageBarData);
                        series.add(data);
                    }

                }

                //"other" items.
                if (departmentListGroupedAccCode.keySet().stream().anyMatch(x -> x.equals(-1))) {
                    // Id -1 rows use the same month-order index, so a month order outside the
                    // label range fails here just as it would for a named department.
                    var otherData = new BarChartSeriesEntity();
                    //data list of each column
                    ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < departmentListGroupedAccCode.get(-1).size(); j++) {
                        if (departmentListGroupedAccCode.get(-1).get(j).getOptional2() != null) {
                            percentageBarData.set(departmentListGroupedAccCode.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            departmentListGroupedAccCode
                                                    .get(-1)
                                                    .get(j)
                                                    .getOptional2()
                                                    .toString(),
                                            request.getDigitsAfterFloatPoint())
                                    )
                            );
                        }
                    }

                    otherData.setStack("1");
                    otherData.setName(bundle.getString("Other"));
                    otherData.setData(percentageBarData);
                    series.add(otherData);
                }
            }

            //whole diagram for yearly view.
        } else {
            //loop by departments (account codes)
            for (int i = 0; i < departmentListGroupedAccCode.keySet().size(); i++) {
                // Calendar branch for date types 5, 6 and 7; each department again gets its own
                // list of label length from fillWithZeros.
                var data = new BarChartSeriesEntity();
                data.setStack("1");
                ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());
                //-1 = null department id
                if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    data.setName(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(0).getDepartmentName());

                    for (int j = 0; j < departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).size(); j++) {
                        if (departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getOptional2() != null) {
                            // Month 10 becomes index 9; getMonth is unboxed for the subtraction,
                            // so a row with a null month throws NullPointerException.
                            percentageBarData.set(departmentListGroupedAccCode.get(departmentListGroupedAccCode.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            departmentListGroupedAccCode
                                                    .get(departmentListGroupedAccCode.keySet().toArray()[i])
                                                    .get(j).getOptional2().toString(),
                                            request.getDigitsAfterFloatPoint())
                                    )
                            );
                        }
                    }
                    data.setData(percentageBarData);
                    series.add(data);
                }

            }

            //"other" items.
            if (departmentListGroupedAccCode.keySet().stream().anyMatch(x -> x.equals(-1))) {
                // Rows of id -1 are gathered the same way by calendar month and named from the
                // "Other" message.
                var otherData = new BarChartSeriesEntity();
                //data list of each column
                ArrayList<Object> percentageBarData = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < departmentListGroupedAccCode.get(-1).size(); j++) {
                    if (departmentListGroupedAccCode.get(-1).get(j).getOptional2() != null) {
                        percentageBarData.set(departmentListGroupedAccCode.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        departmentListGroupedAccCode
                                                .get(-1)
                                                .get(j)
                                                .getOptional2()
                                                .toString(),
                                        request.getDigitsAfterFloatPoint())
                                )
                        );
                    }
                }

                otherData.setStack("1");
                otherData.setName(bundle.getString("Other"));
                otherData.setData(percentageBarData);
                series.add(otherData);
            }
        }
        // Title lookup is the same as in getOptional1Bar; when several custom definitions share
        // the normalized placeholder name, findFirst takes the one listed first.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions()
                        .stream()
                        .filter(
                                customColumnDefinition -> customColumnDefinition
                                        .getColumnPlaceholderName()
                                        .equals(request.getSort().replace("-", "").strip()))
                        .findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions()
                        .stream()
                        .filter(
                                customColumnDefinition -> customColumnDefinition
                                        .getColumnPlaceholderName()
                                        .equals(request.getSort().replace("-", "").strip()))
                        .findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName())
                .series(series)
                .build();
    }

    /**
     * Chart for the third optional measure. The branches come in a different order than in the
     * first two optional methods: calendar months first, then years, then month order. Each
     * request still lands in the same kind of column as there.
     */
    public BarReportResponse getOptional3Bar(BillListReportRequest request, User user) {

        // Localized text is needed here for the "Other" series name and by prepareLabelList; the
        // report titles come from the request instead.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Minute span plus one, held as a boxed Long; the comparisons with 527041L and 527040L
        // below unbox it.
        Long minutesDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthsDiff = dateTimeUtility.getMonthDiff(request);

        // Raw rows for all departments; they are only regrouped and placed, never summed, so a
        // second row for the same department and column replaces the first.
        List<BarChartReportEntity> rawData = billDetailDepartmentBarReportRepository.getDepartmentBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> groupedDepartmentData;
        // Keys keep first-seen order, so the series order follows the repository's row order.
        groupedDepartmentData = rawData
                .stream().collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));

        // The returned label list also becomes the response categories, so data index n lines up
        // with label n.
        ArrayList<String> categoriesArray = barChartUtility.prepareLabelList(request, rb, groupedDepartmentData);

        // Date types 5, 6 and 7 are checked first and place rows by calendar month without looking
        // at the spans.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            // fill series
            for (int i = 0; i < groupedDepartmentData.keySet().size(); i++) {
                // One series object and one list from fillWithZeros per department key; the object
                // built for key -1 is dropped because it fails the id test.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    // named departments; id -1 is collected under "Other"
                    barChartSeriesEntity.setName(groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).size(); j++) {
                        if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional3() != null) {
                            // Month 7 writes index 6; the optional value is turned to text,
                            // formatted with the requested digits and parsed into a Double before
                            // it is stored.
                            basicList.set(
                                    groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedDepartmentData
                                                    .get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional3().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(basicList);
                    series.add(barChartSeriesEntity);
                }
            }
            // Entered only when a key equal to the Integer -1 exists; the "Other" series then
            // collects that group's rows.
            if (groupedDepartmentData.keySet().stream().anyMatch(r -> r.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());

                for (int k = 0; k < groupedDepartmentData.get(-1).size(); k++) {
                    if (groupedDepartmentData.get(-1).get(k).getOptional3() != null) {
                        // Calendar placement applies to id -1 rows too; two such rows in the same
                        // month leave only the later value.
                        basicList.set(
                                groupedDepartmentData.get(-1).get(k).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        groupedDepartmentData.get(-1).get(k).getOptional3().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }


                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(rb.getString("Other"));
                barChartSeriesEntity.setData(basicList);
                series.add(barChartSeriesEntity);
            }


        } else if (minutesDiff > 527041L && monthsDiff != 12) {
            // here series should be years
            // year order
            if (minutesDiff >= 527040L) {
                // Year-order series: reached when the span exceeds 527041 minutes and the month
                // count is not 12. For example 600000 minutes with 19 months lands here, while
                // 600000 minutes with 12 months goes to the month-order else.
                for (int i = 0; i < groupedDepartmentData.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                    if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        // named departments; id -1 is collected under "Other"
                        barChartSeriesEntity.setName(groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).size(); j++) {
                            if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional3() != null) {
                                // getYearOrder is zero-based and used unchanged, so year order 0
                                // fills the first label.
                                basicList.set(
                                        groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional3().toString(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(basicList);
                        series.add(barChartSeriesEntity);
                    }
                }
                if (groupedDepartmentData.keySet().stream().anyMatch(r -> r.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                    for (int k = 0; k < groupedDepartmentData.get(-1).size(); k++) {
                        if (groupedDepartmentData.get(-1).get(k).getOptional3() != null) {
                            // Id -1 rows are placed by year order as well, keeping "Other" aligned
                            // with the year labels.
                            basicList.set(
                                    groupedDepartmentData.get(-1).get(k).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedDepartmentData.get(-1).get(k).getOptional3().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    barChartSeriesEntity.setData(basicList);
                    series.add(barChartSeriesEntity);
                }
            }

        } else {
            // series are months
            for (int i = 0; i < groupedDepartmentData.keySet().size(); i++) {
                // Month-order series for every remaining request: spans of at most 527041 minutes,
                // or a month count of exactly 12.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    // named departments; id -1 is collected under "Other"
                    barChartSeriesEntity.setName(groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).size(); j++) {
                        if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional3() != null) {

                            // Month order 5 writes the sixth column; nothing is subtracted here.
                            basicList.set(
                                    groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional3().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(basicList);
                    series.add(barChartSeriesEntity);
                }
            }
            if (groupedDepartmentData.keySet().stream().anyMatch(r -> r.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                for (int k = 0; k < groupedDepartmentData.get(-1).size(); k++) {
                    if (groupedDepartmentData.get(-1).get(k).getOptional3() != null) {
                        // The "Other" series uses month order too, so an id -1 row with month
                        // order 0 fills column 0.
                        basicList.set(
                                groupedDepartmentData.get(-1).get(k).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        groupedDepartmentData.get(-1).get(k).getOptional3().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(rb.getString("Other"));
                barChartSeriesEntity.setData(basicList);
                series.add(barChartSeriesEntity);
            }
        }
        // Titles use the same normalized sort-key lookup with an "Unknown" fallback; getSort is
        // read inside the filter, once for each definition compared, and must not be null there.
        return BarReportResponse.builder().
                categories(categoriesArray).
                reportTitle(request.getCustomColumnDefinitions().stream()
                        .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(
                                CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName()).
                yAxisTitle(request.getCustomColumnDefinitions().stream()
                        .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(
                                CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName()).
                series(series).build();
    }

    /**
     * Chart for the fourth optional measure, built the same way as getOptional3Bar except that
     * each row contributes getOptional4.
     */
    public BarReportResponse getOptional4Bar(BillListReportRequest request, User user) {
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Span in minutes plus one; a raw 527041 gives 527042, enough for year order when the
        // month count is not 12.
        Long minutesDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthsDiff = dateTimeUtility.getMonthDiff(request);

        // Loaded once per call; every branch below works on these rows only through the grouped
        // map.
        List<BarChartReportEntity> rawData = billDetailDepartmentBarReportRepository.getDepartmentBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> groupedDepartmentData;
        // LinkedHashMap keeps departments in the order their first row appears, which keeps the
        // series order stable for a given row order.
        groupedDepartmentData = rawData
                .stream().collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));

        // The label count fixes every data list's length; a row index at or past it throws
        // IndexOutOfBoundsException from set.
        ArrayList<String> categoriesArray = barChartUtility.prepareLabelList(request, rb, groupedDepartmentData);

        // Calendar-month placement for date types 5, 6 and 7, whatever the span.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            // fill series
            for (int i = 0; i < groupedDepartmentData.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    // named departments; id -1 is collected under "Other"
                    barChartSeriesEntity.setName(groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).size(); j++) {
                        if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional4() != null) {
                            // Month 12 writes index 11, the last slot of a twelve-label list.
                            basicList.set(
                                    groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedDepartmentData
                                                    .get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional4().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(basicList);
                    series.add(barChartSeriesEntity);
                }
            }
            // Runs after the department loop, so "Other" is appended last.
            if (groupedDepartmentData.keySet().stream().anyMatch(r -> r.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());

                for (int k = 0; k < groupedDepartmentData.get(-1).size(); k++) {
                    if (groupedDepartmentData.get(-1).get(k).getOptional4() != null) {
                        // An id -1 row with month 6 writes index 5 of the "Other" series.
                        basicList.set(
                                groupedDepartmentData.get(-1).get(k).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        groupedDepartmentData.get(-1).get(k).getOptional4().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }


                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(rb.getString("Other"));
                barChartSeriesEntity.setData(basicList);
                series.add(barChartSeriesEntity);
            }


        } else if (minutesDiff > 527041L && monthsDiff != 12) {
            // here series should be years
            // year order
            if (minutesDiff >= 527040L) {
                // Year order for spans over 527041 minutes whose month count differs from 12.
                for (int i = 0; i < groupedDepartmentData.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                    if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        // named departments; id -1 is collected under "Other"
                        barChartSeriesEntity.setName(groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).size(); j++) {
                            if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional4() != null) {
                                // Year order 3 writes the fourth column.
                                basicList.set(
                                        groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional4().toString(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(basicList);
                        series.add(barChartSeriesEntity);
                    }
                }
                if (groupedDepartmentData.keySet().stream().anyMatch(r -> r.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                    for (int k = 0; k < groupedDepartmentData.get(-1).size(); k++) {
                        if (groupedDepartmentData.get(-1).get(k).getOptional4() != null) {
                            // Id -1 rows are placed by year order, so "Other" shares the year
                            // labels.
                            basicList.set(
                                    groupedDepartmentData.get(-1).get(k).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedDepartmentData.get(-1).get(k).getOptional4().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    barChartSeriesEntity.setData(basicList);
                    series.add(barChartSeriesEntity);
                }
            }

        } else {
            // series are months
            for (int i = 0; i < groupedDepartmentData.keySet().size(); i++) {
                // Month order for spans of at most 527041 minutes or a month count of exactly 12.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    // named departments; id -1 is collected under "Other"
                    barChartSeriesEntity.setName(groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).size(); j++) {
                        if (groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional4() != null) {

                            // Month order is used without subtracting one; order 4 writes the
                            // fifth column.
                            basicList.set(
                                    groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedDepartmentData.get(groupedDepartmentData.keySet().toArray()[i]).get(j).getOptional4().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(basicList);
                    series.add(barChartSeriesEntity);
                }
            }
            if (groupedDepartmentData.keySet().stream().anyMatch(r -> r.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> basicList = barChartUtility.fillWithZeros(categoriesArray.size());
                for (int k = 0; k < groupedDepartmentData.get(-1).size(); k++) {
                    if (groupedDepartmentData.get(-1).get(k).getOptional4() != null) {
                        // "Other" rows use month order as well.
                        basicList.set(
                                groupedDepartmentData.get(-1).get(k).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        groupedDepartmentData.get(-1).get(k).getOptional4().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(rb.getString("Other"));
                barChartSeriesEntity.setData(basicList);
                series.add(barChartSeriesEntity);
            }
        }
        // Titles come from the custom column definition matched by the normalized sort key, with
        // "Unknown" when none matches.
        return BarReportResponse.builder().
                categories(categoriesArray).
                reportTitle(request.getCustomColumnDefinitions().stream()
                        .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(
                                CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName()).
                yAxisTitle(request.getCustomColumnDefinitions().stream()
                        .filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(
                                CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName()).
                series(series).build();
    }

    // ============================ OPTIONAL 5 ========================================
    public BarReportResponse getOptional5Bar(BillListReportRequest request, User user) {
        // Chart for the fifth optional measure. The month-order test is written positively here
        // (span at most 527041 or month count 12) and year order is the last branch, which gives
        // the same placement for every request as the earlier optional methods.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Raw minute difference plus one; a raw 527040 (366 days) gives 527041, which still passes
        // the month-order test below.
        Long diff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // All chart rows from one repository call; the measure read below is getOptional5.
        List<BarChartReportEntity> entities = billDetailDepartmentBarReportRepository.getDepartmentBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Department grouping in first-seen order; each group holds at least one row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId,
                        LinkedHashMap::new, Collectors.toList()));
        // Its size is the length of every data list built below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);
        // Date types 5, 6 and 7 come first and place rows by calendar month.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // All rows in a group share their id, so testing the first row decides the whole
                // group; id -1 groups are left to the "Other" series.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != (-1)) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).
                                getOptional5() != null) {
                            // getMonth().intValue() converts the boxed month before one is
                            // subtracted, so month 4 becomes index 3.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).
                                            get(j).getMonth().intValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(
                                                    entityListGrouped.keySet().toArray()[i]).
                                            get(j).getOptional5().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
            // key.equals((-1)) compares with a boxed Integer -1; when it holds, the "Other" series
            // collects that group.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals((-1)))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                        // Calendar placement for id -1 rows: month 9 writes index 8.
                        data.set(entityListGrouped.get(-1).get(j).getMonth().intValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.
                                                get(-1).get(j).getOptional5().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (diff <= 527041 || monthDiff == 12) {
            // Month-order branch: span at most 527041 minutes, or a month count of exactly 12; for
            // example 527041 minutes with 13 months still lands here.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != (-1)) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).
                                getOptional5() != null) {
                            // getMonthOrder is the zero-based index used unshifted; order 2 writes
                            // the third column.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).
                                            get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(
                                                    entityListGrouped.keySet().toArray()[i]).
                                            get(j).getOptional5().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals((-1)))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                        // "Other" rows placed by month order; a repeated order keeps only the last
                        // value.
                        data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.
                                                get(-1).get(j).getOptional5().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (diff >= 527040) {
            // ranges longer than a year (in minutes) are grouped by year
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Year order remains for spans of at least 527042 minutes with a month count other
                // than 12.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != (-1)) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getOptional5() != null) {
                            // Year order 1 fills the second column; a repeated year order within
                            // one department overwrites the earlier value.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().
                                            toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(
                                                    entityListGrouped.keySet().toArray()[i]).
                                            get(j).getOptional5().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals((-1)))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                        // Id -1 rows are placed by year order under "Other".
                        data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.
                                                get(-1).get(j).getOptional5().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        // Titles come from the custom column definitions matched against the sort key with hyphens
        // removed and whitespace stripped, falling back to "Unknown".
        return
                BarReportResponse.builder()
                        .categories(columnLabelArray)
                        .reportTitle(request.getCustomColumnDefinitions().stream()
                                .filter(customColumnDefinition -> customColumnDefinition
                                        .getColumnPlaceholderName().equals(
                                                request.getSort().replace("-", "")
                                                        .strip())).findFirst()
                                .orElse(CustomColumnDefinition.builder()
                                        .columnName("Unknown").build()).getColumnName())
                        .yAxisTitle(request.getCustomColumnDefinitions().stream()
                                .filter(customColumnDefinition -> customColumnDefinition
                                        .getColumnPlaceholderName().equals(request.getSort()
                                                .replace("-", "").strip())).findFirst()
                                .orElse(CustomColumnDefinition.builder()
                                        .columnName("Unknown").build()).getColumnName())
                        .series(series)
                        .build();
    }

    // ============================ BILL COST ========================================
    public BarReportResponse getBillCostBar(BillListReportRequest request, User user) {
        // Chart of bill cost per department and period, built like the optional-measure charts but
        // with fixed message-key titles instead of a custom-column lookup.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Span plus one in minutes; with a raw 527100 and a month count of 12 the month-order
        // branch still runs, because its test accepts a month count of 12 whatever the span.
        Long diff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Same repository call as every other chart here; only getBillCost is read from the rows.
        List<BarChartReportEntity> entities = billDetailDepartmentBarReportRepository.getDepartmentBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId,
                        LinkedHashMap::new, Collectors.toList()));
        // Labels sized from the grouped rows; each data list below has this length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);
        // Calendar-month branch for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Named departments only; groups with id -1 go to "Other" after the loop.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != (-1)) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).
                                getBillCost() != null) {
                            // getBillCost is turned to text, formatted to getDigitsAfterFloatPoint
                            // digits and parsed to a Double; month 1 writes index 0.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).
                                            get(j).getMonth().intValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(
                                                    entityListGrouped.keySet().toArray()[i]).
                                            get(j).getBillCost().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
            // Adds "Other" only when a key equal to Integer -1 exists.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals((-1)))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                        // Id -1 rows follow the same calendar placement under the "Other" series.
                        data.set(entityListGrouped.get(-1).get(j).getMonth().intValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.
                                                get(-1).get(j).getBillCost().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (diff <= 527041 || monthDiff == 12) {
            // Month-order branch for spans up to 527041 minutes or exactly 12 months.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != (-1)) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).
                                getBillCost() != null) {
                            // Month order is used as the index without shift; order 7 writes the
                            // eighth column.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).
                                            get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(
                                                    entityListGrouped.keySet().toArray()[i]).
                                            get(j).getBillCost().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals((-1)))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                        // "Other" rows placed by month order.
                        data.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.
                                                get(-1).get(j).getBillCost().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (diff >= 527040) {
            // ranges longer than a year (in minutes) are grouped by year
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Year-order branch for the remaining spans, which by then exceed 527041 minutes
                // with a month count other than 12.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != (-1)) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getBillCost() != null) {
                            // Year order 0 writes the first column; the formatted cost replaces
                            // the filler value.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().
                                            toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(
                                                    entityListGrouped.keySet().toArray()[i]).
                                            get(j).getBillCost().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals((-1)))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                        // Id -1 rows placed by year order under "Other".
                        data.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.
                                                get(-1).get(j).getBillCost().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }

        // Both titles read the bill_detail_department_header_cost message; a missing key throws
        // MissingResourceException only after all series are built, since the builder arguments
        // are evaluated at return.
        return
                BarReportResponse.builder()
                        .categories(columnLabelArray)
                        .reportTitle(messages.getString("bill_detail_department_header_cost"))
                        .yAxisTitle(messages.getString("bill_detail_department_header_cost"))
                        .series(series)
                        .build();
    }

    /**
     * Chart of bill counts per department; built like the cost chart, but getBillCount goes to the
     * formatter as is, without toString.
     */
    public BarReportResponse getBillCountBar(BillListReportRequest requests, User user) {

        ResourceBundle messageResource = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(requests.getDateType());
        // Minute span plus one; 1L keeps the addition in long arithmetic for the boxed Long.
        Long minDiff = dateTimeUtility.minDfiff(requests.getDateStart(), requests.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(requests);
        // Rows for every department; counts are placed, never added together.
        List<BarChartReportEntity> finalList = billDetailDepartmentBarReportRepository.getDepartmentBar(requests);
        ArrayList<BarChartSeriesEntity> chartSeries = new ArrayList<>();
        // Groups by department id in first-seen order, so series follow the row order of the
        // repository.
        Map<Object, List<BarChartReportEntity>> lists = finalList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));
        // Labels for the categories; their count sizes every list below.
        ArrayList<String> finalLabelList = barChartUtility.prepareLabelList(requests, messageResource, lists);
        // Calendar-month placement for date types 5, 6 and 7.
        if (requests.getDateType() == 7 || requests.getDateType() == 6 || requests.getDateType() == 5) {
            for (int j = 0; j < lists.keySet().size(); j++) {

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                // Only the first row's id is checked; groups keyed -1 are skipped here and handled
                // after the loop.
                if (lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentId() != -1) { // Filter Other

                    barChartSeriesEntity.setName(lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < lists.get(lists.keySet().toArray()[j]).size(); k++) {
                        if (lists.get(lists.keySet().toArray()[j]).get(k).getBillCount() != null) {
                            // The month is narrowed with shortValue before one is subtracted, and
                            // months 1 to 12 give indices 0 to 11 as elsewhere. The count is
                            // formatted and parsed with Double.valueOf, so counts reach the chart
                            // as Doubles.
                            monthList.set((lists.get(lists.keySet().toArray()[j]).get(k).getMonth()).shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(lists.get(lists.keySet().toArray()[j]).get(k).getBillCount(), requests.getDigitsAfterFloatPoint())));

                        }
                    }
                    barChartSeriesEntity.setData(monthList);
                    chartSeries.add(barChartSeriesEntity);
                }

            }

            // Reached only if a key equals Integer -1; "Other" is then the last series.
            if (lists.keySet().stream().anyMatch(p -> p.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                for (int k = 0; k < lists.get(-1).size(); k++) {
                    if (lists.get(-1).get(k).getBillCount() != null) {
                        // Id -1 counts follow the same month-minus-one placement.
                        monthList.set((lists.get(-1).get(k).getMonth()).shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(lists.get(-1).get(k).getBillCount(), requests.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messageResource.getString("Other"));
                barChartSeriesEntity.setData(monthList);
                chartSeries.add(barChartSeriesEntity);
            }
        } else if (minDiff <= 527041 || monthDiff == 12) { //is in Year
            // Month-order columns for spans of at most 527041 minutes or a month count of 12; a
            // 300000-minute request lands here.
            for (int j = 0; j < lists.keySet().size(); j++) {

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                if (lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentId() != -1) { // Filter Other

                    barChartSeriesEntity.setName(lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < lists.get(lists.keySet().toArray()[j]).size(); k++) {
                        if (lists.get(lists.keySet().toArray()[j]).get(k).getBillCount() != null) {
                            // Month order 0 writes the first label; a later row with the same
                            // order overwrites the count instead of adding to it.
                            monthList.set(lists.get(lists.keySet().toArray()[j]).get(k).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(lists.get(lists.keySet().toArray()[j]).get(k).getBillCount(), requests.getDigitsAfterFloatPoint())));

                        }
                    }
                    barChartSeriesEntity.setData(monthList);
                    chartSeries.add(barChartSeriesEntity);
                }

            }

            if (lists.keySet().stream().anyMatch(p -> p.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                for (int k = 0; k < lists.get(-1).size(); k++) {
                    if (lists.get(-1).get(k).getBillCount() != null) {
                        // "Other" counts placed by month order.
                        monthList.set(lists.get(-1).get(k).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(lists.get(-1).get(k).getBillCount(), requests.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messageResource.getString("Other"));
                barChartSeriesEntity.setData(monthList);
                chartSeries.add(barChartSeriesEntity);
            }
        } else if (minDiff >= 527040) {
            // Year-order columns for spans longer than 527041 minutes whose month count is not 12.
            for (int j = 0; j < lists.keySet().size(); j++) {

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                if (lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentId() != -1) { // Filter Other

                    barChartSeriesEntity.setName(lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < lists.get(lists.keySet().toArray()[j]).size(); k++) {
                        if (lists.get(lists.keySet().toArray()[j]).get(k).getBillCount() != null) {
                            // Year order is zero-based; year order 1 writes the second column.
                            monthList.set(lists.get(lists.keySet().toArray()[j]).get(k).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(lists.get(lists.keySet().toArray()[j]).get(k).getBillCount(), requests.getDigitsAfterFloatPoint())));

                        }
                    }
                    barChartSeriesEntity.setData(monthList);
                    chartSeries.add(barChartSeriesEntity);
                }

            }

            if (lists.keySet().stream().anyMatch(p -> p.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                for (int k = 0; k < lists.get(-1).size(); k++) {
                    if (lists.get(-1).get(k).getBillCount() != null) {
                        // Id -1 counts placed by year order.
                        monthList.set(lists.get(-1).get(k).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(lists.get(-1).get(k).getBillCount(), requests.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messageResource.getString("Other"));
                barChartSeriesEntity.setData(monthList);
                chartSeries.add(barChartSeriesEntity);
            }


        }

        // Titles read the bill_detail_department_header_billCount message for the user's locale.
        return BarReportResponse.builder()
                .categories(finalLabelList)
                .reportTitle(messageResource.getString("bill_detail_department_header_billCount"))
                .yAxisTitle(messageResource.getString("bill_detail_department_header_billCount"))
                .series(chartSeries)
                .build();

    }

    /**
     * Chart of the inter-company measure per department; unlike the cost and count charts, each
     * value goes through DateTimeUtility.convertTimeToMinutes with the request before formatting.
     */
    public BarReportResponse getInterCompanyBar(BillListReportRequest requests, User user) {

        ResourceBundle messageResource = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(requests.getDateType());
        // Minute span plus one; drives the month-order versus year-order choice for date types
        // other than 5, 6 and 7.
        Long minDiff = dateTimeUtility.minDfiff(requests.getDateStart(), requests.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(requests);
        // One repository call supplies every row; getInterCompany is the measure read below.
        List<BarChartReportEntity> finalList = billDetailDepartmentBarReportRepository.getDepartmentBar(requests);
        ArrayList<BarChartSeriesEntity> chartSeries = new ArrayList<>();
        // Department groups in first-seen order; each holds at least one row.
        Map<Object, List<BarChartReportEntity>> lists = finalList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));
        // Label list whose size sets the length of every series' data.
        ArrayList<String> finalLabelList = barChartUtility.prepareLabelList(requests, messageResource, lists);
        // Calendar-month placement for date types 5, 6 and 7.
        if (requests.getDateType() == 7 || requests.getDateType() == 6 || requests.getDateType() == 5) {
            for (int j = 0; j < lists.keySet().size(); j++) {

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                // Groups with id -1 are skipped here and collected into "Other" afterwards.
                if (lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentId() != -1) { // Filter Other

                    barChartSeriesEntity.setName(lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < lists.get(lists.keySet().toArray()[j]).size(); k++) {
                        if (lists.get(lists.keySet().toArray()[j]).get(k).getInterCompany() != null) {
                            // Month minus one selects the column, so month 2 gives index 1. The
                            // raw inter-company value and the request go to convertTimeToMinutes,
                            // and its result is formatted to the requested digits and parsed into
                            // a Double.
                            monthList.set((lists.get(lists.keySet().toArray()[j]).get(k).getMonth()).shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(lists.get(lists.keySet().toArray()[j]).get(k).getInterCompany(), requests), requests.getDigitsAfterFloatPoint())));

                        }
                    }
                    barChartSeriesEntity.setData(monthList);
                    chartSeries.add(barChartSeriesEntity);
                }

            }

            // "Other" is built only when a key equals Integer -1.
            if (lists.keySet().stream().anyMatch(p -> p.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                for (int k = 0; k < lists.get(-1).size(); k++) {
                    if (lists.get(-1).get(k).getInterCompany() != null) {
                        // Id -1 values get the same conversion and month-minus-one placement.
                        monthList.set((lists.get(-1).get(k).getMonth()).shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(lists.get(-1).get(k).getInterCompany(), requests), requests.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messageResource.getString("Other"));
                barChartSeriesEntity.setData(monthList);
                chartSeries.add(barChartSeriesEntity);
            }
        } else if (minDiff <= 527041 || monthDiff == 12) { //is in Year
            // Month-order series for spans of at most 527041 minutes or a month count of 12.
            for (int j = 0; j < lists.keySet().size(); j++) {

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                if (lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentId() != -1) { // Filter Other

                    barChartSeriesEntity.setName(lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < lists.get(lists.keySet().toArray()[j]).size(); k++) {
                        if (lists.get(lists.keySet().toArray()[j]).get(k).getInterCompany() != null) {
                            // Month order is the unshifted index; the converted value replaces the
                            // filler in that slot.
                            monthList.set(lists.get(lists.keySet().toArray()[j]).get(k).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(lists.get(lists.keySet().toArray()[j]).get(k).getInterCompany(), requests), requests.getDigitsAfterFloatPoint())));

                        }
                    }
                    barChartSeriesEntity.setData(monthList);
                    chartSeries.add(barChartSeriesEntity);
                }

            }

            if (lists.keySet().stream().anyMatch(p -> p.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                for (int k = 0; k < lists.get(-1).size(); k++) {
                    if (lists.get(-1).get(k).getInterCompany() != null) {
                        // "Other" values placed by month order after the same conversion.
                        monthList.set(lists.get(-1).get(k).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(lists.get(-1).get(k).getInterCompany(), requests), requests.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messageResource.getString("Other"));
                barChartSeriesEntity.setData(monthList);
                chartSeries.add(barChartSeriesEntity);
            }
        } else if (minDiff >= 527040) {
            // Year-order series for spans above 527041 minutes with a month count other than 12.
            for (int j = 0; j < lists.keySet().size(); j++) {

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                if (lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentId() != -1) { // Filter Other

                    barChartSeriesEntity.setName(lists.get(lists.keySet().toArray()[j]).get(0).getDepartmentName());
                    for (int k = 0; k < lists.get(lists.keySet().toArray()[j]).size(); k++) {
                        if (lists.get(lists.keySet().toArray()[j]).get(k).getInterCompany() != null) {
                            // Year order 2 writes the third column; repeated year orders
                            // overwrite.
                            monthList.set(lists.get(lists.keySet().toArray()[j]).get(k).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(lists.get(lists.keySet().toArray()[j]).get(k).getInterCompany(), requests), requests.getDigitsAfterFloatPoint())));

                        }
                    }
                    barChartSeriesEntity.setData(monthList);
                    chartSeries.add(barChartSeriesEntity);
                }

            }

            if (lists.keySet().stream().anyMatch(p -> p.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> monthList = barChartUtility.fillWithZeros(finalLabelList.size());

                for (int k = 0; k < lists.get(-1).size(); k++) {
                    if (lists.get(-1).get(k).getInterCompany() != null) {
                        // Id -1 values placed by year order.
                        monthList.set(lists.get(-1).get(k).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(lists.get(-1).get(k).getInterCompany(), requests), requests.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(messageResource.getString("Other"));
                barChartSeriesEntity.setData(monthList);
                chartSeries.add(barChartSeriesEntity);
            }


        }

        // Titles read the bill_detail_department_header_inter_company message.
        return BarReportResponse.builder()
                .categories(finalLabelList)
                .reportTitle(messageResource.getString("bill_detail_department_header_inter_company"))
                .yAxisTitle(messageResource.getString("bill_detail_department_header_inter_company"))
                .series(chartSeries)
                .build();

    }

    /**
     * Chart of domestic calls per department; like the inter-company chart, each value passes
     * through convertTimeToMinutes with the filter before formatting.
     */
    public BarReportResponse getDomesticCallBar(BillListReportRequest filter, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(filter.getDateType());

        // totalMinDifferenceDate is the raw minute span plus one; a raw 600000 gives 600001.
        Long totalMinDifferenceDate = dateTimeUtility.minDfiff(filter.getDateStart(), filter.getDateEnd()) + 1L;
        // A month count of 12 keeps month-order columns regardless of the minute span.
        int differenceInMonths = dateTimeUtility.getMonthDiff(filter);


        // All rows come from this call; the domestic call value is read from each.
        List<BarChartReportEntity> definedPackets = billDetailDepartmentBarReportRepository
                .getDepartmentBar(filter);

        ArrayList<BarChartSeriesEntity> billDetailTallerReportSeriesEntities = new ArrayList<>();
        // Grouped by department id into a LinkedHashMap, so series follow first-seen order.
        Map<Object, List<BarChartReportEntity>> departmentIdListMap = definedPackets.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));

        // Label list sizes the data lists and becomes the categories.
        ArrayList<String> labelList = barChartUtility.prepareLabelList(filter,messages, departmentIdListMap);

        // date types 5, 6 and 7 are bucketed by calendar month
        if (filter.getDateType() == 7 || filter.getDateType() == 6 || filter.getDateType() == 5) {
            // Calendar-month series, one per named department; stack "1" is shared with every
            // other series.
            for (int i = 0; i < departmentIdListMap.keySet().size(); i++) {
                BarChartSeriesEntity tallerSerie = new BarChartSeriesEntity();
                tallerSerie.setStack("1");
                ArrayList<Object> dataEntries = barChartUtility.fillWithZeros(labelList.size());
                if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    tallerSerie.setName(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).size(); j++) {
                        // The if has no braces, so it guards only the following set call; a null
                        // domestic call value leaves its column unchanged, and month 5 writes
                        // index 4.
                        if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticCall() != null)
                            dataEntries.set(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticCall(), filter), filter.getDigitsAfterFloatPoint())));
                    }
                    tallerSerie.setData(dataEntries);
                    billDetailTallerReportSeriesEntities.add(tallerSerie);
                }
            }
            // "Other" is added only if a key equals Integer -1, and always after the named series.
            if (departmentIdListMap.keySet().stream().anyMatch(entry -> entry.equals(-1))) {
                BarChartSeriesEntity otherTallerSerie = new BarChartSeriesEntity();
                ArrayList<Object> otherDataEntries = barChartUtility.fillWithZeros(labelList.size());
                for (int j = 0; j < departmentIdListMap.get(-1).size(); j++) {
                    // Id -1 values converted and placed by month minus one.
                    if (departmentIdListMap.get(-1).get(j).getDomesticCall() != null)
                        otherDataEntries.set(departmentIdListMap.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(departmentIdListMap.get(-1).get(j).getDomesticCall(), filter), filter.getDigitsAfterFloatPoint())));
                }
                otherTallerSerie.setStack("1");
                otherTallerSerie.setName(messages.getString("Other"));
                otherTallerSerie.setData(otherDataEntries);
                billDetailTallerReportSeriesEntities.add(otherTallerSerie);
            }

        } else if (totalMinDifferenceDate > 527041L && !(differenceInMonths == 12)) {
            if (totalMinDifferenceDate>=527040L) {
                // Year-order series for spans above 527041 minutes with a month count other than
                // 12.
                for (int i = 0; i < departmentIdListMap.keySet().size(); i++) {
                    BarChartSeriesEntity tallerSerie = new BarChartSeriesEntity();
                    tallerSerie.setStack("1");
                    ArrayList<Object> dataEntries = barChartUtility.fillWithZeros(labelList.size());
                    if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        tallerSerie.setName(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).size(); j++) {
                            // Year order is the zero-based column; converted values are formatted
                            // to the filter's digit count.
                            if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticCall() != null)
                                dataEntries.set(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticCall(), filter), filter.getDigitsAfterFloatPoint())));
                        }
                        tallerSerie.setData(dataEntries);
                        billDetailTallerReportSeriesEntities.add(tallerSerie);
                    }
                }
                if (departmentIdListMap.keySet().stream().anyMatch(entry -> entry.equals(-1))) {
                    BarChartSeriesEntity otherTallerSerie = new BarChartSeriesEntity();
                    ArrayList<Object> otherDataEntries = barChartUtility.fillWithZeros(labelList.size());
                    for (int j = 0; j < departmentIdListMap.get(-1).size(); j++) {
                        // "Other" placed by year order.
                        if (departmentIdListMap.get(-1).get(j).getDomesticCall() != null)
                            otherDataEntries.set(departmentIdListMap.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(departmentIdListMap.get(-1).get(j).getDomesticCall(), filter), filter.getDigitsAfterFloatPoint())));
                    }
                    otherTallerSerie.setStack("1");
                    otherTallerSerie.setName(messages.getString("Other"));
                    otherTallerSerie.setData(otherDataEntries);
                    billDetailTallerReportSeriesEntities.add(otherTallerSerie);
                }
            }
        } else {
            // Month-order series for the remaining requests: span at most 527041 minutes or a
            // month count of 12.
            for (int i = 0; i < departmentIdListMap.keySet().size(); i++) {
                BarChartSeriesEntity tallerSerie = new BarChartSeriesEntity();
                tallerSerie.setStack("1");
                ArrayList<Object> dataEntries = barChartUtility.fillWithZeros(labelList.size());
                if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    tallerSerie.setName(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).size(); j++) {
                        // Month order 3 writes the fourth column; no offset is applied.
                        if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticCall() != null)
                            dataEntries.set(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticCall(), filter), filter.getDigitsAfterFloatPoint())));
                    }
                    tallerSerie.setData(dataEntries);
                    billDetailTallerReportSeriesEntities.add(tallerSerie);
                }
            }
            if (departmentIdListMap.keySet().stream().anyMatch(entry -> entry.equals(-1))) {
                BarChartSeriesEntity otherTallerSerie = new BarChartSeriesEntity();
                ArrayList<Object> otherDataEntries = barChartUtility.fillWithZeros(labelList.size());
                for (int j = 0; j < departmentIdListMap.get(-1).size(); j++) {
                    // Id -1 rows placed by month order.
                    if (departmentIdListMap.get(-1).get(j).getDomesticCall() != null)
                        otherDataEntries.set(departmentIdListMap.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(departmentIdListMap.get(-1).get(j).getDomesticCall(), filter), filter.getDigitsAfterFloatPoint())));
                }
                otherTallerSerie.setStack("1");
                otherTallerSerie.setName(messages.getString("Other"));
                otherTallerSerie.setData(otherDataEntries);
                billDetailTallerReportSeriesEntities.add(otherTallerSerie);
            }
        }

        // Titles read the bill_detail_department_header_domestic_call message.
        return BarReportResponse.builder()
                .categories(labelList)
                .reportTitle(messages.getString("bill_detail_department_header_domestic_call"))
                .yAxisTitle(messages.getString("bill_detail_department_header_domestic_call"))
                .series(billDetailTallerReportSeriesEntities)
                .build();
    }

    /**
     * Chart of domestic SMS per department; values are formatted directly, with no time
     * conversion.
     */
    public BarReportResponse getDomesticSmsBar(BillListReportRequest filter, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(filter.getDateType());

        // Minute span plus one; 527041 or less means month-order columns.
        Long totalMinDifferenceDate = dateTimeUtility.minDfiff(filter.getDateStart(), filter.getDateEnd()) + 1L;
        int differenceInMonths = dateTimeUtility.getMonthDiff(filter);


        // Rows from the single repository call; getDomesticSms is the measure.
        List<BarChartReportEntity> definedPackets = billDetailDepartmentBarReportRepository
                .getDepartmentBar(filter);

        ArrayList<BarChartSeriesEntity> billDetailTallerReportSeriesEntities = new ArrayList<>();
        // Department groups in first-seen order.
        Map<Object, List<BarChartReportEntity>> departmentIdListMap = definedPackets.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));

        // Labels sized from the request and groups.
        ArrayList<String> labelList = barChartUtility.prepareLabelList(filter,messages, departmentIdListMap);

        // date types 5, 6 and 7 are bucketed by calendar month
        if (filter.getDateType() == 7 || filter.getDateType() == 6 || filter.getDateType() == 5) {
            // Calendar-month series for date types 5, 6 and 7.
            for (int i = 0; i < departmentIdListMap.keySet().size(); i++) {
                BarChartSeriesEntity tallerSerie = new BarChartSeriesEntity();
                tallerSerie.setStack("1");
                ArrayList<Object> dataEntries = barChartUtility.fillWithZeros(labelList.size());
                if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    tallerSerie.setName(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).size(); j++) {
                        // getDomesticSms is handed to formatFloatingPoint as is; month 8 writes
                        // index 7.
                        if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticSms() != null)
                            dataEntries.set(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticSms(), filter.getDigitsAfterFloatPoint())));
                    }
                    tallerSerie.setData(dataEntries);
                    billDetailTallerReportSeriesEntities.add(tallerSerie);
                }
            }
            // "Other" built only when a key equals Integer -1.
            if (departmentIdListMap.keySet().stream().anyMatch(entry -> entry.equals(-1))) {
                BarChartSeriesEntity otherTallerSerie = new BarChartSeriesEntity();
                ArrayList<Object> otherDataEntries = barChartUtility.fillWithZeros(labelList.size());
                for (int j = 0; j < departmentIdListMap.get(-1).size(); j++) {
                    // Id -1 values placed by month minus one.
                    if (departmentIdListMap.get(-1).get(j).getDomesticSms() != null)
                        otherDataEntries.set(departmentIdListMap.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(departmentIdListMap.get(-1).get(j).getDomesticSms(), filter.getDigitsAfterFloatPoint())));
                }
                otherTallerSerie.setStack("1");
                otherTallerSerie.setName(messages.getString("Other"));
                otherTallerSerie.setData(otherDataEntries);
                billDetailTallerReportSeriesEntities.add(otherTallerSerie);
            }

        } else if (totalMinDifferenceDate > 527041L && !(differenceInMonths == 12)) {
            if (totalMinDifferenceDate>=527040L) {
                // Year-order series: span above 527041 minutes, month count not 12.
                for (int i = 0; i < departmentIdListMap.keySet().size(); i++) {
                    BarChartSeriesEntity tallerSerie = new BarChartSeriesEntity();
                    tallerSerie.setStack("1");
                    ArrayList<Object> dataEntries = barChartUtility.fillWithZeros(labelList.size());
                    if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        tallerSerie.setName(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).size(); j++) {
                            // Year order is used as the index unchanged.
                            if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticSms() != null)
                                dataEntries.set(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticSms(), filter.getDigitsAfterFloatPoint())));
                        }
                        tallerSerie.setData(dataEntries);
                        billDetailTallerReportSeriesEntities.add(tallerSerie);
                    }
                }
                if (departmentIdListMap.keySet().stream().anyMatch(entry -> entry.equals(-1))) {
                    BarChartSeriesEntity otherTallerSerie = new BarChartSeriesEntity();
                    ArrayList<Object> otherDataEntries = barChartUtility.fillWithZeros(labelList.size());
                    for (int j = 0; j < departmentIdListMap.get(-1).size(); j++) {
                        // "Other" placed by year order.
                        if (departmentIdListMap.get(-1).get(j).getDomesticSms() != null)
                            otherDataEntries.set(departmentIdListMap.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(departmentIdListMap.get(-1).get(j).getDomesticSms(), filter.getDigitsAfterFloatPoint())));
                    }
                    otherTallerSerie.setStack("1");
                    otherTallerSerie.setName(messages.getString("Other"));
                    otherTallerSerie.setData(otherDataEntries);
                    billDetailTallerReportSeriesEntities.add(otherTallerSerie);
                }
            }
        } else {
            // Month-order series for spans up to 527041 minutes or exactly 12 months.
            for (int i = 0; i < departmentIdListMap.keySet().size(); i++) {
                BarChartSeriesEntity tallerSerie = new BarChartSeriesEntity();
                tallerSerie.setStack("1");
                ArrayList<Object> dataEntries = barChartUtility.fillWithZeros(labelList.size());
                if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    tallerSerie.setName(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).size(); j++) {
                        // Month order is the unshifted index; repeated orders overwrite.
                        if (departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticSms() != null)
                            dataEntries.set(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(departmentIdListMap.get(departmentIdListMap.keySet().toArray()[i]).get(j).getDomesticSms(), filter.getDigitsAfterFloatPoint())));
                    }
                    tallerSerie.setData(dataEntries);
                    billDetailTallerReportSeriesEntities.add(tallerSerie);
                }
            }
            if (departmentIdListMap.keySet().stream().anyMatch(entry -> entry.equals(-1))) {
                BarChartSeriesEntity otherTallerSerie = new BarChartSeriesEntity();
                ArrayList<Object> otherDataEntries = barChartUtility.fillWithZeros(labelList.size());
                for (int j = 0; j < departmentIdListMap.get(-1).size(); j++) {
                    // Id -1 rows by month order.
                    if (departmentIdListMap.get(-1).get(j).getDomesticSms() != null)
                        otherDataEntries.set(departmentIdListMap.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(departmentIdListMap.get(-1).get(j).getDomesticSms(), filter.getDigitsAfterFloatPoint())));
                }
                otherTallerSerie.setStack("1");
                otherTallerSerie.setName(messages.getString("Other"));
                otherTallerSerie.setData(otherDataEntries);
                billDetailTallerReportSeriesEntities.add(otherTallerSerie);
            }
        }

        // Titles read the bill_detail_department_header_domestic_sms message.
        return BarReportResponse.builder()
                .categories(labelList)
                .reportTitle(messages.getString("bill_detail_department_header_domestic_sms"))
                .yAxisTitle(messages.getString("bill_detail_department_header_domestic_sms"))
                .series(billDetailTallerReportSeriesEntities)
                .build();
    }

	/**
	 * Chart of domestic internet per department. Date types 5 to 7 use calendar months; otherwise
	 * a nested test picks year order or month order.
	 */
	public BarReportResponse getDomesticInternetBar(BillListReportRequest request, User requester) {

		ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(requester.getLocale()));
		Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		// Minute span plus one, boxed as Long for the comparisons below.
		Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
		int monthDiff = dateTimeUtility.getMonthDiff(request);
		List<BarChartReportEntity> domesticInternet = billDetailDepartmentBarReportRepository
				.getDepartmentBar(request);
		ArrayList<BarChartSeriesEntity> listSeries = new ArrayList<>();
		// Groups rows by department id in first-seen order.
		Map<Object, List<BarChartReportEntity>> dataGrouped = domesticInternet.stream()
				.collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));
		// Column labels; their count sizes each data list.
		ArrayList<String> listColumnNames = barChartUtility.prepareLabelList(request, resourceBundle, dataGrouped);

		// Calendar-month branch for date types 5, 6 and 7.
		if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
			for (int i = 0; i < dataGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				barChartSeriesEntity.setStack("1");
				ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
				// The first row's id decides the whole group, since a group shares one id.
				if (((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentId() != -1)) {
					barChartSeriesEntity.setName((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentName());
					for (int j = 0; j < (dataGrouped.get(dataGrouped.keySet().toArray()[i])).size(); j++) {
						if ((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getDomesticInternet() != null) {
							// Assigning to int unboxes getMonth, so a null month throws
							// NullPointerException here; month 1 becomes index 0 after the
							// subtraction below.
							int valueMonthOfYear = (dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getMonth();
							listData.set(valueMonthOfYear - 1, Double.valueOf(Formatter
									.formatFloatingPoint((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j)
											.getDomesticInternet(), request.getDigitsAfterFloatPoint())));
						}
					}
					barChartSeriesEntity.setData(listData);
					listSeries.add(barChartSeriesEntity);
				}
			}
			// "Other" is built only when a key equals Integer -1.
			if (dataGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
				for (int j = 0; j < dataGrouped.get(-1).size(); j++) {
					if (dataGrouped.get(-1).get(j).getDomesticInternet() != null) {
						// Same unboxing and month-minus-one placement for id -1 rows.
						int valueMonthOfYear = dataGrouped.get(-1).get(j).getMonth();
						listData.set(valueMonthOfYear - 1,
								Double.valueOf(Formatter.formatFloatingPoint(dataGrouped.get(-1).get(j).getDomesticInternet(),
										request.getDigitsAfterFloatPoint())));
					}
				}
				barChartSeriesEntity.setStack("1");
				barChartSeriesEntity.setName(resourceBundle.getString("Other"));
				barChartSeriesEntity.setData(listData);
				listSeries.add(barChartSeriesEntity);
			}
		} else {
			// For other date types, year order needs a span above 527041 minutes and a month count
			// other than 12; otherwise the month-order else below runs.
			if (minDiff > 527041 && monthDiff != 12) {
				if (minDiff >= 527040) {
					for (int i = 0; i < dataGrouped.keySet().size(); i++) {
						BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
						barChartSeriesEntity.setStack("1");
						ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
						if (((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentId() != -1)) {
							barChartSeriesEntity.setName((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentName());
							for (int j = 0; j < (dataGrouped.get(dataGrouped.keySet().toArray()[i])).size(); j++) {
								if ((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getDomesticInternet() != null) {
									// Year order 1 writes the second column; the value is
									// formatted with the requested digits.
									listData.set((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getYearOrder(),
											Double.valueOf(Formatter.formatFloatingPoint((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j)
													.getDomesticInternet(), request.getDigitsAfterFloatPoint())));
								}
							}
							barChartSeriesEntity.setData(listData);
							listSeries.add(barChartSeriesEntity);
						}
					}
					if (dataGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
						BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
						ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
						for (int j = 0; j < dataGrouped.get(-1).size(); j++) {
							if (dataGrouped.get(-1).get(j).getDomesticInternet() != null) {
								// Id -1 rows placed by year order.
								listData.set(dataGrouped.get(-1).get(j).getYearOrder(),
										Double.valueOf(Formatter.formatFloatingPoint(dataGrouped.get(-1).get(j).getDomesticInternet(),
												request.getDigitsAfterFloatPoint())));
							}
						}
						barChartSeriesEntity.setStack("1");
						barChartSeriesEntity.setName(resourceBundle.getString("Other"));
						barChartSeriesEntity.setData(listData);
						listSeries.add(barChartSeriesEntity);
					}
				}
			} else {
				// Month-order series: span at most 527041 minutes, or a month count of exactly 12.
				for (int i = 0; i < dataGrouped.keySet().size(); i++) {
					BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
					barChartSeriesEntity.setStack("1");
					ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
					if (((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentId() != -1)) {
						barChartSeriesEntity.setName((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentName());
						for (int j = 0; j < (dataGrouped.get(dataGrouped.keySet().toArray()[i])).size(); j++) {
							if ((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getDomesticInternet() != null) {
								// Month order is used unshifted.
								listData.set((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getMonthOrder(),
										Double.valueOf(Formatter.formatFloatingPoint((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j)
												.getDomesticInternet(), request.getDigitsAfterFloatPoint())));
							}
						}
						barChartSeriesEntity.setData(listData);
						listSeries.add(barChartSeriesEntity);
					}
				}
				if (dataGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
					BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
					ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
					for (int j = 0; j < dataGrouped.get(-1).size(); j++) {
						if (dataGrouped.get(-1).get(j).getDomesticInternet() != null) {
							// "Other" placed by month order.
							listData.set(dataGrouped.get(-1).get(j).getMonthOrder(),
									Double.valueOf(Formatter.formatFloatingPoint(dataGrouped.get(-1).get(j).getDomesticInternet(),
											request.getDigitsAfterFloatPoint())));
						}
					}
					barChartSeriesEntity.setStack("1");
					barChartSeriesEntity.setName(resourceBundle.getString("Other"));
					barChartSeriesEntity.setData(listData);
					listSeries.add(barChartSeriesEntity);
				}
			}
		}
		// Titles read the bill_detail_department_header_domestic_internet message.
		return BarReportResponse.builder().categories(listColumnNames)
				.reportTitle(resourceBundle.getString("bill_detail_department_header_domestic_internet"))
				.yAxisTitle(resourceBundle.getString("bill_detail_department_header_domestic_internet"))
				.series(listSeries).build();
	}

	/**
	 * Chart of roaming calls per department; each value goes through convertTimeToMinutes with the
	 * request before formatting. The layout follows getDomesticInternetBar: calendar months first,
	 * then a nested year-or-month test.
	 */
	public BarReportResponse getRoamingCallBar(BillListReportRequest request, User requester) {

		ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(requester.getLocale()));
		Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		// Minute span plus one used by the nested test.
		Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
		int monthDiff = dateTimeUtility.getMonthDiff(request);
		List<BarChartReportEntity> domesticInternet = billDetailDepartmentBarReportRepository
				.getDepartmentBar(request);
		ArrayList<BarChartSeriesEntity> listSeries = new ArrayList<>();
		Map<Object, List<BarChartReportEntity>> dataGrouped = domesticInternet.stream()
				.collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));
		// Column labels sized from the grouped rows.
		ArrayList<String> listColumnNames = barChartUtility.prepareLabelList(request, resourceBundle, dataGrouped);
		// Calendar-month branch for date types 5, 6 and 7.
		if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
			for (int i = 0; i < dataGrouped.keySet().size(); i++) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				barChartSeriesEntity.setStack("1");
				ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
				if (((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentId() != -1)) {
					barChartSeriesEntity.setName((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentName());
					for (int j = 0; j < (dataGrouped.get(dataGrouped.keySet().toArray()[i])).size(); j++) {
						if ((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getRoamingCall() != null) {
							// Unboxes the month into an int; month 11 then writes index 10.
							int valueMonthOfYear = (dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getMonth();
							// The converted roaming call value is formatted and parsed to Double
							// before storage.
							listData.set(valueMonthOfYear - 1, Double.valueOf(Formatter.formatFloatingPoint(
									DateTimeUtility.convertTimeToMinutes((dataGrouped.get(dataGrouped.keySet().toArray()[i]))
											.get(j).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
						}
					}
					barChartSeriesEntity.setData(listData);
					listSeries.add(barChartSeriesEntity);
				}
			}
			if (dataGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
				BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
				ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
				for (int j = 0; j < dataGrouped.get(-1).size(); j++) {
					if (dataGrouped.get(-1).get(j).getRoamingCall() != null) {
						// Id -1 rows get the same unboxing and month-minus-one placement.
						int valueMonthOfYear = dataGrouped.get(-1).get(j).getMonth();
						listData.set(valueMonthOfYear - 1, Double.valueOf(Formatter.formatFloatingPoint(
								DateTimeUtility.convertTimeToMinutes(dataGrouped.get(-1).get(j).getRoamingCall(), request),
								request.getDigitsAfterFloatPoint())));
					}
				}
				barChartSeriesEntity.setStack("1");
				barChartSeriesEntity.setName(resourceBundle.getString("Other"));
				barChartSeriesEntity.setData(listData);
				listSeries.add(barChartSeriesEntity);
			}
		} else {
			// Year order needs a span above 527041 minutes with a month count other than 12.
			if (minDiff > 527041 && monthDiff != 12) {
				if (minDiff >= 527040) {
					for (int i = 0; i < dataGrouped.keySet().size(); i++) {
						BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
						barChartSeriesEntity.setStack("1");
						ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
						if (((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentId() != -1)) {
							barChartSeriesEntity.setName((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentName());
							for (int j = 0; j < (dataGrouped.get(dataGrouped.keySet().toArray()[i])).size(); j++) {
								if ((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getRoamingCall() != null) {
									// Year order is the zero-based column for the converted value.
									listData.set((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getYearOrder(),
											Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes((dataGrouped
													.get(dataGrouped.keySet().toArray()[i])).get(j).getRoamingCall(), request),
													request.getDigitsAfterFloatPoint())));
								}
							}
							barChartSeriesEntity.setData(listData);
							listSeries.add(barChartSeriesEntity);
						}
					}
					if (dataGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
						BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
						ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
						for (int j = 0; j < dataGrouped.get(-1).size(); j++) {
							if (dataGrouped.get(-1).get(j).getRoamingCall() != null) {
								// "Other" placed by year order after the same conversion.
								listData.set(dataGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(
										DateTimeUtility.convertTimeToMinutes(dataGrouped.get(-1).get(j).getRoamingCall(), request),
										request.getDigitsAfterFloatPoint())));
							}
						}
						barChartSeriesEntity.setStack("1");
						barChartSeriesEntity.setName(resourceBundle.getString("Other"));
						barChartSeriesEntity.setData(listData);
						listSeries.add(barChartSeriesEntity);
					}
				}
			} else {
				// Month-order series for the remaining requests.
				for (int i = 0; i < dataGrouped.keySet().size(); i++) {
					BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
					barChartSeriesEntity.setStack("1");
					ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
					if (((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentId() != -1)) {
						barChartSeriesEntity.setName((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(0).getDepartmentName());
						for (int j = 0; j < (dataGrouped.get(dataGrouped.keySet().toArray()[i])).size(); j++) {
							if ((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getRoamingCall() != null) {
								// Month order is used without shift; repeated orders overwrite.
								listData.set((dataGrouped.get(dataGrouped.keySet().toArray()[i])).get(j).getMonthOrder(),
										Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes((dataGrouped
												.get(dataGrouped.keySet().toArray()[i])).get(j).getRoamingCall(), request),
												request.getDigitsAfterFloatPoint())));
							}
						}
						barChartSeriesEntity.setData(listData);
						listSeries.add(barChartSeriesEntity);
					}
				}
				if (dataGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
					BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
					ArrayList<Object> listData = barChartUtility.fillWithZeros(listColumnNames.size());
					for (int j = 0; j < dataGrouped.get(-1).size(); j++) {
						if (dataGrouped.get(-1).get(j).getRoamingCall() != null) {
							// Id -1 rows by month order.
							listData.set(dataGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(
									DateTimeUtility.convertTimeToMinutes(dataGrouped.get(-1).get(j).getRoamingCall(), request),
									request.getDigitsAfterFloatPoint())));
						}
					}
					barChartSeriesEntity.setStack("1");
					barChartSeriesEntity.setName(resourceBundle.getString("Other"));
					barChartSeriesEntity.setData(listData);
					listSeries.add(barChartSeriesEntity);
				}
			}
		}
		// Titles read the bill_detail_department_header_roaming_call message.
		return BarReportResponse.builder().categories(listColumnNames)
				.reportTitle(resourceBundle.getString("bill_detail_department_header_roaming_call"))
				.yAxisTitle(resourceBundle.getString("bill_detail_department_header_roaming_call"))
				.series(listSeries).build();
	}

    /**
     * Chart of roaming SMS per department. Inside the else, the month-order test comes first and
     * year order is the fallback; values are formatted without conversion.
     */
    public BarReportResponse getRoamingSmsBar(BillListReportRequest req, User user) {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(req.getDateType());

        // Minute span plus one; a raw 527040 gives 527041 and still passes the month-order test.
        Long minutesDiff = (dateTimeUtility.minDfiff(req.getDateStart(), req.getDateEnd())) + 1L;
        // Month count; a value of 12 forces month order below even past the minute threshold.
        int yearAndTotalMonthsDiff = dateTimeUtility.getMonthDiff(req);

        // Rows for every department from one call; getRoamingSms is the measure.
        List<BarChartReportEntity> scatterReports = billDetailDepartmentBarReportRepository.getDepartmentBar(req);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntities = new ArrayList<>();

        // LinkedHashMap grouping keeps first-seen order for the series.
        Map<Object, List<BarChartReportEntity>> groupedByObject = scatterReports.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId,
                        LinkedHashMap::new,
                        Collectors.toList()));
        // Labels whose count sizes every data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(req, bundle, groupedByObject);

        // Date types 5, 6 and 7 are placed by calendar month
        if (req.getDateType() == 7 || req.getDateType() == 6 || req.getDateType() == 5) {
            // One series per named department, placed by calendar month.
            for(int i = 0; i < groupedByObject.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                if( groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentId() != -1 ) {
                    barChartSeriesEntity.setName(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentName());
                    for(int j = 0; j < groupedByObject.get(groupedByObject.keySet().toArray()[i]).size(); j++) {
                        if(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                            // Month 2 writes index 1; the value is formatted with the requested
                            // digits.
                            seriesData.set(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingSms()
                                            , req.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeriesEntity.setData(seriesData);
                    barChartSeriesEntities.add(barChartSeriesEntity);
                }
            }

            // Entries without a department (id -1) go into one "Other" series
            if(groupedByObject.keySet().stream().anyMatch(key -> key.equals(-1))) {
                // "Other" series for the id -1 group.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                for(int j = 0; j < groupedByObject.get(-1).size(); j++) {
                    if(groupedByObject.get(-1).get(j).getRoamingSms() != null) {
                        // Id -1 rows placed by month minus one.
                        seriesData.set(groupedByObject.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        groupedByObject.get(-1).get(j).getRoamingSms()
                                        , req.getDigitsAfterFloatPoint())));
                    }
                }

                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(bundle.getString("Other"));
                barChartSeriesEntity.setData(seriesData);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }

        } else {
            // Ranges up to about a year (or exactly twelve months) are placed by month order
            if(minutesDiff <= 527041L || yearAndTotalMonthsDiff == 12) {
                // Month-order series; "about a year" here means at most 527041 minutes after the
                // added minute.
                for(int i = 0; i < groupedByObject.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if( groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentId() != -1 ) {
                        barChartSeriesEntity.setName(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentName());
                        for(int j = 0; j < groupedByObject.get(groupedByObject.keySet().toArray()[i]).size(); j++) {
                            if(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                                // Month order is the unshifted index.
                                seriesData.set(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingSms()
                                                , req.getDigitsAfterFloatPoint())));
                            }
                        }

                        barChartSeriesEntity.setData(seriesData);
                        barChartSeriesEntities.add(barChartSeriesEntity);
                    }
                }

                // "Other" added only when a key equals Integer -1.
                if(groupedByObject.keySet().stream().anyMatch(key -> key.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for(int j = 0; j < groupedByObject.get(-1).size(); j++) {
                        if(groupedByObject.get(-1).get(j).getRoamingSms() != null) {
                            // Id -1 rows by month order.
                            seriesData.set(groupedByObject.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedByObject.get(-1).get(j).getRoamingSms()
                                            , req.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    barChartSeriesEntity.setData(seriesData);
                    barChartSeriesEntities.add(barChartSeriesEntity);
                }

            } else {
                // Longer ranges are placed by year order
                if (minutesDiff >= 527040L) {
                    // Year-order series for spans of at least 527042 minutes with a month count
                    // other than 12.
                    for(int i = 0; i < groupedByObject.keySet().size(); i++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                        if( groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentId() != -1 ) {
                            barChartSeriesEntity.setName(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentName());
                            for(int j = 0; j < groupedByObject.get(groupedByObject.keySet().toArray()[i]).size(); j++) {
                                if(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                                    // Year order 0 fills the first column.
                                    seriesData.set(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(
                                                    groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingSms()
                                                    , req.getDigitsAfterFloatPoint())));
                                }
                            }

                            barChartSeriesEntity.setData(seriesData);
                            barChartSeriesEntities.add(barChartSeriesEntity);
                        }
                    }

                    if(groupedByObject.keySet().stream().anyMatch(key -> key.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for(int j = 0; j < groupedByObject.get(-1).size(); j++) {
                            if(groupedByObject.get(-1).get(j).getRoamingSms() != null) {
                                // Id -1 rows by year order.
                                seriesData.set(groupedByObject.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                groupedByObject.get(-1).get(j).getRoamingSms()
                                                , req.getDigitsAfterFloatPoint())));
                            }
                        }

                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        barChartSeriesEntity.setData(seriesData);
                        barChartSeriesEntities.add(barChartSeriesEntity);
                    }
                }
            }
        }

        // Titles read the bill_detail_department_header_roaming_sms message.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_department_header_roaming_sms"))
                .yAxisTitle(bundle.getString("bill_detail_department_header_roaming_sms"))
                .series(barChartSeriesEntities)
                .build();
    }

    /**
     * Chart of roaming internet per department, laid out like getRoamingSmsBar and reading
     * getRoamingInternet without conversion.
     */
    public BarReportResponse getRoamingInternetBar(BillListReportRequest req, User user) {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(req.getDateType());

        // Minute span plus one for the month-order test below.
        Long minutesDiff = (dateTimeUtility.minDfiff(req.getDateStart(), req.getDateEnd())) + 1L;
        int yearAndTotalMonthsDiff = dateTimeUtility.getMonthDiff(req);

        // Single repository call for all departments.
        List<BarChartReportEntity> scatterReports = billDetailDepartmentBarReportRepository.getDepartmentBar(req);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntities = new ArrayList<>();

        // First-seen department order via LinkedHashMap.
        Map<Object, List<BarChartReportEntity>> groupedByObject = scatterReports.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId,
                        LinkedHashMap::new,
                        Collectors.toList()));
        // Labels fix the length of each data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(req, bundle, groupedByObject);

        // Date types 5, 6 and 7 are placed by calendar month
        if (req.getDateType() == 7 || req.getDateType() == 6 || req.getDateType() == 5) {
            // Calendar-month series for date types 5, 6 and 7.
            for(int i = 0; i < groupedByObject.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                if( groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentId() != -1 ) {
                    barChartSeriesEntity.setName(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentName());
                    for(int j = 0; j < groupedByObject.get(groupedByObject.keySet().toArray()[i]).size(); j++) {
                        if(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                            // Month 6 writes index 5; values are formatted and parsed to Double.
                            seriesData.set(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingInternet()
                                            , req.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeriesEntity.setData(seriesData);
                    barChartSeriesEntities.add(barChartSeriesEntity);
                }
            }

            // Entries without a department (id -1) go into one "Other" series
            if(groupedByObject.keySet().stream().anyMatch(key -> key.equals(-1))) {
                // "Other" series for id -1 rows.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                for(int j = 0; j < groupedByObject.get(-1).size(); j++) {
                    if(groupedByObject.get(-1).get(j).getRoamingInternet() != null) {
                        // Id -1 rows by month minus one.
                        seriesData.set(groupedByObject.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        groupedByObject.get(-1).get(j).getRoamingInternet()
                                        , req.getDigitsAfterFloatPoint())));
                    }
                }

                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(bundle.getString("Other"));
                barChartSeriesEntity.setData(seriesData);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }

        } else {
            // Ranges up to about a year (or exactly twelve months) are placed by month order
            if(minutesDiff <= 527041L || yearAndTotalMonthsDiff == 12) {
                // Month-order series for spans at most 527041 minutes or exactly 12 months.
                for(int i = 0; i < groupedByObject.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if( groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentId() != -1 ) {
                        barChartSeriesEntity.setName(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentName());
                        for(int j = 0; j < groupedByObject.get(groupedByObject.keySet().toArray()[i]).size(); j++) {
                            if(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                                // Month order used unshifted.
                                seriesData.set(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingInternet()
                                                , req.getDigitsAfterFloatPoint())));
                            }
                        }

                        barChartSeriesEntity.setData(seriesData);
                        barChartSeriesEntities.add(barChartSeriesEntity);
                    }
                }

                if(groupedByObject.keySet().stream().anyMatch(key -> key.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for(int j = 0; j < groupedByObject.get(-1).size(); j++) {
                        if(groupedByObject.get(-1).get(j).getRoamingInternet() != null) {
                            // Id -1 rows by month order.
                            seriesData.set(groupedByObject.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedByObject.get(-1).get(j).getRoamingInternet()
                                            , req.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    barChartSeriesEntity.setData(seriesData);
                    barChartSeriesEntities.add(barChartSeriesEntity);
                }

            } else {
                // Longer ranges are placed by year order
                if (minutesDiff >= 527040L) {
                    // Year-order series for longer spans whose month count is not 12.
                    for(int i = 0; i < groupedByObject.keySet().size(); i++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                        if( groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentId() != -1 ) {
                            barChartSeriesEntity.setName(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentName());
                            for(int j = 0; j < groupedByObject.get(groupedByObject.keySet().toArray()[i]).size(); j++) {
                                if(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                                    // Year order is the column index; later rows with the same
                                    // order overwrite.
                                    seriesData.set(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(
                                                    groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingInternet()
                                                    , req.getDigitsAfterFloatPoint())));
                                }
                            }

                            barChartSeriesEntity.setData(seriesData);
                            barChartSeriesEntities.add(barChartSeriesEntity);
                        }
                    }

                    if(groupedByObject.keySet().stream().anyMatch(key -> key.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for(int j = 0; j < groupedByObject.get(-1).size(); j++) {
                            if(groupedByObject.get(-1).get(j).getRoamingInternet() != null) {
                                // Id -1 rows by year order.
                                seriesData.set(groupedByObject.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                groupedByObject.get(-1).get(j).getRoamingInternet()
                                                , req.getDigitsAfterFloatPoint())));
                            }
                        }

                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        barChartSeriesEntity.setData(seriesData);
                        barChartSeriesEntities.add(barChartSeriesEntity);
                    }
                }
            }
        }

        // Titles read the bill_detail_department_header_roaming_internet message.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_department_header_roaming_internet"))
                .yAxisTitle(bundle.getString("bill_detail_department_header_roaming_internet"))
                .series(barChartSeriesEntities)
                .build();
    }

	/**
	 * Chart of abroad calls per department; values pass through convertTimeToMinutes with the
	 * request, and the branch order matches the cost chart.
	 */
	public BarReportResponse getAbroadCallBar(BillListReportRequest r, User user) {
		ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		Constants.Headers.RELATIVE_DATE_TYPES.contains(r.getDateType());
		// Minute span plus one; 1L keeps the sum a long for the boxed Long.
		Long minDiff = dateTimeUtility.minDfiff(r.getDateStart(), r.getDateEnd()) + 1L;
		int monthDiff = dateTimeUtility.getMonthDiff(r);
		List<BarChartReportEntity> result;
		// Rows for every department from one repository call.
		result = billDetailDepartmentBarReportRepository.getDepartmentBar(r);
		ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

		// Grouping by department id keeps first-seen order.
		Map<Object, List<BarChartReportEntity>> list = result.stream()
				.collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));

		// Column labels sized from the grouped rows.
		ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(r, rb, list);

		// Calendar-month placement for date types 5, 6 and 7.
		if (r.getDateType() == 7 || r.getDateType() == 6 || r.getDateType() == 5) {
			for (int i = 0; i < list.keySet().size(); i++) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				serie.setStack("1");
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (list.get(list.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
					serie.setName(list.get(list.keySet().toArray()[i]).get(0).getDepartmentName());
					for (int j = 0; j < list.get(list.keySet().toArray()[i]).size(); j++) {
						// Unbraced if: only the next set is guarded. The month is narrowed with
						// shortValue and reduced by one, so month 12 gives index 11.
						if (list.get(list.keySet().toArray()[i]).get(j).getAbroadCall() != null)
							dt.set(list.get(list.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double
									.valueOf(Formatter.formatFloatingPoint(
											DateTimeUtility.convertTimeToMinutes(list.get(list.keySet().toArray()[i]).get(j).getAbroadCall(), r),
											r.getDigitsAfterFloatPoint())));
					}
					serie.setData(dt);
					series.add(serie);
				}
			}
			// "Other" built only when a key equals Integer -1.
			if (list.keySet().stream().anyMatch(e -> e.equals(-1))) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < list.get(-1).size(); j++) {
					// Id -1 values converted and placed by month minus one.
					if (list.get(-1).get(j).getAbroadCall() != null)
						dt.set(list.get(-1).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(
								DateTimeUtility.convertTimeToMinutes(list.get(-1).get(j).getAbroadCall(), r), r.getDigitsAfterFloatPoint())));
				}
				serie.setStack("1");
				serie.setName(rb.getString("Other"));
				serie.setData(dt);
				series.add(serie);
			}
		} else if (minDiff <= 527041 || monthDiff == 12) {
			// Month-order series for spans up to 527041 minutes or a month count of 12.
			for (int i = 0; i < list.keySet().size(); i++) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				serie.setStack("1");
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (list.get(list.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
					serie.setName(list.get(list.keySet().toArray()[i]).get(0).getDepartmentName());
					for (int j = 0; j < list.get(list.keySet().toArray()[i]).size(); j++) {
						// Month order is the unshifted index for the converted value.
						if (list.get(list.keySet().toArray()[i]).get(j).getAbroadCall() != null)
							dt.set(list.get(list.keySet().toArray()[i]).get(j).getMonthOrder(),
									Double.valueOf(Formatter.formatFloatingPoint(
											DateTimeUtility.convertTimeToMinutes(list.get(list.keySet().toArray()[i]).get(j).getAbroadCall(), r),
											r.getDigitsAfterFloatPoint())));
					}
					serie.setData(dt);
					series.add(serie);
				}
			}
			if (list.keySet().stream().anyMatch(e -> e.equals(-1))) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < list.get(-1).size(); j++) {
					// "Other" values placed by month order.
					if (list.get(-1).get(j).getAbroadCall() != null)
						dt.set(list.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(
								DateTimeUtility.convertTimeToMinutes(list.get(-1).get(j).getAbroadCall(), r), r.getDigitsAfterFloatPoint())));
				}
				serie.setStack("1");
				serie.setName(rb.getString("Other"));
				serie.setData(dt);
				series.add(serie);
			}
		} else if (minDiff >= 527040) {
			// Year-order series for the remaining longer spans.
			for (int i = 0; i < list.keySet().size(); i++) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				serie.setStack("1");
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (list.get(list.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
					serie.setName(list.get(list.keySet().toArray()[i]).get(0).getDepartmentName());
					for (int j = 0; j < list.get(list.keySet().toArray()[i]).size(); j++) {
						// Year order 1 writes the second column.
						if (list.get(list.keySet().toArray()[i]).get(j).getAbroadCall() != null)
							dt.set(list.get(list.keySet().toArray()[i]).get(j).getYearOrder(),
									Double.valueOf(Formatter.formatFloatingPoint(
											DateTimeUtility.convertTimeToMinutes(list.get(list.keySet().toArray()[i]).get(j).getAbroadCall(), r),
											r.getDigitsAfterFloatPoint())));
					}
					serie.setData(dt);
					series.add(serie);
				}
			}
			if (list.keySet().stream().anyMatch(e -> e.equals(-1))) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < list.get(-1).size(); j++) {
					// Id -1 values placed by year order.
					if (list.get(-1).get(j).getAbroadCall() != null)
						dt.set(list.get(-1).get(j).getYearOrder(),
								Double.valueOf(Formatter.formatFloatingPoint(
										DateTimeUtility.convertTimeToMinutes(list.get(-1).get(j).getAbroadCall(), r),
										r.getDigitsAfterFloatPoint())));
				}
				serie.setStack("1");
				serie.setName(rb.getString("Other"));
				serie.setData(dt);
				series.add(serie);
			}
		}
		// Titles read the bill_detail_department_header_abroad_call message.
		return BarReportResponse.builder().categories(columnLabelArray)
				.reportTitle(rb.getString("bill_detail_department_header_abroad_call"))
				.yAxisTitle(rb.getString("bill_detail_department_header_abroad_call")).series(series).build();
	}

	/**
	 * Chart of abroad SMS per department; same layout as getAbroadCallBar but values are formatted
	 * directly without conversion.
	 */
	public BarReportResponse getAbroadSmsBar(BillListReportRequest r, User user) {
		ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		Constants.Headers.RELATIVE_DATE_TYPES.contains(r.getDateType());
		// Minute span plus one for the month-order and year-order tests.
		Long minDiff = dateTimeUtility.minDfiff(r.getDateStart(), r.getDateEnd()) + 1L;
		int monthDiff = dateTimeUtility.getMonthDiff(r);
		List<BarChartReportEntity> result;
		// One call supplies all rows; getAbroadSms is read below.
		result = billDetailDepartmentBarReportRepository.getDepartmentBar(r);
		ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

		// Department groups in first-seen order.
		Map<Object, List<BarChartReportEntity>> list = result.stream()
				.collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId, LinkedHashMap::new, Collectors.toList()));

		// Labels fix the length of every data list.
		ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(r, rb, list);

		// Calendar-month branch for date types 5, 6 and 7.
		if (r.getDateType() == 7 || r.getDateType() == 6 || r.getDateType() == 5) {
			for (int i = 0; i < list.keySet().size(); i++) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				serie.setStack("1");
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (list.get(list.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
					serie.setName(list.get(list.keySet().toArray()[i]).get(0).getDepartmentName());
					for (int j = 0; j < list.get(list.keySet().toArray()[i]).size(); j++) {
						// Month narrowed with shortValue, minus one: month 3 writes index 2.
						if (list.get(list.keySet().toArray()[i]).get(j).getAbroadSms() != null)
							dt.set(list.get(list.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
									Double.valueOf(
											Formatter.formatFloatingPoint(list.get(list.keySet().toArray()[i]).get(j).getAbroadSms(),
													r.getDigitsAfterFloatPoint())));
					}
					serie.setData(dt);
					series.add(serie);
				}
			}
			// "Other" only when a key equals Integer -1.
			if (list.keySet().stream().anyMatch(e -> e.equals(-1))) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < list.get(-1).size(); j++) {
					// Id -1 rows by month minus one.
					if (list.get(-1).get(j).getAbroadSms() != null)
						dt.set(list.get(-1).get(j).getMonth().shortValue() - 1, Double
								.valueOf(Formatter.formatFloatingPoint(list.get(-1).get(j).getAbroadSms(), r.getDigitsAfterFloatPoint())));
				}
				serie.setStack("1");
				serie.setName(rb.getString("Other"));
				serie.setData(dt);
				series.add(serie);
			}
		} else if (minDiff <= 527041 || monthDiff == 12) {
			// Month-order series: span at most 527041 minutes or month count 12.
			for (int i = 0; i < list.keySet().size(); i++) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				serie.setStack("1");
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (list.get(list.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
					serie.setName(list.get(list.keySet().toArray()[i]).get(0).getDepartmentName());
					for (int j = 0; j < list.get(list.keySet().toArray()[i]).size(); j++) {
						// Month order is used as is.
						if (list.get(list.keySet().toArray()[i]).get(j).getAbroadSms() != null)
							dt.set(list.get(list.keySet().toArray()[i]).get(j).getMonthOrder(),
									Double.valueOf(
											Formatter.formatFloatingPoint(list.get(list.keySet().toArray()[i]).get(j).getAbroadSms(),
													r.getDigitsAfterFloatPoint())));
					}
					serie.setData(dt);
					series.add(serie);
				}
			}
			if (list.keySet().stream().anyMatch(e -> e.equals(-1))) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < list.get(-1).size(); j++) {
					// Id -1 rows by month order.
					if (list.get(-1).get(j).getAbroadSms() != null)
						dt.set(list.get(-1).get(j).getMonthOrder(), Double
								.valueOf(Formatter.formatFloatingPoint(list.get(-1).get(j).getAbroadSms(), r.getDigitsAfterFloatPoint())));
				}
				serie.setStack("1");
				serie.setName(rb.getString("Other"));
				serie.setData(dt);
				series.add(serie);
			}
		} else if (minDiff >= 527040) {
			// Year-order series for longer spans with a month count other than 12.
			for (int i = 0; i < list.keySet().size(); i++) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				serie.setStack("1");
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (list.get(list.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
					serie.setName(list.get(list.keySet().toArray()[i]).get(0).getDepartmentName());
					for (int j = 0; j < list.get(list.keySet().toArray()[i]).size(); j++) {
						// Year order is the zero-based column.
						if (list.get(list.keySet().toArray()[i]).get(j).getAbroadSms() != null)
							dt.set(list.get(list.keySet().toArray()[i]).get(j).getYearOrder(),
									Double.valueOf(
											Formatter.formatFloatingPoint(list.get(list.keySet().toArray()[i]).get(j).getAbroadSms(),
													r.getDigitsAfterFloatPoint())));
					}
					serie.setData(dt);
					series.add(serie);
				}
			}
			if (list.keySet().stream().anyMatch(e -> e.equals(-1))) {
				BarChartSeriesEntity serie = new BarChartSeriesEntity();
				ArrayList<Object> dt = barChartUtility.fillWithZeros(columnLabelArray.size());
				for (int j = 0; j < list.get(-1).size(); j++) {
					// Id -1 rows by year order.
					if (list.get(-1).get(j).getAbroadSms() != null)
						dt.set(list.get(-1).get(j).getYearOrder(), Double
								.valueOf(Formatter.formatFloatingPoint(list.get(-1).get(j).getAbroadSms(), r.getDigitsAfterFloatPoint())));
				}
				serie.setStack("1");
				serie.setName(rb.getString("Other"));
				serie.setData(dt);
				series.add(serie);
			}
		}
		// Titles read the bill_detail_department_header_abroad_sms message.
		return BarReportResponse.builder().categories(columnLabelArray)
				.reportTitle(rb.getString("bill_detail_department_header_abroad_sms"))
				.yAxisTitle(rb.getString("bill_detail_department_header_abroad_sms")).series(series).build();
	}

    /**
     * Chart of item cost per department; values come from getItemCost, turned to text and
     * formatted, and the title uses a chart-title message key.
     */
    public BarReportResponse getItemBillCost(BillListReportRequest request, User user) {
        ResourceBundle bundle
                = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Boolean isItRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Minute span plus one; at most 527041 means month-order columns.
        Long minDiff =
                dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Rows for all departments from one call.
        List<BarChartReportEntity> entities = billDetailDepartmentBarReportRepository.getDepartmentBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // First-seen grouping by department id.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId,
                        LinkedHashMap::new, Collectors.toList()));

        // Labels whose size sets each data list's length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Calendar-month branch for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // Month 1 writes index 0; the item cost is formatted to the requested
                            // digits and parsed to Double.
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
            // "Other" only when a key equals Integer -1.
            if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getItemCost() != null) {
                        // Id -1 item costs by month minus one.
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
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // Month order for spans up to 527041 minutes or exactly 12 months; otherwise the
            // year-order test below.
            if (minDiff <= 527041 || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                // Month order used unshifted; repeated orders overwrite.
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
                            // Id -1 rows by month order.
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
                // Year-order series for spans above 527041 minutes with a month count other than
                // 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                // Year order is the zero-based column.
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
                            // Id -1 rows by year order.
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
        // Titles read the bill_detail_department_chart_title_item_cost message.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_department_chart_title_item_cost"))
                .yAxisTitle(bundle.getString("bill_detail_department_chart_title_item_cost"))
                .series(series)
                .build();
    }

    /**
     * Chart of one dynamic column per department; the column is picked by the normalized sort key,
     * and stored values are taken from each row's dynamic value map without formatting.
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest request, User user) {
        ResourceBundle bundle =
                ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Only computed; nothing below reads it.
        Boolean isItRelativeDateType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        int monthDiff =
                dateTimeUtility.getMonthDiff(request);
        // Minute span plus one for the month-order test.
        Long minDiff =
                dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // All rows for the chart from one repository call.
        List<BarChartReportEntity> entities = billDetailDepartmentBarReportRepository.getDepartmentBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Normalizes the sort key by stripping first and then removing every "-". The order
        // differs from the optional methods, so "- a" becomes " a" here but "a" there.
        String sort = request.getSort().strip().replace("-", "");

        // First-seen grouping by department id.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId,
                        LinkedHashMap::new, Collectors.toList()));

        // Labels sized from the request and groups.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Calendar-month branch for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                            // Stores getDynamicValues().get(sort) unformatted at month minus one.
                            // A row whose map lacks the key puts null into its column instead of
                            // keeping the filler, and getDigitsAfterFloatPoint is not applied
                            // here.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // "Other" only when a key equals Integer -1.
            if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDynamicValues() != null) {
                        // Id -1 rows store their raw dynamic value by month minus one.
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
            // Month order for spans up to 527041 minutes or a month count of 12.
            if (minDiff <= 527041 || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                // Month order is the unshifted index for the raw dynamic value.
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
                            // Id -1 rows by month order.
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
                // Year-order series for longer spans with a month count other than 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null) {
                                // Year order is the zero-based column; later rows with the same
                                // order overwrite.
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
                            // Id -1 rows by year order.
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
        // Finds the sort key among the filter's aliases. The key must be present: indexOf returns
        // -1 otherwise, and get(-1) on the names list throws IndexOutOfBoundsException after all
        // series are built.
        int idx = request.getBillItemTypeFilter().getAliases().indexOf(sort);
        // Aliases and names are read as parallel lists, so the name at the alias's index becomes
        // both titles.
        String name = request.getBillItemTypeFilter().getNames().get(idx);
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(name)
                .yAxisTitle(name)
                .series(series)
                .build();
    }

    public BillDetailDepartmentBarReportService(final BarChartUtility barChartUtility,
            final DateTimeUtility dateTimeUtility,
            final BillDetailDepartmentBarReportRepository billDetailDepartmentBarReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.billDetailDepartmentBarReportRepository = billDetailDepartmentBarReportRepository;
    }

}
