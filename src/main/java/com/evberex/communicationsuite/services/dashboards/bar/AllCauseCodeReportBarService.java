/*
 * Builds the cause-code bar chart for a dashboard, and a pie chart derived from it.
 * getCauseCodeTotalData loads rows from the repository and groups them by formatted cause code. It
 * ranks the groups by total count, then picks one bucketing branch from the request's date type
 * and range. In that branch the first five groups become named series and every later group is
 * folded into a single "Other" series. getPieChart takes a BarReportResponse, such as the one the
 * first method returns, and totals each of its first six series. The only state shared between
 * calls is the three collaborators injected through the constructor.
 */
package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IAllCauseCodeReportBarRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IAllCauseCodeReportBarService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose Lombok-generated constructor takes all three fields, which is how Spring
 * supplies the collaborators.
 */
@Service
@AllArgsConstructor
public class AllCauseCodeReportBarService implements IAllCauseCodeReportBarService {

    //region Variables declaration

    private BarChartUtility barChartUtility;

    /**
     * Used only to measure the filter range in minutes, which selects the bucketing branch.
     */
    private DateTimeUtility dateTimeUtility;

    /**
     * Source of the BarChartReportEntity rows, queried with the request filters and typeCase.
     */
    private IAllCauseCodeReportBarRepository allCauseCodeReportBarRepository;

    //endregion

