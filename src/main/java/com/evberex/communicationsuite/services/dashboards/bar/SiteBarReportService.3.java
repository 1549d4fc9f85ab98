package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ISiteBarReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportService;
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
 * Builds the stacked bar chart of call duration per site. The time bucket (hour, day, weekday,
 * month or year) is chosen from the request's date type and date range.
 */
@Service
public class SiteBarReportService implements ISiteBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private ISiteBarReportRepository siteBarReportRepository;

    /**
     * Returns the labels, one series per site, and the localized title. Rows come from the
     * repository's site costs query with the "duration" argument.
     */
    @Override
    public BarReportResponse getSiteDurationData(CallListReportRequest headers, User loggedUser) {
        // Message lookups use the "messages" bundle in the user's locale. A missing key such as
        // "Other" throws MissingResourceException.
        ResourceBundle rs = ResourceBundle.getBundle("messages", new Locale(loggedUser.getLocale()));
        List<BarChartReportEntity> costValueList;
        boolean isRelationDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(headers.getDateType());
        // The minDfiff result plus one drives the relative-date ranges below, tested in this
        // order: up to 1441 buckets by hour order, 527040 and above by year order, up to 44641 by
        // day order, and the rest up to 527041 by month order. The year check comes first, so the
        // last branch only ever sees 44642 to 527039. For example, a raw result of 1440 becomes
        // 1441 and still takes the hourly branch.
        Long minDiff = dateTimeUtility.minDfiff(headers.getDateStart(), headers.getDateEnd()) + 1;
        costValueList = siteBarReportRepository.getSiteCosts(headers, "duration");
        ArrayList<BarChartSeriesEntity> seriesList = new ArrayList<>();

        // Grouping by site id gives a map with no defined key order, so the series come out in map
        // order, not sorted by id or name. Every group has at least one row, which is why get(0)
        // is safe for reading the site id and name below. An empty query result gives an empty map
        // and no series.
        Map<Object, List<BarChartReportEntity>> costValueLmap2 = costValueList.stream()
                .collect(Collectors.groupingBy(w -> w.getSiteId()));
        // Labels are built from the same grouped map, and their count fixes the length of every
        // series' data list.
        ArrayList<String> labelList = barChartUtility.prepareLabelList(headers, rs, costValueLmap2);
        // The "Other" series (site id -1) accumulates several rows into the same slot
        if (isRelationDate && minDiff <= 1441L) {// up to one day, by hour

            // The key array is rebuilt on every access. Index i points to the same group each time
            // only because the map is never changed inside the loop.
            for (int i = 0; i < costValueLmap2.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                // All series share stack "1", so the chart stacks every site, including "Other",
                // into one bar per label.
                series.setStack("1");
                // Each series starts with one zero per label. Every index written below must be
                // smaller than the label count, or set throws IndexOutOfBoundsException.
                ArrayList<Object> dataList = barChartUtility.fillWithZeros(labelList.size());
                // Site id -1 marks the combined "Other" group. Its name comes from the resource
                // bundle, not from the rows.
                if (costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                    series.setName(rs.getString("Other"));
                    for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                        // The "Other" bucket sums every row that lands on the same hour slot. The
                        // slot's current value is read back through toString and
                        // Double.parseDouble, cut to a long, and added to the row's duration
                        // before it is reformatted. So whatever setDurationOfReports returns must
                        // print as a plain number, and any fraction in the stored value is lost on
                        // each addition. The duration type passed on is 1 when the header is null,
                        // 2 when it is 3, and the header value otherwise, so types 2 and 3 format
                        // the same way.
                        dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getHourOrder(), DateTimeUtility.setDurationOfReports((long)Double.parseDouble(dataList.get(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                    }
                } else {
                    series.setName(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                        // Named sites overwrite the slot instead of adding to it. Each site should
                        // therefore have at most one row per hour slot; with a duplicate, only the
                        // last row's value is kept.
                        dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getHourOrder(), DateTimeUtility.setDurationOfReports(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                    }
                }
                series.setData(dataList);
                seriesList.add(series);

            }
        } else {
            // Fixed date types are tested before the relative ranges, so a request that matches
            // both takes the fixed branch. A non-relative type other than 1 to 8, 10 or 11 matches
            // no branch, and the response then carries the labels with no series.
            if (headers.getDateType() == 1 || headers.getDateType() == 2) {

                for (int i = 0; i < costValueLmap2.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(labelList.size());
                    if (costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                        series.setName(rs.getString("Other"));
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getHour(), DateTimeUtility.setDurationOfReports((long)Double.parseDouble(dataList.get(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getHour()).toString()) + costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    } else {
                        series.setName(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getHour(), DateTimeUtility.setDurationOfReports(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    }
                    series.setData(dataList);
                    seriesList.add(series);

                }
            } else if (headers.getDateType() == 3
                    || headers.getDateType() == 4) {
                for (int i = 0; i < costValueLmap2.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(labelList.size());
                    if (costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                        series.setName(rs.getString("Other"));
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            // Day of week is 1-based, so one is subtracted to get the zero-based
                            // slot. A value of 0 would throw IndexOutOfBoundsException.
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, DateTimeUtility.setDurationOfReports((long)Double.parseDouble(dataList.get(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    } else {
                        series.setName(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, DateTimeUtility.setDurationOfReports(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    }
                    series.setData(dataList);
                    seriesList.add(series);

                }

            } else if (headers.getDateType() == 5
                    || headers.getDateType() == 6) {
                for (int i = 0; i < costValueLmap2.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(labelList.size());
                    if (costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                        series.setName(rs.getString("Other"));
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {

                            // Day of month is 1-based and shifted down by one, the same way as day
                            // of week.
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDay() - 1, DateTimeUtility.setDurationOfReports((long)Double.parseDouble(dataList.get(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    } else {
                        series.setName(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDay() - 1, DateTimeUtility.setDurationOfReports(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    }
                    series.setData(dataList);
                    seriesList.add(series);
                }
            } else if (headers.getDateType() == 7) {
                for (int i = 0; i < costValueLmap2.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(labelList.size());
                    if (costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                        series.setName(rs.getString("Other"));
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            // Month is 1-based and shifted down by one, so month 1 fills slot 0.
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getMonth() - 1, DateTimeUtility.setDurationOfReports((long) Double.parseDouble(dataList.get(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    } else {
                        series.setName(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getMonth() - 1, DateTimeUtility.setDurationOfReports(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    }
                    series.setData(dataList);
                    seriesList.add(series);
                }
            } else if (headers.getDateType() == 8 || (isRelationDate && minDiff >= 527040L)) {

                // Year order, like hour order, day order and month order, is used as a zero-based
                // slot index with no adjustment.
                for (int i = 0; i < costValueLmap2.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(labelList.size());
                    if (costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                        series.setName(rs.getString("Other"));
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getYearOrder(), DateTimeUtility.setDurationOfReports((long)Double.parseDouble(dataList.get(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    } else {
                        series.setName(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getYearOrder(), DateTimeUtility.setDurationOfReports(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    }
                    series.setData(dataList);
                    seriesList.add(series);
                }
            } else if ((isRelationDate && minDiff <= 44641L) || headers.getDateType() == 10
                    || headers.getDateType() == 11) {

                for (int i = 0; i < costValueLmap2.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(labelList.size());
                    if (costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                        series.setName(rs.getString("Other"));
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getOrderDays(), DateTimeUtility.setDurationOfReports((long)Double.parseDouble(dataList.get(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    } else {
                        series.setName(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            // Only this branch skips rows with a null cost, and only for named
                            // sites. The "Other" bucket above still adds those rows.
                            if (costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getCost() != null) {
                                dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getOrderDays(), DateTimeUtility.setDurationOfReports(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                            }
                        }
                    }
                    series.setData(dataList);
                    seriesList.add(series);
                }
            } else if (isRelationDate && minDiff <= 527041L) {
                for (int i = 0; i < costValueLmap2.keySet().size(); i++) {
                    BarChartSeriesEntity series = new BarChartSeriesEntity();
                    series.setStack("1");
                    ArrayList<Object> dataList = barChartUtility.fillWithZeros(labelList.size());
                    if (costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteId() == -1) {
                        series.setName(rs.getString("Other"));
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getMonthOrder(), DateTimeUtility.setDurationOfReports((long)Double.parseDouble(dataList.get(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    } else {
                        series.setName(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(0).getSiteName());
                        for (int j = 0; j < costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).size(); j++) {
                            dataList.set(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getMonthOrder(), DateTimeUtility.setDurationOfReports(costValueLmap2.get(costValueLmap2.keySet().toArray()[i]).get(j).getDuration(), Objects.isNull(headers.getDurationType()) ? 1 : headers.getDurationType() == 3 ? 2 : headers.getDurationType(), headers.getDigitsAfterFloatPoint()));

                        }
                    }
                    series.setData(dataList);
                    seriesList.add(series);
                }

            }
        }
        // The same message key is used for both the report title and the y-axis title.
        return BarReportResponse.builder()
                .categories(labelList)
                .reportTitle(rs.getString("Bar_call_duration"))
                .yAxisTitle(rs.getString("Bar_call_duration"))
                .series(seriesList)
                .build();

    }
}
