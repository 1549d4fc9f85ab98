package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ISiteBarBreakdownReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarBreakdownReportService;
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
 * Spring service that turns site call-list rows into stacked bar-chart data; only the
 * answered-count report is built here.
 */
@Service
public class SiteBarBreakdownReportService implements ISiteBarBreakdownReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private ISiteBarBreakdownReportRepository siteBarBreakdownReportRepository;

    // Builds the answered-call-count bar report: entities are grouped by type and each group
    // becomes one stacked series, bucketed by hour, weekday, day, month or year per date range.
    @Override
    public BarReportResponse getSiteAnsweredCountData(CallListReportNuxtRequest request, User user) {
        // Throws MissingResourceException if the "messages" bundle or a looked-up key ("Other",
        // "Answered_call_count") is absent for the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1 is baked into every threshold below. For example, 1441 is 1440 + 1, so a raw
        // difference of up to 1440 passes the first check. Likewise 44641 is 44640 + 1 and 527041
        // is 527040 + 1.
        Long minDiff = this.dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // An empty result gives an empty map, so no series are built, while the categories still
        // come from prepareLabelList.
        List<BarChartReportEntity> entities = this.siteBarBreakdownReportRepository.getSiteCosts(request, "answeredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // groupingBy builds a map with no defined key order, so series order follows map
        // iteration, not row order. Every group holds at least one row, so the get(0) calls below
        // cannot hit an empty list.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy((w) -> {
            return w.getType();
        }));
        // The label count sets the length of every series' data list. Each bucket index used below
        // must be below this size, or data.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = this.barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        ArrayList<Object> data;
        int i;
        int j;
        // This check runs before any dateType test, so a relative range this short always buckets
        // by getHourOrder, whatever its dateType.
        if (isRelativeDate && minDiff <= 1441L) {
            for(i = 0; i < entityListGrouped.keySet().size(); ++i) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // Each series gets its own zero-filled list, so writes for one type never leak
                // into another.
                data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                // Rows typed exactly "Other" get a localized display name, and their counts are
                // added into the bucket. Every other type keeps its raw name.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));

                    for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                        // Going through toString() and parse reads the slot whether it currently
                        // holds an Integer or a Long.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                        // Non-"Other" types overwrite the slot. If two rows of one type share a
                        // bucket, only the last row's count remains.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() != 1 && request.getDateType().intValue() != 2) {
            if (request.getDateType().intValue() != 3 && request.getDateType().intValue() != 4) {
                if (request.getDateType().intValue() != 5 && request.getDateType().intValue() != 6) {
                    // Type 7 buckets by calendar month. getMonth is 1-based, so month 1 lands at
                    // index 0 and month 12 at index 11.
                    if (request.getDateType().intValue() == 7) {
                        for(i = 0; i < entityListGrouped.keySet().size(); ++i) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                                entity.setName(bundle.getString("Other"));

                                for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                                for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                                }
                            }

                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 44641L || request.getDateType().intValue() == 10 || request.getDateType().intValue() == 11) {
                        for(i = 0; i < entityListGrouped.keySet().size(); ++i) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                                entity.setName(bundle.getString("Other"));

                                for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                                for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                                }
                            }

                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (isRelativeDate && minDiff <= 527041L) {
                        for(i = 0; i < entityListGrouped.keySet().size(); ++i) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                                entity.setName(bundle.getString("Other"));

                                for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                                for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                                }
                            }

                            entity.setData(data);
                            series.add(entity);
                        }
                    } else if (request.getDateType().intValue() == 8 || isRelativeDate && minDiff >= 525600L) {
                        for(i = 0; i < entityListGrouped.keySet().size(); ++i) {
                            BarChartSeriesEntity entity = new BarChartSeriesEntity();
                            entity.setStack("1");
                            data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                                entity.setName(bundle.getString("Other"));

                                for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue());
                                }
                            } else {
                                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                                for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                                }
                            }

                            entity.setData(data);
                            series.add(entity);
                        }
                    }
                } else {
                    // Types 5 and 6 bucket by day of month. Day 1 maps to index 0, and day 31
                    // needs at least 31 labels.
                    for(i = 0; i < entityListGrouped.keySet().size(); ++i) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            entity.setName(bundle.getString("Other"));

                            for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue());
                            }
                        } else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                            for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                            }
                        }

                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Types 3 and 4 bucket by day of week, with a value of 1 going to index 0.
                for(i = 0; i < entityListGrouped.keySet().size(); ++i) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(bundle.getString("Other"));

                        for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            // Types 1 and 2 use getHour directly as the index, without a shift. Hour 0 goes to
            // index 0, so there must be one label per hour value returned.
            for(i = 0; i < entityListGrouped.keySet().size(); ++i) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                data = this.barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));

                    for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                    for(j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); ++j) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }

        // The report title and the y-axis title share the same bundle key.
        return BarReportResponse.builder().categories(columnLabelArray).reportTitle(bundle.getString("Answered_call_count")).yAxisTitle(bundle.getString("Answered_call_count")).series(series).build();
    }

}
