/*
 * Builds a stacked bar chart of sent-item counts split by a per-row label, and turns that chart's
 * series into pie-chart slices. getBarChartListDate loads rows from the repository and rewrites
 * each row's label according to typeOfOrder, using the user's locale bundle. It then groups rows
 * by label, orders the groups by total count with the "other" group moved to the end, and fills
 * one zero-padded series per group. The column index for each row is picked from the request's
 * date type or relative span. At most six series survive: the first five groups in that order plus
 * one series that absorbs the rest. The pie methods read the series of an already built
 * BarReportResponse, so the bar response must be produced first.
 */
package com.evberex.communicationsuite.services.dashboards.bar.sent.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.sent.list.ISentFavouriteReportDateBarRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list.ISentFavoriteBarDateService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Favorite, bar chart, list date, server info search
 Favorilere alınan listenin yayın tarihi, içindeki adet sayısı gibi sunuculara göre dağılım datalarını bulma
 */
@Service
public class SentFavoriteBarDateService implements ISentFavoriteBarDateService {

    // injected dependencies
    private BarChartUtility barChartUtility;
    /**
     * Used only to measure the relative date span in minutes; non-relative requests never touch
     * it.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Source of the report rows; each row carries a label, a count, an optional schedule type and
     * several index fields (hourOrder, hour, dayOfWeek, day, month, yearOrder, orderDays,
     * monthOrder), of which one branch below reads exactly one.
     */
    private ISentFavouriteReportDateBarRepository iSentFavouriteReportDateBarRepository;

