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
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Spring service that turns per-site cost rows into one stacked bar chart, choosing hour, weekday,
 * day, month or year columns from the request's date type and span.
 */
@Service
public class SiteBarReportService implements ISiteBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private ISiteBarReportRepository siteBarReportRepository;

    // Builds the site cost bar chart: one stacked series per site, values placed by the date granularity.
    @Override
    public BarReportResponse getSiteCostData(CallListReportRequest request, User currentUser) {
        // The "messages" bundle in the user's locale supplies the "Other" and "Bar_call_cost"
        // texts; a missing key makes getString throw MissingResourceException.
        ResourceBundle messageSource = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));
        // contains returns a primitive, so isRelative is never null and the && tests below cannot
        // unbox a null.
        Boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to minDfiff, so a difference of 1440 minutes becomes 1441 and still passes
        // the first branch's limit.
        Long minuteDifferinces = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Rows come back already carrying every slot index used below, one set per date
        // granularity; only the index matching the chosen branch is read.
        List<BarChartReportEntity> barChartReportEntities = siteBarReportRepository.getSiteCosts(request, "cost");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // Collectors.groupingBy rejects a null site id with a NullPointerException. Every group it
        // builds holds at least one row, which is why get(0) below can read the site id and name.
        // Key order is unspecified, so series order follows the map rather than site id or name;
        // the map is never changed here, so keySet().toArray()[i] picks the same group throughout
        // one pass of i.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = barChartReportEntities.stream().collect(Collectors.groupingBy(w -> w.getSiteId()));

        // Labels are built before any data because every series array is sized to the label count.
        // A row whose slot index falls outside 0 to size minus 1 makes ArrayList.set throw
        // IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messageSource, entityListGrouped);

        // Branch order decides granularity. A relative range of up to 1441 counted minutes is
        // plotted by hourOrder before the date type is looked at, so types 1 to 8 reach their own
        // branches only when not relative or when longer than that.
        if(isRelative && minuteDifferinces <= 1441 ) { //report upto 24 Hours
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // Every series gets stack "1", so all sites pile into one stacked column per
                // label.
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Site id -1 collects rows from several sites under the localized "Other" label,
                // so several rows can land on one slot. This branch adds each cost to the slot's
                // current value, while the named-site branch below overwrites, keeping only the
                // last row for a slot.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0).getSiteId().intValue() == -1) {
                    entity.setName(messageSource.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The slot's current value is read back through toString and parsed as a
                        // double, so every slot filled by fillWithZeros must print as a number.
                        // The running total is rounded after each addition, so the final figure is
                        // built from rounded partial sums.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getHourOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get
                                                (entityListGrouped.
                                                        get(entityListGrouped.keySet().toArray()[i]).
                                                        get(j).getHourOrder())
                                        .toString()) + Double.valueOf(entityListGrouped.
                                        get(entityListGrouped.keySet().toArray()[i]).
                                        get(j).getCost())), request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {
                    // The series name comes from the group's first row only; later rows of the
                    // same site are not consulted for it.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // hourOrder is used directly as a zero-based slot index.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getHourOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                        .toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 1 || request.getDateType() == 2) {
            // per hour of day
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros( columnLabelArray.size() );
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0).getSiteId().intValue() == -1) {
                    entity.setName(messageSource.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // hour is used directly as the slot index, so hour 0 fills the first
                        // column and hour 23 the twenty-fourth.
                        data.set( entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getHour(), Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get
                                                (entityListGrouped.
                                                        get(entityListGrouped.keySet().toArray()[i]).
                                                        get(j).getHour())
                                        .toString()) + Double.valueOf(entityListGrouped.
                                        get(entityListGrouped.keySet().toArray()[i]).
                                        get(j).getCost()) ), request.getDigitsAfterFloatPoint() ))
                        );
                    }
                } else {
                    entity.setName( entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName() );
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows with a null cost are skipped, leaving the slot at its filler value.
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getHour(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                                    .toArray()[i])
                                            .get(j).getCost(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if (request.getDateType() == 3 || request.getDateType() == 4 ) {
            // per day of week
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0).getSiteId().intValue() == -1) {
                    entity.setName(messageSource.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // dayOfWeek is one-based, so day 1 goes to slot 0 and day 7 to slot 6.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getDayOfWeek() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get
                                                (entityListGrouped.
                                                        get(entityListGrouped.keySet().toArray()[i]).
                                                        get(j).getDayOfWeek() - 1)
                                        .toString()) + Double.valueOf(entityListGrouped.
                                        get(entityListGrouped.keySet().toArray()[i]).
                                        get(j).getCost())), request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getDayOfWeek() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 5 || request.getDateType() == 6 ) {
            // per day of month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros( columnLabelArray.size() );
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0).getSiteId().intValue() == -1) {
                    entity.setName(messageSource.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // day is one-based, so day 1 goes to slot 0 and day 31 to slot 30.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getDay() - 1, Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get
                                                (entityListGrouped.
                                                        get(entityListGrouped.keySet().toArray()[i]).
                                                        get(j).getDay() - 1)
                                        .toString()) + Double.valueOf(entityListGrouped.
                                        get(entityListGrouped.keySet().toArray()[i]).
                                        get(j).getCost())), request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getDay() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                }

                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 7) {
            // per month of year
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0).getSiteId().intValue() == -1) {
                    entity.setName(messageSource.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // month is one-based, so month 1 goes to slot 0 and month 12 to slot 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get
                                                (entityListGrouped.
                                                        get(entityListGrouped.keySet().toArray()[i]).
                                                        get(j).getMonth() - 1)
                                        .toString()) + Double.valueOf(entityListGrouped.
                                        get(entityListGrouped.keySet().toArray()[i]).
                                        get(j).getCost())), request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                        entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                                .get(j).getCost(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(request.getDateType() == 8 || (isRelative && minuteDifferinces >= 527040)) {
            // per year
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0).getSiteId().intValue() == -1) {
                    entity.setName(messageSource.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // yearOrder is used directly as a zero-based slot index.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get
                                                (entityListGrouped.
                                                        get(entityListGrouped.keySet().toArray()[i]).
                                                        get(j).getYearOrder())
                                        .toString()) + Double.valueOf(entityListGrouped.
                                        get(entityListGrouped.keySet().toArray()[i]).
                                        get(j).getCost())), request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if((isRelative && minuteDifferinces <= 44641) || request.getDateType() == 10 || request.getDateType() == 11) {
            // per day
             for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                        .get(0).getSiteId().intValue() == -1) {
                    entity.setName(messageSource.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // orderDays is used directly as a zero-based slot index.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getOrderDays(),
                                Double.valueOf(Formatter.formatFloatingPoint(
                                    String.valueOf(Double.valueOf(data.get
                                                (entityListGrouped.
                                                        get(entityListGrouped.keySet().toArray()[i]).
                                                        get(j).getOrderDays())
                                        .toString()) + Double.valueOf(entityListGrouped.
                                        get(entityListGrouped.keySet().toArray()[i]).
                                        get(j).getCost())), request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                .get(j).getCost() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                            .get(j).getOrderDays(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getCost(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }else if(isRelative && minuteDifferinces <= 527041 ) {
            // per month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get( entityListGrouped.keySet().toArray()[i]).get(0).getSiteId().intValue() == -1) {
                    entity.setName(messageSource.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // monthOrder is used directly as a zero-based slot index.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(Double.valueOf(data.get
                                                (entityListGrouped.
                                                        get(entityListGrouped.keySet().toArray()[i]).
                                                        get(j).getMonthOrder())
                                        .toString()) + Double.valueOf(entityListGrouped.
                                        get(entityListGrouped.keySet().toArray()[i]).
                                        get(j).getCost())), request.getDigitsAfterFloatPoint()))
                        );
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getSiteName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i])
                                        .get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i])
                                        .get(j).getCost(), request.getDigitsAfterFloatPoint()))
                        );
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // Title and y-axis share one message key. With no rows, the response still carries the
        // full label list and an empty series list.
        return BarReportResponse.builder()
                .categories(columnLabelArray).reportTitle(messageSource.getString("Bar_call_cost"))
                .yAxisTitle(messageSource.getString("Bar_call_cost")).series(series).build();
    }
}
