/*
 * Builds stacked bar chart responses for a per-person bill detail breakdown, with one public
 * method per measured column. Each method loads the user's message bundle, measures the request's
 * date range through dateTimeUtility, fetches rows once from the repository's getBreakdownBar,
 * groups them by type in first-seen order, and asks barChartUtility for the column labels. It then
 * picks how rows are placed on the x-axis: by calendar month for date types 5, 6 and 7, by month
 * order when the minDfiff value plus one is at most 527041 or the month difference is exactly 12,
 * and by year order otherwise. Each named type becomes one series, a localized Other series is
 * appended last, and labels, series and titles go into a BarReportResponse. The three
 * collaborators are set once in the constructor, and nothing else is kept between calls.
 */
package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillPersonDetailBreakdownBarReportRepository;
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
import static com.evberex.communicationsuite.utilities.Constants.Headers.RELATIVE_DATE_TYPES;
import static com.evberex.communicationsuite.utilities.Formatter.formatFloatingPoint;
import static java.util.stream.Collectors.toList;

/**
 * Spring service bean with no per-call state; each public method reads only its arguments and the
 * three collaborators, so separate requests do not see each other's data.
 */
@Service
public class BillPersonDetailBreakdownBarReportService {

    /**
     * Supplies the column labels through prepareLabelList and the zero-filled data lists through
     * fillWithZeros; every chart method calls both, and the label count it returns sizes every
     * data list.
     */
    private BarChartUtility barChartUtility;

    // Utility for matching dateType to Month or Year
    private DateTimeUtility dateTimeUtility;

    /**
     * The single data source for all charts here; each public method calls getBreakdownBar once
     * with the request it received.
     */
    private BillPersonDetailBreakdownBarReportRepository billPersonDetailBreakdownBarReportRepository;

    /**
     * Charts the getOptional1 value of each breakdown row. Both titles come from the custom column
     * definition whose placeholder matches the request's sort key, so the caller picks the label
     * through the sort value.
     */
    public BarReportResponse getOptional1Bar (BillListReportRequest request, User user) {
        // Loads the messages bundle for the user's locale string. It localizes the Other series
        // name and is passed to prepareLabelList; a missing bundle makes getBundle throw
        // MissingResourceException before any data is read.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Adds one to the minDfiff result, and the thresholds below compare against that shifted
        // value: a raw 527040 becomes 527041 and still takes month order, while a raw 527041
        // becomes 527042 and, with a month difference other than 12, takes year order.
        Long dateDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Month count between the request dates. A value of exactly 12 forces month-order
        // placement even when the minute value alone would choose year order.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // The one data fetch for this chart; every later step works only on this list, so rows the
        // repository leaves out never appear as bars.
        List<BarChartReportEntity> entities = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);
        // Collects finished series in build order, which is also the order returned to the caller.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Groups rows by type into a LinkedHashMap, so series appear in the order each type first
        // occurs in the repository result. Collectors.groupingBy throws NullPointerException if
        // any row's type is null; an empty result gives an empty map, no series, and only the
        // labels in the response.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Labels come from the request and the grouped data. Their count fixes the length of every
        // data list below, so every month, month order or year order used as an index must stay
        // below that count.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, rb, entityListGrouped);

