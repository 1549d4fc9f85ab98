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
 * Builds the person-level missed-call bar chart. It makes one stacked series per row type, with
 * one slot per column label.
 */
@Service
public class PersonBarBreakdownReportService implements IPersonBarBreakdownReportService {

    private DateTimeUtility dateTimeUtility;
    private BarChartUtility barChartUtility;

    private IPersonBarBreakdownReportRepository companyBarBreakdownReportRepository;

    /**
     * Picks the bucket field from the date type and the range. Several conditions below overlap
     * and the first match wins, so the branch order matters. An empty repository result gives no
     * series but still returns the labels.
     */
    @Override
    public BarReportResponse getPersonUnansweredCountData(CallListReportNuxtRequest callListRequest, User user) {

        // ResourceBundle.getBundle throws MissingResourceException when no "messages" bundle can
        // be found, and getString below does the same for a missing key.
        ResourceBundle localization = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isDateTypeRelative;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(callListRequest.getDateType())) {
            isDateTypeRelative = true;
        } else {
            isDateTypeRelative = false;
        }

        Long minDfiff = dateTimeUtility.minDfiff(callListRequest.getDateStart(),callListRequest.getDateEnd());

        // The increment shifts every threshold below by one. So 1441 accepts a raw difference up
        // to 1440, 44641 up to 44640, and 527041 up to 527040.
        minDfiff++;
        List<BarChartReportEntity> costList = companyBarBreakdownReportRepository.getPersonCosts(callListRequest,"unansweredcount");

        ArrayList<BarChartSeriesEntity> entities = new ArrayList<BarChartSeriesEntity>();

        // groupingBy never creates an empty list, so get(0) on each group always finds a row. Its
        // default map is a HashMap, so series come out in the hash order of the type, not in query
        // order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = costList.stream().collect(Collectors.groupingBy(g -> g.getType()));
        // Labels are built before the series because each series is filled to exactly this length.
        // A row index at or beyond it throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListRequest,localization,entityListGrouped);

        // Range thresholds apply only to relative date types. Types 1 to 7 are matched by value
        // further down, and only when this first check fails.
        if (isDateTypeRelative && minDfiff <= 1441L) {
            int k = 0;
            for (k=0 ; k < entityListGrouped.keySet().size() ; k++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series shares stack "1", so the types pile into one bar per label.
                entity.setStack("1");
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The "Other" group gets a localized name and sums rows that land in the same
                // slot. Named groups keep their type as the name and overwrite, so of two rows
                // with the same index the last one wins.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType(), "Other")) {
                    entity.setName(localization.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        // Slots hold Object, so the running total is read back by parsing its
                        // text. The starting value from fillWithZeros and any earlier sum must
                        // therefore print as a whole number. The count is unboxed here, so a null
                        // count throws in this branch, while the named branch stores it as is.
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getHourOrder(), Long.parseLong(dataList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getHourOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount().intValue());
                    }
                } else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount());
                    }
                }
                entity.setData(dataList);
                entities.add(entity);
            }
        } else if (callListRequest.getDateType() == 1 ||
                callListRequest.getDateType() == 2) {
            int k = 0;
            for (k=0 ; k < entityListGrouped.keySet().size() ; k++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType(), "Other")) {
                    entity.setName(localization.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getHour().shortValue(), Integer.parseInt(dataList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getHour().shortValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount().intValue());
                    }
                } else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getHour().shortValue(), entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount());
                    }
                }
                entity.setData(dataList);
                entities.add(entity);
            }
        } else if (callListRequest.getDateType() == 3 ||
                callListRequest.getDateType() == 4) {
            int k = 0;
            for (k=0 ; k < entityListGrouped.keySet().size() ; k++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType(), "Other")) {
                    entity.setName(localization.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        // Day of week is 1-based in the row and shifted to a 0-based slot, so day
                        // 1 lands in slot 0. The day and month branches below shift the same way.
                        // The hour, order-day, month-order and year-order fields are used as
                        // indexes without a shift.
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getDayOfWeek().shortValue() - 1, Integer.parseInt(dataList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getDayOfWeek().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount().intValue());
                    }
                } else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getDayOfWeek().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount());
                    }
                }
                entity.setData(dataList);
                entities.add(entity);
            }
        } else if (callListRequest.getDateType() == 5 ||
                callListRequest.getDateType() == 6) {
            int k = 0;
            for (k=0 ; k < entityListGrouped.keySet().size() ; k++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType(), "Other")) {
                    entity.setName(localization.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getDay().shortValue() - 1, Integer.parseInt(dataList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getDay().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount().intValue());
                    }
                } else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getDay().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount());
                    }
                }
                entity.setData(dataList);
                entities.add(entity);
            }
        } else if (callListRequest.getDateType() == 7) {
            int k = 0;
            for (k=0 ; k < entityListGrouped.keySet().size() ; k++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType(), "Other")) {
                    entity.setName(localization.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getMonth().shortValue() - 1, Integer.parseInt(dataList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getMonth().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount().intValue());
                    }
                } else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount());
                    }
                }
                entity.setData(dataList);
                entities.add(entity);
            }
        } else if (isDateTypeRelative && minDfiff <= 44641L || callListRequest.getDateType() == 10 || callListRequest.getDateType() == 11) {
            //for less than 31 days
            int k = 0;
            // Because && binds tighter than ||, date types 10 and 11 enter this branch whatever
            // the range. Other relative types need a value of at most 44641.
            for (k=0 ; k < entityListGrouped.keySet().size() ; k++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType(), "Other")) {
                    entity.setName(localization.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getOrderDays(), Integer.parseInt(dataList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getOrderDays().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount().intValue());
                    }
                } else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount());
                    }
                }
                entity.setData(dataList);
                entities.add(entity);
            }
        } else if (isDateTypeRelative && minDfiff <= 527041L) {
            //for up to a year
            int k = 0;
            // Relative values from 44642 to 527041 land here. That includes those from 525600 up,
            // which the year branch below would also accept; this branch wins by coming first.
            for (k=0 ; k < entityListGrouped.keySet().size() ; k++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType(), "Other")) {
                    entity.setName(localization.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getMonthOrder(), Long.parseLong(dataList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getMonthOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount().intValue());
                    }
                } else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount());
                    }
                }
                entity.setData(dataList);
                entities.add(entity);
            }
        } else if (callListRequest.getDateType() == 8 || isDateTypeRelative && minDfiff >= 525600L) {
            int k = 0;
            for (k=0 ; k < entityListGrouped.keySet().size() ; k++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType(), "Other")) {
                    entity.setName(localization.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getYearOrder(), Integer.parseInt(dataList.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getYearOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount().intValue());
                    }
                } else{
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(0).getType());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).size(); i++) {
                        dataList.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[k]).get(i).getUnansweredCount());
                    }
                }
                entity.setData(dataList);
                entities.add(entity);
            }
        }

        // A date type that matches no branch, such as a non-relative type other than 1 to 8, 10 or
        // 11, leaves the series list empty while the categories are still filled.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(localization.getString("Missed_call_count"))
                .yAxisTitle(localization.getString("Missed_call_count"))
                .series(entities).build();
    }
}
