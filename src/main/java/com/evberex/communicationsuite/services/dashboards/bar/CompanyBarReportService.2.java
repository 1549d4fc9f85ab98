package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICompanyBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarReportService;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Builds a stacked bar chart of call counts per company. It makes one series per company id, and
 * each bucket comes from the date type and range of the request.
 */
@Service
@AllArgsConstructor
public class CompanyBarReportService implements ICompanyBarReportService {
    /**
     * These three collaborators are injected through the Lombok constructor.
     */
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private ICompanyBarReportRepository companyCountBarReportRepository;

    /**
     * The get company count data.
     *
     * @param callListReportRequest the call list report request
     * @param user                  the user
     * @return bar report response
     */
    @Override
    public BarReportResponse getCompanyCountData(CallListReportRequest callListReportRequest, User user) {

        // getBundle throws MissingResourceException when no "messages" bundle can be found. The
        // user's locale string is passed as the language of the Locale.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Whether the date type is relative decides if dayDifference, rather than dateType alone,
        // chooses the bucket kind.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        // One is added to the result of minDfiff. Every threshold in the branches below is
        // compared against this adjusted value, so changing the offset moves every boundary.
        Long dayDifference = dateTimeUtility.minDfiff(
                callListReportRequest.getDateStart(), callListReportRequest.getDateEnd()) + 1L;
        // "COUNT" selects the measure the repository aggregates. The rows come back with a company
        // id and the bucket fields read below.
        List<BarChartReportEntity> releaseCodeReportEntities = companyCountBarReportRepository.getCompanyCosts
                (callListReportRequest, "COUNT");

        ArrayList<BarChartSeriesEntity> barChartSeriesArray = new ArrayList<>();

        // When the repository returns no rows, the map is empty. The response then has labels but
        // no series.
        Map<Object, List<BarChartReportEntity>> groupByCompany = releaseCodeReportEntities.stream()
                .collect(Collectors.groupingBy(t -> t.getCompanyId()));

        ArrayList<List<BarChartReportEntity>> OrderedGroupByCompany = new ArrayList<>();
        for (int i = groupByCompany.keySet().size() - 1; i >= 0; i--) {
            // The name-keyed groups come from a HashMap, so their key order is hash order rather
            // than company order. Every repeated keySet().toArray() call sees the same order only
            // because the map is never changed after grouping. This pass takes every company
            // except -1 and walks the keys backwards.
            if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() != -1) {
                OrderedGroupByCompany.add(groupByCompany.get(groupByCompany.keySet().toArray()[i]).stream().toList());
            }
        }

        //Ordering Company Groups by sum of related calls count
        OrderedGroupByCompany.sort((o1, o2) -> Integer.compare(sumArrayListElementsBarChart(o2), sumArrayListElementsBarChart(o1)));

