package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDepartmentBarBreakdownReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarBreakdownReportService;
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
 * Service that turns department report rows into stacked bar-chart series. Each row goes into one
 * category slot, chosen by the request's date granularity.
 */
@Service
public class DepartmentBarBreakdownReportService implements IDepartmentBarBreakdownReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private IDepartmentBarBreakdownReportRepository departmentBarBreakdownReportRepository;

    /**
     * Builds the answered-call-count bar report: department entities are grouped by type and
     * each series' data array is filled according to the requested date granularity.
     */
    @Override
    public BarReportResponse getDepartmentAnsweredCountData(CallListReportNuxtRequest callListReportNuxtRequest, User loggedInUser) {
        // A missing "messages" bundle, or a missing "Other" or "Answered_call_count" key, throws
        // MissingResourceException. No partial report is returned.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages",
                new Locale(loggedInUser.getLocale()));

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Relative date types are sorted into buckets by the span between start and end. Absolute
        // types are sorted by their dateType code.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());

        // The +1 is part of every threshold compared below (1441, 44641, 527041, 525600). Changing
        // it moves each boundary by one.
        Long minDiff = this.dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1;
        List<BarChartReportEntity> listOfDbResult = this.departmentBarBreakdownReportRepository.getDepartmentCosts(callListReportNuxtRequest,
                "answeredcount");

        // groupingBy never creates an empty list, so get(0) on a group always has a row. Its type
        // equals the group key. Series come out in the map's iteration order, which groupingBy
        // does not define, not in database row order.
        Map<Object, List<BarChartReportEntity>> listGroupedProvider = listOfDbResult.stream()
                .collect(Collectors.groupingBy(w -> w.getType()));

        // Labels are built before the series because every data array is sized to the label count.
        // Any slot index at or beyond that count makes data.set throw IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(callListReportNuxtRequest,
                resourceBundle, listGroupedProvider);

        // Branches are tried in order and the first match wins. A short relative span takes hourly
        // slots here, before the explicit dateType checks run.
        if (isRelativeDate && minDiff <= 1441) {
            for (int i = 0; i < listGroupedProvider.keySet().size(); i++) {
                BarChartSeriesEntity serieItem = new BarChartSeriesEntity();
                // Every series gets the same stack id, so all types share one stack per category.
                serieItem.setStack("1");
                // Each series starts with one zero per label, so a category with no row for this
                // type shows zero.
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                // "Other" rows are summed per slot, because several rows can land in the same
                // slot. The name is localised, while other types keep their raw type as the name.
                if (Objects.equals(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serieItem.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        // The existing slot value is read back through toString because the list
                        // holds Objects. The hourly and monthOrder branches parse with Long; the
                        // others parse with Integer.
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    // Non-Other types assign instead of adding, so each type is expected to have
                    // at most one row per slot. A repeated slot keeps the last row's count.
                    serieItem.setName(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getHourOrder()
                                , listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                serieItem.setData(data);
                series.add(serieItem);
            }
        } else if (callListReportNuxtRequest.getDateType() == 1 || callListReportNuxtRequest.getDateType() == 2) {
            for (int i = 0; i < listGroupedProvider.keySet().size(); i++) {
                BarChartSeriesEntity serieItem = new BarChartSeriesEntity();
                serieItem.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serieItem.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    serieItem.setName(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getHour()
                                , listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                serieItem.setData(data);
                series.add(serieItem);
            }
        } else if (callListReportNuxtRequest.getDateType() == 3 || callListReportNuxtRequest.getDateType() == 4) {
            for (int i = 0; i < listGroupedProvider.keySet().size(); i++) {
                BarChartSeriesEntity serieItem = new BarChartSeriesEntity();
                serieItem.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serieItem.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                Integer.parseInt(data.get(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString())
                                        + listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    serieItem.setName(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1
                                , listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                serieItem.setData(data);
                series.add(serieItem);
            }
        } else if (callListReportNuxtRequest.getDateType() == 5 || callListReportNuxtRequest.getDateType() == 6) {
            for (int i = 0; i < listGroupedProvider.keySet().size(); i++) {
                BarChartSeriesEntity serieItem = new BarChartSeriesEntity();
                serieItem.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serieItem.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                Integer.parseInt(data.get(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString())
                                        + listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    serieItem.setName(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                serieItem.setData(data);
                series.add(serieItem);
            }
        } else if (callListReportNuxtRequest.getDateType() == 7) {
            for (int i = 0; i < listGroupedProvider.keySet().size(); i++) {
                BarChartSeriesEntity serieItem = new BarChartSeriesEntity();
                serieItem.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serieItem.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                Integer.parseInt(data.get(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString())
                                        + listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    serieItem.setName(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                serieItem.setData(data);
                series.add(serieItem);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || (callListReportNuxtRequest.getDateType() == 10
                || callListReportNuxtRequest.getDateType() == 11)) {
            for (int i = 0; i < listGroupedProvider.keySet().size(); i++) {
                BarChartSeriesEntity serieItem = new BarChartSeriesEntity();
                serieItem.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serieItem.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    serieItem.setName(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getOrderDays()
                                , listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                serieItem.setData(data);
                series.add(serieItem);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            for (int i = 0; i < listGroupedProvider.keySet().size(); i++) {
                BarChartSeriesEntity serieItem = new BarChartSeriesEntity();
                serieItem.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serieItem.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    serieItem.setName(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getMonthOrder()
                                , listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                serieItem.setData(data);
                series.add(serieItem);
            }
        } else if (callListReportNuxtRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            for (int i = 0; i < listGroupedProvider.keySet().size(); i++) {
                BarChartSeriesEntity serieItem = new BarChartSeriesEntity();
                serieItem.setStack("1");
                ArrayList<Object> data = this.barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serieItem.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                } else {
                    serieItem.setName(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).size(); j++) {
                        data.set(listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getYearOrder()
                                , listGroupedProvider.get(listGroupedProvider.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                serieItem.setData(data);
                series.add(serieItem);
            }
        }

        // If no branch matches, the response still carries the labels but has an empty series
        // list. The report title and the y-axis title use the same key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("Answered_call_count"))
                .yAxisTitle(resourceBundle.getString("Answered_call_count"))
                .series(series)
                .build();
    }
}
