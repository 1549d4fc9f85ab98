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

/**
 * Builds the busy-count bar chart, one stacked series per call type, with the bucket chosen by the
 * request's date type and range. The fields below are used without a null check, so they must be
 * populated before any call.
 */
@Service
public class CompanyBarBreakdownReportService implements ICompanyBarBreakdownReportService {

    private ICompanyBarBreakdownReportRepository companyBarBreakdownReportRepository;
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    /*
     * Builds the busy-count bar chart report: groups the company call entities
     * by type, fills the series data by period, and returns the response.
     */
    @Override
    public BarReportResponse getCompanyBusyCountData(CallListReportNuxtRequest callListReportNuxtRequest, User user) {
        // The bundle comes from the user's locale and is read with getString for "Other" and
        // "Busy_count". If either key is missing, a MissingResourceException ends the whole
        // request.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        var isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());
        // One is added to the difference, so "minDiff <= 1441" admits raw differences up to 1440.
        // The same applies to 44641 and 527041.
        var minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1;

        List<BarChartReportEntity> listReportEntity = companyBarBreakdownReportRepository.getCompanyCosts(callListReportNuxtRequest, "bcount");
        ArrayList<BarChartSeriesEntity> seriesList = new ArrayList<>();

        // groupingBy throws NullPointerException if any row has a null type. It also gives no
        // ordering guarantee, so series order follows the map's iteration order rather than the
        // row order from the repository. Every group holds at least one row, so get(0) below
        // always exists.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = listReportEntity.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // Every column array is sized from these labels, so each bucket index taken from a row
        // must fall below the label count.
        var columnLabelArray = barChartUtility.prepareLabelList(callListReportNuxtRequest, bundle, entityListGrouped);
        // The first matching branch wins, so this order is significant. Relative ranges are tested
        // from the narrowest up, interleaved with the fixed date types.
        if (isRelativeDate && minDiff <= 1441) {
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var serie = new BarChartSeriesEntity();
                // Every series shares stack "1", so the types pile into one column per category
                // instead of standing side by side.
                serie.setStack("1");
                var columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // "Other" rows add onto the slot while named types overwrite it. For example, two
                // Other rows at slot 3 with counts 2 and 5 give 7, but for a named type the later
                // row wins and gives 5.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Only "Other" is translated. Every other type is shown under its raw type
                    // text.
                    serie.setName(bundle.getString("Other"));
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        // The current slot value is read back through toString and parsed. The
                        // Long branches take any long, but the Integer.parseInt branches throw
                        // NumberFormatException once a stored value exceeds the int range.
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getHourOrder(),
                                Long.parseLong(columnData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                } else {
                    // All rows in a group share one type, so the first row's type names the
                    // series.
                    serie.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                }
                serie.setData(columnData);
                seriesList.add(serie);
            }
        } else if (callListReportNuxtRequest.getDateType() == 1 || callListReportNuxtRequest.getDateType() == 2) {
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var serie = new BarChartSeriesEntity();
                serie.setStack("1");
                var columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serie.setName(bundle.getString("Other"));
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getHour(),
                                Integer.parseInt(columnData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                } else {
                    serie.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                }
                serie.setData(columnData);
                seriesList.add(serie);
            }
        } else if (callListReportNuxtRequest.getDateType() == 3 || callListReportNuxtRequest.getDateType() == 4) {
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var serie = new BarChartSeriesEntity();
                serie.setStack("1");
                var columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serie.setName(bundle.getString("Other"));
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getDayOfWeek() - 1,
                                Integer.parseInt(columnData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                } else {
                    serie.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                }
                serie.setData(columnData);
                seriesList.add(serie);
            }
        } else if (callListReportNuxtRequest.getDateType() == 5 || callListReportNuxtRequest.getDateType() == 6) {
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var serie = new BarChartSeriesEntity();
                serie.setStack("1");
                var columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serie.setName(bundle.getString("Other"));
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getDay() - 1,
                                Integer.parseInt(columnData.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                } else {
                    serie.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                }
                serie.setData(columnData);
                seriesList.add(serie);
            }
        } else if (callListReportNuxtRequest.getDateType() == 7) {
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var serie = new BarChartSeriesEntity();
                serie.setStack("1");
                var columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serie.setName(bundle.getString("Other"));
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getMonth() - 1,
                                Integer.parseInt(columnData.get((int) (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getMonth() - 1)).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                } else {
                    serie.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set((int) (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getMonth() - 1),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                }
                serie.setData(columnData);
                seriesList.add(serie);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || callListReportNuxtRequest.getDateType() == 10 || callListReportNuxtRequest.getDateType() == 11) {
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var serie = new BarChartSeriesEntity();
                serie.setStack("1");
                var columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serie.setName(bundle.getString("Other"));
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getOrderDays(),
                                Integer.parseInt(columnData.get((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                } else {
                    serie.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                }
                serie.setData(columnData);
                seriesList.add(serie);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var serie = new BarChartSeriesEntity();
                serie.setStack("1");
                var columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serie.setName(bundle.getString("Other"));
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getMonthOrder(),
                                Long.parseLong(columnData.get((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getMonthOrder())).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                } else {
                    serie.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                }
                serie.setData(columnData);
                seriesList.add(serie);
            }
        } else if (callListReportNuxtRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                var serie = new BarChartSeriesEntity();
                serie.setStack("1");
                var columnData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    serie.setName(bundle.getString("Other"));
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getYearOrder(),
                                Integer.parseInt(columnData.get((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                } else {
                    serie.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (var k = 0; k < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); k++) {
                        columnData.set((int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(k).getBusyCount());
                    }
                }
                serie.setData(columnData);
                seriesList.add(serie);
            }
        }

        // The same bundle key titles both the report and the y axis. When there are no rows, the
        // categories are still returned with an empty series list.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Busy_count")).yAxisTitle(bundle.getString("Busy_count")).series(seriesList).build();
    }

}
