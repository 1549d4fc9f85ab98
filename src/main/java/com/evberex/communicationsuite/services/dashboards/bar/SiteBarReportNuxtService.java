/*
 * Turns per-site rows from the site bar repository into stacked bar-chart responses, with one
 * public method per measure and the same path through each. A method asks the repository for rows
 * by passing a key string, groups them by site id, and asks BarChartUtility for the column labels.
 * It then picks one bucketing field (hour order, hour, day of week, day, month, order days, month
 * order or year order) from the request's date type and the span derived through DateTimeUtility.
 * For every group it fills a zero-initialised list as long as the labels: rows of site id -1 are
 * summed into a series under the localised "Other" name, while each row of a named site overwrites
 * its slot. The labels must exist before the series, because their count fixes every list's length
 * and the range of valid slot indexes; the only shared state is the three collaborators set by the
 * constructor.
 */
package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ISiteBarReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportNuxtService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import java.util.Objects;
import com.evberex.communicationsuite.utilities.Formatter;

/**
 * Builds bar-chart reports per site. The call count report groups the entities by site
 * and places each count into the slot that matches the requested date granularity.
 */
@Service
public class SiteBarReportNuxtService implements ISiteBarReportNuxtService {
    /**
     * Supplies the two list builders every method relies on: prepareLabelList for the column
     * labels, and fillWithZeros for each series' data list, whose length is taken from those
     * labels.
     */
    private BarChartUtility barChartUtility;
    /**
     * Used only through minDfiff on the request's start and end values; each method adds one to
     * that result before comparing it with the span bounds that choose the bucketing field.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Single source of rows for every report here; each method passes its own key string to
     * getSiteCosts and then reads only the getter that matches its measure, plus the site and
     * bucketing getters.
     */
    private ISiteBarReportNuxtRepository siteBarReportRepository;