    /**
     * Builds the stacked bar chart of cause codes. The five largest cause codes get their own series,
     * all further ones are merged into a single "Other" series.
     */
    @Override
    public BarReportResponse getCauseCodeTotalData(CallListReportRequest pFilters, User pLoggedUser, int typeCase) {

        // True when the request's date type is one of the relative types. Several branches below
        // test this flag together with totalMinutes.
        boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(pFilters.getDateType());
        // Supplies the localized series names and titles. The user's locale string is passed as
        // the language argument, and getString throws MissingResourceException for an absent key.
        var bundle = ResourceBundle.getBundle("messages", new Locale(pLoggedUser.getLocale()));

        // The range is counted inclusively. If minDfiff returns 1440, totalMinutes is 1441, which
        // still satisfies the first branch's <= 1441 test.
        Long totalMinutes = this.dateTimeUtility.minDfiff(pFilters.getDateStart(), pFilters.getDateEnd()) + 1L;
        ArrayList<BarChartSeriesEntity> _series = new ArrayList<BarChartSeriesEntity>();

        // One row per cause code and time bucket; which rows come back depends on typeCase.
        List<BarChartReportEntity> entities = this.allCauseCodeReportBarRepository.getBarChart(pFilters, typeCase);
        // Each key maps to a non-empty list, so get(0) on any group below is always valid.
        // groupingBy's default map gives no key order, which is why the groups are ranked
        // explicitly afterwards.
        Map<Object, List<BarChartReportEntity>> mapEntities = entities.stream().collect(Collectors.groupingBy(e -> e.getCauseCodeWithFormat()));
        ArrayList<List<BarChartReportEntity>> listCausesCode = new ArrayList<List<BarChartReportEntity>>();

        //Order the names of causecode by totals
        for (int p = mapEntities.keySet().size() - 1; p >= 0; p--) {
            // For typeCase 0 the group whose code is "other" is held back here, so it cannot be
            // ranked among the real codes. It is appended after sorting instead.
            if (typeCase == 0) {
                // keySet().toArray() is rebuilt on each pass, but the map is not modified, so
                // index p names the same key every time.
                if (!mapEntities.get(mapEntities.keySet().toArray()[p]).get(0).getCauseCodeWithFormat().equals("other")) {
                    listCausesCode.add(mapEntities.get(mapEntities.keySet().toArray()[p]).stream().toList());
                }
            } else {
                listCausesCode.add(mapEntities.get(mapEntities.keySet().toArray()[p]).stream().toList());
            }

        }

        // Ranks groups in descending order by the total count of all their rows. List.sort is
        // stable, so ties keep the reversed key order built above.
        Comparator<List<BarChartReportEntity>> compareByCount = (List<BarChartReportEntity> o1, List<BarChartReportEntity> o2) -> Long.compare(o2.stream().mapToLong(BarChartReportEntity::getCount).sum(), o1.stream().mapToLong(BarChartReportEntity::getCount).sum());
        listCausesCode.sort(compareByCount);

        // Appends the held-back "other" group after the sort, which puts it last. With five or
        // more ranked groups it lands at position 5 or later and is folded into "Other". With
        // fewer, it becomes a named series titled with its raw code "other".
        for (int p = 0; p < mapEntities.keySet().size(); p++) {
            if (typeCase == 0) {
                if (mapEntities.get(mapEntities.keySet().toArray()[p]).get(0).getCauseCodeWithFormat().equals("other")) {
                    listCausesCode.add(mapEntities.get(mapEntities.keySet().toArray()[p]).stream().toList());
                }
            }
        }

        // The number of labels fixes the length of every series' data list, and every bucket index
        // computed below must fall inside that length.
        ArrayList<String> categories = barChartUtility.prepareLabelList(pFilters, bundle, mapEntities);

        // Branches are tested top to bottom and the first match wins. So a relative range with
        // totalMinutes <= 1441 is bucketed by getHourOrder whatever its date type, including types
        // 1 to 8.
        if ((isRelative == true) && (totalMinutes <= 1441L)) {
            for (int p = 0; p < listCausesCode.size(); p++) {
                BarChartSeriesEntity serie = new BarChartSeriesEntity();
                // Every series shares stack "1", so the series pile into one column per category.
                serie.setStack("1");
                // A fresh zero-filled list per series, so each series starts from zero in every
                // bucket.
                ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());

                // Groups at ranked position 5 or later get the localized "Other" name. Their
                // counts are added rather than set, because several rows may land in one bucket.
                if (p >= 5) {
                    serie.setName(bundle.getString("Other"));
                    for (int m = 0; m < listCausesCode.get(p).size(); m++) {
                        // The current cell is read back through toString and parseInt, then
                        // increased by the row's count. For example, two rows with hourOrder 3 and
                        // counts 4 and 6 leave 10 in cell 3.
                        data.set(listCausesCode.get(p).get(m).getHourOrder(), Integer.parseInt(data.get((listCausesCode.get(p).get(m).getHourOrder())).toString()) + listCausesCode.get(p).get(m).getCount());
                    }
                } else {

                    // Four aggregate codes are replaced by localized labels. Any other code is
                    // shown as the series name verbatim.
                    if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("INCOMINGTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Incoming_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("OUTGOINGTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Outgoing_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("STARTERINTERNALTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Start_Interval_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("ENDINTERNALTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_End_Interval_Calls"));
                    } else { // causecode real
                        serie.setName(listCausesCode.get(p).get(0).getCauseCodeWithFormat()); // serie name
                    }

                    for (int l = 0; l < listCausesCode.get(p).size(); l++) {
                        // Unlike the "Other" path this overwrites, so if two rows of one group
                        // share an hourOrder, only the later row's count remains.
                        data.set(listCausesCode.get(p).get(l).getHourOrder(), listCausesCode.get(p).get(l).getCount());
                    }
                }
                serie.setData(data);
                _series.add(serie);
            }

            // Adds each series from index 5 up to the second-to-last into the last one. With eight
            // series, series 5 and 6 are summed into series 7, which ends up holding all "Other"
            // counts.
            for (int m = 5; m < _series.size() - 1; m++) {
                for (int n = 0; n < _series.get(m).getData().size(); n++) {
                    // The casts require every cell of both series to hold an Integer; a cell of
                    // another boxed type throws ClassCastException.
                    int sum = ((int) _series.get((_series.size()) - 1).getData().get(n)) + ((int) _series.get(m).getData().get(n));
                    _series.get((_series.size()) - 1).getData().set(n, sum);
                }
            }

            // The size is captured before removing, because each remove shrinks the list and would
            // end the loop early.
            int j = _series.size();
            for (int m = 5; m < j - 1; m++) {
                // Always removes index 5, so the following series shift left into it. Eight series
                // become 0 to 4 plus the merged last one, leaving at most six. With six or fewer
                // series nothing is removed.
                _series.remove(5);
            }

            //region Filter by hour
        } else if ((pFilters.getDateType() == 1) || (pFilters.getDateType() == 2)) {
            // Reached for date types 1 and 2 when the short relative branch did not match. Rows
            // are bucketed by getHour used directly as a zero-based index.
            for (int p = 0; p < listCausesCode.size(); p++) {
                BarChartSeriesEntity serie = new BarChartSeriesEntity();
                serie.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());

                if (p >= 5) {
                    serie.setName(bundle.getString("Other"));
                    for (int m = 0; m < listCausesCode.get(p).size(); m++) {
                        // Same accumulation as the first branch, keyed by getHour; a row with hour
                        // 23 adds into cell 23.
                        data.set(listCausesCode.get(p).get(m).getHour(), Integer.parseInt(data.get((listCausesCode.get(p).get(m).getHour())).toString()) + listCausesCode.get(p).get(m).getCount());
                    }
                } else {

                    if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("INCOMINGTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Incoming_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("OUTGOINGTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Outgoing_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("STARTERINTERNALTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Start_Interval_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("ENDINTERNALTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_End_Interval_Calls"));
                    } else { // causecode real
                        serie.setName(listCausesCode.get(p).get(0).getCauseCodeWithFormat()); // serie name
                    }

                    for (int l = 0; l < listCausesCode.get(p).size(); l++) {
                        // Overwrites by hour, so within one top-five group the last row for a
                        // given hour decides the value.
                        data.set(listCausesCode.get(p).get(l).getHour(), listCausesCode.get(p).get(l).getCount());
                    }
                }
                serie.setData(data);
                _series.add(serie);
            }

            // Folds the surplus series into the last one exactly as in the first branch; the
            // resulting series still cap at six.
            for (int m = 5; m < _series.size() - 1; m++) {
                for (int n = 0; n < _series.get(m).getData().size(); n++) {
                    int sum = ((int) _series.get((_series.size()) - 1).getData().get(n)) + ((int) _series.get(m).getData().get(n));
                    _series.get((_series.size()) - 1).getData().set(n, sum);
                }
            }

            // The remove count is fixed from the size taken here, j - 6 removals when j exceeds 6.
            int j = _series.size();
            for (int m = 5; m < j - 1; m++) {
                _series.remove(5);
            }
            //endregion

        } else if ((pFilters.getDateType() == 3) || (pFilters.getDateType() == 4)) {

            //region Filter day of the week
            for (int p = 0; p < listCausesCode.size(); p++) {
                // Date types 3 and 4 bucket by day of week. getDayOfWeek is one-based, so the
                // value 1 goes to cell 0.
                BarChartSeriesEntity serie = new BarChartSeriesEntity();
                serie.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());

                if (p >= 5) {
                    serie.setName(bundle.getString("Other"));
                    for (int m = 0; m < listCausesCode.get(p).size(); m++) {
                        // Subtracting one makes a day-of-week value of 0 an invalid index, and
                        // ArrayList.set rejects an index outside the list.
                        data.set(listCausesCode.get(p).get(m).getDayOfWeek() - 1, Integer.parseInt(data.get((listCausesCode.get(p).get(m).getDayOfWeek() - 1)).toString()) + listCausesCode.get(p).get(m).getCount());
                    }
                } else {
                    if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("INCOMINGTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Incoming_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("OUTGOINGTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Outgoing_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("STARTERINTERNALTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Start_Interval_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("ENDINTERNALTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_End_Interval_Calls"));
                    } else { // causecode real
                        serie.setName(listCausesCode.get(p).get(0).getCauseCodeWithFormat()); // serie name
                    }

                    for (int l = 0; l < listCausesCode.get(p).size(); l++) {
                        // The same one-based shift applies to the named series, so both paths fill
                        // the same cells for the same day.
                        data.set(listCausesCode.get(p).get(l).getDayOfWeek() - 1, listCausesCode.get(p).get(l).getCount());
                    }
                }
                serie.setData(data);
                _series.add(serie);
            }

            // Merging happens only after every group has its own series, since it reads the final
            // list size to find the target.
            for (int m = 5; m < _series.size() - 1; m++) {
                for (int n = 0; n < _series.get(m).getData().size(); n++) {
                    int sum = ((int) _series.get((_series.size()) - 1).getData().get(n)) + ((int) _series.get(m).getData().get(n));
                    _series.get((_series.size()) - 1).getData().set(n, sum);
                }
            }

            int j = _series.size();
            for (int m = 5; m < j - 1; m++) {
                _series.remove(5);
            }
            //endregion

        } else if ((pFilters.getDateType() == 5) || (pFilters.getDateType() == 6)) {

            //region Filter by specific month
            for (int p = 0; p < listCausesCode.size(); p++) {
                // Date types 5 and 6 bucket by day of month, with getDay shifted to zero-based.
                // Day 31 lands in cell 30, so the label list needs at least 31 entries for such
                // rows.
                BarChartSeriesEntity serie = new BarChartSeriesEntity();
                serie.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());

                if (p >= 5) {
                    serie.setName(bundle.getString("Other"));
                    for (int m = 0; m < listCausesCode.get(p).size(); m++) {
                        // Accumulates every row a lower-ranked group has for that day of the month
                        // into the matching cell.
                        data.set(listCausesCode.get(p).get(m).getDay() - 1, Integer.parseInt(data.get((listCausesCode.get(p).get(m).getDay() - 1)).toString()) + listCausesCode.get(p).get(m).getCount());

                    }
                } else {
                    if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("INCOMINGTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Incoming_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("OUTGOINGTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Outgoing_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("STARTERINTERNALTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Start_Interval_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("ENDINTERNALTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_End_Interval_Calls"));
                    } else { // causecode real
                        serie.setName(listCausesCode.get(p).get(0).getCauseCodeWithFormat()); // serie name
                    }

                    for (int l = 0; l < listCausesCode.get(p).size(); l++) {
                        // A named series takes the count of the last row seen for each day.
                        data.set(listCausesCode.get(p).get(l).getDay() - 1, listCausesCode.get(p).get(l).getCount());
                    }
                }
                serie.setData(data);
                _series.add(serie);
            }

            // Same fold into the last series as above, run over the day-of-month lists.
            for (int m = 5; m < _series.size() - 1; m++) {
                for (int n = 0; n < _series.get(m).getData().size(); n++) {
                    int sum = ((int) _series.get((_series.size()) - 1).getData().get(n)) + ((int) _series.get(m).getData().get(n));
                    _series.get((_series.size()) - 1).getData().set(n, sum);
                }
            }

            int j = _series.size();
            for (int m = 5; m < j - 1; m++) {
                _series.remove(5);
            }
            //endregion

        } else if (pFilters.getDateType() == 7) {

            // region Filter by specific year
            for (int p = 0; p < listCausesCode.size(); p++) {
                // Date type 7 buckets by month, with getMonth shifted to zero-based, so December
                // (12) goes to cell 11.
                BarChartSeriesEntity serie = new BarChartSeriesEntity();
                serie.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());

                if (p >= 5) {
                    serie.setName(bundle.getString("Other"));
                    for (int m = 0; m < listCausesCode.get(p).size(); m++) {
                        // Adds the row's count to the month cell, so several rows of a
                        // lower-ranked group in one month are summed.
                        data.set(listCausesCode.get(p).get(m).getMonth() - 1, Integer.parseInt(data.get((listCausesCode.get(p).get(m).getMonth() - 1)).toString()) + listCausesCode.get(p).get(m).getCount());
                    }
                } else {
                    if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("INCOMINGTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Incoming_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("OUTGOINGTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Outgoing_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("STARTERINTERNALTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Start_Interval_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("ENDINTERNALTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_End_Interval_Calls"));
                    } else { // causecode real
                        serie.setName(listCausesCode.get(p).get(0).getCauseCodeWithFormat()); // serie name
                    }

                    for (int l = 0; l < listCausesCode.get(p).size(); l++) {
                        data.set(listCausesCode.get(p).get(l).getMonth() - 1, listCausesCode.get(p).get(l).getCount());
                    }
                }

                // The series is attached and appended only after its data list is complete.
                serie.setData(data);
                _series.add(serie);
            }

            // Month totals of the surplus series are summed into the last series before those
            // series are removed.
            for (int m = 5; m < _series.size() - 1; m++) {
                for (int n = 0; n < _series.get(m).getData().size(); n++) {
                    int sum = ((int) _series.get((_series.size()) - 1).getData().get(n)) + ((int) _series.get(m).getData().get(n));
                    _series.get((_series.size()) - 1).getData().set(n, sum);
                }
            }

            int j = _series.size();
            for (int m = 5; m < j - 1; m++) {
                _series.remove(5);
            }
            //endregion

        } else if (((pFilters.getDateType() == 10) || (pFilters.getDateType() == 11)) && ((isRelative == false) || (totalMinutes < 527040L))) {

            //region Filter by OrderDays
            for (int p = 0; p < listCausesCode.size(); p++) {
                // Date types 10 and 11, taken when the range is not relative or is under 527040
                // minutes. getOrderDays is used directly as the zero-based cell index.
                BarChartSeriesEntity serie = new BarChartSeriesEntity();
                serie.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());

                if (p >= 5) {
                    serie.setName(bundle.getString("Other"));
                    for (int m = 0; m < listCausesCode.get(p).size(); m++) {
                        // Unlike the day-of-week and month branches, getOrderDays is used with no
                        // shift.
                        data.set((listCausesCode.get(p).get(m).getOrderDays()), Integer.parseInt(data.get((listCausesCode.get(p).get(m).getOrderDays())).toString()) + listCausesCode.get(p).get(m).getCount());
                    }
                } else {
                    if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("INCOMINGTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Incoming_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("OUTGOINGTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Outgoing_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("STARTERINTERNALTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Start_Interval_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("ENDINTERNALTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_End_Interval_Calls"));
                    } else { // causecode real
                        serie.setName(listCausesCode.get(p).get(0).getCauseCodeWithFormat()); // serie name
                    }

                    for (int l = 0; l < listCausesCode.get(p).size(); l++) {
                        data.set((listCausesCode.get(p).get(l).getOrderDays()), listCausesCode.get(p).get(l).getCount());
                    }
                }
                serie.setData(data);
                _series.add(serie);
            }

            // Same fold of surplus series into the last one, cell by cell over the order-day list.
            for (int m = 5; m < _series.size() - 1; m++) {
                for (int n = 0; n < _series.get(m).getData().size(); n++) {
                    int sum = ((int) _series.get((_series.size()) - 1).getData().get(n)) + ((int) _series.get(m).getData().get(n));
                    _series.get((_series.size()) - 1).getData().set(n, sum);
                }
            }

            int j = _series.size();
            for (int m = 5; m < j - 1; m++) {
                _series.remove(5);
            }
            //endregion

        } else if ((pFilters.getDateType() != 8) && (isRelative == true) && (totalMinutes <= 44641L)) {

            //region Filter by OrderDays
            for (int p = 0; p < listCausesCode.size(); p++) {
                // Relative ranges up to 44641 minutes for date types not caught above, also
                // bucketed by getOrderDays. Example: a relative range of 2000 minutes with a type
                // outside 1 to 8, 10 and 11 lands here.
                BarChartSeriesEntity serie = new BarChartSeriesEntity();
                serie.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());

                if (p >= 5) {
                    serie.setName(bundle.getString("Other"));
                    for (int m = 0; m < listCausesCode.get(p).size(); m++) {
                        // Sums each row's count into its order-day cell for the merged "Other"
                        // series.
                        data.set((listCausesCode.get(p).get(m).getOrderDays()), Integer.parseInt(data.get((listCausesCode.get(p).get(m).getOrderDays())).toString()) + listCausesCode.get(p).get(m).getCount());
                    }
                } else {
                    if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("INCOMINGTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Incoming_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("OUTGOINGTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Outgoing_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("STARTERINTERNALTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Start_Interval_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("ENDINTERNALTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_End_Interval_Calls"));
                    } else { // causecode real
                        serie.setName(listCausesCode.get(p).get(0).getCauseCodeWithFormat()); // serie name
                    }

                    for (int l = 0; l < listCausesCode.get(p).size(); l++) {
                        data.set((listCausesCode.get(p).get(l).getOrderDays()), listCausesCode.get(p).get(l).getCount());
                    }
                }
                serie.setData(data);
                _series.add(serie);
            }

            // The merge reads the last series as its target, so nothing may be appended to the
            // list between building and merging.
            for (int m = 5; m < _series.size() - 1; m++) {
                for (int n = 0; n < _series.get(m).getData().size(); n++) {
                    int sum = ((int) _series.get((_series.size()) - 1).getData().get(n)) + ((int) _series.get(m).getData().get(n));
                    _series.get((_series.size()) - 1).getData().set(n, sum);
                }
            }

            int j = _series.size();
            for (int m = 5; m < j - 1; m++) {
                _series.remove(5);
            }
            //endregion

        } else if ((pFilters.getDateType() != 8) && (isRelative == true) && (totalMinutes <= 525601L)) {

            //region Filter by MonthOrder
            for (int p = 0; p < listCausesCode.size(); p++) {
                // Relative ranges from 44642 to 525601 minutes for the remaining types, bucketed
                // by getMonthOrder as a zero-based index.
                BarChartSeriesEntity serie = new BarChartSeriesEntity();
                serie.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());

                if (p >= 5) {
                    serie.setName(bundle.getString("Other"));
                    for (int m = 0; m < listCausesCode.get(p).size(); m++) {
                        // Adds counts of rows sharing a month order into one cell of the "Other"
                        // series.
                        data.set((listCausesCode.get(p).get(m).getMonthOrder()), Integer.parseInt(data.get((listCausesCode.get(p).get(m).getMonthOrder())).toString()) + listCausesCode.get(p).get(m).getCount());
                    }
                } else {
                    if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("INCOMINGTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Incoming_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("OUTGOINGTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Outgoing_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("STARTERINTERNALTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Start_Interval_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("ENDINTERNALTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_End_Interval_Calls"));
                    } else { // causecode real
                        serie.setName(listCausesCode.get(p).get(0).getCauseCodeWithFormat()); // serie name
                    }

                    for (int l = 0; l < listCausesCode.get(p).size(); l++) {
                        data.set((listCausesCode.get(p).get(l).getMonthOrder()), listCausesCode.get(p).get(l).getCount());
                    }
                }
                serie.setData(data);
                _series.add(serie);
            }

            // Same fold into the last series, over the month-order list.
            for (int m = 5; m < _series.size() - 1; m++) {
                for (int n = 0; n < _series.get(m).getData().size(); n++) {
                    int sum = ((int) _series.get((_series.size()) - 1).getData().get(n)) + ((int) _series.get(m).getData().get(n));
                    _series.get((_series.size()) - 1).getData().set(n, sum);
                }
            }

            int j = _series.size();
            for (int m = 5; m < j - 1; m++) {
                _series.remove(5);
            }
            //endregion
        } else if ((pFilters.getDateType() == 8) || ((isRelative == true) && (totalMinutes >= 527040L))) { // Filter by YearOrder
            for (int p = 0; p < listCausesCode.size(); p++) {
                BarChartSeriesEntity serie = new BarChartSeriesEntity();
                serie.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(categories.size());

                if (p >= 5) {
                    serie.setName(bundle.getString("Other"));
                    for (int m = 0; m < listCausesCode.get(p).size(); m++) {
                        // Sums counts of rows sharing a year order, read back from the cell as
                        // text and parsed.
                        data.set((listCausesCode.get(p).get(m).getYearOrder()), Integer.parseInt(data.get((listCausesCode.get(p).get(m).getYearOrder())).toString()) + listCausesCode.get(p).get(m).getCount());
                    }
                } else {
                    if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("INCOMINGTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Incoming_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("OUTGOINGTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Outgoing_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("STARTERINTERNALTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_Start_Interval_Calls"));
                    } else if (listCausesCode.get(p).get(0).getCauseCodeWithFormat().equals("ENDINTERNALTOTALLEGS")) {
                        serie.setName(bundle.getString("CauseCode_End_Interval_Calls"));
                    } else { // causecode real
                        serie.setName(listCausesCode.get(p).get(0).getCauseCodeWithFormat()); // serie name
                    }

                    for (int l = 0; l < listCausesCode.get(p).size(); l++) {
                        // Year order is used unshifted as the cell index for the named series.
                        data.set((listCausesCode.get(p).get(l).getYearOrder()), listCausesCode.get(p).get(l).getCount());
                    }
                }

                serie.setData(data);
                _series.add(serie);
            }

            // Final fold of surplus series for the year-order case. Afterwards at most six series
            // remain, the last one carrying the merged "Other" totals.
            for (int m = 5; m < _series.size() - 1; m++) {
                for (int n = 0; n < _series.get(m).getData().size(); n++) {
                    int sum = ((int) _series.get((_series.size()) - 1).getData().get(n)) + ((int) _series.get(m).getData().get(n));
                    _series.get((_series.size()) - 1).getData().set(n, sum);
                }
            }

            // Size taken before the removals; every removal hits index 5 until only the first five
            // and the merged last series remain.
            int j = _series.size();
            for (int m = 5; m < j - 1; m++) {
                _series.remove(5);
            }
        }

