/*
 * Turns per-site call rows into localized stacked bar-chart responses, one public method per
 * metric, each fetching rows through getSiteCosts under its own key. Every method loads the user's
 * "messages" bundle, tests whether the date type is relative, takes minDfiff plus one, groups rows
 * by site id and has BarChartUtility build the labels. A chain of date-type and minute-range tests
 * then picks which row field is the slot index, and each site becomes one series over a
 * zero-filled list with one slot per label. Site id -1 becomes an "Other" series summed per slot;
 * other sites are named from their first row and each row overwrites its slot.
 */
package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ISiteBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportService;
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
 * Registered as a Spring service bean. The bundle, rows, groups and series of each call live in
 * locals, so nothing from one request stays in the instance for the next.
 */
@Service
public class SiteBarReportService implements ISiteBarReportService {

        /**
         * Supplies prepareLabelList, whose result length sets the number of slots in every series,
         * and fillWithZeros, which gives each series its starting list of that length.
         */
        private BarChartUtility barChartUtility;
        /**
         * Only minDfiff is called on this instance. The duration formatting in getSiteDurationData
         * goes through the static DateTimeUtility.setDurationOfReports instead.
         */
        private DateTimeUtility dateTimeUtility;
        /**
         * Every method reads its rows through getSiteCosts with the request and a metric key
         * string. It then reads the matching getter (getCount, getCost, getDuration and so on)
         * from the returned entities.
         */
        private ISiteBarReportRepository siteBarReportRepository;