    /**
     * Leg-count report built from rows fetched with the key "COUNT", storing getCount per slot.
     * With no rows the grouping is empty, no loop runs and the response carries only the labels. A
     * date type that is neither relative nor one of 1 to 8, 10 or 11 matches no branch and also
     * leaves the series list empty.
     */
    @Override
    public BarReportResponse getSiteCountData(CallListReportNuxtRequest request, User user) {
        // Each call loads the "messages" bundle for the user's locale string; later getString
        // calls for "Other" and the titles throw MissingResourceException if that key is absent
        // from the bundle chain.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // True only for date types listed in RELATIVE_DATE_TYPES; every span-based branch below
        // requires it, while fixed date types 1 to 8, 10 and 11 are routed by their number alone.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The added one is why the bounds below end in 1: 1441, 44641 and 527041 are 24*60+1,
        // 31*24*60+1 and 366*24*60+1, the expressions the fault-count method writes out.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        //Get entity list from repo
        List<BarChartReportEntity> entities = siteBarReportRepository.getSiteCosts(request, "COUNT");

        //Empty series list
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        //Group the entities by site id
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                .stream()
                .collect(Collectors.groupingBy(w -> w.getSiteId()));

        //Creating label list
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Checked first, so a relative request with a short span is bucketed by hour order
        // whatever its date type number is. Example: minDfiff returning 1440 gives minDiff 1441
        // and selects this branch; 1441 gives 1442 and moves on to the date-type checks.
        if(isRelativeDate && minDiff <= 1441L){
            //Creating the series data for hour order
            for (int i = 0; i < entityListGrouped.keySet().size(); i ++){
                // One series per site-id group. Series order follows the key iteration order of
                // the map from groupingBy, which that collector does not promise to be sorted, so
                // the chart's series order is not tied to site id.
                BarChartSeriesEntity barChartSeriesEntity =
                        new BarChartSeriesEntity();
                // Every series in every method of this class gets this same stack value, so all
                // sites of a response share one stack.
                barChartSeriesEntity.setStack("1");
                // The list length equals the label count, so every slot index written below must
                // lie between 0 and size-1; otherwise ArrayList.set throws
                // IndexOutOfBoundsException.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Rows in one group share a site id, so the first row stands for the whole group.
                // At most one group can carry -1, and only that group adds its rows together
                // instead of overwriting.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1){
                    // The -1 group is shown under the localised "Other" label instead of a site
                    // name.
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j ++){
                        // The slot's current value is turned to text, parsed with Long.parseLong
                        // and increased by the row's count. Example: two rows at hour order 3 with
                        // counts 4 and 2 leave slot 3 holding Long 6. A null count throws
                        // NullPointerException at intValue. The key array is rebuilt on every
                        // access, and index i stays valid because the map is not changed inside
                        // the loop.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    // The series takes the site name of the group's first row; names on later rows
                    // are never read.
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j ++){
                        // Each row replaces its slot, so two rows of one named site at the same
                        // hour order would leave only the later count; the count is stored as
                        // returned, a null included.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                // Slots that no row touched keep the zero written by fillWithZeros, so a site with
                // no activity in a column still contributes a zero bar there.
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (request.getDateType() == 1
                || request.getDateType() == 2) {
            //Creating the series data for hours
            for (int i = 0; i < entityListGrouped.keySet().size(); i ++){
                // Reached for date types 1 and 2 when the request is not relative or its span
                // exceeds 1441; slots here follow the hour of day.
                BarChartSeriesEntity barChartSeriesEntity =
                        new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j ++){
                        // Hour of day is used as the slot with no shift, so hour 0 fills slot 0
                        // and hour 23 fills slot 23. The read-back uses Integer.parseInt, so
                        // "Other" slots here hold Integer values, and slot text outside int range
                        // would throw NumberFormatException.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j ++){
                        // Named sites keep one count per hour of day; a later row for the same
                        // hour replaces the earlier one.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (request.getDateType() == 3
                || request.getDateType() == 4) {
            //Creating the series data for days of week
            for (int i = 0; i < entityListGrouped.keySet().size(); i ++){
                // Date types 3 and 4 bucket by day of week; the label list needs at least as many
                // entries as the largest day of week returned.
                BarChartSeriesEntity barChartSeriesEntity =
                        new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j ++){
                        // Day of week is shifted down by one: a row with day of week 1 goes to
                        // slot 0 and one with 7 to slot 6. A value of 0 would give index -1 and
                        // throw IndexOutOfBoundsException.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j ++){
                        // The same one-step shift applies to named sites, so both cases line up
                        // with the same weekday labels.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (request.getDateType() == 5
                || request.getDateType() == 6){
            //Creating the series data for days of month
            for (int i = 0; i < entityListGrouped.keySet().size(); i ++){
                // Date types 5 and 6 bucket by day of month.
                BarChartSeriesEntity barChartSeriesEntity =
                        new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j ++){
                        // Day 1 lands in slot 0 and day 31 in slot 30; if the label list is
                        // shorter than the largest day returned, the set throws
                        // IndexOutOfBoundsException.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j ++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (request.getDateType() == 7){
            //Creating the series data for months
            for (int i = 0; i < entityListGrouped.keySet().size(); i ++){
                // Date type 7 buckets by calendar month.
                BarChartSeriesEntity barChartSeriesEntity =
                        new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j ++){
                        // Month 1 goes to slot 0 and month 12 to slot 11, so a December row needs
                        // twelve labels to be present.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j ++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (isRelativeDate && minDiff <= 44641L
                || request.getDateType() == 10
                || request.getDateType() == 11){
            //Creating the series data by chronological order of days
            for (int i = 0; i < entityListGrouped.keySet().size(); i ++){
                // Taken by date types 10 and 11, or by a relative request whose span is above 1441
                // and at most 44641 and whose type did not already match 1 to 7; slots follow
                // getOrderDays.
                BarChartSeriesEntity barChartSeriesEntity =
                        new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j ++){
                        // getOrderDays is used as a zero-based index with no shift, unlike day and
                        // month; an order of 0 fills the first label.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j ++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if (isRelativeDate && minDiff <= 527041L){
            //Creating the series data by order of months
            for (int i = 0; i < entityListGrouped.keySet().size(); i ++){
                // Only relative requests reach this branch, with spans from 44642 through 527041;
                // slots follow getMonthOrder from zero.
                BarChartSeriesEntity barChartSeriesEntity =
                        new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j ++){
                        // Uses Long.parseLong like the hour-order branch, so summed "Other" slots
                        // here hold Long values, while the day-based branches store Integer.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j ++){
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        } else if(request.getDateType() == 8
                || (isRelativeDate && minDiff >= 527040L)){
            //Creating the series data by order of years
            for (int i = 0; i < entityListGrouped.keySet().size(); i ++){
                // Reached by date type 8, or by a relative span that passed every earlier bound.
                // Because the month-order branch already took spans up to 527041, the minDiff >=
                // 527040 test only ever sees 527042 and above.
                BarChartSeriesEntity barChartSeriesEntity =
                        new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j ++){
                        // Year order indexes from zero with no shift, summed for the "Other"
                        // group.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                }else{
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j ++){
                        // A named site's yearly count replaces its slot; an order at or past the
                        // label count throws IndexOutOfBoundsException.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }

        // Title and y-axis both read the "Bar_call_legcount" key; the categories are the same
        // labels whose size fixed every data list.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_legcount"))
                .yAxisTitle(bundle.getString("Bar_call_legcount"))
                .series(series)
                .build();
    }

    /**
     * Call-count report: the same bucketing as the leg-count method, fed by rows fetched with the
     * key "callCount" and read through getCallCount. The date-type checks are nested inside one
     * else block, which routes requests exactly as a flat else-if chain would.
     */
    @Override
    public BarReportResponse getSiteCallCountData(CallListReportNuxtRequest request, User user) {

        // Loaded per call from the user's locale string, as in every method here; nothing is
        // cached between calls.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Example: minDfiff returning 1440 makes minDiff 1441, which still meets the first bound
        // below; 1441 would make 1442 and skip it.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd()) + 1L;

        // Only getCallCount, the bucketing getters, the site id and the site name are read from
        // these rows.
        List<BarChartReportEntity> entities = siteBarReportRepository.getSiteCosts(request,"callCount");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();

        // groupingBy rejects a null key, so a row with a null site id makes this collect throw
        // NullPointerException before any series is built.
        Map<Object, List<BarChartReportEntity>> entityListGrouped =
                entities.stream().collect(Collectors.groupingBy(w -> w.getSiteId()));
        // Built before the series because its size becomes the length of every data list and
        // bounds every slot index.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request,bundle,entityListGrouped);

        if (isRelativeDate && minDiff <= 1441)  // minutes
        {
            for (int i = 0; i < entityListGrouped.keySet().size(); ++i)
            {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // The boxed site id is unboxed for the numeric comparison with -1; the leg-count
                // method calls intValue for the same test.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1)
                {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                    {
                        // Example: an "Other" slot at hour order 0 holding 2 and a row with call
                        // count 5 give Long 7; a null call count throws NullPointerException at
                        // intValue.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }
                else
                {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                    {
                        // Named rows store getCallCount as returned and replace whatever the slot
                        // held.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }

                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else
        {
            // Only reached when the first condition failed, meaning the request is not relative or
            // its span is above 1441.
            if (request.getDateType() == 1 || request.getDateType() == 2 )
            {
                for (int i = 0; i < entityListGrouped.keySet().size(); ++i) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1)
                    {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            // Integer.parseInt reads the slot back, so the summed value becomes an
                            // Integer; hour of day is used as the slot with no shift.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                        }

                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (request.getDateType() == 3 || request.getDateType() == 4)
            {
                // Day-of-week bucketing for types 3 and 4.
                for (int i = 0; i < entityListGrouped.keySet().size(); ++i)
                {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1)
                    {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            // Subtracting one maps day of week 1 to 7 onto slots 0 to 6, in both
                            // the read and the write.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                        }
                    }
                    else
                    {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (request.getDateType() == 5 || request.getDateType() == 6)
            {
                // Day-of-month bucketing for types 5 and 6.
                for (int i = 0; i < entityListGrouped.keySet().size(); ++i)
                {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1)
                    {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            // Day minus one picks the slot: day 15, for example, fills slot 14.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                        }
                    }
                    else
                    {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                        }

                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (request.getDateType() == 7 ) //12 months
            {
                // Month 1 to 12 maps onto slots 0 to 11 in both cases below.
                for (int i = 0; i < entityListGrouped.keySet().size(); ++i)
                {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1)
                    {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            // Example: two "Other" rows for month 3 with call counts 1 and 4 leave
                            // 5 in slot 2.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                        }

                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11 ) // Given Days
            {
                // Reached by types 10 and 11, or by relative spans from 1442 to 44641 whose type
                // did not match 1 to 7.
                for (int i = 0; i < entityListGrouped.keySet().size(); ++i)
                {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1)
                    {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            // getOrderDays is a zero-based slot; repeated orders within the
                            // "Other" group are summed here.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                        }
                    }
                    else
                    {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (isRelativeDate && minDiff <= 527041) // Between Months
            {
                // Relative spans from 44642 to 527041 bucket by month order.
                for (int i = 0; i < entityListGrouped.keySet().size(); ++i)
                {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1)
                    {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            // Long.parseLong keeps these sums as Long, matching the hour-order
                            // branch of this method.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                        }
                    }
                    else
                    {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 527040)) // Between Years
            {
                // Type 8, or a relative span larger than 527041: the >= 527040 test sees only
                // spans that the previous branch did not take.
                for (int i = 0; i < entityListGrouped.keySet().size(); ++i)
                {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1)
                    {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j)
                        {
                            // Year order is a zero-based slot, summed for the "Other" group.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                            + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }
        // Title and axis both read the "Bar_call_count" key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_count"))
                .yAxisTitle(bundle.getString("Bar_call_count"))
                .series(series).build() ;
    }

    /**
     * Duration report for rows fetched with the key "duration". Slots hold values returned by
     * DateTimeUtility.setDurationOfReports rather than raw numbers, so the -1 group cannot read
     * its slot back to add to it; it keeps running raw totals in rawDurations and converts each
     * new total.
     */
    @Override
    public BarReportResponse getSiteDurationData(CallListReportNuxtRequest callListReportRequest, User user) {
        ResourceBundle messages;
        // Same per-call bundle lookup; a locale string with no matching file falls back through
        // ResourceBundle's normal candidate search.
        messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        // Same span bounds as the other methods follow: 1441, 44641, 527041 and 527040.
        Long minDiff = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(), callListReportRequest.getDateEnd()) + 1;
        // Rows from the "duration" key; only getDuration, the site fields and the bucketing
        // getters are read.
        List<BarChartReportEntity> entities = siteBarReportRepository.getSiteCosts(callListReportRequest, "duration");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Group by site ID
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getSiteId()));
        // Create label array
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportRequest, messages, entityListGrouped);
        // One raw total per label, all starting at zero and allocated once per call. Only the -1
        // group writes here, and since at most one group has that id, its totals never mix with
        // another series.
        long[] rawDurations = new long[columnLabelArray.size()];

        // Same short-span hour-order branch as the other methods, taken before any date-type test.
        if (isRelativeDate && minDiff <= 1441) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    // Example: rows with durations 60 and 30 at hour order 5 raise rawDurations[5]
                    // to 60 and then 90, and slot 5 ends with the converted 90. A null duration
                    // throws NullPointerException when unboxed for the addition.
                    entity.setName(messages.getString("Other"));
                    // Rows of the "Other" group are summed per bucket. The raw durations are
                    // added up in rawDurations, and each new total is formatted again and stored
                    // in its bucket.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                DateTimeUtility.setDurationOfReports
                                        (Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()]
                                                        += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                        .getDuration()),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                } else {
                    // The unit argument maps a null duration type to 1 and type 3 to 2, passing
                    // every other type through: null gives 1, 1 gives 1, 2 gives 2, 3 gives 2. The
                    // digit count from the request is passed on unchanged.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named site's slot gets the converted duration of its last row for that
                        // hour order; nothing is added up.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                DateTimeUtility.setDurationOfReports
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 1 || callListReportRequest.getDateType() == 2) {
            // Hour-of-day buckets; rawDurations is indexed by the same hour as the data list, so
            // the hour must stay below the label count for both.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The group's first row decides between the summing -1 path and the overwriting
                // named path.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(messages.getString("Other"));
                    // Same accumulate-then-convert pattern as the hour-order branch, keyed by hour
                    // of day with no shift.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                DateTimeUtility.setDurationOfReports
                                        (Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()]
                                                        += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                        .getDuration()),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows are converted one by one with the mapped duration type and
                        // replace their slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                DateTimeUtility.setDurationOfReports
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 3 || callListReportRequest.getDateType() == 4) {
            // Day-of-week buckets for types 3 and 4.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(messages.getString("Other"));
                    // Both rawDurations and data use day of week minus one, so day 1 updates index
                    // 0 of each.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                DateTimeUtility.setDurationOfReports
                                        (Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1]
                                                        += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                        .getDuration()),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The same one-step shift for named sites keeps them aligned with the
                        // weekday labels.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                DateTimeUtility.setDurationOfReports
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 5 || callListReportRequest.getDateType() == 6) {
            // Day-of-month buckets for types 5 and 6.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(messages.getString("Other"));
                    // Day 1 to 31 maps to index 0 to 30 in both rawDurations and data.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                DateTimeUtility.setDurationOfReports
                                        (Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1]
                                                        += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                        .getDuration()),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The converted value replaces the slot for day minus one; a day of 0
                        // would throw.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                DateTimeUtility.setDurationOfReports
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 7) {
            // Month buckets for type 7.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(messages.getString("Other"));
                    // Month 1 to 12 maps to index 0 to 11 in both arrays; a December row, for
                    // example, accumulates in rawDurations[11].
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                DateTimeUtility.setDurationOfReports
                                        (Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1]
                                                        += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                        .getDuration()),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                DateTimeUtility.setDurationOfReports
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || callListReportRequest.getDateType() == 10 || callListReportRequest.getDateType() == 11) {
            // Order-day buckets for types 10 and 11, or for relative spans from 1442 to 44641.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(messages.getString("Other"));
                    // Totals are accumulated by order day with no shift; order 0 is the first
                    // label.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                DateTimeUtility.setDurationOfReports
                                        (Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()]
                                                        += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                        .getDuration()),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // In this branch only, a named site's row with a null duration is skipped,
                        // so its bucket stays at zero. The "Other" group above has no such check.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    DateTimeUtility.setDurationOfReports
                                            (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                    Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                            : callListReportRequest.getDurationType() == 3 ? 2
                                                            : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            // Month-order buckets for relative spans from 44642 to 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(messages.getString("Other"));
                    // Totals are kept per month order in rawDurations and converted again after
                    // every row.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                DateTimeUtility.setDurationOfReports
                                        (Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()]
                                                        += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                        .getDuration()),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows are converted directly and replace their month-order slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                DateTimeUtility.setDurationOfReports
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 527040)) {
            // Type 8, or a relative span above 527041.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(messages.getString("Other"));
                    // Year order indexes rawDurations and data alike, starting from zero.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                DateTimeUtility.setDurationOfReports
                                        (Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()]
                                                        += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                        .getDuration()),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named site's converted yearly duration replaces its slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                DateTimeUtility.setDurationOfReports
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                Objects.isNull(callListReportRequest.getDurationType()) ? 1
                                                        : callListReportRequest.getDurationType() == 3 ? 2
                                                        : callListReportRequest.getDurationType(), callListReportRequest.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // Title and axis both read the "Bar_call_duration" key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("Bar_call_duration"))
                .yAxisTitle(messages.getString("Bar_call_duration"))
                .series(series)
                .build();
    }

    /**
     * Cost report for rows fetched with the key "cost". Values pass through
     * Formatter.formatFloatingPoint with the request's digit count and are stored as Double; where
     * a loop checks getCost for null, that row is skipped and its slot keeps the zero from
     * fillWithZeros.
     */
    @Override
    public BarReportResponse getSiteCostData(CallListReportNuxtRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // Same span computation as the other methods; the bounds 1441, 44641 and 527041 follow.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Rows carry cost values read through getCost, alongside the site fields and bucketing
        // getters.
        List<BarChartReportEntity> entities = siteBarReportRepository.getSiteCosts(request, "cost");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Grouping by site id puts all of one site's rows, and all "Other" rows, into one list
        // each.
        Map<Object, List<BarChartReportEntity>> entityListGrouped =
                entities.stream().collect(Collectors.groupingBy(w -> w.getSiteId()));

        // Labels come first; their count sizes each data list and bounds the slot indexes below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Hour-order branch for relative spans up to 1441.
        if (isRelativeDate && minDiff <= 1441) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // The first row of a group decides whether its rows are summed or written one at a
                // time.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    // the "Other" group may hold several rows for one slot, so their costs are summed
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A row with a null cost is skipped; the slot keeps its running sum, or
                        // zero if nothing was added yet.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The slot text and the cost are each parsed with Double.valueOf and
                            // added; the sum goes through String.valueOf, then
                            // Formatter.formatFloatingPoint with the request's digit count, then
                            // back through Double.valueOf. Example: slot 1.5 plus cost 2.25 passes
                            // "3.75" to the formatter.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped
                                            .keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                            + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                // A named site takes the site name of its group's first row.
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Each named row's cost is formatted with the request's digit count,
                        // parsed to a Double and written over the slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);

                series.add(entity);
            }
        }
        else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Types 1 and 2: costs by hour of day.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Null costs are left out of the "Other" sum.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Formatting after each addition means the formatter runs on every
                            // partial sum, not once on the final total.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped
                                            .keySet().toArray()[i]).get(j).getHour()).toString())
                                            + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows with a null cost are skipped, leaving that slot's zero.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                        {
                            // Hour of day is the slot with no shift.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                entity.setData(data);

                series.add(entity);
            }
        }
        else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Types 3 and 4: costs by day of week.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Day of week minus one picks the slot for both the read and the
                            // write; day 7 gives slot 6.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped
                                            .keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                            + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Named costs overwrite their day-of-week slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                entity.setData(data);

                series.add(entity);
            }
        }
        else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Types 5 and 6: costs by day of month.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Day 31 fills slot 30; the read and the write use the same index.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped
                                            .keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                            + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // A named site's formatted cost replaces the slot for its day.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                entity.setData(data);

                series.add(entity);
            }
        }
        else if (request.getDateType() == 7) {
            // Type 7: costs by calendar month.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Month minus one picks the slot, so month 1 is slot 0 and month 12 is
                            // slot 11.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped
                                            .keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                            + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // A named site's formatted cost replaces the slot for its month.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                entity.setData(data);

                series.add(entity);
            }
        }
        else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {
            // Types 10 and 11, or relative spans from 1442 to 44641: costs by order day.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Order day indexes from zero with no shift.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped
                                            .keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                            + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // A named site's formatted cost replaces the slot for its order day.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                entity.setData(data);

                series.add(entity);
            }
        }
        else if (isRelativeDate && minDiff <= 527041) {
            // Relative spans from 44642 to 527041: costs by month order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Month order indexes from zero; the sum is formatted after each row,
                            // as in the other branches.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped
                                            .keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                            + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows are formatted and written over their month-order slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);

                series.add(entity);
            }
        }
        else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 527040)) {
            // Type 8, or relative spans above 527041: costs by year order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Year order indexes from zero, summed for the "Other" group.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped
                                            .keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                            + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // A named site's formatted cost replaces its year-order slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                }
                entity.setData(data);

                series.add(entity);
            }
        }
        // Title and axis both read the "Bar_call_cost" key.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Bar_call_cost")).yAxisTitle(bundle.getString("Bar_call_cost")).series(series).build();
    }

	/**
	 * Answered-count report from rows fetched with the key "answeredcount". The "Other" sums add
	 * getAnsweredCount as returned, with no intValue call, so the numeric type of each sum follows
	 * that getter together with the parse method of the branch.
	 */
	@Override
	public BarReportResponse getSiteAnsweredCountData(CallListReportNuxtRequest request,User user )  {
		ResourceBundle props = ResourceBundle.getBundle("messages",new Locale(user.getLocale()));
		boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		Long minDiff=dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
		// The rows are read through getAnsweredCount plus the site and bucketing getters.
		List<BarChartReportEntity> entities= siteBarReportRepository.getSiteCosts(request,"answeredcount");	
		ArrayList<BarChartSeriesEntity> series= new ArrayList<>();
		// A group exists only for site ids present in the rows; a site with no rows gets no series
		// at all.
		Map<Object, List<BarChartReportEntity>> entityListGrouped= entities.stream().collect(Collectors.groupingBy(w -> w.getSiteId()));
		ArrayList<String> columnLabelArray= barChartUtility.prepareLabelList(request, props, entityListGrouped);
		// Relative spans up to 1441 bucket by hour order.
		if(isRelativeDate && minDiff<=1441) {
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				// The -1 test on the first row selects the summing path for the "Other" group.
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					entity.setName(props.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Long.parseLong reads the slot back; two "Other" rows at hour order 1
						// with 3 and 4 answered calls leave 7 there.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
								Long.parseLong(data.get(
										entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder())
										.toString()) + entityListGrouped
												.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

					}

				} else {
					entity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Named sites write their answered count directly, replacing the slot.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
									entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

					}
				}
				entity.setData(data);
				series.add(entity);

			}
		}else if(request.getDateType()==1 || request.getDateType()==2) {
			// Types 1 and 2 bucket by hour of day.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					entity.setName(props.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Integer.parseInt reads the slot back before the answered count is added;
						// hour is the slot with no shift.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
								Integer.parseInt(data.get(
										entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour())
										.toString()) + entityListGrouped
												.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

					}

				} else {
					entity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// A later named row for the same hour replaces the earlier one.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
									entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

					}
				}
				entity.setData(data);
				series.add(entity);

			
			}
		}else if(request.getDateType()==3 || request.getDateType()==4) {	
			// Types 3 and 4 bucket by day of week.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					entity.setName(props.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Day of week 1 to 7 maps to slots 0 to 6.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,
								Integer.parseInt(data.get(
										entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1)
										.toString()) + entityListGrouped
												.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

					}

				} else {
					entity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					}
				}
				entity.setData(data);
				series.add(entity);

			
			}		
		}else if(request.getDateType()==5 || request.getDateType()==6) {
			// Types 5 and 6 bucket by day of month.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
			BarChartSeriesEntity entity = new BarChartSeriesEntity();
			entity.setStack("1");
			ArrayList<Object> data= barChartUtility.fillWithZeros(columnLabelArray.size());
			if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()==-1) {
			    entity.setName(props.getString("Other"));	
			    for(int j=0;j <entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)	{	  
			    	// Day minus one gives the slot, so day 10 fills slot 9.
			    	data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1, 
			    			Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1).toString())+
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
							
			    }
			  
			}else {
			    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());	
			    for(int j=0;j <entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++)	{	  
			    	data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1, 
			    			entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
							
			    }
			}
			entity.setData(data);
			series.add(entity);
			
			}
		}else if(request.getDateType()==7) {	
			// Type 7 buckets by month.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					entity.setName(props.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Month minus one gives the slot.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
								Integer.parseInt(data.get(
										entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1)
										.toString()) + entityListGrouped
												.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

					}

				} else {
					entity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					}
				}
				entity.setData(data);
				series.add(entity);

			
			}		
		}else if((isRelativeDate && minDiff<=44641) || request.getDateType()==10 || request.getDateType()==11) {		
			// Types 10 and 11, or relative spans from 1442 to 44641, bucket by order day.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					entity.setName(props.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Order day is used unshifted as the slot.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
								Integer.parseInt(data.get(
										entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays())
										.toString()) + entityListGrouped
												.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

					}

				} else {
					entity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					}
				}
				entity.setData(data);
				series.add(entity);

			
			}	
		}else if(isRelativeDate && minDiff<=527041) {
			// Relative spans from 44642 to 527041 bucket by month order.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					entity.setName(props.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Long.parseLong here, like the hour-order branch.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
								Long.parseLong(data.get(
										entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder())
										.toString()) + entityListGrouped
												.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

					}

				} else {
					entity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					}
				}
				entity.setData(data);
				series.add(entity);

			
			}		
		}
		else if(request.getDateType()==8 || (isRelativeDate && minDiff>=525600)) {		
			// The year branch tests minDiff >= 525600, which is 365*24*60, but relative spans up
			// to 527041 were taken above, so by that test only spans of 527042 and more arrive
			// here; type 8 arrives by number.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
				BarChartSeriesEntity entity = new BarChartSeriesEntity();
				entity.setStack("1");
				ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					entity.setName(props.getString("Other"));
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Year order is used unshifted as the slot.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
								Integer.parseInt(data.get(
										entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder())
										.toString()) + entityListGrouped
												.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

					}

				} else {
					entity.setName(
							entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
					}
				}
				entity.setData(data);
				series.add(entity);

			
			}		
		}
		// Title and axis read "Answered_call_count"; the response is built into a local and
		// returned as is.
		BarReportResponse result= BarReportResponse.builder()
		.categories(columnLabelArray)
		.reportTitle(props.getString("Answered_call_count"))
		.yAxisTitle(props.getString("Answered_call_count"))
		.series(series)
		.build();	
					
		return result;
	}

    /**
     * For each site gets unanswered call count and creates series object according to given date type
     */
    @Override
    public BarReportResponse getSiteUnansweredCountData(CallListReportNuxtRequest request, User user) {
        // Bundle for the user's locale, used for "Other" and the titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Rows from the "unansweredcount" key, read through getUnansweredCount.
        List<BarChartReportEntity> entities = siteBarReportRepository.getSiteCosts(request, "unansweredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped =
                entities.stream().collect(Collectors.groupingBy((w) -> w.getSiteId()));
        // Labels come before the series so that each data list can be sized from them.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        if (isRelativeDate && minDiff <= 1441) {// 24 hour +1, categories 0-23, This is the real hourly call panelResponse
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data;
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // intValue on the site id before comparing it with -1.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()
                    [i]).size(); j++) { // site id -1 groups several sites, so the counts are summed
                        // The slot is read with getHourOrder().intValue() and written with
                        // getHourOrder() unboxed; both give the same int index. Example: slot 2
                        // holding 1 plus an unanswered count of 3 becomes Long 4.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()
                                        [i]).get(j).getHourOrder().intValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()
                    [i]).size(); j++) {
                        // Named rows store getUnansweredCount as returned, replacing the slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 1 || request.getDateType() == 2) {// per hour of day
            // Types 1 and 2 bucket per hour of day.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data;
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // shortValue narrows the hour to a short before it widens back to an int
                        // index; hours 0 to 23 pass unchanged.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().
                                        toArray()[i]).get(j).getHour().shortValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {// days of the week
            // Collect unanswered counts per day of week of chosen period
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Types 3 and 4 bucket per weekday.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data;
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Narrowed, then shifted down by one: weekday 1 goes to slot 0, weekday 7
                        // to slot 6.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().
                                        toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) { // days of the month
            // gets days and corresponding unanswered counts and initializes series entity
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Types 5 and 6 bucket per day of month.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data;
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).size(); j++) {
                        // After narrowing, day 1 to 31 maps to slot 0 to 30.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().
                                        toArray()[i]).get(j).getDay().shortValue() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            // months of the year
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Type 7 buckets per calendar month.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data;
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).size(); j++) {
                        // After narrowing, month 1 to 12 maps to slot 0 to 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().
                                        toArray()[i]).get(j).getMonth().shortValue() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || (request.getDateType() == 10 || request.getDateType() == 11)) {
            // Types 10 and 11, or relative spans from 1442 to 44641, bucket by order day.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data;
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).size(); j++) {
                        // Written with getOrderDays unboxed and read with intValue; both select
                        // the same unshifted slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().
                                        toArray()[i]).get(j).getOrderDays().intValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            // Relative spans from 44642 to 527041 bucket by month order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data;
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).size(); j++) {
                        // Long.parseLong keeps these sums as Long.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().
                                        toArray()[i]).get(j).getMonthOrder().intValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {// per year
            // Only relative spans above 527041 reach the 525600 test, since smaller ones were
            // taken by the branches above.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data;
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().
                            toArray()[i]).size(); j++) {
                        // Year order is an unshifted slot, read back with Integer.parseInt before
                        // the count is added.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().
                                        toArray()[i]).get(j).getYearOrder().intValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // prepare final panelResponse
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Missed_call_count"))
                .yAxisTitle(bundle.getString("Missed_call_count"))
                .series(series)
                .build();
    }

    /**
     * Missed-count report for the key "missedcount"; its title and axis read the
     * "User_unanswered_call_count" key.
     */
    @Override
    public BarReportResponse getSiteMissedCountData(CallListReportNuxtRequest request, User user) {
        // final only stops reassignment of the local; the bundle itself is loaded per call.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Rows are read through getMissedCount plus the site and bucketing getters.
        List<BarChartReportEntity> entities = siteBarReportRepository.getSiteCosts(request, "missedcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getSiteId()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Relative spans up to 1441 bucket by hour order.
        if (isRelativeDate && minDiff <= 1441) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // The group's first row decides between summing and overwriting.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong of the slot plus getMissedCount as returned; two rows at
                        // one hour order with 2 and 5 missed calls leave 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows replace their hour-order slot with the missed count.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Types 1 and 2 bucket by hour of day.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer.parseInt reads the slot back; hour is used with no shift.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Types 3 and 4 bucket by day of week.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of week minus one is the slot for both the read and the write.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The extra parentheses only group the shifted index.
                        data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Types 5 and 6 bucket by day of month.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day minus one is the slot; day 1 lands in slot 0.
                        data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            // Type 7 buckets by month.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month minus one is the slot; month 12 lands in slot 11.
                        data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {
            // Types 10 and 11, or relative spans from 1442 to 44641, bucket by order day.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Order day is the slot with no shift.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            // Relative spans from 44642 to 527041 bucket by month order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong reads back the month-order slot before adding.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            // Type 8, or relative spans above 527041, bucket by year order; the 525600 test only
            // sees spans the previous branch left.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Year order is the slot with no shift.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // Both axis and title read "User_unanswered_call_count".
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .yAxisTitle(bundle.getString("User_unanswered_call_count"))
                .reportTitle(bundle.getString("User_unanswered_call_count"))
                .series(series)
                .build();

    }

    /**
     * Gets the data for the site short answered count.
     *
     * @param request the request
     * @param user    the user
     * @return the site short answered count data
     */
    @Override
    public BarReportResponse getSiteShortAnsweredCountData(CallListReportNuxtRequest request, User user) {
        // Bundle for the user's locale, used for "Other" and the titles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // check whether date type is relative or not
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // getting min different based on dateStart and dateEnd
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // getting site cost data from repo
        List<BarChartReportEntity> entities = this.siteBarReportRepository.getSiteCosts(request, "shortansweredcount");
        // Filled by whichever branch matches; stays empty when none does or when there are no
        // rows.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Rows are grouped by site id; a null site id makes groupingBy throw NullPointerException.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy
                (w -> w.getSiteId()));
        // Labels size every data list below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Relative spans up to 1441 bucket by hour order.
        if (isRelativeDate && minDiff <= 1441) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // var infers BarChartSeriesEntity here, and on the next line the ArrayList<Object>
                // that fillWithZeros returns.
                var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // intValue on the site id before the -1 comparison.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The slot is read with intValue of the hour order and written with the
                        // unboxed hour order, the same index; Long.parseLong plus the
                        // short-answered count gives the new sum, e.g. 1 plus 2 gives 3.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows store getShortAnsweredCount as returned, replacing the slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Types 1 and 2 bucket by hour of day.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // shortValue narrows the hour before it is used as an int index; hours 0
                        // to 23 are unchanged.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Types 3 and 4 bucket by day of week.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Narrowed weekday minus one is the slot: weekday 1 gives slot 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Types 5 and 6 bucket by day of month.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Narrowed day minus one is the slot: day 31 gives slot 30.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            // Type 7 buckets by month.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Narrowed month minus one is the slot: month 1 gives slot 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {
            // Types 10 and 11, or relative spans from 1442 to 44641, bucket by order day.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Order day is the slot with no shift; Integer.parseInt reads it back.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // Named rows replace their order-day slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            // Relative spans from 44642 to 527041 bucket by month order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong reads back the month-order slot, keeping the sum as Long.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            // Type 8, or relative spans above 527041, bucket by year order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Year order is the slot with no shift.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // Title and axis both read the "Short_duration_count" key.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Short_duration_count"))
                .yAxisTitle(bundle.getString("Short_duration_count"))
                .series(series)
                .build();
    }

	/**
	 * Busy-count report from rows fetched with the key "bcount", read through getBusyCount; the
	 * bucketing follows the same branch order as the other methods.
	 */
	@Override
	public BarReportResponse getSiteBusyCountData(CallListReportNuxtRequest clrNuxtRequest,
			User user) {

		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(clrNuxtRequest.getDateType());
		Long minDiff = dateTimeUtility.minDfiff(clrNuxtRequest.getDateStart(), clrNuxtRequest.getDateEnd()) + 1;
		List<BarChartReportEntity> entities = siteBarReportRepository.getSiteCosts(clrNuxtRequest, "bcount");
		ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
		Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getSiteId()));
		ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(clrNuxtRequest, bundle, entityListGrouped);
		// Declared once and reassigned per group; each iteration still creates a new series, so no
		// two sites share an object.
		BarChartSeriesEntity entity;
		
		// Likewise reassigned per group with a fresh list from fillWithZeros, so series never
		// share a data list.
		ArrayList<Object> data;
		
		// 1441l is a long literal with a lower-case suffix, the same bound 1441 used elsewhere.
		if (isRelativeDate && (minDiff <= 1441l)) {

			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

				entity = new BarChartSeriesEntity();
				entity.setStack("1");

				data = barChartUtility.fillWithZeros(columnLabelArray.size());
				// site id -1 collects the remaining sites, their counts are added up
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {

					// The "Other" label replaces a site name for the -1 group.
					entity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Long.parseLong of the slot plus the busy count's intValue; a null busy
						// count throws NullPointerException there.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
					}
				} else {

					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Named rows store getBusyCount as returned, replacing the slot.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
		} else if (clrNuxtRequest.getDateType() == 1 || clrNuxtRequest.getDateType() == 2) {

			// Types 1 and 2 bucket by hour of day.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

				entity = new BarChartSeriesEntity();
				entity.setStack("1");

				data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {

					entity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Integer.parseInt reads the slot back; hour is the unshifted slot.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
					}
				} else {

					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
		} else if (clrNuxtRequest.getDateType() == 3 || clrNuxtRequest.getDateType() == 4) {

			// Types 3 and 4 bucket by day of week.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

				entity = new BarChartSeriesEntity();
				entity.setStack("1");

				data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {

					entity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Weekday minus one is the slot, so weekday 3 fills slot 2.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
					}
				} else {

					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
		} else if (clrNuxtRequest.getDateType() == 5 || clrNuxtRequest.getDateType() == 6) {

			// Types 5 and 6 bucket by day of month.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

				entity = new BarChartSeriesEntity();
				entity.setStack("1");

				data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {

					entity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Day minus one is the slot, so day 20 fills slot 19.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
					}
				} else {

					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
		} else if (clrNuxtRequest.getDateType() == 7) {

			// Type 7 buckets by month.
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

				entity = new BarChartSeriesEntity();
				entity.setStack("1");

				data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {

					entity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Month minus one is the slot, so month 6 fills slot 5.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
					}
				} else {

					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
		} else if ((isRelativeDate && minDiff <= 44641l) || clrNuxtRequest.getDateType() == 10 || clrNuxtRequest.getDateType() == 11) {

			// MONTH BY DAYS
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

				// Reached by types 10 and 11, or by relative spans from 1442 to 44641.
				entity = new BarChartSeriesEntity();
				entity.setStack("1");

				data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {

					entity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Order day is the unshifted slot for the "Other" sum.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
					}
				} else {

					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
		} else if (isRelativeDate && minDiff <= 527041l) {

			// YEAR BY MONTHS
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

				// Reached only by relative spans from 44642 to 527041.
				entity = new BarChartSeriesEntity();
				entity.setStack("1");

				data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {

					entity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						// Long.parseLong reads back the month-order slot.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
					}
				} else {

					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
		} else if (clrNuxtRequest.getDateType() == 8 || ((isRelativeDate && minDiff >= 525600l))) {

			// BY YEARS
			for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

				// Type 8, or relative spans above 527041; smaller relative spans never reach the
				// 525600 test.
				entity = new BarChartSeriesEntity();
				entity.setStack("1");

				data = barChartUtility.fillWithZeros(columnLabelArray.size());
				if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {

					entity.setName(bundle.getString("Other"));

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

						// Year order is the unshifted slot for the "Other" sum.
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
					}
				} else {

					entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());

					for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
						data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
								entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
					}
				}
				entity.setData(data);
				series.add(entity);
			}
		}
		// Title and axis both read the "Busy_count" key.
		return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Busy_count")).yAxisTitle(bundle.getString("Busy_count")).series(series).build();
	}

    /**
     * Builds the fault-count bar report: entities are grouped by site and each site's series is
     * filled into the buckets (hour, weekday, day, month, year) implied by the requested date type.
     * The site id -1 collects the remaining sites under "Other".
     */
    @Override
    public BarReportResponse getSiteFaultCountData(final CallListReportNuxtRequest callListReportNuxtRequest, final User user) {
        // Created before anything else and filled by the matching branch; it stays empty if no
        // branch matches.
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Bundle for the user's locale, used for "Other" and the "Fault_counts" titles.
        final ResourceBundle res = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Relative date types are the only ones routed by span below.
        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());

        // One is added to the minDfiff result, matching the +1 in the bounds written below.
        final Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1L;
        // Rows from the "isfault" key, read through getFaultCount.
        final List<BarChartReportEntity> entities = siteBarReportRepository.getSiteCosts(callListReportNuxtRequest, "isfault");

        // One list per site id; only the -1 list is summed.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getSiteId()));
        // Labels size every data list below.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportNuxtRequest, res, entityListGrouped);

        // 24 * 60 + 1 is int arithmetic evaluating to 1441, compared with the unboxed minDiff.
        if (isRelativeDate && minDiff <= 24 * 60 + 1) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The group's first row decides between the "Other" sum and the named overwrite.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(res.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong of the slot plus the fault count's intValue; rows with 1
                        // and 2 faults at one hour order leave 3.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) +
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows store getFaultCount as returned, replacing the slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        }else if (callListReportNuxtRequest.getDateType() == 1 || callListReportNuxtRequest.getDateType() == 2) {
            // Types 1 and 2 bucket by hour of day.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(res.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer.parseInt reads the slot back; hour is the unshifted slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) +
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (callListReportNuxtRequest.getDateType() == 3 || callListReportNuxtRequest.getDateType() == 4) {
            // Types 3 and 4 bucket by day of week.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(res.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Weekday minus one is the slot for both the read and the write.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) +
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportNuxtRequest.getDateType() == 5 || callListReportNuxtRequest.getDateType() == 6) {
            // Types 5 and 6 bucket by day of month.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(res.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day minus one is the slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) +
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (callListReportNuxtRequest.getDateType() == 7) {
            // Type 7 buckets by month.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(res.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month minus one is the slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) +
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if ((isRelativeDate && minDiff <= 31 * 24 * 60 + 1) || callListReportNuxtRequest.getDateType() == 10 || callListReportNuxtRequest.getDateType() == 11) {
            // 31 * 24 * 60 + 1 evaluates to 44641, the same order-day bound the other methods
            // write as a literal.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(res.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Order day is the unshifted slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) +
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (isRelativeDate && minDiff <= 366 * 24 * 60 + 1) {
            // 366 * 24 * 60 + 1 evaluates to 527041, the same month-order bound as elsewhere.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(res.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong reads back the month-order slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) +
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (callListReportNuxtRequest.getDateType() == 8 ||
                (isRelativeDate && minDiff >= 365 * 24 * 60)) {
            // 365 * 24 * 60 evaluates to 525600; relative spans up to 527041 were taken above, so
            // only larger ones meet it here.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final var entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(res.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Year order is the unshifted slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) +
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // Title and axis both read the "Fault_counts" key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(res.getString("Fault_counts"))
                .yAxisTitle(res.getString("Fault_counts"))
                .series(series)
                .build();
    }

    /**
     * Unique-personnel report from rows fetched with the key "UNIQUEPERSONCOUNTBYORGANIZATION",
     * read through getUniquePersonnalCount. The branches are written as nested negated tests, yet
     * they give the same routing as the other methods: hour order, hour for 1 and 2, weekday for 3
     * and 4, day for 5 and 6, month for 7, then order days, month order and year order.
     */
    @Override
    public BarReportResponse getSitePersonnalData(CallListReportNuxtRequest callListReportNuxtRequest, User currentUser) {
        // Bundle for the current user's locale.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());

        // Same span computation; the bounds below are 1441, 44641, 527041 and 525600.
        Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1L;
        // These rows feed getUniquePersonnalCount plus the site and bucketing getters.
        List<BarChartReportEntity> siteEntitiesList = siteBarReportRepository.getSiteCosts(callListReportNuxtRequest, "UNIQUEPERSONCOUNTBYORGANIZATION");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // One list per site id; the -1 list becomes the "Other" series.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = siteEntitiesList.stream().collect(Collectors.groupingBy(w -> w.getSiteId()));

        // Labels size every data list below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportNuxtRequest, messages, entityListGrouped);
        // Site id -1 collects the entries of all remaining sites under "Other"
        if(isRelativeDate && minDiff <= 1441L) {
            // Relative spans up to 1441 bucket by hour order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity siteEntity = new BarChartSeriesEntity();
                siteEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    siteEntity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong of the slot plus the personnel count as returned, so
                        // "Other" slots hold summed counts.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                else {
                    siteEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows replace their hour-order slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                siteEntity.setData(data);
                series.add(siteEntity);
            }
        }
        else
        if(callListReportNuxtRequest.getDateType() != 1 && callListReportNuxtRequest.getDateType() != 2) {
            // Inside this block the type is not 1 or 2; the next test also excludes 3 and 4, whose
            // weekday loop sits in the matching else further down.
            if (callListReportNuxtRequest.getDateType() != 3 && callListReportNuxtRequest.getDateType() != 4) {
                // Excludes 5 and 6 as well; their day-of-month loop is in the matching else below.
                if (callListReportNuxtRequest.getDateType() != 5 && callListReportNuxtRequest.getDateType() != 6) {
                    if (callListReportNuxtRequest.getDateType() == 7) { // buckets by month
                        // One series per group for type 7.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity siteEntity = new BarChartSeriesEntity();
                            siteEntity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                                siteEntity.setName(messages.getString("Other"));
                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Month minus one is the slot; Integer.parseInt reads it back
                                    // before adding.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                                }
                            }
                            else {
                                siteEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Named rows replace their month slot.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                                }
                            }
                            siteEntity.setData(data);
                            series.add(siteEntity);
                        }
                    }
                    else {
                    // Reached for types other than 1 to 7; takes 10 and 11 or relative spans from
                    // 1442 to 44641.
                    if ((isRelativeDate && minDiff <= 44641L) || callListReportNuxtRequest.getDateType() == 10 || callListReportNuxtRequest.getDateType() == 11) {
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity siteEntity = new BarChartSeriesEntity();
                            siteEntity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                                siteEntity.setName(messages.getString("Other"));
                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Order day is the unshifted slot.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                                }
                            }
                            else {
                                siteEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Named rows replace their order-day slot.
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                                }
                            }
                            siteEntity.setData(data);
                            series.add(siteEntity);
                        }
                    }
                    else {
                        // Relative spans from 44642 to 527041 bucket by month order.
                        if (isRelativeDate && minDiff <= 527041L) {
                            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity siteEntity = new BarChartSeriesEntity();
                                siteEntity.setStack("1");
                                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                                    siteEntity.setName(messages.getString("Other"));
                                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        // Long.parseLong reads back the month-order slot.
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                                    }
                                }
                                else {
                                    siteEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        // Named rows replace their month-order slot.
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                                    }
                                }
                                siteEntity.setData(data);
                                series.add(siteEntity);
                            }
                        }
                        else if (callListReportNuxtRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 525600L)) {
                            // Type 8, or relative spans above 527041; a non-relative type outside
                            // every listed number leaves the series empty.
                            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity siteEntity = new BarChartSeriesEntity();
                                siteEntity.setStack("1");
                                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                                    siteEntity.setName(messages.getString("Other"));
                                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        // Year order is the unshifted slot.
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                                    }
                                }
                                else {
                                    siteEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        // Named rows replace their year-order slot.
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                                    }
                                }
                                siteEntity.setData(data);
                                series.add(siteEntity);
                            }
                        }
                    }
                }
                } else { // buckets by day of month
                    // Reached for types 5 and 6.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity siteEntity = new BarChartSeriesEntity();
                        siteEntity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                            siteEntity.setName(messages.getString("Other"));
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Day minus one is the slot; day 1 lands in slot 0.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                            }
                        } else {
                            siteEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Named rows replace their day slot.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                            }
                        }
                        siteEntity.setData(data);
                        series.add(siteEntity);
                    }
                }
            }
            else { // buckets by day of week
                // Reached for types 3 and 4.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity siteEntity = new BarChartSeriesEntity();
                    siteEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                        siteEntity.setName(messages.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Weekday minus one is the slot; weekday 7 lands in slot 6.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                        }
                    }
                    else {
                        siteEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Named rows replace their weekday slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                        }
                    }
                    siteEntity.setData(data);
                    series.add(siteEntity);
                }
            }
        }
        else { // buckets by hour
            // Reached for types 1 and 2 once the short relative check has failed.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity siteEntity = new BarChartSeriesEntity();
                siteEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    siteEntity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Hour is the unshifted slot; Integer.parseInt reads it back before
                        // adding.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                else {
                    siteEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows replace their hour slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                siteEntity.setData(data);
                series.add(siteEntity);
            }
        }
        // Title and axis both read the "Unique_personnel_count" key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("Unique_personnel_count"))
                .yAxisTitle(messages.getString("Unique_personnel_count"))
                .series(series)
                .build();
    }

    /**
     * The only constructor, so Spring supplies all three collaborators here; the fields are
     * assigned nowhere else, and every report method depends on all three.
     */
    public SiteBarReportNuxtService(final BarChartUtility barChartUtility, final DateTimeUtility dateTimeUtility, final ISiteBarReportNuxtRepository siteBarReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.siteBarReportRepository = siteBarReportRepository;
    }
}
