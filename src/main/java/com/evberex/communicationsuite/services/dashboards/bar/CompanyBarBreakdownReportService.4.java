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
 * Builds stacked bar-chart data of call durations per type. It picks the column layout (hour,
 * weekday, day, month, day order, month order or year order) from the request's date type and
 * span.
 */
@Service
public class CompanyBarBreakdownReportService implements ICompanyBarBreakdownReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    private ICompanyBarBreakdownReportRepository companyBarBreakdownReportRepository;

    /**
     * Builds the company duration bar-chart report, grouping the entries and filling the series
     * according to the requested date granularity.
     */
    @Override
    public BarReportResponse getCompanyDurationData(CallListReportNuxtRequest request, User user) {
        // getString throws MissingResourceException when a key is missing. The keys "Other" and
        // "Bar_call_duration" must therefore exist in the messages bundle for every user locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        var isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The added 1 makes the span inclusive at both ends. The thresholds below line up with 1,
        // 31 and 366 days of 1440 each, plus that 1: 1440+1=1441, 31*1440+1=44641,
        // 366*1440+1=527041. The 525600 further down is 365*1440 with no added 1.
        var minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;


        // The repository is asked for the "duration" variant of company costs. Every branch below
        // reads only getDuration, except for the cost null check in the orderDays branch.
        List<BarChartReportEntity> entities = companyBarBreakdownReportRepository.getCompanyCosts(request, "duration");


        final ArrayList<BarChartSeriesEntity> series = new ArrayList<>();


        // groupingBy throws on a null key, so every row needs a non-null type. Each group holds at
        // least one row, which makes the get(0) calls below valid. The map type carries no
        // ordering guarantee, so the order of the series is not defined by this code.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getType()));

        // Every series below is sized to this label list, so each data array lines up one-to-one
        // with the categories in the response.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);



        // The branches are tested in this order and only the first match runs. Because the
        // relative test comes first, a relative date type whose span is at most 1441 never reaches
        // the date-type branches below it. If no branch matches, the series list stays empty and
        // the response carries labels with no data.
        if (isRelativeDate && minDiff <= 1441L) {
            // keySet().toArray()[i] is rebuilt on each access. It gives the same key within one
            // loop pass only because the map is not changed while the loop runs.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series gets the same stack id, so they all stack into one bar per column.
                entity.setStack("1");
                // Each slot starts at zero. A slot that no row targets stays zero, and zero is
                // also the starting value the Other series adds to.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Rows typed "Other" are summed into their slot. The cell's current text is parsed
                // as a double, truncated to a long, added to the row's duration, and formatted
                // again. This relies on every value written to a cell staying parseable by
                // Double.parseDouble. All other series overwrite their slot, so when two rows
                // share an index the last one wins.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // The Other series takes its display name from the bundle, while every other
                    // series uses the raw type value as its name.
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getHourOrder is used as a slot index with no offset. It must lie within
                        // 0 and the label count minus 1.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                }
                entity.setData(data);
                series.add(entity);
            }

        } else if (request.getDateType() == 1 ||
                request.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getHour is used directly as the slot index, so hour 0 fills the first
                        // column.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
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
        } else if (request.getDateType() == 3 ||
                request.getDateType() == 4) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getDayOfWeek is 1-based here. Subtracting 1 maps day 1 to slot 0 and day
                        // 7 to slot 6. An index of 0 or lower, or one at or past the label count,
                        // throws from ArrayList.set.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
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
        } else if (request.getDateType() == 5 ||
                request.getDateType() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // getDay is 1-based. For example, day 31 writes slot 30, so the label list
                        // must have at least that many entries.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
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
        } else if (request.getDateType() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // getMonth is 1-based, so month 1 writes slot 0 and month 12 writes slot
                        // 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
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
        } else if ((isRelativeDate && minDiff <= 44641L) || (request.getDateType() == 10) || request.getDateType() == 11) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getOrderDays is used as a zero-based slot index with no offset.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }

                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Only here, and only for non-Other rows, a row with a null cost is
                        // skipped. Its slot keeps the zero from fillWithZeros even when the row
                        // has a duration.
                        if (Objects.nonNull(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost()))
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                    DateTimeUtility.setDurationOfReports(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration(),
                                    Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                    request.getDigitsAfterFloatPoint()));
                    }
                }

                entity.setData(data);
                series.add(entity);
            }

        } else if (isRelativeDate && minDiff <= 527041L) {

            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getMonthOrder is used as a zero-based slot index with no offset.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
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
        } else if (request.getDateType() == 8 ||
                (isRelativeDate && minDiff >= 525600L)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));

                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getYearOrder is used as a zero-based slot index with no offset.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDuration()),
                                Objects.isNull(request.getDurationType()) ? 1 : request.getDurationType() == 3 ? 2 : request.getDurationType(),
                                request.getDigitsAfterFloatPoint()));
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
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
        }
        // The report title and the y-axis title come from the same bundle key.
        return BarReportResponse.
                builder().categories(columnLabelArray).
                reportTitle(bundle.getString("Bar_call_duration")).
                yAxisTitle(bundle.getString("Bar_call_duration")).series(series).build();
    }
}
