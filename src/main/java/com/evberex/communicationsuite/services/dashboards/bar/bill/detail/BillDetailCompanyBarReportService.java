/*
 * Turns per-company bill detail rows into stacked bar chart responses, with one public method for
 * each measured column of a row. Every method loads rows once through
 * BillDetailCompanyBarReportRepository.getCompanyBar, groups them by company id in first-seen
 * order, and asks BarChartUtility for the category labels and for a pre-filled data list per
 * series. It then writes each company's values into the slots of that list and, when a group with
 * company id -1 exists, appends one trailing series named with the localized "Other" text. The
 * slot for a value comes from the request: date types 5, 6 and 7 use calendar month minus one, and
 * other requests use the row's month order or year order, depending on the span from
 * DateTimeUtility measured against 527040 minutes (366 × 24 × 60). The only instance state is the
 * three injected collaborators, so calls do not depend on one another or on their order.
 */
package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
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

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Builds company bar chart reports for bill details. The optional bar
 * report builders group entities by company and fill their series by
 * month, month order or year order.
 */
@AllArgsConstructor
@Service
public class BillDetailCompanyBarReportService {

    /**
     * Supplies both prepareLabelList, which fixes the category labels, and fillWithZeros, which
     * gives each series its starting data list. The label count becomes the length of every data
     * list, so every slot index written later must stay below it.
     */
    private BarChartUtility barChartUtility;
    /**
     * Provides minDfiff, whose result plus one is compared with the 527040 and 527041 limits, and
     * getMonthDiff, whose value of exactly 12 keeps month-order columns in every non-calendar
     * branch of this class.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Source of all chart rows. Each public method calls getCompanyBar exactly once with the
     * request as received and then neither filters nor sorts the result, so series order depends
     * on the row order the repository returns.
     */
    private BillDetailCompanyBarReportRepository billDetailCompanyBarReportRepository;

