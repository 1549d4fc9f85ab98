/*
 * Builds a stacked bar chart, and a pie chart from it, out of per-name count rows fetched by the
 * site-list sent-report repository. getBarChart turns status codes into localized labels when the
 * flag is 1 and groups rows by user name. It orders the groups by total count, keeping an "other"
 * group last when the flag is 0, and writes each group's counts into a zero-filled array whose
 * slot comes from a time field picked by the request's date type. Series past the fifth are merged
 * into one localized "Other" series, so at most six are returned. getPieChart turns up to six
 * series of a BarReportResponse into name and total pairs.
 */
package com.evberex.communicationsuite.services.dashboards.bar.sent.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.sent.list.ISentReportSiteListBarRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list.ISentReportSiteListBarService;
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

/**
 * Keeps no per-request state in fields; everything a call builds lives in local variables, and the
 * three collaborators are set once in the constructor.
 */
@Service
public class SentReportSiteListBarService implements ISentReportSiteListBarService {
    /**
     * Supplies the column labels and the zero-filled data arrays that every series is written
     * into.
     */
    private BarChartUtility barChartUtility;
    /**
     * Read only for relative date types, to measure the span between the request's start and end.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Source of the raw rows; each row carries a user name, a count and several time-position
     * fields.
     */
    private ISentReportSiteListBarRepository sentReportSiteListBarRepository;