        /**
         * Plain count chart. Rows are fetched under the key "COUNT" and read through getCount.
         * Title and y-axis both come from the Bar_call_legcount bundle key, which
         * getSiteCallCountData uses as well.
         */
        @Override
        public BarReportResponse getSiteCountData(CallListReportRequest request, User user) {
                // user.getLocale() is passed as the language string of a new Locale.
                // ResourceBundle throws MissingResourceException if the "messages" family cannot
                // be found, and later for any absent key such as Other or Bar_call_legcount.
                ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

                // Only types listed in RELATIVE_DATE_TYPES let the minute-range tests below choose
                // the granularity. The explicit numbers 1 to 8, 10 and 11 choose it by type alone,
                // but only once the relative one-day test has failed.
                boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
                // The +1 pairs with thresholds written as 24*60+1 and 31*24*60+1. When minDfiff
                // returns 1440, minDiff is 1441 and still passes the first test; a result of 1441
                // gives 1442 and does not.
                Long minDiff = this.dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

                // BarChartReportEntity exposes several index getters: hour order, hour, day of
                // week, day, month, year order, order days and month order. The branch chosen
                // below reads exactly one of them, so only that field has to hold a slot index
                // inside the label list.
                List<BarChartReportEntity> entities = this.siteBarReportRepository.getSiteCosts(request, "COUNT");
                // Holds one series per site group. It stays empty when the repository returns no
                // rows or when the date type matches none of the branches below.
                ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

                // Grouping by site id yields one non-empty list per site, so get(0) below always
                // exists. Every row in a list shares that id, which is why the first row alone
                // decides whether the group is the -1 catch-all. The map promises no key order, so
                // series need not come out in row order.
                Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                                .collect(Collectors.groupingBy(w -> (w.getSiteId())));

                // Labels are built before any data so that their count is known. Every slot index
                // read below must lie between 0 and that count minus one, or ArrayList.set and get
                // throw IndexOutOfBoundsException.
                ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(request, bundle,
                                entityListGrouped);

                // Conditions are tried top to bottom and the first match wins, so this relative
                // test of up to 24*60+1 minutes comes before every explicit type test. Rows here
                // take their slot from getHourOrder.
                if (isRelativeDate && minDiff <= 24 * 60 + 1) {
                        // keySet().toArray()[i] is rebuilt on every access. The map is not
                        // modified inside the loop, so all accesses with the same i refer to the
                        // same site's list.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                // Every series gets the same stack value "1", so all sites fall
                                // into one stack group; no branch in this class gives a series a
                                // different value.
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                entity.setStack("1");
                                // Starting from zeros means a category with no row for this site
                                // still holds 0. It also keeps every series exactly as long as the
                                // label list.
                                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                                // intValue() compares the numeric value of the site id, so the -1
                                // test does not depend on which boxed numeric type getSiteId
                                // returns.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                                        // The catch-all group has no site name of its own, so its
                                        // series label comes from the bundle in the user's
                                        // language.
                                        entity.setName(bundle.getString("Other"));
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // Adds rather than overwrites. It reads the slot,
                                                // parses its text with Long.parseLong, adds
                                                // getCount().intValue() and stores a Long. Example:
                                                // two rows with hour order 2 and counts 4 and 6 take
                                                // slot 2 from 0 to 4 and then to 10. The zero
                                                // placeholders and earlier sums must therefore print
                                                // as plain integers.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getHourOrder(),
                                                                Long.parseLong(data
                                                                                .get(entityListGrouped.get(
                                                                                                entityListGrouped.keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getHourOrder().intValue())
                                                                                .toString())
                                                                                + entityListGrouped
                                                                                                .get(entityListGrouped
                                                                                                                .keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getCount().intValue());
                                        }
                                } else {
                                        // The series label is the first row's getSiteName; no
                                        // fallback name is applied in this method.
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(0).getSiteName());
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // set replaces the slot with getCount as returned.
                                                // If two rows of one named site share an hour order,
                                                // the later row in the list wins: counts 3 then 7 at
                                                // order 5 leave 7.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getHourOrder(),
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getCount());
                                        }
                                }
                                // The list is attached only after every row has been placed.
                                // Series order follows key iteration, so the "Other" series is not
                                // necessarily last.
                                entity.setData(data);
                                series.add(entity);
                        }
                } else if (request.getDateType() == 1 || request.getDateType() == 2) {
                        // Types 1 and 2 reach this point only when the relative one-day test above
                        // did not match. The slot is getHour().shortValue(), so hour h lands in
                        // slot h and hour 0 fills the first category.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                entity.setStack("1");
                                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                                        entity.setName(bundle.getString("Other"));
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // The catch-all sum here uses Integer.parseInt plus
                                                // getCount().intValue() in int arithmetic and stores
                                                // an Integer. A total past Integer.MAX_VALUE wraps
                                                // negative instead of widening as in the Long-based
                                                // hour-order branch.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getHour().shortValue(),
                                                                Integer.parseInt(data
                                                                                .get(entityListGrouped.get(
                                                                                                entityListGrouped.keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getHour().shortValue())
                                                                                .toString())
                                                                                + entityListGrouped
                                                                                                .get(entityListGrouped
                                                                                                                .keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getCount().intValue());
                                        }
                                } else {
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(0).getSiteName());
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // Named sites store the row's count unchanged: a row
                                                // with hour 14 and count 9 sets slot 14 to 9.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getHour().shortValue(),
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getCount());
                                        }
                                }
                                // Each hour series is complete once its rows are placed; hours
                                // with no row keep the 0 from fillWithZeros.
                                entity.setData(data);
                                series.add(entity);
                        }
                } else if (request.getDateType() == 3 || request.getDateType() == 4) {
                        // Types 3 and 4 shift a one-based day of week to a zero-based slot with
                        // shortValue() - 1, so day 1 goes to slot 0 and day 7 to slot 6. A day of
                        // week of 0 would give index -1 and make the get or set throw.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                entity.setStack("1");
                                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                                        entity.setName(bundle.getString("Other"));
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // Worked case for the catch-all: rows with day of
                                                // week 3 and counts 2 and 5 leave slot 2 at 7.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getDayOfWeek().shortValue() - 1,
                                                                Integer.parseInt(data
                                                                                .get(entityListGrouped.get(
                                                                                                entityListGrouped.keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getDayOfWeek().shortValue() - 1)
                                                                                .toString())
                                                                                + entityListGrouped
                                                                                                .get(entityListGrouped
                                                                                                                .keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getCount().intValue());
                                        }
                                } else {
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(0).getSiteName());
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // A named site's day-of-week value is written once
                                                // per row. Slots without a row keep their zero, and
                                                // a repeated day keeps the last row's count.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getDayOfWeek().shortValue() - 1,
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getCount());
                                        }
                                }
                                entity.setData(data);
                                series.add(entity);
                        }
                } else if (request.getDateType() == 5 || request.getDateType() == 6) {
                        // Types 5 and 6 use getDay() - 1, so day 1 goes to slot 0 and day 31 to
                        // slot 30. The label list must be at least as long as the largest day
                        // present.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                entity.setStack("1");
                                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                                        entity.setName(bundle.getString("Other"));
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // Catch-all rows on the same day accumulate: day 15
                                                // with counts 1 and 1 gives slot 14 the value 2.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getDay().shortValue() - 1,
                                                                Integer.parseInt(data
                                                                                .get(entityListGrouped.get(
                                                                                                entityListGrouped.keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getDay().shortValue() - 1)
                                                                                .toString())
                                                                                + entityListGrouped
                                                                                                .get(entityListGrouped
                                                                                                                .keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getCount().intValue());
                                        }
                                } else {
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(0).getSiteName());
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getDay().shortValue() - 1,
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getCount());
                                        }
                                }
                                entity.setData(data);
                                series.add(entity);
                        }
                } else if (request.getDateType() == 7) {
                        // Type 7 uses getMonth() - 1, so month 1 goes to slot 0 and month 12 to
                        // slot 11.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                entity.setStack("1");
                                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                                        entity.setName(bundle.getString("Other"));
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // Catch-all monthly sum: three rows in month 12 with
                                                // counts 1, 2 and 3 leave slot 11 at 6.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getMonth().shortValue()
                                                                                - 1,
                                                                Integer.parseInt(data
                                                                                .get(entityListGrouped.get(
                                                                                                entityListGrouped.keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getMonth().shortValue()
                                                                                                - 1)
                                                                                .toString())
                                                                                + entityListGrouped
                                                                                                .get(entityListGrouped
                                                                                                                .keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getCount().intValue());
                                        }
                                } else {
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(0).getSiteName());
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getMonth().shortValue()
                                                                                - 1,
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getCount());
                                        }
                                }
                                entity.setData(data);
                                series.add(entity);
                        }
                } else if (request.getDateType() == 8 || isRelativeDate && minDiff >= 527040L) {
                        // Type 8, or a relative range of at least 527040 minutes, uses
                        // getYearOrder directly as the slot. This test comes before the
                        // month-order one, so relative values 527040 and 527041 land here. The
                        // month-order branch below therefore sees relative ranges only up to
                        // 527039.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                entity.setStack("1");
                                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                                        entity.setName(bundle.getString("Other"));
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // Year-order sums parse with Integer.parseInt and
                                                // add in int arithmetic, so the stored value is an
                                                // Integer.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getYearOrder(),
                                                                Integer.parseInt(data
                                                                                .get(entityListGrouped.get(
                                                                                                entityListGrouped.keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getYearOrder().intValue())
                                                                                .toString())
                                                                                + entityListGrouped
                                                                                                .get(entityListGrouped
                                                                                                                .keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getCount().intValue());
                                        }
                                } else {
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(0).getSiteName());
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getYearOrder(),
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getCount());
                                        }
                                }
                                entity.setData(data);
                                series.add(entity);
                        }
                } else if ((isRelativeDate && minDiff <= 31 * 24 * 60 + 1) || request.getDateType() == 10
                                || request.getDateType() == 11) {
                        // Relative ranges of at most 31*24*60+1 minutes that got past the earlier
                        // tests, and types 10 and 11, use getOrderDays directly as a zero-based
                        // slot, so order 0 is the first category.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                entity.setStack("1");
                                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                                        entity.setName(bundle.getString("Other"));
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // Worked case: catch-all rows with order days 0, 0
                                                // and 4 and counts 2, 3 and 1 leave slot 0 at 5 and
                                                // slot 4 at 1.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getOrderDays(),
                                                                Integer.parseInt(data
                                                                                .get(entityListGrouped.get(
                                                                                                entityListGrouped.keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getOrderDays().intValue())
                                                                                .toString())
                                                                                + entityListGrouped
                                                                                                .get(entityListGrouped
                                                                                                                .keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getCount().intValue());
                                        }
                                } else {
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(0).getSiteName());
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getOrderDays(),
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getCount());
                                        }
                                }
                                entity.setData(data);
                                series.add(entity);
                        }
                } else if (isRelativeDate && minDiff <= 527041L) {
                        // A relative range reaching here lies between 44642 and 527039 after the
                        // +1, and it is charted by getMonthOrder. A type that is neither relative
                        // nor among 1 to 8, 10 and 11 matches no branch, so the response carries
                        // labels and titles with no series.
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                entity.setStack("1");
                                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                                        entity.setName(bundle.getString("Other"));
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                // Month-order sums go back to Long.parseLong, as in
                                                // the hour-order branch, so a Long is stored.
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getMonthOrder(),
                                                                Long.parseLong(data
                                                                                .get(entityListGrouped.get(
                                                                                                entityListGrouped.keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getMonthOrder().intValue())
                                                                                .toString())
                                                                                + entityListGrouped
                                                                                                .get(entityListGrouped
                                                                                                                .keySet()
                                                                                                                .toArray()[i])
                                                                                                .get(j)
                                                                                                .getCount().intValue());
                                        }
                                } else {
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .get(0).getSiteName());
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                        .size(); j++) {
                                                data.set(
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getMonthOrder(),
                                                                entityListGrouped
                                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                                .get(j).getCount());
                                        }
                                }
                                entity.setData(data);
                                series.add(entity);
                        }
                }

                // The label list doubles as the categories, so category i lines up with slot i of
                // every series.
                return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Bar_call_legcount"))
                                .yAxisTitle(bundle.getString("Bar_call_legcount")).series(series).build();
        }

    /**
     * Builds per-site call-count series, bucketed by the granularity that follows from the
     * requested date type or, for relative dates, from the length of the range in minutes.
     */
    @Override
    public BarReportResponse getSiteCallCountData(CallListReportRequest request, User user) {
        // Loads the same "messages" bundle family for the user's locale. The Other and
        // Bar_call_legcount keys used below must exist in it.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // minDiff is a boxed Long, and tests such as minDiff <= 1441L unbox it. The literal 1441L
        // is the same 24*60+1 bound that getSiteCountData writes out.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd()) + 1L;

        // Rows are requested under "callCount" and read through getCallCount. Apart from that
        // getter, the data source is the only thing that separates this chart from
        // getSiteCountData.
        List<BarChartReportEntity> reportEntityList = siteBarReportRepository.getSiteCosts(request, "callCount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Rows with equal site ids share one list. groupingBy throws NullPointerException if the
        // classifier returns null, so every row needs a site id.
        Map<Object,List<BarChartReportEntity>> entityListGrouped= reportEntityList.stream().collect(Collectors.groupingBy(w->w.getSiteId()));
        // prepareLabelList receives the grouped rows as well as the request and bundle. Every
        // index below is bounded only by the size of this list.
        ArrayList<String> columnLabelArray=barChartUtility.prepareLabelList(request,bundle,entityListGrouped);

        // Relative ranges of one day or less index by getHourOrder. For example, a minDfiff of
        // 1000 gives 1001, which passes.
        if (isRelativeDate && minDiff <= 1441L) {
            // One iteration per site id. With no rows the map is empty, and no series is built in
            // any branch.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntityList = new BarChartSeriesEntity();
                seriesEntityList.setStack("1");
                ArrayList<Object> chartData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The parentheses change nothing: the first row's site id decides for the whole
                // group.
                if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteId().intValue()==-1){
                    seriesEntityList.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The catch-all accumulates through Long.parseLong and
                        // getCallCount().intValue(). Two rows at hour order 7 with 10 and 15 calls
                        // leave slot 7 at 25.
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(chartData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }
                else{
                    seriesEntityList.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named sites store getCallCount unchanged, one row per slot; the last row
                        // wins on a shared hour order.
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                // Attaching the list after the loop means the series carries the final totals, not
                // an intermediate state.
                seriesEntityList.setData(chartData);
                series.add(seriesEntityList);
            }
        } else if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2) {
            // Types 1 and 2 index by getHour() here, without shortValue(). The value is unboxed to
            // the int index that get and set need.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntityList = new BarChartSeriesEntity();
                seriesEntityList.setStack("1");
                ArrayList<Object> chartData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteId().intValue()==-1){
                    seriesEntityList.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer-based accumulation: hour 8 rows with 3 and 4 calls give slot 8
                        // the value 7, stored as an Integer.
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(chartData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }
                else{
                    seriesEntityList.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                seriesEntityList.setData(chartData);
                series.add(seriesEntityList);
            }
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
            // Types 3 and 4 subtract one from getDayOfWeek, so day of week 1 maps to the first
            // category.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntityList = new BarChartSeriesEntity();
                seriesEntityList.setStack("1");
                ArrayList<Object> chartData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteId().intValue()==-1){
                    seriesEntityList.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Worked case: a catch-all row with day of week 7 and 2 calls adds 2 to
                        // slot 6.
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1, Integer.parseInt(chartData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }
                else{
                    seriesEntityList.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                seriesEntityList.setData(chartData);
                series.add(seriesEntityList);
            }
        } else if (request.getDateType().intValue() == 5 || request.getDateType().intValue() == 6) {
            // Types 5 and 6 subtract one from getDay, so day 28 lands in slot 27.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntityList = new BarChartSeriesEntity();
                seriesEntityList.setStack("1");
                ArrayList<Object> chartData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteId().intValue()==-1){
                    seriesEntityList.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1, Integer.parseInt(chartData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }
                else{
                    seriesEntityList.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                seriesEntityList.setData(chartData);
                series.add(seriesEntityList);
            }
        } else if (request.getDateType().intValue() == 7) {
            // Type 7 subtracts one from getMonth, so month 6 lands in slot 5.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntityList = new BarChartSeriesEntity();
                seriesEntityList.setStack("1");
                ArrayList<Object> chartData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteId().intValue()==-1){
                    seriesEntityList.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(chartData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }
                else{
                    seriesEntityList.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                seriesEntityList.setData(chartData);
                series.add(seriesEntityList);
            }
        } else if (request.getDateType().intValue() == 8 ||
                isRelativeDate && minDiff >= 527040L) {
            // Type 8 or a relative range of at least 527040 uses getYearOrder. It has the same
            // precedence as in getSiteCountData, so relative 527040 and 527041 are charted by
            // year.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntityList = new BarChartSeriesEntity();
                seriesEntityList.setStack("1");
                ArrayList<Object> chartData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteId().intValue()==-1){
                    seriesEntityList.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(chartData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }
                else{
                    seriesEntityList.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                seriesEntityList.setData(chartData);
                series.add(seriesEntityList);
            }
        } else if (isRelativeDate && minDiff <= 44641L || request.getDateType().intValue() == 10 || request.getDateType().intValue() == 11) {
            // Relative ranges of at most 44641, which is 31*24*60+1, and types 10 and 11 index by
            // getOrderDays.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntityList = new BarChartSeriesEntity();
                seriesEntityList.setStack("1");
                ArrayList<Object> chartData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteId().intValue()==-1){
                    seriesEntityList.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(chartData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }
                else{
                    seriesEntityList.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                seriesEntityList.setData(chartData);
                series.add(seriesEntityList);
            }
        } else if (isRelativeDate && minDiff <= 527041L) {
            // A relative range reaching here lies between 44642 and 527039 and uses getMonthOrder.
            // Any other unmatched type leaves the series list empty.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity seriesEntityList = new BarChartSeriesEntity();
                seriesEntityList.setStack("1");
                ArrayList<Object> chartData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteId().intValue()==-1){
                    seriesEntityList.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(chartData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue());
                    }
                }
                else{
                    seriesEntityList.setName((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        chartData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                seriesEntityList.setData(chartData);
                series.add(seriesEntityList);
            }
        }

        // Same title and axis key as the count chart. Categories are the label list that sized
        // every data list.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_legcount"))
                .yAxisTitle(bundle.getString("Bar_call_legcount"))
                .series(series)
                .build();
    }

    /**
     * Duration chart. Rows under "duration" are read through getDuration, and every slot receives
     * a value already formatted by DateTimeUtility.setDurationOfReports with the request's
     * duration type and getDigitsAfterFloatPoint. The title comes from the Bar_call_duration key.
     */
    @Override
    public BarReportResponse getSiteDurationData(CallListReportRequest headers, User loggedUser) {
        // rs is the "messages" bundle for the logged user; it supplies Other and
        // Bar_call_duration.
        ResourceBundle rs = ResourceBundle.getBundle("messages", new Locale(loggedUser.getLocale()));
        List<BarChartReportEntity> costValueList;
        // isRelationDate plays the same role as isRelativeDate in the other methods: it gates
        // every minute-range test.
        boolean isRelationDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(headers.getDateType());
        // Adds the int literal 1 rather than 1L; the sum is still a long and boxes into the Long.
        Long minDiff = dateTimeUtility.minDfiff(headers.getDateStart(), headers.getDateEnd()) + 1;
        // The key "duration" selects the rows, and each one is read through getDuration in the
        // loops below.
        costValueList = siteBarReportRepository.getSiteCosts(headers, "duration");
        ArrayList<BarChartSeriesEntity> seriesList = new ArrayList<>();

        // costValueLmap2 maps each site id to its rows, with one non-empty list per id, so get(0)
        // is always present.
        Map<Object, List<BarChartReportEntity>> costValueLmap2 = costValueList.stream()
                .collect(Collectors.groupingBy(w -> w.getSiteId()));
        // labelList's size fixes both the length of each dataList and the length of rawDurations,
        // so one index reaches both.
        ArrayList<String> labelList = barChartUtility.prepareLabelList(headers, rs, costValueLmap2);
        // Java starts every element at 0. Only the -1 group writes to this array, and grouping
        // yields at most one such group, so totals never mix sites even though one array serves
        // every branch. Named sites never touch it.
        long[] rawDurations = new long[labelList.size()];
        // The "Other" series (site id -1) accumulates several rows into the same slot
        if (isRelationDate && minDiff <= 1441L) {// up to one day, by hour

            // Relative ranges up to 1441 minutes chart by hour order. The else further down holds
            // every other granularity as a nested chain with the same order of tests as the flat
            // chains elsewhere.
            for (int i = 0; i < costValueLmap2.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(labelList.size());
                // getSiteId() == -1 compares the unboxed value directly instead of calling
                // intValue(); the outcome is the same.
                if (costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    series.setName(rs.getString("Other"));
                    // Worked case: catch-all rows at hour order 3 with durations 60 and 30 raise
                    // rawDurations[3] to 60 and then to 90. Slot 3 ends holding
                    // setDurationOfReports applied to 90.
                    for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                        // The "Other" bucket sums every row that lands on the same hour slot. The
                        // raw running total is kept in rawDurations and the slot receives that
                        // total after formatting. The duration type passed on is 1 when the header is null,
                        // 2 when it is 3, and the header value otherwise, so types 2 and 3 format
                        // the same way.
                        dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getHourOrder(), DateTimeUtility.setDurationOfReports(rawDurations[costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getHourOrder()] += costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                    }
                } else {
                    // A named site's label is its first row's getSiteName.
                    series.setName(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                        // Named sites format each row's own duration with no running total, so a
                        // later row with the same hour order replaces the earlier formatted value.
                        dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getHourOrder(), DateTimeUtility.setDurationOfReports(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                    }
                }
                // The list is set once the site's rows are placed; the series then joins
                // seriesList in key order.
                series.setData(dataList);
                seriesList.add(series);

            }
        } else {
            // Reached when the relative one-day test failed. Types 1 and 2 index both dataList and
            // rawDurations by getHour().
            if (headers.getDateType() == 1 || headers.getDateType() == 2) {

                for (int i = 0; i < costValueLmap2.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(labelList.size());
                    if (costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                        series.setName(rs.getString("Other"));
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            // The += inside the index expression updates rawDurations before
                            // setDurationOfReports sees the value, so the formatter always
                            // receives the new total and never the previous one.
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getHour(), DateTimeUtility.setDurationOfReports(rawDurations[costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getHour()] += costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    } else {
                        series.setName(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            // Named sites format each row's duration for its hour slot; hours
                            // without rows keep the zero from fillWithZeros, unformatted.
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getHour(), DateTimeUtility.setDurationOfReports(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    }
                    series.setData(dataList);
                    seriesList.add(series);

                }
            } else if (headers.getDateType() == 3
                    || headers.getDateType() == 4) {
                // Types 3 and 4 use day of week minus one as the index into both dataList and
                // rawDurations, so the two stay aligned slot for slot.
                for (int i = 0; i < costValueLmap2.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(labelList.size());
                    if (costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                        series.setName(rs.getString("Other"));
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            // Worked case: two catch-all rows with day of week 2 and durations 30
                            // each leave rawDurations[1] at 60, and slot 1 holds the formatted 60.
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, DateTimeUtility.setDurationOfReports(rawDurations[costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDayOfWeek() - 1] += costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    } else {
                        series.setName(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            // Each named-site row for day of week d replaces slot d-1 with its own
                            // formatted duration.
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, DateTimeUtility.setDurationOfReports(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    }
                    series.setData(dataList);
                    seriesList.add(series);

                }

            } else if (headers.getDateType() == 5
                    || headers.getDateType() == 6) {
                // Types 5 and 6 use getDay() - 1 for both arrays, so day 1 is slot 0.
                for (int i = 0; i < costValueLmap2.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(labelList.size());
                    if (costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                        series.setName(rs.getString("Other"));
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {

                            // Worked case: a catch-all row on day 10 adds its duration to
                            // rawDurations[9] and rewrites slot 9 with the formatted total.
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDay() - 1, DateTimeUtility.setDurationOfReports(rawDurations[costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDay() - 1] += costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    } else {
                        series.setName(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            // A named-site row on day d writes the formatted value into slot d-1;
                            // there is no summing across rows.
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDay() - 1, DateTimeUtility.setDurationOfReports(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    }
                    series.setData(dataList);
                    seriesList.add(series);
                }
            } else if (headers.getDateType() == 7) {
                // Type 7 uses getMonth() - 1, so months 1 to 12 map to slots 0 to 11 of both
                // arrays.
                for (int i = 0; i < costValueLmap2.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(labelList.size());
                    if (costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                        series.setName(rs.getString("Other"));
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            // Catch-all months accumulate: durations 100 and 200 in month 4 leave
                            // rawDurations[3] at 300.
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getMonth() - 1, DateTimeUtility.setDurationOfReports(rawDurations[costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getMonth() - 1] += costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    } else {
                        series.setName(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            // A named-site row's formatted duration replaces slot month-1.
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getMonth() - 1, DateTimeUtility.setDurationOfReports(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    }
                    series.setData(dataList);
                    seriesList.add(series);
                }
            } else if (headers.getDateType() == 8 || (isRelationDate && minDiff >= 527040L)) {

                // Type 8 or a relative range of at least 527040 indexes by getYearOrder. It is
                // tested before order days, so relative 527040 and 527041 are charted by year.
                for (int i = 0; i < costValueLmap2.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(labelList.size());
                    if (costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                        series.setName(rs.getString("Other"));
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            // Year-order totals follow the same running-sum rule;
                            // rawDurations[yearOrder] grows with each catch-all row.
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getYearOrder(), DateTimeUtility.setDurationOfReports(rawDurations[costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getYearOrder()] += costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    } else {
                        series.setName(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            // A named-site row writes its own formatted duration into the
                            // year-order slot.
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getYearOrder(), DateTimeUtility.setDurationOfReports(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    }
                    series.setData(dataList);
                    seriesList.add(series);
                }
            } else if ((isRelationDate && minDiff <= 44641L) || headers.getDateType() == 10
                    || headers.getDateType() == 11) {

                // Relative ranges of at most 44641 minutes, and types 10 and 11, index by
                // getOrderDays in both arrays.
                for (int i = 0; i < costValueLmap2.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(labelList.size());
                    if (costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                        series.setName(rs.getString("Other"));
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            // Catch-all rows keep a running total per order-days slot before
                            // formatting; order 0 is the first category.
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getOrderDays(), DateTimeUtility.setDurationOfReports(rawDurations[costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getOrderDays()] += costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    } else {
                        // A named site's series label is taken from its first row.
                        series.setName(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            // Only this branch skips rows with a null duration, and only for named
                            // sites. The "Other" bucket above still adds those rows.
                            if (Objects.nonNull(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration())) {
                                // Rows that pass the null test store their own formatted duration.
                                // A skipped row leaves the slot at the zero from fillWithZeros, or
                                // at an earlier row's value.
                                dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getOrderDays(), DateTimeUtility.setDurationOfReports(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                            }
                        }
                    }
                    series.setData(dataList);
                    seriesList.add(series);
                }
            } else if (isRelationDate && minDiff <= 527041L) {
                // A relative range reaching here lies between 44642 and 527039 after the +1 and
                // uses getMonthOrder. An unmatched non-relative type adds no series at all.
                for (int i = 0; i < costValueLmap2.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(labelList.size());
                    if (costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                        series.setName(rs.getString("Other"));
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            // Month-order catch-all totals accumulate in rawDurations[monthOrder]
                            // and are reformatted after each row.
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getMonthOrder(), DateTimeUtility.setDurationOfReports(rawDurations[costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getMonthOrder()] += costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    } else {
                        series.setName(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            // Named-site rows write their formatted duration into the month-order
                            // slot, replacing any earlier value.
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getMonthOrder(), DateTimeUtility.setDurationOfReports(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    }
                    series.setData(dataList);
                    seriesList.add(series);
                }

            }
        }
        // Categories are labelList, whose size also fixed rawDurations. Both title and axis use
        // Bar_call_duration.
        return BarReportResponse.builder()
                .categories(labelList)
                .reportTitle(rs.getString("Bar_call_duration"))
                .yAxisTitle(rs.getString("Bar_call_duration"))
                .series(seriesList)
                .build();

    }

    // Builds the site cost bar chart: one stacked series per site, values placed by the date granularity.
    @Override
    public BarReportResponse getSiteCostData(CallListReportRequest request, User currentUser) {
        // messageSource is a plain ResourceBundle for the user's locale; it supplies Other and
        // Bar_call_cost.
        ResourceBundle messageSource = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));
        // isRelative is a boxed Boolean, but contains returns a primitive boolean, so it is never
        // null when the && tests below unbox it.
        Boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // minuteDifferinces carries the same +1 as minDiff elsewhere. The thresholds below are int
        // literals (1441, 44641, 527040, 527041) compared after unboxing.
        Long minuteDifferinces = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Rows come from the key "cost". Every catch-all loop and most named-site loops below test
        // getCost for null before using it.
        List<BarChartReportEntity> barChartReportEntities = siteBarReportRepository.getSiteCosts(request, "cost");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // Each site id maps to a non-empty row list, so get(0) in the site test always exists.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barChartReportEntities.stream().collect(Collectors.groupingBy(w -> w.getSiteId()));

        // The label count fixes the length of every data list, so every slot index must stay below
        // it.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messageSource, entityListGrouped);

        // Slot values in this chart are Doubles produced by formatting, not integer counts. In
        // this branch the slot comes from getHourOrder.
        if(isRelative && minuteDifferinces <= 1441 ) { //report upto 24 Hours
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0).getSiteId().intValue() == -1) {
                    entity.setName(messageSource.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Null costs are skipped, so they neither add to the sum nor reach
                        // Double.valueOf; the slot keeps its earlier value.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Each addition parses the slot with Double.valueOf, adds
                            // Double.valueOf(getCost()), turns the double into text with
                            // String.valueOf and parses formatFloatingPoint's result back into a
                            // Double. Example: costs 1.5 then 2.25 take the slot to 1.5 then 3.75.
                            // Any rounding from formatFloatingPoint happens after every addition
                            // rather than once on the total.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getHourOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get
                                                    (entityListGrouped.
                                                            get(entityListGrouped.keySet().toArray()[i]).
                                                            get(j).getHourOrder())
                                            .toString()) + Double.valueOf(entityListGrouped.
                                            get(entityListGrouped.keySet().toArray()[i]).
                                            get(j).getCost())), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                } else {
                    // A named site's label is its first row's getSiteName.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named sites pass each row's getCost straight to formatFloatingPoint and
                        // store the parsed Double in the hour-order slot, replacing any earlier
                        // value.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getHourOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 1 || request.getDateType() == 2) {
            // per hour of day
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Types 1 and 2 take the slot from getHour(); as in every branch, each site gets a
                // fresh entity and a zero-filled list.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros( columnLabelArray.size() );
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0).getSiteId().intValue() == -1) {
                    entity.setName(messageSource.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only rows with a cost take part in the catch-all sum.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Worked case: catch-all costs 0.1 and 0.2 at hour 13 give the double
                            // 0.30000000000000004. That text goes to formatFloatingPoint with
                            // getDigitsAfterFloatPoint before being parsed back.
                            data.set( entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get
                                                    (entityListGrouped.
                                                            get(entityListGrouped.keySet().toArray()[i]).
                                                            get(j).getHour())
                                            .toString()) + Double.valueOf(entityListGrouped.
                                            get(entityListGrouped.keySet().toArray()[i]).
                                            get(j).getCost()) ), request.getDigitsAfterFloatPoint() ))
                            );
                        }
                    }
                } else {
                    entity.setName( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName() );
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named-site rows without a cost are skipped, so their hour keeps the zero
                        // from fillWithZeros.
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getHour(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                                    .toArray()[i])
                                            .get(j).getCost(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (request.getDateType() == 3 || request.getDateType() == 4 ) {
            // per day of week
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Types 3 and 4 use getDayOfWeek() - 1, so day of week 1 is the first slot.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0).getSiteId().intValue() == -1) {
                    entity.setName(messageSource.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The catch-all adds each non-null cost to slot day-of-week minus one,
                            // reformatting after every addition.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getDayOfWeek() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get
                                                    (entityListGrouped.
                                                            get(entityListGrouped.keySet().toArray()[i]).
                                                            get(j).getDayOfWeek() - 1)
                                            .toString()) + Double.valueOf(entityListGrouped.
                                            get(entityListGrouped.keySet().toArray()[i]).
                                            get(j).getCost())), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getCost() != null) {
                            // A named-site row with a cost replaces its day-of-week slot with the
                            // formatted Double.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getDayOfWeek() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 5 || request.getDateType() == 6 ) {
            // per day of month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Types 5 and 6 use getDay() - 1, so day 31 lands in slot 30.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros( columnLabelArray.size() );
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0).getSiteId().intValue() == -1) {
                    entity.setName(messageSource.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Worked case: catch-all costs 2.0 and 3.5 on day 4 leave slot 3 at
                            // 5.5 once formatted.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get
                                                    (entityListGrouped.
                                                            get(entityListGrouped.keySet().toArray()[i]).
                                                            get(j).getDay() - 1)
                                            .toString()) + Double.valueOf(entityListGrouped.
                                            get(entityListGrouped.keySet().toArray()[i]).
                                            get(j).getCost())), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getCost() != null) {
                            // Named-site costs are formatted one by one into slot day-1; there is
                            // no summing.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getDay() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 7) {
            // per month of year
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Type 7 uses getMonth() - 1, so months 1 to 12 fill slots 0 to 11.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0).getSiteId().intValue() == -1) {
                    entity.setName(messageSource.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Catch-all monthly costs are summed in the slot as doubles, with
                            // formatting applied after each step.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get
                                                    (entityListGrouped.
                                                            get(entityListGrouped.keySet().toArray()[i]).
                                                            get(j).getMonth() - 1)
                                            .toString()) + Double.valueOf(entityListGrouped.
                                            get(entityListGrouped.keySet().toArray()[i]).
                                            get(j).getCost())), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getCost() != null) {
                            // A named site's monthly cost replaces slot month-1 with the formatted
                            // value.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                        entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                                .get(j).getCost(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 8 || (isRelative && minuteDifferinces >= 527040)) {
            // per year
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Type 8 or a relative range of at least 527040 uses getYearOrder directly. This
                // test precedes order days and month order.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0).getSiteId().intValue() == -1) {
                    entity.setName(messageSource.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Year-order catch-all sums follow the same parse, add, format and
                            // parse cycle as the other cost branches.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get
                                                    (entityListGrouped.
                                                            get(entityListGrouped.keySet().toArray()[i]).
                                                            get(j).getYearOrder())
                                            .toString()) + Double.valueOf(entityListGrouped.
                                            get(entityListGrouped.keySet().toArray()[i]).
                                            get(j).getCost())), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getCost() != null) {
                            // A named-site row with a cost writes its formatted value into the
                            // year-order slot.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if((isRelative && minuteDifferinces <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {
            // per day
             for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Relative ranges of at most 44641, and types 10 and 11, use getOrderDays as a
                // zero-based slot.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0).getSiteId().intValue() == -1) {
                    entity.setName(messageSource.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Worked case: catch-all costs 1.25 and 1.25 on order day 0 leave slot
                            // 0 at 2.5 once formatted.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getOrderDays(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                        String.valueOf(Double.valueOf(data.get
                                                    (entityListGrouped.
                                                            get(entityListGrouped.keySet().toArray()[i]).
                                                            get(j).getOrderDays())
                                            .toString()) + Double.valueOf(entityListGrouped.
                                            get(entityListGrouped.keySet().toArray()[i]).
                                            get(j).getCost())), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getCost() != null) {
                            // A named-site row with a cost replaces its order-days slot with the
                            // formatted Double.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getOrderDays(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(isRelative && minuteDifferinces <= 527041 ) {
            // per month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // A relative range reaching here lies between 44642 and 527039 and uses
                // getMonthOrder. Types matching no branch leave the series list empty.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                    entity.setName(messageSource.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The catch-all adds each non-null cost into its month-order slot and
                            // reformats after each addition.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get
                                                    (entityListGrouped.
                                                            get(entityListGrouped.keySet().toArray()[i]).
                                                            get(j).getMonthOrder())
                                            .toString()) + Double.valueOf(entityListGrouped.
                                            get(entityListGrouped.keySet().toArray()[i]).
                                            get(j).getCost())), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named sites here store each row's formatted cost in its month-order
                        // slot, replacing any earlier value.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j).getCost(), request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // Categories and series come from the same label list. The title and y-axis use the
        // Bar_call_cost key.
        return BarReportResponse.builder()
                .categories(columnLabelArray).reportTitle(messageSource.getString("Bar_call_cost"))
                .yAxisTitle(messageSource.getString("Bar_call_cost")).series(series).build();
    }

    /*
     * Builds the answered-call-count bar chart per site. Entities are grouped by site and each
     * series is filled by the bucket that fits the requested date type; site id -1 is summed
     * into an "Other" series.
     */
    @Override
    public BarReportResponse getSiteAnsweredCountData(CallListReportRequest request, User user) {
        // Loads the "messages" bundle for the user's locale; Other and Answered_call_count must be
        // present.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Only types in RELATIVE_DATE_TYPES let the minute-range tests below apply.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // The +1 matches thresholds written as 60*24+1 and 60*24*31+1. A minDfiff of 1440 gives
        // 1441, which still counts as one day.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        // Rows come from the key "answeredcount" and are read through getAnsweredCount.
        List<BarChartReportEntity> entities = siteBarReportRepository.getSiteCosts(request, "answeredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Grouping yields one non-empty list per site id, so the get(0) test below always has a
        // row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors.groupingBy(w -> w.getSiteId()));

        // Every data list below has exactly as many slots as this label list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // 60*24+1 is 1441, the same bound written as 1441L elsewhere. Relative ranges within it
        // index by getHourOrder.
        if (isRelativeDate && minDiff <= 60 * 24 + 1) {
            // Series come out in the map's key order, one per site id.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // The first row's site id decides for the group; -1 means the catch-all "Other"
                // series.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Catch-all rows add getAnsweredCount().intValue() to the parsed long in
                        // the slot. Rows at hour order 4 with 6 and 1 answered calls give 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getHourOrder()).toString()) + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()
                                        .intValue());
                    }
                } else {
                    entity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named sites overwrite the hour-order slot with getAnsweredCount as
                        // returned; the last row wins on a shared slot.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Types 1 and 2 use getHour() as the slot, so hour 23 lands in slot 23.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer-based catch-all sum: hour 9 rows with 2 and 2 answered calls
                        // leave slot 9 at 4, stored as an Integer.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getHour()).toString()) + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()
                                        .intValue());
                    }
                } else {
                    entity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Types 3 and 4 subtract one from getDayOfWeek, so day of week 1 becomes slot 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Catch-all answered counts for one day of week add up in slot day-1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getDayOfWeek() - 1,
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getDayOfWeek() - 1).toString()) + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()
                                        .intValue());
                    }
                } else {
                    entity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()
                                        - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Types 5 and 6 subtract one from getDay, so the first day is slot 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Worked case: catch-all rows on day 2 with 5 and 5 answered calls leave
                        // slot 1 at 10.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getDay() - 1).toString()) + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()
                                        .intValue());
                    }
                } else {
                    entity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            // Type 7 subtracts one from getMonth, so December is slot 11 if months run 1 to 12.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Catch-all monthly answered counts accumulate in slot month-1 through
                        // Integer arithmetic.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getMonth() - 1).toString()) + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()
                                        .intValue());
                    }
                } else {
                    entity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()
                                        - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 60 * 24 * 365)) {
            // Type 8 or a relative range of at least 60*24*365, which is 525600, uses
            // getYearOrder. That bound is lower than the 527040 in the count, call-count, duration
            // and cost charts, so a relative range of 525600 to 527039 is charted here by year
            // where those charts use months.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Year-order catch-all sums parse with Integer.parseInt and add the
                        // answered count.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getYearOrder()).toString()) + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()
                                        .intValue());
                    }
                } else {
                    entity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 60 * 24 * 31 + 1) || request.getDateType() == 10
                || request.getDateType() == 11) {
            // Relative ranges of at most 60*24*31+1, which is 44641, and types 10 and 11 use
            // getOrderDays.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Worked case: catch-all rows on order day 1 with 3 and 4 answered calls
                        // leave slot 1 at 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getOrderDays()).toString()) + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()
                                        .intValue());
                    }
                } else {
                    entity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 60 * 24 * 365 + 1) {
            // A relative range reaching here lies between 44642 and 525599. The 60*24*365+1 bound
            // never decides, because the year test above already took 525600 and up.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month-order catch-all sums use Long.parseLong, as in the hour-order
                        // branch.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getMonthOrder()).toString()) + entityListGrouped
                                        .get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()
                                        .intValue());
                    }
                } else {
                    entity.setName(
                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                        .getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The title and y-axis both use the Answered_call_count key.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Answered_call_count"))
                .yAxisTitle(bundle.getString("Answered_call_count")).series(series).build();
    }

	/**
	 * Builds the unanswered-call count bar report for sites: one series per site,
	 * each bucketed according to the requested date type.
	 */
	@Override
	public BarReportResponse getSiteUnansweredCountData(CallListReportRequest callListReportRequest, User user) {
		// res is the "messages" bundle for the user's locale; it supplies Other and
		// Missed_call_count.
		ResourceBundle res = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		// Decides whether the minute-range tests below take part in choosing the slot field.
		boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
		// difference between start and end in minutes, inclusive
		Long minDiff = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(), callListReportRequest.getDateEnd())+1l;

		// Rows come from the key "unansweredcount" and are read through getUnansweredCount.
		List<BarChartReportEntity> BarChartReportEntities = siteBarReportRepository.getSiteCosts(callListReportRequest, "unansweredcount");
		
		// Collects one series per site group; it stays empty when no branch matches or when no
		// rows come back.
		ArrayList<BarChartSeriesEntity> seriesEntities = new ArrayList<BarChartSeriesEntity>();

		// group by site
		Map<Object, List<BarChartReportEntity>> groupOrganizedList = 
				BarChartReportEntities.stream()
		                .collect(Collectors.groupingBy(w -> w.getSiteId()));
	
		// column labels of the chart
		ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportRequest, res, groupOrganizedList);


		// 1441l, with a lowercase suffix, is the same long literal as 1441L. Relative ranges up to
		// it index by getHourOrder.
		if (isRelativeDate && minDiff <= 1441l) {
			// relative range up to one day: buckets by hour order
			for(int i =0; i < groupOrganizedList.keySet().size(); ++i) { 
				// Each site gets a new entity whose stack value "1" is the same for every site.
				BarChartSeriesEntity bar = new BarChartSeriesEntity(); // yeni site listesi eklentisi
				bar.setStack("1");
				ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
				
				// The first row's site id decides whether the whole group is the catch-all.
				if(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					bar.setName(res.getString("Other"));
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						// The catch-all adds getUnansweredCount().intValue() to the parsed long
						// slot. Hour order 0 rows with 1 and 2 unanswered calls leave slot 0 at 3.
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getHourOrder(),
								Long.parseLong(dataArray.get(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getHourOrder()).toString())+
								groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
					}
				}
				else {
					bar.setName(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteName());
					// This for has no braces, so its body is only the dataArray.set on the next
					// line. Each row overwrites its hour-order slot with getUnansweredCount.
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j)
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getHourOrder(),groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount());
				}
				// The list is attached once the loop has placed every row of this site.
				bar.setData(dataArray);
				seriesEntities.add(bar);
			}
		}
		else if (callListReportRequest.getDateType().intValue() == 1 ||
					callListReportRequest.getDateType().intValue() == 2) {
			// buckets by hour of day
			for(int i =0; i < groupOrganizedList.keySet().size(); ++i) { 
				// Types 1 and 2 use getHour() directly as the slot index.
				BarChartSeriesEntity bar = new BarChartSeriesEntity(); // yeni site listesi eklentisi
				bar.setStack("1");
				ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
				
				if(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					bar.setName(res.getString("Other"));
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						// Integer-based catch-all sum for the hour slot, stored as an Integer.
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getHour(),
								Integer.parseInt(dataArray.get(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getHour()).toString())+
								groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
					}
					
				}
				else {
					bar.setName(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteName());
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						// Named sites store the row's unanswered count in its hour slot, replacing
						// any earlier value.
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getHour(),
								groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount());
					}
				}
				bar.setData(dataArray);
				seriesEntities.add(bar);

			}
		}else if (callListReportRequest.getDateType().intValue() == 3 ||
					callListReportRequest.getDateType().intValue() == 4) {
			// buckets by day of week
			for(int i =0; i < groupOrganizedList.keySet().size(); ++i) { 
				// Types 3 and 4 subtract one from getDayOfWeek to reach a zero-based slot.
				BarChartSeriesEntity bar = new BarChartSeriesEntity(); // yeni site listesi eklentisi
				bar.setStack("1");
				ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
				
				if(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					bar.setName(res.getString("Other"));
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						// Worked case: catch-all rows with day of week 5 and 1 and 4 unanswered
						// calls leave slot 4 at 5.
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getDayOfWeek()-1,
								Integer.parseInt(dataArray.get(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getDayOfWeek()-1).toString())+
								groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
					}
				}
				else {
					bar.setName(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteName());
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getDayOfWeek()-1,groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount());
					}
				}
				bar.setData(dataArray);
				seriesEntities.add(bar);

			}
		}else if (callListReportRequest.getDateType().intValue() == 5 ||
					callListReportRequest.getDateType().intValue() == 6) {
			// buckets by day of month
			for(int i =0; i < groupOrganizedList.keySet().size(); ++i) { 
				// Types 5 and 6 subtract one from getDay, so day 1 is the first category.
				BarChartSeriesEntity bar = new BarChartSeriesEntity(); // yeni site listesi eklentisi
				bar.setStack("1");
				ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
				
				if(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					bar.setName(res.getString("Other"));
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						// Catch-all rows on the same day add into slot day-1.
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getDay()-1,
								Integer.parseInt(dataArray.get(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getDay()-1).toString())+
								groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
					}
				}
				else {
					bar.setName(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteName());
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getDay()-1,groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount());
					}
				}
				bar.setData(dataArray);
				seriesEntities.add(bar);

			}
		}else if (callListReportRequest.getDateType().intValue() == 7) {
			// buckets by month
			for(int i =0; i < groupOrganizedList.keySet().size(); ++i) { 
				// Type 7 subtracts one from getMonth, so month 1 is slot 0.
				BarChartSeriesEntity bar = new BarChartSeriesEntity(); // yeni site listesi eklentisi
				bar.setStack("1");
				ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
				
				if(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					bar.setName(res.getString("Other"));
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						// Catch-all monthly unanswered counts accumulate with Integer arithmetic.
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getMonth()-1,
								Integer.parseInt(dataArray.get(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getMonth()-1).toString())+
								groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
					}
					
				}
				else {
					bar.setName(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteName());
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getMonth()-1,groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount());
					}
				}
				bar.setData(dataArray);
				seriesEntities.add(bar);

			}
		}else if (callListReportRequest.getDateType().intValue() != 8 && (!isRelativeDate || minDiff < 525600l)) {
			// The outer test above admits any type except 8 when the range is not relative, and
			// relative ranges under 525600. This inner test picks order days for relative ranges
			// up to 44641 or for types 10 and 11. A non-relative type that is not 1 to 8, 10 or 11
			// enters the outer branch but matches neither inner test, so no series is added.
			if (isRelativeDate && minDiff <= 44641l || callListReportRequest.getDateType().intValue() == 10 || callListReportRequest.getDateType().intValue() == 11) {
				// buckets by day order
				for(int i =0; i < groupOrganizedList.keySet().size(); ++i) { 
					// One series per site, with slots indexed by getOrderDays starting at 0.
					BarChartSeriesEntity bar = new BarChartSeriesEntity(); // yeni site listesi eklentisi
					bar.setStack("1");
					ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
					
					if(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteId() == -1) {
						bar.setName(res.getString("Other"));
						for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
							// Worked case: catch-all rows on order day 3 with 2 and 6 unanswered
							// calls leave slot 3 at 8.
							dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getOrderDays(),
									Integer.parseInt(dataArray.get(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getOrderDays()).toString())+
									groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
						}
					}
					else {
						bar.setName(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteName());
						for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
							// Named sites store their unanswered count in the order-days slot
							// directly.
							dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getOrderDays(),groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount());
						}
					}
					bar.setData(dataArray);
					seriesEntities.add(bar);

				}
			}else if (isRelativeDate && minDiff <= 525601l) {
				// buckets by month order
				for(int i =0; i < groupOrganizedList.keySet().size(); ++i) { 
					// Only relative ranges between 44642 and 525599 get here, because the outer
					// test required a value under 525600. The 525601 bound therefore never
					// decides.
					BarChartSeriesEntity bar = new BarChartSeriesEntity(); // yeni site listesi eklentisi
					bar.setStack("1");
					ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
					
					if(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteId() == -1) {
						bar.setName(res.getString("Other"));
						for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
							// Month-order catch-all sums use Long.parseLong, as in the hour-order
							// branch.
							dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getMonthOrder(),
									Long.parseLong(dataArray.get(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getMonthOrder()).toString())+
									groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
						}
					}
					else {
						bar.setName(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteName());
						for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
							dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getMonthOrder(),groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount());
						}
					}
					bar.setData(dataArray);
					seriesEntities.add(bar);

				}
			}
		}else {
			// buckets by year order
			for(int i =0; i < groupOrganizedList.keySet().size(); ++i) { 
				// The final else catches exactly what the outer test excluded, type 8 and relative
				// ranges of 525600 or more, provided no earlier branch matched. It indexes by
				// getYearOrder.
				BarChartSeriesEntity bar = new BarChartSeriesEntity(); // yeni site listesi eklentisi
				bar.setStack("1");
				ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
				
				if(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteId() == -1) {
					bar.setName(res.getString("Other"));
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						// Year-order catch-all sums parse with Integer.parseInt before adding.
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getYearOrder(),
								Integer.parseInt(dataArray.get(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getYearOrder()).toString())+
								groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount().intValue());
					}
				}
				else {
					bar.setName(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(0).getSiteName());
					for(int j = 0; j < groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).size(); ++j) { 
						dataArray.set(groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getYearOrder(),groupOrganizedList.get(groupOrganizedList.keySet().toArray()[i]).get(j).getUnansweredCount());
					}
				}
				bar.setData(dataArray);
				seriesEntities.add(bar);

			}
		}
		
		// The title and y-axis both use the Missed_call_count key.
		return BarReportResponse.builder()
				.categories(columnLabelArray)
				.reportTitle(res.getString("Missed_call_count"))
				.yAxisTitle(res.getString("Missed_call_count"))
				.series(seriesEntities)
				.build();
	}

    // Builds the missed-call bar chart per site, grouping entities by site and filling each
    // series with counts placed by the time unit of the requested date type.
    @Override
    public BarReportResponse getSiteMissedCountData(CallListReportRequest callListReportRequest, User user) {
        // resourceBundle supplies Other and the User_unanswered_call_count title for the user's
        // locale.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // dateTypeCheck is true for types listed in RELATIVE_DATE_TYPES; only then do the dateDiff
        // tests apply.
        boolean dateTypeCheck = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        // dateDiff carries the same +1 as minDiff in the other methods, so a one-day range gives
        // 1441.
        Long dateDiff = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(),callListReportRequest.getDateEnd()) + 1;

        // Rows come from the key "missedcount" and are read through getMissedCount.
        List<BarChartReportEntity> siteReportEntityList = siteBarReportRepository.getSiteCosts(callListReportRequest, "missedcount");

        ArrayList<BarChartSeriesEntity> seriesArray = new ArrayList<>();
        // Each site id maps to one non-empty list of rows.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = siteReportEntityList.stream().collect(Collectors.groupingBy(w -> w.getSiteId()));

        // The label count fixes the length of every series' data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportRequest,resourceBundle,entityListGrouped);
        // Relative ranges up to 1441 index by getHourOrder; this test runs before any explicit
        // type check.
        if(dateTypeCheck && dateDiff <= 1441){
            // m walks the map's keys in iteration order; the same m always reaches the same site
            // within the loop.
            for(int m = 0; m<entityListGrouped.keySet().size(); m++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objectArrayList = barChartUtility.fillWithZeros(columnLabelArray.size());

                // A first-row site id of -1 marks the whole group as the catch-all.
                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteId() == -1 ){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        // getMissedCount is added to the parsed long without intValue(). Hour
                        // order 5 rows with 2 and 3 missed calls leave slot 5 at 5.
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getHourOrder(),
                                (Long.parseLong(objectArrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount() )
                        );
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteName());
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        // Named sites write each row's missed count into its hour-order slot; a
                        // repeated slot keeps the last row.
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount());
                    }
                }

                barChartSeriesEntity.setData(objectArrayList);

                seriesArray.add(barChartSeriesEntity);
            }
        }
        else if(callListReportRequest.getDateType() == 1 || callListReportRequest.getDateType() == 2){
            // Types 1 and 2 index by getHour() directly.
            for(int m = 0; m<entityListGrouped.keySet().size(); m++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objectArrayList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteId() == -1 ){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        // The catch-all parses the slot with Integer.parseInt and adds
                        // getMissedCount for the hour.
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getHour(),
                                (Integer.parseInt(objectArrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount() )
                        );
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteName());
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount());
                    }
                }
                barChartSeriesEntity.setData(objectArrayList);

                seriesArray.add(barChartSeriesEntity);
            }
        }
        else if(callListReportRequest.getDateType() == 3 || callListReportRequest.getDateType() == 4){
            // Types 3 and 4 use day of week minus one, so 1 maps to slot 0.
            for(int m = 0; m<entityListGrouped.keySet().size(); m++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objectArrayList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteId() == -1 ){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        // Worked case: catch-all rows with day of week 6 and 1 and 1 missed calls
                        // leave slot 5 at 2.
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getDayOfWeek()-1,
                                (Integer.parseInt(objectArrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getDayOfWeek()-1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount() )
                        );
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteName());
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getDayOfWeek()-1, entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount());
                    }
                }
                barChartSeriesEntity.setData(objectArrayList);

                seriesArray.add(barChartSeriesEntity);
            }

        }
        else if(callListReportRequest.getDateType() == 5 || callListReportRequest.getDateType() == 6){
            // Types 5 and 6 use day minus one, so day 15 maps to slot 14.
            for(int m = 0; m<entityListGrouped.keySet().size(); m++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objectArrayList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteId() == -1 ){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        // Catch-all rows sharing a day add their missed counts in slot day-1.
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getDay()-1,
                                (Integer.parseInt(objectArrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getDay()-1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount() )
                        );
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteName());
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getDay()-1, entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount());
                    }
                }
                barChartSeriesEntity.setData(objectArrayList);

                seriesArray.add(barChartSeriesEntity);
            }
        }

        else if(callListReportRequest.getDateType() == 7){
            // Type 7 uses month minus one, so month 3 maps to slot 2.
            for(int m = 0; m<entityListGrouped.keySet().size(); m++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();

                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objectArrayList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteId() == -1 ){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        // Catch-all monthly missed counts accumulate in slot month-1.
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMonth()-1,
                                (Integer.parseInt(objectArrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMonth()-1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount() )
                        );
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteName());
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMonth()-1, entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount());
                    }
                }
                barChartSeriesEntity.setData(objectArrayList);
                seriesArray.add(barChartSeriesEntity);
            }
        }
        else if(callListReportRequest.getDateType() == 8 || (dateTypeCheck && dateDiff >= 525600)){
            // Type 8 or a relative range of at least 525600 uses getYearOrder directly as the
            // slot.
            for(int m = 0; m<entityListGrouped.keySet().size(); m++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();

                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objectArrayList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteId() == -1 ){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        // Year-order catch-all sums parse the slot with Integer.parseInt before
                        // adding.
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getYearOrder(),
                                (Integer.parseInt(objectArrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount() )
                        );
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteName());
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount());
                    }
                }
                barChartSeriesEntity.setData(objectArrayList);
                seriesArray.add(barChartSeriesEntity);
            }
        }
        else if((dateTypeCheck && dateDiff <= 44641) || callListReportRequest.getDateType() == 10 || callListReportRequest.getDateType() == 11){
            // Relative ranges of at most 44641, and types 10 and 11, use getOrderDays.
            for(int m = 0; m<entityListGrouped.keySet().size(); m++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objectArrayList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteId() == -1 ){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        // Worked case: catch-all rows on order day 10 with 4 and 1 missed calls
                        // leave slot 10 at 5.
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getOrderDays(),
                                (Integer.parseInt(objectArrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount() )
                        );
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteName());
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount());
                    }
                }
                barChartSeriesEntity.setData(objectArrayList);

                seriesArray.add(barChartSeriesEntity);
            }
        }
        else if(dateTypeCheck && dateDiff <= 525601){
            // A relative range reaching here lies between 44642 and 525599, since the year test
            // took 525600 and up. Unmatched types add no series.
            for(int m = 0; m<entityListGrouped.keySet().size(); m++){
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> objectArrayList = barChartUtility.fillWithZeros(columnLabelArray.size());

                if(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteId() == -1 ){
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        // Month-order catch-all sums use Long.parseLong.
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMonthOrder(),
                                (Long.parseLong(objectArrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMonthOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount() )
                        );
                    }
                }
                else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(0).getSiteName());
                    for(int inner = 0; inner < entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).size(); inner++){
                        objectArrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[m]).get(inner).getMissedCount());
                    }
                }
                barChartSeriesEntity.setData(objectArrayList);

                seriesArray.add(barChartSeriesEntity);
            }
        }
        // The title and y-axis both use the User_unanswered_call_count key; categories are the
        // label list.
        BarReportResponse barReportResponse = BarReportResponse.builder().categories(columnLabelArray).reportTitle(resourceBundle.getString("User_unanswered_call_count")).yAxisTitle(resourceBundle.getString("User_unanswered_call_count")).series(seriesArray).build();
        return barReportResponse;
    }

    /**
     * Short-answered chart: rows under "shortansweredcount" are read through getShortAnsweredCount
     * and titled with the Short_duration_count key.
     */
    @Override
    public BarReportResponse getSiteShortAnsweredCountData(CallListReportRequest callListReportRequest, User user) {
        // Declared up front and assigned once from the builder at the end.
        BarReportResponse barReportResponse;

        //get localized message bundle
        ResourceBundle messageBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Types in RELATIVE_DATE_TYPES are charted by range length; others by their number.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());

        //calculate minute difference between start and end date
        Long minDiff = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(), callListReportRequest.getDateEnd()) + 1;

        //get site short answered count data
        List<BarChartReportEntity> datas = siteBarReportRepository.getSiteCosts(callListReportRequest,"shortansweredcount");

        // One entry per site group ends up here, in key-iteration order.
        ArrayList<BarChartSeriesEntity> barChartSeriesEntities = new ArrayList<>();

        //group report content by site
        Map<Object, List<BarChartReportEntity>> entityListGrouped = datas.stream()
                .collect(Collectors.groupingBy(w -> w.getSiteId()));

        // Each series gets exactly one slot per label built here.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportRequest, messageBundle, entityListGrouped);

        // A minDfiff of 1440 gives 1441, which still passes this test.
        if (isRelativeDate && minDiff <= 1441) {
            //relative date range of at most one day is grouped by hour order
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {

                // A fresh entity per site keeps series values from leaking between sites.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                // The zero-filled list guarantees a value for every category, even where this site
                // has no row.
                ArrayList<Object> seriesDatas = barChartUtility.fillWithZeros(columnLabelArray.size());

                //if site id is -1 make other name
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteId() == -1) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        // getShortAnsweredCount is added to the parsed long. Hour order 2 rows
                        // with 1 and 3 short answers leave slot 2 at 4.
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getHourOrder(), Long.parseLong(seriesDatas.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                    //else set site name
                } else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteName());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        // Named sites overwrite the hour-order slot with each row's short-answered
                        // count.
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                }

                barChartSeriesEntity.setData(seriesDatas);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }
            //date type 1 or 2 is grouped by hour
        } else if ((callListReportRequest.getDateType() == 1) || (callListReportRequest.getDateType() == 2)) {
            // A new entity and zero-filled list are made for each site in the hour branch.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> seriesDatas = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteId() == -1) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        // The catch-all adds each row's count to the Integer-parsed hour slot.
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getHour(), Integer.parseInt(seriesDatas.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getHour()).toString()) + (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount()));
                    }
                } else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteName());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        // A named site's row replaces its hour slot; a repeated hour keeps the
                        // last row.
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                }

                barChartSeriesEntity.setData(seriesDatas);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }
            //date type 3 or 4 is grouped by day of week
        } else if ((callListReportRequest.getDateType() == 3) || (callListReportRequest.getDateType() == 4)) {
            // Slots here come from getDayOfWeek() minus one.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> seriesDatas = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteId() == -1) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        // Worked case: catch-all rows with day of week 1 and 2 and 2 short answers
                        // leave slot 0 at 4.
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getDayOfWeek() - 1, Integer.parseInt(seriesDatas.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getDayOfWeek() - 1).toString()) + (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount()));
                    }
                } else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteName());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                }

                barChartSeriesEntity.setData(seriesDatas);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }
            //date type 5 or 6 is grouped by day
        } else if ((callListReportRequest.getDateType() == 5) || (callListReportRequest.getDateType() == 6)) {
            // Slots here come from getDay() minus one.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> seriesDatas = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteId() == -1) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        // Catch-all rows on one day add into slot day-1.
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getDay() - 1, Integer.parseInt(seriesDatas.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getDay() - 1).toString()) + (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount()));
                    }

                } else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteName());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                }

                barChartSeriesEntity.setData(seriesDatas);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }
            //date type 7 is grouped by month
        } else if ((callListReportRequest.getDateType() == 7)) {
            // Slots here come from getMonth() minus one.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> seriesDatas = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteId() == -1) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        // Catch-all monthly short-answered counts add up in slot month-1.
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getMonth() - 1, Integer.parseInt(seriesDatas.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getMonth() - 1).toString()) + (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount()));
                    }
                } else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteName());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                }
                barChartSeriesEntity.setData(seriesDatas);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }
            //date type 8 or a relative range of a year or more is grouped by year order
        } else if ((callListReportRequest.getDateType() == 8) || (isRelativeDate && minDiff >= 525600)) {
            // Year order is the slot itself, so year order 0 is the first category.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> seriesDatas = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteId() == -1) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        // The catch-all sums short-answered counts per year-order slot, parsing
                        // with Integer.parseInt.
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getYearOrder(), Integer.parseInt(seriesDatas.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getYearOrder()).toString()) + (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount()));
                    }
                } else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteName());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                }

                barChartSeriesEntity.setData(seriesDatas);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }
            //relative range of at most a month, or date type 10 or 11, is grouped by day order
        } else if ((isRelativeDate && minDiff <= 44641) || (callListReportRequest.getDateType() == 10) || (callListReportRequest.getDateType() == 11)) {
            // Order days are used directly, with order 0 as the first slot.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> seriesDatas = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteId() == -1) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        // Worked case: catch-all rows on order day 2 with 1 and 1 short answers
                        // leave slot 2 at 2.
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getOrderDays(), Integer.parseInt(seriesDatas.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getOrderDays()).toString()) + (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount()));
                    }
                } else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteName());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                }

                barChartSeriesEntity.setData(seriesDatas);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }

        } else if (isRelativeDate && minDiff <= 525601) {
            // Relative ranges between 44642 and 525599 reach this month-order branch. A type
            // matching no branch leaves the series list empty.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> seriesDatas = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteId() == -1) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        // Month-order catch-all sums use Long.parseLong.
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getMonthOrder(), Long.parseLong(seriesDatas.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                } else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteName());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                }

                barChartSeriesEntity.setData(seriesDatas);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }
        }
        // Builds the response with the label list as categories and Short_duration_count as title
        // and axis.
        barReportResponse = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messageBundle.getString("Short_duration_count"))
                .yAxisTitle(messageBundle.getString("Short_duration_count"))
                .series(barChartSeriesEntities).build();
        // Returns the single response built above.
        return barReportResponse;
    }

    /**
     * Busy chart: rows under "bcount" are read through getBusyCount and titled with the Busy_count
     * key.
     */
    @Override
    public BarReportResponse getSiteBusyCountData(CallListReportRequest reportRequest, User user) {
        // rs supplies Other and Busy_count in the user's language.
        ResourceBundle rs = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Gates the minute-range tests below.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequest.getDateType());
        // One is added so that the 24*60+1 style bounds accept exact whole-day ranges.
        Long minDiff = dateTimeUtility.minDfiff(reportRequest.getDateStart(), reportRequest.getDateEnd()) + 1;
        // The key "bcount" selects busy rows from the same getSiteCosts call used by every chart.
        List<BarChartReportEntity> list = siteBarReportRepository.getSiteCosts(reportRequest,"bcount");
        // Collects one series per site group.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();

        // prepare the data points according to the request type
        Map<Object, List<BarChartReportEntity>> entityListGrouped = list.stream().collect(Collectors.groupingBy(w -> w.getSiteId()));
        // The number of labels fixes the number of slots per series.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(reportRequest, rs, entityListGrouped);


        // fill with values
        if (isRelativeDate && minDiff <= 24 * 60 + 1) { // day column
            // Relative ranges up to 24*60+1, which is 1441, index by getHourOrder.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // A first-row site id of -1 makes the group the catch-all series.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(rs.getString("Other"));
                    // This for has no braces; its body is the single data.set that follows. Hour
                    // order 1 rows with 2 and 2 busy counts leave slot 1 at 4.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    // A braceless for: each named-site row overwrites its hour-order slot with
                    // getBusyCount.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                // The series gets its list after all rows are placed.
                entity.setData(data);
                series.add(entity);
            }
        } else if (reportRequest.getDateType() == 1 || reportRequest.getDateType() == 2) {
            // Types 1 and 2 use getHour() directly as the slot.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(rs.getString("Other"));
                    // The catch-all hour slot accumulates busy counts through Integer.parseInt.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    // Named-site busy counts replace the hour slot one row at a time.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (reportRequest.getDateType() == 3 || reportRequest.getDateType() == 4) { // day of week
            // Day of week 1 maps to slot 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(rs.getString("Other"));
                    // Worked case: catch-all rows with day of week 4 and 3 and 1 busy counts leave
                    // slot 3 at 4.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (reportRequest.getDateType() == 5 || reportRequest.getDateType() == 6) { // day of month
            // Day 1 maps to slot 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(rs.getString("Other"));
                    // Catch-all busy counts on the same day add into slot day-1.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (reportRequest.getDateType() == 7) { // monthly
            // Month 1 maps to slot 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(rs.getString("Other"));
                    // Catch-all busy counts for a month accumulate in slot month-1.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (reportRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 60 * 24 * 365)) { // yearly & custom - year
            // 60*24*365 is 525600, so relative ranges of that length or more, and type 8, chart by
            // getYearOrder.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(rs.getString("Other"));
                    // Year-order catch-all sums parse the slot with Integer.parseInt.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && (minDiff <= 24 * 60 * 31 + 1)) ||
                reportRequest.getDateType() == 10 || reportRequest.getDateType() == 11) { // month(custom) - this / last
            // 24*60*31+1 is 44641; relative ranges within it, and types 10 and 11, use
            // getOrderDays.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(rs.getString("Other"));
                    // Worked case: catch-all rows on order day 0 with 5 and 2 busy counts leave
                    // slot 0 at 7.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 24 * 60 * 365 + 1) { // year(custom)
            // 24*60*365+1 is 525601, but only relative ranges between 44642 and 525599 reach here,
            // because the year test took 525600 and up.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    entity.setName(rs.getString("Other"));
                    // Month-order catch-all sums use Long.parseLong.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // Response titled and labelled with Busy_count; series stays empty when no branch matched.
        BarReportResponse barReportResponse = BarReportResponse.builder().categories(columnLabelArray).reportTitle(rs.getString("Busy_count"))
                .yAxisTitle(rs.getString("Busy_count")).series(series).build();
        // Returns the response built on the line above.
        return barReportResponse;
    }

    /**
     * Fault chart: rows under "isfault" are read through getFaultCount and titled with the
     * Fault_counts key.
     */
    @Override
    public BarReportResponse getSiteFaultCountData(CallListReportRequest request, User user) {
        // messages supplies Other and Fault_counts in the user's language.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Only relative types take part in the range-based choices below.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to minDfiff, matching bounds such as 1441L and 44641L.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // The key "isfault" selects the rows; each carries a fault count for its slot.
        List<BarChartReportEntity> entities = siteBarReportRepository.getSiteCosts(request, "isfault");
        /* Data Processing */
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // The classifier is wrapped in parentheses but works like the others: one non-empty list
        // per site id.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy((w) -> w.getSiteId()));
        // The label count fixes the length of every series' data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);
        /*HOUR*/
        if (isRelativeDate && minDiff <= 1441L) {
            // One series per site, in key-iteration order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // intValue() compares the site id numerically with -1.
                if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()).intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The catch-all adds getFaultCount to the parsed long slot. Hour order 6
                        // rows with 1 and 4 faults leave slot 6 at 5.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named sites overwrite the hour-order slot with getFaultCount; the last
                        // row wins on a shared slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }


                // The list is attached once all rows of this site are placed.
                entity.setData(data);
                series.add(entity);
            }
        }
        /* HOUR OF DAY */
        else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Types 1 and 2 use getHour() as the slot, so hour 0 is the first category.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()).intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The catch-all hour slot accumulates faults through Integer.parseInt.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        /* DAY OF WEEK */
        else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Day of week 1 maps to slot 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()).intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Worked case: catch-all rows with day of week 2 and 1 and 1 faults leave
                        // slot 1 at 2.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        /* DAY OF MONTH */
        else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Day 1 maps to slot 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()).intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Catch-all faults on one day add into slot day-1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        /* MONTH OF YEAR - MONTH */
        else if (request.getDateType() == 7) {
            // Month 1 maps to slot 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()).intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Catch-all monthly faults accumulate in slot month-1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        /* YEAR ORDER */
        else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600L)) {
            // Type 8 or a relative range of at least 525600 charts by getYearOrder.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()).intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Year-order catch-all sums parse with Integer.parseInt.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }
        /* ORDER DAYS */
        else if ((isRelativeDate && minDiff <= 44641L) || request.getDateType() == 10 || request.getDateType() == 11) {
            // Relative ranges of at most 44641, and types 10 and 11, use getOrderDays from 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()).intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Worked case: catch-all rows on order day 5 with 2 and 3 faults leave
                        // slot 5 at 5.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        /*MONTH ORDER*/
        else if (isRelativeDate && minDiff <= 525601L) {
            // Relative ranges between 44642 and 525599 reach this month-order branch, because the
            // year test took 525600 and up.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()).intValue() == -1) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month-order catch-all sums use Long.parseLong.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }

        // Builds the response with Fault_counts as title and axis; series stays empty for
        // unmatched types.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(messages.getString("Fault_counts")).yAxisTitle(messages.getString("Fault_counts")).series(series).build();
    }

    /**
     * The only constructor, so Spring supplies the three collaborators through it. The fields are
     * assigned nowhere else in this class.
     */
    public SiteBarReportService(BarChartUtility barChartUtility, DateTimeUtility dateTimeUtility, ISiteBarReportRepository siteBarReportRepository) {
        this.barChartUtility = barChartUtility;
       this.dateTimeUtility=dateTimeUtility;
       this.siteBarReportRepository=siteBarReportRepository;
    }

    /**
     * Unique-personnel chart: rows under "UNIQUEPERSONCOUNTBYORGANIZATION" are read through
     * getUniquePersonnalCount and titled with the Unique_personnel_count key.
     */
    @Override
    public BarReportResponse getSitePersonnalData(CallListReportRequest request, User user) {

        // bundle supplies Other and Unique_personnel_count in the user's language.
        ResourceBundle bundle = ResourceBundle.getBundle("messages",new Locale(user.getLocale()));


        // Gates the minute-range tests below.
        boolean isRelativeDate=Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // final keeps minDiff from being reassigned; it carries the same +1 as in the other
        // methods.
        final Long minDiff=dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd())+1L;

        // Rows come from the key "UNIQUEPERSONCOUNTBYORGANIZATION".
        List<BarChartReportEntity> entities=siteBarReportRepository.getSiteCosts(request, "UNIQUEPERSONCOUNTBYORGANIZATION");
        // Collects one series per site group.
        ArrayList<BarChartSeriesEntity> series=new ArrayList<>();
        // Each site id maps to one non-empty list of rows.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getSiteId()));


        // Every series list below has one slot per label built here.
        ArrayList<String> columnLabelArray =barChartUtility.prepareLabelList(request,bundle,entityListGrouped);




        // 24*60+1 is 1441; relative ranges within it index by getHourOrder.
        if(isRelativeDate && minDiff<=(24*60+1) ){


            // One series per site, in the map's key order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity=new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data=barChartUtility.fillWithZeros(columnLabelArray.size());
                // The first row's site id of -1 marks the catch-all group.
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()==-1 ){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j< entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Catch-all rows add their unique counts into the slot as they come; rows
                        // are not de-duplicated here. Hour order 3 rows with 2 and 5 leave slot 3
                        // at 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j< entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named sites overwrite the hour-order slot with each row's unique count.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }


                // The list is attached once all rows of this site are placed.
                entity.setData(data);
                series.add(entity);
            }
        }else if(  request.getDateType()==1 || request.getDateType()==2 ) {

            // Types 1 and 2 use getHour() as the slot.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()==-1 ){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The catch-all hour slot accumulates unique counts through
                        // Integer.parseInt.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named site's row replaces its hour slot, so the last row wins on a
                        // repeated hour.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }



        }else if(  request.getDateType()==3 || request.getDateType()==4 ) {


            // Day of week 1 maps to slot 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()==-1 ){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Worked case: catch-all rows with day of week 7 and 1 and 2 unique counts
                        // leave slot 6 at 3.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        }else if(  request.getDateType()==5 || request.getDateType()==6 ) {


            // Day 1 maps to slot 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()==-1 ){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Catch-all unique counts on the same day add into slot day-1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }



        }else if(  request.getDateType()==7 ) {


            // Month 1 maps to slot 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()==-1 ){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Catch-all monthly unique counts accumulate in slot month-1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1,Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }



        }else  if(  request.getDateType()==8 || (isRelativeDate && minDiff>=365*24*60) ) {


            // 365*24*60 is 525600, so relative ranges of that length or more, and type 8, chart by
            // getYearOrder.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()==-1 ){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Year-order catch-all sums parse with Integer.parseInt.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        }else  if( (isRelativeDate && minDiff<=31*24*60+1) || request.getDateType()==10 || request.getDateType()==11){

            // 31*24*60+1 is 44641; relative ranges within it, and types 10 and 11, use
            // getOrderDays.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()==-1 ){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Worked case: catch-all rows on order day 1 with 4 and 4 unique counts
                        // leave slot 1 at 8.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        }else  if( isRelativeDate && minDiff<=365*24*60+1){

            // Relative ranges between 44642 and 525599 reach here; the 365*24*60+1 bound never
            // decides, because the year test took 525600 and up.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteId()==-1 ){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month-order catch-all sums use Long.parseLong.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())+entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        }



        // Builds the response with Unique_personnel_count as title and axis; unmatched types yield
        // no series.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Unique_personnel_count")).yAxisTitle(bundle.getString("Unique_personnel_count")).series(series).build();
    }

}