        // Date types 5, 6 and 7 place rows by calendar month. Comparing getDateType with an int
        // unboxes it, so a null date type throws NullPointerException here.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            // Walks the keys by position. The key set is turned into a fresh array on each access,
            // and the LinkedHashMap keeps that order stable for the whole loop.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series, Other included, gets stack id "1", so all bars of one column share
                // one stack.
                entity.setStack("1");
                // A new zero-filled list for each series keeps series from sharing data. It is
                // created before the Other test, so for the Other group it is built and then
                // dropped.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The first row of a group carries the group key as its type, and groupingBy never
                // builds an empty group, so get(0) is always present. Other is skipped here so it
                // can be appended once, after all named types.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                }
                // The raw type value names the series; only the Other series gets a localized
                // name.
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // A null getOptional1 leaves the slot at the value fillWithZeros put there.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                        // Calendar month 1 lands at index 0 and month 12 at index 11.
                        // ArrayList.set replaces rather than adds, so two rows of one type in the
                        // same month leave only the later value, and an index outside the list
                        // throws IndexOutOfBoundsException. The value is formatted by
                        // Formatter.formatFloatingPoint with the request's digit count and parsed
                        // back with Double.valueOf.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                // Attaches the filled list and appends the series, keeping the map's key order.
                entity.setData(data);
                series.add(entity);
            }
            // Runs only when the result holds an Other key, so an Other-free result adds no extra
            // series.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Sized like the named series' lists, so Other columns line up with theirs.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional1() != null) {
                        // Same month-minus-one placement as the named series; an Other row for
                        // month 4 fills index 3.
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // Looks up the localized Other label; a missing key makes getString throw
                // MissingResourceException.
                entity.setName(rb.getString("Other"));
                entity.setData(data);
                // Added after every named series, so Other is the last series of the chart.
                series.add(entity);
            }
        }
        else if (dateDiff <= 527041 || monthDiff == 12) {
            // Month-order loop, reached for date types outside 5-7 when the shifted minute value
            // is at most 527041 or the month difference is exactly 12; 400000 with monthDiff 9
            // lands here, and so does 900000 with monthDiff 12.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is left for the block after this loop.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                }
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                        // getMonthOrder is used directly as a zero-based index, so a row with
                        // month order 0 fills the first label's slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            // Other series for the month-order layout, appended only when present.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional1() != null) {
                        // Other rows use the same month-order index as the named series; a later
                        // row with the same month order replaces an earlier one.
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // Localized display name for the Other bucket.
                entity.setName(rb.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (dateDiff >= 527040) {
            // Year-order loop, reached when the shifted minute value exceeds 527041 and the month
            // difference is not 12, such as 600000 over 20 months.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is left for the block after this loop.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                }
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1() != null) {
                        // getYearOrder selects the column, so a row with year order 1 fills the
                        // second label's slot; later rows with the same year order overwrite
                        // earlier ones.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            // Other series for the year-order layout, appended last.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional1() != null) {
                        // Other rows placed by year order too.
                        data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional1().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // Localized Other label.
                entity.setName(rb.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // Both titles come from the custom column definition whose placeholder equals the sort
        // value with every minus sign removed and surrounding whitespace stripped; sort
        // "-optional1 " matches placeholder "optional1". With no match the builder-made fallback
        // supplies "Unknown". A null sort, or a definition with a null placeholder name, throws
        // NullPointerException.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().
                                      equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().
                                   columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().
                        equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().
                        columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }

    /**
     * Charts the getOptional2 value of each row with the same three placement modes as
     * getOptional1Bar. The titles again come from the custom column definition matching the sort
     * key.
     */
    public BarReportResponse getOptional2Bar (BillListReportRequest request, User user) {
        // Locale bundle for the labels and the Other name.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The minDfiff result plus one drives the branch choice; a raw 100000 becomes 100001,
        // which sends a request outside date types 5-7 to month-order placement.
        Long dateDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // A month difference of 12 keeps month-order placement however large the minute value is.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Rows for this chart, fetched once.
        List<BarChartReportEntity> entities = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Groups by type in first-seen order; the key set decides both how many series are built
        // and their sequence.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // The label count must cover every index used below, because each data list is sized from
        // it.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, rb, entityListGrouped);

        // Calendar-month placement for date types 5, 6 and 7; a null date type fails on unboxing.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Each type gets its own zero list; reusing one list would make every series show
                // the last type's values.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Skips the Other group, which is handled once after the loop.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                }
                // Series name is the type value exactly as stored.
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Rows without a getOptional2 value keep the zero-filled default.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                        // Month 7 goes to index 6. ArrayList.set overwrites, so for duplicates
                        // within one type and month the last row wins.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            // Builds the Other series only when an Other key exists.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional2() != null) {
                        // Other rows use month minus one as well; a month value of 0 would give
                        // index -1 and make set throw.
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional2().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // Localized name for the Other series.
                entity.setName(rb.getString("Other"));
                entity.setData(data);
                // Other goes after all named series.
                series.add(entity);
            }
        }
        else if (dateDiff <= 527041 || monthDiff == 12) {
            // Month-order loop for shifted minute values up to 527041 or a month difference of 12;
            // a value of exactly 527041 still lands here.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is deferred to the block after this loop.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                }
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                        // Month order indexes the column directly; month order 2 fills the third
                        // slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            // Other series for the month-order layout.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional2() != null) {
                        // Other rows placed by the same month order.
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional2().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(rb.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (dateDiff >= 527040) {
            // Year-order loop for shifted minute values above 527041 with a month difference other
            // than 12.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is deferred to the block after this loop.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    continue;
                }
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2() != null) {
                        // Year order picks the column; a row with year order 0 sets the first
                        // slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional2().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            // Other series for the year-order layout.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional2() != null) {
                        // Other rows placed by year order.
                        data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional2().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(rb.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // Titles come from the custom column definition matched by the sort value with minus signs
        // removed and whitespace stripped, defaulting to "Unknown"; the same lookup runs once for
        // each title.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().
                                      equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().
                                   columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().
                        equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().
                        columnName("Unknown").build()).getColumnName())
                .series(series)
                .build();
    }

    /**
     * Charts getOptional3 per type. The range test here is written as its negation compared with
     * getOptional1Bar: year order needs a shifted minute value above 60 * 24 * 366 + 1, which is
     * 527041, together with a month difference other than 12, and every other range outside date
     * types 5-7 takes month order.
     */
    public BarReportResponse getOptional3Bar(BillListReportRequest request, User user) {
        // Bundle for the user's locale, used for the labels and the Other series name.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // minuteDiff holds the minDfiff result plus one, the same quantity the other charts
        // compare.
        Long minuteDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // A value of 12 sends the request to month order below.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Fetches the rows once; an empty list gives an empty grouping and a response with no
        // series.
        List<BarChartReportEntity> reportEntityList = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityList = new ArrayList<>();
        // The grouping is named result here; it is a LinkedHashMap keyed by type, so series follow
        // first-occurrence order.
        Map<Object, List<BarChartReportEntity>> result = reportEntityList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Column labels from barChartUtility; their count sizes every values list.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(request, rb, result);

        // Date types 5-7: bars placed by calendar month
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            // counter walks the keys in map order; each named type becomes one series.
            for (int counter = 0; counter < result.keySet().size(); counter++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                // New zero list per series; built before the Other test, so it goes unused for the
                // Other group.
                ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // Only non-Other groups are built in this loop; the Other group is appended after
                // it.
                if (!Objects.equals(result.get(result.keySet().toArray()[counter]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(result.get(result.keySet().toArray()[counter]).get(0).getType());
                    for (int j = 0; j < result.get(result.keySet().toArray()[counter]).size(); j++) {
                        // Without braces the if guards only the set call: a null getOptional3
                        // leaves the slot at its default, otherwise month m is written to index m
                        // - 1, so month 12 fills index 11.
                        if (result.get(result.keySet().toArray()[counter]).get(j).getOptional3() != null)
                            values.set(result.get(result.keySet().toArray()[counter]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(result.get(result.keySet().toArray()[counter]).get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                    }
                    // The series is added only inside the non-Other block, so no unnamed series is
                    // produced.
                    barChartSeriesEntity.setData(values);
                    barChartSeriesEntityList.add(barChartSeriesEntity);
                }
            }

            // Other is added once, after all named series.
            if (result.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < result.get("Other").size(); j++) {
                    // Other rows also use calendar month minus one; a later row for the same month
                    // replaces an earlier one.
                    if (result.get("Other").get(j).getOptional3() != null)
                        values.set(result.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(result.get("Other").get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                }
                barChartSeriesEntity.setStack("1");
                // The Other label is localized through the bundle.
                barChartSeriesEntity.setName(rb.getString("Other"));
                barChartSeriesEntity.setData(values);
                barChartSeriesEntityList.add(barChartSeriesEntity);
            }
        } else {
            // 60 * 24 * 366 + 1 evaluates to 527041, so a shifted minute value of 527042 or more
            // with monthDiff other than 12 picks year order, while 527041 itself falls to month
            // order.
            if ((minuteDiff > 60 * 24 * 366 + 1) && ((monthDiff != 12))) {
                // 60 * 24 * 366 evaluates to 527040.
                if (minuteDiff >= 60 * 24 * 366) {
                    // Year-order loop: one series per named type.
                    for (int counter = 0; counter < result.keySet().size(); counter++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Other is deferred to the block after this loop.
                        if (!Objects.equals(result.get(result.keySet().toArray()[counter]).get(0).getType(), "Other")) {
                            barChartSeriesEntity.setName(result.get(result.keySet().toArray()[counter]).get(0).getType());
                            for (int j = 0; j < result.get(result.keySet().toArray()[counter]).size(); j++) {
                                if (result.get(result.keySet().toArray()[counter]).get(j).getOptional3() != null) {
                                    // getYearOrder is the zero-based column; year order 2 fills
                                    // the third label's slot.
                                    values.set((result.get(result.keySet().toArray()[counter]).get(j).getYearOrder()), Double.valueOf(Formatter.formatFloatingPoint(result.get(result.keySet().toArray()[counter]).get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(values);
                            barChartSeriesEntityList.add(barChartSeriesEntity);
                        }
                    }

                    // Other series for the year-order layout.
                    if (result.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < result.get("Other").size(); j++) {
                            if (result.get("Other").get(j).getOptional3() != null) {
                                // Other rows placed by year order; an index at or past the label
                                // count throws IndexOutOfBoundsException.
                                values.set((result.get("Other").get(j).getYearOrder()), Double.valueOf(Formatter.formatFloatingPoint(result.get("Other").get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        // Localized Other label.
                        barChartSeriesEntity.setName(rb.getString("Other"));
                        barChartSeriesEntity.setData(values);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }
            } else {
                // Month-order layout for date types outside 5-7 whose shifted minute value is at
                // most 527041 or whose month difference is exactly 12.
                for (int counter = 0; counter < result.keySet().size(); counter++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    // Other is deferred to the block after this loop.
                    if (!Objects.equals(result.get(result.keySet().toArray()[counter]).get(0).getType(), "Other")) {
                        barChartSeriesEntity.setName(result.get(result.keySet().toArray()[counter]).get(0).getType());
                        for (int j = 0; j < result.get(result.keySet().toArray()[counter]).size(); j++) {
                            if (result.get(result.keySet().toArray()[counter]).get(j).getOptional3() != null) {
                                // Month order is used as the index directly; month order 0 means
                                // the first label.
                                values.set((result.get(result.keySet().toArray()[counter]).get(j).getMonthOrder()), Double.valueOf(Formatter.formatFloatingPoint(result.get(result.keySet().toArray()[counter]).get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(values);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }

                // Appends Other after the named month-order series.
                if (result.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < result.get("Other").size(); j++) {
                        if (result.get("Other").get(j).getOptional3() != null) {
                            // Other rows placed by month order.
                            values.set((result.get("Other").get(j).getMonthOrder()), Double.valueOf(Formatter.formatFloatingPoint(result.get("Other").get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    // Localized Other label.
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    barChartSeriesEntity.setData(values);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }
        }

        // Titles from the custom column definition whose placeholder equals the sort with minus
        // signs removed and whitespace stripped; "Unknown" when none matches.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst()
                .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(barChartSeriesEntityList)
                .build();
    }

    /**
     * Charts getOptional4 per type with the same layout rules as getOptional3Bar. Only rows with a
     * non-null getOptional4 write a value; others keep the zero-filled default.
     */
    public BarReportResponse getOptional4Bar(BillListReportRequest request, User user) {
        // Locale bundle for labels, the Other name and prepareLabelList.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The minDfiff result plus one; a raw 527041 becomes 527042, which together with a month
        // difference other than 12 selects year order.
        Long minuteDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Exactly 12 months keeps month-order placement.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Rows come from getBreakdownBar with the request unchanged.
        List<BarChartReportEntity> reportEntityList = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntityList = new ArrayList<>();
        // Grouping by type keeps encounter order; a null type would make groupingBy throw.
        Map<Object, List<BarChartReportEntity>> result = reportEntityList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Labels define the column count every values list is sized to.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(request, rb, result);

        // Date types 5-7: bars placed by calendar month
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            // Loop over types for calendar-month placement.
            for (int counter = 0; counter < result.keySet().size(); counter++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                // Zero list sized to the label count, one per series.
                ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other is left out of this loop and handled below.
                if (!Objects.equals(result.get(result.keySet().toArray()[counter]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(result.get(result.keySet().toArray()[counter]).get(0).getType());
                    for (int j = 0; j < result.get(result.keySet().toArray()[counter]).size(); j++) {
                        // Month m writes index m - 1; two rows of one type in the same month keep
                        // only the later value.
                        if (result.get(result.keySet().toArray()[counter]).get(j).getOptional4() != null)
                            values.set(result.get(result.keySet().toArray()[counter]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(result.get(result.keySet().toArray()[counter]).get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                    }
                    // Named series added in map order.
                    barChartSeriesEntity.setData(values);
                    barChartSeriesEntityList.add(barChartSeriesEntity);
                }
            }

            // Other series is created only when the data contains that key.
            if (result.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < result.get("Other").size(); j++) {
                    // Same month-minus-one placement for Other rows.
                    if (result.get("Other").get(j).getOptional4() != null)
                        values.set(result.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(result.get("Other").get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                }
                barChartSeriesEntity.setStack("1");
                // Localized name for the Other series.
                barChartSeriesEntity.setName(rb.getString("Other"));
                barChartSeriesEntity.setData(values);
                barChartSeriesEntityList.add(barChartSeriesEntity);
            }
        } else {
            // Year-order path: shifted minute value above 527041 and monthDiff not 12; a shifted
            // value of 1054080 with monthDiff 24 lands here.
            if ((minuteDiff > 60 * 24 * 366 + 1) && ((monthDiff != 12))) {
                if (minuteDiff >= 60 * 24 * 366) {
                    // Year-order loop over named types.
                    for (int counter = 0; counter < result.keySet().size(); counter++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (!Objects.equals(result.get(result.keySet().toArray()[counter]).get(0).getType(), "Other")) {
                            barChartSeriesEntity.setName(result.get(result.keySet().toArray()[counter]).get(0).getType());
                            for (int j = 0; j < result.get(result.keySet().toArray()[counter]).size(); j++) {
                                if (result.get(result.keySet().toArray()[counter]).get(j).getOptional4() != null) {
                                    // Year order is the column index; rows sharing a year order
                                    // overwrite each other.
                                    values.set((result.get(result.keySet().toArray()[counter]).get(j).getYearOrder()), Double.valueOf(Formatter.formatFloatingPoint(result.get(result.keySet().toArray()[counter]).get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                                }
                            }
                            barChartSeriesEntity.setData(values);
                            barChartSeriesEntityList.add(barChartSeriesEntity);
                        }
                    }

                    // Other series for year order, appended last.
                    if (result.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < result.get("Other").size(); j++) {
                            if (result.get("Other").get(j).getOptional4() != null) {
                                // Other rows placed by year order.
                                values.set((result.get("Other").get(j).getYearOrder()), Double.valueOf(Formatter.formatFloatingPoint(result.get("Other").get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(rb.getString("Other"));
                        barChartSeriesEntity.setData(values);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }
            } else {
                // Month-order path for all remaining requests outside date types 5-7.
                for (int counter = 0; counter < result.keySet().size(); counter++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(result.get(result.keySet().toArray()[counter]).get(0).getType(), "Other")) {
                        barChartSeriesEntity.setName(result.get(result.keySet().toArray()[counter]).get(0).getType());
                        for (int j = 0; j < result.get(result.keySet().toArray()[counter]).size(); j++) {
                            if (result.get(result.keySet().toArray()[counter]).get(j).getOptional4() != null) {
                                // Month order gives the column; month order 5 fills the sixth
                                // slot.
                                values.set((result.get(result.keySet().toArray()[counter]).get(j).getMonthOrder()), Double.valueOf(Formatter.formatFloatingPoint(result.get(result.keySet().toArray()[counter]).get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }
                        barChartSeriesEntity.setData(values);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }

                // Other series for the month-order layout.
                if (result.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> values = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < result.get("Other").size(); j++) {
                        if (result.get("Other").get(j).getOptional4() != null) {
                            // Other rows placed by month order.
                            values.set((result.get("Other").get(j).getMonthOrder()), Double.valueOf(Formatter.formatFloatingPoint(result.get("Other").get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(rb.getString("Other"));
                    barChartSeriesEntity.setData(values);
                        barChartSeriesEntityList.add(barChartSeriesEntity);
                    }
                }
        }

        // Titles from the custom column definition matching the stripped, minus-free sort value,
        // or "Unknown".
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst()
                .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(x -> x.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(barChartSeriesEntityList)
                .build();
    }

    /**
     * Charts getOptional5 per type with the same three placement modes as the other optional
     * charts, titled from the custom column definition matching the sort key.
     */
    public BarReportResponse getOptional5Bar(BillListReportRequest request, User user) {
        // messages is the locale bundle; it supplies the Other label and goes to prepareLabelList.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
        }

        // minDiff is the minDfiff result plus one.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Month difference; 12 selects month order for any date type outside 5-7.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // One repository call per chart request.
        List<BarChartReportEntity> entities = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Type-keyed LinkedHashMap; series order follows the first occurrence of each type.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Label count sizes each data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);

        // Date types 5, 6 and 7: each row goes to the column for its calendar month.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            //YEAR GRAPH
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Separate zero list per series.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Named types only; Other is built after the loop so it ends up last.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    // Series named by the raw type value.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows without a getOptional5 value leave the slot unchanged.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                            // Month 1 maps to index 0; a month above the label count makes set
                            // throw IndexOutOfBoundsException.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString()
                                            , request.getDigitsAfterFloatPoint())));
                        }
                    }
                    // Only named series are attached here.
                    entity.setData(data);
                    series.add(entity);
                }
            }

            // Other is appended when present.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getOptional5() != null) {
                        // Other rows use month minus one as well.
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");

                // Localized Other name from messages.
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {

            // 527040 + 1 is 527041; a shifted minute value above that with monthDiff other than 12
            // takes year order, such as 600000 with monthDiff 16.
            if (minDiff > 527040 + 1 && monthDiff != 12) {

                // YEARLY GRAPH
                if (minDiff >= 527040) {

                    // One year-order series per named type.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // Other skipped here, added after the loop.
                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            //DATA SERIES TO LIST
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                                    // Year order is the index; later rows with the same year order
                                    // replace earlier ones.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(),
                                                    request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }

                    // Other series for the year-order layout.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {

                            if (entityListGrouped.get("Other").get(j).getOptional5() != null) {
                                // Other rows placed by year order.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }

                        entity.setStack("1");

                        // Localized Other name.
                        entity.setName(messages.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }

                }

            } else {

                // MONTHLY GRAPH
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    // Month-order layout: one series per named type.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    // Other skipped here.
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        //DATA SERIES LIST
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5() != null) {
                                // Month order indexes the list directly.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional5().toString(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }

                // Other series for month order.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    // other objects list sums

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {

                        if (entityListGrouped.get("Other").get(j).getOptional5() != null) {
                            // Other rows placed by month order; the value replaces, not adds to,
                            // what is in the slot.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getOptional5().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");

                    // Localized Other name.
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        // Titles from the custom column definition whose placeholder equals the stripped,
        // minus-free sort value, or "Unknown".
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream().filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(request.getSort().replace("-", "").strip())).findFirst().orElse(CustomColumnDefinition.builder().columnName("Unknown").build()).getColumnName())
                .series(series).build();
    }

    /**
     * Charts getBillCost per type. Unlike the optional-column charts, its titles are a fixed
     * bundle entry, so the request's sort does not affect them.
     */
    public BarReportResponse getBillCostBar(BillListReportRequest request, User user) {
        // Locale bundle for labels, the Other name and the titles.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
        }

        // minDiff is the minDfiff result plus one; a raw 527040 becomes 527041 and still takes
        // month order.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // A monthDiff of 12 forces month order.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Rows for this chart, fetched once.
        List<BarChartReportEntity> entities = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Groups by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Label list; its size fixes each data list's length.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);

        // Calendar-month placement for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            //YEAR GRAPH
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Fresh zero list per type.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Named types here; Other below.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    // Series named by the raw type.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null bill cost keeps the default slot value.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                            // getBillCost is turned into a string, formatted to the request's
                            // digit count and parsed back to a Double; month 2 lands at index 1.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString()
                                            , request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }

            // Other group appended last when present.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCost() != null) {
                        // Other rows by calendar month minus one.
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setStack("1");

                // Other label from the bundle.
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {

            // Year order when the shifted minute value exceeds 527041 and monthDiff is not 12.
            if (minDiff > 527040 + 1 && monthDiff != 12) {

                // YEARLY GRAPH
                if (minDiff >= 527040) {

                    // Named year-order series.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        entity.setStack("1");

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // Other skipped in this loop.
                        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            //DATA SERIES TO LIST
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                                    // Year order picks the column.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(),
                                                    request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }

                    // Other series for year order.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {

                            if (entityListGrouped.get("Other").get(j).getBillCost() != null) {
                                // Other rows by year order.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }

                        entity.setStack("1");

                        // Localized Other name.
                        entity.setName(messages.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }

                }

            } else {

                // MONTHLY GRAPH
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    // Month-order series, one per named type.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    // Other skipped in this loop.
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        //DATA SERIES LIST
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost() != null) {
                                // Month order picks the column.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCost().toString(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }

                // Other series for month order.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    // other objects list sums

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {

                        if (entityListGrouped.get("Other").get(j).getBillCost() != null) {
                            // Other rows by month order; the last row for a slot wins.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCost().toString(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");

                    // Localized Other name.
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }


        // Both titles use the bill_reports_common_header_cost entry; a missing key throws
        // MissingResourceException.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_reports_common_header_cost"))
                .yAxisTitle(messages.getString("bill_reports_common_header_cost"))
                .series(series).build();
    }

    /**
     * Returns Bar Response with billCount grouped by type
     *
     * @param request - Bill List Report Request Dto
     * @param user    - Logged in user
     * @return - Bar Response
     */
    public BarReportResponse getBillCountBar(BillListReportRequest request, User user) {

        // Get message source for localization purposes for current locale of a user
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Relative date filter check; the result is not used
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Get minute difference between dateStart and dateEnd
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // Get month difference between dateStart and dateEnd
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Get bar chart entity from the repository
        var entities = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);

        // Series holder for setting data
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Group by type
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                .stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Getting column label array
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Date types 5, 6 and 7: values are placed by calendar month
        if (request.getDateType().intValue() == 7 || request.getDateType().intValue() == 6 || request.getDateType().intValue() == 5) {
            // Keys are visited by index; the LinkedHashMap keeps them in first-seen order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Series entity for each type
                var entity = new BarChartSeriesEntity();

                // Stack index
                entity.setStack("1");

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Skip the "Other" group; it is added separately below
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // The list built above goes unused for Other; that group is handled after the
                    // loop so it is placed last.
                    continue;
                }
                // Setting name for the series
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                // Walks every row of the current type.
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // A null bill count leaves the slot at its default.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                        // getMonth is narrowed with shortValue before subtracting one, so month 10
                        // goes to index 9. getBillCount is passed to formatFloatingPoint as it is,
                        // without toString, and the result is parsed with Double.valueOf.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Attaching
                entity.setData(data);
                // Named series in type order.
                series.add(entity);
            }

            // Checking if the data is containing the group "Other"
            if (entityListGrouped.keySet().stream().anyMatch(p -> p.equals("Other"))) {
                // Creating bar chart series entity for the group Other
                var entity = new BarChartSeriesEntity();

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Set the values of the Other group by month
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    // Null bill counts in Other rows are skipped.
                    if (entityListGrouped.get("Other").get(j).getBillCount() != null) {
                        // Other rows by calendar month minus one; a later row for the same month
                        // overwrites.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Stack index
                entity.setStack("1");
                // Localized Other name; a missing key throws MissingResourceException.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                // Other goes last.
                series.add(entity);
            }
        }
        // Else if the difference of two dates is not more than one year then get the time range by months.
        else if (!(minDiff > 527041L) || monthDiff == 12) {
            // Month-order loop; !(minDiff > 527041L) means minDiff is at most 527041, and a month
            // difference of 12 also lands here.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Series entity for each type
                var entity = new BarChartSeriesEntity();

                // Stack index
                entity.setStack("1");

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Skip the "Other" group; it is added separately below
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Other deferred to the block after the loop.
                    continue;
                }
                // Setting name for the series
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                        // Month order is the zero-based column; month order 11 fills the twelfth
                        // slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Attaching
                entity.setData(data);
                // Named series added in key order.
                series.add(entity);
            }

            // Checking if the data is containing the group "Other"
            if (entityListGrouped.keySet().stream().anyMatch(p -> p.equals("Other"))) {
                // Creating bar chart series entity for the group Other
                var entity = new BarChartSeriesEntity();

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Set the values of the Other group by month order
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCount() != null) {
                        // Other rows by month order.
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Stack index
                entity.setStack("1");
                // Localized Other name.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                // Other last.
                series.add(entity);
            }
        }
        // Else get the time range by years
        else if (minDiff.compareTo(527040L) >= 0) {

            // Year-order loop, reached with a shifted minute value above 527041 and a monthDiff
            // other than 12.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                // Series entity for each type
                var entity = new BarChartSeriesEntity();

                // Stack index
                entity.setStack("1");

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Skip the "Other" group; it is added separately below
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Other deferred to the block after the loop.
                    continue;
                }
                // Setting name for the series
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null) {
                        // Year order is the column; year order 0 fills the first slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Attaching
                entity.setData(data);
                series.add(entity);
            }

            // Checking if the data is containing the group "Other"
            if (entityListGrouped.keySet().stream().anyMatch(p -> p.equals("Other"))) {
                // Creating bar chart series entity for the group Other
                var entity = new BarChartSeriesEntity();

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Set the values of the Other group by year
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getBillCount() != null) {
                        // Other rows by year order.
                        data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getBillCount(), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Stack index
                entity.setStack("1");
                // Localized Other name.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // Returning response
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_billCount"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_billCount"))
                .series(series)
                .build();
    }

    /**
     * Returns Bar Response with Inter Company time grouped by type
     *
     * @param request - Bill List Report Request DTO
     * @param user    - Logged in user
     * @return - Bar Response
     */
    public BarReportResponse getInterCompanyBar(BillListReportRequest request, User user) {

        // Get message source for localization purposes for current locale of a user
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Relative date filter check; the result is not used
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Get minute difference between dateStart and dateEnd
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // Get month difference between dateStart and dateEnd
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        // Get bar chart entity from the repository
        var entities = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);

        // Series holder for setting data
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Group by type
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                .stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Getting column label array
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Date types 5, 6 and 7: values are placed by calendar month
        if (request.getDateType().intValue() == 7 || request.getDateType().intValue() == 6 || request.getDateType().intValue() == 5) {
            // One series per named type, placed by calendar month.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                // Series entity for each type
                var entity = new BarChartSeriesEntity();

                // Stack index
                entity.setStack("1");

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Skip the "Other" group; it is added separately below
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Other deferred to the block after the loop.
                    continue;
                }
                // Setting name for the series
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Null inter company values are skipped.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                        // The stored value goes through DateTimeUtility.convertTimeToMinutes
                        // together with the request before formatting and parsing; month 1 fills
                        // index 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Attaching
                entity.setData(data);
                // Named series in key order.
                series.add(entity);
            }

            // Checking if the data is containing the group "Other"
            if (entityListGrouped.keySet().stream().anyMatch(p -> p.equals("Other"))) {
                // Creating bar chart series entity for the group Other
                var entity = new BarChartSeriesEntity();

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Set the values of the Other group by month
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    // Null inter company values in Other rows are skipped.
                    if (entityListGrouped.get("Other").get(j).getInterCompany() != null) {
                        // Other rows converted the same way and placed at month minus one.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Stack index
                entity.setStack("1");
                // Localized Other name.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Else if the difference of two dates is not more than one year then get the time range by months.
        else if (!(minDiff > 527041L) || monthDiff == 12) {
            // Month-order loop for shifted minute values up to 527041 or a 12-month difference.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Series entity for each type
                var entity = new BarChartSeriesEntity();

                // Stack index
                entity.setStack("1");

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Skip the "Other" group; it is added separately below
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Other deferred.
                    continue;
                }
                // Setting name for the series
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                        // Month order is the index; converted values for a repeated month order
                        // replace earlier ones.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Attaching
                entity.setData(data);
                series.add(entity);
            }

            // Checking if the data is containing the group "Other"
            if (entityListGrouped.keySet().stream().anyMatch(p -> p.equals("Other"))) {
                // Creating bar chart series entity for the group Other
                var entity = new BarChartSeriesEntity();

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Set the values of the Other group by month order
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getInterCompany() != null) {
                        // Other rows by month order, converted to minutes first.
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Stack index
                entity.setStack("1");
                // Localized Other name.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Else get the time range by years
        else if (minDiff.compareTo(527040L) >= 0) {
            // Year-order loop for longer ranges.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Series entity for each type
                var entity = new BarChartSeriesEntity();

                // Stack index
                entity.setStack("1");

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Skip the "Other" group; it is added separately below
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Other deferred.
                    continue;
                }
                // Setting name for the series
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null) {
                        // Year order is the index.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Attaching
                entity.setData(data);
                series.add(entity);
            }

            // Checking if the data is containing the group "Other"
            if (entityListGrouped.keySet().stream().anyMatch(p -> p.equals("Other"))) {
                // Creating bar chart series entity for the group Other
                var entity = new BarChartSeriesEntity();

                // Creating zero series for the size of column label array
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Set the values of the Other group by year
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getInterCompany() != null) {
                        // Other rows by year order, converted first.
                        data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint())));
                    }
                }

                // Stack index
                entity.setStack("1");
                // Localized Other name.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // Returning response
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_inter_company"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_inter_company"))
                .series(series)
                .build();
    }

  /**
   * Charts domestic call values per type after converting each through
   * DateTimeUtility.convertTimeToMinutes. The branches are calendar month for date types 5-7, year
   * order when the shifted minute value exceeds 527041 with monthDiff other than 12, and month
   * order otherwise.
   */
  public BarReportResponse getDomesticCallBar(BillListReportRequest request, User user) {

    // Locale bundle for labels, the Other name and the fixed titles.
    ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

    Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

    // dayDiff holds the minDfiff result plus one, the same quantity the other charts call minDiff,
    // and it is compared against the same 527041 threshold.
    Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

    // A month difference of 12 keeps month order.
    int monthDiff = dateTimeUtility.getMonthDiff(request);

    // Rows fetched once for this chart.
    List<BarChartReportEntity> chartReportEntities = billPersonDetailBreakdownBarReportRepository
        .getBreakdownBar(request);

    ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

    // listMap groups rows by type, keeping first-seen order.
    Map<Object, List<BarChartReportEntity>> listMap = chartReportEntities.stream()
        .collect(Collectors.groupingBy(BarChartReportEntity::getType,
            LinkedHashMap::new,
            Collectors.toList()));

    // Labels from the request and grouped rows; their count sizes each data list.
    ArrayList<String> columnLabelArray = barChartUtility
        .prepareLabelList(request, messages, listMap);

    // Calendar-month placement for date types 5, 6 and 7.
    if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
      // One series per named type.
      for (int i = 0; i < listMap.keySet().size(); i++) {
        BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
        chartSeriesEntity.setStack("1");
        // New zero list per series so series do not share values.
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        // Other groups are passed over here and handled after the loop.
        if (!Objects.equals(listMap.get(listMap.keySet().toArray()[i]).get(0).getType(), "Other")) {
          // Series named by the raw type.
          chartSeriesEntity.setName(listMap.get(listMap.keySet().toArray()[i]).get(0).getType());
          for (int y = 0; y < listMap.get(listMap.keySet().toArray()[i]).size(); y++) {
            // A null domestic call value leaves the slot at its default.
            if (listMap.get(listMap.keySet().toArray()[i]).get(y).getDomesticCall() != null) {
              // Month narrowed with shortValue minus one gives the index; the value is converted
              // to minutes, formatted and parsed. Month 3 fills index 2.
              data.set(listMap.get(listMap.keySet().toArray()[i]).get(y).getMonth().shortValue() - 1,
                  Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility
                      .convertTimeToMinutes(listMap.get(listMap.keySet().toArray()[i]).get(y)
                          .getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
            }
          }
          // Named series attached in key order.
          chartSeriesEntity.setData(data);
          series.add(chartSeriesEntity);
        }
      }

      // Other appended only when present.
      if (listMap.keySet().stream().anyMatch(k -> k.equals("Other"))) {
        BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        for (int y = 0; y < listMap.get("Other").size(); y++) {
          if (listMap.get("Other").get(y).getDomesticCall() != null) {
            // Other rows by month minus one, converted first.
            data.set(listMap.get("Other").get(y).getMonth().shortValue() - 1,
                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility
                    .convertTimeToMinutes(listMap.get("Other").get(y)
                        .getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
          }
        }
        chartSeriesEntity.setStack("1");
        // Localized Other name.
        chartSeriesEntity.setName(messages.getString("Other"));
        chartSeriesEntity.setData(data);
        series.add(chartSeriesEntity);
      }
    } else if (dayDiff > 527041 && monthDiff != 12) {
      // Year-order layout; dayDiff 700000 with monthDiff 23 reaches it.
      if (dayDiff >= 527040) {
        // One year-order series per named type.
        for (int i = 0; i < listMap.keySet().size(); i++) {
          BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
          chartSeriesEntity.setStack("1");
          ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
          // Other deferred to the block after the loop.
          if (!Objects
              .equals(listMap.get(listMap.keySet().toArray()[i]).get(0).getType(), "Other")) {
            chartSeriesEntity.setName(listMap.get(listMap.keySet().toArray()[i]).get(0).getType());
            for (int y = 0; y < listMap.get(listMap.keySet().toArray()[i]).size(); y++) {
              if (listMap.get(listMap.keySet().toArray()[i]).get(y).getDomesticCall() != null) {
                // Year order is the index; a repeated year order keeps the later row's value.
                data.set(listMap.get(listMap.keySet().toArray()[i]).get(y).getYearOrder(),
                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility
                        .convertTimeToMinutes(listMap.get(listMap.keySet()
                                .toArray()[i])
                                .get(y).getDomesticCall(),
                            request), request.getDigitsAfterFloatPoint())));
              }
            }
            chartSeriesEntity.setData(data);
            series.add(chartSeriesEntity);
          }
        }
        // Other series for year order.
        if (listMap.keySet().stream().anyMatch(k -> k.equals("Other"))) {
          BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
          ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
          for (int y = 0; y < listMap.get("Other").size(); y++) {
            if (listMap.get("Other").get(y).getDomesticCall() != null) {
              // Other rows by year order.
              data.set(listMap.get("Other").get(y).getYearOrder(),
                  Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility
                      .convertTimeToMinutes(listMap.get("Other")
                          .get(y).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
            }
          }
          chartSeriesEntity.setStack("1");
          // Localized Other name.
          chartSeriesEntity.setName(messages.getString("Other"));
          chartSeriesEntity.setData(data);
          series.add(chartSeriesEntity);
        }
      }
    } else {
      // Month-order layout for ranges not sent to year order.
      for (int i = 0; i < listMap.keySet().size(); i++) {
        BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
        chartSeriesEntity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        // Other deferred.
        if (!Objects
            .equals(listMap.get(listMap.keySet().toArray()[i]).get(0).getType(), "Other")) {
          chartSeriesEntity.setName(listMap.get(listMap.keySet().toArray()[i]).get(0).getType());
          for (int y = 0; y < listMap.get(listMap.keySet().toArray()[i]).size(); y++) {
            if (listMap.get(listMap.keySet().toArray()[i]).get(y).getDomesticCall() != null) {
              // Month order is the index; month order 4 fills the fifth slot.
              data.set(listMap.get(listMap.keySet().toArray()[i]).get(y).getMonthOrder(),
                  Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility
                      .convertTimeToMinutes(listMap.get(listMap.keySet()
                              .toArray()[i])
                              .get(y).getDomesticCall(),
                          request), request.getDigitsAfterFloatPoint())));
            }
          }
          chartSeriesEntity.setData(data);
          series.add(chartSeriesEntity);
        }
      }
      // Other series for month order.
      if (listMap.keySet().stream().anyMatch(k -> k.equals("Other"))) {
        BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        for (int y = 0; y < listMap.get("Other").size(); y++) {
          if (listMap.get("Other").get(y).getDomesticCall() != null) {
            // Other rows by month order.
            data.set(listMap.get("Other").get(y).getMonthOrder(),
                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility
                    .convertTimeToMinutes(listMap.get("Other")
                        .get(y).getDomesticCall(), request), request.getDigitsAfterFloatPoint())));
          }
        }
        chartSeriesEntity.setStack("1");
        // Localized Other name.
        chartSeriesEntity.setName(messages.getString("Other"));
        chartSeriesEntity.setData(data);
        series.add(chartSeriesEntity);
      }
    }

    // Titles use the bill_reports_common_header_domestic_call entry.
    return BarReportResponse.builder().categories(columnLabelArray)
        .reportTitle(messages.getString("bill_reports_common_header_domestic_call"))
        .yAxisTitle(messages.getString("bill_reports_common_header_domestic_call"))
        .series(series)
        .build();
  }

  /**
   * Charts domestic SMS values per type with the same branch layout as getDomesticCallBar, but
   * values are formatted without any time conversion.
   */
  public BarReportResponse getDomesticSmsBar(BillListReportRequest request, User user) {

    // Locale bundle for labels, the Other name and titles.
    ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

    Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

    // dayDiff is the minDfiff result plus one.
    Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

    // A month difference of 12 selects month order.
    int monthDiff = dateTimeUtility.getMonthDiff(request);

    // Rows fetched once for this chart.
    List<BarChartReportEntity> chartReportEntities = billPersonDetailBreakdownBarReportRepository
        .getBreakdownBar(request);

    // Finished series in build order.
    ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

    // Groups by type in first-seen order; a null type makes groupingBy throw.
    Map<Object, List<BarChartReportEntity>> listMap = chartReportEntities.stream()
        .collect(Collectors.groupingBy(BarChartReportEntity::getType,
            LinkedHashMap::new,
            Collectors.toList()));

    // Label count sizes each data list.
    ArrayList<String> columnLabelArray = barChartUtility
        .prepareLabelList(request, messages, listMap);

    // Calendar-month placement for date types 5, 6 and 7.
    if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
      // One series per named type.
      for (int i = 0; i < listMap.keySet().size(); i++) {
        BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
        chartSeriesEntity.setStack("1");
        // Fresh zero list for each series.
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        // Other skipped in this loop.
        if (!Objects.equals(listMap.get(listMap.keySet().toArray()[i]).get(0).getType(), "Other")) {
          // Series named by the raw type.
          chartSeriesEntity.setName(listMap.get(listMap.keySet().toArray()[i]).get(0).getType());
          for (int y = 0; y < listMap.get(listMap.keySet().toArray()[i]).size(); y++) {
            // Null domestic SMS values leave the slot unchanged.
            if (listMap.get(listMap.keySet().toArray()[i]).get(y).getDomesticSms() != null) {
              // Month minus one is the index; getDomesticSms goes to formatFloatingPoint without
              // toString. Month 12 fills index 11.
              data.set(listMap.get(listMap.keySet().toArray()[i])
                      .get(y).getMonth().shortValue() - 1,
                  Double.valueOf(Formatter.formatFloatingPoint(listMap
                          .get(listMap.keySet().toArray()[i]).get(y)
                          .getDomesticSms(),
                      request.getDigitsAfterFloatPoint())));
            }
          }
          // Named series attached.
          chartSeriesEntity.setData(data);
          series.add(chartSeriesEntity);
        }
      }

      // Other appended when present.
      if (listMap.keySet().stream().anyMatch(k -> k.equals("Other"))) {
        BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        for (int y = 0; y < listMap.get("Other").size(); y++) {
          if (listMap.get("Other").get(y).getDomesticSms() != null) {
            // Other rows by month minus one.
            data.set(listMap.get("Other").get(y).getMonth().shortValue() - 1,
                Double.valueOf(Formatter.formatFloatingPoint(listMap.get("Other")
                    .get(y).getDomesticSms(), request.getDigitsAfterFloatPoint())));
          }
        }
        chartSeriesEntity.setStack("1");
        // Localized Other name.
        chartSeriesEntity.setName(messages.getString("Other"));
        chartSeriesEntity.setData(data);
        series.add(chartSeriesEntity);
      }
    } else if (dayDiff > 527041 && monthDiff != 12) {
      // Year-order layout for shifted minute values above 527041 with monthDiff other than 12.
      if (dayDiff >= 527040) {
        // One year-order series per named type.
        for (int i = 0; i < listMap.keySet().size(); i++) {
          BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
          chartSeriesEntity.setStack("1");
          ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
          // Other deferred.
          if (!Objects
              .equals(listMap.get(listMap.keySet().toArray()[i]).get(0).getType(), "Other")) {
            chartSeriesEntity.setName(listMap.get(listMap.keySet().toArray()[i]).get(0).getType());
            for (int y = 0; y < listMap.get(listMap.keySet().toArray()[i]).size(); y++) {
              if (listMap.get(listMap.keySet().toArray()[i])
                  .get(y).getDomesticSms() != null) {
                // Year order is the index; a later row with the same year order replaces the
                // earlier value.
                data.set(listMap.get(listMap.keySet().toArray()[i])
                        .get(y).getYearOrder(),
                    Double.valueOf(Formatter.formatFloatingPoint(listMap
                            .get(listMap.keySet().toArray()[i])
                            .get(y)
                            .getDomesticSms(),
                        request.getDigitsAfterFloatPoint())));
              }
            }
            chartSeriesEntity.setData(data);
            series.add(chartSeriesEntity);
          }
        }
        // Other series for year order.
        if (listMap.keySet().stream().anyMatch(k -> k.equals("Other"))) {
          BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
          ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
          for (int y = 0; y < listMap.get("Other").size(); y++) {
            if (listMap.get("Other").get(y).getDomesticSms() != null) {
              // Other rows by year order.
              data.set(listMap.get("Other").get(y).getYearOrder(),
                  Double.valueOf(Formatter.formatFloatingPoint(listMap.get("Other")
                      .get(y).getDomesticSms(), request.getDigitsAfterFloatPoint())));
            }
          }
          chartSeriesEntity.setStack("1");
          // Localized Other name.
          chartSeriesEntity.setName(messages.getString("Other"));
          chartSeriesEntity.setData(data);
          series.add(chartSeriesEntity);
        }
      }
    } else {
      // Month-order layout for remaining ranges.
      for (int i = 0; i < listMap.keySet().size(); i++) {
        BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
        chartSeriesEntity.setStack("1");
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        // Other deferred.
        if (!Objects
            .equals(listMap.get(listMap.keySet().toArray()[i]).get(0).getType(), "Other")) {
          chartSeriesEntity.setName(listMap.get(listMap.keySet().toArray()[i]).get(0).getType());
          for (int y = 0; y < listMap.get(listMap.keySet().toArray()[i]).size(); y++) {
            if (listMap.get(listMap.keySet().toArray()[i])
                .get(y).getDomesticSms() != null) {
              // Month order is the index.
              data.set(listMap.get(listMap.keySet().toArray()[i])
                      .get(y).getMonthOrder(),
                  Double.valueOf(Formatter.formatFloatingPoint(listMap
                          .get(listMap.keySet().toArray()[i])
                          .get(y)
                          .getDomesticSms(),
                      request.getDigitsAfterFloatPoint())));
            }
          }
          chartSeriesEntity.setData(data);
          series.add(chartSeriesEntity);
        }
      }
      // Other series for month order.
      if (listMap.keySet().stream().anyMatch(k -> k.equals("Other"))) {
        BarChartSeriesEntity chartSeriesEntity = new BarChartSeriesEntity();
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        for (int y = 0; y < listMap.get("Other").size(); y++) {
          if (listMap.get("Other").get(y).getDomesticSms() != null) {
            // Other rows by month order.
            data.set(listMap.get("Other").get(y).getMonthOrder(),
                Double.valueOf(Formatter.formatFloatingPoint(listMap.get("Other")
                    .get(y).getDomesticSms(), request.getDigitsAfterFloatPoint())));
          }
        }
        chartSeriesEntity.setStack("1");
        // Localized Other name.
        chartSeriesEntity.setName(messages.getString("Other"));
        chartSeriesEntity.setData(data);
        series.add(chartSeriesEntity);
      }
    }

    // Titles use the bill_reports_common_header_domestic_sms entry.
    return BarReportResponse.builder().categories(columnLabelArray)
        .reportTitle(messages.getString("bill_reports_common_header_domestic_sms"))
        .yAxisTitle(messages.getString("bill_reports_common_header_domestic_sms"))
        .series(series)
        .build();
  }

    /**
     * Charts domestic internet values per type. The date-type test is inverted: requests outside
     * date types 5-7 go to the range-based layouts first, and 5-7 fall to the calendar-month block
     * at the end; values are formatted without time conversion.
     */
    public BarReportResponse getDomesticInternetBar(BillListReportRequest request, User user) {
    // Locale bundle for labels, the Other name and titles.
    ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
    Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
    // minDiff is the minDfiff result plus one.
    Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
    // A month difference of 12 selects month order.
    int monthDiff = dateTimeUtility.getMonthDiff(request);
    // Rows fetched once.
    List<BarChartReportEntity> entities = billPersonDetailBreakdownBarReportRepository
          .getBreakdownBar(request);
    ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
    // Groups by type in first-seen order.
    Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
            .collect(Collectors.groupingBy(BarChartReportEntity::getType,
                    LinkedHashMap::new, Collectors.toList()));
    // Label count sizes each data list.
    ArrayList<String> columnLabelArray = barChartUtility
            .prepareLabelList(request, bundle, entityListGrouped);
    // Any date type other than 5, 6 and 7 enters here; intValue unboxes, so a null date type
    // throws NullPointerException.
    if (request.getDateType().intValue() != 7 && request.getDateType().intValue() != 6
            && request.getDateType().intValue() != 5) {
      // Year order when minDiff exceeds 527041 and monthDiff is not 12; 527041 itself goes to
      // month order.
      if (minDiff > 527041L && monthDiff != 12) {
        if (minDiff >= 527040L) {
          // One year-order series per named type.
          for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
            BarChartSeriesEntity entity = new BarChartSeriesEntity();
            entity.setStack("1");
            // Fresh zero list per series.
            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
            // Other deferred to the block after the loop.
            if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                    .get(0).getType(), "Other")) {
              // Series named by raw type.
              entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .get(0).getType());
              for (int j = 0;
                   j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                // Null domestic internet values are skipped.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getDomesticInternet() != null) {
                  // Year order is the index; year order 3 fills the fourth slot.
                  data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(
                          entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                  .getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                }
              }
              // Named series attached.
              entity.setData(data);
              series.add(entity);
            }
          }
          // Other series for year order.
          if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
            BarChartSeriesEntity entity = new BarChartSeriesEntity();
            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
            for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
              if (entityListGrouped.get("Other").get(j).getDomesticInternet() != null) {
                // Other rows by year order.
                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other")
                          .get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
              }
            }
            entity.setStack("1");
            // Localized Other name.
            entity.setName(bundle.getString("Other"));
            entity.setData(data);
            series.add(entity);
          }
        }
      } else {
        // Month-order layout for the remaining ranges.
        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
          BarChartSeriesEntity entity = new BarChartSeriesEntity();
          entity.setStack("1");
          ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
          // Other deferred.
          if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                  .get(0).getType(), "Other")) {
            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                    .get(0).getType());
            for (int j = 0;
                 j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
              if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .get(j).getDomesticInternet() != null) {
                // Month order is the index.
                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(
                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                .getDomesticInternet(), request.getDigitsAfterFloatPoint())));
              }
            }
            entity.setData(data);
            series.add(entity);
          }
        }
        // Other series for month order.
        if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
          BarChartSeriesEntity entity = new BarChartSeriesEntity();
          ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
          for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
            if (entityListGrouped.get("Other").get(j).getDomesticInternet() != null) {
              // Other rows by month order.
              data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                      Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other")
                        .get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
            }
          }
          entity.setStack("1");
          // Localized Other name.
          entity.setName(bundle.getString("Other"));
          entity.setData(data);
          series.add(entity);
        }
      }
    } else {
      // date types 5, 6 and 7: one column per calendar month
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        // One calendar-month series per named type.
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        // Fresh zero list per series.
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        // Other deferred.
        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                  .getType());
          for (int j = 0;
               j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                    .getDomesticInternet() != null) {
              // Month narrowed with shortValue minus one is the index; month 6 fills index 5.
              data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(
                      entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                              .getDomesticInternet(), request.getDigitsAfterFloatPoint())));
            }
          }
          entity.setData(data);
          series.add(entity);
        }
      }
      // Other series for calendar months.
      if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
          if (entityListGrouped.get("Other").get(j).getDomesticInternet() != null) {
            // Other rows by month minus one.
            data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other")
                      .get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
          }
        }
        entity.setStack("1");
        // Localized Other name.
        entity.setName(bundle.getString("Other"));
        entity.setData(data);
        series.add(entity);
      }
    }
    // Titles use the bill_reports_common_header_domestic_internet entry.
    return BarReportResponse.builder()
            .categories(columnLabelArray)
            .reportTitle(bundle.getString("bill_reports_common_header_domestic_internet"))
            .yAxisTitle(bundle.getString("bill_reports_common_header_domestic_internet"))
            .series(series)
            .build();
  }

  /**
   * Charts roaming call values per type, each converted through
   * DateTimeUtility.convertTimeToMinutes with the request. Like getDomesticInternetBar, it tests
   * for date types outside 5-7 first and leaves calendar-month placement to the final block.
   */
  public BarReportResponse getRoamingCallBar(BillListReportRequest request, User user) {
    // Locale bundle for labels, the Other name and titles.
    ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
    Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
    // minDiff is the minDfiff result plus one.
    Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
    // A month difference of 12 selects month order.
    int monthDiff = dateTimeUtility.getMonthDiff(request);
    // Rows fetched once.
    List<BarChartReportEntity> entities = billPersonDetailBreakdownBarReportRepository
              .getBreakdownBar(request);
    ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
    // Groups by type in first-seen order.
    Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
            .collect(Collectors.groupingBy(BarChartReportEntity::getType,
                    LinkedHashMap::new, Collectors.toList()));
    // Label count sizes each data list.
    ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,
          bundle, entityListGrouped);
    // Date types other than 5, 6 and 7 use the range-based layouts.
    if (request.getDateType().intValue() != 7 && request.getDateType().intValue() != 6
            && request.getDateType().intValue() != 5) {
      // Year order when minDiff exceeds 527041 and monthDiff is not 12.
      if (minDiff > 527041L && monthDiff != 12) {
        if (minDiff >= 527040L) {
          // One year-order series per named type.
          for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
            BarChartSeriesEntity entity = new BarChartSeriesEntity();
            entity.setStack("1");
            // Fresh zero list per series.
            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
            // Other deferred.
            if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                    .get(0).getType(), "Other")) {
              entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .get(0).getType());
              for (int j = 0; j < entityListGrouped
                      .get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getRoamingCall() != null) {
                  // Year order is the index; the roaming call value is converted to minutes before
                  // formatting.
                  data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                          .get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(
                          DateTimeUtility.convertTimeToMinutes(
                            entityListGrouped.get(entityListGrouped.keySet()
                              .toArray()[i]).get(j).getRoamingCall(), request),
                            request.getDigitsAfterFloatPoint())));
                }
              }
              entity.setData(data);
              series.add(entity);
            }
          }
          // Other series for year order.
          if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
            BarChartSeriesEntity entity = new BarChartSeriesEntity();
            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
            for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
              if (entityListGrouped.get("Other").get(j).getRoamingCall() != null) {
                // Other rows by year order, converted first.
                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                        Double.valueOf(Formatter.formatFloatingPoint(
                                DateTimeUtility.convertTimeToMinutes(
                                  entityListGrouped.get("Other").get(j)
                                    .getRoamingCall(), request), request
                                    .getDigitsAfterFloatPoint())));
              }
            }
            entity.setStack("1");
            // Localized Other name.
            entity.setName(bundle.getString("Other"));
            entity.setData(data);
            series.add(entity);
          }
        }
      } else {
        // Month-order layout for the remaining ranges.
        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
          BarChartSeriesEntity entity = new BarChartSeriesEntity();
          entity.setStack("1");
          ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
          // Other deferred.
          if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                  .get(0).getType(), "Other")) {
            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                    .get(0).getType());
            for (int j = 0;
                 j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
              if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .get(j).getRoamingCall() != null) {
                // Month order is the index; values are converted before formatting.
                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(
                        DateTimeUtility.convertTimeToMinutes(
                          entityListGrouped.get(entityListGrouped.keySet()
                            .toArray()[i]).get(j).getRoamingCall(), request),
                        request.getDigitsAfterFloatPoint())));
              }
            }
            entity.setData(data);
            series.add(entity);
          }
        }
        // Other series for month order.
        if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
          BarChartSeriesEntity entity = new BarChartSeriesEntity();
          ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
          for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
            if (entityListGrouped.get("Other").get(j).getRoamingCall() != null) {
              // Other rows by month order, converted first.
              data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                      Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(
                              entityListGrouped.get("Other")
                                      .get(j).getRoamingCall(), request),
                              request.getDigitsAfterFloatPoint())));
            }
          }
          entity.setStack("1");
          // Localized Other name.
          entity.setName(bundle.getString("Other"));
          entity.setData(data);
          series.add(entity);
        }
      }
    } else {
      // date types 5, 6 and 7: one column per calendar month
      for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
        // One calendar-month series per named type.
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        entity.setStack("1");
        // Fresh zero list per series.
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        // Other deferred.
        if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                .get(0).getType(), "Other")) {
          entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                  .get(0).getType());
          for (int j = 0;
               j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                    .get(j).getRoamingCall() != null) {
              // Month minus one is the index; month 9 fills index 8.
              data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                      .get(j).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(
                      DateTimeUtility.convertTimeToMinutes(
                              entityListGrouped.get(entityListGrouped.keySet()
                                      .toArray()[i]).get(j).getRoamingCall(), request),
                      request.getDigitsAfterFloatPoint())));
            }
          }
          entity.setData(data);
          series.add(entity);
        }
      }

      // Other series for calendar months.
      if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
        BarChartSeriesEntity entity = new BarChartSeriesEntity();
        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
          if (entityListGrouped.get("Other").get(j).getRoamingCall() != null) {
            // Other rows by month minus one, converted first.
            data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(
                            entityListGrouped.get("Other")
                                .get(j).getRoamingCall(), request),
                            request.getDigitsAfterFloatPoint())));
          }
        }
        entity.setStack("1");
        // Localized Other name.
        entity.setName(bundle.getString("Other"));
        entity.setData(data);
        series.add(entity);
      }
    }
    // Titles use the bill_reports_common_header_roaming_call entry.
    return BarReportResponse.builder()
            .categories(columnLabelArray)
            .reportTitle(bundle.getString("bill_reports_common_header_roaming_call"))
            .yAxisTitle(bundle.getString("bill_reports_common_header_roaming_call"))
            .series(series)
            .build();
  }

    /**
     * Charts roaming SMS values per type with the usual three layouts; values are formatted
     * without time conversion, and one series variable is reassigned for every new series.
     */
    public BarReportResponse getRoamingSmsBar(BillListReportRequest billListReportRequest, User user) {
        // Locale bundle for labels, the Other name and titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Holds whether the date type is one of RELATIVE_DATE_TYPES.
        boolean relativePeriodChecked = Constants.Headers.RELATIVE_DATE_TYPES
                .contains(billListReportRequest.getDateType());
        // Assigned once, after all series are built.
        BarReportResponse barReportResponse;
        // Assigned from prepareLabelList below.
        ArrayList<String> columnLabelArray;
        // The minDfiff result plus one, compared against 527041.
        Long minDiffAsMinutes = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(),
                billListReportRequest.getDateEnd()) + 1L;
        // A month difference of 12 selects month order.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Rows fetched once.
        List<BarChartReportEntity> barChartEntities = billPersonDetailBreakdownBarReportRepository
                .getBreakdownBar(billListReportRequest);

        // Holds references to each series as it is built.
        ArrayList<BarChartSeriesEntity> allSeries = new ArrayList<>();
        // Reassigned to a new object for every series, so earlier entries in allSeries are never
        // changed afterward.
        BarChartSeriesEntity series;

        // Groups by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> barChartEntityListGrouped = barChartEntities.stream()
                .collect(Collectors
                        .groupingBy(BarChartReportEntity::getType,
                                LinkedHashMap::new,
                                Collectors.toList()));

        //region Bar Chart Range
        columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, bundle, barChartEntityListGrouped);
        //endregion

        if (billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6 ||
                billListReportRequest.getDateType() == 5) {
            // Calendar-month loop for date types 5, 6 and 7.
            for (int i = 0; i < barChartEntityListGrouped.keySet().size(); i++) {
                // A new series object each pass, so allSeries never holds the same object twice.
                series = new BarChartSeriesEntity();
                series.setStack("1");

                // Fresh zero list per series.
                ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other deferred to the block after the loop.
                if (!Objects.equals(barChartEntityListGrouped
                        .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Series named by the raw type.
                    series.setName(barChartEntityListGrouped
                            .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGrouped
                            .get(barChartEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Null roaming SMS values leave the slot unchanged.
                        if (barChartEntityListGrouped
                                .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                            // Month minus one is the index; month 5 fills index 4.
                            tmpData.set(barChartEntityListGrouped
                                            .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            barChartEntityListGrouped
                                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }

                    // Named series attached.
                    series.setData(tmpData);
                    allSeries.add(series);
                }
            }

            // Other appended when present.
            if (barChartEntityListGrouped.keySet().stream().anyMatch(k -> k.equals("Other"))) {
                // New object for the Other series.
                series = new BarChartSeriesEntity();
                ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < barChartEntityListGrouped.get("Other").size(); j++) {
                    if (barChartEntityListGrouped.get("Other").get(j).getRoamingSms() != null) {
                        // Other rows by month minus one.
                        tmpData.set(barChartEntityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        barChartEntityListGrouped.get("Other").get(j).getRoamingSms(),
                                        billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                // Same stack id as the named series.
                series.setStack("1");

                // Localized Other name.
                series.setName(bundle.getString("Other"));
                series.setData(tmpData);
                allSeries.add(series);
            }
        } else {
            // Year order when the shifted minute value exceeds 527041 and monthDiff is not 12.
            if (minDiffAsMinutes > 527041 &&
                    monthDiff != 12) {
                if (minDiffAsMinutes >= 527040) {
                    // One year-order series per named type.
                    for (int i = 0; i < barChartEntityListGrouped.keySet().size(); i++) {
                        // New series object per pass.
                        series = new BarChartSeriesEntity();
                        series.setStack("1");

                        ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Other deferred.
                        if (!Objects.equals(barChartEntityListGrouped
                                .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            series.setName(barChartEntityListGrouped
                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < barChartEntityListGrouped
                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (barChartEntityListGrouped
                                        .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                                    // Year order is the index.
                                    tmpData.set(barChartEntityListGrouped
                                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(
                                                    barChartEntityListGrouped
                                                            .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(),
                                                    billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }

                            series.setData(tmpData);
                            allSeries.add(series);
                        }
                    }

                    // Other series for year order.
                    if (barChartEntityListGrouped.keySet().stream().anyMatch(k -> k.equals("Other"))) {
                        // New object for the Other series.
                        series = new BarChartSeriesEntity();
                        ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < barChartEntityListGrouped.get("Other").size(); j++) {
                            if (barChartEntityListGrouped.get("Other").get(j).getRoamingSms() != null) {
                                // Other rows by year order.
                                tmpData.set(barChartEntityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                barChartEntityListGrouped.get("Other").get(j).getRoamingSms(),
                                                billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        series.setStack("1");

                        // Localized Other name.
                        series.setName(bundle.getString("Other"));
                        series.setData(tmpData);
                        allSeries.add(series);
                    }
                }
            } else {
                // Month-order loop for remaining ranges.
                for (int i = 0; i < barChartEntityListGrouped.keySet().size(); i++) {
                    // New series object per pass.
                    series = new BarChartSeriesEntity();
                    series.setStack("1");

                    ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // Other deferred.
                    if (!Objects.equals(barChartEntityListGrouped
                            .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        series.setName(barChartEntityListGrouped
                                .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < barChartEntityListGrouped
                                .get(barChartEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (barChartEntityListGrouped
                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                                // Month order is the index.
                                tmpData.set(barChartEntityListGrouped
                                                .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                barChartEntityListGrouped
                                                        .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms(),
                                                billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }

                        series.setData(tmpData);
                        allSeries.add(series);
                    }
                }

                // Other series for month order.
                if (barChartEntityListGrouped.keySet().stream().anyMatch(k -> k.equals("Other"))) {
                    series = new BarChartSeriesEntity();
                    ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < barChartEntityListGrouped.get("Other").size(); j++) {
                        if (barChartEntityListGrouped.get("Other").get(j).getRoamingSms() != null) {
                            // Other rows by month order.
                            tmpData.set(barChartEntityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            barChartEntityListGrouped.get("Other").get(j).getRoamingSms(),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    series.setStack("1");

                    // Localized Other name.
                    series.setName(bundle.getString("Other"));
                    series.setData(tmpData);
                    allSeries.add(series);
                }
            }
        }

        // One header string serves both titles.
        String reportHeader = bundle.getString("bill_reports_common_header_roaming_sms");
        barReportResponse = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(reportHeader)
                .yAxisTitle(reportHeader)
                .series(allSeries)
                .build();

        // Returns the response built just above.
        return barReportResponse;
    }

    /**
     * Charts roaming internet values per type with the same structure as getRoamingSmsBar; values
     * are formatted without time conversion.
     */
    public BarReportResponse getRoamingInternetBar(BillListReportRequest billListReportRequest, User user) {
        // Locale bundle for labels, the Other name and titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Holds whether the date type is one of RELATIVE_DATE_TYPES.
        boolean relativePeriodChecked = Constants.Headers.RELATIVE_DATE_TYPES
                .contains(billListReportRequest.getDateType());
        BarReportResponse barReportResponse;
        ArrayList<String> columnLabelArray;
        // The minDfiff result plus one.
        Long minDiffAsMinutes = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(),
                billListReportRequest.getDateEnd()) + 1L;
        // A month difference of 12 selects month order.
        int monthDiff = dateTimeUtility.getMonthDiff(billListReportRequest);

        // Rows fetched once.
        List<BarChartReportEntity> barChartEntities = billPersonDetailBreakdownBarReportRepository
                .getBreakdownBar(billListReportRequest);

        // References to each built series.
        ArrayList<BarChartSeriesEntity> allSeries = new ArrayList<>();
        // Reassigned to a new object for every series.
        BarChartSeriesEntity series;

        // Groups by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> barChartEntityListGrouped = barChartEntities.stream()
                .collect(Collectors
                        .groupingBy(BarChartReportEntity::getType,
                                LinkedHashMap::new,
                                Collectors.toList()));

        //region Bar Chart Range
        columnLabelArray = barChartUtility.prepareLabelList(billListReportRequest, bundle, barChartEntityListGrouped);
        //endregion

        if (billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6 ||
                billListReportRequest.getDateType() == 5) {
            // Calendar-month loop for date types 5, 6 and 7.
            for (int i = 0; i < barChartEntityListGrouped.keySet().size(); i++) {
                // New series object per pass.
                series = new BarChartSeriesEntity();
                series.setStack("1");

                // Fresh zero list per series.
                ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other deferred.
                if (!Objects.equals(barChartEntityListGrouped
                        .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(barChartEntityListGrouped
                            .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGrouped
                            .get(barChartEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Null roaming internet values are skipped.
                        if (barChartEntityListGrouped
                                .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                            // Month minus one is the index.
                            tmpData.set(barChartEntityListGrouped
                                            .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            barChartEntityListGrouped
                                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }

                    series.setData(tmpData);
                    allSeries.add(series);
                }
            }

            // Other appended when present.
            if (barChartEntityListGrouped.keySet().stream().anyMatch(k -> k.equals("Other"))) {
                series = new BarChartSeriesEntity();
                ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < barChartEntityListGrouped.get("Other").size(); j++) {
                    if (barChartEntityListGrouped.get("Other").get(j).getRoamingInternet() != null) {
                        // Other rows by month minus one.
                        tmpData.set(barChartEntityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        barChartEntityListGrouped.get("Other").get(j).getRoamingInternet(),
                                        billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                series.setStack("1");

                // Localized Other name.
                series.setName(bundle.getString("Other"));
                series.setData(tmpData);
                allSeries.add(series);
            }
        } else {
            // Year order when the shifted minute value exceeds 527041 and monthDiff is not 12; a
            // shifted 527042 with monthDiff 13 lands here.
            if (minDiffAsMinutes > 527041 &&
                    monthDiff != 12) {
                if (minDiffAsMinutes >= 527040) {
                    // One year-order series per named type.
                    for (int i = 0; i < barChartEntityListGrouped.keySet().size(); i++) {
                        series = new BarChartSeriesEntity();
                        series.setStack("1");

                        ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // Other deferred.
                        if (!Objects.equals(barChartEntityListGrouped
                                .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            series.setName(barChartEntityListGrouped
                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < barChartEntityListGrouped
                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                                if (barChartEntityListGrouped
                                        .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                                    // Year order is the index.
                                    tmpData.set(barChartEntityListGrouped
                                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(
                                                    barChartEntityListGrouped
                                                            .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(),
                                                    billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }

                            series.setData(tmpData);
                            allSeries.add(series);
                        }
                    }

                    // Other series for year order.
                    if (barChartEntityListGrouped.keySet().stream().anyMatch(k -> k.equals("Other"))) {
                        series = new BarChartSeriesEntity();
                        ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < barChartEntityListGrouped.get("Other").size(); j++) {
                            if (barChartEntityListGrouped.get("Other").get(j).getRoamingInternet() != null) {
                                // Other rows by year order.
                                tmpData.set(barChartEntityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                barChartEntityListGrouped.get("Other").get(j).getRoamingInternet(),
                                                billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        series.setStack("1");

                        // Localized Other name.
                        series.setName(bundle.getString("Other"));
                        series.setData(tmpData);
                        allSeries.add(series);
                    }
                }
            } else {
                // Month-order loop for remaining ranges.
                for (int i = 0; i < barChartEntityListGrouped.keySet().size(); i++) {
                    series = new BarChartSeriesEntity();
                    series.setStack("1");

                    ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // Other deferred.
                    if (!Objects.equals(barChartEntityListGrouped
                            .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        series.setName(barChartEntityListGrouped
                                .get(barChartEntityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < barChartEntityListGrouped
                                .get(barChartEntityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (barChartEntityListGrouped
                                    .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                                // Month order is the index.
                                tmpData.set(barChartEntityListGrouped
                                                .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                barChartEntityListGrouped
                                                        .get(barChartEntityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet(),
                                                billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }

                        series.setData(tmpData);
                        allSeries.add(series);
                    }
                }

                // Other series for month order.
                if (barChartEntityListGrouped.keySet().stream().anyMatch(k -> k.equals("Other"))) {
                    series = new BarChartSeriesEntity();
                    ArrayList<Object> tmpData = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < barChartEntityListGrouped.get("Other").size(); j++) {
                        if (barChartEntityListGrouped.get("Other").get(j).getRoamingInternet() != null) {
                            // Other rows by month order.
                            tmpData.set(barChartEntityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            barChartEntityListGrouped.get("Other").get(j).getRoamingInternet(),
                                            billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    series.setStack("1");

                    // Localized Other name.
                    series.setName(bundle.getString("Other"));
                    series.setData(tmpData);
                    allSeries.add(series);
                }
            }
        }

        // One header string serves both titles.
        String reportHeader = bundle.getString("bill_reports_common_header_roaming_internet");
        barReportResponse = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(reportHeader)
                .yAxisTitle(reportHeader)
                .series(allSeries)
                .build();

        // Returns the response built above.
        return barReportResponse;
    }

    /**
     * Charts abroad call values per type, converted through DateTimeUtility.convertTimeToMinutes.
     * A switch on the date type sends 5, 6 and 7 to calendar-month placement and every other value
     * to the range-based layouts.
     */
    public BarReportResponse getAbroadCallBar(BillListReportRequest request, User user) {
        // Locale bundle for labels, the Other name and titles.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Filled with the minDfiff result plus one below.
        Long minDiff;
        // Declared as long, so the int from getMonthDiff widens on assignment.
        long monthDiff;
        // Series in build order.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Shifted minute value compared with 527041 in the default branch.
        minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // A value of 12 selects month order.
        monthDiff = dateTimeUtility.getMonthDiff(request);

        // Rows fetched once.
        List<BarChartReportEntity> entityList = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);

        // Groups by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entityList.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Label count sizes each data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, rb, entityListGrouped);
        // Switching on the Integer date type unboxes it, so a null date type throws
        // NullPointerException.
        switch (request.getDateType()){
            // These date types are plotted by calendar month
            case 5:
            // Cases 5 and 6 fall through to case 7's code.
            case 6:
            case 7:
                // One calendar-month series per named type.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    // Fresh zero list per series.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // The empty branch leaves Other for the block after the loop.
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    } else {
                        // Series named by the raw type.
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Without braces the if guards only the set call: a null abroad call
                            // value leaves the slot, otherwise month m fills index m - 1.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                        Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setData(data);
                        series.add(entity);
                    }
                }

                // Other appended when present.
                if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        // Other rows by month minus one, converted first.
                        if (entityListGrouped.get("Other").get(j).getAbroadCall() != null)
                            data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                    }

                    entity.setStack("1");
                    // Localized Other name.
                    entity.setName(rb.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }

                // Ends the calendar-month case so the range layouts do not run.
                break;
            // Every date type other than 5, 6 and 7.
            default:
                // Ranges up to about a year in minutes are plotted by month order, longer ones by year order
                if (minDiff <= 527041 || monthDiff == 12) {
                    // One month-order series per named type.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // The empty branch leaves Other for later.
                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Month order is the index; a repeated month order keeps the later
                                // value.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null)
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                            }

                            entity.setData(data);
                            series.add(entity);
                        }
                    }

                    // Other series for month order.
                    if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            // Other rows by month order.
                            if (entityListGrouped.get("Other").get(j).getAbroadCall() != null)
                                data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setStack("1");
                        // Localized Other name.
                        entity.setName(rb.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }

                } else if (minDiff >= 527040) {
                    // Year-order loop, reached when the shifted minute value exceeds 527041 and
                    // monthDiff is not 12.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // The empty branch leaves Other for later.
                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Year order is the index.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null)
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                            }

                            entity.setData(data);
                            series.add(entity);
                        }
                    }

                    // Other series for year order.
                    if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            // Other rows by year order.
                            if (entityListGrouped.get("Other").get(j).getAbroadCall() != null)
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(j).getAbroadCall(), request), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setStack("1");
                        // Localized Other name.
                        entity.setName(rb.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }

                }
                break;
        }

        // Titles use the bill_reports_common_header_abroad_call entry.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rb.getString("bill_reports_common_header_abroad_call"))
                .yAxisTitle(rb.getString("bill_reports_common_header_abroad_call"))
                .series(series)
                .build();
    }

    /**
     * Charts abroad SMS values per type with the same switch layout as getAbroadCallBar, but
     * values are formatted without time conversion.
     */
    public BarReportResponse getAbroadSmsBar(BillListReportRequest request, User user) {
        // Locale bundle for labels, the Other name and titles.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Long minDiff;
        long monthDiff;
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // The minDfiff result plus one.
        minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Widened to long; 12 selects month order.
        monthDiff = dateTimeUtility.getMonthDiff(request);

        // Rows fetched once.
        List<BarChartReportEntity> entityList = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);

        // Groups by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entityList.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Label count sizes each data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, rb, entityListGrouped);
        // A null date type throws on unboxing.
        switch (request.getDateType()){
            // These date types are plotted by calendar month
            case 5:
            // Cases 5 and 6 fall through to case 7's code.
            case 6:
            case 7:
                // One calendar-month series per named type.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    // Fresh zero list per series.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // The empty branch leaves Other for later.
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Guards only the set call; month 8 fills index 7.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setData(data);
                        series.add(entity);
                    }
                }

                // Other appended when present.
                if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        // Other rows by month minus one.
                        if (entityListGrouped.get("Other").get(j).getAbroadSms() != null)
                            data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                    }

                    entity.setStack("1");
                    // Localized Other name.
                    entity.setName(rb.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }

                // Stops the switch after the calendar-month case.
                break;
            default:
                // Ranges up to about a year in minutes are plotted by month order, longer ones by year order
                if (minDiff <= 527041 || monthDiff == 12) {
                    // One month-order series per named type.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // The empty branch leaves Other for later.
                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Month order is the index.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null)
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                            }

                            entity.setData(data);
                            series.add(entity);
                        }
                    }

                    // Other series for month order.
                    if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            // Other rows by month order.
                            if (entityListGrouped.get("Other").get(j).getAbroadSms() != null)
                                data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setStack("1");
                        // Localized Other name.
                        entity.setName(rb.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }

                } else if (minDiff >= 527040) {
                    // Year-order loop for shifted minute values above 527041 with monthDiff other
                    // than 12.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        // The empty branch leaves Other for later.
                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Year order is the index.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null)
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                            }

                            entity.setData(data);
                            series.add(entity);
                        }
                    }

                    // Other series for year order.
                    if (entityListGrouped.keySet().stream().anyMatch(t -> t.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            // Other rows by year order.
                            if (entityListGrouped.get("Other").get(j).getAbroadSms() != null)
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                        }

                        entity.setStack("1");
                        // Localized Other name.
                        entity.setName(rb.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }

                }
                break;
        }

        // Titles use the bill_reports_common_header_abroad_sms entry.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rb.getString("bill_reports_common_header_abroad_sms"))
                .yAxisTitle(rb.getString("bill_reports_common_header_abroad_sms"))
                .series(series)
                .build();
    }

    /**
     * Charts getItemCost per type with the usual three layouts, titled by the
     * bill_detail_person_chart_title_item_cost entry.
     */
    public BarReportResponse getItemBillCost(BillListReportRequest reportRequest, User user) {
        // Locale bundle for labels, the Other name and titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        RELATIVE_DATE_TYPES.contains(reportRequest.getDateType());
        // relativeMonth is the month difference; 12 selects month order.
        int relativeMonth = dateTimeUtility.getMonthDiff(reportRequest);
        // yearMonthDiff is the minDfiff result plus one, compared with 527041.
        Long yearMonthDiff = dateTimeUtility.minDfiff(reportRequest.getDateStart(), reportRequest.getDateEnd()) + 1L;

        // Rows fetched once.
        List<BarChartReportEntity> entityList = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(reportRequest);

        // Series in build order.
        ArrayList<BarChartSeriesEntity> seriesArray = new ArrayList<>();

        // Groups by type in first-seen order, using the statically imported toList.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entityList.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, toList()));

        // dateAddress holds the labels; its size sizes each data list.
        ArrayList<String> dateAddress = barChartUtility.prepareLabelList(reportRequest, bundle, entityListGrouped);

        // Calendar-month placement for date types 5, 6 and 7.
        if (reportRequest.getDateType() == 7 || reportRequest.getDateType() == 6
                || reportRequest.getDateType() == 5) {
            // One series per named type.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                // Fresh zero list per series.
                ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                // skip "Other" here, it is added as the last series
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Series named by the raw type.
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Null item cost leaves the slot unchanged.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // Month minus one is the index; the cost is formatted via the
                            // statically imported formatFloatingPoint and parsed. Month 11 fills
                            // index 10.
                            forReport.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                            reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    series.setData(forReport);
                    seriesArray.add(series);
                }
            }
            // if we have other, we add it as the last series of the chart
            if (entityListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                // New series for the Other group.
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                        // Other rows by month minus one.
                        forReport.set(entityListGrouped.get("Other").get(j).getMonth() - 1,Double.valueOf(formatFloatingPoint(
                                entityListGrouped.get("Other").get(j).getItemCost().toString(), reportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                series.setStack("1");
                // Localized Other name.
                series.setName(bundle.getString("Other"));
                series.setData(forReport);
                seriesArray.add(series);
            }

        }
    else if (yearMonthDiff > 527041 && relativeMonth != 12) {//CASE 2
            // Reached with yearMonthDiff above 527041 and relativeMonth other than 12.
            if (yearMonthDiff >= 527040) {
                // One year-order series per named type.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                    // skip "Other" here, it is added as the last series
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                                // Year order is the index.
                                forReport.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(formatFloatingPoint(
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                                reportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        series.setData(forReport);
                        seriesArray.add(series);
                    }
                }
                // if we have other, we add it as the last series of the chart
                if (entityListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                    // New series for the Other group.
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                            // Other rows by year order.
                            forReport.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                    Double.valueOf(formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemCost().toString(),
                                            reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    series.setStack("1");
                    // Localized Other name.
                    series.setName(bundle.getString("Other"));
                    series.setData(forReport);
                    seriesArray.add(series);
                }
            }
        }
        //CASE 3
        else {
            // Month-order loop for ranges up to 527041 or a 12-month difference.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                // skip "Other" here, it is added as the last series
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost() != null) {
                            // Month order is the index.
                            forReport.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemCost().toString(),
                                            reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    series.setData(forReport);
                    seriesArray.add(series);
                }
            }

            // Other series for month order, appended last.
            if (entityListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getItemCost() != null) {
                        // Other rows by month order.
                        forReport.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemCost().toString(),
                                        reportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                series.setStack("1");
                // Localized Other name.
                series.setName(bundle.getString("Other"));
                series.setData(forReport);
                seriesArray.add(series);
            }
        }

        // Both titles use the bill_detail_person_chart_title_item_cost entry.
        return BarReportResponse.builder()
                .categories(dateAddress)
                .reportTitle( bundle.getString("bill_detail_person_chart_title_item_cost"))
                .yAxisTitle(bundle.getString("bill_detail_person_chart_title_item_cost"))
                .series(seriesArray)
                .build();

    }

    /**
     * Charts getItemDiscountedCost per type with the same layout as getItemBillCost, titled by the
     * bill_detail_person_header_item_discounted_cost entry.
     */
    public BarReportResponse getBillItemDiscountedCostBar(BillListReportRequest reportRequest, User user){
        // Locale bundle for labels, the Other name and titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        RELATIVE_DATE_TYPES.contains(reportRequest.getDateType());
        // Month difference; 12 selects month order.
        int relativeMonth = dateTimeUtility.getMonthDiff(reportRequest);
        // The minDfiff result plus one, compared with 527041.
        Long yearMonthDiff = dateTimeUtility.minDfiff(reportRequest.getDateStart(), reportRequest.getDateEnd()) + 1L;

        // Rows fetched once.
        List<BarChartReportEntity> entityList = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(reportRequest);

        ArrayList<BarChartSeriesEntity> seriesArray = new ArrayList<>();

        // Groups by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entityList.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, toList()));

        // Labels; their count sizes each data list.
        ArrayList<String> dateAddress = barChartUtility.prepareLabelList(reportRequest, bundle, entityListGrouped);

        //CASE 1
        if (reportRequest.getDateType() == 7 || reportRequest.getDateType() == 6
                || reportRequest.getDateType() == 5) {
            // One calendar-month series per named type.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                // Fresh zero list per series.
                ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                // skip "Other" here, it is added as the last series
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Null discounted cost leaves the slot unchanged.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost() != null) {
                            // Month minus one is the index; a repeated month keeps the later row's
                            // value.
                            forReport.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost().toString(),
                                            reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    series.setData(forReport);
                    seriesArray.add(series);
                }
            }
            // if we have other, we add it as the last series of the chart
            if (entityListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                // New series for the Other group.
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getItemDiscountedCost() != null) {
                        // Other rows by month minus one.
                        forReport.set(entityListGrouped.get("Other").get(j).getMonth() - 1,Double.valueOf(formatFloatingPoint(
                                entityListGrouped.get("Other").get(j).getItemDiscountedCost().toString(), reportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                series.setStack("1");
                // Localized Other name.
                series.setName(bundle.getString("Other"));
                series.setData(forReport);
                seriesArray.add(series);
            }

        }
    //CASE 2
        else if (yearMonthDiff > 527041 && relativeMonth != 12) {
            // Reached with yearMonthDiff above 527041 and relativeMonth other than 12.
            if (yearMonthDiff >= 527040) {
                // One year-order series per named type.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                    // skip "Other" here, it is added as the last series
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost() != null) {
                                // Year order is the index.
                                forReport.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(formatFloatingPoint(
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost().toString(),
                                                reportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        series.setData(forReport);
                        seriesArray.add(series);
                    }
                }
                // if we have other, we add it as the last series of the chart
                if (entityListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                    // New series for the Other group.
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getItemDiscountedCost() != null) {
                            // Other rows by year order.
                            forReport.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                    Double.valueOf(formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemDiscountedCost().toString(),
                                            reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    series.setStack("1");
                    // Localized Other name.
                    series.setName(bundle.getString("Other"));
                    series.setData(forReport);
                    seriesArray.add(series);
                }
            }
        }
        //CASE 3
        else {
            // Month-order loop for the remaining ranges.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                // skip "Other" here, it is added as the last series
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost() != null) {
                            // Month order is the index.
                            forReport.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getItemDiscountedCost().toString(),
                                            reportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    series.setData(forReport);
                    seriesArray.add(series);
                }
            }

            // Other series for month order.
            if (entityListGrouped.keySet().stream().anyMatch(s -> s.equals("Other"))) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> forReport = barChartUtility.fillWithZeros(dateAddress.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getItemDiscountedCost() != null) {
                        // Other rows by month order.
                        forReport.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(formatFloatingPoint(entityListGrouped.get("Other").get(j).getItemDiscountedCost().toString(),
                                        reportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                series.setStack("1");
                // Localized Other name.
                series.setName(bundle.getString("Other"));
                series.setData(forReport);
                seriesArray.add(series);
            }

        }

        // Titles use the bill_detail_person_header_item_discounted_cost entry.
        return BarReportResponse.builder()
                .categories(dateAddress)
                .reportTitle(bundle.getString("bill_detail_person_header_item_discounted_cost"))
                .yAxisTitle(bundle.getString("bill_detail_person_header_item_discounted_cost"))
                .series(seriesArray)
                .build();
    }

    /**
     * Charts getCalculatedCost per type with the usual three layouts, titled by the
     * bill_detail_person_header_discounted_cost entry.
     */
    public BarReportResponse getDiscountedCostBar(BillListReportRequest billListReportRequest, User user) {
        // Locale bundle for labels, the Other name and titles.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // Month difference; 12 selects month order.
        int monthDiff = this.dateTimeUtility.getMonthDiff(billListReportRequest);
        // yearDiff is the minDfiff result plus one, compared with 527041.
        Long yearDiff = (this.dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd())) + 1;

        // Rows fetched once.
        List<BarChartReportEntity> billPersonDetailBreakdownBarReportEntity = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        // Series in build order.
        ArrayList<BarChartSeriesEntity> billDetailPersonBarChartSeriesEntity = new ArrayList<>();
        // Groups by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = billPersonDetailBreakdownBarReportEntity.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Labels; their count sizes each data list.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);

        //if date type selected | show by month
        if ((billListReportRequest.getDateType() == 7)
                || (billListReportRequest.getDateType() == 6)
                || (billListReportRequest.getDateType() == 5)
        ) {
            // One calendar-month series per named type.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                // Fresh zero list per series.
                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                // Other is skipped with continue and built after the loop.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other"))
                    continue;
                // Series named by the raw type.
                barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Null calculated cost leaves the slot unchanged.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost() != null) {
                        // Month narrowed with shortValue minus one is the index; month 1 fills
                        // index 0.
                        billListBarChartSeriesCostOrVolumeArray.set(((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(j).getMonth().shortValue()) - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(j).getCalculatedCost()).toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
            // Other appended when present.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());


                for (int j = 0; j < (entityListGrouped.get("Other").size()); j++) {
                    if (entityListGrouped.get("Other").get(j).getCalculatedCost() != null) {
                        // Other rows by month minus one.
                        billListBarChartSeriesCostOrVolumeArray.set(((entityListGrouped.get("Other")).get(j).getMonth().shortValue()) - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(((entityListGrouped.get("Other")).get(j).getCalculatedCost()).toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                        );
                    }
                }

                barChartSeriesEntity.setStack("1");
                // Localized Other name.
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
        }
        //if min diff between dates more than 1 year and not exactly 12 months | show by year
        else if ((yearDiff > 527041) && (monthDiff != 12)) {
            // Reached with yearDiff above 527041 and monthDiff other than 12.
            if (yearDiff >= 527040) {
            // One year-order series per named type.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other skipped with continue.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other"))
                    continue;
                barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost() != null) {
                        // Year order is the index.
                        billListBarChartSeriesCostOrVolumeArray.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost().toString(), billListReportRequest.getDigitsAfterFloatPoint()))

                        );
                    }
                }
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
            // Other series for year order.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());


                for (int j = 0; j < (entityListGrouped.get("Other").size()); j++) {
                    if (entityListGrouped.get("Other").get(j).getCalculatedCost() != null) {
                        // Other rows by year order.
                        billListBarChartSeriesCostOrVolumeArray.set(
                                (entityListGrouped.get("Other").get(j).getYearOrder()),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getCalculatedCost().toString(), billListReportRequest.getDigitsAfterFloatPoint()))

                        );
                    }
                }

                barChartSeriesEntity.setStack("1");
                // Localized Other name.
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
            }
        }
        //otherwise | show by month order
        else {
            // Month-order loop for the remaining ranges.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other skipped with continue.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other"))
                    continue;
                barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost() != null) {
                        // Month order is the index.
                        billListBarChartSeriesCostOrVolumeArray.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedCost().toString(), billListReportRequest.getDigitsAfterFloatPoint()))

                        );
                    }
                }
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
            // Other series for month order.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());


                for (int j = 0; j < (entityListGrouped.get("Other").size()); j++) {
                    if (entityListGrouped.get("Other").get(j).getCalculatedCost() != null) {
                        // Other rows by month order.
                        billListBarChartSeriesCostOrVolumeArray.set(
                                (entityListGrouped.get("Other").get(j).getMonthOrder()),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getCalculatedCost().toString(), billListReportRequest.getDigitsAfterFloatPoint()))

                        );
                    }
                }

                barChartSeriesEntity.setStack("1");
                // Localized Other name.
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
        }

        // Titles use the bill_detail_person_header_discounted_cost entry.
        BarReportResponse response = BarReportResponse.builder().categories(columnLabelArray).reportTitle(messages.getString("bill_detail_person_header_discounted_cost"))
                .yAxisTitle(messages.getString("bill_detail_person_header_discounted_cost")).series(billDetailPersonBarChartSeriesEntity).build();
        return response;
    }

    /**
     * Charts getCalculatedDiff per type with the same layout as getDiscountedCostBar, titled by
     * the bill_detail_person_header_diff entry.
     */
    public BarReportResponse getCalculatedDiffBar(BillListReportRequest billListReportRequest, User user) {
        // Locale bundle for labels, the Other name and titles.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // Month difference; 12 selects month order.
        int monthDiff = this.dateTimeUtility.getMonthDiff(billListReportRequest);
        // yearDiff is the minDfiff result plus one.
        Long yearDiff = (this.dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd())) + 1;

        // Rows fetched once.
        List<BarChartReportEntity> billPersonDetailBreakdownBarReportEntity = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> billDetailPersonBarChartSeriesEntity = new ArrayList<>();
        // Groups by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = billPersonDetailBreakdownBarReportEntity.stream().
                collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Labels; their count sizes each data list.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(billListReportRequest, messages, entityListGrouped);
        //if date type selected | show by month
        if ((billListReportRequest.getDateType() == 7)
                || (billListReportRequest.getDateType() == 6)
                || (billListReportRequest.getDateType() == 5)
        ) {
            // One calendar-month series per named type.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                // Fresh zero list per series.
                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());


                // Other skipped with continue.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other"))
                    continue;
                barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    // Null calculated diff leaves the slot unchanged.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff() != null) {
                        // Month minus one is the index.
                        billListBarChartSeriesCostOrVolumeArray.set(((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(j).getMonth().shortValue()) - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(j).getCalculatedDiff()).toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
            // Other appended when present.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < (entityListGrouped.get("Other").size()); j++) {
                    if (entityListGrouped.get("Other").get(j).getCalculatedDiff() != null) {
                        // Other rows by month minus one.
                        billListBarChartSeriesCostOrVolumeArray.set(((entityListGrouped.get("Other")).get(j).getMonth().shortValue()) - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(((entityListGrouped.get("Other")).get(j).getCalculatedDiff()).toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                barChartSeriesEntity.setStack("1");
                // Localized Other name.
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
        }
        //if min diff between dates more than 1 year and not exactly 12 months | show by year
        else if ((yearDiff > 527041) && (monthDiff != 12)) {
            // Reached with yearDiff above 527041 and monthDiff other than 12.
            if (yearDiff >= 527040) {
            // One year-order series per named type.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other skipped with continue.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other"))
                    continue;
                barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff() != null) {
                        // Year order is the index.
                        billListBarChartSeriesCostOrVolumeArray.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff().toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
            // Other series for year order.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());


                for (int j = 0; j < (entityListGrouped.get("Other").size()); j++) {
                    if (entityListGrouped.get("Other").get(j).getCalculatedDiff() != null) {
                        // Other rows by year order.
                        billListBarChartSeriesCostOrVolumeArray.set(
                                (entityListGrouped.get("Other").get(j).getYearOrder()),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getCalculatedDiff().toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                        );
                    }
                }

                barChartSeriesEntity.setStack("1");
                // Localized Other name.
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
            }
        }
        //otherwise | show by month order
        else {
            // Month-order loop for the remaining ranges.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // Other skipped with continue.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other"))
                    continue;
                barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff() != null) {
                        // Month order is the index.
                        billListBarChartSeriesCostOrVolumeArray.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCalculatedDiff().toString(), billListReportRequest.getDigitsAfterFloatPoint()))

                        );
                    }
                }
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
            // Other series for month order.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> billListBarChartSeriesCostOrVolumeArray = this.barChartUtility.fillWithZeros(columnLabelArray.size());


                for (int j = 0; j < (entityListGrouped.get("Other").size()); j++) {
                    if (entityListGrouped.get("Other").get(j).getCalculatedDiff() != null) {
                        // Other rows by month order.
                        billListBarChartSeriesCostOrVolumeArray.set(
                                (entityListGrouped.get("Other").get(j).getMonthOrder()),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getCalculatedDiff().toString(), billListReportRequest.getDigitsAfterFloatPoint()))
                        );
                    }
                }

                barChartSeriesEntity.setStack("1");
                // Localized Other name.
                barChartSeriesEntity.setName(messages.getString("Other"));
                barChartSeriesEntity.setData(billListBarChartSeriesCostOrVolumeArray);
                billDetailPersonBarChartSeriesEntity.add(barChartSeriesEntity);
            }
        }

        // Titles use the bill_detail_person_header_diff entry.
        BarReportResponse response = BarReportResponse.builder().categories(columnLabelArray).reportTitle(messages.getString("bill_detail_person_header_diff"))
                .yAxisTitle(messages.getString("bill_detail_person_header_diff")).series(billDetailPersonBarChartSeriesEntity).build();
        return response;
    }

    /**
     * Charts getDataLimit per type with the usual three layouts, titled by the
     * bill_detail_person_header_data_limit entry. One data variable is reused, but it is given a
     * new list from fillWithZeros before each series.
     */
    public BarReportResponse getDataLimitBar(BillListReportRequest request, User user) {


        // Locale bundle for labels, the Other name and titles.
        ResourceBundle localeMessages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Replaced by the list from prepareLabelList below.
        ArrayList<String> columnLabelArray = new ArrayList<>();
        // Reassigned per series, so every series keeps its own list.
        ArrayList<Object> data = new ArrayList<>();
        // Series in build order.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Holds whether the date type is one of RELATIVE_DATE_TYPES.
        Boolean isPreviousTime = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // the length of the interval decides whether the chart is laid out by month or by year
        int monthInterval = dateTimeUtility.getMonthDiff(request);
        // dayDiff is the minDfiff result plus one, compared with 527041.
        Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // Rows fetched once.
        List<BarChartReportEntity> records = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);

        // Groups by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = records.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Labels; their count sizes each data list.
        columnLabelArray = barChartUtility.prepareLabelList(request, localeMessages,entityListGrouped);

        // data columns for each month/year are prepared
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            // One calendar-month series per named type.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity b = new BarChartSeriesEntity();
                b.setStack("1");
                // A new list each pass; without this, every series would share and overwrite one
                // list.
                data = barChartUtility.fillWithZeros(columnLabelArray.size());


                // Other is deferred to the block after the loop.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    b.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Null data limit leaves the slot unchanged.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDataLimit() != null) {
                            // Month minus one is the index; month 2 fills index 1.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    b.setData(data);
                    series.add(b);

                }
            }
            // Other appended when present.
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity b = new BarChartSeriesEntity();
                // A new list for Other, separate from the last named series' list.
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDataLimit() != null) {
                        // Other rows by month minus one.
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));

                    }

                }
                b.setStack("1");
                // Localized Other name.
                b.setName(localeMessages.getString("Other"));

                b.setData(data);
                series.add(b);
            }

        } else {
            // Month order when dayDiff is at most 527041 or the month difference is 12.
            if (dayDiff <= 527041 || monthInterval == 12) {
                // One month-order series per named type.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity b = new BarChartSeriesEntity();
                    b.setStack("1");
                    // Fresh list per series.
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        b.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDataLimit() != null) {
                                // Month order is the index.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        b.setData(data);
                        series.add(b);

                    }
                }
                // Other series for month order.
                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity b = new BarChartSeriesEntity();
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDataLimit() != null) {
                            // Other rows by month order.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));

                        }

                    }
                    b.setStack("1");
                    // Localized Other name.
                    b.setName(localeMessages.getString("Other"));

                    b.setData(data);
                    series.add(b);
                }

            } else if (dayDiff >= 527040) {
                // Year-order loop for dayDiff above 527041 with a month difference other than 12.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity b = new BarChartSeriesEntity();
                    b.setStack("1");
                    // Fresh list per series.
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        b.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDataLimit() != null) {
                                // Year order is the index.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        b.setData(data);
                        series.add(b);

                    }
                }
                // Other series for year order.
                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity b = new BarChartSeriesEntity();
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDataLimit() != null) {
                            // Other rows by year order.
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getDataLimit().toString(), request.getDigitsAfterFloatPoint())));

                        }

                    }
                    b.setStack("1");
                    // Localized Other name.
                    b.setName(localeMessages.getString("Other"));

                    b.setData(data);
                    series.add(b);
                }

            }
        }
        // Titles use the bill_detail_person_header_data_limit entry.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(localeMessages.getString("bill_detail_person_header_data_limit"))
                .yAxisTitle(localeMessages.getString("bill_detail_person_header_data_limit"))
                .series(series)
                .build();
    }

    /**
     * Charts getVoiceLimit per type with the same layout and list reuse as getDataLimitBar, titled
     * by the bill_detail_person_header_voice_limit entry.
     */
    public BarReportResponse getVoiceLimitBar(BillListReportRequest request, User user) {


        // Locale bundle for labels, the Other name and titles.
        ResourceBundle localeMessages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<String> columnLabelArray = new ArrayList<>();
        // Reassigned per series, so each series keeps its own list.
        ArrayList<Object> data = new ArrayList<>();
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Holds whether the date type is one of RELATIVE_DATE_TYPES.
        Boolean isPreviousTime = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // the length of the interval decides whether the chart is laid out by month or by year
        int monthInterval = dateTimeUtility.getMonthDiff(request);
        // dayDiff is the minDfiff result plus one.
        Long dayDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // Rows fetched once.
        List<BarChartReportEntity> records = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);

        // Groups by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = records.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Labels; their count sizes each data list.
        columnLabelArray = barChartUtility.prepareLabelList(request, localeMessages,entityListGrouped);


        // Calendar-month placement for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity b = new BarChartSeriesEntity();
                b.setStack("1");
                // A new list each pass so series do not share values.
                data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Other deferred.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    b.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getVoiceLimit() != null) {
                            // Month minus one is the index.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }

                    b.setData(data);
                    series.add(b);
                }

            }
            // Other appended when present.
            if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity b = new BarChartSeriesEntity();
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getVoiceLimit() != null) {
                        // Other rows by month minus one.
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));

                    }

                }
                b.setStack("1");
                // Localized Other name.
                b.setName(localeMessages.getString("Other"));

                b.setData(data);
                series.add(b);
            }

        } else
        {
            // Month order when dayDiff is at most 527041 or the month difference is 12.
            if (dayDiff <= 527041 || monthInterval == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity b = new BarChartSeriesEntity();
                    b.setStack("1");
                    // Fresh list per series.
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        b.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getVoiceLimit() != null) {
                                // Month order is the index.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        b.setData(data);
                        series.add(b);

                    }
                }
                // Other series for month order.
                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity b = new BarChartSeriesEntity();
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getVoiceLimit() != null) {
                            // Other rows by month order.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));

                        }

                    }
                    b.setStack("1");
                    // Localized Other name.
                    b.setName(localeMessages.getString("Other"));

                    b.setData(data);
                    series.add(b);
                }

            } else if (dayDiff >= 527040) {
                // Year-order loop for longer ranges.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity b = new BarChartSeriesEntity();
                    b.setStack("1");
                    // Fresh list per series.
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        b.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getVoiceLimit() != null) {
                                // Year order is the index.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        b.setData(data);
                        series.add(b);
                    }
                }
                // Other series for year order.
                if(entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity b = new BarChartSeriesEntity();
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getVoiceLimit() != null) {
                            // Other rows by year order.
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getVoiceLimit().toString(), request.getDigitsAfterFloatPoint())));

                        }

                    }
                    b.setStack("1");
                    // Localized Other name.
                    b.setName(localeMessages.getString("Other"));

                    b.setData(data);
                    series.add(b);
                }

            }
        }
        // Titles use the bill_detail_person_header_voice_limit entry.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(localeMessages.getString("bill_detail_person_header_voice_limit"))
                .yAxisTitle(localeMessages.getString("bill_detail_person_header_voice_limit"))
                .series(series)
                .build();
    }

    /**
     * Charts getDaysAbroad per type with the usual three layouts; values go to formatFloatingPoint
     * without toString, and titles use the bill_detail_person_header_days_abroad entry.
     */
    public BarReportResponse getRoamingDaysBar(BillListReportRequest request, User user) {

        // Locale bundle for labels, the Other name and titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()))
            ;
        // minute difference
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Month difference; 12 selects month order.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // Rows fetched once.
        List<BarChartReportEntity> entities = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Groups by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Labels; their count sizes each data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Calendar-month placement for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Fresh zero list per series.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Other deferred to the block after the loop.
                if (!(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                        .getType(), "Other"))) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet()
                            .toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet()
                            .toArray()[i]).size(); j++) {
                        // Null days abroad leaves the slot unchanged.
                        if (entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(j).getDaysAbroad() != null) {

                            // Month narrowed with shortValue minus one is the index.
                            data.set(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getDaysAbroad()
                                            , request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Other appended when present.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDaysAbroad() != null) {
                        // Other rows by month minus one.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j)
                                        .getDaysAbroad(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // Localized Other name.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // 527040 is the number of minutes in a 365-day year
            if (minDiff > 527040 + 1 && monthDiff != 12) {
                // 527040 is the value getOptional3Bar writes as 60 * 24 * 366.
                if (minDiff >= 527040) {
                    // One year-order series per named type.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        if (!(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                .getType(), "Other"))) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(0).getType());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i]).get(j).getDaysAbroad() != null) {

                                    // Year order is the index.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet()
                                                    .toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(
                                                    entityListGrouped.get(entityListGrouped.keySet()
                                                            .toArray()[i]).get(j).getDaysAbroad(),
                                                    request.getDigitsAfterFloatPoint())));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // Other series for year order.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getDaysAbroad() != null) {
                                // Other rows by year order.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
                                                .get("Other").get(j).getDaysAbroad(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        // Localized Other name.
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Month-order loop for remaining ranges.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (!(Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getType(), "Other"))) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(j).getDaysAbroad() != null) {
                                // Month order is the index.
                                data.set(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                entityListGrouped.get(entityListGrouped.keySet()
                                                        .toArray()[i]).get(j).getDaysAbroad(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Other series for month order.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDaysAbroad() != null) {
                            // Other rows by month order.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
                                            .get("Other").get(j).getDaysAbroad(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    // Localized Other name.
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        // Titles use the bill_detail_person_header_days_abroad entry.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_person_header_days_abroad"))
                .yAxisTitle(bundle.getString("bill_detail_person_header_days_abroad"))
                .series(series)
                .build();
    }

    /**
     * Charts one dynamic column per type, chosen by the request's sort key. Values are read from
     * each row's getDynamicValues by that key and stored as they are, without formatFloatingPoint,
     * and the title is the bill item type name at the alias's position.
     */
    public BarReportResponse getDynamicColumnsBar(BillListReportRequest request, User user) {
        // Locale bundle for labels and the Other name.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()))
            ;
        // Month difference; 12 selects month order.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // minute difference
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Rows fetched once.
        List<BarChartReportEntity> entities = billPersonDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Strips whitespace first, then removes minus signs; " -col1" becomes "col1". This key
        // selects both the values and the title, and a null sort throws NullPointerException.
        String sort = request.getSort().strip().replace("-", "");
        // Groups by type in first-seen order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // Labels; their count sizes each data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Calendar-month placement for date types 5, 6 and 7.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5)
        {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Fresh zero list per series.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Other deferred.
                if (!(Objects.equals(entityListGrouped.get(entityListGrouped.keySet()
                        .toArray()[i]).get(0).getType(), "Other"))) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet()
                            .toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet()
                            .toArray()[i]).size(); j++) {
                        // A null getDynamicValues leaves the slot unchanged.
                        if (entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(j).getDynamicValues() != null) {

                            // Month minus one is the index, and whatever
                            // getDynamicValues().get(sort) returns is stored without formatting.
                            data.set(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getDynamicValues()
                                            .get(sort));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Other appended when present.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                        // Other rows by month minus one, raw value.
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                entityListGrouped.get("Other").get(j)
                                        .getDynamicValues().get(sort));
                    }
                }
                entity.setStack("1");
                // Localized Other name.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {

            // 527040 is the number of minutes in a 365-day year
            if (minDiff > 527040 + 1 && monthDiff != 12) {
                // Year-order layout for shifted minute values above 527041 with monthDiff other
                // than 12.
                if (minDiff >= 527040) {
                    // One year-order series per named type.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        if (!(Objects.equals(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(0).getType(), "Other"))) {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(0).getType());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).size(); j++) {
                                if (entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i]).get(j).getDynamicValues() != null) {

                                    // Year order is the index; raw dynamic value.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet()
                                                    .toArray()[i]).get(j).getYearOrder(),
                                            entityListGrouped.get(entityListGrouped.keySet()
                                                    .toArray()[i]).get(j).getDynamicValues()
                                                    .get(sort));
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                    // Other series for year order.
                    if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();

                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                            if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                                // Other rows by year order.
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        entityListGrouped.get("Other").get(j)
                                                .getDynamicValues().get(sort));
                            }
                        }
                        entity.setStack("1");
                        // Localized Other name.
                        entity.setName(bundle.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Month-order loop for remaining ranges.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (!(Objects.equals(entityListGrouped.get(entityListGrouped.keySet()
                            .toArray()[i]).get(0).getType(), "Other"))) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet()
                                    .toArray()[i]).get(j).getDynamicValues() != null) {

                                // Month order is the index; raw dynamic value.
                                data.set(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i]).get(j).getMonthOrder(),
                                        entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i]).get(j).getDynamicValues().get(sort));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // Other series for month order.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getDynamicValues() != null) {
                            // Other rows by month order.
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    entityListGrouped.get("Other").get(j).getDynamicValues().get(sort));
                        }
                    }
                    entity.setStack("1");
                    // Localized Other name.
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        // Finds where the sort key sits among the filter's aliases; a key not in the aliases gives
        // -1, which is not a valid position for the names lookup.
        int idx = request.getBillItemTypeFilter().getAliases().indexOf(sort);
        // The name at the alias's position becomes both titles, so aliases and names must line up
        // one to one.
        String name = request.getBillItemTypeFilter().getNames().get(idx);
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(name)
                .yAxisTitle(name)
                .series(series)
                .build();
    }

    /**
     * Takes the three collaborators and stores them; they are assigned only here, so every chart
     * method relies on them being set before use.
     */
    public BillPersonDetailBreakdownBarReportService(final BarChartUtility barChartUtility,
            final DateTimeUtility dateTimeUtility,
            final BillPersonDetailBreakdownBarReportRepository billPersonDetailBreakdownBarReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.billPersonDetailBreakdownBarReportRepository = billPersonDetailBreakdownBarReportRepository;
    }

}
