package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ISiteBarBreakdownReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarBreakdownReportService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Spring service that turns repository rows into stacked bar series for the site breakdown report.
 * It builds one series per row type, and the date range decides which row field picks the bar
 * slot.
 */
@Service
public class SiteBarBreakdownReportService implements ISiteBarBreakdownReportService {

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private ISiteBarBreakdownReportRepository siteBarBreakdownReportRepository;


    // Builds the missed-call count bar series for the site breakdown report,
    // grouping entities by type and filling each series by the chosen date granularity.
    @Override
    public BarReportResponse getSiteMissedCountData(final CallListReportNuxtRequest request,
                                                    final User user) {
        // getString throws MissingResourceException if "Other" or "User_unanswered_call_count" is
        // missing for the user's locale and its fallbacks.
        final ResourceBundle bundle = ResourceBundle.
                getBundle("messages", new Locale(user.getLocale()));
        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1 here matches the +1 in the thresholds below. A raw difference of exactly 24*60
        // still counts as one day: 1440 + 1 = 1441 passes the <= 1441 test.
        final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd()) + 1;
        // Rows come from getSiteCosts with the "missedcount" selector. An empty list gives no
        // series, but the labels are still returned.
        final List<BarChartReportEntity> entities = this.siteBarBreakdownReportRepository.
                getSiteCosts(request, "missedcount");
        final ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // Each distinct type becomes one series. Every group has at least one row, so get(0) below
        // cannot fail on an empty list. groupingBy throws NullPointerException if any row's type
        // is null.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.
                stream().collect(Collectors.groupingBy(w -> (w.getType())));
        // Labels are built before any data, and every series array is sized to this list. That
        // size is what keeps each series aligned with the categories.
        final ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // This check runs before any dateType test. A relative range of at most 24*60+1 = 1441
        // therefore always uses the hourOrder layout, even when its dateType would also match a
        // branch below.
        if ((isRelativeDate && minDiff <=  24 * 60 + 1) ){
            // keySet().toArray() is rebuilt on every access. The map is never modified, so index i
            // keeps pointing at the same group, and the map's key order sets the series order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // All series share stack "1", so the types stack into one bar per category.
                entity.setStack("1");
                // Slots with no row for this type stay at the zero from fillWithZeros.
                final ArrayList<Object> data =this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // Only the "Other" group adds counts together, because several of its rows may
                // fall into the same slot. Named types overwrite the slot, so when two rows of one
                // type share a slot, the later row in list order wins.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.
                        keySet().toArray()[i]).get(0).getType(), "Other")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                            keySet().toArray()[i]).size(); j++) {
                        // The slot is read back through toString and parsed, which relies on
                        // fillWithZeros filling it with parseable numbers. hourOrder is a
                        // zero-based index and must be below the label count, or set throws
                        // IndexOutOfBoundsException.
                        data.set((int)entityListGrouped.get(
                                entityListGrouped.keySet().toArray()[i]).
                                get(j).getHourOrder(), Long.parseLong(data.get(
                                (int)entityListGrouped.get(entityListGrouped.
                                        keySet().toArray()[i]).get(j).getHourOrder()).
                                toString())+ entityListGrouped.get(
                                entityListGrouped.keySet().toArray()[i]).get(j).
                                getMissedCount());
                    }
                }
                else{
                    entity.setName(entityListGrouped.get(entityListGrouped.
                            keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.
                            get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set((int)entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped .
                                        get(entityListGrouped.keySet().
                                        toArray()[i]).get(j).getMissedCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }
        else{
            // If no branch below matches, series stays empty while the categories are still
            // returned. This happens, for example, with a non-relative range whose dateType is not
            // 1 to 8, 10 or 11.
            if (request.getDateType() == 1 || request.getDateType() == 2){
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    final ArrayList<Object> data =this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.
                            keySet().toArray()[i]).get(0).getType(), "Other")){
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            // This branch parses with Integer.parseInt, unlike the Long.parseLong
                            // used in the hourOrder and monthOrder branches. Once an "Other" total
                            // in a slot exceeds the int range, the next addition to that slot
                            // throws NumberFormatException.
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getHour(),
                                    Integer.parseInt(data.get((int)entityListGrouped.
                                                    get(entityListGrouped.keySet().toArray()[i]).
                                                    get(j).getHour()). toString())+
                                            entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMissedCount());
                        }
                    }
                    else{
                        entity.setName(entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            // dateTypes 1 and 2 use getHour directly with no offset, so hour 0
                            // goes to slot 0.
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                    keySet().toArray()[i]).get(j).getHour(),
                                    entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMissedCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (request.getDateType() == 3 || request.getDateType() == 4){
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    final ArrayList<Object> data =this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.
                            keySet().toArray()[i]).get(0).getType(), "Other")){
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            // dayOfWeek is one-based, so -1 maps day 1 to slot 0. A value of 0
                            // would give index -1 and throw.
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getDayOfWeek()-1,
                                    Integer.parseInt(data.get((int)entityListGrouped.
                                                    get(entityListGrouped.keySet().toArray()[i]).
                                                    get(j).getDayOfWeek()-1). toString())+
                                            entityListGrouped.get(entityListGrouped.
                                                    keySet().toArray()[i]).get(j).
                                            getMissedCount());
                        }
                    }
                    else{
                        entity.setName(entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                    keySet().toArray()[i]).get(j).getDayOfWeek()-1,
                                    entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMissedCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (request.getDateType() == 5 || request.getDateType() == 6){
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    final ArrayList<Object> data =this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.
                            keySet().toArray()[i]).get(0).getType(), "Other")){
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            // Day of month is one-based: day 31 lands in slot 30, so the label
                            // list needs at least 31 entries for such rows.
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getDay()-1,
                                    Integer.parseInt(data.get((int)entityListGrouped.
                                                    get(entityListGrouped.keySet().toArray()[i]).
                                                    get(j).getDay()-1). toString())+
                                            entityListGrouped.get(entityListGrouped.
                                                    keySet().toArray()[i]).get(j).
                                            getMissedCount());
                        }
                    }
                    else{
                        entity.setName(entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                    keySet().toArray()[i]).get(j).getDay()-1,
                                    entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMissedCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (request.getDateType() == 7 ){
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    final ArrayList<Object> data =this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.
                            keySet().toArray()[i]).get(0).getType(), "Other")){
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            // Month is one-based: month 12 lands in slot 11, so twelve labels are
                            // needed.
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMonth()-1,
                                    Integer.parseInt(data.get((int)entityListGrouped.
                                                    get(entityListGrouped.keySet().toArray()[i]).
                                                    get(j).getMonth()-1). toString())+
                                            entityListGrouped.get(entityListGrouped.
                                                    keySet().toArray()[i]).get(j).
                                            getMissedCount());
                        }
                    }
                    else{
                        entity.setName(entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                    keySet().toArray()[i]).get(j).getMonth()-1,
                                    entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMissedCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (isRelativeDate && minDiff <=  31 * 24 * 60 + 1 || request.getDateType() == 10 || request.getDateType() == 11){
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    final ArrayList<Object> data =this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.
                            keySet().toArray()[i]).get(0).getType(), "Other")){
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getOrderDays(),
                                    Integer.parseInt(data.get((int)entityListGrouped.
                                                    get(entityListGrouped.keySet().toArray()[i]).
                                                    get(j).getOrderDays()). toString())+
                                            entityListGrouped.get(entityListGrouped.
                                                    keySet().toArray()[i]).get(j).
                                            getMissedCount());
                        }
                    }
                    else{
                        entity.setName(entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                    keySet().toArray()[i]).get(j).getOrderDays(),
                                    entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMissedCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
            else if (isRelativeDate && minDiff <=  366 * 24 * 60 + 1){
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    final ArrayList<Object> data =this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.
                            keySet().toArray()[i]).get(0).getType(), "Other")){
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Long.parseLong(data.get((int)entityListGrouped.
                                                    get(entityListGrouped.keySet().toArray()[i]).
                                                    get(j).getMonthOrder()). toString())+
                                            entityListGrouped.get(entityListGrouped.
                                                    keySet().toArray()[i]).get(j).
                                            getMissedCount());
                        }
                    }
                    else{
                        entity.setName(entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                    keySet().toArray()[i]).get(j).getMonthOrder(),
                                    entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMissedCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }

            }
            else if (request.getDateType() == 8 ||(isRelativeDate && minDiff >=  365 * 24 * 60)){
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    final ArrayList<Object> data =this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.
                            keySet().toArray()[i]).get(0).getType(), "Other")){
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getYearOrder(),
                                    Integer.parseInt(data.get((int)entityListGrouped.
                                                    get(entityListGrouped.keySet().toArray()[i]).
                                                    get(j).getYearOrder()). toString())+
                                            entityListGrouped.get(entityListGrouped.
                                                    keySet().toArray()[i]).get(j).
                                            getMissedCount());
                        }
                    }
                    else{
                        entity.setName(entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.
                                keySet().toArray()[i]).size(); j++) {
                            data.set((int)entityListGrouped.get(entityListGrouped.
                                    keySet().toArray()[i]).get(j).getYearOrder(),
                                    entityListGrouped.get(entityListGrouped.
                                            keySet().toArray()[i]).get(j).getMissedCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }

            }
        }

        // The report title and the y-axis title use the same message key.
        return BarReportResponse.builder().categories(columnLabelArray).
                reportTitle(bundle.getString("User_unanswered_call_count")).
                yAxisTitle(bundle.getString("User_unanswered_call_count")).series(series).build();
    }

}