    /**
     * get data for server distribution
     * favorilere göre, bar chart, list date, server search
     * sunucu verilerini dönen metod
     * @return The return value is a BarReportResponse
     */
    @Override
    public BarReportResponse getBarChartListDate(CallListReportRequest request, User user, int typeOfOrder) {
        // initialize a resource bundle
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // check request date type is relative
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Stays 0 for non-relative requests, so every branch condition that starts with
        // isRelativeDate is false for them and only the dateType tests can match.
        Long minDiff = 0L;
        // The +1 makes an inclusive span: a minDfiff of 1440 gives minDiff 1441, which still takes
        // the first branch, while 1441 gives 1442 and falls through to later tests.
        if (isRelativeDate) {
            // get minute difference between two dates
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        }

        // get report data
        List<BarChartReportEntity> entities = iSentFavouriteReportDateBarRepository.getBarChartListDate(request, user,typeOfOrder);
        // Filled by exactly one of the branches below; if none matches (a non-relative date type
        // other than 1–8, 10 or 11), it stays empty and the response carries labels with no
        // series.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // For typeOfOrder 0 only the sentinel "-1" is relabeled; every other label stays as
        // stored, which is why the grouping passes below compare against the literal "other".
        // Labels must be non-null here because equals is called on them.
        if (typeOfOrder == 0){
            for (BarChartReportEntity b : entities) {
                if (b.getUserName().equals("-1"))
                    b.setUserName("-");
            }
        }else if(typeOfOrder == 1) {
            // For typeOfOrder 1 the "-1" sentinel becomes either "<schedule name> Report" or the
            // localized "Other". Those "Other" rows form the group that the second pass moves to
            // the end of the list.
            for (BarChartReportEntity b : entities) {
                if ("-1".equals(b.getUserName())) {
                    // A null or non-positive scheduleType counts as unscheduled; the null check
                    // runs first so the comparison never unboxes null.
                    if (Objects.nonNull(b.getScheduleType()) && b.getScheduleType()>0)
                        b.setUserName(bundle.getString(ReportHelper.scheduleType(b.getScheduleType())).concat(" ").concat(bundle.getString("Report")));
                    else
                        b.setUserName(bundle.getString("Other"));
                } else {
                    // A scheduled row takes the schedule label whatever its stored label. An
                    // unscheduled row's label is mapped through ReportHelper.exportTypeListDate to
                    // a bundle key, and a null label becomes the literal "e-mail".
                    if (Objects.nonNull(b.getScheduleType()) && b.getScheduleType()>0)
                        b.setUserName(bundle.getString(ReportHelper.scheduleType(b.getScheduleType())).concat(" ").concat(bundle.getString("Report")));
                    else
                        b.setUserName(Objects.nonNull(b.getUserName()) ? bundle.getString(ReportHelper.exportTypeListDate(b.getUserName())) : "e-mail");
                }
            }
        }else{
            // For any other typeOfOrder, "-2" becomes "-" and every other label is used as a
            // bundle key. Each such label must exist in the messages bundle, or getString throws
            // MissingResourceException.
            for (BarChartReportEntity b : entities) {
                if (b.getUserName().equals("-2"))
                    b.setUserName("-");
                else
                    b.setUserName(bundle.getString(b.getUserName()));

            }
        }

        // get data list grouped by user name
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getUserName()));
        // Ordered list of groups built in two passes. groupingBy collects into a HashMap whose key
        // order is unspecified, so the final order comes only from the sort and the second pass.
        ArrayList<List<BarChartReportEntity>> entityListGrouped1 = new ArrayList<>();

        // First pass: takes every group except the "other" one. That is the raw label "other" for
        // typeOfOrder 0 and the localized "Other" for typeOfOrder 1, while other typeOfOrder
        // values take all groups. Checking only get(0) is enough because every row in a group
        // shares its label.
        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
            if (typeOfOrder == 0 && !entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName().equals("other")){
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            }else if(typeOfOrder == 1 && !entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName().equals(bundle.getString("Other"))){
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            }else if (typeOfOrder != 0 && typeOfOrder != 1){
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            }
        }

        // sort entity list
        entityListGrouped1.sort((first, second) -> Integer.compare(sumArrayListElementsBarChart(second), sumArrayListElementsBarChart(first)));

        // Runs after the descending sort by total count, which is stable, so ties keep their map
        // order. It appends the "other" group last. Example: totals A=10, B=40, other=100 give [B,
        // A, other], so a large "other" group never takes a top slot.
        for (int i = 0; i < entityListGrouped.keySet().size(); i++){
            if (typeOfOrder == 0 && entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName().equals("other")){
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            }else if(typeOfOrder == 1 && entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName().equals(bundle.getString("Other"))){
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            }
        }

        // prepare x axis
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        //  if user entered date interval is minute, hour or day
        if (isRelativeDate && minDiff <= 1441) {
            // Each group becomes one series on stack "1" with one zero slot per column label. Here
            // the slot is the row's hourOrder, which must lie in [0, columnLabelArray.size()) or
            // set throws IndexOutOfBoundsException.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity =
                        new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Groups from position 5 on are named "Other" and add each count into the slot.
                // The first five use set instead, so two rows of one group with the same slot keep
                // only the later count.
                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));

                    // calculate sent order total if "other" category
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getHourOrder(),
                                Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getHourOrder()).toString())
                                        + entityListGrouped1.get(i).get(j).getCount());
                    }
                } else {
                    // The name comes from the group's first row; all rows in the group share that
                    // label.
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // calculate sent order total
                        data.set(entityListGrouped1.get(i).get(j).getHourOrder(), entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            // sum all "others" to one element of series when entity list size larger than 5
            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    // Series 5 through the second-to-last are added slot by slot into the last
                    // series; the (int) casts unbox the Integer slot values. Example with 8
                    // series: 5 and 6 are added into 7.
                    int result = (int) series.get(series.size() - 1).getData().get(j) +
                            (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }
            // The size is captured first because removal shrinks the list; index 5 is removed
            // size−6 times, leaving series 0–4 plus the former last one. With 8 series this leaves
            // 6. With exactly 6 nothing merges, so the sixth series holds just one group under the
            // name "Other". With 5 or fewer nothing changes.
            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {
            // Date types 1 and 2: the row's hour value is used directly as the 0-based slot. The
            // grouping, "Other" handling, merge and trim match the first branch.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity =
                        new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // The hour slot is read back, parsed and increased, so several groups past
                        // position 5 stack into the same slot.
                        data.set(entityListGrouped1.get(i).get(j).getHour().shortValue(),
                                Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getHour().shortValue())
                                        .toString()) + entityListGrouped1.get(i).get(j).getCount());
                    }
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // For the top five groups the hour slot is overwritten rather than added
                        // to.
                        data.set(entityListGrouped1.get(i).get(j).getHour().shortValue()
                                , entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

            // sum all "others" to one element of series when entity list size larger than 5
            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    // Same merge of series 5 through the second-to-last into the last series as in
                    // the first branch.
                    int result = (int) series.get(series.size() - 1).getData().get(j) +
                            (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            // Same trim to six series as in the first branch.
            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }

        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Date types 3 and 4: the slot is dayOfWeek minus 1, so dayOfWeek 1 maps to slot 0. A
            // dayOfWeek of 0 would give −1 and make set throw.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity =
                        new BarChartSeriesEntity();
                entity.setStack("1");


                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));

                    // calculate sent order total if "other" category
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // The dayOfWeek−1 slot is read, parsed and increased by the row count.
                        data.set(entityListGrouped1.get(i).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getDayOfWeek() - 1).toString())
                                        + entityListGrouped1.get(i).get(j).getCount());
                    }
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // calculate sent order total
                        data.set(entityListGrouped1.get(i).get(j).getDayOfWeek() - 1, entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

            // sum all "others" to one element of series when entity list size larger than 5
            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) +
                            (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }

        } else if (request.getDateType() == 5 || request.getDateType() == 6) {
            // Date types 5 and 6: the slot is day minus 1, so day 1 lands in slot 0 and day 31 in
            // slot 30. The column labels must cover the highest day present.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity =
                        new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));

                    // calculate sent order total if "other" category
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // The day−1 slot is read, parsed and increased by the row count.
                        data.set(entityListGrouped1.get(i).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getDay() - 1).toString())
                                        + entityListGrouped1.get(i).get(j).getCount());
                    }
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // calculate sent order total
                        data.set(entityListGrouped1.get(i).get(j).getDay() - 1, entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

            // sum all "others" to one element of series when entity list size larger than 5
            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) +
                            (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }

        } else if (request.getDateType() == 7) {
            // Date type 7: the slot is month minus 1 via shortValue, so month 1 lands in slot 0
            // and month 12 in slot 11.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity =
                        new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));

                    // calculate sent order total if "other" category
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // The month−1 slot is read, parsed and increased by the row count.
                        data.set(entityListGrouped1.get(i).get(j).getMonth().shortValue() - 1,
                                Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getMonth().shortValue() - 1).toString())
                                        + entityListGrouped1.get(i).get(j).getCount());
                    }
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // calculate sent order total
                        data.set(entityListGrouped1.get(i).get(j).getMonth().shortValue() - 1, entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

            // sum all "others" to one element of series when entity list size larger than 5
            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) +
                            (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }


        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 527040L)) {
            // Date type 8, or a relative span of at least 527040 minutes: yearOrder is used
            // directly as the slot. Relative spans of 1441 or less never get here because the
            // first branch catches them.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity =
                        new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // yearOrder must already be 0-based, since it is not shifted like day or
                        // month.
                        data.set(entityListGrouped1.get(i).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getYearOrder())
                                        .toString()) + entityListGrouped1.get(i).get(j).getCount());
                    }
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getYearOrder()
                                , entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

            // sum all "others" to one element of series when entity list size larger than 5
            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) +
                            (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }

        } else if (isRelativeDate && minDiff <= 44641 || request.getDateType() == 10 || request.getDateType() == 11) {
            // Relative spans that passed the first test, so 1442 to 44641 minutes, and date types
            // 10 and 11 use orderDays directly as the slot. Example: a minDfiff of 10080 gives
            // 10081 and lands here.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                BarChartSeriesEntity entity =
                        new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));

                    // calculate sent order total if "other" category
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // The orderDays slot is read, parsed and increased by the row count.
                        data.set(entityListGrouped1.get(i).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getOrderDays()).toString())
                                        + entityListGrouped1.get(i).get(j).getCount());
                    }
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // calculate sent order total
                        data.set(entityListGrouped1.get(i).get(j).getOrderDays(), entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

            // sum all "others" to one element of series when entity list size larger than 5
            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) +
                            (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }

        } else if (isRelativeDate && minDiff < 527040L) {
            // This is reached by relative spans under 527040 minutes that no earlier branch took.
            // monthOrder is a 0-based column index.
            for (int i = 0; i < entityListGrouped1.size(); i++) {
                // Example: a minDfiff of 100000 gives 100001, which is above 44641 and below
                // 527040, so the row's monthOrder picks its column.
                BarChartSeriesEntity entity =
                        new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));

                    // calculate sent order total if "other" category
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // The monthOrder slot is read, parsed and increased by the row count.
                        data.set(entityListGrouped1.get(i).get(j).getMonthOrder(),
                                Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getMonthOrder()).toString())
                                        + entityListGrouped1.get(i).get(j).getCount());
                    }
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());

                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // calculate sent order total
                        data.set(entityListGrouped1.get(i).get(j).getMonthOrder(), entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

            // sum all "others" to one element of series when entity list size larger than 5
            for (int i = 5; i < series.size() - 1; i++)
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) +
                            (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }

            // Same trim to six series as in the earlier branches.
            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }
        }

        // return as bar report response
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .series(series).reportTitle(bundle.getString("Server"))
                .yAxisTitle(bundle.getString("Server"))
                .build();
    }

    /**
     * this method generates data for pie chart
     * @return map holding the pie chart data under "data_chart"
     */
    @Override
    public Map<String, Object> getPieChartListDate(CallListReportRequest request, BarReportResponse response,
                                                   ResourceBundle bundle, int typeOfOrder) {
        // initialize pie chart data
        ArrayList<Object> serverPie = new ArrayList<>();

        // Takes at most the first six series, matching the six the bar method keeps; the second
        // bound stops early when fewer exist.
        for (int i = 0; i < 6 && i <= response.getSeries().size() - 1; i++) {
            // initialize string builder
            StringBuilder name = new StringBuilder("");

            // Each slice is a two-element list whose name is a StringBuilder holding the series
            // name, not a String.
            name.append(response.getSeries().get(i).getName());
            // The total is the sum of the series' slot values. The else branch adds a slice only
            // when that total is non-zero, so a series with data [0,0,0] gives no slice.
            int sum = ReportUtility.sumArrayListElements(response.getSeries().get(i).getData());
            if (request.getOrderColumnIndex() == 2 && request.getOrderColumnIndex() == 1 &&
                    request.getOrderColumnIndex() == 0 && request.getSendStatus() == null) {
                serverPie.add(new ArrayList<Object>(Arrays.asList(name, sum)));
            } else if (sum != 0)
                serverPie.add(new ArrayList<Object>(Arrays.asList(name, sum)));

        }

        // The slice list is returned under the single key "data_chart".
        Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", serverPie);
        return pieChart;
    }

    /**
     * Builds the same slices as getPieChartListDate. Its first condition calls equals on
     * request.getSort(), so the sort value must be non-null here or a NullPointerException is
     * thrown.
     */
    @Override
    public Map<String, Object> getPieChartListDateNuxt(CallListReportRequest request, BarReportResponse response, ResourceBundle bundle, int typeOfOrder) {
        // initialize pie chart data
        ArrayList<Object> serverPie = new ArrayList<>();

        for (int i = 0; i < 6 && i <= response.getSeries().size() - 1; i++) {
            // initialize string builder
            StringBuilder name = new StringBuilder("");

            // Same naming as the other pie method: a StringBuilder holding the series name.
            name.append(response.getSeries().get(i).getName());
            // Same zero-total rule: the else branch adds a slice only when the sum is not 0.
            int sum = ReportUtility.sumArrayListElements(response.getSeries().get(i).getData());
            if (request.getSort().equals("reportType") && request.getSort().equals("sentTime") &&
                    request.getSort().equals("reportName") && request.getSendStatus() == null) {
                serverPie.add(new ArrayList<Object>(Arrays.asList(name, sum)));
            } else if (sum != 0)
                serverPie.add(new ArrayList<Object>(Arrays.asList(name, sum)));

        }

        // The slice list is returned under the key "data_chart", the same layout as the other pie
        // method.
        Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", serverPie);
        return pieChart;
    }

    /**
     *     calculate total value of list element for bar chart
     */
    private int sumArrayListElementsBarChart(List<BarChartReportEntity> b) {

        // Adds up getCount over every row of one group as an int. The sort comparator calls it
        // with second before first to give descending order. Groups from groupingBy are never
        // empty, so the result is a real total, e.g. counts 3, 4 and 5 give 12.
        int sum = 0;
        for (int i = 0; i < b.size(); i++) {
            sum += (b.get(i).getCount());
        }
        return sum;
    }

    /**
     * constructor injection
     */
    public SentFavoriteBarDateService(final BarChartUtility barChartUtility,
                              final DateTimeUtility dateTimeUtility,
                              final ISentFavouriteReportDateBarRepository iSentFavouriteReportDateBarRepository) {
        // Spring calls this sole constructor with the three beans; each is assigned once and only
        // read afterwards.
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.iSentFavouriteReportDateBarRepository = iSentFavouriteReportDateBarRepository;
    }

}
