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

@Service
public class PersonBarBreakdownReportService implements IPersonBarBreakdownReportService {
    private IPersonBarBreakdownReportRepository companyBarBreakdownReportRepository;
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    @Override
    public BarReportResponse getPersonFaultCountData(final CallListReportNuxtRequest request, final User user) {
        // The bundle is chosen by the user's locale. It supplies the "Other" series name and both
        // chart titles, so those keys must exist in "messages" or getString throws.
        final var bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Only dateTypes listed in RELATIVE_DATE_TYPES can reach the branches that are chosen by
        // minDiff.
        var isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1L means every threshold below is compared with one more than what minDfiff
        // returns. For example, a result of 1440 gives 1441, which still passes the first check.
        final Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Every branch below reads the fault count from these rows. The "isfault" argument selects
        // which measure the repository returns.
        var entities = companyBarBreakdownReportRepository.getPersonCosts(request, "isfault");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Each key becomes one series. groupingBy makes no promise about key order, so the series
        // order follows the map's iteration order, not the order of the rows returned by the
        // query.
        final Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // Labels are built before any series, and every data list is sized to this label count.
        // Each row's index (hour, day, month, order) must be below that size, or the set call
        // throws IndexOutOfBoundsException.
        var columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Branches are tried in order and the first match wins, so the later relative-date checks
        // only see ranges that earlier checks rejected. A relative request with minDiff 1442 skips
        // this branch and falls through to the dateType checks.
        if (isRelativeDate && minDiff <= 1441) {
            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // All series share stack "1", so their values are drawn on top of each other in a
                // single column per label.
                entity.setStack("1");
                var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Grouping is by getType, so every row in a group has the same type and the first
                // row can stand for the whole group. groupingBy never produces an empty group, so
                // get(0) always has a row.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // Only the "Other" bucket gets a name from the bundle. Every other series is
                    // named with the raw type value.
                    entity.setName( bundle.getString("Other"));
                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // In the "Other" series, several rows can land on the same index, so each
                        // count is added to the value already there. The named-type branch below
                        // overwrites instead, so if two rows share an index, the later row wins.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + (int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // For dateType 1 or 2, getHour is used as a zero-based column index with no offset.
            if (request.getDateType() == 1 || request.getDateType() == 2) {
                for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName( bundle.getString("Other"));
                        for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())  + (int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            } else {
                // For dateType 3 or 4, getDayOfWeek is one-based and is shifted down by one. Day 1
                // lands in column 0, and a value of 0 would give index -1 and throw.
                if (request.getDateType() == 3 || request.getDateType() == 4) {
                    for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName( bundle.getString("Other"));
                            for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + (int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                            for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                } else {
                    // For dateType 5 or 6, getDay is one-based, so day 1 fills column 0.
                    if (request.getDateType() == 5 || request.getDateType() == 6) {
                        for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                                entity.setName( bundle.getString("Other"));
                                for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + (int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                                for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                }
                            }
                            entity.setData(data);
                            series.add(entity);
                        }
                    } else {
                        // For dateType 7, getMonth is one-based, so month 1 fills column 0.
                        if (request.getDateType() == 7) {
                            for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                entity.setStack("1");
                                var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                                    entity.setName(  bundle.getString("Other"));
                                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString())  + (int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                    }
                                } else {
                                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                                    for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                    }
                                }
                                entity.setData(data);
                                series.add(entity);
                            }
                        } else {
                            // This branch catches relative ranges of minDiff 1442 up to 44641,
                            // plus dateTypes 10 and 11 whether or not they are relative.
                            // getOrderDays is used as a zero-based index.
                            if ((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {

                                for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                    entity.setStack("1");
                                    var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                                        entity.setName(bundle.getString("Other"));
                                        for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + (int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                        }
                                    } else {
                                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                                        for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                        }
                                    }
                                    entity.setData(data);
                                    series.add(entity);
                                }
                            } else {
                                // This branch is reached only after the 44641 check failed, so for
                                // relative requests it covers minDiff 44642 through 527041,
                                // indexed by getMonthOrder.
                                if (isRelativeDate && minDiff <= 527041) {
                                    for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                        entity.setStack("1");
                                        var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                                            entity.setName( bundle.getString("Other"));
                                            for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + (int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                            }
                                        } else {
                                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                                            for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                            }
                                        }
                                        entity.setData(data);
                                        series.add(entity);
                                    }
                                } else {
                                    // Relative requests only get here above 527041, so the lower
                                    // bound of 525600 is always already met. If no branch matches,
                                    // series stays empty, but the labels and titles are still
                                    // returned.
                                    if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
                                        for (var i = 0; i < entityListGrouped.keySet().size(); i++) {
                                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                                            entity.setStack("1");
                                            var data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                            if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                                                entity.setName( bundle.getString("Other"));
                                                for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                    // getYearOrder is used as a zero-based index into
                                                    // the label list.
                                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + (int) entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                                }
                                            } else {
                                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                                                for (var j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                                                }
                                            }
                                            entity.setData(data);
                                            series.add(entity);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The report title and the y-axis title use the same bundle key, so they always show the
        // same text.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle( bundle.getString("Fault_counts")).yAxisTitle( bundle.getString("Fault_counts")).series(series).build();
    }
}
