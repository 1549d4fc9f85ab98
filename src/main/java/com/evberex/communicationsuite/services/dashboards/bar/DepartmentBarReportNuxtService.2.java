package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDepartmentBarReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportNuxtService;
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

/**
 * Builds department bar chart reports: groups the fetched entities by department,
 * lays out the values per time bucket and assembles the bar report response.
 */
@Service
public class DepartmentBarReportNuxtService implements IDepartmentBarReportNuxtService{
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private IDepartmentBarReportNuxtRepository departmentBarReportRepository;

    /**
     * Returns one stacked bar series per department, with one value per label, for the request's
     * date range. When no branch below matches, the response carries the labels and an empty
     * series list.
     */
    @Override
    public BarReportResponse getDepartmentCountData(CallListReportNuxtRequest callListReportNuxtRequest, User user) {
        // The user's locale string is passed as the language of the Locale. A missing key in the
        // bundle ("Other" or "Bar_call_legcount") throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());
        // The minDfiff result is raised by one, so the range thresholds below are inclusive. For
        // example, a result of 1440 gives 1441, which still takes the first branch.
        Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1L;

        // "COUNT" selects the counted metric from getDepartmentCosts. The titles at the end are
        // set to match that choice.
        List<BarChartReportEntity> barChartDataList = departmentBarReportRepository.getDepartmentCosts(callListReportNuxtRequest, "COUNT");
        ArrayList<BarChartSeriesEntity> seriesArray = new ArrayList<>();
        // groupingBy uses a HashMap here, so the series order follows hash order, not department
        // order. Every group holds at least one row, which is why get(0) below cannot fail. An
        // empty result gives no series.
        Map<Object, List<BarChartReportEntity>> barChartDataListGrouped = barChartDataList.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        // Labels must be built before the series, because their count sets how many slots each
        // series has.
        ArrayList<String> labels = barChartUtility.prepareLabelList(callListReportNuxtRequest, bundle, barChartDataListGrouped);

        // Branches are tested in order and the first match wins. A relative request that fails
        // this test can still fall into a fixed dateType branch below.
        if (isRelativeDate && minDiff <= 1441) {//Daily
            for (int i = 0; i < barChartDataListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                barChartSeries.setStack("1");
                // Each series starts with one zero slot per label. Every bucket index set below
                // must therefore lie in 0..labels.size()-1, or data.set throws
                // IndexOutOfBoundsException.
                ArrayList<Object> data = barChartUtility.fillWithZeros(labels.size());
                // Rows with department id -1 form one group, named by the localized "Other" key
                // instead of a department name. Within that group several rows can share a bucket.
                if (barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    barChartSeries.setName(bundle.getString("Other"));

                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For "Other", counts in the same hourOrder slot are summed. The slot is
                        // read back through toString, so it must not hold null.
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    // The name is taken from the first row of the group. Every row in a group has
                    // the same id but is not checked for the same name.
                    barChartSeries.setName(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For a named department each row overwrites its slot. If two rows share
                        // an hourOrder, only the later one survives.
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeries.setData(data);
                seriesArray.add(barChartSeries);
            }
        } else if (callListReportNuxtRequest.getDateType() == 1 || callListReportNuxtRequest.getDateType() == 2) {//Daily
            for (int i = 0; i < barChartDataListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                barChartSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labels.size());
                if (barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    barChartSeries.setName(bundle.getString("Other"));

                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The summed slot is parsed with Integer.parseInt. A running total above
                        // Integer.MAX_VALUE makes the next parse throw NumberFormatException.
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeries.setName(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getHour(), barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeries.setData(data);
                seriesArray.add(barChartSeries);
            }
        } else if (callListReportNuxtRequest.getDateType() == 3 || callListReportNuxtRequest.getDateType() == 4) {//Weekly
            for (int i = 0; i < barChartDataListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                barChartSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labels.size());
                if (barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    barChartSeries.setName(bundle.getString("Other"));

                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeries.setName(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeries.setData(data);
                seriesArray.add(barChartSeries);
            }
        } else if (callListReportNuxtRequest.getDateType() == 5 || callListReportNuxtRequest.getDateType() == 6) { //Monthly
            for (int i = 0; i < barChartDataListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                barChartSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labels.size());
                if (barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    barChartSeries.setName(bundle.getString("Other"));

                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeries.setName(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeries.setData(data);
                seriesArray.add(barChartSeries);
            }
        } else if (callListReportNuxtRequest.getDateType() == 7) {
            for (int i = 0; i < barChartDataListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                barChartSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labels.size());
                if (barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    barChartSeries.setName(bundle.getString("Other"));

                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeries.setName(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeries.setData(data);
                seriesArray.add(barChartSeries);
            }
        } else if (isRelativeDate && minDiff <= 44641 || callListReportNuxtRequest.getDateType() == 10 || callListReportNuxtRequest.getDateType() == 11) { //Monthly
            for (int i = 0; i < barChartDataListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                barChartSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labels.size());
                if (barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    barChartSeries.setName(bundle.getString("Other"));

                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeries.setName(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeries.setData(data);
                seriesArray.add(barChartSeries);
            }
        } else if ((isRelativeDate && minDiff <= 527041)) { //Monthly
            for (int i = 0; i < barChartDataListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                barChartSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labels.size());
                if (barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    barChartSeries.setName(bundle.getString("Other"));

                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeries.setName(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeries.setData(data);
                seriesArray.add(barChartSeries);
            }
        } else if (callListReportNuxtRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 527040)) {//Yearly
            for (int i = 0; i < barChartDataListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeries = new BarChartSeriesEntity();
                barChartSeries.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(labels.size());
                if (barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    barChartSeries.setName(bundle.getString("Other"));

                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                } else {
                    barChartSeries.setName(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), barChartDataListGrouped.get(barChartDataListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                barChartSeries.setData(data);
                seriesArray.add(barChartSeries);
            }
        }
        // The report title and the y-axis title use the same bundle key.
        return BarReportResponse.builder()
                .categories(labels)
                .reportTitle(bundle.getString("Bar_call_legcount"))
                .yAxisTitle(bundle.getString("Bar_call_legcount"))
                .series(seriesArray)
                .build();
    }
}
