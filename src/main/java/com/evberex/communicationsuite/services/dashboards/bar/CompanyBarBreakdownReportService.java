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
 * Spring service that turns the company cost rows from the repository into a stacked bar chart
 * response, with one series per cost type.
 */
@Service
public class CompanyBarBreakdownReportService implements ICompanyBarBreakdownReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    //Company cost Report
    private ICompanyBarBreakdownReportRepository companyBarBreakdownReportRepository;

    // Builds the company cost bar chart: groups the entities by type and fills one data series per type.
    @Override
    public BarReportResponse getCompanyCostData(CallListReportNuxtRequest requestBody, User sessionUser) {
        // Display strings come from the "messages" bundle in the session user's language. A
        // missing key such as "Other" or "Bar_call_cost" throws MissingResourceException.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(sessionUser.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(requestBody.getDateType());
        // The +1 here is matched by the bounds below: 1441 = 24*60 + 1, 44641 = 31*24*60 + 1 and
        // 527041 = 366*24*60 + 1. Changing one side without the other moves every boundary by one.
        Long minDiff = dateTimeUtility.minDfiff(requestBody.getDateStart(), requestBody.getDateEnd()) + 1;

        List<BarChartReportEntity> entities = companyBarBreakdownReportRepository.getCompanyCosts(requestBody, "cost");
        // groupingBy throws NullPointerException when a row's type is null, so one such row fails
        // the whole report. Its map gives no key order, so series order is not fixed between
        // calls. If no branch below matches, this list is returned empty while the categories are
        // still filled.
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        /*Grouping entities by type*/
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));

        /*
         * Prepare Label List object by taking requestBody in consideration
         */
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(requestBody, messages, entityListGrouped);

        /*
         * Fill the series list object to construct JSON output at the end
         */
        if (isRelativeDate && minDiff <= 1441) { //HOURS
            // Branches are tested top to bottom and the first match wins. A relative date whose
            // span exceeds the first bound can still fall into a fixed dateType branch if its type
            // is 1 to 11. Each group found becomes exactly one series.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series shares stack "1", so the bars for one category are stacked on top
                // of each other.
                entity.setStack("1");
                // The data array is as long as the label list, so slot k lines up with category k.
                // An index outside it makes ArrayList.set throw IndexOutOfBoundsException.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Every list built by groupingBy has at least one row, so get(0) is always
                // present. All rows in a group share the type, so checking the first one decides
                // for the group. The raw type is compared to the literal "Other", while the series
                // name shown is the localized text.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // "Other" rows add to what is already in the slot instead of replacing it.
                        // The running total is formatted to digitsAfterFloatPoint after each
                        // addition and parsed back. For example, costs "1.5" and "2.25" in slot 3
                        // give 0 -> 1.5 -> 3.75.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(
                                        Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getHourOrder()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getCost())), requestBody.getDigitsAfterFloatPoint())));
                    }
                } else {
                    // Named types take the raw type string, not a bundle lookup.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Here the cost replaces the slot, so if two rows of the same type share
                        // an hour order, the last row read wins. In this branch and the monthOrder
                        // branch a null cost is not skipped.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), requestBody.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestBody.getDateType() == 1 || requestBody.getDateType() == 2) { //HOURS
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getHour is used directly as a 0-based slot, while the day, weekday and
                        // month fields below are shifted by one.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(
                                        Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getHour()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getCost())), requestBody.getDigitsAfterFloatPoint())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A row with a null cost is skipped and its slot keeps the zero from
                        // fillWithZeros.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), requestBody.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestBody.getDateType() == 3 || requestBody.getDateType() == 4) { //DAYS
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getDayOfWeek is 1-based, so the -1 maps value 1 to slot 0. Without it
                        // the data would shift one column right and the last value would overflow
                        // the array.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(
                                        Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getDayOfWeek() - 1).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getCost())), requestBody.getDigitsAfterFloatPoint())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), requestBody.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (requestBody.getDateType() == 5 || requestBody.getDateType() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getDay is 1-based and is shifted to a 0-based slot in the same way.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(
                                        Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getDay() - 1).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getCost())), requestBody.getDigitsAfterFloatPoint())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), requestBody.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (requestBody.getDateType() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {

                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getMonth is 1-based, so month 1 lands in slot 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(
                                        Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getMonth() - 1).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getCost())), requestBody.getDigitsAfterFloatPoint())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), requestBody.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setData(data);
                series.add(entity);
            }

        } else if (isRelativeDate && minDiff <= 44641 || requestBody.getDateType() == 10 || requestBody.getDateType() == 11) {
            // && binds tighter than ||, so dateType 10 or 11 always lands here whatever the span.
            // A relative date lands here only with a span of at most 44641, and only if no earlier
            // branch took it.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getOrderDays is used unshifted as a 0-based slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(
                                        Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getOrderDays()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getCost())), requestBody.getDigitsAfterFloatPoint())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), requestBody.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            // Spans of 1441 or less and up to 44641 were taken earlier, so only relative spans
            // above 44641 and up to 527041 reach this branch.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getMonthOrder is used unshifted as a 0-based slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(
                                        Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getMonthOrder()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getCost())), requestBody.getDigitsAfterFloatPoint())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), requestBody.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestBody.getDateType() == 8 || isRelativeDate && minDiff >= 527040) {
            // dateType 8 comes here for any span. The relative test overlaps the previous bound at
            // 527040 and 527041, but that branch already took both values, so only relative spans
            // above 527041 arrive here.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getYearOrder is used unshifted as a 0-based slot.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(
                                        Double.valueOf(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getYearOrder()).toString()) + Double.valueOf(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                .get(j).getCost())), requestBody.getDigitsAfterFloatPoint())));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost(), requestBody.getDigitsAfterFloatPoint())));
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }
        /*
         * End of filling out series list object to construct JSON output at the end
         */

        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(messages.getString("Bar_call_cost"))
                .yAxisTitle(messages.getString("Bar_call_cost"))
                .series(series)
                .build();
    }

}
