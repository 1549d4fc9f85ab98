package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICompanyBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarReportService;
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
 * Builds bar-chart data for call durations, with one stacked series per company and the x-axis
 * granularity chosen by the request's date type and span.
 */
@Service
public class CompanyBarReportService implements ICompanyBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private ICompanyBarReportRepository companyCountBarReportRepository;

    /**
     * Returns categories, titles and series. If the repository returns no rows, the result has
     * labels but no series. If no date branch matches, series stays empty too.
     */
    @Override
    public BarReportResponse getCompanyDurationData(CallListReportRequest request, User user) {

        // The bundle is looked up from the user's locale string. A missing bundle, or a missing
        // "Other" or "Bar_call_duration" key, throws MissingResourceException.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1 is added before any comparison. Every threshold below (1441, 44641, 525600,
        // 525601) is tested against this incremented value, not the raw difference.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;

        // The "duration" argument selects what the repository aggregates. Only getDuration() is
        // charted, though getCost() is also read in one branch.
        List<BarChartReportEntity> callFormCallList = companyCountBarReportRepository.getCompanyCosts(request, "duration");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();

        // groupingBy collects into a HashMap, so series order follows key hashing, not repository
        // row order. A row with a null companyId throws NullPointerException here. Every group has
        // at least one row, so the get(0) calls below cannot fail on an empty list.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = callFormCallList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId));

        // Labels are built before any series. Their count fixes the length of every data list, so
        // each index computed below must be below columnLabelArray.size(), or list.set throws
        // IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);

        // Only the first matching branch runs, so the order matters. Short relative spans are
        // caught before the fixed date types 1–7. A relative span of exactly 525600 or 525601 goes
        // to the yearOrder branch, because that branch is tested before the final "<= 525601"
        // check.
        if (isRelativeDate && minDiff <= 1441) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity temp = new BarChartSeriesEntity();
                // Every series gets the same stack key, so all companies are stacked into one bar
                // per category.
                temp.setStack("1");

                // Each series gets its own zero-filled list. Categories with no rows for this
                // company stay at their initial value.
                ArrayList<Object> list = barChartUtility.fillWithZeros(columnLabelArray.size());

                // A companyId of -1 marks the aggregated "Other" group. It is named from the
                // bundle instead of from getCompanyName(). Several of its rows can fall into the
                // same slot, so its values are summed rather than overwritten.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {

                    temp.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // The current slot is read back as text, parsed as a double, truncated to
                        // long, added to the row's duration, and then formatted again. For
                        // example, a slot holding 12.7 plus a duration of 30 gives (long) 12.7 =
                        // 12, and 12 + 30 = 42 is passed on. The duration type is mapped as null →
                        // 1, 3 → 2, and any other value unchanged; every branch repeats this same
                        // mapping.
                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(
                                                        list.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                                                .get(j).getHourOrder()).toString())
                                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {

                    // The series name comes from the first row only. If rows of one company carry
                    // different names, the others are ignored.
                    temp.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // For named companies the slot is set, not added to. A second row for the
                        // same slot replaces the first, so one row per company per slot is
                        // assumed.
                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                // Data is attached only after every row of the group has been written.
                temp.setData(list);
                series.add(temp);
            }
        } else if (request.getDateType() == 1 || request.getDateType() == 2) {

            // Date types 1 and 2 index by getHour() directly, with no offset, so hours must
            // already be 0-based within the label count.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity temp = new BarChartSeriesEntity();
                temp.setStack("1");
                ArrayList<Object> list = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {

                    temp.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(
                                                        list.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {

                    temp.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                }

                temp.setData(list);
                series.add(temp);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Date types 3 and 4 index by day of week.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity temp = new BarChartSeriesEntity();
                temp.setStack("1");
                ArrayList<Object> list = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {

                    temp.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // getDayOfWeek() is treated as 1-based. A value of 1 goes to index 0, and
                        // a value of 0 would give index -1 and throw.
                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(
                                                        list.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {

                    temp.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                }

                temp.setData(list);
                series.add(temp);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) {

            // Date types 5 and 6 index by day.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity temp = new BarChartSeriesEntity();
                temp.setStack("1");
                ArrayList<Object> list = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {

                    temp.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // getDay() is treated as 1-based. Day 1 goes to index 0, and day 31 needs
                        // at least 31 labels.
                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(
                                                        list.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {

                    temp.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                temp.setData(list);
                series.add(temp);
            }
        } else if (request.getDateType() == 7) {

            // Date type 7 indexes by month.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity temp = new BarChartSeriesEntity();
                temp.setStack("1");
                ArrayList<Object> list = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {

                    temp.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // getMonth() is treated as 1-based, so months 1..12 map to indexes 0..11.
                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(
                                                        list.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {

                    temp.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                temp.setData(list);
                series.add(temp);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {

            // Reached for date type 8, or for a relative span of at least 525600 that no earlier
            // branch took. getYearOrder() is used as a 0-based index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity temp = new BarChartSeriesEntity();
                temp.setStack("1");
                ArrayList<Object> list = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {

                    temp.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(
                                                        list.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {

                    temp.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                temp.setData(list);
                series.add(temp);
            }
        } else if ((isRelativeDate && minDiff <= 44641)  || request.getDateType() == 10 || request.getDateType() == 11) {

            // Reached for a relative span of at most 44641, or for date types 10 and 11, when no
            // earlier branch matched. getOrderDays() is used as a 0-based index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity temp = new BarChartSeriesEntity();
                temp.setStack("1");
                ArrayList<Object> list = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {

                    temp.setName(resourceBundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(
                                                        list.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {

                    temp.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only in this branch, named companies skip rows whose cost is null, which
                        // leaves that slot at its initial value. The "Other" group above does not
                        // apply this check.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {

                            list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                            Objects.isNull(request.getDurationType()) ? 1
                                                    : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                            request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                }
                temp.setData(list);
                series.add(temp);
            }
        } else if (isRelativeDate && minDiff <= 525601) {

            // Because of the branches before it, this is reached only for relative spans above
            // 44641 and below 525600. getMonthOrder() is used as a 0-based index.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                BarChartSeriesEntity temp = new BarChartSeriesEntity();
                temp.setStack("1");
                ArrayList<Object> list = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {

                    temp.setName(resourceBundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(
                                                        list.get(entityListGrouped.get(entityListGrouped.keySet() .toArray()[i]).get(j).getMonthOrder()).toString())
                                                + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {

                    temp.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        list.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Double.valueOf(DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                        Objects.isNull(request.getDurationType()) ? 1
                                                : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                        request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                temp.setData(list);
                series.add(temp);
            }
        }

        // The report title and the y-axis title share one bundle key, so they always show the same
        // text. Categories are returned even when the series list is empty.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("Bar_call_duration"))
                .yAxisTitle(resourceBundle.getString("Bar_call_duration"))
                .series(series)
                .build();
    }
}