        // The -1 group is appended after the sort, so it always ends up last whatever its total
        // is. At most one such group exists, because groupingBy merges all rows with the same id.
        for (int i = 0; i < groupByCompany.keySet().size(); i++) {
            if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                OrderedGroupByCompany.add(groupByCompany.get(groupByCompany.keySet().toArray()[i]).stream().toList());
            }
        }

        // The label list is built from the same grouping. Its size fixes the length of every
        // series' data array, which is created zero-filled below.
        ArrayList<String> labelsArray = barChartUtility.prepareLabelList(callListReportRequest, resourceBundle, groupByCompany);
        // The branches are tested in order and the first match wins. Relative requests are placed
        // mostly by dayDifference and the others by dateType. The dateType 8 test and the high
        // relative threshold are checked before the two lower relative ranges.
        if (isRelativeDate && dayDifference <= 1441L) {
            for (int i = 0; i < groupByCompany.keySet().size(); i++) {
                BarChartSeriesEntity releaseCodeReportEntity = new BarChartSeriesEntity();
                // Every series gets the same stack id, so the chart stacks all companies into one
                // bar per category.
                releaseCodeReportEntity.setStack("1");
                ArrayList<Object> intArray = barChartUtility.fillWithZeros(labelsArray.size());
                // get(0) cannot fail here, because groupingBy never creates an empty group. The
                // first row's id decides whether the whole group is treated as the -1 group.
                if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    // The -1 group has no company name of its own, so it is shown under the
                    // localized "Other" label.
                    releaseCodeReportEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        // The -1 rows are summed into their bucket because several of them may
                        // land on the same slot. Each slot holds an Object from fillWithZeros, so
                        // it is read back through toString() and parsed before the count is added.
                        // For example, slot 3 holding 0 plus rows of 2 and 5 gives 7.
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(intArray.get(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    releaseCodeReportEntity.setName(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        // Named companies assign their count instead of adding it. A second row
                        // for the same company and bucket would replace the first, so each company
                        // is expected to have at most one row per bucket.
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getHourOrder(),
                                groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                // The data array is handed to the series directly, so changing it afterwards would
                // change the series.
                releaseCodeReportEntity.setData(intArray);
                barChartSeriesArray.add(releaseCodeReportEntity);
            }

        } else if (callListReportRequest.getDateType() == 1 || callListReportRequest.getDateType() == 2) {
            for (int i = 0; i < groupByCompany.keySet().size(); i++) {
                BarChartSeriesEntity releaseCodeReportEntity = new BarChartSeriesEntity();
                releaseCodeReportEntity.setStack("1");
                ArrayList<Object> intArray = barChartUtility.fillWithZeros(labelsArray.size());
                if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    releaseCodeReportEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        // getHour is used directly as the slot, so hour 0 fills slot 0.
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(intArray.get(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    releaseCodeReportEntity.setName(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getHour(),
                                groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                releaseCodeReportEntity.setData(intArray);
                barChartSeriesArray.add(releaseCodeReportEntity);
            }
        } else if (callListReportRequest.getDateType() == 3 || callListReportRequest.getDateType() == 4) {
            for (int i = 0; i < groupByCompany.keySet().size(); i++) {
                BarChartSeriesEntity releaseCodeReportEntity = new BarChartSeriesEntity();
                releaseCodeReportEntity.setStack("1");
                ArrayList<Object> intArray = barChartUtility.fillWithZeros(labelsArray.size());
                if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    releaseCodeReportEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        // getDayOfWeek is 1-based and the data array is 0-based, so 1 is
                        // subtracted. For example, a day of week of 1 fills slot 0. Any index that
                        // is not below labelsArray.size() throws IndexOutOfBoundsException.
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(intArray.get(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    releaseCodeReportEntity.setName(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                releaseCodeReportEntity.setData(intArray);
                barChartSeriesArray.add(releaseCodeReportEntity);
            }
        } else if (callListReportRequest.getDateType() == 5 || callListReportRequest.getDateType() == 6) {
            for (int i = 0; i < groupByCompany.keySet().size(); i++) {
                BarChartSeriesEntity releaseCodeReportEntity = new BarChartSeriesEntity();
                releaseCodeReportEntity.setStack("1");
                ArrayList<Object> intArray = barChartUtility.fillWithZeros(labelsArray.size());
                if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    releaseCodeReportEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        // getDay is 1-based like the day of week, so day 31 fills slot 30.
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(intArray.get(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    releaseCodeReportEntity.setName(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getDay() - 1,
                                groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                releaseCodeReportEntity.setData(intArray);
                barChartSeriesArray.add(releaseCodeReportEntity);
            }
        } else if (callListReportRequest.getDateType() == 7) {
            for (int i = 0; i < groupByCompany.keySet().size(); i++) {
                BarChartSeriesEntity releaseCodeReportEntity = new BarChartSeriesEntity();
                releaseCodeReportEntity.setStack("1");
                ArrayList<Object> intArray = barChartUtility.fillWithZeros(labelsArray.size());
                if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    releaseCodeReportEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        // getMonth is 1-based, so month 12 fills slot 11 of the label list.
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(intArray.get(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                        + groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    releaseCodeReportEntity.setName(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getMonth() - 1,
                                groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                releaseCodeReportEntity.setData(intArray);
                barChartSeriesArray.add(releaseCodeReportEntity);
            }
        } else if (callListReportRequest.getDateType() == 8
                || (isRelativeDate && dayDifference >= 527040L)) {
            for (int i = 0; i < groupByCompany.keySet().size(); i++) {
                BarChartSeriesEntity releaseCodeReportEntity = new BarChartSeriesEntity();
                releaseCodeReportEntity.setStack("1");
                ArrayList<Object> intArray = barChartUtility.fillWithZeros(labelsArray.size());
                if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    releaseCodeReportEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        // getYearOrder is used as a 0-based slot with no offset.
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(intArray.get(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    releaseCodeReportEntity.setName(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getYearOrder(),
                                groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                releaseCodeReportEntity.setData(intArray);
                barChartSeriesArray.add(releaseCodeReportEntity);
            }
        } else if ((isRelativeDate && dayDifference <= 44641L)
                || callListReportRequest.getDateType() == 10
                || callListReportRequest.getDateType() == 11) {
            for (int i = 0; i < groupByCompany.keySet().size(); i++) {
                BarChartSeriesEntity releaseCodeReportEntity = new BarChartSeriesEntity();
                releaseCodeReportEntity.setStack("1");
                ArrayList<Object> intArray = barChartUtility.fillWithZeros(labelsArray.size());
                if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    releaseCodeReportEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        // getOrderDays is used as a 0-based slot with no offset.
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(intArray.get(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    releaseCodeReportEntity.setName(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getOrderDays(),
                                groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                releaseCodeReportEntity.setData(intArray);
                barChartSeriesArray.add(releaseCodeReportEntity);
            }
        } else if (isRelativeDate && dayDifference <= 525601L) {
            for (int i = 0; i < groupByCompany.keySet().size(); i++) {
                BarChartSeriesEntity releaseCodeReportEntity = new BarChartSeriesEntity();
                releaseCodeReportEntity.setStack("1");
                ArrayList<Object> intArray = barChartUtility.fillWithZeros(labelsArray.size());
                if (groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                    releaseCodeReportEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        // getMonthOrder is used as a 0-based slot with no offset. This branch and
                        // the hour-order branch parse the slot as a Long, while the other branches
                        // parse it as an Integer.
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(intArray.get(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    releaseCodeReportEntity.setName(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < groupByCompany.get(groupByCompany.keySet().toArray()[i]).size(); j++) {
                        intArray.set(groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getMonthOrder(),
                                groupByCompany.get(groupByCompany.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                releaseCodeReportEntity.setData(intArray);
                barChartSeriesArray.add(releaseCodeReportEntity);
            }
        }

        // The report title and the y-axis title use the same bundle key. getString throws if that
        // key is missing for the locale.
        return BarReportResponse.builder()
                .categories(labelsArray)
                .reportTitle(resourceBundle.getString("Bar_call_legcount"))
                .yAxisTitle(resourceBundle.getString("Bar_call_legcount"))
                .series(barChartSeriesArray)
                .build();
    }

}
