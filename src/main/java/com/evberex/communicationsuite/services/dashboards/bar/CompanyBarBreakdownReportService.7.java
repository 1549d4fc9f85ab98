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

@Service
public class CompanyBarBreakdownReportService implements ICompanyBarBreakdownReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private ICompanyBarBreakdownReportRepository companyBarBreakdownReportRepository;

    /*
     * Builds the short-answered count bar report: entities are grouped by type and each
     * series is filled per time bucket chosen by the request's date type and range
     * (range limits are in minutes: about a day, a month and a year).
     */
    @Override
    public BarReportResponse getCompanyShortAnsweredCountData(CallListReportNuxtRequest request, User user) {
        // The user's locale string becomes the locale's language. getBundle throws
        // MissingResourceException when no "messages" bundle can be found.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1 counts both ends of the span, so each limit below sits one minute past a whole
        // unit. A 24-hour range gives 1440 + 1 = 1441 and still takes the hourly branch. 31 days
        // give 31 * 1440 + 1 = 44641, and 366 days give 366 * 1440 + 1 = 527041.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1l;
        List<BarChartReportEntity> entities = companyBarBreakdownReportRepository.getCompanyCosts(request, "shortansweredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // groupingBy collects into a map with no defined order, so series order does not follow
        // repository row order. A row whose type is null makes groupingBy throw
        // NullPointerException. Each group holds at least one row, so get(0) below never meets an
        // empty list.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                .stream()
                .collect(Collectors.groupingBy(w -> w.getType()));
        // Every data array is sized to this label list. Each bucket index taken from a row must be
        // below its size, or ArrayList.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // The branches form one chain and the first match wins. A relative range of a day or less
        // is bucketed by hour order even when its date type would also match a later branch.
        if (isRelativeDate && minDiff <= 1441L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // All series share stack "1", so their bars stack into one column per bucket.
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Only the "Other" group gets a localized name; every other type is shown as
                // stored. A missing "Other" key in the bundle throws MissingResourceException.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For "Other" the count is added to the value already in the bucket, so
                        // several rows in one bucket add up. The current value is read back
                        // through its string form, so it must print as a plain whole number.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Here the count is set, not added, so when two rows share a bucket the
                        // later row replaces the earlier one.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The hour is used as the index without shifting, so it must already count
                        // from zero.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The day of week is taken as counting from 1, so 1 maps to index 0; a
                        // value of 0 gives index -1 and throws.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 5 || request.getDateType().intValue() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The day of month counts from 1, so day 31 lands at index 30 and the
                        // label list needs 31 entries for such a row.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Months 1 to 12 map to indexes 0 to 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - (short) 1,
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - (short) 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - (short) 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 44641L || request.getDateType().intValue() == 10 || request.getDateType().intValue() == 11) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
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
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType().intValue() == 8 || isRelativeDate && minDiff >= 525600L) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getShortAnsweredCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // The title and the y-axis share one message key, so both show the same text.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Short_duration_count"))
                .yAxisTitle(bundle.getString("Short_duration_count"))
                .series(series)
                .build();
    }

}
