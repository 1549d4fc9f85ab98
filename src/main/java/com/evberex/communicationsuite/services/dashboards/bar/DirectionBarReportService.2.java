package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.enums.CallDirection;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.DirectionBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDirectionBarReportService;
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
 * Builds a stacked bar chart of call-leg counts, with one series per call direction over time
 * buckets chosen by the request's date type or span.
 */
@Service
public class DirectionBarReportService implements IDirectionBarReportService {
    private DateTimeUtility dateTimeUtility;
    private DirectionBarReportRepository directionBarReportRepository;
    private BarChartUtility barChartUtility;

    /**
     * Returns labels and series for the current user's locale. Series order follows the grouped
     * map's key order, and no input rows yields an empty series list.
     */
    @Override
    public BarReportResponse getDirectionCountData(CallListReportRequest requestList, User currentUser) {
        // The bundle is loaded for the user's locale string, treated as a language. getString
        // throws MissingResourceException for any key that is absent, and that includes keys built
        // from direction tokens.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));
        boolean isDateFromRange = Constants.Headers.RELATIVE_DATE_TYPES.contains(requestList.getDateType());
        // One is added before the thresholds below are checked. A difference of 1440 becomes 1441
        // and still takes the first branch, while 1441 becomes 1442 and falls through to later
        // branches.
        Long minDiff = dateTimeUtility.minDfiff(requestList.getDateStart(), requestList.getDateEnd()) + 1L;
        // Every branch below uses these rows. Each branch reads a different time field from them,
        // chosen by dateType and minDiff.
        List<BarChartReportEntity> entities = directionBarReportRepository.getDirectionCosts(requestList, "COUNT");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Rows are grouped by call direction, and a null direction is grouped under the key " ".
        // Groups built this way are never empty, so get(0) on a group is always valid, and every
        // row in a group has the same direction.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getCallDirection() == null ? " " : w.getCallDirection()));
        // Its size sets the length of every series' data array, so all series line up with the
        // categories.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(requestList, bundle, entityListGrouped);
        if (isDateFromRange && minDiff <= 1441) {
            // Branches are tried in order and only the first match fills the series. A relative
            // range with minDiff from 525602 to 527039 matches no branch, so the response carries
            // the labels but an empty series list.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series shares stack "1", so all directions are drawn stacked in a single
                // column per label.
                entity.setStack("1");
                // Each series starts with one zero cell per label. The "Other" branch parses a
                // cell's text before adding to it, so the cell must print as a number.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The "-1" group is labelled "Other" and adds each row's count to the value
                // already in its cell. Every other group writes its count over the cell, so the
                // last row with a given index wins.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // hourOrder is used as a 0-based cell index with no shift, unlike the day
                        // and month branches.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()
                                , Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestList.getDateType() == 1 || requestList.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The hour is used directly as the cell index, so hour 0 fills cell 0.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()
                                , Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestList.getDateType() == 3 || requestList.getDateType() == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // dayOfWeek is 1-based and is shifted to a 0-based cell, so day 1 fills
                        // cell 0. Any index not below columnLabelArray.size() makes ArrayList.set
                        // throw IndexOutOfBoundsException.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1
                                , Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestList.getDateType() == 5 || requestList.getDateType() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of month is shifted down by one, so day 31 fills cell 30.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1
                                , Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);

                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestList.getDateType() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month 12 maps to cell 11, so the label list must hold at least 12
                        // entries for this branch.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1
                                , Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (requestList.getDateType() == 8 || isDateFromRange && minDiff >= 527040) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // yearOrder, orderDays and monthOrder are used as cell indexes with no
                        // shift.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()
                                , Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isDateFromRange && minDiff <= 44641 || requestList.getDateType() == 10 || requestList.getDateType() == 11) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()
                                , Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isDateFromRange && minDiff <= 525601) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection(), "-1")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()
                                , Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount().intValue());
                    }
                } else {
                    String name = resolveName(bundle, entityListGrouped, i);
                    entity.setName(name);
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()
                                , entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The same bundle key is used for both the title and the y-axis title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_legcount"))
                .yAxisTitle(bundle.getString("Bar_call_legcount"))
                .series(series).build();
    }

    /**
     * Builds the localized series name for the group at position i in the key iteration order. It
     * uses the same toArray index as the caller, so both must walk the same unchanged map.
     */
    private String resolveName(ResourceBundle bundle, Map<Object, List<BarChartReportEntity>> entityListGrouped, int i) {
        String name;
        // The direction string is split on spaces. The first token selects the case, and for codes
        // 0 to 5 the second token is looked up in the bundle as a prefix. A code from 0 to 5 with
        // no second token throws ArrayIndexOutOfBoundsException.
        String[] callDirection = entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCallDirection().split(" ");
        switch (callDirection[0].trim()) {
            case "0":
                name = bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.UNKNOWN.getValue());
                break;
            case "1":
                name = bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.SHORT_DISTANCE.getValue());
                break;
            case "2":
                name = bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.LONG_DISTANCE.getValue());
                break;
            case "3":
                name = bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.MOBILE.getValue());
                break;
            case "4":
                name = bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.INTERNATIONAL.getValue());
                break;
            case "5":
                name = bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.SERVICE.getValue());
                break;

            // Codes 6 and 7 and the named keys below ignore any further tokens. Any other first
            // token gives the name " ".
            case "6":
                name = bundle.getString("Outgoing_Internal");
                break;
            case "7":
                name = bundle.getString("Incoming_Internal");
                break;
            case "Outgoing_Internal":
                name = bundle.getString("Outgoing_Internal");
                break;
            case "Incoming_Internal":
                name = bundle.getString("Incoming_Internal");
                break;
            case "Incoming":
                name = bundle.getString("Incoming");
                break;
            case "Outgoing":
                name = bundle.getString("Outgoing");
                break;
            case "Incoming_external":
                name = bundle.getString("Incoming_external");
                break;
            case "Outgoing_external":
                name = bundle.getString("Outgoing_external");
                break;
            default:
                name = " ";
                break;
        }
        return name;
    }
}
