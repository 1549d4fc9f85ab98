package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICompanyBarBreakdownReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarBreakdownReportService;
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

// Builds the unanswered-call count bar chart response for the company breakdown report, grouping the
// repository entities by type and filling each series according to the requested date range.
@Service
public class CompanyBarBreakdownReportService implements ICompanyBarBreakdownReportService {

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private ICompanyBarBreakdownReportRepository companyBarBreakdownReportRepository;

    /**
     * Returns one series per distinct type, each as long as the label list, with unanswered counts
     * placed in the bucket that the date selection calls for. If the repository returns nothing,
     * the series list is empty but the categories are still filled. A date type that matches no
     * branch also leaves the series empty.
     */
    @Override
    public BarReportResponse getCompanyUnansweredCountData(CallListReportNuxtRequest callListReportNuxtRequest, User user) {
        //resourcebundle
        ResourceBundle resourceBundle =
                ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Relative selections are bucketed by the length of the range and the others by date type
        // alone. Every later branch unboxes getDateType() with intValue(), so a null date type
        // throws NullPointerException unless the first branch is taken.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());
        // The added 1 moves each threshold up by one. A raw difference of 1440 gives 1441 and
        // still takes the hourly branch, 44640 gives 44641, and 527040 gives 527041.
        Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1L;

        //fetching all unanswered count data from db
        List<BarChartReportEntity> barChartReportEntityList = companyBarBreakdownReportRepository.getCompanyCosts(callListReportNuxtRequest, "unansweredcount");

        //preparing empty series list
        ArrayList<BarChartSeriesEntity> barChartSeriesList = new ArrayList<>();

        //grouping incoming data by type
        Map<Object, List<BarChartReportEntity>> barChartEntityListGroupedByDest=
                barChartReportEntityList.stream().collect(Collectors.groupingBy(w -> w.getType()));

        //preparing label list for column header
        ArrayList<String> columnLabelArray=
                barChartUtility.prepareLabelList(callListReportNuxtRequest,resourceBundle,barChartEntityListGroupedByDest);

        //relative date selection spanning at most one day (in minutes): bucket by hour order
        if(isRelativeDate && minDiff <= 1441) {
            // Series order follows the key order of the grouping map, which groupingBy does not
            // define. Each group holds at least one entity, so get(0) is always present. All
            // entities in a group share one type, so the first one decides whether the group is
            // "Other".
            for (int i = 0; i < barChartEntityListGroupedByDest.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" rows add into their bucket, while every other type writes its bucket
                // directly. For a named type, a second row with the same bucket replaces the first
                // one instead of adding to it.
                if (Objects.equals(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // ResourceBundle.getString throws MissingResourceException when the "Other"
                    // key is absent for the user's locale.
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        // The current cell is read back through toString and parsed, so it must
                        // hold a whole number. The hour order must lie between 0 and the label
                        // count minus one, or set throws IndexOutOfBoundsException.
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    barChartSeriesEntity.setName(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getHourOrder(), barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                // The data length equals columnLabelArray.size(), so each value lines up with the
                // category at the same index.
                barChartSeriesEntity.setData(data);
                barChartSeriesList.add(barChartSeriesEntity);
            }
        }
        //date types 1 and 2: bucket by hour
        else if(callListReportNuxtRequest.getDateType().intValue() == 1 || callListReportNuxtRequest.getDateType().intValue() == 2) {
            for (int i = 0; i < barChartEntityListGroupedByDest.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        // Integer.parseInt throws NumberFormatException once a running total no
                        // longer fits in an int. The hour is used as a 0-based index.
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getHour()).toString()) + barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    barChartSeriesEntity.setName(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getHour(), barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                barChartSeriesList.add(barChartSeriesEntity);
            }
        }
        //date types 3 and 4: bucket by day of week
        else if (callListReportNuxtRequest.getDateType().intValue() == 3 || callListReportNuxtRequest.getDateType().intValue() == 4) {
            for (int i = 0; i < barChartEntityListGroupedByDest.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        // Day of week is 1-based, so day 1 goes to index 0 and day 7 to index 6.
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    barChartSeriesEntity.setName(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                barChartSeriesList.add(barChartSeriesEntity);
            }
        }
        //date types 5 and 6: bucket by day of month
        else if(callListReportNuxtRequest.getDateType().intValue() == 5 || callListReportNuxtRequest.getDateType().intValue() == 6) {
            for (int i = 0; i < barChartEntityListGroupedByDest.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        // Day of month is 1-based, so day 31 writes index 30 and needs at least 31
                        // labels.
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    barChartSeriesEntity.setName(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getDay() - 1, barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                barChartSeriesList.add(barChartSeriesEntity);
            }
        }
        //date type 7: bucket by month
        else if(callListReportNuxtRequest.getDateType().intValue() == 7   ) {
            for (int i = 0; i < barChartEntityListGroupedByDest.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        // Month is 1-based, so month 1 goes to index 0 and month 12 to index 11.
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    barChartSeriesEntity.setName(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getMonth() - 1, barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                barChartSeriesList.add(barChartSeriesEntity);
            }
        }
        //relative selection up to about a month, or date types 10 and 11: bucket by day order
        else if(   (isRelativeDate &&minDiff <= 44641)
                || (callListReportNuxtRequest.getDateType().intValue() == 10 || callListReportNuxtRequest.getDateType().intValue() == 11)
        ) {
            // A relative selection reaches this branch only when minDiff is above 1441 and its
            // date type is not 1 to 7, because those branches are tested first. Date types 10 and
            // 11 land here whatever the range. The order-days value is used as a 0-based index.
            for (int i = 0; i < barChartEntityListGroupedByDest.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    barChartSeriesEntity.setName(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getOrderDays(), barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                barChartSeriesList.add(barChartSeriesEntity);
            }
        }
        //relative selection up to about a year: bucket by month order
        else if(isRelativeDate && minDiff <= 527041) {
            // Only relative selections reach this branch. A relative range of up to 527041 lands
            // here even when the date type is 8, because this test comes before the year branch.
            for (int i = 0; i < barChartEntityListGroupedByDest.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    barChartSeriesEntity.setName(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getMonthOrder(), barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                barChartSeriesList.add(barChartSeriesEntity);
            }
        }
        //date type 8 or relative selection of a year or more: bucket by year order
        else if(callListReportNuxtRequest.getDateType().intValue() == 8  ||  (isRelativeDate &&minDiff >= 525600)) {
            // The month-order branch is tested first, so a relative range between 525600 and
            // 527041 never reaches this branch. Relative ranges only arrive here when minDiff is
            // above 527041. Date type 8 arrives here for any non-relative selection.
            for (int i = 0; i < barChartEntityListGroupedByDest.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                } else {
                    barChartSeriesEntity.setName(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getYearOrder(), barChartEntityListGroupedByDest.get(barChartEntityListGroupedByDest.keySet().toArray()[i]).get(j).getUnansweredCount());
                    }
                }
                barChartSeriesEntity.setData(data);
                barChartSeriesList.add(barChartSeriesEntity);
            }
        }

        // The title and the y-axis both use the "Missed_call_count" key, so a missing key throws
        // MissingResourceException before any response is built.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("Missed_call_count"))
                .yAxisTitle(resourceBundle.getString("Missed_call_count"))
                .series(barChartSeriesList)
                .build();
    }
}
