/*
 * Builds three stacked bar-chart reports from per-user rows, titled by the UpdateDate,
 * Users_logged_in and Created_Date_Time messages, each with its own repository query and its own
 * T1, T2 or T3 date fields on the request. Each public method writes a default date range into the
 * request when the form lacks its date type, fetches rows, groups them by user name, ranks the
 * groups by total count and gets column labels from BarChartUtility. One branch, chosen from the
 * date type and the span in minDiff, then maps each row's bucket field to a column. The five
 * largest groups get named series, and any further groups are summed into one Other series.
 */
package com.evberex.communicationsuite.services.settings.organization;

import com.evberex.communicationsuite.models.DateRangeParams;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsPersonnelBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsPersonnelBarReportService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;

/**
 * Spring passes the three collaborators through the only constructor, at the end of the class. The
 * methods keep no state of their own between calls, so one instance can serve every request.
 */
@Service
public class SettingsPersonnelBarReportService implements ISettingsPersonnelBarReportService {


    /**
     * Supplies the column labels and the zero-filled data lists. The length of each data list is
     * what every bucket index below must stay within.
     */
    private BarChartUtility barChartUtility;
    /**
     * Used only through minDfiff, which measures the span between a request's start and end dates
     * when the date type is relative.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Runs the three report queries. Each query returns flat rows that carry a user name, a count
     * and the bucket fields that the branches use as column indexes.
     */
    private ISettingsPersonnelBarReportRepository settingsPersonnelBarReportRepository;

      /*
     * این متد برای انتخاب آخرین آپدیت یوزر استفاده میشود
     * */