    /**
     * Charts the optional1 value per company. The titles are taken from the custom column whose
     * placeholder matches the sort key, not from the message bundle.
     */
    public BarReportResponse getOptional1Bar(BillListReportRequest billListReportRequest, User user) {
        ArrayList<String> columnLabelArray;
        // new Locale(String) treats the user's locale text as a language code. getBundle then
        // applies the usual ResourceBundle fallback and throws MissingResourceException if no
        // "messages" bundle exists at all. The bundle is needed here only for the "Other" series
        // name.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // The added one shifts the limits by one minute. A raw minDfiff of 527040 becomes 527041
        // and still passes the "<= 527041" month-order test. A raw 527041 becomes 527042 and can
        // move on to year order.
        Long minDfiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;
        // A month difference of exactly 12 forces month-order columns even when the padded minute
        // span is above 527041. A twelve-month range therefore keeps monthly bars.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Each row holds a company id and name, a month, a month order, a year order and the
        // optional1 value. One company's rows may appear anywhere in the list; the grouping below
        // brings them together.
        List<BarChartReportEntity> entityList = billDetailCompanyBarReportRepository.
          getCompanyBar(billListReportRequest);
        // Series are appended in display order: companies in the order their ids first appear in
        // the rows, then the "Other" series if there is one.
        ArrayList<BarChartSeriesEntity> seriesList = new ArrayList<>();
        // A LinkedHashMap keeps groups in first-appearance order. groupingBy creates a group only
        // for a key that has rows, so every list has at least one element and the get(0) calls
        // below always find a row. An empty repository result gives no groups, so the response
        // carries labels but no series.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entityList.stream().collect(
          Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

        // Label preparation.
        columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);
        // Date types 5, 6 and 7 use calendar months: a row for month 3 fills slot 2 and month 12
        // fills slot 11. The label list must therefore have at least as many entries as the
        // highest month present, or ArrayList.set throws IndexOutOfBoundsException.
        if(billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6 || billListReportRequest.getDateType() == 5){
            // Indexed by month of the year
            for (int i = 0; i<entityListGrouped.keySet().size(); i++){
                // A series object is created for every group, including the -1 group. The -1
                // group's object is never named or added, because that group is handled after this
                // loop.
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                // Every series in this response gets the same stack value "1", which places all
                // companies and "Other" in one stack group.
                seriesEntity.setStack("1");
                // Every slot starts from the fillWithZeros entry. A category with no row for this
                // company, or whose value is null, keeps that starting entry in the output.
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The group key is the company id, so the first row's id holds for the whole
                // group; testing get(0) decides whether the group is a real company or the -1
                // group.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1){
                    // The name is read from the first row only. If rows of one id carried
                    // different names, the first row's name would be used.
                    seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // ArrayList.set replaces rather than adds. If two rows of one company map to
                    // the same month, only the later row's value remains, so any totals must come
                    // from the repository already.
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // A null optional1 is skipped, which leaves the slot at its fillWithZeros
                        // value instead of storing null.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null){
                            // The value's text and getDigitsAfterFloatPoint go to
                            // Formatter.formatFloatingPoint, and Double.valueOf parses the
                            // returned text. Each slot therefore holds a Double. A returned text
                            // that is not a number makes Double.valueOf throw
                            // NumberFormatException.
                            dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                              Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    // The data list is attached only after all of this company's rows are written.
                    // The series joins the list only inside the branch for ids other than -1.
                    seriesEntity.setData(dataArray);
                    // Series follow group order, so the legend order mirrors the order in which
                    // company ids first appear in the repository rows.
                    seriesList.add(seriesEntity);
                }
            }
            // Runs after the company loop, so "Other" is always the last series. Both this test
            // and get(-1) compare against the Integer -1. The group is found only if the grouped
            // company id equals Integer -1 under equals.
            if (entityListGrouped.keySet().stream().anyMatch(l -> l.equals(-1))){
                // Unlike the company series, this one gets its stack, name and data only after its
                // slots are filled; the resulting fields are the same.
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                // The list has the same length as the company series, so "Other" lines up with the
                // same categories.
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Uses the same month-minus-one rule as the company loop. A month 1 row of the -1
                // group therefore fills slot 0 next to the company bars for that month.
                for(int j = 0; j < entityListGrouped.get(-1).size(); j++){
                    if (entityListGrouped.get(-1).get(j).getOptional1() != null){
                        // Later rows of the -1 group for the same month overwrite earlier ones,
                        // exactly as in the company loop.
                        dataArray.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1,
                          Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional1().toString(),
                            billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                // The series name is the localized "Other" text. getString throws
                // MissingResourceException if the bundle lacks that key.
                seriesEntity.setName(messages.getString("Other"));
                // Rows of the -1 group whose optional1 is null leave their month at the
                // fillWithZeros entry, so "Other" always has full length.
                seriesEntity.setData(dataArray);
                // Added last, after every named company series.
                seriesList.add(seriesEntity);
            }
        } else {
            // 527040 is 366 × 24 × 60, the number of minutes in a 366-day year. The month-order
            // test uses it plus one, which matches the one minute added to minDfiff above.
            Long fullYearPeriodMinutes = 527040L;
            // Month order is used when the padded span is at most 527041 or the months differ by
            // exactly 12. For example, a raw span of 400000 minutes becomes 400001 and uses month
            // order. A raw span of 600000 becomes 600001 and uses year order unless getMonthDiff
            // returns 12.
            if( minDfiff <= fullYearPeriodMinutes + 1L || monthDiff == 12) {
                // Indexed by month order
                for (int i = 0; i<entityListGrouped.keySet().size(); i++){
                    // Same series construction as the calendar branch; only the slot index
                    // differs.
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    seriesEntity.setStack("1");
                    // Slots come from month order rather than calendar month, so the label list
                    // from prepareLabelList must have an entry at every month order that occurs.
                    ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // Rows of the -1 group are left for the "Other" series built after this loop.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1){
                        seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        // Every row of the company is visited. A repeated month order keeps only
                        // the last value set.
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            // A null value leaves the slot at its initial entry.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null){
                                // Month order is used as a zero-based index with no adjustment.
                                // Month order 0 fills the first category and 5 fills the sixth,
                                // unlike the minus-one used for calendar months.
                                dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                  Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        // Data is attached after the row loop so every month order has been
                        // written first.
                        seriesEntity.setData(dataArray);
                        seriesList.add(seriesEntity);
                    }
                }
                // The -1 group, if present, becomes one more series at the end of the list.
                if (entityListGrouped.keySet().stream().anyMatch(l -> l.equals(-1))){
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    // Sized from the same labels as the company series so its slots align with
                    // theirs.
                    ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // Same month-order indexing as the companies above.
                    for(int j = 0; j < entityListGrouped.get(-1).size(); j++){
                        if (entityListGrouped.get(-1).get(j).getOptional1() != null){
                            // A month order at or beyond the label count would throw
                            // IndexOutOfBoundsException from set.
                            dataArray.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                              Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional1().toString(),
                                billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setStack("1");
                    // Same localized label as the calendar branch, so "Other" reads the same
                    // whatever the date range.
                    seriesEntity.setName(messages.getString("Other"));
                    seriesEntity.setData(dataArray);
                    // Appended after all companies in this branch as well.
                    seriesList.add(seriesEntity);
                }
            } else{
                // Indexed by year order
                if(minDfiff >= fullYearPeriodMinutes) {
                    // Here slots follow year order, a zero-based index: year order 0 fills the
                    // first category and 2 fills the third. The labels must therefore cover every
                    // year order that occurs in the rows.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        seriesEntity.setStack("1");
                        // Starting entries again come from fillWithZeros, so a year with no value
                        // for this company keeps that entry.
                        ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // The company id check excludes the -1 group, which is added separately
                        // below.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                            seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                            // Repeated year orders within one company overwrite each other, so
                            // only the last row for a year is shown.
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                                    // The formatted optional1 value is placed at its year-order
                                    // slot; the rounding step is the same as in the monthly
                                    // branches.
                                    dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                      Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getOptional1().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            // The series is attached only after all its rows are written, matching
                            // the other branches.
                            seriesEntity.setData(dataArray);
                            seriesList.add(seriesEntity);
                        }
                    }
                    // "Other" is built the same way as in the monthly branches, but indexed by
                    // year order.
                    if (entityListGrouped.keySet().stream().anyMatch(l -> l.equals(-1))) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional1() != null) {
                                // Year order indexes the "Other" data just as it does for
                                // companies, so all series align per year.
                                dataArray.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                  Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional1().toString(),
                                    billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setStack("1");
                        // Localized name, looked up with the same "Other" key as elsewhere.
                        seriesEntity.setName(messages.getString("Other"));
                        seriesEntity.setData(dataArray);
                        // Appended last, after the named companies.
                        seriesList.add(seriesEntity);
                    }
                }
            }
        }

        // Both titles come from the custom column definition whose placeholder equals the sort key
        // after every "-" is removed and surrounding whitespace is stripped. For a sort of "-abc "
        // the lookup key is "abc". With no match, a definition named "Unknown" is built, so both
        // titles read "Unknown". The lookup runs once for each title and yields the same name.
        return BarReportResponse.builder().categories(columnLabelArray)
          .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(
            customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
              .equals(billListReportRequest.getSort().replace("-","").strip())).findFirst()
            .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
          .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(
            customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
              .equals(billListReportRequest.getSort().replace("-","").strip())).findFirst()
            .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
          .series(seriesList).build();
    }

    /**
     * Charts the optional2 value per company, with the same slot rules and title lookup as
     * getOptional1Bar.
     */
    public BarReportResponse getOptional2Bar(BillListReportRequest billListReportRequest, User user) {
        ArrayList<String> columnLabelArray;
        // The user's locale picks the bundle that supplies the localized "Other" name.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // Padded by one minute, so the later test against 527041 treats a raw span of exactly
        // 527040 minutes as still fitting month order.
        Long minDfiff = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd()) + 1L;
        // Exactly 12 here keeps month-order columns even for spans longer than 527041 minutes.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // One repository call supplies every row; this method reads optional2 plus the company,
        // month, month order and year order fields.
        List<BarChartReportEntity> entityList = billDetailCompanyBarReportRepository.
          getCompanyBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> seriesList = new ArrayList<>();
        // Insertion-ordered grouping keeps series in first-seen company order. Each group has at
        // least one row, which the get(0) checks below rely on.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entityList.stream().collect(
          Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

        // Label preparation.
        columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);
        // Calendar-month branch: month m goes to slot m − 1, so a row for month 7 fills slot 6.
        if(billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6 || billListReportRequest.getDateType() == 5){
            // Indexed by month of the year
            for (int i = 0; i<entityListGrouped.keySet().size(); i++){
                // Created for each group; only groups with an id other than -1 are added.
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                seriesEntity.setStack("1");
                // Length equals the label count. Any month beyond that count would make set throw.
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Because groups are keyed by company id, the first row settles whether this is
                // the -1 group.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1){
                    seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // Several rows in the same month overwrite one another; the last one wins.
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                        // Null optional2 values leave the slot at its fillWithZeros entry.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null){
                            // The value is formatted to getDigitsAfterFloatPoint digits through
                            // its text form and then parsed back into a Double.
                            dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                              Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    // Only real companies reach this point, so the -1 group never appears under a
                    // company name.
                    seriesEntity.setData(dataArray);
                    seriesList.add(seriesEntity);
                }
            }
            // The -1 group is found by comparing keys with Integer -1. When present it becomes the
            // last series.
            if (entityListGrouped.keySet().stream().anyMatch(l -> l.equals(-1))){
                BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Each row of the -1 group is placed by calendar month, like the companies.
                for(int j = 0; j < entityListGrouped.get(-1).size(); j++){
                    if (entityListGrouped.get(-1).get(j).getOptional2() != null){
                        // Same month-minus-one index as the company branch, so "Other" aligns per
                        // month.
                        dataArray.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1,
                          Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional2().toString(),
                            billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                seriesEntity.setStack("1");
                // "Other" must exist in the bundle, or getString throws MissingResourceException.
                seriesEntity.setName(messages.getString("Other"));
                seriesEntity.setData(dataArray);
                seriesList.add(seriesEntity);
            }
        } else {
            // Minutes in 366 days; the month-order test below adds one to it.
            Long fullYearPeriodMinutes = 527040L;
            // Month order applies up to a padded span of 527041 minutes, or whenever getMonthDiff
            // returns 12. Otherwise the year-order branch below is taken.
            if( minDfiff <= fullYearPeriodMinutes + 1L || monthDiff == 12) {
                // Indexed by month order
                for (int i = 0; i<entityListGrouped.keySet().size(); i++){
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    seriesEntity.setStack("1");
                    // A fresh list per group, so one company's values never leak into the next
                    // series.
                    ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1){
                        seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        // One pass over the company's rows; duplicates by month order keep the
                        // last value.
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++){
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null){
                                // Month order is a zero-based index used as is. Month order 3
                                // fills the fourth category.
                                dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                  Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                    .getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setData(dataArray);
                        seriesList.add(seriesEntity);
                    }
                }
                // The -1 group is collected after all companies so that it ends the series list.
                if (entityListGrouped.keySet().stream().anyMatch(l -> l.equals(-1))){
                    BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for(int j = 0; j < entityListGrouped.get(-1).size(); j++){
                        if (entityListGrouped.get(-1).get(j).getOptional2() != null){
                            // Indexed by month order like the companies, keeping the columns
                            // aligned.
                            dataArray.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                              Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional2().toString(),
                                billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    seriesEntity.setStack("1");
                    // Localized via the same "Other" key as in the other branches.
                    seriesEntity.setName(messages.getString("Other"));
                    seriesEntity.setData(dataArray);
                    seriesList.add(seriesEntity);
                }
            } else{
                // Indexed by year order
                if(minDfiff >= fullYearPeriodMinutes) {
                    // Year-order branch: each company's values are placed by their zero-based year
                    // order.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        seriesEntity.setStack("1");
                        // All slots start from the fillWithZeros entry, so years without a row are
                        // not left empty.
                        ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Skips the -1 group, which is handled after this loop.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                            seriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                            // Year-order duplicates overwrite one another; the last row decides
                            // the slot.
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                                    // The slot is the row's year order; the value is rounded
                                    // through formatFloatingPoint and Double.valueOf.
                                    dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                      Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getOptional2().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            seriesEntity.setData(dataArray);
                            seriesList.add(seriesEntity);
                        }
                    }
                    // The "Other" series for yearly columns, present only when the -1 group
                    // exists.
                    if (entityListGrouped.keySet().stream().anyMatch(l -> l.equals(-1))) {
                        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional2() != null) {
                                // Year order indexes "Other" as well, keeping it aligned with the
                                // company series.
                                dataArray.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                  Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional2().toString(),
                                    billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        seriesEntity.setStack("1");
                        // Localized series name shared with every other "Other" series.
                        seriesEntity.setName(messages.getString("Other"));
                        seriesEntity.setData(dataArray);
                        seriesList.add(seriesEntity);
                    }
                }
            }
        }

        // Titles come from the custom column matching the dash-free, stripped sort key, falling
        // back to "Unknown". Report and axis titles therefore always match.
        return BarReportResponse.builder().categories(columnLabelArray)
          .reportTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(
            customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
              .equals(billListReportRequest.getSort().replace("-","").strip())).findFirst()
            .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
          .yAxisTitle(billListReportRequest.getCustomColumnDefinitions().stream().filter(
            customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
              .equals(billListReportRequest.getSort().replace("-","").strip())).findFirst()
            .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
          .series(seriesList).build();
    }

    /**
     * Charts the optional3 value per company. The branch test here is written as the year-order
     * condition first, but the resulting month and year rules are the same as in getOptional1Bar.
     */
    public BarReportResponse getOptional3Bar(BillListReportRequest request, User user) {
        // Resolved from the user's locale and used only for the "Other" series name.
        ResourceBundle messages =
            ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelativeDateFilter =
            Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Calculates the difference in minutes between start and end.
        Long timeDiff =
            dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Calculates the difference in months between start and end.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // All rows for the chart, read once; nothing here reorders them.
        List<BarChartReportEntity> reportEntities =
            billDetailCompanyBarReportRepository.getCompanyBar(request);
        // Series in display order: companies by first appearance, then "Other".
        ArrayList<BarChartSeriesEntity> barChartSeries = new ArrayList<>();

        // Grouping by company id into a LinkedHashMap keeps insertion order and guarantees every
        // group has a first row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped =
            reportEntities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId,
                    LinkedHashMap::new,
                    Collectors.toList()));

        // The labels set the number of slots in every data list built below.
        ArrayList<String> columnLabelArray =
            barChartUtility.prepareLabelList(request, messages, entityListGrouped);

        // For date types 5, 6 and 7 every value goes to its calendar month minus one. A row for
        // month 1 fills slot 0.
        if (request.getDateType()==7 || request.getDateType()==6 || request.getDateType()==5) {
            // Iterates groups by position, converting the key set to an array to read the i-th key
            // in insertion order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // All series share stack "1".
                barChartSeriesEntity.setStack("1");
                // Each data list starts as the fillWithZeros result sized to the labels.
                ArrayList<Object> datas =
                    barChartUtility.fillWithZeros(columnLabelArray.size());
                // A group of company id -1 is not named or added here; it becomes "Other" later.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                        .getCompanyId()
                    != -1) {
                    // The company name comes from the first row of the group.
                    barChartSeriesEntity.setName(
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getCompanyName());

                    // Visits every row of this company; rows sharing a month overwrite earlier
                    // ones.
                    for (int j = 0;
                         j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                             .size(); j++) {
                        // Null optional3 leaves the slot's starting entry in place.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getOptional3() != null) {
                            // Calendar month minus one: a row for month 12 fills slot 11, which
                            // needs at least twelve labels.
                            datas.set(entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i])
                                    .get(j).getMonth().shortValue() - 1,
                                Double.valueOf(
                                    Formatter.formatFloatingPoint(
                                        entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                            .get(j).getOptional3().toString(),
                                        request.getDigitsAfterFloatPoint())));
                        }
                    }

                    // Data attaches once the company's rows are all placed.
                    barChartSeriesEntity.setData(datas);
                    // Added in group order, so legend order follows first appearance in the rows.
                    barChartSeries.add(barChartSeriesEntity);

                }
            }
            // Triggered only when some key equals Integer -1; the -1 rows then form the final
            // series.
            if (entityListGrouped.keySet().stream().anyMatch(f -> f.equals(-1))) {

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Same length as the company series, so the "Other" bars share their categories.
                ArrayList<Object> datas =
                    barChartUtility.fillWithZeros(columnLabelArray.size());
                // Each -1 row fills its calendar-month slot; duplicates by month keep the last
                // value.
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional3() != null) {
                        // Calendar month minus one, matching the company series above.
                        datas.set(entityListGrouped.get(-1).get(j).getMonth().shortValue()
                                - 1,
                            Double.valueOf(Formatter.formatFloatingPoint(
                                entityListGrouped.get(-1).get(j).getOptional3().toString(),
                                request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                // The name comes from the bundle's "Other" key, in the user's language.
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(datas);
                // Appended after all companies, so "Other" is always the last series.
                barChartSeries.add(barChartSeriesEntity);
            }
        } else {
            // Year order is used only when the padded span is above 527041 and the month
            // difference is not 12. A padded span of 527042 with a month difference of 13 takes
            // this branch. A padded span of 527041, or any span with a month difference of 12,
            // falls to month order.
            if ((timeDiff > 527041 && monthDiff != 12)) {
                // Builds one series per company with values placed by year order.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    // Every year slot starts from the fillWithZeros entry.
                    ArrayList<Object> datas =
                        barChartUtility.fillWithZeros(columnLabelArray.size());
                    // The -1 group is deferred to the "Other" block below.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getCompanyId()
                        != -1) {
                        barChartSeriesEntity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(0)
                                .getCompanyName());

                        // All rows of the company; a repeated year order keeps only the last
                        // value.
                        for (int j = 0;
                             j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                 .size(); j++) {
                            // Rows with null optional3 leave their year at the starting entry.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getOptional3() != null) {
                                // Year order is zero-based and used directly: year order 1 fills
                                // the second category.
                                datas.set(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i])
                                        .get(j).getYearOrder(),
                                    Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet()
                                                    .toArray()[i])
                                                .get(j).getOptional3().toString(),
                                            request.getDigitsAfterFloatPoint())));
                            }
                        }

                        // The finished list becomes the series data.
                        barChartSeriesEntity.setData(datas);
                        barChartSeries.add(barChartSeriesEntity);

                    }
                }
                // If the -1 group exists, its yearly values go into one "Other" series.
                if (entityListGrouped.keySet().stream().anyMatch(f -> f.equals(-1))) {

                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> datas =
                        barChartUtility.fillWithZeros(columnLabelArray.size());
                    // Each -1 row is placed by year order, like the companies.
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional3() != null) {
                            // A year order outside the label range would make set throw
                            // IndexOutOfBoundsException.
                            datas.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(
                                    entityListGrouped.get(-1).get(j).getOptional3().toString(),
                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    // Localized "Other" name from the bundle.
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(datas);
                    barChartSeries.add(barChartSeriesEntity);
                }
            } else {
                // Month-order branch, reached for spans up to 527041 padded minutes or a month
                // difference of exactly 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    // Starts every month-order slot from the fillWithZeros entry.
                    ArrayList<Object> datas =
                        barChartUtility.fillWithZeros(columnLabelArray.size());
                    // Excludes the -1 group, handled after the loop.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getCompanyId()
                        != -1) {
                        barChartSeriesEntity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(0)
                                .getCompanyName());

                        // Rows with the same month order overwrite one another.
                        for (int j = 0;
                             j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                 .size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getOptional3() != null) {
                                // Month order is a zero-based slot index with no adjustment. Month
                                // order 0 fills the first label.
                                datas.set(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i])
                                        .get(j).getMonthOrder(),
                                    Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet()
                                                    .toArray()[i])
                                                .get(j).getOptional3().toString(),
                                            request.getDigitsAfterFloatPoint())));
                            }
                        }

                        // Series data is set once all rows are placed.
                        barChartSeriesEntity.setData(datas);
                        barChartSeries.add(barChartSeriesEntity);

                    }
                }
                // Adds the "Other" series for month-order columns when a -1 group exists.
                if (entityListGrouped.keySet().stream().anyMatch(f -> f.equals(-1))) {

                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> datas =
                        barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional3() != null) {
                            // Aligned with the companies by the same month-order index.
                            datas.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(
                                    entityListGrouped.get(-1).get(j).getOptional3().toString(),
                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    // Same "Other" bundle key as the other branches.
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(datas);
                    barChartSeries.add(barChartSeriesEntity);
                }
            }
        }


        // The report title and the y-axis title both resolve to the matching custom column's name,
        // or to "Unknown" when the dash-free, stripped sort key matches no placeholder.
        BarReportResponse barReportResponse = BarReportResponse.builder()
            .categories(columnLabelArray).reportTitle(
                request.getCustomColumnDefinitions().stream()
                    .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                        .equals(request.getSort().replace("-", "").strip())).findFirst()
                    .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                    .getColumnName()).yAxisTitle(
                request.getCustomColumnDefinitions().stream()
                    .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                        .equals(request.getSort().replace("-", "").strip())).findFirst()
                    .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                    .getColumnName())
            .series(
                barChartSeries)
            .build();

        // The response carries the labels, the two identical titles and the ordered series.
        return barReportResponse;
    }

    /**
     * Charts the optional4 value per company. It uses the same branch tests as getOptional3Bar:
     * calendar months for date types 5, 6 and 7, otherwise year order or month order.
     */
    public BarReportResponse getOptional4Bar(BillListReportRequest request, User user) {
        // Locale-specific bundle, used only for the "Other" series name.
        ResourceBundle messages =
            ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelativeDateFilter =
            Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Calculates the difference in minutes between start and end.
        Long timeDiff =
            dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Calculates the difference in months between start and end.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // One repository call returns all rows to chart.
        List<BarChartReportEntity> reportEntities =
            billDetailCompanyBarReportRepository.getCompanyBar(request);
        // Companies are appended first and "Other" last.
        ArrayList<BarChartSeriesEntity> barChartSeries = new ArrayList<>();

        // First-seen company order is kept by the LinkedHashMap, and every group has a row at
        // index 0.
        Map<Object, List<BarChartReportEntity>> entityListGrouped =
            reportEntities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId,
                    LinkedHashMap::new,
                    Collectors.toList()));

        // The labels decide the slot count of every series.
        ArrayList<String> columnLabelArray =
            barChartUtility.prepareLabelList(request, messages, entityListGrouped);

        // Calendar-month branch: month m fills slot m − 1.
        if (request.getDateType()==7 || request.getDateType()==6 || request.getDateType()==5) {
            // Walks the groups in insertion order by position.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // One shared stack value "1" for every series.
                barChartSeriesEntity.setStack("1");
                // The data list starts from fillWithZeros with one slot per label.
                ArrayList<Object> datas =
                    barChartUtility.fillWithZeros(columnLabelArray.size());
                // Skips the -1 group here and builds it as "Other" afterwards.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                        .getCompanyId()
                    != -1) {
                    // Name taken from the group's first row.
                    barChartSeriesEntity.setName(
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getCompanyName());

                    // Rows sharing a month overwrite earlier ones.
                    for (int j = 0;
                         j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                             .size(); j++) {
                        // Null optional4 keeps the slot's starting entry.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                            .get(j).getOptional4() != null) {
                            // Month 4 fills slot 3; the value is rounded through
                            // formatFloatingPoint and then parsed as a Double.
                            datas.set(entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i])
                                    .get(j).getMonth().shortValue() - 1,
                                Double.valueOf(
                                    Formatter.formatFloatingPoint(
                                        entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                            .get(j).getOptional4().toString(),
                                        request.getDigitsAfterFloatPoint())));
                        }
                    }

                    // Attach the data once all rows are placed.
                    barChartSeriesEntity.setData(datas);
                    barChartSeries.add(barChartSeriesEntity);

                }
            }
            // Adds "Other" when the grouped keys include Integer -1.
            if (entityListGrouped.keySet().stream().anyMatch(f -> f.equals(-1))) {

                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> datas =
                    barChartUtility.fillWithZeros(columnLabelArray.size());
                // -1 rows placed by calendar month; the last row for a month wins.
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional4() != null) {
                        // Same month-minus-one index as for the companies.
                        datas.set(entityListGrouped.get(-1).get(j).getMonth().shortValue()
                                - 1,
                            Double.valueOf(Formatter.formatFloatingPoint(
                                entityListGrouped.get(-1).get(j).getOptional4().toString(),
                                request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                // Localized name from the "Other" key.
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(datas);
                barChartSeries.add(barChartSeriesEntity);
            }
        } else {
            // Year-order branch: the padded span must exceed 527041 and the month difference must
            // differ from 12.
            if ((timeDiff > 527041 && monthDiff != 12)) {
                // One series per company, indexed by year order.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> datas =
                        barChartUtility.fillWithZeros(columnLabelArray.size());
                    // The -1 group is left for the block after the loop.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getCompanyId()
                        != -1) {
                        barChartSeriesEntity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(0)
                                .getCompanyName());

                        // A repeated year order keeps only the later row's value.
                        for (int j = 0;
                             j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                 .size(); j++) {
                            // A null optional4 leaves the year slot unchanged.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getOptional4() != null) {
                                // Zero-based year order picks the slot directly.
                                datas.set(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i])
                                        .get(j).getYearOrder(),
                                    Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet()
                                                    .toArray()[i])
                                                .get(j).getOptional4().toString(),
                                            request.getDigitsAfterFloatPoint())));
                            }
                        }

                        barChartSeriesEntity.setData(datas);
                        barChartSeries.add(barChartSeriesEntity);

                    }
                }
                // The yearly "Other" series, only when the -1 group exists.
                if (entityListGrouped.keySet().stream().anyMatch(f -> f.equals(-1))) {

                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> datas =
                        barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional4() != null) {
                            // Same year-order index as the companies.
                            datas.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(
                                    entityListGrouped.get(-1).get(j).getOptional4().toString(),
                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(datas);
                    barChartSeries.add(barChartSeriesEntity);
                }
            } else {
                // Month-order branch for shorter spans or a month difference of exactly 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> datas =
                        barChartUtility.fillWithZeros(columnLabelArray.size());
                    // -1 rows are handled after this loop.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getCompanyId()
                        != -1) {
                        barChartSeriesEntity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(0)
                                .getCompanyName());

                        // Rows sharing a month order overwrite one another.
                        for (int j = 0;
                             j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                 .size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getOptional4() != null) {
                                // Month order is a zero-based slot with no adjustment.
                                datas.set(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i])
                                        .get(j).getMonthOrder(),
                                    Double.valueOf(
                                        Formatter.formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet()
                                                    .toArray()[i])
                                                .get(j).getOptional4().toString(),
                                            request.getDigitsAfterFloatPoint())));
                            }
                        }

                        barChartSeriesEntity.setData(datas);
                        barChartSeries.add(barChartSeriesEntity);

                    }
                }
                // Adds the month-order "Other" series when needed.
                if (entityListGrouped.keySet().stream().anyMatch(f -> f.equals(-1))) {

                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> datas =
                        barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional4() != null) {
                            // Aligned with the company series by month order.
                            datas.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(
                                    entityListGrouped.get(-1).get(j).getOptional4().toString(),
                                    request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(messages.getString("Other"));
                    barChartSeriesEntity.setData(datas);
                    barChartSeries.add(barChartSeriesEntity);
                }
            }
        }


        // Titles resolve through the custom column whose placeholder equals the sort key without
        // dashes and surrounding whitespace, falling back to "Unknown".
        BarReportResponse barReportResponse = BarReportResponse.builder()
            .categories(columnLabelArray).reportTitle(
                request.getCustomColumnDefinitions().stream()
                    .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                        .equals(request.getSort().replace("-", "").strip())).findFirst()
                    .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                    .getColumnName()).yAxisTitle(
                request.getCustomColumnDefinitions().stream()
                    .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName()
                        .equals(request.getSort().replace("-", "").strip())).findFirst()
                    .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                    .getColumnName())
            .series(
                barChartSeries)
            .build();

        return barReportResponse;
    }

    /**
     * Charts the optional5 value per company. Year order is reached only through a nested check
     * inside the long-span branch; everything else follows the same slot rules as the other
     * optional charts.
     */
    public BarReportResponse getOptional5Bar(final BillListReportRequest request, final User user) {
        // The bundle gives the localized "Other" name.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // The int 1 is added to minDfiff's result, so this span is also padded by one minute.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // A month difference of exactly 12 prevents year-order columns below.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Rows for every company in the chart, read once.
        final List<BarChartReportEntity> entities = billDetailCompanyBarReportRepository.getCompanyBar(request);
        // Series in final display order.
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Keeps first-seen company order and non-empty groups.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

        // The labels set the length of every data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Calendar-month branch; month m fills slot m − 1.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Created for every group; added only for ids other than -1.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Starts from the fillWithZeros entry for every label.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The -1 group is deferred to the "Other" block.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // Rows that share a month overwrite one another.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null optional5 leaves the starting entry.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // getMonth() − 1 picks the slot. The optional5 value's text is reduced
                            // to the requested digits by formatFloatingPoint and parsed with
                            // Double.valueOf.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    // Data attached after every row is placed.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Present only when the grouped keys include Integer -1.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // -1 rows placed by calendar month.
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                        // Month-minus-one index, matching the company series.
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // Localized "Other" name.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                // Appended last.
                series.add(entity);
            }
        } else {

            // Reached only for spans above 527041 padded minutes with a month difference other
            // than 12. For example, a raw minDfiff of 600000 with a month difference of 19 lands
            // here.
            if (minDiff > 527041L && monthDiff != 12) {
                if (minDiff >= 527040L) {
                    // Series per company placed by year order.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        // Year slots start from the fillWithZeros entry.
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Skips the -1 group.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                            // Rows sharing a year order overwrite one another.
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                                    // The zero-based year order is the slot index; the value is
                                    // formatted and parsed as in the other branches.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            // Data attached once the company's rows are written.
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // The yearly "Other" series, built when a -1 group exists.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                                // Year order indexes the -1 rows too.
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        // Localized "Other" name from the bundle.
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Month-order branch, taken when the padded span is at most 527041 or the month
                // difference is exactly 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    // Month-order slots start from the fillWithZeros entry.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // -1 rows wait for the "Other" block below.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        // A repeated month order keeps the last value.
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                                // Month order is used directly as the zero-based slot.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Month-order "Other" series, when the -1 group exists.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getOptional5() != null) {
                            // Aligned with the companies by month order.
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getOptional5().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        // Titles come from the custom column definition matching the sort key, with "Unknown" as
        // the fallback name.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream()
                        .filter(customColumnDefinition -> {
                            // The match requires the placeholder to equal the sort key exactly
                            // after dashes are removed and whitespace is stripped, so "abc" and
                            // "ABC" do not match.
                            return customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip());
                        })
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream()
                        .filter(customColumnDefinition -> {
                            // Same lookup as the report title, so the axis title always matches
                            // it.
                            return customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip());
                        })
                        .findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series).build();
    }

    /**
     * Charts bill cost per company. The titles come from the bundle key
     * "bill_detail_company_header_cost" instead of from custom column definitions.
     */
    public BarReportResponse getBillCostBar(final BillListReportRequest request, final User user) {
        // The bundle supplies both the "Other" name and the titles.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // The span is padded by one minute before it is compared with 527041 below.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // A value of exactly 12 keeps month-order columns.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Rows with bill cost, company and period fields, loaded once.
        final List<BarChartReportEntity> entities = billDetailCompanyBarReportRepository.getCompanyBar(request);
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Company groups in first-seen order; each holds at least one row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

        // Labels set the slot count for every series.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Calendar months for date types 5, 6 and 7: month 2 fills slot 1.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Every group gets an object, but only real companies are added.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Slots start from the fillWithZeros entry.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The -1 group becomes "Other" later.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // Rows in the same month overwrite one another.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null bill cost leaves the slot at its starting entry.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // The cost's text is formatted to getDigitsAfterFloatPoint digits and
                            // parsed back to a Double for the month-minus-one slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    // Data set after all rows are placed.
                    entity.setData(data);
                    series.add(entity);
                }
            }

            // Builds "Other" when the -1 key is present.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // -1 rows placed by calendar month.
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                        // Same month-minus-one index as above.
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // Localized "Other" name.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {

            // Year-order columns apply only above 527041 padded minutes with a month difference
            // other than 12.
            if (minDiff > 527041L && monthDiff != 12) {
                if (minDiff >= 527040L) {
                    // One year-indexed series per company.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        // Year slots start from the fillWithZeros entry.
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Skips the -1 group.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                            // A repeated year order keeps the last value.
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                                    // The zero-based year order selects the slot for the formatted
                                    // cost.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // Yearly "Other" series when the -1 group exists.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                            if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                                // Year order also indexes the -1 rows.
                                data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Month-order branch for padded spans up to 527041 or a month difference of
                // exactly 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    // Month-order slots start from the fillWithZeros entry.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // -1 rows are deferred to the "Other" block.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        // Rows sharing a month order overwrite one another.
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                                // Month order is the zero-based slot, used unchanged.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Month-order "Other" series when needed.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getBillCost() != null) {
                            // Aligned with the companies by month order.
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCost().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        // Both titles use the localized "bill_detail_company_header_cost" text. getString throws
        // MissingResourceException if the key is missing.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_company_header_cost"))
                .yAxisTitle(bundle.getString("bill_detail_company_header_cost"))
                .series(series).build();
    }

    /**
     * Charts bill count per company, titled from the bundle key
     * "bill_detail_company_header_billCount".
     */
    public BarReportResponse getBillCountBar(BillListReportRequest request, User user) {
        // Bundle for the "Other" name and both titles.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Span padded by one minute for the 527041 test below.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Exactly 12 keeps month-order columns.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Rows carrying the bill count and period fields, loaded once.
        List<BarChartReportEntity> entities = billDetailCompanyBarReportRepository.getCompanyBar(request);

        // Companies first, "Other" last.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Insertion-ordered company groups, none of them empty.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        // The labels fix the number of slots.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, rb, entityListGrouped);

        // Calendar-month branch: month m fills slot m − 1.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Created per group; added only for ids other than -1.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Slots start from the fillWithZeros entry.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The -1 group is built as "Other" after the loop.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // Rows in the same month overwrite one another.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Without braces, the null check guards only the set call on the next
                        // line. The bill count is passed to formatFloatingPoint as is, without
                        // toString.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                    // Data attached once all rows are placed.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // The -1 group, if present, becomes the final series.
            if (entityListGrouped.keySet().stream().anyMatch(o -> o.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    // Only the following set depends on this null check. A null count leaves the
                    // month at its starting entry.
                    if (entityListGrouped.get(-1).get(j).getBillCount() != null)
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                }
                entity.setStack("1");
                // Localized "Other" name.
                entity.setName(rb.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else {
            // Month order applies up to a padded span of 527041 minutes, or whenever the month
            // difference is 12. Any longer span falls to the year-order branch below.
            if (minDiff <= 527041 || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    // One month-order series per company.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    // Month-order slots start from the fillWithZeros entry.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // -1 rows are handled after the loop.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        // A repeated month order keeps the last count.
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // The month order is used directly as the zero-based slot for the
                            // formatted count.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Month-order "Other" series when the -1 group exists.
                if (entityListGrouped.keySet().stream().anyMatch(o -> o.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        // Aligned with the companies by month order.
                        if (entityListGrouped.get(-1).get(j).getBillCount() != null)
                            data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                    entity.setStack("1");
                    entity.setName(rb.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (minDiff >= 527040) {
                // Year-order branch for spans above 527041 padded minutes with a month difference
                // other than 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    // Year slots start from the fillWithZeros entry.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // Skips the -1 group.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        // Rows sharing a year order overwrite one another.
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // The zero-based year order selects the slot.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Yearly "Other" series when needed.
                if (entityListGrouped.keySet().stream().anyMatch(o -> o.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        // Year order also indexes the -1 rows.
                        if (entityListGrouped.get(-1).get(j).getBillCount() != null)
                            data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                    entity.setStack("1");
                    entity.setName(rb.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        // Both titles use the localized bill-count header.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rb.getString("bill_detail_company_header_billCount"))
                .yAxisTitle(rb.getString("bill_detail_company_header_billCount"))
                .series(series)
                .build();
    }

    /**
     * Charts the inter-company value per company. Each value is converted with
     * DateTimeUtility.convertTimeToMinutes before rounding.
     */
    public BarReportResponse getInterCompanyBar(BillListReportRequest request, User user) {
        // Bundle for the "Other" name and the titles.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Padded span in minutes, compared with 527041 below.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Exactly 12 keeps month-order columns.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // All rows for the chart, loaded once.
        List<BarChartReportEntity> entities = billDetailCompanyBarReportRepository.getCompanyBar(request);

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // First-seen company order; every group has a first row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        // The labels fix the slot count.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, rb, entityListGrouped);


        // Calendar-month branch: month m fills slot m − 1.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // One object per group; only real companies are added.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Slots start from the fillWithZeros entry.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The -1 group becomes "Other" later.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // Rows in the same month overwrite one another.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The null check runs on the raw inter-company value, before any
                        // conversion.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                            // The raw value and the request go through convertTimeToMinutes, and
                            // that result, not the raw value, is formatted to the requested digits
                            // and parsed to a Double.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), request),request.getDigitsAfterFloatPoint())));
                        }
                    }
                    // Data attached after all rows.
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Adds "Other" when the -1 key exists.
            if (entityListGrouped.keySet().stream().anyMatch(o -> o.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getInterCompany() != null) {
                        // The -1 rows get the same conversion and month-minus-one index as the
                        // companies.
                        data.set(entityListGrouped.get(-1).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getInterCompany(), request),request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // Localized "Other" name.
                entity.setName(rb.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // Month order for padded spans up to 527041 or a month difference of exactly 12.
            if (minDiff <= 527041 || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    // Month-order slots start from the fillWithZeros entry.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // -1 rows are deferred.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        // A repeated month order keeps the last converted value.
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                                // The month order is the zero-based slot, and the value is
                                // converted, formatted and parsed.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), request),request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Month-order "Other" series when needed.
                if (entityListGrouped.keySet().stream().anyMatch(o -> o.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getInterCompany() != null) {
                                // Converted the same way and aligned by month order.
                                data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getInterCompany(), request),request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(rb.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (minDiff >= 527040) {
                // Year-order branch for longer spans whose month difference is not 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    // Year slots start from the fillWithZeros entry.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // Skips the -1 group.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        // Rows sharing a year order overwrite one another.
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                                // The zero-based year order selects the slot for the converted,
                                // formatted value.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), request),request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Yearly "Other" series when the -1 group exists.
                if (entityListGrouped.keySet().stream().anyMatch(o -> o.equals(-1))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        // Without braces, only the following set is guarded by this null check.
                        if (entityListGrouped.get(-1).get(j).getInterCompany() != null)
                            data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getInterCompany(), request),request.getDigitsAfterFloatPoint())));
                    }
                    entity.setStack("1");
                    entity.setName(rb.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        // Both titles use the localized inter-company header.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rb.getString("bill_detail_company_header_inter_company"))
                .yAxisTitle(rb.getString("bill_detail_company_header_inter_company"))
                .series(series)
                .build();
    }

	/**
	 * Charts the domestic call value per company, converting each value with convertTimeToMinutes.
	 * The branches test the non-calendar date types first and leave calendar months for the final
	 * else.
	 */
	public BarReportResponse getDomesticCallBar(BillListReportRequest request, User user) {


		// Bundle for the "Other" name and the titles.
		ResourceBundle replyBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		// Padded minute span; the int 1 widens with the long result.
		Long minutes = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) +1;
		// A month difference of exactly 12 keeps month-order columns.
		int monthDiff = dateTimeUtility.getMonthDiff(request);

		// Every row for the chart, loaded once.
		List<BarChartReportEntity> allIncoming = billDetailCompanyBarReportRepository.getCompanyBar(request);
		// Companies first, then "Other".
		ArrayList<BarChartSeriesEntity> mainArray = new ArrayList<BarChartSeriesEntity>();
		ArrayList<String> columnLabelArray;

		// Company groups in first-seen order, each with at least one row.
		Map<Object, List<BarChartReportEntity>> entityListGrouped = allIncoming.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

		// Labels set the slot count for every series.
		columnLabelArray = barChartUtility.prepareLabelList(request, replyBundle, entityListGrouped);
		// Any date type other than 5, 6 and 7 enters here and is split by span. Types 5, 6 and 7
		// go to the calendar-month branch at the end.
		if( request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5 )
		{

			// more than a year: values go by year, otherwise by month
			if( minutes > 60*24*366+1 && monthDiff != 12 ) {


				// Reached when the padded span exceeds 60*24*366+1, which is 527041 as an int, and
				// the month difference is not 12. Each company gets a year-indexed series.
				for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
					// Created for every group; only real companies are added.
					BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
					// Shared stack value "1".
					mapeBudget.setStack("1");
					// Year slots start from the fillWithZeros entry.
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					// The -1 group becomes "Other" after this loop.
					if(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyId()!=-1){
						mapeBudget.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyName());
						// Rows with the same year order overwrite one another.
						for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
							// The null check applies to the raw value, before conversion.
							if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDomesticCall() != null) {
								// The converted, formatted value goes to the zero-based year-order
								// slot.
								data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getYearOrder() ,Double.valueOf(
										Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes( entityListGrouped.get(
														entityListGrouped.keySet().toArray()[j]).get(k).getDomesticCall(), request),
												request.getDigitsAfterFloatPoint())));
							}
						}
						// Data attached once the rows are placed.
						mapeBudget.setData(data);
						mainArray.add(mapeBudget);
					}
				}

				// The yearly "Other" series, when the -1 key is present.
				if (entityListGrouped.keySet().stream().anyMatch( v -> v.equals(-1)) )
				{
					BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

					// -1 rows are indexed by year order, like the companies.
					for (int k = 0; k < entityListGrouped.get(-1).size(); k++) {
						if (entityListGrouped.get(-1).get(k).getDomesticCall()!=null) {
							// Same conversion and rounding as the company series.
							data.set(entityListGrouped.get(-1).get(k).getYearOrder(), Double.valueOf(
									Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(k).getDomesticCall(), request),
											request.getDigitsAfterFloatPoint())));
						}
					}
					mapeBudget. setStack("1");
					// Localized "Other" name.
					mapeBudget.setName(replyBundle.getString("Other"));
					mapeBudget.setData(data);
					mainArray.add(mapeBudget);
				}

			}
			else
			{
				// Month-order branch: padded span up to 527041, or a month difference of exactly
				// 12.
				for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
					BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
					mapeBudget.setStack("1");
					// Month-order slots start from the fillWithZeros entry.
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					// -1 rows are deferred to the block below.
					if(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyId()!=-1){
						mapeBudget.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyName());
						// A repeated month order keeps the last value.
						for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
							if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDomesticCall() != null) {
								// The month order is the zero-based slot; the value is converted,
								// formatted and parsed.
								data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonthOrder() ,Double.valueOf(
										Formatter.formatFloatingPoint((DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(
														entityListGrouped.keySet().toArray()[j]).get(k).getDomesticCall(), request)),
												request.getDigitsAfterFloatPoint())));
							}
						}

						mapeBudget.setData(data);
						mainArray.add(mapeBudget);
					}
				}

				// Month-order "Other" series when needed.
				if (entityListGrouped.keySet().stream().anyMatch( v -> v.equals(-1)) )
				{
					BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

					for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
						if (entityListGrouped.get(-1).get(j).getDomesticCall()!=null) {
							// Aligned with the companies by month order.
							data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(
									Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getDomesticCall(), request),
											request.getDigitsAfterFloatPoint())));
						}
					}
					mapeBudget. setStack("1");
					mapeBudget.setName(replyBundle.getString("Other"));
					mapeBudget.setData(data);
					mainArray.add(mapeBudget);
				}
			}
		}


		else
		{

				// Calendar-month branch for date types 5, 6 and 7.
				for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
					BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
					mapeBudget.setStack("1");
					// Slots start from the fillWithZeros entry, one per label.
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					// Skips the -1 group.
					if(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyId()!=-1){
						mapeBudget.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyName());
						// Rows in the same month overwrite one another.
						for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
							if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDomesticCall() != null) {
								// Month m fills slot m − 1, so month 1 lands at index 0.
								data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonth()-1 ,Double.valueOf(
										Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(
														entityListGrouped.keySet().toArray()[j]).get(k).getDomesticCall(), request),
												request.getDigitsAfterFloatPoint())));
							}
						}
						mapeBudget.setData(data);
						mainArray.add(mapeBudget);
					}
				}

			// Calendar-month "Other" series when the -1 group exists.
			if (entityListGrouped.keySet().stream().anyMatch( v -> v.equals(-1)) )
			{
				BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

				for (int i = 0; i < entityListGrouped.get(-1).size(); i++) {
					if (entityListGrouped.get(-1).get(i).getDomesticCall()!=null) {
						// Same month-minus-one index and conversion as the companies.
						data.set(entityListGrouped.get(-1).get(i).getMonth()-1, Double.valueOf(
								Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(i).getDomesticCall(), request),
										request.getDigitsAfterFloatPoint())));
					}
				}
				mapeBudget. setStack("1");
				mapeBudget.setName(replyBundle.getString("Other"));
				mapeBudget.setData(data);
				mainArray.add(mapeBudget);
			}
		}
		// Both titles use the localized domestic-call header.
		BarReportResponse response = BarReportResponse.builder()
				.categories(columnLabelArray)
				.reportTitle(replyBundle.getString("bill_detail_company_header_domestic_call"))
				.yAxisTitle(replyBundle.getString("bill_detail_company_header_domestic_call"))
				.series(mainArray)
				.build();

		return response;
	}

	/**
	 * Charts the domestic SMS value per company. The branch layout matches getDomesticCallBar, but
	 * the value is formatted directly with no time conversion.
	 */
	public BarReportResponse getDomesticSmsBar(BillListReportRequest request, User user) {


		// Bundle for the "Other" name and the titles.
		ResourceBundle replyBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		// Minute span padded by one.
		Long minutes = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) +1;
		// Exactly 12 keeps month-order columns.
		int monthDiff = dateTimeUtility.getMonthDiff(request);

		// All rows, loaded once.
		List<BarChartReportEntity> allIncoming = billDetailCompanyBarReportRepository.getCompanyBar( request);
		ArrayList<BarChartSeriesEntity> mainArray = new ArrayList<BarChartSeriesEntity>();
		ArrayList<String> columnLabelArray;

		// First-seen company order and non-empty groups.
		Map<Object, List<BarChartReportEntity>> entityListGrouped = allIncoming.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

		// Labels fix the number of slots.
		columnLabelArray = barChartUtility.prepareLabelList(request, replyBundle, entityListGrouped);
		// Non-calendar date types are split by span here; types 5, 6 and 7 use calendar months in
		// the final else.
		if( request.getDateType() != 7 && request.getDateType() != 6 && request.getDateType() != 5 )
		{

			// more than a year: values go by year, otherwise by month
			if( minutes > 60*24*366+1 && monthDiff != 12 ) {


				// Year-indexed series per company, for padded spans above 527041 with a month
				// difference other than 12.
				for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
					BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
					mapeBudget.setStack("1");
					// Year slots start from the fillWithZeros entry.
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					// The -1 group is handled after this loop.
					if(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyId()!=-1){
						mapeBudget.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyName());
						// Rows sharing a year order overwrite one another.
						for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
							if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDomesticSms() != null) {
								// The SMS value is passed to formatFloatingPoint as is and placed
								// at its zero-based year order.
								data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getYearOrder() ,Double.valueOf(
										Formatter.formatFloatingPoint(entityListGrouped.get(
														entityListGrouped.keySet().toArray()[j]).get(k).getDomesticSms(),
												request.getDigitsAfterFloatPoint())));
							}
						}
						mapeBudget.setData(data);
						mainArray.add(mapeBudget);
					}
				}

				// Yearly "Other" series when the -1 key exists.
				if (entityListGrouped.keySet().stream().anyMatch( v -> v.equals(-1)) )
				{
					BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

					for (int k = 0; k < entityListGrouped.get(-1).size(); k++) {
						if (entityListGrouped.get(-1).get(k).getDomesticSms()!=null) {
							// Year order also indexes the -1 rows.
							data.set(entityListGrouped.get(-1).get(k).getYearOrder(), Double.valueOf(
									Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(k).getDomesticSms(),
											request.getDigitsAfterFloatPoint())));
						}
					}
					mapeBudget. setStack("1");
					mapeBudget.setName(replyBundle.getString("Other"));
					mapeBudget.setData(data);
					mainArray.add(mapeBudget);
				}

			}
			else
			{
				// Month-order branch for shorter spans or a month difference of exactly 12.
				for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
					BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
					mapeBudget.setStack("1");
					// Month-order slots start from the fillWithZeros entry.
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
					if(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyId()!=-1){
						mapeBudget.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyName());
						// A repeated month order keeps the last value.
						for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
							if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDomesticSms() != null) {
								// The month order is the zero-based slot, used unchanged.
								data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonthOrder() ,Double.valueOf(
										Formatter.formatFloatingPoint(entityListGrouped.get(
														entityListGrouped.keySet().toArray()[j]).get(k).getDomesticSms(),
												request.getDigitsAfterFloatPoint())));
							}
						}

						mapeBudget.setData(data);
						mainArray.add(mapeBudget);
					}
				}

				// Month-order "Other" series when needed.
				if (entityListGrouped.keySet().stream().anyMatch( v -> v.equals(-1)) )
				{
					BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
					ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

					for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
						if (entityListGrouped.get(-1).get(j).getDomesticSms()!=null) {
							// Aligned with the companies by month order.
							data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(
									Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getDomesticSms(),
											request.getDigitsAfterFloatPoint())));
						}
					}
					mapeBudget. setStack("1");
					mapeBudget.setName(replyBundle.getString("Other"));
					mapeBudget.setData(data);
					mainArray.add(mapeBudget);
				}
			}
		}


		else
		{

			// Calendar-month branch for date types 5, 6 and 7.
			for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
				BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
				mapeBudget.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				// Skips the -1 group.
				if(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyId()!=-1){
					mapeBudget.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getCompanyName());
					// Rows in the same month overwrite one another.
					for (int k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); k++) {
						if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getDomesticSms() != null) {
							// Month m fills slot m − 1.
							data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(k).getMonth()-1 ,Double.valueOf(
									Formatter.formatFloatingPoint(entityListGrouped.get(
													entityListGrouped.keySet().toArray()[j]).get(k).getDomesticSms(),
											request.getDigitsAfterFloatPoint())));
						}
					}
					mapeBudget.setData(data);
					mainArray.add(mapeBudget);
				}
			}

			// Calendar-month "Other" series when the -1 group exists.
			if (entityListGrouped.keySet().stream().anyMatch( v -> v.equals(-1)) )
			{
				BarChartSeriesEntity mapeBudget = new BarChartSeriesEntity();
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

				for (int i = 0; i < entityListGrouped.get(-1).size(); i++) {
					if (entityListGrouped.get(-1).get(i).getDomesticSms()!=null) {
						// Same month-minus-one index as the companies.
						data.set(entityListGrouped.get(-1).get(i).getMonth()-1, Double.valueOf(
								Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(i).getDomesticSms(),
										request.getDigitsAfterFloatPoint())));
					}
				}
				mapeBudget. setStack("1");
				mapeBudget.setName(replyBundle.getString("Other"));
				mapeBudget.setData(data);
				mainArray.add(mapeBudget);
			}
		}
		// Both titles use the localized domestic-SMS header.
		BarReportResponse response = BarReportResponse.builder()
				.categories(columnLabelArray)
				.reportTitle(replyBundle.getString("bill_detail_company_header_domestic_sms"))
				.yAxisTitle(replyBundle.getString("bill_detail_company_header_domestic_sms"))
				.series(mainArray)
				.build();

		return response;
	}

    /**
     * Charts the domestic internet value per company. Like getDomesticSmsBar, it formats the value
     * directly without time conversion.
     */
    public BarReportResponse getDomesticInternetBar(BillListReportRequest request, User userEntity) {
        // Bundle for the "Other" name and the titles.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(userEntity.getLocale()));
        Boolean searchByRelativeDate = false;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            searchByRelativeDate = true;
        }
        // The minute span is padded by one before the 527041 test.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + (long) 1;
        // Exactly 12 keeps month-order columns.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // All rows for the chart, loaded once.
        List<BarChartReportEntity> dataBase = billDetailCompanyBarReportRepository.getCompanyBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Insertion-ordered groups; each has a first row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = dataBase.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        // Labels fix the slot count.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);
        // Search by YEAR
        if (request.getDateType() == (short) 7 || request.getDateType() == ((short) 6) || request.getDateType() == ((short) 5)) {
            // This branch uses calendar months: a row for month 6 fills slot 5.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Shared stack value "1".
                barChartSeriesEntity.setStack("1");
                // Slots start from the fillWithZeros entry.
                ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The -1 group is deferred to the "Other" block.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // Rows in the same month overwrite one another.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null value keeps the slot's starting entry.
                        if (entityListGrouped
                                .get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet() != null) {
                            // The domestic internet value is passed to formatFloatingPoint as is,
                            // then parsed to a Double for the month-minus-one slot.
                            barChartDataEntitiesList.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
                                            .get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    // Data attached after all rows.
                    barChartSeriesEntity.setData(barChartDataEntitiesList);
                    series.add(barChartSeriesEntity);
                }
            }
            // If series has entity withOut company then it will be Other
            if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                // Only reached when a key equals Integer -1.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                // -1 rows placed by calendar month.
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDomesticInternet() != null) {
                        barChartDataEntitiesList.set(entityListGrouped.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                // Localized "Other" name.
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(barChartDataEntitiesList);
                series.add(barChartSeriesEntity);
            }
        }
        // Search by YEAR
        else if (minDiff > (long) 527041 && monthDiff != 12) {
            // Reached for padded spans above 527041 with a month difference other than 12, where
            // the values are placed by year order.
            if (minDiff >= (long) 527040) {
                // One year-indexed series per company.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    // Year slots start from the fillWithZeros entry.
                    ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        // Rows sharing a year order overwrite one another.
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet() != null) {
                                // The zero-based year order selects the slot.
                                barChartDataEntitiesList.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
                                                .get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        barChartSeriesEntity.setData(barChartDataEntitiesList);
                        series.add(barChartSeriesEntity);
                    }
                }
                // If series has entity withOut company then it will be Other
                if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getDomesticInternet() != null) {
                            // The -1 rows also go by year order, so "Other" aligns with the
                            // companies.
                            barChartDataEntitiesList.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(barChartDataEntitiesList);
                    series.add(barChartSeriesEntity);
                }
            }
        }
        // Search by MONTH
        else {
            // Month-order branch: padded spans up to 527041, or a month difference of exactly 12.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                // Month-order slots start from the fillWithZeros entry.
                ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // A repeated month order keeps the last value.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped
                                .get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet() != null) {
                            // The month order is the zero-based slot, used unchanged.
                            barChartDataEntitiesList.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
                                            .get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    barChartSeriesEntity.setData(barChartDataEntitiesList);
                    series.add(barChartSeriesEntity);
                }
            }
            // If series has entity withOut company then it will be Other
            if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDomesticInternet() != null) {
                        // Aligned with the companies by month order.
                        barChartDataEntitiesList.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(barChartDataEntitiesList);
                series.add(barChartSeriesEntity);
            }
        }
        // Both titles use the localized domestic-internet header.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_company_header_domestic_internet"))
                .yAxisTitle(resourceBundle.getString("bill_detail_company_header_domestic_internet"))
                .series(series)
                .build();
    }

    /**
     * Charts the roaming call value per company, converting each value with convertTimeToMinutes
     * before formatting. The branch layout matches getDomesticInternetBar.
     */
    public BarReportResponse getRoamingCallBar(BillListReportRequest request, User userEntity) {
        // Bundle for the "Other" name and the titles.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(userEntity.getLocale()));
        Boolean searchByRelativeDate = false;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            searchByRelativeDate = true;
        }
        // Padded minute span for the 527041 test.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + (long) 1;
        // Exactly 12 keeps month-order columns.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // All rows for the chart, loaded once.
        List<BarChartReportEntity> dataBase = billDetailCompanyBarReportRepository.getCompanyBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Company groups in first-seen order; none is empty.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = dataBase.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        // Labels fix the number of slots.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);
        // Search by YEAR
        if (request.getDateType() == (short) 7 || request.getDateType() == ((short) 6) || request.getDateType() == ((short) 5)) {
            // Calendar-month placement for date types 5, 6 and 7: month m fills slot m − 1.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                // Slots start from the fillWithZeros entry.
                ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Skips the -1 group.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // Rows in the same month overwrite one another.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The null check is on the raw roaming call value, before conversion.
                        if (entityListGrouped
                                .get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingCall() != null) {
                            // The raw value and the request go through convertTimeToMinutes, and
                            // that result is formatted to the requested digits and parsed for the
                            // month-minus-one slot.
                            barChartDataEntitiesList.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            DateTimeUtility.convertTimeToMinutes(
                                                    entityListGrouped
                                                            .get(entityListGrouped.keySet().toArray()[i])
                                                            .get(j)
                                                            .getRoamingCall(), request),
                                            request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    barChartSeriesEntity.setData(barChartDataEntitiesList);
                    series.add(barChartSeriesEntity);
                }
            }
            // If series has entity withOut company then it will be Other
            if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                // -1 rows placed by calendar month with the same conversion.
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getRoamingCall() != null) {
                        barChartDataEntitiesList.set(entityListGrouped.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getRoamingCall(), request),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(barChartDataEntitiesList);
                series.add(barChartSeriesEntity);
            }
        }
        // Search by YEAR
        else if (minDiff > (long) 527041 && monthDiff != 12) {
            // Year-order placement for padded spans above 527041 whose month difference is not 12.
            if (minDiff >= (long) 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    // Year slots start from the fillWithZeros entry.
                    ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        // Rows sharing a year order overwrite one another.
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingCall() != null) {
                                // The zero-based year order is the slot for the converted,
                                // formatted value.
                                barChartDataEntitiesList.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                DateTimeUtility.convertTimeToMinutes(
                                                        entityListGrouped
                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                .get(j)
                                                                .getRoamingCall(), request),
                                                request.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        barChartSeriesEntity.setData(barChartDataEntitiesList);
                        series.add(barChartSeriesEntity);
                    }
                }
                // If series has entity withOut company then it will be Other
                if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getRoamingCall() != null) {
                            // The -1 rows use the same year-order index and conversion.
                            barChartDataEntitiesList.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getRoamingCall(), request),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(barChartDataEntitiesList);
                    series.add(barChartSeriesEntity);
                }
            }
        }
        // Search by MONTH
        else {
            // Month-order branch for shorter spans or a month difference of exactly 12.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                // Month-order slots start from the fillWithZeros entry.
                ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // A repeated month order keeps the last value.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped
                                .get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingCall() != null) {
                            // The month order is the zero-based slot; the value is converted
                            // before formatting.
                            barChartDataEntitiesList.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            DateTimeUtility.convertTimeToMinutes(
                                                    entityListGrouped
                                                            .get(entityListGrouped.keySet().toArray()[i])
                                                            .get(j)
                                                            .getRoamingCall(), request),
                                            request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    barChartSeriesEntity.setData(barChartDataEntitiesList);
                    series.add(barChartSeriesEntity);
                }
            }
            // If series has entity withOut company then it will be Other
            if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getRoamingCall() != null) {
                        // Aligned with the companies by month order.
                        barChartDataEntitiesList.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getRoamingCall(), request),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(barChartDataEntitiesList);
                series.add(barChartSeriesEntity);
            }
        }
        // Both titles use the localized roaming-call header.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_company_header_roaming_call"))
                .yAxisTitle(resourceBundle.getString("bill_detail_company_header_roaming_call"))
                .series(series)
                .build();
    }

    /**
     * Charts the roaming SMS value per company, formatting each value directly. Its branch tests
     * match getBillCountBar.
     */
    public BarReportResponse getRoamingSmsBar(BillListReportRequest request, User user) {
        // Bundle for the "Other" name and the titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Minute span padded by one.
        Long minDiff = (dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1);
        // Exactly 12 keeps month-order columns.
        int monthDiff = (dateTimeUtility.getMonthDiff(request));
        // All rows, loaded once.
        List<BarChartReportEntity> entities = billDetailCompanyBarReportRepository.getCompanyBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Insertion-ordered, non-empty company groups.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

        // Labels set the slot count.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Calendar-month branch: month m fills slot m − 1.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Slots start from the fillWithZeros entry.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // The -1 group is built as "Other" below.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // Rows in the same month overwrite one another.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                            // shortValue() narrows the month before one is subtracted; the roaming
                            // SMS value is formatted and parsed into the slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // "Other" series when the -1 key exists.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getRoamingSms() != null) {
                        // Same month-minus-one index as the companies.
                        data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff <= 527041 || monthDiff == 12) {
            // ranges up to about a year are plotted per month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Month-order slots start from the fillWithZeros entry.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Skips the -1 group.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // A repeated month order keeps the last value.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                            // The month order is the zero-based slot, used unchanged.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Month-order "Other" series when needed.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getRoamingSms() != null) {
                        // Aligned with the companies by month order.
                        data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff >= 527040) {
            // Reached for padded spans above 527041 with a month difference other than 12, where
            // values are placed by year order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Year slots start from the fillWithZeros entry.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // Rows sharing a year order overwrite one another.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                            // The zero-based year order selects the slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getRoamingSms() != null) {
                        // Year order also indexes the -1 rows.
                        data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Both titles use the localized roaming-SMS header.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("bill_detail_company_header_roaming_sms")).yAxisTitle(bundle.getString("bill_detail_company_header_roaming_sms")).series(series).build();
    }

    /**
     * Charts the roaming internet value per company, with the same branch tests and direct
     * formatting as getRoamingSmsBar.
     */
    public BarReportResponse getRoamingInternetBar(BillListReportRequest request, User user) {
        // Bundle for the "Other" name and the titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Minute span padded by one.
        Long minDiff = (dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1);
        // Exactly 12 keeps month-order columns.
        int monthDiff = (dateTimeUtility.getMonthDiff(request));
        // All rows, loaded once.
        List<BarChartReportEntity> entities = billDetailCompanyBarReportRepository.getCompanyBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Company groups in first-seen order, each with at least one row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

        // Labels set the slot count.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);


        // Calendar-month branch: month m fills slot m − 1.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Slots start from the fillWithZeros entry.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Skips the -1 group.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // Rows in the same month overwrite one another.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                            // The formatted roaming internet value goes to its month-minus-one
                            // slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // "Other" series when the -1 key exists.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getRoamingInternet() != null) {
                        // Same month-minus-one index as the companies.
                        data.set(entityListGrouped.get(-1).get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff <= 527041 || monthDiff == 12) {
            // ranges up to about a year are plotted per month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Month-order slots start from the fillWithZeros entry.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // A repeated month order keeps the last value.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                            // The month order is the zero-based slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getRoamingInternet() != null) {
                        // Aligned with the companies by month order.
                        data.set(entityListGrouped.get(-1).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minDiff >= 527040) {
            // Year-order branch for padded spans above 527041 whose month difference is not 12.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Year slots start from the fillWithZeros entry.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // Rows sharing a year order overwrite one another.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                            // The zero-based year order selects the slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getRoamingInternet() != null) {
                        // Year order also indexes the -1 rows.
                        data.set(entityListGrouped.get(-1).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Both titles use the localized roaming-internet header.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("bill_detail_company_header_roaming_internet")).yAxisTitle(bundle.getString("bill_detail_company_header_roaming_internet")).series(series).build();
    }

    /**
     * Charts the abroad call value per company, converting each value with convertTimeToMinutes.
     * Labels and series are held as List rather than ArrayList, but the branch rules match
     * getRoamingSmsBar.
     */
    public BarReportResponse getAbroadCallBar(BillListReportRequest request, User user) {

        // Bundle for the "Other" name and the titles.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Minute span padded by one.
        Long diff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // Exactly 12 keeps month-order columns.
        int monthDiff=dateTimeUtility.getMonthDiff(request);

        // All rows, loaded once.
        List<BarChartReportEntity> barEntityList = billDetailCompanyBarReportRepository.getCompanyBar(request);

        // Companies first, "Other" last.
        List<BarChartSeriesEntity> seriesList = new ArrayList<>();

        // Company groups in first-seen order; every group has a first row.
        Map<Object, List<BarChartReportEntity>> groupedNo = barEntityList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

        // The label count sets the length of every data list.
        List<String> categoriesList = barChartUtility.prepareLabelList(request, resourceBundle, groupedNo);

        // date types 5, 6 and 7: one column per calendar month
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            // One series object per group, visited in insertion order.
            for (int i = 0; i < groupedNo.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                // Slots start from the fillWithZeros entry.
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                // The empty then-branch skips the -1 group, which is built as "Other" after the
                // loop.
                if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                } else {
                    // Name taken from the group's first row.
                    barChartSeriesEntity.setName(groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyName());
                    // Rows in the same month overwrite one another.
                    for (int j = 0; j < groupedNo.get(groupedNo.keySet().toArray()[i]).size(); j++) {
                        // The null check uses the raw abroad call value.
                        if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                            // Month m fills slot m − 1. The value is converted with the request,
                            // formatted and parsed.
                            dataList.set(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadCall(), request),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(dataList);
                    seriesList.add(barChartSeriesEntity);
                }
            }
            // Adds "Other" when a key equals Integer -1.
            if (groupedNo.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                // Integer.valueOf(-1) is the same boxed key that get(-1) uses elsewhere.
                for (int j = 0; j < groupedNo.get(Integer.valueOf(-1)).size(); j++) {
                    if (groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadCall() != null) {
                        // Same month-minus-one index and conversion as the companies.
                        dataList.set(groupedNo.get(Integer.valueOf(-1)).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadCall(), request),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                // Localized "Other" name.
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(dataList);
                seriesList.add(barChartSeriesEntity);
            }
            // ranges up to 527041 minutes, or exactly twelve months: columns by month order
        } else if (diff <= 527041 || monthDiff==12) {
            // Month order for padded spans up to 527041 or a month difference of exactly 12.
            for (int i = 0; i < groupedNo.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                // Month-order slots start from the fillWithZeros entry.
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                // Skips the -1 group.
                if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                } else {
                    barChartSeriesEntity.setName(groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyName());
                    // A repeated month order keeps the last value.
                    for (int j = 0; j < groupedNo.get(groupedNo.keySet().toArray()[i]).size(); j++) {
                        if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                            // The month order is the zero-based slot for the converted value.
                            dataList.set(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadCall(), request),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(dataList);
                    seriesList.add(barChartSeriesEntity);
                }
            }
            // Month-order "Other" series when needed.
            if (groupedNo.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                for (int j = 0; j < groupedNo.get(Integer.valueOf(-1)).size(); j++) {
                    if (groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadCall() != null) {
                        // Aligned with the companies by month order.
                        dataList.set(groupedNo.get(Integer.valueOf(-1)).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadCall(), request),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(dataList);
                seriesList.add(barChartSeriesEntity);
            }
        } else {
                // longer ranges: columns by year order
                if (diff >= 527040) {
                    // Year-indexed series per company for the longer spans.
                    for (int i = 0; i < groupedNo.keySet().size(); i++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        // Year slots start from the fillWithZeros entry.
                        ArrayList<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                        // Skips the -1 group.
                        if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                        } else {
                            barChartSeriesEntity.setName(groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyName());
                            // Rows sharing a year order overwrite one another.
                            for (int j = 0; j < groupedNo.get(groupedNo.keySet().toArray()[i]).size(); j++) {
                                if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                                    // The zero-based year order selects the slot.
                                    dataList.set(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadCall(), request),
                                                request.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(dataList);
                            seriesList.add(barChartSeriesEntity);
                        }
                    }
                    // Yearly "Other" series when the -1 group exists.
                    if (groupedNo.keySet().stream().anyMatch(key -> key.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                        for (int j = 0; j < groupedNo.get(Integer.valueOf(-1)).size(); j++) {
                            if (groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadCall() != null) {
                                // Year order also indexes the -1 rows.
                                dataList.set(groupedNo.get(Integer.valueOf(-1)).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadCall(), request),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                        barChartSeriesEntity.setData(dataList);
                        seriesList.add(barChartSeriesEntity);
                    }
                }
        }
        // Both titles use the localized abroad-call header.
        return BarReportResponse.builder()
                .categories(categoriesList)
                .reportTitle(resourceBundle.getString("bill_detail_company_header_abroad_call"))
                .yAxisTitle(resourceBundle.getString("bill_detail_company_header_abroad_call"))
                .series(seriesList)
                .build();
    }

    /**
     * Charts the abroad SMS value per company, with the same branch layout as getAbroadCallBar but
     * no time conversion.
     */
    public BarReportResponse getAbroadSmsBar(BillListReportRequest request, User user){

        // Bundle for the "Other" name and the titles.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Minute span padded by one.
        Long diff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // Exactly 12 keeps month-order columns.
        int monthDiff=dateTimeUtility.getMonthDiff(request);

        // All rows, loaded once.
        List<BarChartReportEntity> barEntityList = billDetailCompanyBarReportRepository.getCompanyBar(request);

        List<BarChartSeriesEntity> seriesList = new ArrayList<>();

        // First-seen company order and non-empty groups.
        Map<Object, List<BarChartReportEntity>> groupedNo = barEntityList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));

        // Labels set the slot count.
        List<String> categoriesList = barChartUtility.prepareLabelList(request, resourceBundle, groupedNo);

        // date types 5, 6 and 7: one column per calendar month
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            // Calendar-month placement for date types 5, 6 and 7.
            for (int i = 0; i < groupedNo.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                // Slots start from the fillWithZeros entry.
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                // The empty then-branch leaves the -1 group for the "Other" block.
                if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                } else {
                    barChartSeriesEntity.setName(groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyName());
                    // Rows in the same month overwrite one another.
                    for (int j = 0; j < groupedNo.get(groupedNo.keySet().toArray()[i]).size(); j++) {
                        if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                            // Month m fills slot m − 1 with the formatted SMS value.
                            dataList.set(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadSms(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(dataList);
                    seriesList.add(barChartSeriesEntity);
                }
            }
            // "Other" series when the -1 key exists.
            if (groupedNo.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                for (int j = 0; j < groupedNo.get(Integer.valueOf(-1)).size(); j++) {
                    if (groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadSms() != null) {
                        // Same month-minus-one index as the companies.
                        dataList.set(groupedNo.get(Integer.valueOf(-1)).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadSms(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(dataList);
                seriesList.add(barChartSeriesEntity);
            }
            // ranges up to 527041 minutes, or exactly twelve months: columns by month order
        } else if (diff <= 527041 || monthDiff==12) {
            // Month order for padded spans up to 527041 or a month difference of exactly 12.
            for (int i = 0; i < groupedNo.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                // Month-order slots start from the fillWithZeros entry.
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                } else {
                    barChartSeriesEntity.setName(groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyName());
                    // A repeated month order keeps the last value.
                    for (int j = 0; j < groupedNo.get(groupedNo.keySet().toArray()[i]).size(); j++) {
                        if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                            // The month order is the zero-based slot.
                            dataList.set(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadSms(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setData(dataList);
                    seriesList.add(barChartSeriesEntity);
                }
            }
            // Month-order "Other" series when needed.
            if (groupedNo.keySet().stream().anyMatch(key -> key.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                for (int j = 0; j < groupedNo.get(Integer.valueOf(-1)).size(); j++) {
                    if (groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadSms() != null) {
                        // Aligned with the companies by month order.
                        dataList.set(groupedNo.get(Integer.valueOf(-1)).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadSms(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(dataList);
                seriesList.add(barChartSeriesEntity);
            }
        } else {
            // longer ranges: columns by year order
            if (diff >= 527040) {
                // Year-indexed series per company.
                for (int i = 0; i < groupedNo.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    // Year slots start from the fillWithZeros entry.
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                    if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    } else {
                        barChartSeriesEntity.setName(groupedNo.get(groupedNo.keySet().toArray()[i]).get(0).getCompanyName());
                        // Rows sharing a year order overwrite one another.
                        for (int j = 0; j < groupedNo.get(groupedNo.keySet().toArray()[i]).size(); j++) {
                            if (groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                                // The zero-based year order selects the slot.
                                dataList.set(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(groupedNo.get(groupedNo.keySet().toArray()[i]).get(j).getAbroadSms(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(dataList);
                        seriesList.add(barChartSeriesEntity);
                    }
                }
                if (groupedNo.keySet().stream().anyMatch(key -> key.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(categoriesList.size());
                    for (int j = 0; j < groupedNo.get(Integer.valueOf(-1)).size(); j++) {
                        if (groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadSms() != null) {
                            // Year order also indexes the -1 rows.
                            dataList.set(groupedNo.get(Integer.valueOf(-1)).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(groupedNo.get(Integer.valueOf(-1)).get(j).getAbroadSms(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(dataList);
                    seriesList.add(barChartSeriesEntity);
                }
            }
        }
        // Both titles use the localized abroad-SMS header.
        return BarReportResponse.builder()
                .categories(categoriesList)
                .reportTitle(resourceBundle.getString("bill_detail_company_header_abroad_sms"))
                .yAxisTitle(resourceBundle.getString("bill_detail_company_header_abroad_sms"))
                .series(seriesList)
                .build();
    }

    /**
     * Charts the item cost per company, titled from the bundle key
     * "bill_detail_company_chart_title_item_cost". It uses the getOptional3Bar order of tests:
     * calendar month, then year order, then month order.
     */
    public BarReportResponse getItemBillCost(BillListReportRequest request, User user)
    {
        // Bundle for the "Other" name and the titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Minute span padded by one.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Exactly 12 keeps month-order columns.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // All rows, loaded once.
        List<BarChartReportEntity> entities = billDetailCompanyBarReportRepository.getCompanyBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Company groups in first-seen order; none is empty.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        // Labels set the slot count.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Calendar-month branch: month m fills slot m − 1.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)
        {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Slots start from the fillWithZeros entry.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Skips the -1 group.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1)
                {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // Rows in the same month overwrite one another.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                    {
                        // A null item cost leaves the slot at its starting entry.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null)
                        {
                            // The cost's text is formatted to the requested digits and parsed to a
                            // Double for the month-minus-one slot.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                            request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // "Other" series when the -1 key exists.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++)
                {
                    if (entityListGrouped.get(-1).get(j).getItemCost() != null)
                    {
                        // Same month-minus-one index as the companies.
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
            // Year-order branch: padded span above 527041 and a month difference other than 12.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Year slots start from the fillWithZeros entry.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1)
                {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // Rows sharing a year order overwrite one another.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                    {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null)
                        {
                            // The zero-based year order selects the slot.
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
                        // Year order also indexes the -1 rows.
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
            // Month-order branch for the remaining spans.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Month-order slots start from the fillWithZeros entry.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1)
                {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // A repeated month order keeps the last value.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                    {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null)
                        {
                            // The month order is the zero-based slot.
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
                        // Aligned with the companies by month order.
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
        // Both titles use the localized item-cost text.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_company_chart_title_item_cost"))
                .yAxisTitle(bundle.getString("bill_detail_company_chart_title_item_cost"))
                .series(series)
                .build();
    }

    /**
     * Charts one dynamic column per company, picked by the sort key. Each slot takes whatever
     * getDynamicValues().get(sort) returns, without the formatting step the other charts apply.
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest request, User user)
    {
        // Bundle for the "Other" name only; the titles come from the request filter.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Minute span padded by one.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // All rows, loaded once.
        List<BarChartReportEntity> entities = billDetailCompanyBarReportRepository.getCompanyBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Strips first and removes dashes second. " -abc" becomes "abc", while "- abc" keeps its
        // inner space as " abc". The result is the key into each row's dynamic values and into the
        // alias list.
        String sort = request.getSort().strip().replace("-", "");
        // Insertion-ordered, non-empty company groups.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        // Labels set the slot count.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Calendar-month branch: month m fills slot m − 1.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)
        {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Slots start from the fillWithZeros entry.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Skips the -1 group.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1)
                {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // Rows in the same month overwrite one another.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                    {
                        // Only the dynamic map itself is checked for null. A map without the sort
                        // key yields null from get, and that null is stored in the slot.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null)
                        {
                            // The raw dynamic value is stored as is at the month-minus-one slot,
                            // with no rounding to getDigitsAfterFloatPoint.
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
            // "Other" series when the -1 key exists.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals(-1)))
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++)
                {
                    if (entityListGrouped.get(-1).get(j).getDynamicValues() != null)
                    {
                        // Same month-minus-one index and raw value as the companies.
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
                // Year slots start from the fillWithZeros entry.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1)
                {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // Rows sharing a year order overwrite one another.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                    {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null)
                        {
                            // The zero-based year order selects the slot for the raw dynamic
                            // value.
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
                        // Year order also indexes the -1 rows.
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
                // Month-order slots start from the fillWithZeros entry.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1)
                {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    // A repeated month order keeps the last value.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                    {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDynamicValues() != null)
                        {
                            // The month order is the zero-based slot for the raw value.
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
                        // Aligned with the companies by month order.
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
        // Aliases and names are read as parallel lists. When the sort key is not among the
        // aliases, indexOf gives -1 and get(-1) throws IndexOutOfBoundsException.
        String name = request.getBillItemTypeFilter().getNames().get(idx);
        // Report and axis titles share the display name found at the alias position.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(name)
                .yAxisTitle(name)
                .series(series)
                .build();
    }
}
