package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDepartmentBarReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportNuxtService;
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
 * Spring service that turns department call rows into a stacked bar report of call duration, one
 * series per department.
 */
@Service
public class DepartmentBarReportNuxtService implements IDepartmentBarReportNuxtService {
    private IDepartmentBarReportNuxtRepository departmentBarReportRepository;
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    // Builds the duration bar-chart report: call entities are grouped by department and each
    // series is filled per hour, weekday, day, month or year depending on the requested date type.
    @Override
    public BarReportResponse getDepartmentDurationData(CallListReportNuxtRequest request, User user) {
        // getString throws MissingResourceException if "Other" or "Bar_call_duration" is absent
        // from the bundle for this locale and its fallbacks.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The one added here lines up with the thresholds below, each one more than a multiple of
        // 1440: 1441 = 1440 + 1, 44641 = 31 × 1440 + 1 and 527041 = 366 × 1440 + 1. Changing this
        // offset shifts every bucket boundary.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        List<BarChartReportEntity> entities = this.departmentBarReportRepository.getDepartmentCosts(request, "duration");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Every group holds at least one row, so get(0) below always finds an element. A row with
        // a null department id makes groupingBy throw NullPointerException. Series order follows
        // the map's key iteration order, not the repository's row order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> (w.getDepartmentId())));


        // Labels are built before the series, and their count fixes the length of every data list
        // below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // Branches are tested in order, and that order sets the slot width for relative types: a
        // span up to 1441 gives hour-order slots, up to 44641 day-order slots, up to 527041
        // month-order slots, and anything larger year-order slots. Reordering these conditions
        // changes which slots a span lands in.
        if ((isRelativeDate && minDiff <= 1441)) {
            // The map is not changed inside the loop, so keySet().toArray() gives the same order
            // on every call and index i always names the same department.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series gets the same stack value, so the departments' bars are stacked
                // into one column per label.
                entity.setStack("1");
                // Each series has one slot per column label, so every slot index used below must
                // lie in 0 to size - 1, or ArrayList.set throws IndexOutOfBoundsException.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Department id -1 collects rows shown under the localized "Other" label; any
                // other id takes its series name from the group's first row.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    // In every branch the duration type passed to setDurationOfReports maps null
                    // to 1 and 3 to 2 and keeps any other value, e.g. 2 stays 2 and 4 stays 4.
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows for "Other" add into their slot instead of replacing it. The slot's
                        // current value is turned to text, parsed as a double and truncated to a
                        // long, and the row's duration is added before the total is formatted
                        // again. Each slot must therefore print as a number, or Double.parseDouble
                        // throws NumberFormatException.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                DateTimeUtility.setDurationOfReports(
                                        (long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) +
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows for a named department overwrite their slot, so when several rows
                        // share a slot only the last one in list order remains.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                DateTimeUtility.setDurationOfReports(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else if((request.getDateType() == 1 || request.getDateType() == 2)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The hour is used as the slot index without shifting, so hour 0 fills
                        // slot 0.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                DateTimeUtility.setDurationOfReports(
                                        (long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) +
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(),
                                DateTimeUtility.setDurationOfReports(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if(request.getDateType() == 3 || request.getDateType() == 4){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of week arrives 1-based and is shifted to a 0-based slot, e.g. 1
                        // fills slot 0 and 7 fills slot 6.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                DateTimeUtility.setDurationOfReports(
                                        (long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) +
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1,
                                DateTimeUtility.setDurationOfReports(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 5 || request.getDateType() == 6){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of month is shifted the same way: day 1 fills slot 0 and day 31
                        // fills slot 30.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                DateTimeUtility.setDurationOfReports(
                                        (long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) +
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1,
                                DateTimeUtility.setDurationOfReports(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 7){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month is shifted to a 0-based slot: month 1 fills slot 0 and month 12
                        // fills slot 11.
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                DateTimeUtility.setDurationOfReports(
                                        (long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) +
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                DateTimeUtility.setDurationOfReports(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if((isRelativeDate && minDiff <= 44641) || request.getDateType() == 10 || request.getDateType() == 11){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                DateTimeUtility.setDurationOfReports(
                                        (long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) +
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only in this branch are rows with a null cost skipped, and only for
                        // named departments; the "Other" loop above still adds every row.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null){
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    DateTimeUtility.setDurationOfReports(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                            (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                            request.getDigitsAfterFloatPoint()
                                    )
                            );
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if((isRelativeDate && minDiff <= 527041)){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                DateTimeUtility.setDurationOfReports(
                                        (long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) +
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                DateTimeUtility.setDurationOfReports(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if((request.getDateType() == 8 || (isRelativeDate && minDiff >= 527040))){
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                DateTimeUtility.setDurationOfReports(
                                        (long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) +
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                DateTimeUtility.setDurationOfReports(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        (Objects.isNull(request.getDurationType()) ? 1 : ( (request.getDurationType() == 3)? 2 : request.getDurationType())),
                                        request.getDigitsAfterFloatPoint()
                                )
                        );
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }

        // A request that matches no branch still returns the labels, with an empty series list.
        // The report title and the y-axis title share one message key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_duration"))
                .yAxisTitle(bundle.getString("Bar_call_duration"))
                .series(series)
                .build();
    }

}
