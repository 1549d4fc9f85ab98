/*
 * Turns repository rows into stacked bar-chart responses, with one series per call direction, for
 * a family of call metrics. Every public method follows the same path. It loads the user's message
 * bundle, decides whether the request is relative and measures its span with DateTimeUtility, and
 * fetches rows from DirectionBarReportRepository with a metric key. It then groups the rows by
 * call direction, asks BarChartUtility for the column labels, and chooses one bucket field through
 * an ordered if/else chain on dateType and span. A group whose direction is "-1" becomes an
 * "Other" series that adds up rows landing in the same cell; any other group is named through
 * resolveName, and a later row overwrites an earlier one. The injected collaborators are the only
 * instance state, and each call builds its own lists and maps.
 */
package com.evberex.communicationsuite.services.dashboards.bar;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.DirectionBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDirectionBarReportService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;
import com.evberex.communicationsuite.enums.CallDirection;

@Service
@AllArgsConstructor
public class DirectionBarReportService implements IDirectionBarReportService {

    /**
     * Supplies the column labels through prepareLabelList and the zero-filled value lists through
     * fillWithZeros. The size of the label list returned for a request is the length of every data
     * list and of the rawDurations array built for that request, so all bucket indexes have to fit
     * inside it.
     */
    private BarChartUtility barChartUtility;
    /**
     * Used here only for minDfiff, which measures the span between the request's dateStart and
     * dateEnd; that span, plus one, chooses between the relative-date buckets. Duration conversion
     * does not go through this instance: it uses the static DateTimeUtility.setDurationOfReports.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * The single data source for every report in this class. Each method calls getDirectionCosts
     * with the request and its own metric key, such as "cost", "COUNT", "callCount", "duration" or
     * "bcount". It then reads only the row field that matches that key, for example getCost for
     * "cost" or getBusyCount for "bcount".
     */
    private DirectionBarReportRepository directionBarReportRepository;

    /**
     * This method is used for getting direction based call cost data grouped by date information.
     *
     * @param request is CallListReportRequest object that has necessary filtering info to retrieve
     *                bar chart info.
     * @param user is User object which represents current logged in user.
     * @return is an instance of BarReportResponse object which includes call cost
     * information by direction.
     */
    @Override
    public BarReportResponse getDirectionCostData(CallListReportRequest request, User user) {

        // The user's locale string is passed to the one-argument Locale constructor, which takes
        // it as the language, and ResourceBundle.getBundle then picks the matching "messages"
        // bundle with its normal fallback chain. If no "messages" bundle can be found, it throws
        // MissingResourceException. Every series name, the "Other" label and both titles below are
        // read from this bundle, and a missing key also throws MissingResourceException from
        // getString.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        //Find whether is order type is relative date or not
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        //Find selected dates time diff in minute
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;

        //Get response from repository
        List<BarChartReportEntity> entities = directionBarReportRepository.getDirectionCosts(
                request, "cost");

        // Receives one BarChartSeriesEntity for each direction group in whichever branch runs. If
        // the request matches no branch in the chain below, this list is returned empty, while the
        // categories are still filled from the label list.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Each list holds the rows of one call direction and is never empty, so get(0) below
        // always finds a row. A row with a null direction is grouped under the key " ". The map
        // has no defined order, so series appear in its iteration
        // order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getCallDirection() == null ? " " : w.getCallDirection()));

        // The label list is built from the request, the bundle and the grouped rows. Its size
        // fixes the length of every data list in this method. Every bucket index taken from a row
        // (hourOrder, hour, dayOfWeek - 1, day - 1, month - 1, yearOrder, orderDays or monthOrder,
        // depending on the branch) must lie between 0 and size - 1, or ArrayList.set throws
        // IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // The checks run in this order and the first true one wins, so their order decides which
        // bucket field a row is read by. Written out, 1441 is 1440 + 1, 44641 is 31 × 1440 + 1,
        // 527040 is 366 × 1440 and 527041 is 366 × 1440 + 1. A relative request whose minDfiff is
        // 1440 gets minDiff 1441 and takes this hourOrder branch, while one with 1441 gets 1442
        // and moves on. A non-relative request whose dateType is none of 1 to 8, 10 or 11 matches
        // nothing and gets no series.
        if (isRelativeDate && minDiff <= 1441) { //DAY
            // Walks the groups by position. keySet().toArray() is rebuilt at every access and
            // element i is taken from it, which names the same key each time because the map is
            // not changed inside the loop. The same index i is handed to resolveName, so the name
            // it builds belongs to the group being filled.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series in every report of this class gets stack "1", so all series of one
                // response carry the same stack value and no series is placed in a separate stack.
                entity.setStack("1");
                // A fresh zero-filled list is made for each series, so a bucket with no row for
                // this direction keeps its zero, and two series never share a list or a cell.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //Checking whether the series name is "Other" or not, if not find name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    // Only the first row is tested, and it stands for the whole list because
                    // grouping put each direction's rows together. The null group is keyed " ",
                    // but its first row's direction is null, so Objects.equals returns false and
                    // that group is named through resolveName. Map keys are unique, so at most one
                    // group can become the Other series.
                    entity.setName(bundle.getString("Other"));
                    // Other rows are added into their cell, so several rows for one hourOrder
                    // produce one total. In the named branch below, by contrast, each set replaces
                    // what was there.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The cell's current text is parsed with Double.valueOf and the row
                            // cost is added. The sum then goes through
                            // Formatter.formatFloatingPoint with digitsAfterFloatPoint and is
                            // parsed back to a Double. With two rows for hourOrder 3 costing 1.5
                            // and 2.25, cell 3 goes from 0 to 1.5 to 3.75. Because the formatter
                            // runs after every addition, any rounding it applies is applied to
                            // each running total rather than once at the end. Rows with a null
                            // cost add nothing.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    // A named direction: resolveName turns the first row's direction text into a
                    // localized label, such as a category label followed by a distance label, or a
                    // single space when the text is not recognized.
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    // Each row writes its own formatted cost into its hourOrder cell. If two rows
                    // of this direction share an hourOrder, the later one replaces the earlier one
                    // instead of adding to it. The stored value is getCost passed through
                    // Formatter.formatFloatingPoint and parsed with Double.valueOf, so the cell
                    // ends up holding a Double.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                // The data list is attached once it is complete. Series are appended in the map's
                // iteration order, which is also the order in which the chart receives them.
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 1 || request.getDateType() == 2) { //HOUR
            // Hour-of-day buckets for dateType 1 or 2. getHour is used directly as the zero-based
            // cell index, so hour 0 lands in cell 0 and hour 23 in cell 23, provided the label
            // list has at least 24 entries.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //Checking whether the series name is "Other" or not, if not find name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Same running total as the hourOrder branch, indexed by getHour for
                            // both the read and the write, so the read and the write touch the
                            // same cell. For example, rows for hour 9 costing 4 and 6 leave the
                            // formatted value of 10 in cell 9.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named row with a null cost is skipped, so its cell keeps the zero from
                        // fillWithZeros. A non-null cost is formatted to digitsAfterFloatPoint
                        // digits and stored as a Double.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 3 || request.getDateType() == 4) { //DAY_OF_WEEK
            // Day-of-week buckets for dateType 3 or 4. dayOfWeek is 1-based in the rows and the
            // cells are 0-based, so 1 is written to cell 0 and 7 to cell 6. A dayOfWeek of 0 would
            // give index -1 and make get or set throw IndexOutOfBoundsException.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //Checking whether the series name is "Other" or not, if not find name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The running total is read and written at dayOfWeek - 1. Two Other
                            // rows with dayOfWeek 2 and costs 3 and 5 therefore give the formatted
                            // value of 8 in cell 1.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 5 || request.getDateType() == 6) { //DAY_OF_MONTH

            // Day-of-month buckets for dateType 5 or 6, shifted by one in the same way: day 1 goes
            // to cell 0 and day 31 to cell 30. A row with day 31 therefore needs a label list of
            // at least 31 entries.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //Checking whether the series name is "Other" or not, if not find name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Other costs for one day add up. Rows for day 15 costing 0.5 and 0.75
                            // end in cell 14 as the formatted value of 1.25, with formatting
                            // applied after each addition.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 7) { //MONTH

            // Month buckets for dateType 7: month 1 fills cell 0 and month 12 fills cell 11, so a
            // full year needs at least 12 labels.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //Checking whether the series name is "Other" or not, if not find name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // Other rows for the same month add up at month - 1. With costs of 10
                            // and 2.5 for month 4, cell 3 ends as the formatted value of 12.5.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 8 || isRelativeDate && minDiff >= 527040) { //YEAR

            // Year buckets for dateType 8, or for a relative request with minDiff of at least
            // 527040 (366 × 1440). In the call-count, duration and later count reports the
            // relative year test starts at 525600 instead. A relative cost request with minDiff
            // 525600 and a dateType outside the earlier tests therefore fails this test and lands
            // in the monthOrder branch below.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //Checking whether the series name is "Other" or not, if not find name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // yearOrder is used as the cell index as it stands, with no offset:
                            // yearOrder 0 fills the first column, and yearOrder 2 fills the third.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (isRelativeDate && minDiff <= 44641 || request.getDateType() == 10 || request.getDateType() == 11) { //DAY_OF_YEAR

            // Day-order buckets, reached by dateType 10 or 11, or by a relative request whose
            // minDiff is from 1442 up to 44641, since smaller spans were taken by the first
            // branch. For example, a relative request with minDiff 10081 (7 × 1440 + 1) and a
            // dateType outside the earlier tests lands here.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //Checking whether the series name is "Other" or not, if not find name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // orderDays is used directly as a zero-based index, so the first day
                            // of the range is cell 0. Two Other rows with orderDays 6 costing 1
                            // and 2 leave the formatted value of 3 in cell 6.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (isRelativeDate && minDiff <= 527041) { //MONTH_OF_YEAR

            // Month-order buckets in this method, reached only by relative requests with minDiff
            // from 44642 to 527039. Larger spans were taken by the year branch above, and a
            // non-relative request that gets this far fails the test and produces no series.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //Checking whether the series name is "Other" or not, if not find name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            // The running total is kept at monthOrder, used with no offset, so
                            // monthOrder 0 is the first month column of the range and rows for the
                            // same monthOrder add up.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost())), request.getDigitsAfterFloatPoint())));
                        }
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows overwrite their monthOrder cell with the formatted cost, so
                        // with two rows for one monthOrder the last one read is the value shown.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // The categories are the same label list that sized every data list, and both the report
        // title and the y-axis title read the Bar_call_cost key from the user's bundle.
        return BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_cost"))
                .yAxisTitle(bundle.getString("Bar_call_cost"))
                .series(series)
                .build();
    }

