package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDepartmentBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportService;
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

/*
 * Builds the duration bar report: it groups the department entities, then fills one
 * series per department with durations placed by the date-type bucket (hour, day,
 * weekday, month, year and so on).
 */
@Service
public class DepartmentBarReportService implements IDepartmentBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private IDepartmentBarReportRepository departmentBarReportRepository;

    /**
     * Builds one series per department for the call-duration bar chart. The user's locale must be
     * a non-null tag, because new Locale throws NullPointerException on null. When no rows come
     * back, the categories are still returned but the series list is empty.
     */
    @Override
    public BarReportResponse getDepartmentDurationData(CallListReportRequest request, User user) {
        // The bundle must hold the keys "Other" and "Bar_call_duration". getString throws
        // MissingResourceException for a missing key.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // minDiff is compared below with bounds built from 24 * 60 per day. The added 1 pairs with
        // the + 1 on those bounds: a raw difference of exactly 1440 gives 1441, which still takes
        // the hour-order branch.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // Only getDuration is charted from these rows. getCost is read only as a filter in the
        // order-days branch.
        List<BarChartReportEntity> entities = departmentBarReportRepository.getDepartmentCosts(request, "duration");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();


        // groupingBy yields a HashMap, so series order follows the hash order of the department
        // ids, not the row order. Every group holds at least one row, which keeps the get(0) calls
        // below within bounds. The loops look keys up through keySet().toArray(). The map is never
        // changed while looping, so the same i always gives the same key.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getDepartmentId()));
        // Labels are built first because each series is zero-filled to exactly
        // columnLabelArray.size() entries. Every bucket index passed to data.set must be below
        // that size, or ArrayList.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // This check runs before any dateType test. A relative range of up to 1441 is therefore
        // always bucketed by hour order, whatever dateType says.
        if (isRelativeDate && minDiff <= 24 * 60 + 1) {   // Set Labels between 0 - 24

            // Fill series
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");

                // Fill Series with zeros
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Checks if department id is = -1, then this department will be Other. then it fills the data with durations by Hour-Order
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                    // Department id -1 gathers rows of several departments under one "Other"
                    // series, so several of its rows can land in the same bucket. Their values are
                    // summed here instead of overwritten.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The current cell is read back as text, parsed as a double and truncated
                        // to long before the new duration is added. Whatever setDurationOfReports
                        // returns must therefore print as a plain number, or parseDouble throws
                        // NumberFormatException. The duration type passed on maps null to 1 and 3
                        // to 2, and leaves any other value unchanged: 3 becomes 2, and 1 stays 1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration().longValue()),
                                        Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()));
                    }
                }
                // It fills the data with durations by Hour-Order
                else {
                    // The series name comes from the first row, so all rows of one department are
                    // expected to carry the same name.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Each bucket is set here, not summed. If one department has two rows with
                        // the same hour order, the later row's value replaces the earlier one.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()));
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        } else {
            // Set labels by hour (HOURS)
            if (request.getDateType() == 1 || request.getDateType() == 2) {
                // Fill series
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    // Fill Series with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    // Checks if department id is = -1, then this department will be Other. then fill the data with durations by Hour
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Hour is used directly as a zero-based index, unlike day of week, day
                            // and month in the branches below, which are shifted by one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                    DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration().longValue()),
                                            Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()));
                        }
                    }
                    // Fill the data with durations by Hour
                    else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                    DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                            Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
                // Set labels between Date (Monday - Sunday) (WEEK)
            } else if (request.getDateType() == 3 || request.getDateType() == 4) {
                // Fill series
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    // Fill Series with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    // Checks if department id is == -1, then this department will be Other. then fill the data with durations by Day-Of-Week
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Day of week is one-based: 1 lands at index 0 and 7 at index 6. A
                            // zero would give index -1 and throw.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                    DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration().longValue()),
                                            Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()));
                        }
                    }
                    // Fill the data with durations by Day-of-Week
                    else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                    DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                            Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()));
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
                // Set labels between Date
            } else if (request.getDateType() == 5 || request.getDateType() == 6) {     //Between 1 to 31
                // Fill series
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    // Fill Series with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    // Checks if department id is  == -1, then this department will be Other. then fill the data with durations by days
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Day of month 1 to 31 maps to indexes 0 to 30, so the label list must
                            // have at least as many entries as the highest day returned.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,

                                    DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration().longValue()),
                                            Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()));
                        }
                    }
                    // Fill the data with durations by days
                    else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,

                                    DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                            Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()));
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            } else if (request.getDateType() == 7) {      // Between 1 to 12

                // Fill series
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");

                    // Fill Series with zeros
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                    // Checks if department id is == -1, then this department will be Other. then fill data with durations by month
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Month 1 to 12 maps to indexes 0 to 11.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration().longValue()),
                                            Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()));
                        }
                    }
                    // Fill data with durations by month
                    else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                            Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()));
                        }
                    }

                    entity.setData(data);
                    series.add(entity);

                }
                // Year order, order days or month order, depending on the date type and range
            } else {
                // dateType 8, or a relative range of at least 366 * 24 * 60 = 527040, is bucketed
                // by year order. Because this test runs first, the month-order branch further down
                // only receives relative ranges from 44642 to 527039, even though its own bound
                // reads 527041. Any dateType and range that match none of the branches adds no
                // series at all.
                if (request.getDateType() == 8 ||
                        (isRelativeDate && minDiff >= 366 * 24 * 60) ) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        // Fill Series
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");

                        // Fill Series with zeros
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // Checks if department id is == -1, then this department will be Other. then fill data with durations by year-order
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            entity.setName(bundle.getString("Other"));
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Year order is used as the index directly, with no shift.
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration().longValue()),
                                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                                request.getDigitsAfterFloatPoint()));
                            }
                        }
                        // Fill data by year-order
                        else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                                request.getDigitsAfterFloatPoint()));
                            }
                        }

                        entity.setData(data);
                        series.add(entity);
                    }
                } else if ((isRelativeDate && minDiff <= 31 * 24 * 60 + 1) || request.getDateType() == 10 || request.getDateType() == 11) {
                    // Reached for dateType 10 or 11, or for relative ranges from 1442 to 44641 (31
                    // * 24 * 60 + 1). Buckets are indexed by order days.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        // Fill Series
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");

                        // Fill Series with zeros
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // Checks if department id is == -1, then this department will be Other. then fill data with durations by order-days
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            entity.setName(bundle.getString("Other"));
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                        DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration().longValue()),
                                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                                request.getDigitsAfterFloatPoint()));
                            }
                        }
                        // Fill data by order-days
                        else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // Only this branch checks cost. A row with a null cost leaves its
                                // bucket at zero, even though the value written is the duration.
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null)
                                    data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                            DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                    Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                                    request.getDigitsAfterFloatPoint()));
                            }
                        }

                        entity.setData(data);
                        series.add(entity);
                    }
                } else if (isRelativeDate && minDiff <= 366 * 24 * 60 + 1)      // Set labels by month order
                {
                    // Month-order buckets for the relative ranges left over from the checks above.
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        // Fill Series
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");

                        // Fill Series with zeros
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                        // Checks if department id is ==  -1, then this department will be Other. then fill data durations with month-order
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentId() == -1) {
                            entity.setName(bundle.getString("Other"));
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration().longValue()),
                                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                                request.getDigitsAfterFloatPoint()));
                            }
                        }
                        // Fill data durations with month-order
                        else {
                            entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getDepartmentName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                                request.getDigitsAfterFloatPoint()));
                            }
                        }

                        entity.setData(data);
                        series.add(entity);
                    }

                }
            }
        }

        // The report title and the y-axis label come from the same bundle key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Bar_call_duration"))
                .yAxisTitle(bundle.getString("Bar_call_duration"))
                .series(series)
                .build();
    }

}
