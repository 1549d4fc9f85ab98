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
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Builds the per-company busy count bar chart. It has one stacked series per company, with columns
 * labelled by BarChartUtility for the request's date type or range.
 */
@Service
public class CompanyBarReportService implements ICompanyBarReportService {

    private ICompanyBarReportRepository companyCountBarReportRepository;

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;
    /**
     * Returns the chart for the request, with titles and the Other label taken from the messages
     * bundle in the user's locale.
     */
    @Override
    public BarReportResponse getCompanyBusyCountData(CallListReportRequest callListReportRequest, User user) {

        // new Locale(String) takes the user's value as a language code. A key missing from the
        // bundle makes getString throw MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());
        // One is added to the difference before it is compared with the thresholds below, so a
        // difference of exactly 1440 gives 1441 and still takes the first branch.
        Long minDiff = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(), callListReportRequest.getDateEnd()) + 1;
        List<BarChartReportEntity> entities = companyCountBarReportRepository.getCompanyCosts(callListReportRequest, "bcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        ArrayList<String> columnLabelArray;

        // groupingBy gives no defined key order, so the order of series in the response follows
        // map iteration, not company id or name. An empty result gives an empty map and no series,
        // while the labels are still built.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities
                    .stream()
                    .collect(Collectors.groupingBy(w -> w.getCompanyId()));
            columnLabelArray = barChartUtility.prepareLabelList(callListReportRequest, bundle, entityListGrouped);

            // Each company gets one series; its counts are placed by the time unit the date type or range spans,
            // and company id -1 collects the remaining companies under "Other"
            if (isRelativeDate && minDiff <= 1441L) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    // All series share stack "1", so the companies are stacked into a single bar
                    // per column.
                    entity.setStack("1");
                    // Each series starts with one zero per column label, so buckets with no rows
                    // still show a value and every index set below already exists.
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // Every row in a group has the same company id, so the first row decides
                    // whether the series is Other and supplies its name. A group is never empty,
                    // because groupingBy only creates a key for a row it has seen.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Rows in the Other group are added to the slot's current value rather
                            // than written over it, since several rows can fall into the same
                            // bucket. For example, two rows with hour order 3 and busy counts 2
                            // and 5 leave 7 at index 3. The slot is read back through toString, so
                            // it must hold a value that parses as a whole number.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Named companies write the busy count straight into the slot, so when
                            // two rows share a bucket the later one replaces the earlier (counts 2
                            // then 5 leave 5).
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (callListReportRequest.getDateType().intValue() == 1 || callListReportRequest.getDateType().intValue() == 2) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Hour is used as a zero-based index with no offset. Any index at or
                            // past the label count makes ArrayList.set throw
                            // IndexOutOfBoundsException.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour().shortValue(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                        }
                    }

                    entity.setData(data);
                    series.add(entity);
                }
            } else if (callListReportRequest.getDateType().intValue() == 3 || callListReportRequest.getDateType().intValue() == 4) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Day of week, day and month are one-based, so one is subtracted;
                            // month 1 fills index 0 and month 12 fills index 11.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (callListReportRequest.getDateType().intValue() == 5 || callListReportRequest.getDateType().intValue() == 6) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (callListReportRequest.getDateType().intValue() == 7) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (callListReportRequest.getDateType().intValue() == 8 || (isRelativeDate && minDiff >= 525600L)) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            } else if ((isRelativeDate && minDiff <= 44641L) || callListReportRequest.getDateType().intValue() == 10 || callListReportRequest.getDateType().intValue() == 11) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (isRelativeDate && minDiff <= 525601L) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId().intValue() == -1) {
                        entity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder().intValue()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount().intValue());
                        }
                    } else {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBusyCount());
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
        // If no branch matches, the response carries the labels with an empty series list.
        BarReportResponse response = BarReportResponse
                .builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Busy_count"))
                .yAxisTitle(bundle.getString("Busy_count"))
                .series(series)
                .build();
        return response;
    }
}
