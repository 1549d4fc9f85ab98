/*
 * Builds the stacked bar charts for the personal bill list dashboard, one public method per
 * plotted measure. Every method follows the same path: it loads rows from
 * BillListPersonBarReportRepository.getPersonBar, groups them by user id in first-seen order, and
 * asks BarChartUtility for the category labels. It then writes each row's value into a zero-filled
 * list, at a slot picked from the request's date type and range length. Rows whose user id is -1
 * are pooled into one localized "Other" series, appended after the named users. The class holds
 * only the three injected collaborators and keeps no per-call state of its own, so the methods do
 * not depend on one another.
 */
package com.evberex.communicationsuite.services.dashboards.bar.bill.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.list.BillListPersonBarReportRepository;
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

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Bar Report service class bill list report page (personal dashboard )
 *
 **/
@Service
@AllArgsConstructor
public class BillListPersonBarReportService {
    /**
     * Builds the category label list and the zero-filled data lists. The size of the label list
     * fixes how many slots every series in a response has.
     */
    private BarChartUtility barChartUtility;
    /**
     * Supplies the two range measures that choose the slot index for each row: minDfiff on the
     * request's start and end, and getMonthDiff on the whole request.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Source of the per-user rows. getPersonBar is the only query used, and each public method
     * calls it once with the request as received.
     */
    private BillListPersonBarReportRepository billListPersonBarReportRepository;


