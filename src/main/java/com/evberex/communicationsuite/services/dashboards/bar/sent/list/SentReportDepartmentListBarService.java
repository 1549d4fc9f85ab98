/*
 * Builds a stacked bar chart of sent counts, and a pie summary from it, for a report request.
 * getBarChart loads rows from the repository and may replace numeric status names with localized
 * labels. It then groups the rows by userName, orders the groups by total count, and picks a
 * bucket field from the request's date type and span; each count is placed in a zero-filled array
 * sized to the column labels. Only the five largest groups keep their own series, and the rest are
 * folded into one "Other" series. getPieChart turns each series of such a response into a name and
 * total pair.
 */
package com.evberex.communicationsuite.services.dashboards.bar.sent.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.sent.list.ISentReportDepartmentListBarRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list.ISentReportDepartmentListBarService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class SentReportDepartmentListBarService implements ISentReportDepartmentListBarService {

    /**
     * Collaborators are set once, by the constructor: barChartUtility supplies the column labels
     * and zero-filled arrays, dateTimeUtility the span that picks the bucket, and the repository
     * the raw rows.
     */
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private ISentReportDepartmentListBarRepository sentReportDepartmentListBarRepository;


    /**
     * Returns the categories and at most six series, each with stack "1". When typeOfOrder is 1
     * the userName values are status codes; when it is 0, a group named "other" is held out of the
     * sort and placed last. A date type that is not relative and matches none of the branches
     * below yields the labels with an empty series list.
     */
    @Override
    public BarReportResponse getBarChart(CallListReportRequest callListReportRequest, User user, int typeOfOrder) {

        // Every label, series name and title is looked up in the "messages" bundle for the user's
        // locale; a missing key makes getString throw MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        // minDiff stays 0 for non-relative types; every threshold test below pairs it with
        // isRelativeDate, so that 0 never selects a bucket on its own.
        Long minDiff = 0L;
        if (isRelativeDate) {
            // The thresholds below are written as day counts times 24*60 (1441, 31*24*60+1,
            // 366*24*60), so the branch taken depends on this span plus one.
            minDiff = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(), callListReportRequest.getDateEnd()) + 1;
        }

        // Load bar chart rows from the repository
        List<BarChartReportEntity> entities = sentReportDepartmentListBarRepository.getBarChart(callListReportRequest, typeOfOrder);
        // Holds the groups in the order series are built: the sorted groups first, then the
        // held-back "other" group.
        List<List<BarChartReportEntity>> entityListGrouped1;
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();


        // Rename status numeric values
        if (typeOfOrder == 1) {
            // Only the codes "0" to "6" are renamed; any other value has no matching case and
            // keeps its name. Renaming happens before grouping, so the groups are keyed by the
            // localized labels.
            for (BarChartReportEntity entity : entities) {
                // A switch on a String throws NullPointerException if a row's userName is null.
                switch (entity.getUserName()) {
                    case "0":
                        entity.setUserName(bundle.getString("Pending"));
                        break;
                    case "1":
                        entity.setUserName(bundle.getString("In_progress"));
                        break;
                    case "2":
                        entity.setUserName(bundle.getString("Try_again_later"));
                        break;
                    case "3":
                        entity.setUserName(bundle.getString("Successful"));
                        break;
                    case "4":
                        entity.setUserName(bundle.getString("No_data"));
                        break;
                    case "5":
                        entity.setUserName(bundle.getString("File_too_big"));
                        break;
                    case "6":
                        entity.setUserName(bundle.getString("Error"));
                        break;
                }
            }
        }

        // Group element by userName
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(BarChartReportEntity::getUserName));


        // Groups are sorted by total count; the "other" group is appended last when ordering by user
        entityListGrouped1 = new ArrayList<>();
        // Walks the keys of the grouping map, whose iteration order groupingBy does not define.
        // The sort that follows fixes the order by total, and because List.sort is stable, groups
        // with equal totals keep the order of this walk.
        for (int i = entityListGrouped.keySet().size() - 1; i >= 0; i--) {
            // With typeOfOrder 0 the group whose name is exactly "other" is skipped here; any
            // other typeOfOrder adds every group.
            if (typeOfOrder == 0 && !entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName().equals("other")) {
                // stream().toList() gives an unmodifiable list, so the grouped lists are only read
                // from here on.
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            } else if (typeOfOrder != 0) {
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            }
        }

        // Orders by summed count, largest first: totals 4, 12 and 7 become 12, 7, 4, so the first
        // five entries are the largest groups.
        entityListGrouped1.sort((o1, o2) ->
                Integer.compare(sumArrayListElementsBarChart(o2), sumArrayListElementsBarChart(o1))
        );


        // Runs after the sort, so the "other" group lands last whatever its total. If it ends up
        // among the first five entries it keeps its own name; otherwise it becomes the series that
        // absorbs the rest.
        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
            if (typeOfOrder == 0 && entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName().equals("other")) {
                entityListGrouped1.add(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).stream().toList());
            }
        }


        // Prepare column list
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportRequest, bundle, entityListGrouped);


        // Branches are tested in order and the first match wins. A relative span of at most 1441
        // is bucketed by hour order before any fixed date type is checked. Every branch builds
        // series the same way and differs only in which row field gives the array index.
        if (isRelativeDate && (minDiff <= 1441)) {
            for (int i = 0; i < (entityListGrouped1.size()); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // The array length comes from the column label list, so each row's bucket index
                // must be below that size, or set throws IndexOutOfBoundsException.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Groups from index 5 on are all named "Other", and their counts are added onto
                // the zeros rather than set.
                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        // The current value is read back through toString and parseInt before the
                        // count is added, so it must print as an integer.
                        data.set(entityListGrouped1.get(i).get(j).getHourOrder(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getHourOrder()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                    }
                } else {
                    // The first five groups take the name of their rows. Their counts are set, not
                    // added, so if two rows of one group share a bucket, the later row's count
                    // replaces the earlier one.
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getHourOrder(), entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

            // Merge all series from index 5 on into the last one
            for (int i = 5; i < series.size() - 1; i++) {
                // Adds each series from index 5 up to the one before last into the last series,
                // bucket by bucket. With 8 groups, series 5 and 6 are added into series 7. With 6
                // groups the loop does not run, because the single "Other" series is already last.
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    // The (int) casts unbox the list elements, so the data arrays must hold
                    // Integer values or a ClassCastException follows.
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }
            }

            int size = series.size();
            // Removes index 5 a total of size minus 6 times, shifting the next series into place
            // each time, so only series 0 to 4 and the merged last one remain. With 8 series, two
            // removals leave 6. size is captured first because series.size() shrinks during the
            // loop.
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }
        } else if (callListReportRequest.getDateType() == 1 || callListReportRequest.getDateType() == 2) {
            // Date types 1 and 2 place each count at the row's hour value, used directly as the
            // index.
            for (int i = 0; i < (entityListGrouped1.size()); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getHour(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getHour()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                    }
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getHour(), entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

            for (int i = 5; i < series.size() - 1; i++) {
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }
            }

            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }
        } else if (callListReportRequest.getDateType() == 3 || callListReportRequest.getDateType() == 4) {
            // Date types 3 and 4 index by day of week minus one, so a row with day of week 1 lands
            // in the first column.
            for (int i = 0; i < (entityListGrouped1.size()); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped1.get(i).get(j).getCount());
                    }
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getDayOfWeek() - 1, entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

            for (int i = 5; i < series.size() - 1; i++) {
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }
            }

            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }
        } else if (callListReportRequest.getDateType() == 5 || callListReportRequest.getDateType() == 6) {
            // Date types 5 and 6 index by day minus one; for example, day 15 goes to index 14.
            for (int i = 0; i < (entityListGrouped1.size()); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getDay() - 1, Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getDay() - 1).toString()) + entityListGrouped1.get(i).get(j).getCount());
                    }
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getDay() - 1, entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            for (int i = 5; i < series.size() - 1; i++) {
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }
            }

            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }
        } else if (callListReportRequest.getDateType() == 7) {
            // Date type 7 indexes by month minus one, giving indexes 0 to 11 for months 1 to 12.
            for (int i = 0; i < (entityListGrouped1.size()); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getMonth() - 1).toString()) + entityListGrouped1.get(i).get(j).getCount());
                    }
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getMonth() - 1, entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            for (int i = 5; i < series.size() - 1; i++) {
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }
            }

            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }
        } else if (callListReportRequest.getDateType() == 8 || (isRelativeDate && minDiff >= (366 * 24 * 60))) {
            // Reached for date type 8, or for a relative span of at least 366*24*60; counts go to
            // the row's year order index.
            for (int i = 0; i < (entityListGrouped1.size()); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getYearOrder()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                    }
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getYearOrder(), entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
            for (int i = 5; i < series.size() - 1; i++) {
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }
            }

            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }
        } else if ((isRelativeDate && (minDiff <= ((31 * 24 * 60) + 1))) || callListReportRequest.getDateType() == 10 || callListReportRequest.getDateType() == 11) {
            // Reached for a relative span above 1441 and at most 31*24*60+1, or for date types 10
            // and 11; counts go to the row's order-days index.
            for (int i = 0; i < (entityListGrouped1.size()); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getOrderDays()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                    }
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getOrderDays(), entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

            for (int i = 5; i < series.size() - 1; i++) {
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }
            }

            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }
        } else if (isRelativeDate && (minDiff < (366 * 24 * 60))) {
            // Reached only by relative spans above 31*24*60+1 and below 366*24*60, because shorter
            // and longer spans were caught earlier; counts go to the row's month order index.
            for (int i = 0; i < (entityListGrouped1.size()); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (i >= 5) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getMonthOrder(), Integer.parseInt(data.get(entityListGrouped1.get(i).get(j).getMonthOrder()).toString()) + entityListGrouped1.get(i).get(j).getCount());
                    }
                } else {
                    entity.setName(entityListGrouped1.get(i).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped1.get(i).size(); j++) {
                        data.set(entityListGrouped1.get(i).get(j).getMonthOrder(), entityListGrouped1.get(i).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

            for (int i = 5; i < series.size() - 1; i++) {
                for (int j = 0; j < series.get(i).getData().size(); j++) {
                    int result = (int) series.get(series.size() - 1).getData().get(j) + (int) series.get(i).getData().get(j);
                    series.get(series.size() - 1).getData().set(j, result);
                }
            }
            int size = series.size();
            for (int i = 5; i < size - 1; i++) {
                series.remove(5);
            }
        }

        // The report title and the y-axis title both use the "Company" key.
        return BarReportResponse.builder().categories(columnLabelArray).series(series).reportTitle(bundle.getString("Company")).yAxisTitle(bundle.getString("Company")).build();
    }

    /**
     * Turns a bar response into pie slices. Each of the first six series becomes a two-element
     * list of its name and the summed value of its data, and the slices are stored under
     * "data_chart". An empty series list gives an empty slice list.
     */
    @Override
    public Map<String, Object> getPieChart(BarReportResponse barReportResponse, ResourceBundle bundle, int typeOfOrder) {

        // Building data for department pie
        ArrayList<Object> companyPie = new ArrayList<>();

        // The bound i <= size - 1 stops early when fewer than six series exist. A response from
        // getBarChart never has more than six, so all of its series are covered.
        for (int i = 0; i < 6 && i <= barReportResponse.getSeries().size() - 1; i++) {
            // The slice name is a StringBuilder holding the series name rather than a String, and
            // it sits beside the boxed sum in a List of Serializable.
            StringBuilder name = new StringBuilder("");
            name.append(barReportResponse.getSeries().get(i).getName());
            int sum = ReportUtility.sumArrayListElements(barReportResponse.getSeries().get(i).getData());
            companyPie.add(new ArrayList<Serializable>(Arrays.asList(name, sum)));
        }

        // A new HashMap is created on each call and holds only the "data_chart" entry.
        Map<String, Object> pieChart = new HashMap<String, Object>();
        pieChart.put("data_chart", companyPie);
        return pieChart;
    }


    /**
     * Sums the count of every row in a group for the sort comparator. An empty list gives 0, and
     * an int total beyond Integer.MAX_VALUE wraps to a negative value.
     */
    private int sumArrayListElementsBarChart(List<BarChartReportEntity> barChartReportEntities) {
        int sum = 0;
        for (int i = 0; i < barChartReportEntities.size(); i++) {
            sum = sum + barChartReportEntities.get(i).getCount();
        }
        return sum;
    }

    public SentReportDepartmentListBarService(final BarChartUtility barChartUtility, final DateTimeUtility dateTimeUtility, final ISentReportDepartmentListBarRepository sentReportDepartmentListBarRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.sentReportDepartmentListBarRepository = sentReportDepartmentListBarRepository;
    }
}