    /**
     * The returned categories are the labels from prepareLabelList, and every series has exactly
     * that many slots. Flag 1 means user names carry status codes. Flag 0 means a group named
     * "other" is held back and placed last. Any other flag gets neither treatment.
     */
    @Override
    public BarReportResponse getBarChart(CallListReportRequest reportRequest, User user, int reportTypeFlag) {
        // The user's locale selects the "messages" bundle; getString throws
        // MissingResourceException if a key used below is absent from it.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // minDiff stays 0 for non-relative types, so every minDiff comparison below is paired with
        // isRelativeDate.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(reportRequest.getDateType());
        Long minDiff = 0L;
        if (isRelativeDate) {
            // The thresholds below are compared against this value plus one: if minDfiff returns
            // 1440, minDiff is 1441 and the first branch is still taken.
            minDiff = dateTimeUtility.minDfiff(reportRequest.getDateStart(), reportRequest.getDateEnd()) + 1;
        }

        // Which time field of a row places it on the chart depends on the date-type branch chosen
        // further down.
        List<BarChartReportEntity> barChartReportEntities = sentReportSiteListBarRepository.getBarChart(reportRequest, reportTypeFlag);
        List<BarChartSeriesEntity> barChartSeriesEntities = new ArrayList<>();


        if (reportTypeFlag == 1) {
            // Replace status codes with localized labels
            for (BarChartReportEntity entity : barChartReportEntities) {

                // Only the strings "0" to "6" are replaced; any other name is left as is. The
                // replaced labels become the group keys, so series show the localized text.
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


        // groupingBy collects into a HashMap by default, so key order is unspecified; the sort
        // below fixes the final order. Each group keeps its rows in repository order.
        Map<Object, List<BarChartReportEntity>> groupedList = barChartReportEntities.stream().
                collect(Collectors.groupingBy((BarChartReportEntity x) -> x.getUserName()));

        List<List<BarChartReportEntity>> groupedList2 = new ArrayList<>();
        // Walks the keys from the last index to the first, copying each group into a new list.
        // Because the key is the user name, get(0).getUserName() is the key itself, and the match
        // on "other" is exact and case-sensitive.
        for (int i = groupedList.keySet().size() - 1; i >= 0; i--) {
            if (reportTypeFlag == 0) {
                if (!groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserName().equals("other")) {
                    groupedList2.add(groupedList.get(groupedList.keySet().toArray()[i]).stream().collect(Collectors.toList()));
                }
            } else {
                groupedList2.add(groupedList.get(groupedList.keySet().toArray()[i]).stream().collect(Collectors.toList()));
            }


        }


        // Orders groups by descending total count. For example, totals 10, 40 and 25 become 40,
        // 25, 10. List.sort is stable, so equal totals keep their current relative order.
        groupedList2.sort((left, right) ->
                Integer.compare(sumArrayListElementsBarChart(right), sumArrayListElementsBarChart(left))
        );

        // The "other" group always goes last
        for (int i = 0; i < groupedList.keySet().size(); i++) {
            // Appended after the sort so its size cannot move it forward. This happens only for
            // flag 0, and since names are group keys there is at most one such group.
            if (reportTypeFlag == 0 && groupedList.get(groupedList.keySet().toArray()[i]).get(0).getUserName().equals("other")) {
                groupedList2.add(groupedList.get(groupedList.keySet().toArray()[i]).stream().collect(Collectors.toList()));
            }
        }

        // The label count fixes the length of every data array. Every slot index computed below
        // must be smaller than it, or ArrayList.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(reportRequest, bundle, groupedList);

        // The else-if chain takes the first match, so the order of tests matters. A relative
        // request with minDiff up to 1441 places rows by hour order, used directly as a 0-based
        // slot.
        if (isRelativeDate && minDiff <= 1441) {
            for (int j = 0; j < groupedList2.size(); j++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series shares stack "1", so the chart stacks all of them into one column
                // per category.
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Groups from the sixth on are all named with the localized "Other" and are merged
                // into the last series after the loop.
                if (j >= 5) {
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    for (int i = 0; i < groupedList2.get(j).size(); i++) {
                        // Adds rather than overwrites, so several rows of one group that hit the
                        // same slot are summed. intValue makes each stored sum an Integer.
                        arrayList.set(groupedList2.get(j).get(i).getHourOrder(), Integer.parseInt(arrayList.get(groupedList2.get(j).get(i).getHourOrder()).toString()) + groupedList2.get(j).get(i).getCount().intValue());
                    }
                } else {
                    // The series name is the group key. set overwrites, so if two rows share a
                    // slot the later row's count is the one kept, stored as the count object
                    // itself.
                    barChartSeriesEntity.setName(groupedList2.get(j).get(0).getUserName());
                    for (int i = 0; i < groupedList2.get(j).size(); i++) {
                        arrayList.set(groupedList2.get(j).get(i).getHourOrder(), groupedList2.get(j).get(i).getCount());
                    }
                }
                barChartSeriesEntity.setData(arrayList);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }

            // Fold every series from the sixth on into the last one, then drop them
            for (int i = 5; i < barChartSeriesEntities.size() - 1; i++) {
                for (int k = 0; k < barChartSeriesEntities.get(i).getData().size(); k++) {
                    int sumRes = (int) barChartSeriesEntities.get(barChartSeriesEntities.size() - 1).getData().get(k) + (int) barChartSeriesEntities.get(i).getData().get(k);
                    barChartSeriesEntities.get(barChartSeriesEntities.size() - 1).getData().set(k, sumRes);
                }
            }
            // The size is captured first because each removal shrinks the list. With 8 series,
            // indexes 5 and 6 are added into 7; then index 5 is removed twice, leaving six series:
            // the top five and the merged Other. With six or fewer series, nothing is merged or
            // removed.
            int barEntSize = barChartSeriesEntities.size();
            for (int j = 5; j < barEntSize - 1; j++) {
                barChartSeriesEntities.remove(5);
            }

        } else {
            // Date types 1 and 2 place rows by their hour, used directly as a 0-based slot.
            if (reportRequest.getDateType() == 1 || reportRequest.getDateType() == 2) {
                // Builds, merges and trims exactly as in the branch above; only the slot
                // expression differs.
                for (int j = 0; j < groupedList2.size(); j++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (j >= 5) {
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        for (int i = 0; i < groupedList2.get(j).size(); i++) {
                            arrayList.set(groupedList2.get(j).get(i).getHour(), Integer.parseInt(arrayList.get(groupedList2.get(j).get(i).getHour()).toString()) + groupedList2.get(j).get(i).getCount().intValue());
                        }


                    } else {
                        barChartSeriesEntity.setName(groupedList2.get(j).get(0).getUserName());
                        for (int i = 0; i < groupedList2.get(j).size(); i++) {
                            arrayList.set(groupedList2.get(j).get(i).getHour(), groupedList2.get(j).get(i).getCount());
                        }
                    }
                    barChartSeriesEntity.setData(arrayList);
                    barChartSeriesEntities.add(barChartSeriesEntity);
                }

                for (int i = 5; i < barChartSeriesEntities.size() - 1; i++) {
                    for (int k = 0; k < barChartSeriesEntities.get(i).getData().size(); k++) {
                        int sumRes = (int) barChartSeriesEntities.get(barChartSeriesEntities.size() - 1).getData().get(k) + (int) barChartSeriesEntities.get(i).getData().get(k);
                        barChartSeriesEntities.get(barChartSeriesEntities.size() - 1).getData().set(k, sumRes);
                    }
                }
                int barEntSize = barChartSeriesEntities.size();
                for (int j = 5; j < barEntSize - 1; j++) {
                    barChartSeriesEntities.remove(5);
                }
            } else if (reportRequest.getDateType() == 3 || reportRequest.getDateType() == 4) {
                for (int j = 0; j < groupedList2.size(); j++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (j >= 5) {
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        for (int i = 0; i < groupedList2.get(j).size(); i++) {
                            arrayList.set(groupedList2.get(j).get(i).getDayOfWeek() - 1, Integer.parseInt(arrayList.get(groupedList2.get(j).get(i).getDayOfWeek() - 1).toString()) + groupedList2.get(j).get(i).getCount().intValue());
                        }
                    } else {
                        barChartSeriesEntity.setName(groupedList2.get(j).get(0).getUserName());
                        for (int i = 0; i < groupedList2.get(j).size(); i++) {
                            arrayList.set(groupedList2.get(j).get(i).getDayOfWeek() - 1, groupedList2.get(j).get(i).getCount());
                        }

                    }
                    barChartSeriesEntity.setData(arrayList);
                    barChartSeriesEntities.add(barChartSeriesEntity);
                }

                for (int i = 5; i < barChartSeriesEntities.size() - 1; i++) {
                    for (int k = 0; k < barChartSeriesEntities.get(i).getData().size(); k++) {
                        int sumRes = (int) barChartSeriesEntities.get(barChartSeriesEntities.size() - 1).getData().get(k) + (int) barChartSeriesEntities.get(i).getData().get(k);
                        barChartSeriesEntities.get(barChartSeriesEntities.size() - 1).getData().set(k, sumRes);
                    }
                }
                int barEntSize = barChartSeriesEntities.size();
                for (int j = 5; j < barEntSize - 1; j++) {
                    barChartSeriesEntities.remove(5);
                }
            } else if (reportRequest.getDateType() == 5 || reportRequest.getDateType() == 6) {
                for (int j = 0; j < groupedList2.size(); j++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (j >= 5) {
                        barChartSeriesEntity.setName(bundle.getString("Other"));

                        for (int i = 0; i < groupedList2.get(j).size(); i++) {
                            arrayList.set(groupedList2.get(j).get(i).getDay() - 1, Integer.parseInt(arrayList.get(groupedList2.get(j).get(i).getDay() - 1).toString()) + groupedList2.get(j).get(i).getCount().intValue());
                        }
                    } else {
                        barChartSeriesEntity.setName(groupedList2.get(j).get(0).getUserName());
                        for (int i = 0; i < groupedList2.get(j).size(); i++) {
                            arrayList.set(groupedList2.get(j).get(i).getDay() - 1, groupedList2.get(j).get(i).getCount());
                        }

                    }
                    barChartSeriesEntity.setData(arrayList);
                    barChartSeriesEntities.add(barChartSeriesEntity);
                }

                for (int i = 5; i < barChartSeriesEntities.size() - 1; i++) {
                    for (int k = 0; k < barChartSeriesEntities.get(i).getData().size(); k++) {
                        int sumRes = (int) barChartSeriesEntities.get(barChartSeriesEntities.size() - 1).getData().get(k) + (int) barChartSeriesEntities.get(i).getData().get(k);
                        barChartSeriesEntities.get(barChartSeriesEntities.size() - 1).getData().set(k, sumRes);
                    }
                }
                int barEntSize = barChartSeriesEntities.size();
                for (int j = 5; j < barEntSize - 1; j++) {
                    barChartSeriesEntities.remove(5);
                }
            } else if (reportRequest.getDateType() == 7) {
                for (int j = 0; j < groupedList2.size(); j++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (j >= 5) {
                        barChartSeriesEntity.setName(bundle.getString("Other"));

                        for (int i = 0; i < groupedList2.get(j).size(); i++) {
                            arrayList.set(groupedList2.get(j).get(i).getMonth() - 1, Integer.parseInt(arrayList.get(groupedList2.get(j).get(i).getMonth() - 1).toString()) + groupedList2.get(j).get(i).getCount().intValue());
                        }
                    } else {
                        barChartSeriesEntity.setName(groupedList2.get(j).get(0).getUserName());
                        for (int i = 0; i < groupedList2.get(j).size(); i++) {
                            arrayList.set(groupedList2.get(j).get(i).getMonth() - 1, groupedList2.get(j).get(i).getCount());
                        }

                    }
                    barChartSeriesEntity.setData(arrayList);
                    barChartSeriesEntities.add(barChartSeriesEntity);
                }

                for (int i = 5; i < barChartSeriesEntities.size() - 1; i++) {
                    for (int k = 0; k < barChartSeriesEntities.get(i).getData().size(); k++) {
                        int sumRes = (int) barChartSeriesEntities.get(barChartSeriesEntities.size() - 1).getData().get(k) + (int) barChartSeriesEntities.get(i).getData().get(k);
                        barChartSeriesEntities.get(barChartSeriesEntities.size() - 1).getData().set(k, sumRes);
                    }
                }
                int barEntSize = barChartSeriesEntities.size();
                for (int j = 5; j < barEntSize - 1; j++) {
                    barChartSeriesEntities.remove(5);
                }
            } else if (reportRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 527040)) {
                for (int j = 0; j < groupedList2.size(); j++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (j >= 5) {
                        barChartSeriesEntity.setName(bundle.getString("Other"));

                        for (int i = 0; i < groupedList2.get(j).size(); i++) {
                            arrayList.set(groupedList2.get(j).get(i).getYearOrder(), Integer.parseInt(arrayList.get(groupedList2.get(j).get(i).getYearOrder()).toString()) + groupedList2.get(j).get(i).getCount().intValue());
                        }
                    } else {
                        barChartSeriesEntity.setName(groupedList2.get(j).get(0).getUserName());
                        for (int i = 0; i < groupedList2.get(j).size(); i++) {
                            arrayList.set(groupedList2.get(j).get(i).getYearOrder(), groupedList2.get(j).get(i).getCount());
                        }

                    }
                    barChartSeriesEntity.setData(arrayList);
                    barChartSeriesEntities.add(barChartSeriesEntity);
                }

                for (int i = 5; i < barChartSeriesEntities.size() - 1; i++) {
                    for (int k = 0; k < barChartSeriesEntities.get(i).getData().size(); k++) {
                        int sumRes = (int) barChartSeriesEntities.get(barChartSeriesEntities.size() - 1).getData().get(k) + (int) barChartSeriesEntities.get(i).getData().get(k);
                        barChartSeriesEntities.get(barChartSeriesEntities.size() - 1).getData().set(k, sumRes);
                    }
                }
                int barEntSize = barChartSeriesEntities.size();
                for (int j = 5; j < barEntSize - 1; j++) {
                    barChartSeriesEntities.remove(5);
                }
            } else if ((isRelativeDate && minDiff <= 44641) || reportRequest.getDateType() == 10 || reportRequest.getDateType() == 11) {
                for (int j = 0; j < groupedList2.size(); j++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (j >= 5) {
                        barChartSeriesEntity.setName(bundle.getString("Other"));

                        for (int i = 0; i < groupedList2.get(j).size(); i++) {
                            arrayList.set(groupedList2.get(j).get(i).getOrderDays(), Integer.parseInt(arrayList.get(groupedList2.get(j).get(i).getOrderDays()).toString()) + groupedList2.get(j).get(i).getCount().intValue());
                        }
                    } else {
                        barChartSeriesEntity.setName(groupedList2.get(j).get(0).getUserName());
                        for (int i = 0; i < groupedList2.get(j).size(); i++) {
                            arrayList.set(groupedList2.get(j).get(i).getOrderDays(), groupedList2.get(j).get(i).getCount());
                        }

                    }
                    barChartSeriesEntity.setData(arrayList);
                    barChartSeriesEntities.add(barChartSeriesEntity);
                }

                for (int i = 5; i < barChartSeriesEntities.size() - 1; i++) {
                    for (int k = 0; k < barChartSeriesEntities.get(i).getData().size(); k++) {
                        int sumRes = (int) barChartSeriesEntities.get(barChartSeriesEntities.size() - 1).getData().get(k) + (int) barChartSeriesEntities.get(i).getData().get(k);
                        barChartSeriesEntities.get(barChartSeriesEntities.size() - 1).getData().set(k, sumRes);
                    }
                }
                int barEntSize = barChartSeriesEntities.size();
                for (int j = 5; j < barEntSize - 1; j++) {
                    barChartSeriesEntities.remove(5);
                }
            } else if (isRelativeDate && minDiff < 527040) {


                for (int j = 0; j < groupedList2.size(); j++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (j >= 5) {
                        barChartSeriesEntity.setName(bundle.getString("Other"));

                        for (int i = 0; i < groupedList2.get(j).size(); i++) {
                            arrayList.set(groupedList2.get(j).get(i).getMonthOrder(), Integer.parseInt(arrayList.get(groupedList2.get(j).get(i).getMonthOrder()).toString()) + groupedList2.get(j).get(i).getCount().intValue());
                        }
                    } else {
                        barChartSeriesEntity.setName(groupedList2.get(j).get(0).getUserName());
                        for (int i = 0; i < groupedList2.get(j).size(); i++) {
                            arrayList.set(groupedList2.get(j).get(i).getMonthOrder(), groupedList2.get(j).get(i).getCount());
                        }

                    }
                    barChartSeriesEntity.setData(arrayList);
                    barChartSeriesEntities.add(barChartSeriesEntity);
                }

                for (int i = 5; i < barChartSeriesEntities.size() - 1; i++) {
                    for (int k = 0; k < barChartSeriesEntities.get(i).getData().size(); k++) {
                        int sumRes = (int) barChartSeriesEntities.get(barChartSeriesEntities.size() - 1).getData().get(k) + (int) barChartSeriesEntities.get(i).getData().get(k);
                        barChartSeriesEntities.get(barChartSeriesEntities.size() - 1).getData().set(k, sumRes);
                    }
                }
                int barEntSize = barChartSeriesEntities.size();
                for (int j = 5; j < barEntSize - 1; j++) {
                    barChartSeriesEntities.remove(5);
                }
            }
        }
        // The report title and the y-axis title both come from the same "Company" bundle key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .series(barChartSeriesEntities)
                .reportTitle(bundle.getString("Company"))
                .yAxisTitle(bundle.getString("Company"))
                .build();
    }


    /**
     * Takes series in their existing order, so with getBarChart's output the top five plus the
     * merged Other are all included. An empty series list yields an empty data_chart.
     */
    @Override
    public Map<String, Object> getPieChart(BarReportResponse barReportResponse, ResourceBundle bundle, int reportTypeFlag) {
        ArrayList<Object> dataChart = new ArrayList<>();
        ArrayList<Object> pieChartElement = null;
        StringBuilder name = new StringBuilder("");
        int sum;

        // Both bounds are needed: at most six entries, and never past the end of a shorter list.
        for (int i = 0; i < 6 && i <= barReportResponse.getSeries().size() - 1; i++) {
            // A fresh builder each pass, so every entry gets its own name object.
            name = new StringBuilder("");
            name.append(barReportResponse.getSeries().get(i).getName());
            // The slice total comes from ReportUtility.sumArrayListElements over the series' data
            // slots.
            sum = ReportUtility.sumArrayListElements(barReportResponse.getSeries().get(i).getData());
            // Each entry is a two-element list of the name and the int total. The name element is
            // the StringBuilder object itself, not a String.
            pieChartElement = new ArrayList<>(Arrays.asList(new Serializable[]{name, sum}));
            dataChart.add(pieChartElement);
        }

        Map<String, Object> pieChart = new HashMap<>();
        // Callers read the entries under the "data_chart" key.
        pieChart.put("data_chart", dataChart);
        return pieChart;
    }

    /**
     * Used only as the sort key for groups. intValue narrows each count to an int before adding,
     * so the total follows int arithmetic.
     */
    private int sumArrayListElementsBarChart(List<BarChartReportEntity> barChartReportEntities) {
        int sum = 0;

        for (int i = 0; i < barChartReportEntities.size(); i++) {
            sum += barChartReportEntities.get(i).getCount().intValue();
        }
        return sum;
    }

    /**
     * The class's only constructor, through which Spring supplies the three collaborators; no
     * setters exist, so the fields change nowhere else.
     */
    public SentReportSiteListBarService(
            final BarChartUtility barChartUtility,
            final DateTimeUtility dateTimeUtility,
            final ISentReportSiteListBarRepository sentReportSiteListBarRepository
    ) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.sentReportSiteListBarRepository = sentReportSiteListBarRepository;
    }
}