        // Assembles the labels and the series list built above. Both the report title and the
        // y-axis title come from the same "CauseCode" key.
        BarReportResponse response = BarReportResponse
                .builder()
                .categories(categories)
                .series(_series)
                .reportTitle(bundle.getString("CauseCode"))
                .yAxisTitle(bundle.getString("CauseCode"))
                .build();

        return response;
    }

    /**
     *  Method to create the data for a pie chart.
     */
    @Override
    public Map<String,Object> getPieChart(CallListReportRequest filters, BarReportResponse barChartData, ResourceBundle bundle, int typeCase) {

        // Each entry added below is a two-element list pairing a series name with that series'
        // total.
        var calls = new ArrayList<Object>();

        // Stops at six series or at the list's end, whichever comes first. An empty series list
        // yields an empty data_chart.
        for (int p = 0; (p < 6) && p <= barChartData.getSeries().size() - 1; p++) {
            // The name is stored as a StringBuilder holding the series name, not as a String.
            StringBuilder name = new StringBuilder("");
            name.append(barChartData.getSeries().get(p).getName());
            // Collapses a series' bucket values into one total. For example, data [2, 0, 3] gives
            // 5.
            int sum = ReportUtility.sumArrayListElements(barChartData.getSeries().get(p).getData());
            // The pair is wrapped in a Serializable list, so a name and a number can share one
            // row.
            calls.add(new ArrayList<Serializable>(Arrays.asList(name, sum)));
        }

        Map<String, Object> pieChart = new HashMap<>();
        // The rows are published under the single key "data_chart", one row per series, in series
        // order.
        pieChart.put("data_chart", calls);
        return pieChart;
    }
}
