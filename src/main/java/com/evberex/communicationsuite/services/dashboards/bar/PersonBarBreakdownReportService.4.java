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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Turns the repository's answered call rows into one stacked bar series per type. The bucket field
 * is chosen from the request's date type and, for relative dates, from the length of the range.
 */
@Service
public class PersonBarBreakdownReportService implements IPersonBarBreakdownReportService {

    private IPersonBarBreakdownReportRepository companyBarBreakdownReportRepository;
    private DateTimeUtility dateTimeUtility;
    private BarChartUtility barChartUtility;

    /**
     * Returns the answered call count per period for a given employee identifier.
     * <p>
     * The purpose of this job is data filling on the bar chart according to the result.
     *
     * @param nuxtRequest report request has been sent by the user
     * @param user        employee info
     * @return Answered call count by employee identifier.
     */
    @Override
    public BarReportResponse getPersonAnsweredCountData(CallListReportNuxtRequest nuxtRequest, User user) {
        // The locale comes from the user's stored locale string, so labels and series names follow
        // the user, not the request.
        Locale locale = new Locale(user.getLocale());
        ResourceBundle bundle = ResourceBundle.getBundle("messages", locale);
        Boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(nuxtRequest.getDateType());
        // The +1 makes the span count both ends. Each threshold below (1441, 44641, 527041) is one
        // more than a round figure to match this offset, so changing it means shifting all of
        // them.
        Long minDiff = dateTimeUtility.minDfiff(nuxtRequest.getDateStart(), nuxtRequest.getDateEnd()) + 1;
        // "answeredcount" selects the measure the repository returns. Only getAnsweredCount is
        // read from the rows below.
        List<BarChartReportEntity> barChartReportEntityList = companyBarBreakdownReportRepository.getPersonCosts(nuxtRequest, "answeredcount");
        ArrayList<BarChartSeriesEntity> seriesEntityArrayList = new ArrayList<>();

        // groupingBy throws NullPointerException if any row has a null type. Its map has no
        // defined key order, so series order follows the map's iteration, not the repository's row
        // order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barChartReportEntityList.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // The label list fixes the length of every series below. Any index taken from a row must
        // be below its size, or ArrayList.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(nuxtRequest, bundle, entityListGrouped);

        // The order of these branches matters. A relative range of up to 1441 is checked before
        // any date-type test, so it is bucketed by hour order even if its date type would also
        // match a later branch.
        if (isRelativeDate && minDiff <= 1441) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                // Every series gets the same stack id, so all types pile into one bar per column.
                series.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                // groupingBy never produces an empty group, so get(0) always exists. All rows in a
                // group share the type, so the first one names the series.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    series.setName(bundle.getString("Other"));
                    // Rows in the "Other" group are added into their slot, because several of them
                    // can fall on the same index.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Reading the slot back through toString works both for the initial zero
                        // and for a count already added. Hour order is used as a 0-based index
                        // without shifting.
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(arrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    // For named types each row overwrites its slot, so if two rows share an index
                    // only the last count remains.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                series.setData(arrayList);
                seriesEntityArrayList.add(series);
            }
        } else if (nuxtRequest.getDateType() == 1 || nuxtRequest.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    series.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(arrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                series.setData(arrayList);
                seriesEntityArrayList.add(series);
            }
        } else if (nuxtRequest.getDateType() == 3 || nuxtRequest.getDateType() == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    series.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of week is 1-based in the rows and is shifted to a 0-based slot, so
                        // day 1 goes to slot 0.
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(arrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                series.setData(arrayList);
                seriesEntityArrayList.add(series);
            }
        } else if (nuxtRequest.getDateType() == 5 || nuxtRequest.getDateType() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    series.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of month is 1-based, so day 1 fills slot 0 and day 31 fills slot 30.
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(arrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                series.setData(arrayList);
                seriesEntityArrayList.add(series);
            }
        } else if (nuxtRequest.getDateType() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    series.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month is 1-based, so month 1 fills slot 0 and month 12 fills slot 11.
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(arrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                series.setData(arrayList);
                seriesEntityArrayList.add(series);
            }
        } else if ((isRelativeDate && (minDiff <= 44641)) || (nuxtRequest.getDateType() == 10 || nuxtRequest.getDateType() == 11)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    series.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(arrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                series.setData(arrayList);
                seriesEntityArrayList.add(series);
            }
        } else if (isRelativeDate && (minDiff <= 527041)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    series.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(arrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                series.setData(arrayList);
                seriesEntityArrayList.add(series);
            }
        } else if (nuxtRequest.getDateType() == 8 || (isRelativeDate && (minDiff >= 525600))) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> arrayList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(),
                        "Other")) {
                    series.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(arrayList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        arrayList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                series.setData(arrayList);
                seriesEntityArrayList.add(series);
            }
        }
        // If no branch matched, the series list is empty, but the categories are still returned.
        // Both titles read the "Answered_call_count" key. ResourceBundle throws
        // MissingResourceException if this key or "Other" is absent for the locale and its
        // fallbacks.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Answered_call_count"))
                .yAxisTitle(bundle.getString("Answered_call_count")).series(seriesEntityArrayList).build();
    }
}
