package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IPersonBarBreakdownReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IPersonBarBreakdownReportService;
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

import org.springframework.stereotype.Service;

/**
 * Builds stacked bar-chart data of call cost per person, one series per type returned by the
 * repository and one bar segment per time bucket.
 */
@Service
public class PersonBarBreakdownReportService implements IPersonBarBreakdownReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private IPersonBarBreakdownReportRepository companyBarBreakdownReportRepository;

    /**
     * Picks the bucket kind (hour, weekday, day of month, month, day, relative month, year) from
     * the date type and the range length, then writes each row's cost into its bucket. The first
     * matching branch wins, so the order of the checks is part of the rules. If no branch matches,
     * or the repository returns no rows, the response carries the labels but no series.
     */
    @Override
    public BarReportResponse getPersonCostData(CallListReportNuxtRequest callListReportNuxtRequest, User user) {
        // The user's locale string is used as the language for the "messages" bundle. Every later
        // getString call throws MissingResourceException if its key is absent.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // whether the requested date type is a relative one
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());
        // difference between start and end in minutes
        Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1L;

        // "cost" selects the measure the repository aggregates. All rows then carry their value in
        // getCost as a string, which Formatter.formatFloatingPoint rounds to the requested digits.
        List<BarChartReportEntity> list = companyBarBreakdownReportRepository.getPersonCosts(callListReportNuxtRequest, "cost");

        ArrayList<BarChartSeriesEntity> rsList = new ArrayList<>();
        // Collectors.groupingBy throws if a row's type is null. It never creates an empty group,
        // so get(0) on every group below always finds a row. Series follow the map's iteration
        // order, not the order of the query rows.
        Map<Object, List<BarChartReportEntity>> listGrouped = list.stream().collect(Collectors.groupingBy(w -> w.getType()));

        // labels of the x axis
        ArrayList<String> columns = barChartUtility.prepareLabelList(callListReportNuxtRequest, bundle, listGrouped);

        // relative range of up to one day: hourly buckets
        if ((isRelativeDate) && (minDiff <= 1441L)) {
            // The relative thresholds are whole days in minutes plus the one minute added to
            // minDiff. 1441 = 24 * 60 + 1 (one day), 44641 = 31 * 1440 + 1, and 527041 = 366 *
            // 1440 + 1.
            for (int i = 0; i < listGrouped.keySet().size(); i++) {
                BarChartSeriesEntity rowEntity = new BarChartSeriesEntity();
                // Every series shares stack "1", so all types pile into one bar per bucket.
                rowEntity.setStack("1");
                //fill hourly array with zeros
                ArrayList<Object> rowList = barChartUtility.fillWithZeros(columns.size());
                // Rows of type "Other" are summed into their bucket, and the running total is
                // rounded after every addition, not once at the end. For every other type, each
                // row overwrites its bucket, so only the last row per bucket remains.
                if (Objects.equals(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // The raw "Other" key is shown under its translated label; all other types
                    // keep the name the repository returned.
                    rowEntity.setName(bundle.getString("Other"));
                    // getHourOrder is used directly as a zero-based index. ArrayList.set does not
                    // grow the list, so an index at or past the column count throws.
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(rowList.get(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + Double.valueOf(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost())), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                } else {

                    rowEntity.setName(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Double.valueOf(Formatter.formatFloatingPoint(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost(), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                }
                rowEntity.setData(rowList);
                rsList.add(rowEntity);
            }
        }
        // date types 1 and 2: by hour of day
        else if (callListReportNuxtRequest.getDateType() == 1 || callListReportNuxtRequest.getDateType() == 2) {
            for (int i = 0; i < listGrouped.keySet().size(); i++) {
                BarChartSeriesEntity rowEntity = new BarChartSeriesEntity();
                rowEntity.setStack("1");
                ArrayList<Object> rowList = barChartUtility.fillWithZeros(columns.size());
                if (Objects.equals(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    rowEntity.setName(bundle.getString("Other"));
                    // getHour is used as-is, so hours are zero-based and need as many columns as
                    // there are hours.
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(rowList.get(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + Double.valueOf(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost())), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                } else {
                    rowEntity.setName(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost(), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                }
                rowEntity.setData(rowList);
                rsList.add(rowEntity);
            }
        }
        // date types 3 and 4: by day of week
        else if (callListReportNuxtRequest.getDateType() == 3 || callListReportNuxtRequest.getDateType() == 4) {
            for (int i = 0; i < listGrouped.keySet().size(); i++) {
                BarChartSeriesEntity rowEntity = new BarChartSeriesEntity();
                rowEntity.setStack("1");
                ArrayList<Object> rowList = barChartUtility.fillWithZeros(columns.size());
                if (Objects.equals(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    rowEntity.setName(bundle.getString("Other"));
                    // getDayOfWeek is one-based, so 1 goes to column 0.
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(rowList.get(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + Double.valueOf(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost())), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                } else {
                    rowEntity.setName(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Double.valueOf(Formatter.formatFloatingPoint(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost(), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                }
                rowEntity.setData(rowList);
                rsList.add(rowEntity);
            }
        }
        // date types 5 and 6: by day of month
        else if (callListReportNuxtRequest.getDateType() == 5 || callListReportNuxtRequest.getDateType() == 6) {
            for (int i = 0; i < listGrouped.keySet().size(); i++) {
                BarChartSeriesEntity rowEntity = new BarChartSeriesEntity();
                rowEntity.setStack("1");
                ArrayList<Object> rowList = barChartUtility.fillWithZeros(columns.size());
                if (Objects.equals(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    rowEntity.setName(bundle.getString("Other"));
                    // getDay is the one-based day of the month, so day 1 lands in column 0 and day
                    // 31 needs 31 columns.
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(rowList.get(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + Double.valueOf(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost())), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                } else {
                    rowEntity.setName(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost(), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                }
                rowEntity.setData(rowList);
                rsList.add(rowEntity);
            }
        }
        // date type 7: by month
        else if (callListReportNuxtRequest.getDateType() == 7) {
            for (int i = 0; i < listGrouped.keySet().size(); i++) {
                BarChartSeriesEntity rowEntity = new BarChartSeriesEntity();
                rowEntity.setStack("1");
                ArrayList<Object> rowList = barChartUtility.fillWithZeros(columns.size());
                if (Objects.equals(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    rowEntity.setName(bundle.getString("Other"));
                    // getMonth is one-based, so January (1) goes to column 0 and December (12) to
                    // column 11.
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        rowList.set((listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getMonth()) - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(rowList.get((listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getMonth()) - 1).toString()) + Double.valueOf(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost())), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                } else {
                    rowEntity.setName(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            rowList.set((listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getMonth()) - 1, Double.valueOf(Formatter.formatFloatingPoint(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost(), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                }
                rowEntity.setData(rowList);
                rsList.add(rowEntity);
            }
        }
        // relative range of up to 31 days, or date types 10 and 11: daily buckets
        else if (((isRelativeDate) && (minDiff <= 44641L)) || callListReportNuxtRequest.getDateType() == 10 || callListReportNuxtRequest.getDateType() == 11) {
            for (int i = 0; i < listGrouped.keySet().size(); i++) {
                BarChartSeriesEntity rowEntity = new BarChartSeriesEntity();
                rowEntity.setStack("1");
                ArrayList<Object> rowList = barChartUtility.fillWithZeros(columns.size());
                if (Objects.equals(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    rowEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(rowList.get(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + Double.valueOf(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost())), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                } else {
                    rowEntity.setName(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Double.valueOf(Formatter.formatFloatingPoint(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost(), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                }
                rowEntity.setData(rowList);
                rsList.add(rowEntity);
            }
        }
        // relative range of up to one year: monthly buckets
        else if ((isRelativeDate) && (minDiff <= 527041L)) {
            for (int i = 0; i < listGrouped.keySet().size(); i++) {
                BarChartSeriesEntity rowEntity = new BarChartSeriesEntity();
                rowEntity.setStack("1");
                ArrayList<Object> rowList = barChartUtility.fillWithZeros(columns.size());
                if (Objects.equals(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    rowEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(rowList.get(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + Double.valueOf(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost())), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                } else {
                    rowEntity.setName(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost(), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                }
                rowEntity.setData(rowList);
                rsList.add(rowEntity);
            }
        }
        // date type 8 or relative range of a year and more: yearly buckets
        else if (callListReportNuxtRequest.getDateType() == 8 || ((isRelativeDate) && (minDiff >= 527040L))) {
            for (int i = 0; i < listGrouped.keySet().size(); i++) {
                BarChartSeriesEntity rowEntity = new BarChartSeriesEntity();
                rowEntity.setStack("1");
                ArrayList<Object> rowList = barChartUtility.fillWithZeros(columns.size());
                if (Objects.equals(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    rowEntity.setName(bundle.getString("Other"));
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(rowList.get(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + Double.valueOf(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost())), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                } else {
                    rowEntity.setName(listGrouped.get(listGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGrouped.get(listGrouped.keySet().toArray()[i]).size(); j++)
                        if (listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            rowList.set(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(listGrouped.get(listGrouped.keySet().toArray()[i]).get(j).getCost(), callListReportNuxtRequest.getDigitsAfterFloatPoint())));
                }
                rowEntity.setData(rowList);
                rsList.add(rowEntity);
            }
        }

        // The same "Bar_call_cost" text serves as both the report title and the y-axis title.
        return BarReportResponse.builder().categories(columns).reportTitle(bundle.getString("Bar_call_cost")).yAxisTitle(bundle.getString("Bar_call_cost")).series(rsList).build();
    }

}
