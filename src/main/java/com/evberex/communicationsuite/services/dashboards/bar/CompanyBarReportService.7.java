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

import org.springframework.stereotype.Service;

/**
 * Serves the company short-answered-count bar chart; each company becomes one series whose slots
 * line up with the label list.
 */
@Service
public class CompanyBarReportService implements ICompanyBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    private ICompanyBarReportRepository companyCountBarReportRepository;

    // Builds the company short-answered-count bar report: it fetches the grouped rows, then fills
    // one series per company with values placed by the chosen date granularity.
    @Override
    public BarReportResponse getCompanyShortAnsweredCountData(CallListReportRequest callListReportRequest, User user) {
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        // The result is raised by one, so the thresholds below use values like 24 * 60 + 1 = 1441
        // and 44641 rather than round numbers.
        Long minDiff = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(), callListReportRequest.getDateEnd()) + 1;
        // The rows already hold one slot index per granularity (hour order, hour, day of week,
        // day, month, year order, day order, month order); the branch chosen below decides which
        // one is read.
        List<BarChartReportEntity> myReportEntityArray = companyCountBarReportRepository.getCompanyCosts(callListReportRequest, "shortansweredcount");
        ArrayList<BarChartSeriesEntity> mySeriesEntityArray = new ArrayList<>();
        // All rows in a group share a company id, so a group's first row can stand for the whole
        // group. groupingBy gives no fixed key order, so series order is not guaranteed between
        // calls.
        Map<Object, List<BarChartReportEntity>> myElementsByCompanyId =
                myReportEntityArray.stream().collect(Collectors.groupingBy(w -> w.getCompanyId()));
        // The labels are built from the same grouped rows, and their count sets the length of
        // every data array below, so each slot index read from a row must be below that count or
        // set() throws.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportRequest, messages, myElementsByCompanyId);

        // Only the first matching branch runs, so order matters: a relative range up to 1441 takes
        // hour order even though it also satisfies the day-order test further down. If no branch
        // matches, the series list stays empty but the labels are still returned.
        if (isRelativeDate && minDiff <= 24 * 60 + 1) {

            //Hour order
            for (int i = 0; i < myElementsByCompanyId.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                // Every series carries the same stack value, so they all fall into one stack
                // group.
                series.setStack("1");

                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Company id -1 is the catch-all group named "Other". Its rows are added into the
                // slot because several can share one slot. A named company's slot is overwritten
                // instead, so a later row for the same slot replaces an earlier one.
                if (myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    // getString throws MissingResourceException if the "Other" key is absent for
                    // the user's locale.
                    series.setName(messages.getString("Other"));
                    // Hour order is used as a zero-based index as it stands. The list holds
                    // Object, so the current value is read back through toString and parsed before
                    // adding; this branch sums as long.
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getHourOrder(),
                            Long.parseLong(dataArray.get(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                + myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                else {
                    series.setName(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getHourOrder(),
                                myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }

                series.setData(dataArray);
                mySeriesEntityArray.add(series);
            }
        }
        else if (callListReportRequest.getDateType() == 1 || callListReportRequest.getDateType() == 2) {
            //Hour of day
            for (int i = 0; i < myElementsByCompanyId.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");

                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    series.setName(messages.getString("Other"));
                    // Hour is used directly as the index, so an hour of 0 lands in the first slot.
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(dataArray.get(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                else {
                    series.setName(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getHour(),
                                myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                series.setData(dataArray);
                mySeriesEntityArray.add(series);
            }
        }
        else if (callListReportRequest.getDateType() == 3 || callListReportRequest.getDateType() == 4) {
            //Day of week
            for (int i = 0; i < myElementsByCompanyId.keySet().size(); i++) {

                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyId() ==-1) {
                    series.setName(messages.getString("Other"));

                    // Day of week is one-based here, hence the - 1; a value of 0 would give index
                    // -1 and throw.
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(dataArray.get(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                else {
                    series.setName(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }

                series.setData(dataArray);
                mySeriesEntityArray.add(series);
            }
        }
        else if (callListReportRequest.getDateType() == 5 || callListReportRequest.getDateType() == 6) {
            //Day of month
            for (int i = 0; i < myElementsByCompanyId.keySet().size(); i++) {

                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    series.setName(messages.getString("Other"));

                    // Day is one-based, so day 1 goes to slot 0 and day 31 needs at least 31
                    // labels.
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(dataArray.get(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                else {
                    series.setName(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getDay() - 1,
                                myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                series.setData(dataArray);
                mySeriesEntityArray.add(series);
            }
        }
        else if (callListReportRequest.getDateType() == 7) {
            //Month of year
            for (int i = 0; i < myElementsByCompanyId.keySet().size(); i++) {

                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    series.setName(messages.getString("Other"));
                    // Month is one-based, so month 12 goes to slot 11.
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(dataArray.get(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                        + myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());

                }
                else {
                    series.setName(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getMonth() - 1,
                                myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }

                series.setData(dataArray);
                mySeriesEntityArray.add(series);
            }
        }
        else if (callListReportRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {

            //Year order
            for (int i = 0; i < myElementsByCompanyId.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    series.setName(messages.getString("Other"));

                    // Year order is used as a zero-based index without any offset.
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(dataArray.get(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());

                }
                else {
                    series.setName(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getYearOrder(),
                                myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                series.setData(dataArray);
                mySeriesEntityArray.add(series);
            }
        }
        else if ((isRelativeDate && minDiff <= 44641) || callListReportRequest.getDateType() == 10 || callListReportRequest.getDateType() == 11) {
            //Day order
            for (int i = 0; i < myElementsByCompanyId.keySet().size(); i++) {

                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    series.setName(messages.getString("Other"));

                    // Day order is a zero-based index; the first day of the range is slot 0.
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(dataArray.get(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());

                }
                else {
                    series.setName(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getOrderDays(),
                                myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }

                series.setData(dataArray);
                mySeriesEntityArray.add(series);
            }
        }
        else if (isRelativeDate && minDiff <= 525601) {
            //Month order
            for (int i = 0; i < myElementsByCompanyId.keySet().size(); i++) {

                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyId() == -1) {

                    series.setName(messages.getString("Other"));

                    // Month order is zero-based; like hour order, this branch sums as long.
                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(dataArray.get(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());

                }
                else {

                    series.setName(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).size(); j++)
                        dataArray.set(myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getMonthOrder(),
                                myElementsByCompanyId.get(myElementsByCompanyId.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                }
                series.setData(dataArray);
                mySeriesEntityArray.add(series);
            }
        }

        // The same message key is used for both the report title and the y-axis title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("Short_duration_count"))
                .yAxisTitle(messages.getString("Short_duration_count"))
                .series(mySeriesEntityArray)
                .build();
    }

}