    /**
     * Leg-count variant of the cost report, using the "COUNT" metric key and getCount. No
     * formatting is applied: the Other series adds integer counts parsed from cell text, and named
     * series store the row's count object as it is returned.
     */
    @Override
    public BarReportResponse getDirectionCountData(CallListReportRequest requestList, User currentUser) {
        // Same bundle lookup as the cost report. A missing "messages" bundle, or a missing key
        // read later, throws MissingResourceException out of this method.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));
        boolean isDateFromRange = Constants.Headers.RELATIVE_DATE_TYPES.contains(requestList.getDateType());
        // minDiff is the span from dateStart to dateEnd plus one, and every threshold below is
        // written with that extra one included. A minDfiff of 1440 gives 1441, which still passes
        // the first test. Adding 1L keeps the sum a long before it is boxed to Long.
        Long minDiff = dateTimeUtility.minDfiff(requestList.getDateStart(), requestList.getDateEnd()) + 1L;
        // The same repository method serves every report in this class. Here the key is "COUNT",
        // and only getCount is read from the returned rows, together with the bucket fields.
        List<BarChartReportEntity> entities = directionBarReportRepository.getDirectionCosts(requestList, "COUNT");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Rows are grouped by call direction, with a null direction keyed as " ". Each list in the
        // map holds at least one row, which is what makes get(0) below valid.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getCallDirection() == null ? " " : w.getCallDirection()));
        // The labels depend on the request, the bundle and the grouped rows. Their count sets the
        // data length, and every bucket index used below must be smaller than it.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(requestList, bundle, entityListGrouped);
        // Relative spans up to 1441 go by hourOrder. After that the tests are dateType 1/2, 3/4,
        // 5/6, 7, then year, day-order and month-order, and the first true test wins.
        if (isDateFromRange && minDiff <= 1441) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The cell text is parsed with Long.parseLong and getCount().intValue() is
                        // added. Three Other rows with hourOrder 2 and counts 1, 4 and 2 leave 7
                        // in cell 2 as a Long. The cell text must parse as an integer literal, and
                        // getCount must be non-null for Other rows.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()
                                , Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The row's count object is stored as returned. If the same hourOrder
                        // appears twice for this direction, the value from the later row is the
                        // one kept.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestList.getDateType() == 1 || requestList.getDateType() == 2) {
            // Hour-of-day buckets for dateType 1 or 2. getHour().shortValue() is used as the index
            // and widened back to int, so hours 0 to 23 keep their value as cell numbers.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // In this branch the sum is built with Integer.parseInt plus intValue, so
                        // the Other cells written here hold Integer values rather than the Long
                        // values of the hourOrder branch.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()
                                , Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named direction keeps one count per hour. Two rows for hour 8 with
                        // counts 3 and 5 leave 5, the later row, in cell 8.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestList.getDateType() == 3 || requestList.getDateType() == 4) {
            // Day-of-week buckets for dateType 3 or 4: dayOfWeek 1 maps to cell 0 and dayOfWeek 7
            // to cell 6, after narrowing through shortValue.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Other counts for one weekday add up at dayOfWeek - 1. Rows for dayOfWeek
                        // 3 with counts 2 and 9 give 11 in cell 2.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1
                                , Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestList.getDateType() == 5 || requestList.getDateType() == 6) {
            // Day-of-month buckets for dateType 5 or 6, with day 1 at cell 0. A row for day 31
            // needs a label list of at least 31 entries.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Other counts for one day add up. For example, counts 4 and 6 on day 10
                        // leave 10 in cell 9.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1
                                , Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestList.getDateType() == 7) {
            // Month buckets for dateType 7, with month - 1 as the index: month 12 goes to cell 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Other counts per month add up as integers, read back from the cell text
                        // each time. January rows with counts 1, 1 and 3 give 5 in cell 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1
                                , Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestList.getDateType() == 8 || isDateFromRange && minDiff >= 527040) {
            // Year buckets for dateType 8, or for a relative request with minDiff of at least
            // 527040 (366 × 1440). That is the same threshold as the cost report, and it is above
            // the 525601 bound that the month-order test at the end of this chain checks.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // yearOrder is the cell index with no offset. Other rows for yearOrder 1
                        // with counts 20 and 30 leave 50 in the second column.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()
                                , Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isDateFromRange && minDiff <= 44641 || requestList.getDateType() == 10 || requestList.getDateType() == 11) {
            // Day-order buckets for dateType 10 or 11, or for relative spans from 1442 up to 44641
            // (31 × 1440 + 1). orderDays is used directly as a zero-based index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Other counts are added per orderDays cell: counts 2 and 2 on orderDays 0
                        // give 4 in the first column.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()
                                , Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isDateFromRange && minDiff <= 525601) {
            // Month-order buckets, reached by relative requests with minDiff from 44642 up to
            // 525601 (365 × 1440 + 1) that match none of the dateType tests.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The Other total uses Long.parseLong here, as in the hourOrder branch, so
                        // these cells hold Long values. For example, counts 7 and 8 on monthOrder
                        // 2 give 15 in cell 2.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()
                                , Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named series stores the raw count object per monthOrder, with the
                        // later of two rows for the same monthOrder kept.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // Both the title and the y-axis label read Bar_call_legcount. The categories are the same
        // list whose size set every data length above.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_legcount"))
                .yAxisTitle(bundle.getString("Bar_call_legcount"))
                .series(series).build();
    }