    @Override
    public BarReportResponse getBarChartOfUpdatedOnOrder(PersonnelListReportRequest request,
                                                         User user, MultiValueMap<String, String> mapForm) {
        // Holds the groups as a list so they can be sorted and then walked by position. The
        // position i later decides whether a group gets its own series or joins Other.
        ArrayList<List<BarChartReportEntity>> entityListGrouped1 = new ArrayList<>();
        // The messages bundle is loaded for the user's locale on every call.
        // ResourceBundle.getString throws MissingResourceException when a key such as Other or
        // UpdateDate is absent, and that fails the whole report.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // A missing t1_date_type form field means no range was chosen, so a default is written
        // into the request: date type 13, delta 1 and time unit 4. The caller's request object is
        // changed in place. The repository receives the request after these setters, so they must
        // stay ahead of that call.
        if (Objects.isNull(mapForm.get("t1_date_type"))) {
            request.setT1DateType(13);
            request.setT1DeltaParameter(1);
            request.setT1TimeUnit(4);
            // The start and end types, deltas and units, alignStart and excludeLastPeriod pass
            // through from the request unchanged. The two nulls and the two false flags are fixed
            // for this default case.
            DateRangeParams dateRangeParams =
                    new DateRangeParams(request.getT1DateType(), null, null,
                            request.getT1DeltaParameter(), request.getT1TimeUnit(), request.getT1StartType(),
                            request.getT1EndType(),
                            request.getT1StartDelta(), request.getT1EndDelta(),
                            request.getT1StartUnit(), request.getT1EndUnit(), request.getAlignStart(),
                            request.getExcludeLastPeriod(), false, false);
            // Turns the default parameters into concrete start and end dates. Both the minDfiff
            // call and the repository query then see these dates on the request.
            DateRange dates = ReportHelper.getStartAndEndDatesByDateTypes(dateRangeParams);
            request.setT1DateStart(dates.getStartDate());
            request.setT1DateEnd(dates.getEndDate());
        }
        // Only date types listed in RELATIVE_DATE_TYPES take the span-based branches. For any
        // other type minDiff stays 0 and every isRelativeDate test below is false, so the explicit
        // type numbers alone pick the branch.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getT1DateType());
        Long minDiff = 0L;
        if (isRelativeDate) {
            // The value compared against the thresholds below is the result of minDfiff plus one.
            // Example: if minDfiff returns 1440, minDiff is 1441 and the first branch is taken; if
            // it returns 1441, minDiff is 1442 and that branch is skipped.
            minDiff = dateTimeUtility.minDfiff(request.getT1DateStart(), request.getT1DateEnd()) + 1;
        }
        // Rows arrive flat. A user may have several rows, and the field that places each row in a
        // column depends on which branch is chosen below.
        List<BarChartReportEntity> entities = settingsPersonnelBarReportRepository.getBarChartOfUpdatedOnOrder(request, user);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // groupingBy without a map supplier builds a HashMap, so key order follows hashing rather
        // than query order. Grouping is by exact user name, so rows with equal names always end up
        // in one group.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                .stream()
                .collect(Collectors.groupingBy(w -> w.getUserName()));


        // Walks the key array from its last element to its first. toArray is rebuilt on each pass
        // but gives the same order each time, because the map is not changed here.
        // stream().toList() returns unmodifiable lists, and the code below only reads them.
        for (int i = entityListGrouped.keySet().size() - 1; i >= 0; i--)
            entityListGrouped1.add((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).stream().toList());

        // Ranks groups by the total count of all their rows, highest first. Example: rows
        // A=[2, 9] and B=[5] put A ahead of B. List.sort is stable, so groups with equal totals
        // keep the reversed key order built above. Every group has at least one row, so get(0)
        // always exists.
        entityListGrouped1.sort((a, b) -> Integer.compare(totalCount(b), totalCount(a)));
        // The labels are built from the unsorted map, not from the ranked list. The trailing 1 is
        // passed where the other two reports pass 2 and 3. Every data list below gets exactly one
        // slot per label.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelListForPersonnelList(request, messages, entityListGrouped, 1);

        // The branches are tried in order and the first match wins, so a relative range of at most
        // 1441 is bucketed by hourOrder before any explicit type is checked. If no branch matches,
        // series stays empty and the response carries only labels and titles.
        if (isRelativeDate && minDiff <= 1441) {
            // Builds one series per ranked group, in rank order, so indexes 0 to 4 hold the five
            // largest totals. Every series gets stack 1.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                // Each series gets its own list of zeros, one per label. A bucket value that is
                // negative or not below the label count makes set throw IndexOutOfBoundsException.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Groups from rank 5 onward are all named Other and add their counts into the
                // slot, so two rows with the same hourOrder are summed. The slot is read back
                // through toString and parseInt because the list holds Objects.
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getHourOrder(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getHourOrder()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    // A top-five group is named after its first row, which always exists. Its
                    // counts are written with set, so if two of its rows share an hourOrder, the
                    // later row replaces the earlier one instead of adding to it.
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getHourOrder(), entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            // Folds every Other series except the last into the last one, slot by slot. Example
            // with 8 groups: series 5 and 6 are added into series 7. With 6 or fewer groups the
            // loop does not run. The (int) casts need each slot to hold an Integer.
            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            // The size is taken once before removing, because each remove shrinks the list.
            // Removing index 5 a total of size minus 6 times drops the folded series and slides
            // the last one down. Example: 8 series lose two, which leaves ranks 0 to 4 plus the
            // combined Other at index 5.
            int size = series.size();
            for (int i = 5; i < size - 1; i++)
                series.remove(5);


        } else if ((request.getT1DateType() == 1 || request.getT1DateType() == 2)) {

            // Explicit date types 1 and 2 use getHour directly as the slot index. Apart from that
            // field, the steps match the hourOrder branch above.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getHour(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getHour()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getHour(), entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();

            for (int i = 5; i < size - 1; i++)
                series.remove(5);


        } else if ((request.getT1DateType() == 3 || request.getT1DateType() == 4)) {
            // Date types 3 and 4 bucket by getDayOfWeek, shifted down by one: a value of 1 fills
            // slot 0, and a value of 0 would throw.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getDayOfWeek() - 1, entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();
            for (int i = 5; i < size - 1; i++)
                series.remove(5);


        } else if ((request.getT1DateType() == 5 || request.getT1DateType() == 6)) {

            // Date types 5 and 6 bucket by getDay minus one. For example, a row with day 15 lands
            // in slot 14, which needs at least 15 labels.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getDay() - 1, Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getDay() - 1).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {

                        data.set(entityListGrouped1.get(i).get(j).getDay() - 1, entityListGrouped1.get(i).get(j).getCount());
                    }

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();
            for (int i = 5; i < size - 1; i++)
                series.remove(5);


        } else if (request.getT1DateType() == 7) {
            // Date type 7 buckets by getMonth minus one, so month 1 fills slot 0 and month 12
            // needs twelve labels.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (i >= 5) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getMonth() - 1).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getMonth() - 1, entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();
            for (int i = 5; i < size - 1; i++)
                series.remove(5);


        } else if ((request.getT1DateType() == 8) || (isRelativeDate && minDiff >= 527040L)) {

            // Date type 8, or a relative span of at least 527040, buckets by getYearOrder, used as
            // a zero-based slot index without any shift.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getYearOrder()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getYearOrder(), entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();

            for (int i = 5; i < size - 1; i++)
                series.remove(5);

        }
        else if ((isRelativeDate && minDiff <= 44641L) || request.getT1DateType() == 10 || request.getT1DateType() == 11) {
            // A relative span reaches this test only above 1441, because the hour branch runs
            // first. Spans from 1442 to 44641, and explicit date types 10 and 11, bucket by
            // getOrderDays as a zero-based index.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getOrderDays()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getOrderDays(), entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();
            for (int i = 5; i < size - 1; i++)
                series.remove(5);


        } else if (isRelativeDate && minDiff <= 525601L) {
            // Relative spans from 44642 to 525601 bucket by getMonthOrder. A relative span from
            // 525602 to 527039 matches no branch at all, and the report then has no series.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getMonthOrder(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getMonthOrder()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getMonthOrder(), entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();
            for (int i = 5; i < size - 1; i++)
                series.remove(5);
        }
        // The same message key titles both the report and the y axis. The categories are the label
        // list that sized every data list.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .series(series)
                .reportTitle(messages.getString("UpdateDate"))
                .yAxisTitle(messages.getString("UpdateDate"))
                .build();
    }
    /*
     * این متد برای انتخاب آخرین زمان لاگین یوزر استفاده میشود
     * */
    @Override
    public BarReportResponse getBarChartOfLoginDateOrder(PersonnelListReportRequest request, User
            user, MultiValueMap<String, String> mapForm) {
        // Follows the same steps as the update report, but with the T2 date fields and the
        // login-date repository query. The two methods share nothing but the injected
        // collaborators.
        ArrayList<List<BarChartReportEntity>> entityListGrouped1 = new ArrayList<>();
        ResourceBundle messages = ResourceBundle
                .getBundle("messages", new Locale(user.getLocale()));
        // When t2_date_type is absent, the default matches the T1 default: date type 13, delta 1
        // and time unit 4, with start and end dates written back into the request before the query
        // runs.
        if (Objects.isNull(mapForm.get("t2_date_type"))) {
            request.setT2DateType(13);
            request.setT2DeltaParameter(1);
            request.setT2TimeUnit(4);
            DateRangeParams dateRangeParams =
                    new DateRangeParams(request.getT2DateType(), null, null,
                            request.getT2DeltaParameter(), request.getT2TimeUnit(), request.getT2StartType(),
                            request.getT2EndType(),
                            request.getT2StartDelta(), request.getT2EndDelta(),
                            request.getT2StartUnit(), request.getT2EndUnit(), request.getAlignStart(),
                            request.getExcludeLastPeriod(), false, false);
            DateRange dates = ReportHelper.getStartAndEndDatesByDateTypes(dateRangeParams);
            request.setT2DateStart(dates.getStartDate());
            request.setT2DateEnd(dates.getEndDate());
        }
        // As in the update report, only relative date types get a measured span; every other type
        // leaves minDiff at 0 and is routed by its number alone.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getT2DateType());
        Long minDiff = 0L;
        if (isRelativeDate) {
            minDiff = dateTimeUtility.minDfiff(request.getT2DateStart(), request.getT2DateEnd()) + 1;
        }

        // The query receives the request after any default dates are set, so the span used for
        // branching and the rows fetched describe the same range.
        List<BarChartReportEntity> entities = settingsPersonnelBarReportRepository.getBarChartOfLoginDateOrder(request, user);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Rows are grouped by exact user name into a HashMap, so the order of keys before ranking
        // depends on hashing.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                .stream()
                .collect(Collectors.groupingBy(w -> w.getUserName()));


        // Keys are walked from last to first here too, so equal totals rank the same way as
        // in the update report.
        for (int i = entityListGrouped.keySet().size() - 1; i >= 0; i--)
            entityListGrouped1.add((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).stream().toList());

        entityListGrouped1.sort((a, b) -> Integer.compare(totalCount(b), totalCount(a)));
        // The labels come from the unsorted map, with selector 2. Their count fixes the length of
        // every data list built below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelListForPersonnelList(request, messages, entityListGrouped, 2);
        // The first match wins here as well: relative spans up to 1441 take hourOrder before the
        // explicit date types 1 to 8 are tried.
        if (isRelativeDate && minDiff <= 1441) {
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // From rank 5 onward the counts are summed into the shared Other name, so repeated
                // hourOrder values accumulate.
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getHourOrder(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getHourOrder()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    // Top-five groups take the name of their first row, and a repeated hourOrder
                    // within one group keeps only the last count written.
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getHourOrder(), entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            // Adds each middle Other series into the last series. With 7 groups only series 5 is
            // folded into series 6.
            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            // Example with 7 series: one removal at index 5 leaves six series, the last being the
            // combined Other.
            int size = series.size();
            for (int i = 5; i < size - 1; i++)
                series.remove(5);


        } else if ((request.getT2DateType() == 1 || request.getT2DateType() == 2)) {
            // Explicit date types 1 and 2 place each row at getHour, with no offset.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getHour(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getHour()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getHour(), entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();


            for (int i = 5; i < size - 1; i++)
                series.remove(5);


        } else if ((request.getT2DateType() == 3 || request.getT2DateType() == 4)) {
            // Date types 3 and 4 use getDayOfWeek minus one, so a day value of 1 maps to the first
            // column.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getDayOfWeek() - 1, entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();
            for (int i = 5; i < size - 1; i++)
                series.remove(5);


        } else if ((request.getT2DateType() == 5 || request.getT2DateType() == 6)) {

            // Date types 5 and 6 use getDay minus one, so day 1 is slot 0.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getDay() - 1, Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getDay() - 1).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {

                        data.set(entityListGrouped1.get(i).get(j).getDay() - 1, entityListGrouped1.get(i).get(j).getCount());
                    }

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();
            for (int i = 5; i < size - 1; i++)
                series.remove(5);


        } else if (request.getT2DateType() == 7) {
            // Date type 7 uses getMonth minus one, so month 3 fills slot 2.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (i >= 5) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getMonth() - 1).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getMonth() - 1, entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();

            for (int i = 5; i < size - 1; i++)
                series.remove(5);


        } else if ((request.getT2DateType() == 8) || (isRelativeDate && minDiff >= 527040L)) {
            // Date type 8, or a relative span of 527040 or more, indexes by getYearOrder with no
            // shift.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getYearOrder()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getYearOrder(), entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();


            for (int i = 5; i < size - 1; i++)
                series.remove(5);

        }
        else if ((isRelativeDate && minDiff <= 44641L) || request.getT2DateType() == 10 || request.getT2DateType() == 11) {


            // Reached by relative spans from 1442 to 44641 or by date types 10 and 11, and indexed
            // by getOrderDays.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getOrderDays()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getOrderDays(), entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();
            for (int i = 5; i < size - 1; i++)
                series.remove(5);
        }

        else if (isRelativeDate && minDiff <= 525601L) {

            // Relative spans from 44642 to 525601 index by getMonthOrder. Any case that matches no
            // branch leaves series empty.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getMonthOrder(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getMonthOrder()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getMonthOrder(), entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();
            for (int i = 5; i < size - 1; i++)
                series.remove(5);
        }

        // The title and the y axis both use the Users_logged_in message.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .series(series)
                .reportTitle( messages
                        .getString("Users_logged_in"))
                .yAxisTitle(messages
                        .getString("Users_logged_in"))
                .build();

    }
    /*
     * این متد برای انتخاب زمان ایجاد یوزر استفاده میشود
     * */
    @Override
    public BarReportResponse getBarChartOfCreatedByOrder(PersonnelListReportRequest request,
                                                         User user, MultiValueMap<String, String> mapForm) {
        // Follows the same steps with the T3 date fields and the creation query, and adds a
        // renaming pass before grouping.
        ArrayList<List<BarChartReportEntity>> entityListGrouped1 = new ArrayList<>();
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // When t3_date_type is absent, the default uses delta 12 instead of the 1 used by the
        // other two reports, with date type 13 and time unit 4.
        if (Objects.isNull(mapForm.get("t3_date_type"))) {
            request.setT3DateType(13);
            request.setT3DeltaParameter(12);
            request.setT3TimeUnit(4);
            DateRangeParams dateRangeParams =
                    new DateRangeParams(request.getT3DateType(), null, null,
                            request.getT3DeltaParameter(), request.getT3TimeUnit(), request.getT3StartType(),
                            request.getT3EndType(),
                            request.getT3StartDelta(), request.getT3EndDelta(),
                            request.getT3StartUnit(), request.getT3EndUnit(), request.getAlignStart(),
                            request.getExcludeLastPeriod(), false, false);
            DateRange dates = ReportHelper.getStartAndEndDatesByDateTypes(dateRangeParams);
            request.setT3DateStart(dates.getStartDate());
            request.setT3DateEnd(dates.getEndDate());
        }
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getT3DateType());
        Long minDiff = 0L;
        if (isRelativeDate) {
            // Only relative date types get a span; the +1 follows the same rule as the other two
            // reports.
            minDiff = dateTimeUtility.minDfiff(request.getT3DateStart(), request.getT3DateEnd()) + 1;
        }

