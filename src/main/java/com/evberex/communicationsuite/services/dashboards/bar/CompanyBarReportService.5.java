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
 * Builds bar chart report data per company. The answered-call count report
 * groups the entities by company and fills each series according to the
 * requested date granularity.
 */
@Service
public class CompanyBarReportService implements ICompanyBarReportService {
    private ICompanyBarReportRepository companyCountBarReportRepository;
    private DateTimeUtility dateTimeUtility;
    private BarChartUtility barChartUtility;

    @Override
    public BarReportResponse getCompanyAnsweredCountData(CallListReportRequest model, User user) {
        // getString throws MissingResourceException if "Other" or "Answered_call_count" is missing
        // from the bundle for this locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // relativeDate gates the range-based branches, which choose granularity from minDiff
        // instead of the date type.
        boolean relativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(model.getDateType());
        // The +1 shifts every threshold below by one. A raw difference of 1440 becomes 1441 and
        // still passes the hourly check at 45, while a raw 1441 becomes 1442 and falls through to
        // the date-type checks.
        Long minDiff = (dateTimeUtility.minDfiff(model.getDateStart(), model.getDateEnd()))+(1L);
        // Returns one row per company and time slot for the answered-count metric. An empty result
        // gives no groups, so series stays empty.
        List<BarChartReportEntity> entities = companyCountBarReportRepository.getCompanyCosts(model, "answeredcount");
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // groupingBy collects into a HashMap, so key order, and with it series order, is not tied
        // to company id. Every group holds at least one row, so get(0) below cannot fail on an
        // empty list. The map is never modified, so keySet().toArray()[i] gives the same key on
        // every call within an iteration.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getCompanyId()));
        // The label list length sets the length of every series' data array. Every index written
        // below must fall inside it.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(model, bundle, entityListGrouped);

        if (relativeDate && minDiff <= (1441L)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity dentity = new BarChartSeriesEntity();
                // Every series gets the same stack key, so all companies share one stack per
                // category.
                dentity.setStack("1");
                // Each series starts zero-filled, so categories with no rows still get a value.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Company id -1 is the catch-all bucket. Several of its rows can map to one slot,
                // so it adds to the value already in the slot instead of replacing it.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    dentity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // The slot is read back through toString and parsed, because data is a
                        // list of Object. Whatever fillWithZeros puts there must print as a
                        // number. hourOrder is used as a 0-based index as is, and must be below
                        // columnLabelArray.size() or set throws IndexOutOfBoundsException.
                        data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()),
                                ((Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()))) +
                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()));
                    }
                } else {
                    // For a named company the name comes from its first row. Each row overwrites
                    // its slot, so if two rows share an index, the later row's count wins.
                    dentity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                    }
                }
                dentity.setData(data);
                series.add(dentity);
            }
        } else {
            // The branches are tested in order and the first match wins. A relative range with
            // minDiff up to 1441 uses hour order even if its date type is also listed here. An
            // earlier date-type test takes precedence over any relativeDate range test further
            // down.
            if (model.getDateType() == 1 ||
                    model.getDateType() == 2) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity dentity = new BarChartSeriesEntity();
                    dentity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                        dentity.setName(bundle.getString("Other"));
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Here getHour is used directly as a 0-based slot, unlike the day and
                            // month branches below, which subtract 1.
                            data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()),
                                    ((Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()))) +
                                            (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()));
                        }
                    } else {
                        dentity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()),
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                        }
                    }
                    dentity.setData(data);
                    series.add(dentity);
                }
            } else {
                if (model.getDateType() == 3 ||
                        model.getDateType() == 4) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                        BarChartSeriesEntity dentity = new BarChartSeriesEntity();
                        dentity.setStack("1");
                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                            dentity.setName(bundle.getString("Other"));
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                // dayOfWeek is 1-based, so day 1 goes to slot 0 and day 7 to slot
                                // 6. That needs at least 7 labels.
                                data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1),
                                        ((Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()))) +
                                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()));

                            }
                        } else {
                            dentity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1),
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                            }
                        }

                        dentity.setData(data);
                        series.add(dentity);
                    }
                } else {
                    if (model.getDateType() == 5 ||
                            model.getDateType() == 6) {
                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                            BarChartSeriesEntity dentity = new BarChartSeriesEntity();
                            dentity.setStack("1");
                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                                dentity.setName(bundle.getString("Other"));
                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    // Day of month is 1-based: day 31 goes to slot 30, so the
                                    // label list must be long enough for the last day in the
                                    // range.
                                    data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1),
                                            ((Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()))) +
                                                    (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()));
                                }
                            } else {
                                dentity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                    data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1),
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());

                                }
                            }
                            dentity.setData(data);
                            series.add(dentity);
                        }
                    } else {
                        if (model.getDateType() == 7) {
                            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                BarChartSeriesEntity dentity = new BarChartSeriesEntity();
                                dentity.setStack("1");
                                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                                    dentity.setName(bundle.getString("Other"));
                                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        // Month is 1-based: month 12 goes to slot 11, which needs
                                        // 12 labels.
                                        data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1),
                                                (Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1).toString()) +
                                                        (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount())));
                                    }
                                } else {
                                    dentity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                        data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth()-1),
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                                    }
                                }
                                dentity.setData(data);
                                series.add(dentity);
                            }
                        }
                        else {
                            // This year-order check comes before the two relative ranges below, so
                            // a relative range with minDiff of 525600 or 525601 lands here. The
                            // month-order branch at 216 only ever sees relative values from 44642
                            // to 525599.
                            if (model.getDateType() == 8 ||
                                    (relativeDate && minDiff >= (525600))) {
                                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                    BarChartSeriesEntity dentity = new BarChartSeriesEntity();
                                    dentity.setStack("1");
                                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                                        dentity.setName(bundle.getString("Other"));
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                            // yearOrder is used as a 0-based slot without
                                            // adjustment.
                                            data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()),
                                                    ((Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()))) +
                                                            (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()));
                                        }
                                    } else {
                                        dentity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                            data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()),
                                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                                        }
                                    }
                                    dentity.setData(data);
                                    series.add(dentity);
                                }
                            } else {
                                if ((relativeDate && minDiff <= (44641)) ||
                                        model.getDateType() == 10||
                                        model.getDateType() == 11){
                                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                        BarChartSeriesEntity dentity = new BarChartSeriesEntity();
                                        dentity.setStack("1");
                                        ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                                            dentity.setName(bundle.getString("Other"));
                                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                // orderDays is used as a 0-based slot without
                                                // adjustment, for relative ranges up to 44641 and
                                                // for date types 10 and 11.
                                                data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()),
                                                        ((Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()))) +
                                                                (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()));
                                            }
                                        } else {
                                            dentity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                                            for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()),
                                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                                            }
                                        }
                                        dentity.setData(data);
                                        series.add(dentity);
                                    }
                                } else {
                                    // If no branch matches, series stays empty and the response
                                    // still carries the labels and titles.
                                    if(relativeDate && minDiff <= (525601)){
                                        for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                                            BarChartSeriesEntity dentity = new BarChartSeriesEntity();
                                            dentity.setStack("1");
                                            ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                                                dentity.setName(bundle.getString("Other"));
                                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                    // monthOrder is used as a 0-based slot without
                                                    // adjustment. Like the hourly branch, this one
                                                    // parses the slot with Long.parseLong, whereas the
                                                    // other branches use Integer.parseInt.
                                                    data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()),
                                                            ((Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()))) +
                                                                    (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount()));
                                                }
                                            } else {
                                                dentity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                                                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                                                    data.set((entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()),
                                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAnsweredCount());
                                                }
                                            }
                                            dentity.setData(data);
                                            series.add(dentity);
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
        // The report title and the y-axis title use the same message key.
        return BarReportResponse.builder().categories(columnLabelArray)
                .reportTitle(bundle.getString("Answered_call_count"))
                .yAxisTitle(bundle.getString("Answered_call_count")).series(series).build();
    }
}