    /**
     * Builds the display name of the group at position i from its first row's direction text, and
     * it has no other state. The text is split on single spaces. A leading code 0 to 5 combines
     * the label of the second token with a CallDirection label, so "2 Outgoing" becomes the
     * Outgoing text, one space, and the text stored under CallDirection.LONG_DISTANCE's value.
     * Codes 6 and 7 and the literal keys map to single labels. Anything else, including a null
     * direction, gives a single space.
     */
    private String resolveName(ResourceBundle bundle, Map<Object, List<BarChartReportEntity>> entityListGrouped, int i) {
        String name;
        // Objects.toString turns a null direction into an empty string, which split(" ") returns
        // as one empty token; that token reaches the default case and the name is " ". For "3
        // Incoming" the split gives the two tokens "3" and "Incoming".
        String[] callDirection = Objects.toString(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "").split(" ");
        // Only the first token, trimmed, chooses the case. String switch matching is
        // case-sensitive, so "incoming" falls to the default while "Incoming" matches its own
        // case.
        switch (callDirection[0].trim()) {
            case "0":
                // Cases 0 to 5 read callDirection[1], so the direction text needs a second token
                // in these cases; a bare "0" throws ArrayIndexOutOfBoundsException. The second
                // token must also be a bundle key, or getString throws MissingResourceException.
                name = bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.UNKNOWN.getValue());
                break;
            case "1":
                // Code 1 pairs the second token's label with the SHORT_DISTANCE label, joined by
                // one space. For "1 Outgoing" the result is the Outgoing text followed by the
                // short-distance text.
                name = bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.SHORT_DISTANCE.getValue());
                break;
            case "2":
                name = bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.LONG_DISTANCE.getValue());
                break;
            case "3":
                name = bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.MOBILE.getValue());
                break;
            case "4":
                // Code 4 joins the second token's label with the INTERNATIONAL label, so "4
                // Incoming" gives the localized Incoming text, a space, and the international
                // text.
                name = bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.INTERNATIONAL.getValue());
                break;
            case "5":
                name = bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.SERVICE.getValue());
                break;

            case "6":
                // Codes 6 and 7 ignore any second token and give the internal labels. This matches
                // what the literal keys "Outgoing_Internal" and "Incoming_Internal" below return,
                // so "6" and "Outgoing_Internal" produce the same name.
                name = bundle.getString("Outgoing_Internal");
                break;
            case "7":
                name = bundle.getString("Incoming_Internal");
                break;
            // Literal direction keys are looked up directly in the bundle, and the first token
            // must equal the case label exactly, including letter case.
            case "Outgoing_Internal":
                name = bundle.getString("Outgoing_Internal");
                break;
            case "Incoming_Internal":
                name = bundle.getString("Incoming_Internal");
                break;
            // "Incoming" and "Outgoing" are the same keys that cases 0 to 5 accept as a second
            // token, so a direction of "Incoming" alone yields just the localized Incoming text,
            // without a distance label.
            case "Incoming":
                name = bundle.getString("Incoming");
                break;
            case "Outgoing":
                name = bundle.getString("Outgoing");
                break;
            // The external keys are matched and looked up exactly as written in these case labels,
            // with their own capitalization.
            case "Incoming_external":
                name = bundle.getString("Incoming_external");
                break;
            case "Outgoing_external":
                name = bundle.getString("Outgoing_external");
                break;
            default:
                // An unrecognized first token gives a single space. That is the same text used as
                // the grouping key for null directions, so such a series gets a blank-looking name
                // and no exception is thrown.
                name = " ";
                break;
        }
        return name;
    }

    /**
     * Builds the call count bar chart grouped by call direction: one series per direction,
     * bucketed by hour, weekday, day, month or order depending on the date type and range.
     */
    @Override
    public BarReportResponse getDirectionCallCountData(CallListReportRequest bcRequest, User loggedInUser) {
        // The bundle, relative flag and span are set up exactly as in the other reports. Rows come
        // from the "callCount" key, and only getCallCount is read as the value.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(loggedInUser.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(bcRequest.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(bcRequest.getDateStart(), bcRequest.getDateEnd()) + 1L;
        // The rows carry the bucket fields and a call count. The direction text on them drives
        // both the grouping and resolveName.
        List<BarChartReportEntity> bcReportEntities = directionBarReportRepository.getDirectionCosts(bcRequest, "callCount");
        ArrayList<BarChartSeriesEntity> bcSeriesEntities = new ArrayList<>();
        // Grouping by direction, with null keyed as " ", produces at most one "-1" key. So at most
        // one Other series is created in any branch below.
        Map<Object, List<BarChartReportEntity>> entityListGrouped =
                bcReportEntities.stream().collect(Collectors.groupingBy(w -> w.getCallDirection() == null ? " " : w.getCallDirection()));
        ArrayList<String> columnLabelArray=barChartUtility.prepareLabelList(bcRequest, rb, entityListGrouped);
        // This chain uses unbraced branches: the for loop right below is the whole branch, and the
        // following else attaches to this if. The chain therefore runs the same way as the braced
        // chains in the other methods, with the first matching test winning.
        if (isRelativeDate && minDiff <= 1441)
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity bcSeriesEntity = new BarChartSeriesEntity();
                bcSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    bcSeriesEntity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // val is a Long: the cell text parsed as a long plus callCount.intValue().
                        // Other rows with hourOrder 0 and call counts 5 and 3 give 8 in cell 0.
                        // intValue is used for the read index and the unboxed hourOrder for the
                        // write, and both name the same cell.
                        Long val = Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue();
                        // The sum is written back to the cell it was read from, so the next row
                        // for the same hourOrder adds to the new total.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), val);
                    }
                } else {
                    String name = resolveName(rb, entityListGrouped, i);
                    bcSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named series stores the call count object for each hourOrder, and the
                        // later of two rows with the same hourOrder wins.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                bcSeriesEntity.setData(data);
                bcSeriesEntities.add(bcSeriesEntity);
            }
        else if (bcRequest.getDateType() == 1 || bcRequest.getDateType() == 2)
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity bcSeriesEntity = new BarChartSeriesEntity();
                bcSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    bcSeriesEntity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Here val is an Integer built with Integer.parseInt, so Other cells in
                        // the hour branch hold Integer values. Counts 2 and 2 at hour 17 give 4 in
                        // cell 17.
                        Integer val = Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue();
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), val);
                    }
                } else {
                    String name = resolveName(rb, entityListGrouped, i);
                    bcSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows overwrite their hour cell with the call count object as
                        // returned.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                bcSeriesEntity.setData(data);
                bcSeriesEntities.add(bcSeriesEntity);
            }
        else if (bcRequest.getDateType() == 3 || bcRequest.getDateType() == 4)
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity bcSeriesEntity = new BarChartSeriesEntity();
                bcSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    bcSeriesEntity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The Other total for dayOfWeek 5 with counts 1 and 6 becomes 7 in cell 4.
                        // The cell must already hold text that parses as an int.
                        Integer val = Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue();
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, val);
                    }
                } else {
                    String name = resolveName(rb, entityListGrouped, i);
                    bcSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                bcSeriesEntity.setData(data);
                bcSeriesEntities.add(bcSeriesEntity);
            }
        else if (bcRequest.getDateType() == 5 || bcRequest.getDateType() == 6)
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity bcSeriesEntity = new BarChartSeriesEntity();
                bcSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    bcSeriesEntity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Other call counts on the same day add up. For example, 3 and 3 on day 2
                        // give 6 in cell 1.
                        Integer val = Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue();
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, val);
                    }
                } else {
                    String name = resolveName(rb, entityListGrouped, i);
                    bcSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                bcSeriesEntity.setData(data);
                bcSeriesEntities.add(bcSeriesEntity);
            }
        else if (bcRequest.getDateType() == 7)
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity bcSeriesEntity = new BarChartSeriesEntity();
                bcSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    bcSeriesEntity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other rows for month 12 with counts 10 and 15 give 25 in
                        // cell 11.
                        Integer val = Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue();
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, val);
                    }
                } else {
                    String name = resolveName(rb, entityListGrouped, i);
                    bcSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                bcSeriesEntity.setData(data);
                bcSeriesEntities.add(bcSeriesEntity);
            }
        else if (bcRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 525600))
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity bcSeriesEntity = new BarChartSeriesEntity();
                bcSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    bcSeriesEntity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Both the "Other" series and the named series below index by yearOrder.
                        Integer val = Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue();
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), val);
                    }
                } else {
                    String name = resolveName(rb, entityListGrouped, i);
                    bcSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows write their call count at yearOrder with no offset, replacing
                        // any earlier value in that cell.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                bcSeriesEntity.setData(data);
                bcSeriesEntities.add(bcSeriesEntity);
            }
        else if ((isRelativeDate && minDiff <= 44641) || bcRequest.getDateType() == 10 || bcRequest.getDateType() == 11)
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity bcSeriesEntity = new BarChartSeriesEntity();
                bcSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    bcSeriesEntity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // In this branch both the "Other" series and the named series index by
                        // orderDays.
                        Integer val = Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue();
                        // The Long-free path: val was built with Integer.parseInt, so these Other
                        // cells hold Integer totals. For example, counts 1 and 2 on orderDays 4
                        // give 3 in cell 4.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), val);
                    }
                } else {
                    String name = resolveName(rb, entityListGrouped, i);
                    bcSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                bcSeriesEntity.setData(data);
                bcSeriesEntities.add(bcSeriesEntity);
            }
        else if (isRelativeDate && (minDiff <= 525601))
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity bcSeriesEntity = new BarChartSeriesEntity();
                bcSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    bcSeriesEntity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // This val is a Long again. For example, Other counts 9 and 1 on
                        // monthOrder 0 give 10 in the first column.
                        Long val = Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount().intValue();
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), val);
                    }
                } else {
                    String name = resolveName(rb, entityListGrouped, i);
                    bcSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Named rows put their call count at monthOrder, with the later row kept
                        // when two share a monthOrder.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCallCount());
                    }
                }
                bcSeriesEntity.setData(data);
                bcSeriesEntities.add(bcSeriesEntity);
            }
        // Both the title and the y-axis label come from Bar_call_count. The series list is empty
        // if no branch matched.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(rb.getString("Bar_call_count")).yAxisTitle(rb.getString("Bar_call_count")).series(bcSeriesEntities).build();
    }

    /**
     * Duration report. The Other series keeps raw totals in rawDurations and converts each running
     * total, while a named series converts each row's duration alone. Both go through
     * DateTimeUtility.setDurationOfReports with a mapped duration type and digitsAfterFloatPoint.
     */
    @Override
    public BarReportResponse getDirectionDurationData(CallListReportRequest reportRequestDto, User user) {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Relative membership and the span drive the outer if/else, exactly as in the flat chains
        // of the other reports.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequestDto.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(reportRequestDto.getDateStart(), reportRequestDto.getDateEnd()) + 1;

        // Rows are fetched with the "duration" key, and getDuration is the value read from them.
        List<BarChartReportEntity> entities = directionBarReportRepository.getDirectionCosts(reportRequestDto, "duration");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        ArrayList<String> columnLabelArray ;
        // name is declared once and reassigned for each named series. The string is passed to
        // setName before the next assignment, so series do not share a changing name.
        String name;
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getCallDirection() == null ? " " : w.getCallDirection()));
        columnLabelArray = barChartUtility.prepareLabelList(reportRequestDto, bundle, entityListGrouped);
        // Raw summed durations per column for the Other series, indexed like data and zero on
        // creation. It is created once for the whole call. Only Other rows write to it, and at
        // most one group can be Other, so sharing it across loop iterations does not mix
        // directions.
        long[] rawDurations = new long[columnLabelArray.size()];

        // Relative spans up to 1441 (1440 + 1) are bucketed by hourOrder. Every other case goes to
        // the chain in the else block.
        if(isRelativeDate && minDiff <= 1441L){ //for day
            for (int i =0 ;i<entityListGrouped.keySet().size();i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(),"-1")){
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // The Other series adds up its rows. Each row's raw duration is added to
                        // the raw total for its hour, and the cell holds that total converted
                        // once, so several rows for one hour are summed before conversion.
                        rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration();
                        // The type passed on is 1 when durationType is null, 2 when durationType
                        // is 3, and otherwise durationType unchanged, so 1 stays 1, 2 stays 2 and
                        // 3 becomes 2. The same mapping is repeated in every setDurationOfReports
                        // call in this method.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()]), Objects.isNull(reportRequestDto.getDurationType())? 1: reportRequestDto.getDurationType() == 3?2:reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                    }
                } else {
                    name = resolveName(bundle, entityListGrouped,i);
                    barChartSeriesEntity.setName(name);
                    for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                        // Named rows convert their own duration only. If two rows of the direction
                        // share an hourOrder, the later conversion replaces the earlier one.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(reportRequestDto.getDurationType())? 1: reportRequestDto.getDurationType() == 3?2:reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                    }
                }
                barChartSeriesEntity.setData(data);
                series.add(barChartSeriesEntity);
            }
        }
        else {
            // Nested under the else, this chain is tried only when the hourOrder test above fails.
            // The order within it (dateTypes 1 to 8, then day order, then month order) matches the
            // flat chains in the other reports.
            if (reportRequestDto.getDateType() == 1 || reportRequestDto.getDateType() == 2) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // The compound assignment inside Long.valueOf adds the row's duration
                            // to rawDurations at that hour and yields the new total, and that
                            // total is what gets converted. For example, Other rows at hour 14
                            // with durations 30 and 45 leave 75 raw, and the cell holds the
                            // conversion of 75.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(reportRequestDto.getDurationType()) ? 1 : reportRequestDto.getDurationType() == 3 ? 2 : reportRequestDto.getDurationType(), reportRequestDto.getDigitsAfterFloatPoint()));

                        }
                    } else {
                        name = resolveName(bundle, entityListGrouped, i);
                        barChartSeriesEntity.setName(name);
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // A named series converts each row's duration with the same type
                            // mapping and digits, and writes it at the hour, replacing any earlier
                            // row's value there.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(reportRequestDto.getDurationType())? 1: reportRequestDto.getDurationType() == 3?2:reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            } else if (reportRequestDto.getDateType() == 3 || reportRequestDto.getDateType() == 4) {
                // Day-of-week buckets for dateType 3 or 4, with dayOfWeek - 1 indexing both data
                // and rawDurations.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(),"-1")){
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            // For example, Other durations of 100 and 20 on dayOfWeek 1 accumulate
                            // to 120 raw in slot 0, and cell 0 shows the conversion of 120, not
                            // the sum of two separate conversions.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()), Objects.isNull(reportRequestDto.getDurationType())? 1: reportRequestDto.getDurationType() == 3?2:reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    } else {
                        name = resolveName(bundle, entityListGrouped,i);
                        barChartSeriesEntity.setName(name);
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(reportRequestDto.getDurationType())? 1: reportRequestDto.getDurationType() == 3?2:reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            } else if (reportRequestDto.getDateType() == 5 || reportRequestDto.getDateType() == 6) {
                // Day-of-month buckets for dateType 5 or 6, day 1 at index 0 in both arrays.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(),"-1")){
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            // The raw total for day - 1 grows by each Other row's duration before
                            // conversion. Durations of 5 and 10 on day 3 leave 15 raw in slot 2.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                    DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getDay() - 1] += entityListGrouped.get(
                                            entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                            Objects.isNull(reportRequestDto.getDurationType())? 1: reportRequestDto.getDurationType() == 3?2:reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    } else {
                        name = resolveName(bundle, entityListGrouped,i);
                        barChartSeriesEntity.setName(name);
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            // Named rows convert their single duration for day - 1 and overwrite
                            // that cell.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                    DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped
                                            .keySet().toArray()[i]).get(j)
                                            .getDuration(), Objects.isNull(reportRequestDto.getDurationType())? 1: reportRequestDto.getDurationType() == 3?2:reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            } else if (reportRequestDto.getDateType() == 7) {
                // Month buckets for dateType 7, with month - 1 as the shared index into data and
                // rawDurations.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(),"-1")){
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            // For example, Other durations of 60 each for three rows in month 6
                            // sum to 180 raw in slot 5, and cell 5 holds the conversion of 180.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    DateTimeUtility.setDurationOfReports(Long.valueOf(
                                            rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1]
                                                    += entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                    .get(j).getDuration()),
                                            Objects.isNull(reportRequestDto.getDurationType())? 1:
                                                    reportRequestDto.getDurationType() == 3?2:
                                                reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    } else {
                        name = resolveName(bundle, entityListGrouped,i);
                        barChartSeriesEntity.setName(name);
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getMonth() - 1,
                                    DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped
                                            .keySet().toArray()[i])
                                            .get(j)
                                            .getDuration(),
                                            Objects.isNull(reportRequestDto.getDurationType())? 1:
                                                    reportRequestDto.getDurationType() == 3?2:
                                                reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            } else if (reportRequestDto.getDateType() == 8 || (isRelativeDate && minDiff >= 525600L)) {
                // Year buckets for dateType 8, or for relative spans of at least 525600 (365 ×
                // 1440). yearOrder indexes both arrays with no offset.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // The Other total at a yearOrder accumulates across rows before each
                            // conversion, and the last conversion, of the full total, is the value
                            // left in the cell.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),Objects.isNull(reportRequestDto.getDurationType()) ? 1 : reportRequestDto.getDurationType() == 3 ? 2 : reportRequestDto.getDurationType(), reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    } else {
                        name = resolveName(bundle, entityListGrouped, i);
                        barChartSeriesEntity.setName(name);
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(reportRequestDto.getDurationType()) ? 1 : reportRequestDto.getDurationType() == 3 ? 2 : reportRequestDto.getDurationType(), reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            } else if ((isRelativeDate && minDiff <= 44641L) || reportRequestDto.getDateType() == 10 || reportRequestDto.getDateType() == 11) {
                // Day-order buckets for dateType 10 or 11, or for relative spans from 1442 to
                // 44641 (31 × 1440 + 1).
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(),"-1")){
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            // Other durations at one orderDays slot add up raw. For example, 40
                            // and 50 at orderDays 9 leave 90 raw, and cell 9 is the conversion of
                            // 90.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()), Objects.isNull(reportRequestDto.getDurationType())? 1: reportRequestDto.getDurationType() == 3?2:reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    } else {
                        name = resolveName(bundle, entityListGrouped,i);
                        barChartSeriesEntity.setName(name);
                        for(int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size();j++){
                            // Only in this branch, named series skip rows whose duration is null, and
                            // that day cell keeps its filled value. The Other series above writes
                            // every row.
                            if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration() != null)
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(reportRequestDto.getDurationType())? 1: reportRequestDto.getDurationType() == 3?2:reportRequestDto.getDurationType(),reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            } else if (isRelativeDate && minDiff <= 525601L) {
                // Month-order buckets, reached by relative spans from 44642 to 525599, since
                // 525600 and above went to the year branch.
                for (int i =0;i<entityListGrouped.keySet().size();i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // The Other raw total at monthOrder is converted after each addition,
                            // so the cell ends with the conversion of the full sum for that month.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), DateTimeUtility.setDurationOfReports(Long.valueOf(rawDurations[entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()] += entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()), Objects.isNull(reportRequestDto.getDurationType()) ? 1 : reportRequestDto.getDurationType() == 3 ? 2 : reportRequestDto.getDurationType(), reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    } else {
                        name = resolveName(bundle, entityListGrouped, i);
                        barChartSeriesEntity.setName(name);
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),Objects.isNull(reportRequestDto.getDurationType()) ? 1 : reportRequestDto.getDurationType() == 3 ? 2 : reportRequestDto.getDurationType(), reportRequestDto.getDigitsAfterFloatPoint()));
                        }
                    }
                    barChartSeriesEntity.setData(data);
                    series.add(barChartSeriesEntity);
                }
            }
        }

        // Both the title and the y-axis label read Bar_call_duration. The cells hold whatever
        // setDurationOfReports returns for the mapped duration type.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_duration"))
                .yAxisTitle(bundle.getString("Bar_call_duration"))
                .series(series)
                .build();
    }

    /**
     * Answered-count report, using the "answeredcount" key and getAnsweredCount. Its locals are
     * final, and its branch tests and thresholds match the call-count report, including a relative
     * year test that starts at 525600.
     */
    @Override
    public BarReportResponse getDirectionAnsweredCountData(CallListReportRequest callListReportRequest, User user) {
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Final locals make clear that the flag and the span are computed once and only read by
        // the branch tests below.
        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        final Long minDiff = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(), callListReportRequest.getDateEnd()) + 1;

        // The rows for this key carry the bucket fields and getAnsweredCount. Other fields on them
        // are not read here.
        final List<BarChartReportEntity> entities = directionBarReportRepository.getDirectionCosts(callListReportRequest, "answeredcount");

        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getCallDirection() == null ? " " : w.getCallDirection()));

        // The label list is built before any branch, so the categories are present even when no
        // branch matches and the series list stays empty.
        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportRequest, rb, entityListGrouped);

        // Relative spans up to 1441 use hourOrder. 1441 is the 1440 + 1 written out in the
        // unanswered report.
        if (isRelativeDate && minDiff <= 1441L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The Other cell is parsed as a long and answeredCount.intValue() is
                        // added. For example, answered counts 6 and 4 at hourOrder 11 give 10 in
                        // cell 11 as a Long.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                (Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                    }
                } else {
                    final String name = resolveName(rb, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named series stores the answered count object at hourOrder, and the
                        // later row wins when two share a cell.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 1 || callListReportRequest.getDateType() == 2) {
            // Hour buckets for dateType 1 or 2, with the hour narrowed by shortValue before use as
            // an index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // This Other total is built with Integer.parseInt, so these cells hold
                        // Integer values. Counts 1 and 1 at hour 0 give 2 in cell 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                    }
                } else {
                    final String name = resolveName(rb, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 3 || callListReportRequest.getDateType() == 4) {
            // Day-of-week buckets for dateType 3 or 4, with dayOfWeek 1 stored in cell 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Other answered counts for one weekday add up. For example, 5 and 5 on
                        // dayOfWeek 7 give 10 in cell 6.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                    }
                } else {
                    final String name = resolveName(rb, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 5 || callListReportRequest.getDateType() == 6) {
            // Day-of-month buckets for dateType 5 or 6, with day - 1 as the index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Other counts on day 20 of 3 and 4 produce 7 in cell 19.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                    }
                } else {
                    final String name = resolveName(rb, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 7) {
            // Month buckets for dateType 7, month 1 at cell 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Other answered counts for month 2 of 12 and 8 give 20 in cell 1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                    }
                } else {
                    final String name = resolveName(rb, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 525600L)) {
            // Year buckets for dateType 8, or for relative spans of at least 525600.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // yearOrder indexes the cell directly, so Other counts 100 and 50 at
                        // yearOrder 0 give 150 in the first column.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                    }
                } else {
                    final String name = resolveName(rb, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641L) || callListReportRequest.getDateType() == 10 || callListReportRequest.getDateType() == 11) {
            // Day-order buckets for dateType 10 or 11, or for relative spans up to 44641 that got
            // past the first branch.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts 2 and 3 at orderDays 30 give 5 in cell 30,
                        // which needs at least 31 labels.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                    }
                } else {
                    final String name = resolveName(rb, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 525601L) {
            // Month-order buckets, reached by relative spans from 44642 to 525599.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                final BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                final ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(rb.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The Long sum again. Other counts 4 and 4 at monthOrder 1 give 8 in cell
                        // 1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                (Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue()));
                    }
                } else {
                    final String name = resolveName(rb, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // Both the title and the y-axis label read Answered_call_count.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(rb.getString("Answered_call_count"))
                .yAxisTitle(rb.getString("Answered_call_count"))
                .series(series)
                .build();
    }

    /**
     * Builds the unanswered-call count bar report, grouping entities by call direction and
     * filling each series by the granularity that the requested date range implies.
     */
    @Override
    public BarReportResponse getDirectionUnansweredCountData(CallListReportRequest request, User user) {
        // Same setup as the other reports. Rows come from the "unansweredcount" key and are read
        // through getUnansweredCount, which is added without intValue.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        final boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // The rows' direction field drives both the grouping and the naming, and
        // getUnansweredCount is the only value field read.
        List<BarChartReportEntity> entities = directionBarReportRepository.getDirectionCosts(request, "unansweredcount");

        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        Map<Object, List<BarChartReportEntity>> entityListGrouped =
                entities.stream().collect(Collectors.groupingBy(w -> w.getCallDirection() == null ? " "
                        : w.getCallDirection()));

        final ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // entity, name and data are declared once, but each iteration assigns a new entity and a
        // new zero-filled list. The objects already added to series are not touched by later
        // iterations.
        BarChartSeriesEntity entity;
        String name;
        ArrayList<Object> data;

        // 1440 + 1 equals the 1441 bound used in the other reports, so the first branch accepts
        // the same spans here.
        if (isRelativeDate && (minDiff <= 1440 + 1)) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");

                data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The cell text is parsed as a long and getUnansweredCount is added
                        // directly. For example, counts 3 and 2 at hourOrder 4 give 5 in cell 4.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named series writes the unanswered count object at hourOrder, and the
                        // later row is kept when two rows share it.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Hour buckets for dateType 1 or 2. getHour is passed to get and set, and unboxing
            // turns it into the int index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");

                data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer.parseInt of the cell plus getUnansweredCount: the type of the
                        // result follows Java's numeric promotion of int with whatever that getter
                        // returns. The cell value for hour 22 with counts 1 and 4 becomes 5.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Day-of-week buckets for dateType 3 or 4, with dayOfWeek - 1 as the index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");

                data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Other unanswered counts for one weekday add up. For example, 2 and 7 on
                        // dayOfWeek 4 give 9 in cell 3.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Day-of-month buckets for dateType 5 or 6, day 1 at cell 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");

                data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, counts of 1 each for three Other rows on day 28 give 3 in
                        // cell 27.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) {
            // Month buckets for dateType 7, month - 1 as the index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");

                data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Other unanswered counts 10 and 5 in month 9 give 15 in cell 8.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 365 * 1440)) {
            // 365 * 1440 is 525600, the same relative year threshold as the call-count report,
            // written here as a product. It is an int expression compared against the Long span.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");

                data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // yearOrder is the index with no offset. For example, Other counts 40 and
                        // 60 at yearOrder 3 give 100 in the fourth column.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 10 || request.getDateType() == 11 || (isRelativeDate && minDiff <= 31 * 1440 + 1)) {
            // 31 * 1440 + 1 is 44641. Testing dateType 10 or 11 first does not change the result,
            // because the three tests are joined by OR.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");

                data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts 8 and 2 at orderDays 12 give 10 in cell 12.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 365 * 1440 + 1) {

            // 365 * 1440 + 1 is 525601. After the year test above, only relative spans from 44642
            // to 525599 reach this branch.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                entity = new BarChartSeriesEntity();
                entity.setStack("1");

                data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The Long sum for month order. For example, Other counts 6 and 9 at
                        // monthOrder 5 give 15 in cell 5.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named series overwrites its monthOrder cell with the unanswered count
                        // object of each row, so the last one is kept.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // The title and the y-axis label both read the Missed_call_count key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Missed_call_count"))
                .yAxisTitle(bundle.getString("Missed_call_count"))
                .series(series)
                .build();
    }

    /**
     * Short-answered count report, using the "shortansweredcount" key and getShortAnsweredCount.
     * The span is held in minute and the relative flag in relativeDateCondition, with the same
     * thresholds as the call-count report.
     */
    @Override
    public BarReportResponse getDirectionShortAnsweredCountData(CallListReportRequest callListReportRequest, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean relativeDateCondition = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        // The span plus one, named minute here, is compared with 1441, 525600, 44641 and 525601 in
        // the chain below.
        Long minute = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(), callListReportRequest.getDateEnd()) + 1L;

        // The rows returned for this key are grouped and bucketed exactly like those of the other
        // count reports.
        List<BarChartReportEntity> directionShortAnsweredCount = directionBarReportRepository.getDirectionCosts(callListReportRequest, "shortansweredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = directionShortAnsweredCount.stream().collect(Collectors.groupingBy(w -> w.getCallDirection() == null ? " " : w.getCallDirection()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportRequest, messages, entityListGrouped);
        // Relative spans up to 1441 go by hourOrder. A span whose minDfiff is 1440 lands here.
        if (relativeDateCondition && minute <= 1441) //minute <=Daily
        {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    // "Other" entries are summed into their bucket
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Read at hourOrder.intValue(), parsed as a long, plus
                        // shortAnsweredCount.intValue(), then written back at the same hourOrder.
                        // Counts 2 and 3 at hourOrder 6 give 5 in cell 6 as a Long.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    String name = resolveName(messages, entityListGrouped, i);
                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named series stores the short-answered count object per hourOrder,
                        // with the later row kept when two share a cell.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 1 || callListReportRequest.getDateType() == 2) //Hourly
        {
            // Hour buckets for dateType 1 or 2, with getHour narrowed by shortValue as the index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer-based total for the hour. For example, Other counts 1 and 9 at
                        // hour 12 give 10 in cell 12.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    String name = resolveName(messages, entityListGrouped, i);
                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 3 || callListReportRequest.getDateType() == 4) //Day of week
        {
            // Day-of-week buckets for dateType 3 or 4: dayOfWeek 1 is cell 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts 4 and 1 on dayOfWeek 6 give 5 in cell 5.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    String name = resolveName(messages, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 5 || callListReportRequest.getDateType() == 6) //Day of month
        {
            // Day-of-month buckets for dateType 5 or 6: day 1 is cell 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts 3 and 3 on day 5 give 6 in cell 4.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    String name = resolveName(messages, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 7) //Month of year
        {
            // Month buckets for dateType 7: month 1 is cell 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts 7 and 3 in month 10 give 10 in cell 9.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    String name = resolveName(messages, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (callListReportRequest.getDateType() == 8 || (relativeDateCondition && minute >= 525600)) //8 or minute >= 1 Year
        {
            // Year buckets for dateType 8, or for relative spans of 525600 (365 × 1440) and above.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The read uses yearOrder.intValue() and the write uses the unboxed
                        // yearOrder, both the same cell. Counts 5 and 5 at yearOrder 0 give 10
                        // there.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    String name = resolveName(messages, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((relativeDateCondition && minute <= 44641) || //minute <=Monthly
                callListReportRequest.getDateType() == 10 ||
                callListReportRequest.getDateType() == 11)

        {
            // Day-order buckets for dateType 10 or 11, or for relative spans up to 44641 (31 ×
            // 1440 + 1).
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts 2 and 4 at orderDays 1 give 6 in cell 1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    String name = resolveName(messages, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (relativeDateCondition && minute <= 525601) //minute <=Yearly
        {
            // Month-order buckets, reached by relative spans from 44642 to 525599.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long-based total. For example, Other counts 11 and 1 at monthOrder 3
                        // give 12 in cell 3.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount().intValue());
                    }
                } else {
                    String name = resolveName(messages, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The title and the y-axis label both read Short_duration_count.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("Short_duration_count"))
                .yAxisTitle(messages.getString("Short_duration_count"))
                .series(series).build();
    }

    // Builds the fault-count bar chart series grouped by call direction, bucketed by the date granularity.
    @Override
    public BarReportResponse getDirectionFaultCountData(CallListReportRequest request, User user){
        // The bundle comes from the user's locale. Rows come from the "isfault" key and are read
        // through getFaultCount, and the grouped map is called groupedRate here but built exactly
        // like entityListGrouped in the other reports.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()));
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        List<BarChartReportEntity> entities = directionBarReportRepository.getDirectionCosts(request, "isfault");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // At most one key equals "-1", so at most one Other series, and null directions form the "
        // " group.
        Map<Object, List<BarChartReportEntity>> groupedRate = entities.stream().collect(Collectors.groupingBy(t -> t.getCallDirection() == null ? " " : t.getCallDirection()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, groupedRate);
        // 1440 + 1 is the same 1441 bound used elsewhere, so the first branch covers the same
        // relative spans.
        if (isRelativeDate && minDiff <= 1440 + 1 ){
            for (int i = 0; i < groupedRate.keySet().size(); i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ( Objects.equals(groupedRate.get(groupedRate.keySet().toArray()[i]).get(0).getCallDirection(), "-1")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        // The cell is parsed as a long and faultCount.intValue() is added. For
                        // example, fault counts 1 and 2 at hourOrder 13 give 3 in cell 13.
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getHourOrder()).toString()) +  groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                }else {
                    String name = resolveName(bundle, groupedRate, i);
                    entity.setName(name);
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        // A named series writes its fault count object per hourOrder, and a
                        // repeated hourOrder keeps the later row.
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getHourOrder(),groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (request.getDateType() == 1 || request.getDateType() == 2){
            // Hour buckets for dateType 1 or 2. getHour is unboxed to the index.
            for (int i = 0; i < groupedRate.keySet().size(); i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ( Objects.equals(groupedRate.get(groupedRate.keySet().toArray()[i]).get(0).getCallDirection(), "-1")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        // Integer-based total. For example, Other fault counts 4 and 4 at hour 3
                        // give 8 in cell 3.
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getHour()).toString()) + groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                }else {
                    String name = resolveName(bundle, groupedRate, i);
                    entity.setName(name);
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getHour(), groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (request.getDateType() == 3 || request.getDateType() == 4){
            // Day-of-week buckets for dateType 3 or 4, dayOfWeek - 1 as the index.
            for (int i = 0; i < groupedRate.keySet().size(); i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ( Objects.equals(groupedRate.get(groupedRate.keySet().toArray()[i]).get(0).getCallDirection(), "-1")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        // For example, Other fault counts 2 and 5 on dayOfWeek 2 give 7 in cell 1.
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                }else {
                    String name = resolveName(bundle, groupedRate, i);
                    entity.setName(name);
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (request.getDateType() == 5 || request.getDateType() == 6){
            // Day-of-month buckets for dateType 5 or 6, day - 1 as the index.
            for (int i = 0; i < groupedRate.keySet().size(); i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ( Objects.equals(groupedRate.get(groupedRate.keySet().toArray()[i]).get(0).getCallDirection(), "-1")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        // For example, Other fault counts 1 and 1 on day 1 give 2 in cell 0.
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                }else {
                    String name = resolveName(bundle, groupedRate, i);
                    entity.setName(name);
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getDay() - 1, groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (request.getDateType() == 7){
            // Month buckets for dateType 7, month - 1 as the index.
            for (int i = 0; i < groupedRate.keySet().size(); i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ( Objects.equals(groupedRate.get(groupedRate.keySet().toArray()[i]).get(0).getCallDirection(), "-1")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        // For example, Other fault counts 6 and 3 in month 5 give 9 in cell 4.
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                }else {
                    String name = resolveName(bundle, groupedRate, i);
                    entity.setName(name);
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getMonth() - 1, groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (request.getDateType() == 8 || ((isRelativeDate) && (minDiff >= 525600))){
            // Year buckets for dateType 8, or for relative spans of at least 525600.
            for (int i = 0; i < groupedRate.keySet().size(); i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ( Objects.equals(groupedRate.get(groupedRate.keySet().toArray()[i]).get(0).getCallDirection(), "-1")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        // yearOrder is used directly. For example, Other fault counts 12 and 8 at
                        // yearOrder 1 give 20 in the second column.
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getYearOrder()).toString()) +  groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                }else {
                    String name = resolveName(bundle, groupedRate, i);
                    entity.setName(name);
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getYearOrder(),groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if ((isRelativeDate && minDiff <= 44640 + 1) || (request.getDateType() == 10 || request.getDateType() == 11)){
            // Day-order buckets. 44640 + 1 is 44641, the same bound as elsewhere, and dateType 10
            // or 11 also qualifies.
            for (int i = 0; i < groupedRate.keySet().size(); i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ( Objects.equals(groupedRate.get(groupedRate.keySet().toArray()[i]).get(0).getCallDirection(), "-1")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        // For example, Other fault counts 3 and 1 at orderDays 15 give 4 in cell
                        // 15.
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                }else {
                    String name = resolveName(bundle, groupedRate, i);
                    entity.setName(name);
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getOrderDays(), groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (isRelativeDate && minDiff <= 525601){
            // Month-order buckets, reached by relative spans from 44642 to 525599.
            for (int i = 0; i < groupedRate.keySet().size(); i++){
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if ( Objects.equals(groupedRate.get(groupedRate.keySet().toArray()[i]).get(0).getCallDirection(), "-1")){
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        // Long-based total. For example, Other fault counts 5 and 6 at monthOrder
                        // 0 give 11 in cell 0.
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) +  groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                }else {
                    String name = resolveName(bundle, groupedRate, i);
                    entity.setName(name);
                    for (int j = 0; j < groupedRate.get(groupedRate.keySet().toArray()[i]).size(); j++){
                        data.set(groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getMonthOrder(),groupedRate.get(groupedRate.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The title and the y-axis label both read Fault_counts.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Fault_counts"))
                .yAxisTitle(bundle.getString("Fault_counts"))
                .series(series)
                .build();
    }

    /**
     * Busy-count report, using the "bcount" key and getBusyCount. The span is held in betweenDate,
     * and the thresholds match the call-count report. The busy count is added without intValue, so
     * the type of each Other total follows Java's numeric promotion.
     */
    @Override
    public BarReportResponse getDirectionBusyCountData(CallListReportRequest callListReportObj, User user) {
        //Set Locale
        ResourceBundle messageBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportObj.getDateType());
        // betweenDate is the span plus one, compared with the same 1441, 525600, 44641 and 525601
        // bounds as the other count reports.
        Long betweenDate = dateTimeUtility.minDfiff(callListReportObj.getDateStart(), callListReportObj.getDateEnd()) + 1L;

        //Get Direction Data
        List<BarChartReportEntity> entityList = directionBarReportRepository.getDirectionCosts(callListReportObj, "bcount");

        // Collects one series per direction group in the branch that runs, and stays empty if no
        // branch matches.
        ArrayList<BarChartSeriesEntity> seriesEntityList = new ArrayList<>();

        // Declared here and assigned once from prepareLabelList. Its size is the data length for
        // every series below.
        ArrayList<String> columnRange;

        //Grouping list according to Direction values
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entityList.stream().collect(Collectors.groupingBy(w -> w.getCallDirection() == null ? " " : w.getCallDirection()));

        //To List categories
        columnRange = barChartUtility.prepareLabelList(callListReportObj, messageBundle, entityListGrouped);

        // Relative spans up to 1441 go by hourOrder, the first test of the chain.
        if (isRelativeDate && betweenDate <= 1441) {
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                // The list has one zero for each label, so a direction with no busy row for a
                // bucket shows zero there.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnRange.size());
                // Set Series name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The cell text is parsed as a long and the busy count is added. For
                        // example, Other busy counts 2 and 2 at hourOrder 9 give 4 in cell 9.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                } else {
                    String name = resolveName(messageBundle, entityListGrouped, i);
                    barChartSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named series puts each busy count object at its hourOrder, and the
                        // later row replaces the earlier one when two match.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                barChartSeriesEntity.setData(data);
                seriesEntityList.add(barChartSeriesEntity);
            }

        } else if (callListReportObj.getDateType() == 1 || callListReportObj.getDateType() == 2) {
            // Hour buckets for dateType 1 or 2, with getHour unboxed to the index.
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnRange.size());
                // Set Series name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer.parseInt of the cell plus the busy count, read back from the
                        // cell for each row. For example, Other counts 1 and 3 at hour 10 give 4.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                } else {
                    String name = resolveName(messageBundle, entityListGrouped, i);
                    barChartSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                barChartSeriesEntity.setData(data);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else if (callListReportObj.getDateType() == 3 || callListReportObj.getDateType() == 4) {
            // Day-of-week buckets for dateType 3 or 4, dayOfWeek - 1 as the index.
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnRange.size());
                // Set Series name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other busy counts 5 and 2 on dayOfWeek 1 give 7 in cell 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() -1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() -1).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                } else {
                    String name = resolveName(messageBundle, entityListGrouped, i);
                    barChartSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() -1,
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                barChartSeriesEntity.setData(data);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else if (callListReportObj.getDateType() == 5 || callListReportObj.getDateType() == 6) {
            // Day-of-month buckets for dateType 5 or 6, day - 1 as the index.
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnRange.size());
                // Set Series name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other busy counts 4 and 4 on day 12 give 8 in cell 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() -1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() -1).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                } else {
                    String name = resolveName(messageBundle, entityListGrouped, i);
                    barChartSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() -1,
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                barChartSeriesEntity.setData(data);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else if (callListReportObj.getDateType() == 7) {
            // Month buckets for dateType 7, month - 1 as the index.
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnRange.size());
                // Set Series name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other busy counts 9 and 1 in month 8 give 10 in cell 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() -1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() -1).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                } else {
                    String name = resolveName(messageBundle, entityListGrouped, i);
                    barChartSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() -1,
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                barChartSeriesEntity.setData(data);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else if (callListReportObj.getDateType() == 8 || (isRelativeDate && betweenDate >= 525600)) {
            // Year buckets for dateType 8, or for relative spans from 525600 up.
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnRange.size());
                // Set Series name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // yearOrder with no offset. For example, Other busy counts 30 and 5 at
                        // yearOrder 2 give 35 in the third column.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                } else {
                    String name = resolveName(messageBundle, entityListGrouped, i);
                    barChartSeriesEntity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                barChartSeriesEntity.setData(data);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else if (isRelativeDate && betweenDate <= 44641 || callListReportObj.getDateType() == 10 || callListReportObj.getDateType() == 11) {
            // Day-order buckets for dateType 10 or 11, or for relative spans up to 44641 that
            // passed the first test.
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnRange.size());
                // Set Series name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other busy counts 1 and 2 at orderDays 0 give 3 in cell 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                } else {
                    String name = resolveName(messageBundle, entityListGrouped, i);
                    barChartSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                barChartSeriesEntity.setData(data);
                seriesEntityList.add(barChartSeriesEntity);
            }
        } else if (isRelativeDate && betweenDate <= 525601) {
            // Month-order buckets, reached by relative spans from 44642 to 525599.
            for(int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> data = barChartUtility.fillWithZeros(columnRange.size());
                // Set Series name
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong-based total. For example, Other busy counts 3 and 7 at
                        // monthOrder 4 give 10 in cell 4.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                } else {
                    String name = resolveName(messageBundle, entityListGrouped, i);
                    barChartSeriesEntity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount()));
                    }
                }
                barChartSeriesEntity.setData(data);
                seriesEntityList.add(barChartSeriesEntity);
            }
        }

        // The title and the y-axis label both read Busy_count. The categories are the columnRange
        // list.
        return BarReportResponse.builder()
                .categories(columnRange)
                .reportTitle(messageBundle.getString("Busy_count"))
                .yAxisTitle(messageBundle.getString("Busy_count"))
                .series(seriesEntityList)
                .build();
    }

    //Yöne göre cevapsız çağrı sayısını veren metot

    @Override
    public BarReportResponse getDirectionMissedCountData(CallListReportRequest request, User user) {
        // The labels bundle comes from the user's locale. Rows come from the "missedcount" key and
        // are read through getMissedCount. The bucket tests and thresholds match the call-count
        // report, with getDateType().intValue() used in the comparisons.
        ResourceBundle labels = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The span is taken first and one is added on the next line. The result equals the + 1
        // form used in the other reports.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(),request.getDateEnd());
        minDiff+=1;
        // The rows carry the bucket fields and getMissedCount, which is the only value read.
        List<BarChartReportEntity> entities = directionBarReportRepository.getDirectionCosts(request,"missedcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(reportEntity -> reportEntity.getCallDirection() == null ? " " : reportEntity.getCallDirection()));
        // The labels are prepared once, and their count sets the length of every data list in this
        // method.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, labels, entityListGrouped);
        if (isRelativeDate && minDiff<=1441) {                                   // relative range up to one day, by hour order
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The cell at hourOrder.intValue() is parsed as a long and
                        // missedCount.intValue() is added. For example, Other counts 2 and 6 at
                        // hourOrder 1 give 8 in cell 1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder().intValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    String name = resolveName(labels, entityListGrouped, i);
                    entity.setName(name);
                    // An unbraced loop: only the data.set statement repeats. Each named row
                    // overwrites its hourOrder cell with the missed count object.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2) {                           // by hour of day
            // getDateType() is a wrapper object here, since intValue is called on it. When the
            // first test fails, dateType must be non-null, or this comparison throws
            // NullPointerException.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer-based total at the narrowed hour. For example, Other missed
                        // counts 3 and 3 at hour 19 give 6 in cell 19.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue()));
                    }
                } else {
                    String name = resolveName(labels, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {         // by day of week
            // Day-of-week buckets for dateType 3 or 4, dayOfWeek - 1 as the index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other missed counts 1 and 4 on dayOfWeek 3 give 5 in cell
                        // 2.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue()));
                    }
                } else {
                    String name = resolveName(labels, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 5 || request.getDateType().intValue() == 6) {                                       // by day of month
            // Day-of-month buckets for dateType 5 or 6, day - 1 as the index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other missed counts 2 and 2 on day 30 give 4 in cell 29.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue()));
                    }
                } else {
                    String name = resolveName(labels, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 7) {                  // by month
            // Month buckets for dateType 7, month - 1 as the index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other missed counts 5 and 10 in month 1 give 15 in cell 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    String name = resolveName(labels, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 8 || (isRelativeDate && minDiff>=525600L)) { // by year order
            // Year buckets for dateType 8, or for relative spans of at least 525600L.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The read uses yearOrder.intValue() and the write uses the unboxed
                        // yearOrder. For example, Other counts 7 and 7 at yearOrder 0 give 14.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder().intValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue());
                    }
                } else {
                    String name = resolveName(labels, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff<=44641L) || request.getDateType().intValue() == 10 || request.getDateType().intValue() == 11) {                          // by day order
            // Day-order buckets for relative spans up to 44641L, or for dateType 10 or 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other missed counts 1 and 1 at orderDays 2 give 2 in cell
                        // 2.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays().intValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue()));
                    }
                } else {
                    String name = resolveName(labels, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff<=525601L) {                          // by month order
            // Month-order buckets, reached by relative spans from 44642 to 525599.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(labels.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long-based total. For example, Other missed counts 4 and 5 at monthOrder
                        // 2 give 9 in cell 2.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                (Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder().intValue()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount().intValue()));
                    }
                } else {
                    String name = resolveName(labels, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMissedCount());
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // The title and the y-axis label both read User_unanswered_call_count.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(labels.getString("User_unanswered_call_count"))
                .yAxisTitle(labels.getString("User_unanswered_call_count"))
                .series(series)
                .build();

    }

    /**
     * Unique-personnel report, using the "UNIQUEPERSONCOUNTBYORGANIZATION" key and
     * getUniquePersonnalCount. Rows are still grouped and named by call direction, and the bucket
     * tests and thresholds match the call-count report.
     */
    @Override
    public BarReportResponse getPersonnelData(CallListReportRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // The rows for this key are grouped by their direction field below, exactly as in the call
        // reports.
        List<BarChartReportEntity> entities = directionBarReportRepository.getDirectionCosts(request, "UNIQUEPERSONCOUNTBYORGANIZATION");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(w -> w.getCallDirection() == null ? " " : w.getCallDirection()));

        // The label count sets the data length, and every bucket index below must be smaller than
        // it.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Relative spans up to 1441L are bucketed by hourOrder.
        if (isRelativeDate && minDiff <= 1441L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The Other cell is the arithmetic sum of the rows' unique-person counts
                        // for that bucket. Counts 3 and 4 at hourOrder 5 give 7, a plain addition
                        // of per-row counts.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named series writes the unique-person count object of each row at
                        // hourOrder, keeping the later row when two share a cell.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }
        else if (request.getDateType() == 1 || request.getDateType() == 2) {

            //Saatlik
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Hour buckets for dateType 1 or 2, with getHour unboxed as the index.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Integer.parseInt of the cell plus the row's count. For example, Other
                        // counts 2 and 5 at hour 7 give 7 in cell 7.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                entity.setData(data);
                series.add(entity);

            }

        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            //Gun
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Day-of-week buckets for dateType 3 or 4, dayOfWeek - 1 as the index.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts 1 and 2 on dayOfWeek 5 give 3 in cell 4.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {

            // Day-of-month buckets for dateType 5 or 6, day - 1 as the index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts 6 and 1 on day 9 give 7 in cell 8.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);

                series.add(entity);
            }
        } else if (request.getDateType() == 7) {

            // Month buckets for dateType 7, month - 1 as the index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts 4 and 4 in month 11 give 8 in cell 10.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 8 || isRelativeDate && minDiff >= 525600L) {
            //Yillik
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Year buckets for dateType 8, or for relative spans of at least 525600L.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // yearOrder with no offset. For example, Other counts 15 and 5 at
                        // yearOrder 1 give 20 in the second column.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);

            }

        } else if (isRelativeDate && minDiff <= 44641L || request.getDateType() == 10 || request.getDateType() == 11) {

            // Day-order buckets for relative spans up to 44641L, or for dateType 10 or 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For example, Other counts 2 and 2 at orderDays 3 give 4 in cell 3.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (isRelativeDate && minDiff <= 525601L) {

            // Month-order buckets, reached by relative spans from 44642 to 525599.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Long.parseLong-based total. For example, Other counts 10 and 2 at
                        // monthOrder 0 give 12 in the first column.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) +
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount()
                        );
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A named series keeps one value per monthOrder, the count object of the
                        // last row read for that cell.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }

        // The title and the y-axis label both read Unique_personnel_count. The categories are the
        // label list built before the chain.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Unique_personnel_count"))
                .yAxisTitle(bundle.getString("Unique_personnel_count"))
                .series(series)
                .build();
    }
}