        // Rows come back with raw user names, and some of them are literal source labels that are
        // translated just below.
        List<BarChartReportEntity> entities = settingsPersonnelBarReportRepository.getBarChartOfCreatedByOrder(request, user);

        // Three literal names are replaced in place by their localized messages before grouping,
        // so groups and series names show the translated text. If a translation equals a real
        // user's name, the rows of both end up in one group.
        for (BarChartReportEntity x:entities) {
            if ("Created by System".equals(x.getUserName()))
                x.setUserName(messages.getString("Created by System"));
            else if ("User Interface".equals(x.getUserName()))
                x.setUserName(messages.getString("User Interface"));
            else if ("AutoUpdate".equals(x.getUserName()))
                x.setUserName(messages.getString("AutoUpdate"));
        }
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Grouping happens after the renaming, so it works on the translated names.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                .stream()
                .collect(Collectors.groupingBy(w -> w.getUserName()));

        // Unlike the other two reports, keys are walked from first to last. Among groups with
        // equal totals, the order therefore differs from theirs.
        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
            entityListGrouped1.add((entityListGrouped.get(entityListGrouped.keySet().toArray()[i])).stream().toList());
        }
        entityListGrouped1.sort((a, b) -> Integer.compare(totalCount(b), totalCount(a)));
        // The labels use selector 3 and, as in the other reports, come from the unsorted map.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelListForPersonnelList(request, messages, entityListGrouped, 3);
        // Same branch order as before: relative spans up to 1441 go to hourOrder first, and
        // explicit date types are tried only after that.
        if (isRelativeDate && minDiff <= 1441) {
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Groups ranked 5 and beyond share the Other name and sum their counts per
                // hourOrder slot.
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getHourOrder(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getHourOrder()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    // A top-five group's name comes from its first row, and a repeated hourOrder
                    // overwrites the earlier count.
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getHourOrder(), entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            // Folds the middle Other series into the last one. With 5 or 6 groups nothing is
            // folded.
            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            // Removes the folded series from index 5 until only the top five and the combined
            // Other remain.
            int size = series.size();
            for (int i = 5; i < size - 1; i++)
                series.remove(5);


        } else if ((request.getT3DateType() == 1 || request.getT3DateType() == 2)) {
            // Explicit date types 1 and 2 use getHour as the index.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getHour(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getHour()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getHour(), entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();


            for (int i = 5; i < size - 1; i++)
                series.remove(5);


        } else if ((request.getT3DateType() == 3 || request.getT3DateType() == 4)) {
            // Date types 3 and 4 use getDayOfWeek minus one.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getDayOfWeek() - 1, entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();
            for (int i = 5; i < size - 1; i++)
                series.remove(5);


        } else if ((request.getT3DateType() == 5 || request.getT3DateType() == 6)) {

            // Date types 5 and 6 use getDay minus one.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getDay() - 1, Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getDay() - 1).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {

                        data.set(entityListGrouped1.get(i).get(j).getDay() - 1, entityListGrouped1.get(i).get(j).getCount());
                    }

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();
            for (int i = 5; i < size - 1; i++)
                series.remove(5);


        } else if (request.getT3DateType() == 7) {
            // Date type 7 uses getMonth minus one.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (i >= 5) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getMonth() - 1).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getMonth() - 1, entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();

            for (int i = 5; i < size - 1; i++)
                series.remove(5);


        } else if ((request.getT3DateType() == 8) || (isRelativeDate && minDiff >= 527040L)) {
            // Date type 8, or a relative span of at least 527040, uses getYearOrder.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getYearOrder()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getYearOrder(), entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();


            for (int i = 5; i < size - 1; i++)
                series.remove(5);
        } else if ((isRelativeDate && minDiff <= 44641L) || request.getT3DateType() == 10 || request.getT3DateType() == 11) {
            // Relative spans from 1442 to 44641, or date types 10 and 11, use getOrderDays.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getOrderDays()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getOrderDays(), entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();
            for (int i = 5; i < size - 1; i++)
                series.remove(5);


        } else if (isRelativeDate && minDiff <= 525601L) {


            // Relative spans from 44642 to 525601 use getMonthOrder. Anything left over leaves
            // series empty.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(messages.getString("Other"));

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getMonthOrder(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getMonthOrder()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++)
                        data.set(entityListGrouped1.get(i).get(j).getMonthOrder(), entityListGrouped1.get(i).get(j).getCount());

                }
                entity.setData(data);
                series.add(entity);
            }


            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();
            for (int i = 5; i < size - 1; i++)
                series.remove(5);
        }

        // The title and the y axis both use the Created_Date_Time message.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .series(series)
                .reportTitle(messages
                        .getString("Created_Date_Time"))
                .yAxisTitle(messages
                        .getString("Created_Date_Time"))
                .build();
    }

    /** The sum of the counts of a group's rows, by which the groups are ranked. */
    private static int totalCount(List<BarChartReportEntity> rows) {
        // Sums with int arithmetic. The result is used only as the sort key and never reaches the
        // chart data.
        return rows.stream().mapToInt(BarChartReportEntity::getCount).sum();
    }

    /**
     * The only constructor. It stores the three collaborators unchanged, and all three report
     * methods use them.
     */
    public SettingsPersonnelBarReportService(BarChartUtility barChartUtility,
                                             DateTimeUtility dateTimeUtility,
                                             ISettingsPersonnelBarReportRepository settingsPersonnelBarReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.settingsPersonnelBarReportRepository = settingsPersonnelBarReportRepository;

    }
}