    /**
     * Charts getOptional1 per user. Title and y-axis come from the custom column definition that
     * matches the request's sort field, not from the message bundle, so the heading is the
     * user-defined column name.
     */
    public BarReportResponse getOptional1Bar(BillListReportRequest billListReportRequest, User user) {

        // Messages are read in the user's locale and used for both the label list and the "Other"
        // series name. new Locale takes the stored string as a language code, and a bundle without
        // an "Other" key makes getString throw MissingResourceException.
        ResourceBundle rbArgument = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // Adds one to the minDfiff result before the one-year comparison below. For example, a
        // 30-day range counted as 43200 minutes becomes 43201 and stays on the month-order path.
        Long minDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;
        // The value matters only when it equals 12. That exact value keeps even a range longer
        // than a year on the month-order path.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // If the query returns an empty list, the grouped map is empty and no loop body runs. The
        // response then carries the labels and an empty series list.
        List<BarChartReportEntity> barChartReportEntityList = billListPersonBarReportRepository.getPersonBar(billListReportRequest);    //getting bar chart data from database
        // Named user series are added first and the Other series last, and the chart receives them
        // in that order.
        ArrayList<BarChartSeriesEntity> optional1BarSeries = new ArrayList<>();                                 //bar chart series data

        // groupingBy into a LinkedHashMap keeps users in the order their first row arrives from
        // the repository, and that order becomes the series order. Every group holds at least one
        // row, so the get(0) calls below always find an element.
        Map<Object, List<BarChartReportEntity>> optional1EntityListGrouped =                                    //grouping data by user
                barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

        // The grouped map is passed in so the utility can derive the categories. Every data list
        // below is sized to labels.size(), so each row index used later must fall inside that
        // length.
        ArrayList<String> labels = barChartUtility.prepareLabelList(billListReportRequest, rbArgument, optional1EntityListGrouped);       //label data

        // Date types 5, 6 and 7 skip the range-length test entirely and go to the final else
        // branch, which slots rows by calendar month.
        if (billListReportRequest.getDateType() != 7 &&
                billListReportRequest.getDateType() != 6 &&
                billListReportRequest.getDateType() != 5)
        {
            //ranges longer than a year (in minutes) are shown per year
            if (minDiff > 527041L && monthDiff != 12) {
                // Reached when minDiff exceeds 527041 and getMonthDiff is not 12. 527040 is 366
                // days of 1440 minutes. For example, a 400-day range gives 576000 plus one, so
                // rows here are slotted by getYearOrder.
                if (minDiff >= 527040L) {

                    // Walks users by position. keySet().toArray()[i] yields the i-th user in the
                    // map's insertion order, which stays stable because the map is not changed
                    // during the loop.
                    for (int i = 0; i < optional1EntityListGrouped.keySet().size(); i++) {
                        // A series object is created even for the -1 group. It is dropped when the
                        // check below fails, because only named users reach the add call.
                        BarChartSeriesEntity optional1SeriesEntity = new BarChartSeriesEntity();
                        // Every series, the Other series included, uses stack "1", so all users
                        // pile into one column per label instead of standing side by side.
                        optional1SeriesEntity.setStack("1");
                        // Starting from zeros means a label with no row for this user shows 0
                        // rather than a missing bar.
                        ArrayList<Object> optional1data = barChartUtility.fillWithZeros(labels.size());         //series data with zero values
                        // All rows in a group share the grouping id, so testing the first row
                        // decides for the whole group. The -1 group is skipped here and built
                        // afterwards, which puts Other after all named users.
                        if (optional1EntityListGrouped.get(optional1EntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                            // The series name is taken from the first row only. A different user
                            // name on a later row of the same group is ignored.
                            optional1SeriesEntity.setName(optional1EntityListGrouped.get(optional1EntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                            // Rows with a null getOptional1 leave their slot at zero.
                            // ArrayList.set replaces the value, so with two rows of equal
                            // getYearOrder the later row wins. An index at or past labels.size()
                            // makes set throw IndexOutOfBoundsException.
                            for (int j = 0; j < optional1EntityListGrouped.get(optional1EntityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // The value goes through toString, is formatted by Formatter with
                                // getDigitsAfterFloatPoint digits after the point, and is parsed
                                // back by Double.valueOf. Each filled slot therefore holds a
                                // Double, and an unreadable string throws NumberFormatException.
                                if (optional1EntityListGrouped.get(optional1EntityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null)
                                    optional1data.set(optional1EntityListGrouped.get(optional1EntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(optional1EntityListGrouped.get(optional1EntityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(),
                                                    billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                            // The list is attached only after all of this user's rows are written,
                            // so the series carries the final values.
                            optional1SeriesEntity.setData(optional1data);
                            // Only groups that passed the -1 check are added, so no unnamed series
                            // appears among the users.
                            optional1BarSeries.add(optional1SeriesEntity);
                        }
                    }
                    // Rows with user id -1 are charted together under one localized name. This
                    // test makes sure that series is built only when such rows exist.
                    if (optional1EntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                        BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                        // The Other series gets its own zero-filled list of the same label length,
                        // so its slots line up with the users' slots.
                        ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());                   //add other series part
                        // Reads the -1 group directly by key. The fill rule is the same as in the
                        // user loop, indexed by getYearOrder as in this branch.
                        for (int j = 0; j < optional1EntityListGrouped.get(-1).size(); j++) {
                            if (optional1EntityListGrouped.get(-1).get(j).getOptional1() != null)
                                otherSeriesData.set(optional1EntityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(optional1EntityListGrouped.get(-1).get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        seriesOther.setStack("1");
                        // The name comes from the bundle key "Other" rather than from row data, so
                        // the label follows the user's locale.
                        seriesOther.setName(rbArgument.getString("Other"));
                        seriesOther.setData(otherSeriesData);
                        // Added after the user loop has finished, so Other is the last entry of
                        // the series list in this branch.
                        optional1BarSeries.add(seriesOther);
                    }
                }
            } else {
                // Month-order path. It covers ranges up to 527041 minutes and any range where
                // getMonthDiff is exactly 12. For example, 43201 arrives here, and so does 600001
                // when getMonthDiff returns 12.
                for (int i = 0; i < optional1EntityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity optional1SeriesEntity = new BarChartSeriesEntity();
                    // Same shared stack as the year-order branch, so the chart form does not
                    // change between branches.
                    optional1SeriesEntity.setStack("1");

                    ArrayList<Object> optional1data = barChartUtility.fillWithZeros(labels.size());
                    // The -1 group fails this test and is left to the block after the loop.
                    if (optional1EntityListGrouped.get(optional1EntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                        optional1SeriesEntity.setName(optional1EntityListGrouped.get(optional1EntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                        // Each row lands at its getMonthOrder slot. Null values keep the zero, and
                        // with two rows of one month order the later row wins.
                        for (int j = 0; j < optional1EntityListGrouped.get(optional1EntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (optional1EntityListGrouped.get(optional1EntityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null)
                                optional1data.set(optional1EntityListGrouped.get(optional1EntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(optional1EntityListGrouped.get(optional1EntityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        optional1SeriesEntity.setData(optional1data);
                        // One series per named user, in the grouped map's insertion order.
                        optional1BarSeries.add(optional1SeriesEntity);
                    }
                }
                // Same -1 test as the year branch. Without -1 rows no Other series is added.
                if (optional1EntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                    BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                    ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                    // Fills the Other list by getMonthOrder, the same index the users used in this
                    // branch, so the stacked parts sit under the same label.
                    for (int j = 0; j < optional1EntityListGrouped.get(-1).size(); j++) {
                        if (optional1EntityListGrouped.get(-1).get(j).getOptional1() != null)
                            otherSeriesData.set(optional1EntityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(optional1EntityListGrouped.get(-1).get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    seriesOther.setStack("1");
                    // A localized "Other" label again. A bundle without the key throws
                    // MissingResourceException here.
                    seriesOther.setName(rbArgument.getString("Other"));
                    seriesOther.setData(otherSeriesData);
                    optional1BarSeries.add(seriesOther);
                }
            }
        }
        else
        {
            // Calendar-month path for date types 5, 6 and 7. Range length plays no part here.
            for (int i=0;i<optional1EntityListGrouped.keySet().size();i++){
                BarChartSeriesEntity optional1SeriesEntity = new BarChartSeriesEntity();
                optional1SeriesEntity.setStack("1");

                // Sized to the label count, like every list in this method, so the months a row
                // can carry are bounded by labels.size().
                ArrayList<Object> optional1Data = barChartUtility.fillWithZeros(labels.size());
                if (optional1EntityListGrouped.get(optional1EntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    // As in the other branches, the first row's user name titles the series.
                    optional1SeriesEntity.setName(optional1EntityListGrouped.get(optional1EntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    for (int j=0;j<optional1EntityListGrouped.get(optional1EntityListGrouped.keySet().toArray()[i]).size();j++){
                        // getMonth() - 1 turns a 1-based month into a list index: month 1 fills
                        // slot 0 and month 12 fills slot 11. A month of 0 gives -1, and set then
                        // throws IndexOutOfBoundsException.
                        if (optional1EntityListGrouped.get(optional1EntityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null)
                            optional1Data.set(optional1EntityListGrouped.get(optional1EntityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                    Double.valueOf(Formatter.formatFloatingPoint(optional1EntityListGrouped.get(optional1EntityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    // The zero-filled list, with any monthly values written in, becomes the series
                    // data.
                    optional1SeriesEntity.setData(optional1Data);
                    optional1BarSeries.add(optional1SeriesEntity);
                }
            }
            // The Other series exists only when at least one row carries user id -1.
            if(optional1EntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                for(int j=0; j < optional1EntityListGrouped.get(-1).size(); j++) {
                    // The Other rows use the same getMonth() - 1 mapping, so their bars sit under
                    // the same labels as the users' bars.
                    if (optional1EntityListGrouped.get(-1).get(j).getOptional1() != null)
                        otherSeriesData.set(optional1EntityListGrouped.get(-1).get(j).getMonth()-1,
                                Double.valueOf(Formatter.formatFloatingPoint(optional1EntityListGrouped.get(-1).get(j).getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                }
                seriesOther.setStack("1");
                seriesOther.setName(rbArgument.getString("Other"));
                seriesOther.setData(otherSeriesData);
                // Appended after the user series, keeping Other last in this branch as in the two
                // others.
                optional1BarSeries.add(seriesOther);
            }
        }
        // reportTitle and yAxisTitle get the same string: the column name of the first custom
        // definition whose placeholder equals the sort value with every "-" removed and outer
        // whitespace stripped. For example, sort "-optional1" matches placeholder "optional1".
        // With no match the title is "Unknown", and a null placeholder name reached in the filter
        // throws NullPointerException.
        return BarReportResponse
                .builder()
                .categories(labels)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(columnDefinition -> columnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(columnDefinition -> columnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(optional1BarSeries)
                .build();
    }

    /**
     * Charts getOptional2 per user along the same path as getOptional1Bar. The title again comes
     * from the custom column matched by the sort field, so it names whatever column the request is
     * sorted by.
     */
    public BarReportResponse getOptional2Bar(BillListReportRequest billListReportRequest, User user) {

        // A bundle lookup per call. The locale drives both the label list and the Other series
        // name.
        ResourceBundle rbArgument = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // minDfiff of the request's start and end, plus one, is compared below with 527041 to
        // choose year order over month order.
        Long minDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;
        // Only the value 12 changes the outcome: it keeps the month-order path for long ranges.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Runs the same getPersonBar query as every other method here. Only the field read from
        // each row differs between the charts.
        List<BarChartReportEntity> barChartReportEntityList = billListPersonBarReportRepository.getPersonBar(billListReportRequest);             //getting bar chart data from database
        ArrayList<BarChartSeriesEntity> optional2BarSeries = new ArrayList<>();                                 //bar chart series data

        // Insertion-ordered grouping, so a user's series position follows the position of that
        // user's first row in the result.
        Map<Object, List<BarChartReportEntity>> optional2EntityListGrouped =                                    //grouping data by user
                barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

        // labels.size() sets the length of every data list built in this method.
        ArrayList<String> labels = barChartUtility.prepareLabelList(billListReportRequest, rbArgument, optional2EntityListGrouped);            //label data

        // Any date type other than 5, 6 or 7 goes through the range-length test.
        if (billListReportRequest.getDateType() != 7 &&
                billListReportRequest.getDateType() != 6 &&
                billListReportRequest.getDateType() != 5)
        {
            //ranges longer than a year (in minutes) are shown per year
            if (minDiff > 527041L && monthDiff != 12) {
                // Year-order path for long ranges. For example, 500 days gives 720000 plus one,
                // above 527041, so each row lands at its getYearOrder slot, unless getMonthDiff is
                // 12.
                if (minDiff >= 527040L) {
                    // Iterates the grouped users in insertion order, including the -1 group, which
                    // the check below then skips.
                    for (int i = 0; i < optional2EntityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity optional2SeriesEntity = new BarChartSeriesEntity();
                        // The shared stack id stacks every series into one bar per label.
                        optional2SeriesEntity.setStack("1");

                        // A fresh zero-filled list per user, so one user's values never end up in
                        // another user's series.
                        ArrayList<Object> optional2data = barChartUtility.fillWithZeros(labels.size());         //series data with zero values
                        // The -1 group is excluded here and gathered separately, which keeps Other
                        // out of the named series.
                        if (optional2EntityListGrouped.get(optional2EntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                            optional2SeriesEntity.setName(optional2EntityListGrouped.get(optional2EntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                            // Null getOptional2 values keep the zero. For equal getYearOrder
                            // values the later row overwrites the earlier one.
                            for (int j = 0; j < optional2EntityListGrouped.get(optional2EntityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Formatting uses the request's digit count and parses the result
                                // back to Double, the same as for optional 1.
                                if (optional2EntityListGrouped.get(optional2EntityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null)
                                    optional2data.set(optional2EntityListGrouped.get(optional2EntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(optional2EntityListGrouped.get(optional2EntityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(),
                                                    billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                            optional2SeriesEntity.setData(optional2data);
                            // Each named user adds exactly one series.
                            optional2BarSeries.add(optional2SeriesEntity);
                        }
                    }
                    // Scans the grouped keys for -1, so the Other series is built only when such
                    // rows exist.
                    if (optional2EntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                        BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                        ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());                   //add other series part
                        // Fills the Other list by getYearOrder, the same index the named series
                        // used in this branch.
                        for (int j = 0; j < optional2EntityListGrouped.get(-1).size(); j++) {
                            if (optional2EntityListGrouped.get(-1).get(j).getOptional2() != null)
                                otherSeriesData.set(optional2EntityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(optional2EntityListGrouped.get(-1).get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        seriesOther.setStack("1");
                        // The localized Other label. A missing key throws
                        // MissingResourceException.
                        seriesOther.setName(rbArgument.getString("Other"));
                        seriesOther.setData(otherSeriesData);
                        // Appended last, after all named users.
                        optional2BarSeries.add(seriesOther);
                    }
                }
            } else {
                // Month-order path: ranges of at most 527041 minutes, or a getMonthDiff of 12. For
                // example, a 90-day range of 129600 plus one arrives here.
                for (int i = 0; i < optional2EntityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity optional2SeriesEntity = new BarChartSeriesEntity();
                    optional2SeriesEntity.setStack("1");

                    ArrayList<Object> optional2data = barChartUtility.fillWithZeros(labels.size());
                    // Groups with id -1 bypass the named-series code and are handled after the
                    // loop.
                    if (optional2EntityListGrouped.get(optional2EntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                        optional2SeriesEntity.setName(optional2EntityListGrouped.get(optional2EntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                        // Slot is getMonthOrder. Null values are skipped, and two rows with the
                        // same order resolve to the last one.
                        for (int j = 0; j < optional2EntityListGrouped.get(optional2EntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (optional2EntityListGrouped.get(optional2EntityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null)
                                optional2data.set(optional2EntityListGrouped.get(optional2EntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(optional2EntityListGrouped.get(optional2EntityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        optional2SeriesEntity.setData(optional2data);
                        // Named series are added in grouped-map order.
                        optional2BarSeries.add(optional2SeriesEntity);
                    }
                }
                // The Other block runs only if -1 rows were returned.
                if (optional2EntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                    BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                    ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                    // Other series indexed by getMonthOrder, like the users in this branch.
                    for (int j = 0; j < optional2EntityListGrouped.get(-1).size(); j++) {
                        if (optional2EntityListGrouped.get(-1).get(j).getOptional2() != null)
                            otherSeriesData.set(optional2EntityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(optional2EntityListGrouped.get(-1).get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    seriesOther.setStack("1");
                    seriesOther.setName(rbArgument.getString("Other"));
                    seriesOther.setData(otherSeriesData);
                    // Other ends the list here too.
                    optional2BarSeries.add(seriesOther);
                }
            }
        }
        else
        {
            // Calendar-month path for date types 5, 6 and 7. Range length plays no part here.
            for (int i=0;i<optional2EntityListGrouped.keySet().size();i++){
                BarChartSeriesEntity optional2SeriesEntity = new BarChartSeriesEntity();
                optional2SeriesEntity.setStack("1");

                ArrayList<Object> optional2Data = barChartUtility.fillWithZeros(labels.size());
                // The first row's user id stands for the whole group, because grouping put only
                // equal ids together.
                if (optional2EntityListGrouped.get(optional2EntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    optional2SeriesEntity.setName(optional2EntityListGrouped.get(optional2EntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    for (int j=0;j<optional2EntityListGrouped.get(optional2EntityListGrouped.keySet().toArray()[i]).size();j++){
                        // Index getMonth() - 1, so a March row (3) fills slot 2. A month value
                        // outside 1 to labels.size() makes set throw IndexOutOfBoundsException.
                        if (optional2EntityListGrouped.get(optional2EntityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null)
                            optional2Data.set(optional2EntityListGrouped.get(optional2EntityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                    Double.valueOf(Formatter.formatFloatingPoint(optional2EntityListGrouped.get(optional2EntityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    optional2SeriesEntity.setData(optional2Data);
                    optional2BarSeries.add(optional2SeriesEntity);
                }
            }
            // The -1 rows follow the same month-minus-one mapping in their own series.
            if(optional2EntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                for(int j=0; j < optional2EntityListGrouped.get(-1).size(); j++) {
                    if (optional2EntityListGrouped.get(-1).get(j).getOptional2() != null)
                        otherSeriesData.set(optional2EntityListGrouped.get(-1).get(j).getMonth()-1,
                                Double.valueOf(Formatter.formatFloatingPoint(optional2EntityListGrouped.get(-1).get(j).getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                }
                seriesOther.setStack("1");
                // A localized label, as in the other branches.
                seriesOther.setName(rbArgument.getString("Other"));
                seriesOther.setData(otherSeriesData);
                optional2BarSeries.add(seriesOther);
            }
        }
        // The title lookup matches getOptional1Bar: the first definition whose placeholder equals
        // the hyphen-free, stripped sort value, or else "Unknown". It is used for both the report
        // title and the y-axis title.
        return BarReportResponse
                .builder()
                .categories(labels)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(columnDefinition -> columnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(columnDefinition -> columnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(optional2BarSeries)
                .build();
    }

    /**
     * Charts getOptional3 per user. The branch choice, slotting and Other handling are the same as
     * in getOptional1Bar, and the title comes from the sort-matched custom column.
     */
    public BarReportResponse getOptional3Bar(BillListReportRequest billListReportRequest, User user) {

        // Locale-specific messages for the labels and the Other name.
        ResourceBundle rbArgument = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // Plus one on minDfiff. For example, a minute count of 527040 becomes 527041, which is
        // still not above 527041 and so stays on the month-order path.
        Long minDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;
        // getMonthDiff reads the whole request. Only a result of 12 alters the branch taken below.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Same query as the sibling methods. An empty result yields a response with labels and no
        // series.
        List<BarChartReportEntity> barChartReportEntityList = billListPersonBarReportRepository.getPersonBar(billListReportRequest);             //getting bar chart data from database
        ArrayList<BarChartSeriesEntity> optional3BarSeries = new ArrayList<>();                                 //bar chart series data

        // Keys are whatever getUserId returns. The -1 key found here is what triggers the Other
        // series below.
        Map<Object, List<BarChartReportEntity>> optional3EntityListGrouped =                                    //grouping data by user
                barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

        // Labels depend on the grouped rows and the request, and their count bounds every slot
        // index used below.
        ArrayList<String> labels = barChartUtility.prepareLabelList(billListReportRequest, rbArgument, optional3EntityListGrouped);              //label data

        // Date types 5, 6 and 7 fall to the calendar-month branch at the end.
        if (billListReportRequest.getDateType() != 7 &&
                billListReportRequest.getDateType() != 6 &&
                billListReportRequest.getDateType() != 5)
        {
            //ranges longer than a year (in minutes) are shown per year
            if (minDiff > 527041L && monthDiff != 12) {
                // Long-range path indexed by getYearOrder. Entered when minDiff is above 527041
                // and getMonthDiff is not 12.
                if (minDiff >= 527040L) {
                    // One pass per grouped key. Positions come from the insertion-ordered key set.
                    for (int i = 0; i < optional3EntityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity optional3SeriesEntity = new BarChartSeriesEntity();
                        // A single stack "1" keeps all users in one column per label.
                        optional3SeriesEntity.setStack("1");

                        // Zero-filled, so a year with no row for this user still appears as 0.
                        ArrayList<Object> optionalData = barChartUtility.fillWithZeros(labels.size());              //series data with zero values
                        // Skips the -1 group, whose rows go into the Other series after this loop.
                        if (optional3EntityListGrouped.get(optional3EntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                            // The user name of the group's first row names the series.
                            optional3SeriesEntity.setName(optional3EntityListGrouped.get(optional3EntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                            // getYearOrder selects the slot. Null getOptional3 leaves 0, and
                            // repeated orders keep the last row's value.
                            for (int j = 0; j < optional3EntityListGrouped.get(optional3EntityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (optional3EntityListGrouped.get(optional3EntityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null)
                                    optionalData.set(optional3EntityListGrouped.get(optional3EntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(optional3EntityListGrouped.get(optional3EntityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(),
                                                    billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                            optional3SeriesEntity.setData(optionalData);
                            // Only named users are added in this loop.
                            optional3BarSeries.add(optional3SeriesEntity);
                        }
                    }
                    // Builds the Other series only when a -1 key is present.
                    if (optional3EntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                        BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                        ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());                   //add other series part
                        // Other values are written by getYearOrder, aligned with the user series.
                        for (int j = 0; j < optional3EntityListGrouped.get(-1).size(); j++) {
                            if (optional3EntityListGrouped.get(-1).get(j).getOptional3() != null)
                                otherSeriesData.set(optional3EntityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(optional3EntityListGrouped.get(-1).get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        seriesOther.setStack("1");
                        // The Other name is localized through the bundle.
                        seriesOther.setName(rbArgument.getString("Other"));
                        seriesOther.setData(otherSeriesData);
                        // Appended after all users.
                        optional3BarSeries.add(seriesOther);
                    }
                }
            } else {
                // Month-order path for short ranges, or when getMonthDiff is 12. For example, 10
                // days gives 14400 plus one and arrives here.
                for (int i = 0; i < optional3EntityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity optional3SeriesEntity = new BarChartSeriesEntity();
                    // Same stacking as the long-range branch.
                    optional3SeriesEntity.setStack("1");

                    // The list length equals the label count, so getMonthOrder must stay below it.
                    ArrayList<Object> optionalData = barChartUtility.fillWithZeros(labels.size());
                    // -1 rows are excluded from named series.
                    if (optional3EntityListGrouped.get(optional3EntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                        optional3SeriesEntity.setName(optional3EntityListGrouped.get(optional3EntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                        // Writes each non-null getOptional3 at its getMonthOrder slot, with later
                        // rows overwriting earlier ones on equal order.
                        for (int j = 0; j < optional3EntityListGrouped.get(optional3EntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (optional3EntityListGrouped.get(optional3EntityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null)
                                optionalData.set(optional3EntityListGrouped.get(optional3EntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(optional3EntityListGrouped.get(optional3EntityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        optional3SeriesEntity.setData(optionalData);
                        // One series per named user.
                        optional3BarSeries.add(optional3SeriesEntity);
                    }
                }
                // Checks for pooled -1 rows.
                if (optional3EntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                    BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                    ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                    // Other values by getMonthOrder.
                    for (int j = 0; j < optional3EntityListGrouped.get(-1).size(); j++) {
                        if (optional3EntityListGrouped.get(-1).get(j).getOptional3() != null)
                            otherSeriesData.set(optional3EntityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(optional3EntityListGrouped.get(-1).get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    seriesOther.setStack("1");
                    seriesOther.setName(rbArgument.getString("Other"));
                    seriesOther.setData(otherSeriesData);
                    // Other is appended after the named users.
                    optional3BarSeries.add(seriesOther);
                }
            }
        }
        else
        {
            // Calendar-month branch for date types 5, 6 and 7.
            for (int i=0;i<optional3EntityListGrouped.keySet().size();i++){
                BarChartSeriesEntity optional3SeriesEntity = new BarChartSeriesEntity();
                optional3SeriesEntity.setStack("1");

                // Zero-filled data sized to the label count.
                ArrayList<Object> optional3Data = barChartUtility.fillWithZeros(labels.size());
                // Named users only. The -1 group is handled below.
                if (optional3EntityListGrouped.get(optional3EntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    optional3SeriesEntity.setName(optional3EntityListGrouped.get(optional3EntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    // Each row's month minus one picks the slot. For example, month 12 fills index
                    // 11, which requires at least 12 labels.
                    for (int j=0;j<optional3EntityListGrouped.get(optional3EntityListGrouped.keySet().toArray()[i]).size();j++){
                        if (optional3EntityListGrouped.get(optional3EntityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null)
                            optional3Data.set(optional3EntityListGrouped.get(optional3EntityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                    Double.valueOf(Formatter.formatFloatingPoint(optional3EntityListGrouped.get(optional3EntityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    optional3SeriesEntity.setData(optional3Data);
                    // Added in insertion order of the grouped map.
                    optional3BarSeries.add(optional3SeriesEntity);
                }
            }
            // The Other series is built only with -1 rows present.
            if(optional3EntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                // Same month-minus-one index as the users.
                for(int j=0; j < optional3EntityListGrouped.get(-1).size(); j++) {
                    if (optional3EntityListGrouped.get(-1).get(j).getOptional3() != null)
                        otherSeriesData.set(optional3EntityListGrouped.get(-1).get(j).getMonth()-1,
                                Double.valueOf(Formatter.formatFloatingPoint(optional3EntityListGrouped.get(-1).get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                }
                seriesOther.setStack("1");
                seriesOther.setName(rbArgument.getString("Other"));
                seriesOther.setData(otherSeriesData);
                // Other stays last.
                optional3BarSeries.add(seriesOther);
            }
        }
        // Both titles use the first custom column whose placeholder equals the sort value without
        // "-" and surrounding spaces, or "Unknown" when none matches.
        return BarReportResponse
                .builder()
                .categories(labels)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(columnDefinition -> columnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(columnDefinition -> columnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(optional3BarSeries)
                .build();
    }

    /**
     * Charts getOptional4 per user with the shared three-branch slotting. The title is the custom
     * column matched by the sort field.
     */
    public BarReportResponse getOptional4Bar(BillListReportRequest billListReportRequest, User user) {

        // The bundle is resolved per call from the user's locale string.
        ResourceBundle rbArgument = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // minDfiff plus one. The threshold below compares against this adjusted value.
        Long minDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;
        // A value of exactly 12 sends long ranges to month order.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // The per-user rows, fetched fresh for this chart.
        List<BarChartReportEntity> barChartReportEntityList = billListPersonBarReportRepository.getPersonBar(billListReportRequest);             //getting bar chart data from database
        ArrayList<BarChartSeriesEntity> optional4BarSeries = new ArrayList<>();                                 //bar chart series data

        // First-seen order of user ids decides the series order.
        Map<Object, List<BarChartReportEntity>> optional4EntityListGrouped =                                    //grouping data by user
                barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

        // Every data list below is created with labels.size() slots.
        ArrayList<String> labels = barChartUtility.prepareLabelList(billListReportRequest, rbArgument, optional4EntityListGrouped);              //label data

        // Anything but date types 5, 6 and 7 is split by range length.
        if (billListReportRequest.getDateType() != 7 &&
                billListReportRequest.getDateType() != 6 &&
                billListReportRequest.getDateType() != 5)
        {
            //ranges longer than a year (in minutes) are shown per year
            if (minDiff > 527041L && monthDiff != 12) {
                // Year-order path. For example, 2 years at 1051200 minutes plus one clearly passes
                // the threshold when getMonthDiff is not 12.
                if (minDiff >= 527040L) {
                    // Visits each grouped user by position in insertion order.
                    for (int i = 0; i < optional4EntityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity optional4SeriesEntity = new BarChartSeriesEntity();
                        // Stack "1" shared with all other series.
                        optional4SeriesEntity.setStack("1");

                        // Default zeros fill labels without data.
                        ArrayList<Object> optionalData = barChartUtility.fillWithZeros(labels.size());              //series data with zero values
                        // The first row's id decides the group, because all rows in a group share
                        // it.
                        if (optional4EntityListGrouped.get(optional4EntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                            // The first row's user name labels the series.
                            optional4SeriesEntity.setName(optional4EntityListGrouped.get(optional4EntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                            // Null getOptional4 keeps 0, and equal getYearOrder values resolve to
                            // the last row.
                            for (int j = 0; j < optional4EntityListGrouped.get(optional4EntityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Formatted to the request's digit count and parsed to Double
                                // before storing.
                                if (optional4EntityListGrouped.get(optional4EntityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null)
                                    optionalData.set(optional4EntityListGrouped.get(optional4EntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(optional4EntityListGrouped.get(optional4EntityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(),
                                                    billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                            optional4SeriesEntity.setData(optionalData);
                            // Only named users get a series here.
                            optional4BarSeries.add(optional4SeriesEntity);
                        }
                    }
                    // The Other series appears only when -1 rows exist.
                    if (optional4EntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                        BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                        ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());                   //add other series part
                        // Other rows fill by getYearOrder.
                        for (int j = 0; j < optional4EntityListGrouped.get(-1).size(); j++) {
                            if (optional4EntityListGrouped.get(-1).get(j).getOptional4() != null)
                                otherSeriesData.set(optional4EntityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(optional4EntityListGrouped.get(-1).get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        seriesOther.setStack("1");
                        // A localized Other name, with MissingResourceException if the key is
                        // absent.
                        seriesOther.setName(rbArgument.getString("Other"));
                        seriesOther.setData(otherSeriesData);
                        // Appended after the named users.
                        optional4BarSeries.add(seriesOther);
                    }
                }
            } else {
                // Month-order path: short ranges, or getMonthDiff equal to 12.
                for (int i = 0; i < optional4EntityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity optional4SeriesEntity = new BarChartSeriesEntity();
                    // Same stack as elsewhere.
                    optional4SeriesEntity.setStack("1");

                    ArrayList<Object> optionalData = barChartUtility.fillWithZeros(labels.size());
                    // The -1 group is skipped for named series.
                    if (optional4EntityListGrouped.get(optional4EntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                        optional4SeriesEntity.setName(optional4EntityListGrouped.get(optional4EntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                        // getMonthOrder gives the slot. Nulls are skipped, and the later row wins
                        // on ties.
                        for (int j = 0; j < optional4EntityListGrouped.get(optional4EntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (optional4EntityListGrouped.get(optional4EntityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null)
                                optionalData.set(optional4EntityListGrouped.get(optional4EntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(optional4EntityListGrouped.get(optional4EntityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        optional4SeriesEntity.setData(optionalData);
                        // Added in grouped order.
                        optional4BarSeries.add(optional4SeriesEntity);
                    }
                }
                // Checks whether any pooled -1 rows were returned.
                if (optional4EntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                    BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                    ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                    // Other data indexed by getMonthOrder.
                    for (int j = 0; j < optional4EntityListGrouped.get(-1).size(); j++) {
                        if (optional4EntityListGrouped.get(-1).get(j).getOptional4() != null)
                            otherSeriesData.set(optional4EntityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(optional4EntityListGrouped.get(-1).get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    seriesOther.setStack("1");
                    seriesOther.setName(rbArgument.getString("Other"));
                    seriesOther.setData(otherSeriesData);
                    // Other stays the last series.
                    optional4BarSeries.add(seriesOther);
                }
            }
        }
        else
        {
            // Calendar-month path for date types 5, 6 and 7.
            for (int i=0;i<optional4EntityListGrouped.keySet().size();i++){
                BarChartSeriesEntity optional4SeriesEntity = new BarChartSeriesEntity();
                optional4SeriesEntity.setStack("1");

                // Zero-filled to the label count.
                ArrayList<Object> optional4Data = barChartUtility.fillWithZeros(labels.size());
                // Named users only.
                if (optional4EntityListGrouped.get(optional4EntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    optional4SeriesEntity.setName(optional4EntityListGrouped.get(optional4EntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    // The slot is getMonth() - 1. For example, July (7) fills index 6.
                    for (int j=0;j<optional4EntityListGrouped.get(optional4EntityListGrouped.keySet().toArray()[i]).size();j++){
                        if (optional4EntityListGrouped.get(optional4EntityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null)
                            optional4Data.set(optional4EntityListGrouped.get(optional4EntityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                    Double.valueOf(Formatter.formatFloatingPoint(optional4EntityListGrouped.get(optional4EntityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    optional4SeriesEntity.setData(optional4Data);
                    // One series per named user.
                    optional4BarSeries.add(optional4SeriesEntity);
                }
            }
            // The Other series is built only if a -1 key exists.
            if(optional4EntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                // Same month mapping as the user series.
                for(int j=0; j < optional4EntityListGrouped.get(-1).size(); j++) {
                    if (optional4EntityListGrouped.get(-1).get(j).getOptional4() != null)
                        otherSeriesData.set(optional4EntityListGrouped.get(-1).get(j).getMonth()-1,
                                Double.valueOf(Formatter.formatFloatingPoint(optional4EntityListGrouped.get(-1).get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                }
                seriesOther.setStack("1");
                seriesOther.setName(rbArgument.getString("Other"));
                seriesOther.setData(otherSeriesData);
                // Other is appended last.
                optional4BarSeries.add(seriesOther);
            }
        }
        // The title is resolved from the custom column definitions by the cleaned sort value, with
        // "Unknown" as the fallback, and used for both titles.
        return BarReportResponse
                .builder()
                .categories(labels)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(columnDefinition -> columnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(columnDefinition -> columnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(optional4BarSeries)
                .build();
    }


    /**
     * Charts getOptional5 per user. It follows getOptional1Bar step for step, taking its title
     * from the sort-matched custom column.
     */
    public BarReportResponse getOptional5Bar(BillListReportRequest billListReportRequest, User user) {

        // The user's locale selects the bundle for labels and the Other name.
        ResourceBundle rbArgument = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // The adjusted minute span is minDfiff plus one.
        Long minDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;
        // Only a result of 12 keeps long ranges on month order.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // The same getPersonBar rows as every chart in this class.
        List<BarChartReportEntity> barChartReportEntityList = billListPersonBarReportRepository.getPersonBar(billListReportRequest);             //getting bar chart data from database
        ArrayList<BarChartSeriesEntity> optional5BarSeries = new ArrayList<>();                                 //bar chart series data

        // Groups by user id in arrival order. No group is empty.
        Map<Object, List<BarChartReportEntity>> optional5EntityListGrouped =                                    //grouping data by user
                barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

        // The label count bounds every index written below.
        ArrayList<String> labels = barChartUtility.prepareLabelList(billListReportRequest, rbArgument, optional5EntityListGrouped);              //label data

        // Date types other than 5, 6 and 7 take the range test.
        if (billListReportRequest.getDateType() != 7 &&
                billListReportRequest.getDateType() != 6 &&
                billListReportRequest.getDateType() != 5)
        {
            //ranges longer than a year (in minutes) are shown per year
            if (minDiff > 527041L && monthDiff != 12) {
                // Long ranges: slots by getYearOrder when minDiff is above 527041 and getMonthDiff
                // is not 12.
                if (minDiff >= 527040L) {
                    // Loops over users in insertion order.
                    for (int i = 0; i < optional5EntityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity optional5SeriesEntity = new BarChartSeriesEntity();
                        // One shared stack for every series.
                        optional5SeriesEntity.setStack("1");

                        // Zeros are the default for missing periods.
                        ArrayList<Object> optionalData = barChartUtility.fillWithZeros(labels.size());              //series data with zero values
                        // The -1 group is deferred to the Other block.
                        if (optional5EntityListGrouped.get(optional5EntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                            // The series is named from the group's first row.
                            optional5SeriesEntity.setName(optional5EntityListGrouped.get(optional5EntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                            // A non-null getOptional5 is written at getYearOrder. A later row with
                            // the same order replaces the earlier value.
                            for (int j = 0; j < optional5EntityListGrouped.get(optional5EntityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (optional5EntityListGrouped.get(optional5EntityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null)
                                    optionalData.set(optional5EntityListGrouped.get(optional5EntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(optional5EntityListGrouped.get(optional5EntityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(),
                                                    billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                            optional5SeriesEntity.setData(optionalData);
                            // Only named users are added.
                            optional5BarSeries.add(optional5SeriesEntity);
                        }
                    }
                    // A -1 key triggers the Other series.
                    if (optional5EntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                        BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                        ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());                   //add other series part
                        // Other values by getYearOrder.
                        for (int j = 0; j < optional5EntityListGrouped.get(-1).size(); j++) {
                            if (optional5EntityListGrouped.get(-1).get(j).getOptional5() != null)
                                otherSeriesData.set(optional5EntityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(optional5EntityListGrouped.get(-1).get(j).getOptional5().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        seriesOther.setStack("1");
                        // The Other name comes from the bundle.
                        seriesOther.setName(rbArgument.getString("Other"));
                        seriesOther.setData(otherSeriesData);
                        // Appended last.
                        optional5BarSeries.add(seriesOther);
                    }
                }
            } else {
                // Month-order path for short ranges or a getMonthDiff of 12.
                for (int i = 0; i < optional5EntityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity optional5SeriesEntity = new BarChartSeriesEntity();
                    // The same stacking.
                    optional5SeriesEntity.setStack("1");

                    ArrayList<Object> optionalData = barChartUtility.fillWithZeros(labels.size());
                    // The named-user check excludes -1.
                    if (optional5EntityListGrouped.get(optional5EntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                        optional5SeriesEntity.setName(optional5EntityListGrouped.get(optional5EntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                        // getMonthOrder indexes the slot. Null values leave 0.
                        for (int j = 0; j < optional5EntityListGrouped.get(optional5EntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (optional5EntityListGrouped.get(optional5EntityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null)
                                optionalData.set(optional5EntityListGrouped.get(optional5EntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(optional5EntityListGrouped.get(optional5EntityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        optional5SeriesEntity.setData(optionalData);
                        // One series per named user.
                        optional5BarSeries.add(optional5SeriesEntity);
                    }
                }
                // Checks for -1 rows.
                if (optional5EntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                    BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                    ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                    // Other values by getMonthOrder.
                    for (int j = 0; j < optional5EntityListGrouped.get(-1).size(); j++) {
                        if (optional5EntityListGrouped.get(-1).get(j).getOptional5() != null)
                            otherSeriesData.set(optional5EntityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(optional5EntityListGrouped.get(-1).get(j).getOptional5().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    seriesOther.setStack("1");
                    seriesOther.setName(rbArgument.getString("Other"));
                    seriesOther.setData(otherSeriesData);
                    // Other after the users.
                    optional5BarSeries.add(seriesOther);
                }
            }
        }
        else
        {
            // The calendar-month branch for date types 5, 6 and 7.
            for (int i=0;i<optional5EntityListGrouped.keySet().size();i++){
                BarChartSeriesEntity optional5SeriesEntity = new BarChartSeriesEntity();
                optional5SeriesEntity.setStack("1");

                // Zero-filled list sized to labels.
                ArrayList<Object> optional5Data = barChartUtility.fillWithZeros(labels.size());
                // Named users only.
                if (optional5EntityListGrouped.get(optional5EntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    optional5SeriesEntity.setName(optional5EntityListGrouped.get(optional5EntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    // Month minus one chooses the slot. For example, February (2) goes to index 1.
                    for (int j=0;j<optional5EntityListGrouped.get(optional5EntityListGrouped.keySet().toArray()[i]).size();j++){
                        if (optional5EntityListGrouped.get(optional5EntityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null)
                            optional5Data.set(optional5EntityListGrouped.get(optional5EntityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                    Double.valueOf(Formatter.formatFloatingPoint(optional5EntityListGrouped.get(optional5EntityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    optional5SeriesEntity.setData(optional5Data);
                    // Added in grouped order.
                    optional5BarSeries.add(optional5SeriesEntity);
                }
            }
            // Other built only with -1 rows present.
            if(optional5EntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                // Other uses month minus one as well.
                for(int j=0; j < optional5EntityListGrouped.get(-1).size(); j++) {
                    if (optional5EntityListGrouped.get(-1).get(j).getOptional5() != null)
                        otherSeriesData.set(optional5EntityListGrouped.get(-1).get(j).getMonth()-1,
                                Double.valueOf(Formatter.formatFloatingPoint(optional5EntityListGrouped.get(-1).get(j).getOptional5().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                }
                seriesOther.setStack("1");
                seriesOther.setName(rbArgument.getString("Other"));
                seriesOther.setData(otherSeriesData);
                // Other remains last.
                optional5BarSeries.add(seriesOther);
            }
        }
        // The titles come from the sort-matched custom column, else "Unknown".
        return BarReportResponse
                .builder()
                .categories(labels)
                .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(columnDefinition -> columnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(columnDefinition -> columnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-","").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(optional5BarSeries)
                .build();
    }


    /**
     * Charts getBillCost per user with the shared slotting. The title and y-axis use bundle key
     * bill_detail_person_header_cost, so they do not depend on the sort field.
     */
    public BarReportResponse getBillCostBar(BillListReportRequest billListReportRequest, User user) {

        // Locale-specific bundle, also the source of the fixed chart title.
        ResourceBundle rbArgument = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // getMonthDiff is called before minDfiff here. Neither value is computed from the other,
        // so the branch choice is the same as in the optional charts.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        // minDfiff plus one, compared below with 527041.
        Long minDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;

        // The same query as every other chart. Only getBillCost is read from these rows.
        List<BarChartReportEntity> barChartReportEntityList = billListPersonBarReportRepository.getPersonBar(billListReportRequest);             //getting bar chart data from database
        ArrayList<BarChartSeriesEntity> billCostBarSeries = new ArrayList<>();                                 //bar chart series data

        // User groups in first-seen order, each with at least one row.
        Map<Object, List<BarChartReportEntity>> billCostEntityListGrouped =                                    //grouping data by user
                barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

        // The label count fixes the length of every series.
        ArrayList<String> labels = barChartUtility.prepareLabelList(billListReportRequest, rbArgument, billCostEntityListGrouped);              //label data

        // Date types 5, 6 and 7 go to calendar-month slotting.
        if (billListReportRequest.getDateType() != 7 &&
                billListReportRequest.getDateType() != 6 &&
                billListReportRequest.getDateType() != 5)
        {
            //ranges longer than a year (in minutes) are shown per year
            if (minDiff > 527041L && monthDiff != 12) {
                // Year-order path for spans above 527041 minutes when getMonthDiff is not 12.
                if (minDiff >= 527040L) {
                    // Each grouped user, by insertion position.
                    for (int i = 0; i < billCostEntityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity billCostSeriesEntity = new BarChartSeriesEntity();
                        // All series share stack "1".
                        billCostSeriesEntity.setStack("1");
                        // Zero-filled so periods without bills show 0.
                        ArrayList<Object> billCostData = barChartUtility.fillWithZeros(labels.size());         //series data with zero values
                        // Rows with user id -1 are left for the Other series.
                        if (billCostEntityListGrouped.get(billCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                            billCostSeriesEntity.setName(billCostEntityListGrouped.get(billCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());   //setting up series name for the graph
                            // A null getBillCost leaves 0. Duplicate getYearOrder values keep the
                            // later row, and an order past the label count throws
                            // IndexOutOfBoundsException.
                            for (int j = 0; j < billCostEntityListGrouped.get(billCostEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // The cost is formatted to getDigitsAfterFloatPoint digits and
                                // parsed back to Double.
                                if (billCostEntityListGrouped.get(billCostEntityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null)
                                    billCostData.set(billCostEntityListGrouped.get(billCostEntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(billCostEntityListGrouped.get(billCostEntityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(),
                                                    billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                            billCostSeriesEntity.setData(billCostData);
                            // Named users only.
                            billCostBarSeries.add(billCostSeriesEntity);
                        }
                    }
                    // The Other series exists only if -1 rows were returned.
                    if (billCostEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                        BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                        ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());         //add other series part
                        // Other cost values by getYearOrder.
                        for (int j = 0; j < billCostEntityListGrouped.get(-1).size(); j++) {
                            if (billCostEntityListGrouped.get(-1).get(j).getBillCost() != null)
                                otherSeriesData.set(billCostEntityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(billCostEntityListGrouped.get(-1).get(j).getBillCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        seriesOther.setStack("1");
                        // The localized "Other" name.
                        seriesOther.setName(rbArgument.getString("Other"));
                        seriesOther.setData(otherSeriesData);
                        // Appended after the users.
                        billCostBarSeries.add(seriesOther);
                    }
                }
            } else {
                // Month-order path: short ranges, or getMonthDiff equal to 12. For example, 60
                // days gives 86400 plus one.
                for (int i = 0; i < billCostEntityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity billCostSeriesEntity = new BarChartSeriesEntity();
                    // Same stack.
                    billCostSeriesEntity.setStack("1");
                    ArrayList<Object> billCostData = barChartUtility.fillWithZeros(labels.size());
                    // Skips the -1 group.
                    if (billCostEntityListGrouped.get(billCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                        billCostSeriesEntity.setName(billCostEntityListGrouped.get(billCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                        // getMonthOrder picks the slot. Null costs keep 0, and the later row wins
                        // on equal order.
                        for (int j = 0; j < billCostEntityListGrouped.get(billCostEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (billCostEntityListGrouped.get(billCostEntityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null)
                                billCostData.set(billCostEntityListGrouped.get(billCostEntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(billCostEntityListGrouped.get(billCostEntityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(),
                                                billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        billCostSeriesEntity.setData(billCostData);
                        // One series per named user.
                        billCostBarSeries.add(billCostSeriesEntity);
                    }

                }
                // Checks for pooled rows.
                if (billCostEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                    BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                    ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                    // Other costs by getMonthOrder.
                    for (int j = 0; j < billCostEntityListGrouped.get(-1).size(); j++) {
                        if (billCostEntityListGrouped.get(-1).get(j).getBillCost() != null)
                            otherSeriesData.set(billCostEntityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(billCostEntityListGrouped.get(-1).get(j).getBillCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    seriesOther.setStack("1");
                    seriesOther.setName(rbArgument.getString("Other"));
                    seriesOther.setData(otherSeriesData);
                    // Other last.
                    billCostBarSeries.add(seriesOther);
                }
            }
        }
        else
        {
            // Calendar-month path for date types 5, 6 and 7.
            for (int i=0;i<billCostEntityListGrouped.keySet().size();i++){
                BarChartSeriesEntity billCostSeriesEntity = new BarChartSeriesEntity();
                billCostSeriesEntity.setStack("1");
                // Zero-filled to the label count.
                ArrayList<Object> billCostData = barChartUtility.fillWithZeros(labels.size());
                // Named users only.
                if (billCostEntityListGrouped.get(billCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    billCostSeriesEntity.setName(billCostEntityListGrouped.get(billCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    // Slot is getMonth() - 1. For example, a January bill (1) lands in slot 0.
                    for (int j=0;j<billCostEntityListGrouped.get(billCostEntityListGrouped.keySet().toArray()[i]).size();j++){
                        if (billCostEntityListGrouped.get(billCostEntityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null)
                            billCostData.set(billCostEntityListGrouped.get(billCostEntityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                    Double.valueOf(Formatter.formatFloatingPoint(billCostEntityListGrouped.get(billCostEntityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    billCostSeriesEntity.setData(billCostData);
                    // Added in grouped order.
                    billCostBarSeries.add(billCostSeriesEntity);
                }
            }
            // Other only with -1 rows.
            if(billCostEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                // The same month-minus-one index for Other.
                for(int j=0; j < billCostEntityListGrouped.get(-1).size(); j++) {
                    if (billCostEntityListGrouped.get(-1).get(j).getBillCost() != null)
                        otherSeriesData.set(billCostEntityListGrouped.get(-1).get(j).getMonth()-1,
                                Double.valueOf(Formatter.formatFloatingPoint(billCostEntityListGrouped.get(-1).get(j).getBillCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                }
                seriesOther.setStack("1");
                seriesOther.setName(rbArgument.getString("Other"));
                seriesOther.setData(otherSeriesData);
                // Other remains last.
                billCostBarSeries.add(seriesOther);
            }
        }
        // Both titles are the bundle text under bill_detail_person_header_cost. A missing key
        // throws MissingResourceException.
        return BarReportResponse
                .builder()
                .categories(labels)
                .reportTitle(rbArgument.getString("bill_detail_person_header_cost"))
                .yAxisTitle(rbArgument.getString("bill_detail_person_header_cost"))
                .series(billCostBarSeries)
                .build();
    }


    /**
     * Charts getBillCount per user with the shared slotting. The titles come from bundle key
     * bill_detail_person_header_billCount.
     */
    public BarReportResponse getBillCountBar(BillListReportRequest billListReportRequest,User user) {

        // The bundle supplies the labels, the Other name and the fixed title.
        ResourceBundle rbArgument = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // Only a result of 12 changes the branch.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        // The adjusted span is minDfiff plus one.
        Long minDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;

        // The same rows as the other charts. getBillCount is the field plotted.
        List<BarChartReportEntity> barChartReportEntityList = billListPersonBarReportRepository.getPersonBar(billListReportRequest);             //getting bar chart data from database
        ArrayList<BarChartSeriesEntity> billCountBarSeries = new ArrayList<>();                                 //bar chart series data

        // Users grouped in order of their first row.
        Map<Object, List<BarChartReportEntity>> billCountEntityListGrouped =                                    //grouping data by user
                barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

        // Every list below gets labels.size() slots.
        ArrayList<String> labels = barChartUtility.prepareLabelList(billListReportRequest, rbArgument, billCountEntityListGrouped);              //label data

        // Date types 5, 6 and 7 bypass the range test.
        if (billListReportRequest.getDateType() != 7 &&
                billListReportRequest.getDateType() != 6 &&
                billListReportRequest.getDateType() != 5)
        {
            //ranges longer than a year (in minutes) are shown per year
            if (minDiff > 527041L && monthDiff != 12) {
                // Year-order path for spans above 527041 minutes unless getMonthDiff is 12.
                if (minDiff >= 527040L) {
                    // Users by insertion position.
                    for (int i = 0; i < billCountEntityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity billCountSeriesEntity = new BarChartSeriesEntity();
                        // A single shared stack.
                        billCountSeriesEntity.setStack("1");
                        // Zeros for periods without bills.
                        ArrayList<Object> billCountData = barChartUtility.fillWithZeros(labels.size());         //series data with zero values
                        // Defers the -1 group to Other.
                        if (billCountEntityListGrouped.get(billCountEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                            billCountSeriesEntity.setName(billCountEntityListGrouped.get(billCountEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());   //setting up series name for the graph
                            // A null getBillCount keeps 0, and repeated getYearOrder values keep
                            // the later row.
                            for (int j = 0; j < billCountEntityListGrouped.get(billCountEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // getBillCount goes to formatFloatingPoint as returned, without
                                // the toString used for the other measures. The parsed Double is
                                // what gets stored.
                                if (billCountEntityListGrouped.get(billCountEntityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null)
                                    billCountData.set(billCountEntityListGrouped.get(billCountEntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(billCountEntityListGrouped.get(billCountEntityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                            billCountSeriesEntity.setData(billCountData);
                            // Named users only.
                            billCountBarSeries.add(billCountSeriesEntity);
                        }
                    }
                    // Other only if -1 rows exist.
                    if (billCountEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                        BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                        ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());         //add other series part
                        // Other counts by getYearOrder, also passed to the formatter without
                        // toString.
                        for (int j = 0; j < billCountEntityListGrouped.get(-1).size(); j++) {
                            if (billCountEntityListGrouped.get(-1).get(j).getBillCount() != null)
                                otherSeriesData.set(billCountEntityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(billCountEntityListGrouped.get(-1).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        seriesOther.setStack("1");
                        // The localized Other name.
                        seriesOther.setName(rbArgument.getString("Other"));
                        seriesOther.setData(otherSeriesData);
                        // Appended after the users.
                        billCountBarSeries.add(seriesOther);
                    }
                }
            } else {
                // Month-order path: short ranges or a getMonthDiff of 12.
                for (int i = 0; i < billCountEntityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity billCountSeriesEntity = new BarChartSeriesEntity();
                    // Same stack.
                    billCountSeriesEntity.setStack("1");
                    ArrayList<Object> billCountData = barChartUtility.fillWithZeros(labels.size());
                    // Skips -1 here.
                    if (billCountEntityListGrouped.get(billCountEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                        billCountSeriesEntity.setName(billCountEntityListGrouped.get(billCountEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                        // getMonthOrder is the slot. Nulls keep 0, and ties keep the last row.
                        for (int j = 0; j < billCountEntityListGrouped.get(billCountEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (billCountEntityListGrouped.get(billCountEntityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null)
                                billCountData.set(billCountEntityListGrouped.get(billCountEntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(billCountEntityListGrouped.get(billCountEntityListGrouped.keySet().toArray()[i]).get(j).getBillCount(),
                                                billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        billCountSeriesEntity.setData(billCountData);
                        // One series per named user.
                        billCountBarSeries.add(billCountSeriesEntity);
                    }

                }
                // Checks for -1 rows.
                if (billCountEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                    BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                    ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                    // Other counts by getMonthOrder.
                    for (int j = 0; j < billCountEntityListGrouped.get(-1).size(); j++) {
                        if (billCountEntityListGrouped.get(-1).get(j).getBillCount() != null)
                            otherSeriesData.set(billCountEntityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(billCountEntityListGrouped.get(-1).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    seriesOther.setStack("1");
                    seriesOther.setName(rbArgument.getString("Other"));
                    seriesOther.setData(otherSeriesData);
                    // Other last.
                    billCountBarSeries.add(seriesOther);
                }
            }
        }
        else
        {
            // Calendar-month branch for date types 5, 6 and 7.
            for (int i=0;i<billCountEntityListGrouped.keySet().size();i++){
                BarChartSeriesEntity billCountSeriesEntity = new BarChartSeriesEntity();
                billCountSeriesEntity.setStack("1");
                // Zero-filled to the label count.
                ArrayList<Object> billCountData = barChartUtility.fillWithZeros(labels.size());
                // Named users only.
                if (billCountEntityListGrouped.get(billCountEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    billCountSeriesEntity.setName(billCountEntityListGrouped.get(billCountEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    // getMonth() - 1 gives the slot. For example, month 5 fills index 4.
                    for (int j=0;j<billCountEntityListGrouped.get(billCountEntityListGrouped.keySet().toArray()[i]).size();j++){
                        if (billCountEntityListGrouped.get(billCountEntityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null)
                            billCountData.set(billCountEntityListGrouped.get(billCountEntityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                    Double.valueOf(Formatter.formatFloatingPoint(billCountEntityListGrouped.get(billCountEntityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    billCountSeriesEntity.setData(billCountData);
                    // Added in grouped order.
                    billCountBarSeries.add(billCountSeriesEntity);
                }
            }
            // Other only with -1 rows.
            if(billCountEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                // The same month mapping for Other.
                for(int j=0; j < billCountEntityListGrouped.get(-1).size(); j++) {
                    if (billCountEntityListGrouped.get(-1).get(j).getBillCount() != null)
                        otherSeriesData.set(billCountEntityListGrouped.get(-1).get(j).getMonth()-1,
                                Double.valueOf(Formatter.formatFloatingPoint(billCountEntityListGrouped.get(-1).get(j).getBillCount(), billListReportRequest.getDigitsAfterFloatPoint())));
                }
                seriesOther.setStack("1");
                seriesOther.setName(rbArgument.getString("Other"));
                seriesOther.setData(otherSeriesData);
                // Other remains last.
                billCountBarSeries.add(seriesOther);
            }
        }
        // The fixed title from bill_detail_person_header_billCount serves as both the report and
        // y-axis title.
        return BarReportResponse
                .builder()
                .categories(labels)
                .reportTitle(rbArgument.getString("bill_detail_person_header_billCount"))
                .yAxisTitle(rbArgument.getString("bill_detail_person_header_billCount"))
                .series(billCountBarSeries)
                .build();
    }

    /**
     * Charts getItemCost per user with the shared slotting. The titles use bundle key
     * bill_detail_person_chart_title_item_cost.
     */
    public BarReportResponse getBillItemCostBar(BillListReportRequest billListReportRequest, User user) {

        // The bundle also provides the fixed chart title.
        ResourceBundle rbArgument = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // A value of 12 keeps long spans on month order.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        // minDfiff plus one decides year versus month order.
        Long minDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;

        // The same query as every chart. Only getItemCost is read.
        List<BarChartReportEntity> barChartReportEntityList = billListPersonBarReportRepository.getPersonBar(billListReportRequest);             //getting bar chart data from database
        ArrayList<BarChartSeriesEntity> billItemCostBarSeries = new ArrayList<>();                                 //bar chart series data

        // User groups kept in first-seen order.
        Map<Object, List<BarChartReportEntity>> billItemCostEntityListGrouped =                                    //grouping data by user
                barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

        // The label count bounds all slot indexes.
        ArrayList<String> labels = barChartUtility.prepareLabelList(billListReportRequest, rbArgument, billItemCostEntityListGrouped);              //label data

        // Date types 5, 6 and 7 use calendar months.
        if (billListReportRequest.getDateType() != 7 &&
                billListReportRequest.getDateType() != 6 &&
                billListReportRequest.getDateType() != 5)
        {
            //ranges longer than a year (in minutes) are shown per year
            if (minDiff > 527041L && monthDiff != 12) {
                // Year-order path above 527041 minutes when getMonthDiff is not 12.
                if (minDiff >= 527040L) {
                    // Each grouped user in turn.
                    for (int i = 0; i < billItemCostEntityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity billItemCostSeriesEntity = new BarChartSeriesEntity();
                        // Shared stack "1".
                        billItemCostSeriesEntity.setStack("1");
                        // Zero default for empty periods.
                        ArrayList<Object> billItemCostData = barChartUtility.fillWithZeros(labels.size());         //series data with zero values
                        // The -1 group waits for the Other block.
                        if (billItemCostEntityListGrouped.get(billItemCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                            billItemCostSeriesEntity.setName(billItemCostEntityListGrouped.get(billItemCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());   //setting up series name for the graph
                            // Null getItemCost keeps 0. Duplicate getYearOrder values keep the
                            // later row.
                            for (int j = 0; j < billItemCostEntityListGrouped.get(billItemCostEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Formatted to the request's digits and parsed back to Double.
                                if (billItemCostEntityListGrouped.get(billItemCostEntityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null)
                                    billItemCostData.set(billItemCostEntityListGrouped.get(billItemCostEntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(billItemCostEntityListGrouped.get(billItemCostEntityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                                    billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                            billItemCostSeriesEntity.setData(billItemCostData);
                            // Named users only.
                            billItemCostBarSeries.add(billItemCostSeriesEntity);
                        }
                    }
                    // Builds Other only with -1 rows.
                    if (billItemCostEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                        BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                        ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());         //add other series part
                        // Other item costs by getYearOrder.
                        for (int j = 0; j < billItemCostEntityListGrouped.get(-1).size(); j++) {
                            if (billItemCostEntityListGrouped.get(-1).get(j).getItemCost() != null)
                                otherSeriesData.set(billItemCostEntityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(billItemCostEntityListGrouped.get(-1).get(j).getItemCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        seriesOther.setStack("1");
                        // The localized Other name.
                        seriesOther.setName(rbArgument.getString("Other"));
                        seriesOther.setData(otherSeriesData);
                        // Appended last.
                        billItemCostBarSeries.add(seriesOther);
                    }
                }
            } else {
                // Month-order path: short spans, or getMonthDiff of 12.
                for (int i = 0; i < billItemCostEntityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity billItemCostSeriesEntity = new BarChartSeriesEntity();
                    // Same stack.
                    billItemCostSeriesEntity.setStack("1");
                    ArrayList<Object> billItemCostData = barChartUtility.fillWithZeros(labels.size());
                    // Skips -1 groups.
                    if (billItemCostEntityListGrouped.get(billItemCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                        billItemCostSeriesEntity.setName(billItemCostEntityListGrouped.get(billItemCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                        // getMonthOrder slot. Nulls keep 0, and the later row wins on equal order.
                        for (int j = 0; j < billItemCostEntityListGrouped.get(billItemCostEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (billItemCostEntityListGrouped.get(billItemCostEntityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null)
                                billItemCostData.set(billItemCostEntityListGrouped.get(billItemCostEntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(billItemCostEntityListGrouped.get(billItemCostEntityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                                billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        billItemCostSeriesEntity.setData(billItemCostData);
                        // One series per named user.
                        billItemCostBarSeries.add(billItemCostSeriesEntity);
                    }

                }
                // Checks for -1 rows.
                if (billItemCostEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                    BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                    ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                    // Other by getMonthOrder.
                    for (int j = 0; j < billItemCostEntityListGrouped.get(-1).size(); j++) {
                        if (billItemCostEntityListGrouped.get(-1).get(j).getItemCost() != null)
                            otherSeriesData.set(billItemCostEntityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(billItemCostEntityListGrouped.get(-1).get(j).getItemCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    seriesOther.setStack("1");
                    seriesOther.setName(rbArgument.getString("Other"));
                    seriesOther.setData(otherSeriesData);
                    // Other last.
                    billItemCostBarSeries.add(seriesOther);
                }
            }
        }
        else
        {
            // Calendar-month path for date types 5, 6 and 7.
            for (int i=0;i<billItemCostEntityListGrouped.keySet().size();i++){
                BarChartSeriesEntity billItemCostSeriesEntity = new BarChartSeriesEntity();
                billItemCostSeriesEntity.setStack("1");
                // Zero-filled per label.
                ArrayList<Object> billItemCostData = barChartUtility.fillWithZeros(labels.size());
                // Named users only.
                if (billItemCostEntityListGrouped.get(billItemCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    billItemCostSeriesEntity.setName(billItemCostEntityListGrouped.get(billItemCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    // Month minus one indexes the slot. For example, October (10) fills index 9.
                    for (int j=0;j<billItemCostEntityListGrouped.get(billItemCostEntityListGrouped.keySet().toArray()[i]).size();j++){
                        if (billItemCostEntityListGrouped.get(billItemCostEntityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null)
                            billItemCostData.set(billItemCostEntityListGrouped.get(billItemCostEntityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                    Double.valueOf(Formatter.formatFloatingPoint(billItemCostEntityListGrouped.get(billItemCostEntityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    billItemCostSeriesEntity.setData(billItemCostData);
                    // Added in grouped order.
                    billItemCostBarSeries.add(billItemCostSeriesEntity);
                }
            }
            // Other only if -1 rows exist.
            if(billItemCostEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                // Same mapping for Other.
                for(int j=0; j < billItemCostEntityListGrouped.get(-1).size(); j++) {
                    if (billItemCostEntityListGrouped.get(-1).get(j).getItemCost() != null)
                        otherSeriesData.set(billItemCostEntityListGrouped.get(-1).get(j).getMonth()-1,
                                Double.valueOf(Formatter.formatFloatingPoint(billItemCostEntityListGrouped.get(-1).get(j).getItemCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                }
                seriesOther.setStack("1");
                seriesOther.setName(rbArgument.getString("Other"));
                seriesOther.setData(otherSeriesData);
                // Other remains last.
                billItemCostBarSeries.add(seriesOther);
            }
        }
        // The fixed title under bill_detail_person_chart_title_item_cost fills both title fields.
        return BarReportResponse
                .builder()
                .categories(labels)
                .reportTitle(rbArgument.getString("bill_detail_person_chart_title_item_cost"))
                .yAxisTitle(rbArgument.getString("bill_detail_person_chart_title_item_cost"))
                .series(billItemCostBarSeries)
                .build();
    }

    /**
     * Charts getItemDiscountedCost per user with the shared slotting. The titles use bundle key
     * bill_detail_person_header_item_discounted_cost.
     */
    public BarReportResponse getBillItemDiscountedCostBar(BillListReportRequest billListReportRequest, User user) {

        // The bundle is resolved from the user's locale string.
        ResourceBundle rbArgument = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // Only 12 alters the branch.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        // The adjusted span is minDfiff plus one.
        Long minDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;

        // The same rows as the other charts. getItemDiscountedCost is plotted.
        List<BarChartReportEntity> barChartReportEntityList = billListPersonBarReportRepository.getPersonBar(billListReportRequest);             //getting bar chart data from database
        ArrayList<BarChartSeriesEntity> billItemDiscountedCostBarSeries = new ArrayList<>();                                 //bar chart series data

        // Grouped by user id in arrival order.
        Map<Object, List<BarChartReportEntity>> billItemDiscountedCostEntityListGrouped =                                    //grouping data by user
                barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

        // All lists below have labels.size() slots.
        ArrayList<String> labels = barChartUtility.prepareLabelList(billListReportRequest, rbArgument, billItemDiscountedCostEntityListGrouped);              //label data

        // Date types 5, 6 and 7 skip the span test.
        if (billListReportRequest.getDateType() != 7 &&
                billListReportRequest.getDateType() != 6 &&
                billListReportRequest.getDateType() != 5)
        {
            //ranges longer than a year (in minutes) are shown per year
            if (minDiff > 527041L && monthDiff != 12) {
                // Year-order path for spans above 527041 minutes unless getMonthDiff is 12.
                if (minDiff >= 527040L) {
                    // Users by insertion position.
                    for (int i = 0; i < billItemDiscountedCostEntityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity billItemDiscountedCostSeriesEntity = new BarChartSeriesEntity();
                        // Shared stack.
                        billItemDiscountedCostSeriesEntity.setStack("1");
                        // Zeros where a user has no row.
                        ArrayList<Object> billItemDiscountedCostData = barChartUtility.fillWithZeros(labels.size());         //series data with zero values
                        // -1 rows are handled after the loop.
                        if (billItemDiscountedCostEntityListGrouped.get(billItemDiscountedCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                            billItemDiscountedCostSeriesEntity.setName(billItemDiscountedCostEntityListGrouped.get(billItemDiscountedCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());   //setting up series name for the graph
                            // Null values keep 0, and equal getYearOrder values keep the last row.
                            for (int j = 0; j < billItemDiscountedCostEntityListGrouped.get(billItemDiscountedCostEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // The value is formatted with the request's digits, then parsed to
                                // Double.
                                if (billItemDiscountedCostEntityListGrouped.get(billItemDiscountedCostEntityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost() != null)
                                    billItemDiscountedCostData.set(billItemDiscountedCostEntityListGrouped.get(billItemDiscountedCostEntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(billItemDiscountedCostEntityListGrouped.get(billItemDiscountedCostEntityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost().toString(),
                                                    billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                            billItemDiscountedCostSeriesEntity.setData(billItemDiscountedCostData);
                            // Named users only.
                            billItemDiscountedCostBarSeries.add(billItemDiscountedCostSeriesEntity);
                        }
                    }
                    // Other only with -1 rows.
                    if (billItemDiscountedCostEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                        BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                        ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());         //add other series part
                        // Other by getYearOrder.
                        for (int j = 0; j < billItemDiscountedCostEntityListGrouped.get(-1).size(); j++) {
                            if (billItemDiscountedCostEntityListGrouped.get(-1).get(j).getItemDiscountedCost() != null)
                                otherSeriesData.set(billItemDiscountedCostEntityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(billItemDiscountedCostEntityListGrouped.get(-1).get(j).getItemDiscountedCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        seriesOther.setStack("1");
                        // The localized Other name.
                        seriesOther.setName(rbArgument.getString("Other"));
                        seriesOther.setData(otherSeriesData);
                        // Appended after the users.
                        billItemDiscountedCostBarSeries.add(seriesOther);
                    }
                }
            } else {
                // Month-order path for short spans or a getMonthDiff of 12.
                for (int i = 0; i < billItemDiscountedCostEntityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity billItemDiscountedCostSeriesEntity = new BarChartSeriesEntity();
                    // Same stack.
                    billItemDiscountedCostSeriesEntity.setStack("1");
                    ArrayList<Object> billItemDiscountedCostData = barChartUtility.fillWithZeros(labels.size());
                    // Skips -1.
                    if (billItemDiscountedCostEntityListGrouped.get(billItemDiscountedCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                        billItemDiscountedCostSeriesEntity.setName(billItemDiscountedCostEntityListGrouped.get(billItemDiscountedCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                        // getMonthOrder slot. Nulls keep 0, and ties keep the later row.
                        for (int j = 0; j < billItemDiscountedCostEntityListGrouped.get(billItemDiscountedCostEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (billItemDiscountedCostEntityListGrouped.get(billItemDiscountedCostEntityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost() != null)
                                billItemDiscountedCostData.set(billItemDiscountedCostEntityListGrouped.get(billItemDiscountedCostEntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(billItemDiscountedCostEntityListGrouped.get(billItemDiscountedCostEntityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost().toString(),
                                                billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        billItemDiscountedCostSeriesEntity.setData(billItemDiscountedCostData);
                        // One series per named user.
                        billItemDiscountedCostBarSeries.add(billItemDiscountedCostSeriesEntity);
                    }

                }
                // Checks for -1 rows.
                if (billItemDiscountedCostEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                    BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                    ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                    // Other by getMonthOrder.
                    for (int j = 0; j < billItemDiscountedCostEntityListGrouped.get(-1).size(); j++) {
                        if (billItemDiscountedCostEntityListGrouped.get(-1).get(j).getItemDiscountedCost() != null)
                            otherSeriesData.set(billItemDiscountedCostEntityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(billItemDiscountedCostEntityListGrouped.get(-1).get(j).getItemDiscountedCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    seriesOther.setStack("1");
                    seriesOther.setName(rbArgument.getString("Other"));
                    seriesOther.setData(otherSeriesData);
                    // Other last.
                    billItemDiscountedCostBarSeries.add(seriesOther);
                }
            }
        }
        else
        {
            // Calendar-month branch for date types 5, 6 and 7.
            for (int i=0;i<billItemDiscountedCostEntityListGrouped.keySet().size();i++){
                BarChartSeriesEntity billItemDiscountedCostSeriesEntity = new BarChartSeriesEntity();
                billItemDiscountedCostSeriesEntity.setStack("1");
                // Zero-filled to the label count.
                ArrayList<Object> billItemDiscountedCostData = barChartUtility.fillWithZeros(labels.size());
                // Named users only.
                if (billItemDiscountedCostEntityListGrouped.get(billItemDiscountedCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    billItemDiscountedCostSeriesEntity.setName(billItemDiscountedCostEntityListGrouped.get(billItemDiscountedCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    // Slot is getMonth() - 1. For example, month 4 fills index 3.
                    for (int j=0;j<billItemDiscountedCostEntityListGrouped.get(billItemDiscountedCostEntityListGrouped.keySet().toArray()[i]).size();j++){
                        if (billItemDiscountedCostEntityListGrouped.get(billItemDiscountedCostEntityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost() != null)
                            billItemDiscountedCostData.set(billItemDiscountedCostEntityListGrouped.get(billItemDiscountedCostEntityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                    Double.valueOf(Formatter.formatFloatingPoint(billItemDiscountedCostEntityListGrouped.get(billItemDiscountedCostEntityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    billItemDiscountedCostSeriesEntity.setData(billItemDiscountedCostData);
                    // Added in grouped order.
                    billItemDiscountedCostBarSeries.add(billItemDiscountedCostSeriesEntity);
                }
            }
            // Other only with -1 rows.
            if(billItemDiscountedCostEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                // Same month mapping for Other.
                for(int j=0; j < billItemDiscountedCostEntityListGrouped.get(-1).size(); j++) {
                    if (billItemDiscountedCostEntityListGrouped.get(-1).get(j).getItemDiscountedCost() != null)
                        otherSeriesData.set(billItemDiscountedCostEntityListGrouped.get(-1).get(j).getMonth()-1,
                                Double.valueOf(Formatter.formatFloatingPoint(billItemDiscountedCostEntityListGrouped.get(-1).get(j).getItemDiscountedCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                }
                seriesOther.setStack("1");
                seriesOther.setName(rbArgument.getString("Other"));
                seriesOther.setData(otherSeriesData);
                // Other remains last.
                billItemDiscountedCostBarSeries.add(seriesOther);
            }
        }
        // Both titles are the bundle text for bill_detail_person_header_item_discounted_cost.
        return BarReportResponse
                .builder()
                .categories(labels)
                .reportTitle(rbArgument.getString("bill_detail_person_header_item_discounted_cost"))
                .yAxisTitle(rbArgument.getString("bill_detail_person_header_item_discounted_cost"))
                .series(billItemDiscountedCostBarSeries)
                .build();
    }

    /**
     * Plots getCalculatedCost per user with the shared slotting. It is titled with bundle key
     * bill_detail_person_header_discounted_cost.
     */
    public BarReportResponse getDiscountedCostBar(BillListReportRequest billListReportRequest, User user) {

        // Locale bundle for labels, the Other name and the fixed title.
        ResourceBundle rbArgument = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // A value of 12 keeps long spans on month order.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        // minDfiff plus one, compared with 527041.
        Long minDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;

        // The same query. getCalculatedCost is the field read.
        List<BarChartReportEntity> barChartReportEntityList = billListPersonBarReportRepository.getPersonBar(billListReportRequest);             //getting bar chart data from database
        ArrayList<BarChartSeriesEntity> calculatedCostBarSeries = new ArrayList<>();                                 //bar chart series data

        // Users grouped by first appearance.
        Map<Object, List<BarChartReportEntity>> calculatedCostEntityListGrouped =                                    //grouping data by user
                barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

        // The label count sets every series length.
        ArrayList<String> labels = barChartUtility.prepareLabelList(billListReportRequest, rbArgument, calculatedCostEntityListGrouped);              //label data

        // Date types 5, 6 and 7 use calendar months.
        if (billListReportRequest.getDateType() != 7 &&
                billListReportRequest.getDateType() != 6 &&
                billListReportRequest.getDateType() != 5)
        {
            //ranges longer than a year (in minutes) are shown per year
            if (minDiff > 527041L && monthDiff != 12) {
                // Year-order path above 527041 minutes when getMonthDiff is not 12.
                if (minDiff >= 527040L) {
                    // Each grouped user by position.
                    for (int i = 0; i < calculatedCostEntityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity calculatedCostSeriesEntity = new BarChartSeriesEntity();
                        // Shared stack.
                        calculatedCostSeriesEntity.setStack("1");
                        // Zeros for periods without rows.
                        ArrayList<Object> calculatedCostData = barChartUtility.fillWithZeros(labels.size());         //series data with zero values
                        // Defers -1 to Other.
                        if (calculatedCostEntityListGrouped.get(calculatedCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                            calculatedCostSeriesEntity.setName(calculatedCostEntityListGrouped.get(calculatedCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());   //setting up series name for the graph
                            // A null getCalculatedCost keeps 0, and repeated getYearOrder values
                            // keep the last row.
                            for (int j = 0; j < calculatedCostEntityListGrouped.get(calculatedCostEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Formatted to the request's digits, then parsed to Double.
                                if (calculatedCostEntityListGrouped.get(calculatedCostEntityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost() != null)
                                    calculatedCostData.set(calculatedCostEntityListGrouped.get(calculatedCostEntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(calculatedCostEntityListGrouped.get(calculatedCostEntityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost().toString(),
                                                    billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                            calculatedCostSeriesEntity.setData(calculatedCostData);
                            // Named users only.
                            calculatedCostBarSeries.add(calculatedCostSeriesEntity);
                        }
                    }
                    // Other only with -1 rows.
                    if (calculatedCostEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                        BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                        ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());         //add other series part
                        // Other by getYearOrder.
                        for (int j = 0; j < calculatedCostEntityListGrouped.get(-1).size(); j++) {
                            if (calculatedCostEntityListGrouped.get(-1).get(j).getCalculatedCost() != null)
                                otherSeriesData.set(calculatedCostEntityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(calculatedCostEntityListGrouped.get(-1).get(j).getCalculatedCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        seriesOther.setStack("1");
                        // The localized Other name.
                        seriesOther.setName(rbArgument.getString("Other"));
                        seriesOther.setData(otherSeriesData);
                        // Appended last.
                        calculatedCostBarSeries.add(seriesOther);
                    }
                }
            } else {
                // Month-order path for short spans or a getMonthDiff of 12.
                for (int i = 0; i < calculatedCostEntityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity calculatedCostSeriesEntity = new BarChartSeriesEntity();
                    // Same stack.
                    calculatedCostSeriesEntity.setStack("1");
                    ArrayList<Object> calculatedCostData = barChartUtility.fillWithZeros(labels.size());
                    // Skips -1.
                    if (calculatedCostEntityListGrouped.get(calculatedCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                        calculatedCostSeriesEntity.setName(calculatedCostEntityListGrouped.get(calculatedCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                        // getMonthOrder slot. Nulls keep 0, and the later row wins on ties.
                        for (int j = 0; j < calculatedCostEntityListGrouped.get(calculatedCostEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (calculatedCostEntityListGrouped.get(calculatedCostEntityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost() != null)
                                calculatedCostData.set(calculatedCostEntityListGrouped.get(calculatedCostEntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(calculatedCostEntityListGrouped.get(calculatedCostEntityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost().toString(),
                                                billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        calculatedCostSeriesEntity.setData(calculatedCostData);
                        // One series per named user.
                        calculatedCostBarSeries.add(calculatedCostSeriesEntity);
                    }

                }
                // Checks for -1 rows.
                if (calculatedCostEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                    BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                    ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                    // Other by getMonthOrder.
                    for (int j = 0; j < calculatedCostEntityListGrouped.get(-1).size(); j++) {
                        if (calculatedCostEntityListGrouped.get(-1).get(j).getCalculatedCost() != null)
                            otherSeriesData.set(calculatedCostEntityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(calculatedCostEntityListGrouped.get(-1).get(j).getCalculatedCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    seriesOther.setStack("1");
                    seriesOther.setName(rbArgument.getString("Other"));
                    seriesOther.setData(otherSeriesData);
                    // Other last.
                    calculatedCostBarSeries.add(seriesOther);
                }
            }
        }
        else
        {
            // Calendar-month branch for date types 5, 6 and 7.
            for (int i=0;i<calculatedCostEntityListGrouped.keySet().size();i++){
                BarChartSeriesEntity calculatedCostSeriesEntity = new BarChartSeriesEntity();
                calculatedCostSeriesEntity.setStack("1");
                // Zero-filled per label.
                ArrayList<Object> calculatedCostData = barChartUtility.fillWithZeros(labels.size());
                // Named users only.
                if (calculatedCostEntityListGrouped.get(calculatedCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    calculatedCostSeriesEntity.setName(calculatedCostEntityListGrouped.get(calculatedCostEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    // Month minus one picks the slot. For example, month 8 fills index 7.
                    for (int j=0;j<calculatedCostEntityListGrouped.get(calculatedCostEntityListGrouped.keySet().toArray()[i]).size();j++){
                        if (calculatedCostEntityListGrouped.get(calculatedCostEntityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost() != null)
                            calculatedCostData.set(calculatedCostEntityListGrouped.get(calculatedCostEntityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                    Double.valueOf(Formatter.formatFloatingPoint(calculatedCostEntityListGrouped.get(calculatedCostEntityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    calculatedCostSeriesEntity.setData(calculatedCostData);
                    // Added in grouped order.
                    calculatedCostBarSeries.add(calculatedCostSeriesEntity);
                }
            }
            // Other only with -1 rows.
            if(calculatedCostEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                // The same mapping for Other.
                for(int j=0; j < calculatedCostEntityListGrouped.get(-1).size(); j++) {
                    if (calculatedCostEntityListGrouped.get(-1).get(j).getCalculatedCost() != null)
                        otherSeriesData.set(calculatedCostEntityListGrouped.get(-1).get(j).getMonth()-1,
                                Double.valueOf(Formatter.formatFloatingPoint(calculatedCostEntityListGrouped.get(-1).get(j).getCalculatedCost().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                }
                seriesOther.setStack("1");
                seriesOther.setName(rbArgument.getString("Other"));
                seriesOther.setData(otherSeriesData);
                // Other remains last.
                calculatedCostBarSeries.add(seriesOther);
            }
        }
        // Both titles are the bundle text for bill_detail_person_header_discounted_cost.
        return BarReportResponse
                .builder()
                .categories(labels)
                .reportTitle(rbArgument.getString("bill_detail_person_header_discounted_cost"))
                .yAxisTitle(rbArgument.getString("bill_detail_person_header_discounted_cost"))
                .series(calculatedCostBarSeries)
                .build();
    }

    /**
     * Plots getCalculatedDiff per user with the shared slotting. It is titled with bundle key
     * bill_detail_person_header_diff.
     */
    public BarReportResponse getCalculatedDiffBar(BillListReportRequest billListReportRequest, User user) {

        // The bundle supplies the labels, the Other name and the title.
        ResourceBundle rbArgument = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // Only 12 changes the branch.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        // minDfiff plus one.
        Long minDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;

        // The same rows as the other charts. getCalculatedDiff is plotted.
        List<BarChartReportEntity> barChartReportEntityList = billListPersonBarReportRepository.getPersonBar(billListReportRequest);             //getting bar chart data from database
        ArrayList<BarChartSeriesEntity> calculatedDiffBarSeries = new ArrayList<>();                                 //bar chart series data

        // Grouped by user id, first-seen order.
        Map<Object, List<BarChartReportEntity>> calculatedDiffEntityListGrouped =                                    //grouping data by user
                barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

        // Every list is sized to the label count.
        ArrayList<String> labels = barChartUtility.prepareLabelList(billListReportRequest, rbArgument, calculatedDiffEntityListGrouped);              //label data

        // Date types 5, 6 and 7 bypass the span test.
        if (billListReportRequest.getDateType() != 7 &&
                billListReportRequest.getDateType() != 6 &&
                billListReportRequest.getDateType() != 5)
        {
            //ranges longer than a year (in minutes) are shown per year
            if (minDiff > 527041L && monthDiff != 12) {
                // Year-order path above 527041 minutes unless getMonthDiff is 12.
                if (minDiff >= 527040L) {
                    // Users in insertion order.
                    for (int i = 0; i < calculatedDiffEntityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity calculatedDiffSeriesEntity = new BarChartSeriesEntity();
                        // Shared stack.
                        calculatedDiffSeriesEntity.setStack("1");
                        // Zeros for empty periods.
                        ArrayList<Object> calculatedDiffData = barChartUtility.fillWithZeros(labels.size());         //series data with zero values
                        // -1 is handled afterwards.
                        if (calculatedDiffEntityListGrouped.get(calculatedDiffEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                            calculatedDiffSeriesEntity.setName(calculatedDiffEntityListGrouped.get(calculatedDiffEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());   //setting up series name for the graph
                            // Null getCalculatedDiff keeps 0. Equal getYearOrder values keep the
                            // later row.
                            for (int j = 0; j < calculatedDiffEntityListGrouped.get(calculatedDiffEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Formatted to the request's digits and parsed back to Double.
                                if (calculatedDiffEntityListGrouped.get(calculatedDiffEntityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff() != null)
                                    calculatedDiffData.set(calculatedDiffEntityListGrouped.get(calculatedDiffEntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(calculatedDiffEntityListGrouped.get(calculatedDiffEntityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff().toString(),
                                                    billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                            calculatedDiffSeriesEntity.setData(calculatedDiffData);
                            // Named users only.
                            calculatedDiffBarSeries.add(calculatedDiffSeriesEntity);
                        }
                    }
                    // Other only with -1 rows.
                    if (calculatedDiffEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                        BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                        ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());         //add other series part
                        // Other by getYearOrder.
                        for (int j = 0; j < calculatedDiffEntityListGrouped.get(-1).size(); j++) {
                            if (calculatedDiffEntityListGrouped.get(-1).get(j).getCalculatedDiff() != null)
                                otherSeriesData.set(calculatedDiffEntityListGrouped.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(calculatedDiffEntityListGrouped.get(-1).get(j).getCalculatedDiff().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        seriesOther.setStack("1");
                        // The localized Other name.
                        seriesOther.setName(rbArgument.getString("Other"));
                        seriesOther.setData(otherSeriesData);
                        // Appended last.
                        calculatedDiffBarSeries.add(seriesOther);
                    }
                }
            } else {
                // Month-order path for short spans or a getMonthDiff of 12.
                for (int i = 0; i < calculatedDiffEntityListGrouped.keySet().size(); i++) {
                    // The series variable here is named for cost but holds getCalculatedDiff
                    // values, and it is added to calculatedDiffBarSeries.
                    BarChartSeriesEntity calculatedCostSeriesEntity = new BarChartSeriesEntity();
                    calculatedCostSeriesEntity.setStack("1");
                    ArrayList<Object> calculatedDiffData = barChartUtility.fillWithZeros(labels.size());
                    // Skips -1.
                    if (calculatedDiffEntityListGrouped.get(calculatedDiffEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                        calculatedCostSeriesEntity.setName(calculatedDiffEntityListGrouped.get(calculatedDiffEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                        // getMonthOrder slot. Nulls keep 0, and the later row wins on ties.
                        for (int j = 0; j < calculatedDiffEntityListGrouped.get(calculatedDiffEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (calculatedDiffEntityListGrouped.get(calculatedDiffEntityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff() != null)
                                calculatedDiffData.set(calculatedDiffEntityListGrouped.get(calculatedDiffEntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(calculatedDiffEntityListGrouped.get(calculatedDiffEntityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff().toString(),
                                                billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                        calculatedCostSeriesEntity.setData(calculatedDiffData);
                        // One series per named user.
                        calculatedDiffBarSeries.add(calculatedCostSeriesEntity);
                    }
                }
                // Checks for -1 rows.
                if (calculatedDiffEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                    BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                    ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                    // Other by getMonthOrder.
                    for (int j = 0; j < calculatedDiffEntityListGrouped.get(-1).size(); j++) {
                        if (calculatedDiffEntityListGrouped.get(-1).get(j).getCalculatedDiff() != null)
                            otherSeriesData.set(calculatedDiffEntityListGrouped.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(calculatedDiffEntityListGrouped.get(-1).get(j).getCalculatedDiff().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    seriesOther.setStack("1");
                    seriesOther.setName(rbArgument.getString("Other"));
                    seriesOther.setData(otherSeriesData);
                    // Other last.
                    calculatedDiffBarSeries.add(seriesOther);
                }
            }
        }
        else
        {
            // Calendar-month branch for date types 5, 6 and 7.
            for (int i=0;i<calculatedDiffEntityListGrouped.keySet().size();i++){
                BarChartSeriesEntity calculatedDiffSeriesEntity = new BarChartSeriesEntity();
                calculatedDiffSeriesEntity.setStack("1");
                // Zero-filled per label.
                ArrayList<Object> calculatedDiffData = barChartUtility.fillWithZeros(labels.size());
                // Named users only.
                if (calculatedDiffEntityListGrouped.get(calculatedDiffEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    calculatedDiffSeriesEntity.setName(calculatedDiffEntityListGrouped.get(calculatedDiffEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    // getMonth() - 1 indexes the slot. For example, month 11 fills index 10.
                    for (int j=0;j<calculatedDiffEntityListGrouped.get(calculatedDiffEntityListGrouped.keySet().toArray()[i]).size();j++){
                        if (calculatedDiffEntityListGrouped.get(calculatedDiffEntityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff() != null)
                            calculatedDiffData.set(calculatedDiffEntityListGrouped.get(calculatedDiffEntityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                    Double.valueOf(Formatter.formatFloatingPoint(calculatedDiffEntityListGrouped.get(calculatedDiffEntityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                    calculatedDiffSeriesEntity.setData(calculatedDiffData);
                    // Added in grouped order.
                    calculatedDiffBarSeries.add(calculatedDiffSeriesEntity);
                }
            }
            // Other only with -1 rows.
            if(calculatedDiffEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                // The same mapping for Other.
                for(int j=0; j < calculatedDiffEntityListGrouped.get(-1).size(); j++) {
                    if (calculatedDiffEntityListGrouped.get(-1).get(j).getCalculatedDiff() != null)
                        otherSeriesData.set(calculatedDiffEntityListGrouped.get(-1).get(j).getMonth()-1,
                                Double.valueOf(Formatter.formatFloatingPoint(calculatedDiffEntityListGrouped.get(-1).get(j).getCalculatedDiff().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                }
                seriesOther.setStack("1");
                seriesOther.setName(rbArgument.getString("Other"));
                seriesOther.setData(otherSeriesData);
                // Other remains last.
                calculatedDiffBarSeries.add(seriesOther);
            }
        }
        // Both titles are the bundle text for bill_detail_person_header_diff.
        return BarReportResponse
                .builder()
                .categories(labels)
                .reportTitle(rbArgument.getString("bill_detail_person_header_diff"))
                .yAxisTitle(rbArgument.getString("bill_detail_person_header_diff"))
                .series(calculatedDiffBarSeries)
                .build();
    }

    /**
     * Charts one dynamic column chosen by the sort field. Each row's getDynamicValues is read by
     * that alias, and the title comes from the bill item type filter's alias and name lists at the
     * same position.
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest billListReportRequest, User user) {

        // The bundle is used for labels and the Other name, not for the title here.
        ResourceBundle rbArgument = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // A value of 12 keeps long spans on month order.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);
        // minDfiff plus one, compared with 527041.
        Long minDiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;

        // The same rows as the other charts. Only the dynamic values are read.
        List<BarChartReportEntity> barChartReportEntityList = billListPersonBarReportRepository.getPersonBar(billListReportRequest);             //getting bar chart data from database
        // Collects named series first, then Other.
        ArrayList<BarChartSeriesEntity> dynamicColumnsBarSeries = new ArrayList<>();                                 //bar chart series data
        // Strips surrounding whitespace, then removes every "-". For example, "-item_x " becomes
        // "item_x", and "a-b" becomes "ab". The alias keys both the value lookup and the title
        // lookup.
        String alias = billListReportRequest.getSort().strip().replace("-","");
        // Users grouped in first-seen order.
        Map<Object, List<BarChartReportEntity>> dynamicColumnsEntityListGrouped =                                    //grouping data by user
                barChartReportEntityList.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserId, LinkedHashMap::new, Collectors.toList()));

        // The label count bounds every slot index.
        ArrayList<String> labels = barChartUtility.prepareLabelList(billListReportRequest, rbArgument, dynamicColumnsEntityListGrouped);              //label data

        // Date types 5, 6 and 7 use calendar months.
        if (billListReportRequest.getDateType() != 7 &&
                billListReportRequest.getDateType() != 6 &&
                billListReportRequest.getDateType() != 5)
        {
            //ranges longer than a year (in minutes) are shown per year
            if (minDiff > 527041L && monthDiff != 12) {
                // Year-order path above 527041 minutes when getMonthDiff is not 12.
                if (minDiff >= 527040L) {
                    // Each grouped user by position.
                    for (int i = 0; i < dynamicColumnsEntityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity dynamicColumnsSeriesEntity = new BarChartSeriesEntity();
                        // Shared stack.
                        dynamicColumnsSeriesEntity.setStack("1");
                        // Zeros remain where no row or no dynamic values exist.
                        ArrayList<Object> dynamicColumnsData = barChartUtility.fillWithZeros(labels.size());         //series data with zero values
                        // -1 rows go to Other.
                        if (dynamicColumnsEntityListGrouped.get(dynamicColumnsEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                            dynamicColumnsSeriesEntity.setName(dynamicColumnsEntityListGrouped.get(dynamicColumnsEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());   //setting up series name for the graph
                            // A row is written only when getDynamicValues is non-null. With equal
                            // getYearOrder the later row wins.
                            for (int j = 0; j < dynamicColumnsEntityListGrouped.get(dynamicColumnsEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // The looked-up value is stored as returned. Unlike the other
                                // measures it is not formatted to getDigitsAfterFloatPoint or
                                // converted to Double, and whatever the lookup yields replaces the
                                // zero.
                                if (dynamicColumnsEntityListGrouped.get(dynamicColumnsEntityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null)
                                    dynamicColumnsData.set(dynamicColumnsEntityListGrouped.get(dynamicColumnsEntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            dynamicColumnsEntityListGrouped.get(dynamicColumnsEntityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(alias));
                            }
                            dynamicColumnsSeriesEntity.setData(dynamicColumnsData);
                            // Named users only.
                            dynamicColumnsBarSeries.add(dynamicColumnsSeriesEntity);
                        }
                    }
                    // Other only with -1 rows.
                    if (dynamicColumnsEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                        BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                        ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());         //add other series part
                        // Other by getYearOrder, read by the same alias.
                        for (int j = 0; j < dynamicColumnsEntityListGrouped.get(-1).size(); j++) {
                            if (dynamicColumnsEntityListGrouped.get(-1).get(j).getDynamicValues() != null)
                                otherSeriesData.set(dynamicColumnsEntityListGrouped.get(-1).get(j).getYearOrder(),
                                        dynamicColumnsEntityListGrouped.get(-1).get(j).getDynamicValues().get(alias));
                        }
                        seriesOther.setStack("1");
                        // The localized Other name.
                        seriesOther.setName(rbArgument.getString("Other"));
                        seriesOther.setData(otherSeriesData);
                        // Appended last.
                        dynamicColumnsBarSeries.add(seriesOther);
                    }
                }
            } else {
                // Month-order path for short spans or a getMonthDiff of 12.
                for (int i = 0; i < dynamicColumnsEntityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity dynamicColumnsSeriesEntity = new BarChartSeriesEntity();
                    // Same stack.
                    dynamicColumnsSeriesEntity.setStack("1");
                    ArrayList<Object> dynamicColumnsData = barChartUtility.fillWithZeros(labels.size());
                    // Skips -1.
                    if (dynamicColumnsEntityListGrouped.get(dynamicColumnsEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                        dynamicColumnsSeriesEntity.setName(dynamicColumnsEntityListGrouped.get(dynamicColumnsEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                        // getMonthOrder slot, with the value taken by alias and stored
                        // unformatted.
                        for (int j = 0; j < dynamicColumnsEntityListGrouped.get(dynamicColumnsEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (dynamicColumnsEntityListGrouped.get(dynamicColumnsEntityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null)
                                dynamicColumnsData.set(dynamicColumnsEntityListGrouped.get(dynamicColumnsEntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        dynamicColumnsEntityListGrouped.get(dynamicColumnsEntityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(alias));
                        }
                        dynamicColumnsSeriesEntity.setData(dynamicColumnsData);
                        // One series per named user.
                        dynamicColumnsBarSeries.add(dynamicColumnsSeriesEntity);
                    }
                }
                // Checks for -1 rows.
                if (dynamicColumnsEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))) {
                    BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                    ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                    // Other by getMonthOrder, read by alias.
                    for (int j = 0; j < dynamicColumnsEntityListGrouped.get(-1).size(); j++) {
                        if (dynamicColumnsEntityListGrouped.get(-1).get(j).getDynamicValues() != null)
                            otherSeriesData.set(dynamicColumnsEntityListGrouped.get(-1).get(j).getMonthOrder(),
                                    dynamicColumnsEntityListGrouped.get(-1).get(j).getDynamicValues().get(alias));
                    }
                    seriesOther.setStack("1");
                    seriesOther.setName(rbArgument.getString("Other"));
                    seriesOther.setData(otherSeriesData);
                    // Other last.
                    dynamicColumnsBarSeries.add(seriesOther);
                }
            }
        }
        else
        {
            // Calendar-month branch for date types 5, 6 and 7.
            for (int i=0;i<dynamicColumnsEntityListGrouped.keySet().size();i++){
                BarChartSeriesEntity dynamicColumnsSeriesEntity = new BarChartSeriesEntity();
                dynamicColumnsSeriesEntity.setStack("1");
                // Zero-filled per label.
                ArrayList<Object> dynamicColumnsData = barChartUtility.fillWithZeros(labels.size());
                // Named users only.
                if (dynamicColumnsEntityListGrouped.get(dynamicColumnsEntityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    dynamicColumnsSeriesEntity.setName(dynamicColumnsEntityListGrouped.get(dynamicColumnsEntityListGrouped.keySet().toArray()[i]).get(0).getUserName());

                    // Month minus one is the slot. The value is read by alias without formatting.
                    for (int j=0;j<dynamicColumnsEntityListGrouped.get(dynamicColumnsEntityListGrouped.keySet().toArray()[i]).size();j++){
                        if (dynamicColumnsEntityListGrouped.get(dynamicColumnsEntityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null)
                            dynamicColumnsData.set(dynamicColumnsEntityListGrouped.get(dynamicColumnsEntityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                    dynamicColumnsEntityListGrouped.get(dynamicColumnsEntityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues().get(alias));
                    }
                    dynamicColumnsSeriesEntity.setData(dynamicColumnsData);
                    // Added in grouped order.
                    dynamicColumnsBarSeries.add(dynamicColumnsSeriesEntity);
                }
            }
            // Other only with -1 rows.
            if(dynamicColumnsEntityListGrouped.keySet().stream().anyMatch(integer -> integer.equals(-1))){
                BarChartSeriesEntity seriesOther = new BarChartSeriesEntity();
                ArrayList<Object> otherSeriesData = barChartUtility.fillWithZeros(labels.size());
                // The same month mapping and alias lookup for Other.
                for(int j=0; j < dynamicColumnsEntityListGrouped.get(-1).size(); j++) {
                    if (dynamicColumnsEntityListGrouped.get(-1).get(j).getDynamicValues() != null)
                        otherSeriesData.set(dynamicColumnsEntityListGrouped.get(-1).get(j).getMonth()-1,
                                dynamicColumnsEntityListGrouped.get(-1).get(j).getDynamicValues().get(alias));
                }
                seriesOther.setStack("1");
                seriesOther.setName(rbArgument.getString("Other"));
                seriesOther.setData(otherSeriesData);
                // Other remains last.
                dynamicColumnsBarSeries.add(seriesOther);
            }
        }
        // Finds the alias's position in the filter's alias list. If the alias is absent, indexOf
        // returns -1 and the next get throws IndexOutOfBoundsException.
        int index = billListReportRequest.getBillItemTypeFilter().getAliases().indexOf(alias);
        // Names are read at the alias's index, so the two lists must stay in matching order. The
        // name found becomes both the report title and the y-axis title.
        String name = billListReportRequest.getBillItemTypeFilter().getNames().get(index);
        // Only this chart takes its title from the bill item type filter rather than from the
        // bundle or the custom column definitions.
        return BarReportResponse
                .builder()
                .categories(labels)
                .reportTitle(name)
                .yAxisTitle(name)
                .series(dynamicColumnsBarSeries)
                .build();
    }
}
