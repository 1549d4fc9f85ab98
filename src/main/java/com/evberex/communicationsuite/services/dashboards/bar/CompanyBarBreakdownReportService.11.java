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

    @Override
    public BarReportResponse getCompanyPersonnalData(CallListReportNuxtRequest callListReportNuxtRequest, User currentUser) {
        //message source for user locale
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());
        // The +1 makes every limit below include the raw value. A raw minDfiff of 1440 gives 1441
        // and still takes the hourly branch, while 1441 gives 1442 and falls through.
        Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1;

        // The result is streamed right away, so it must not be null. An empty list gives no
        // series, but the labels are still built and returned.
        List<BarChartReportEntity> data = companyBarBreakdownReportRepository.getCompanyCosts(callListReportNuxtRequest, "UNIQUEPERSONCOUNTBYORGANIZATION");
        ArrayList<BarChartSeriesEntity> seriesArray = new ArrayList<>();

        // Collectors.groupingBy puts the rows in a HashMap, so series come out in the hash order
        // of the type values rather than in the order the repository returned them. A row with a
        // null type makes groupingBy throw NullPointerException. The loops below call
        // keySet().toArray() many times, and each call gives the same order because the map is
        // never changed.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = data.stream().collect(Collectors.groupingBy(w -> w.getType()));


        // Labels are built before any series because their count fixes the length of every data
        // array below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportNuxtRequest, messages,entityListGrouped);


        // group by hour & add uniquePersonnalCount for same types.
        if (isRelativeDate && minDiff <= 1441) {
            // The branches are tested in order and the first match wins, so a relative date within
            // the 1441 limit uses hourOrder here even if its dateType also matches a later branch.
            // If no branch matches, seriesArray stays empty and only the labels are returned.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                // Every series uses stack "1", so all types stack into one bar per column.
                series.setStack("1");
                // Every array is sized to the label count, so each index taken from a row must be
                // below columnLabelArray.size(), or set throws IndexOutOfBoundsException.
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                //Change type name with message source if type equal to OTHER
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(messages.getString("Other"));
                    //sum uniquePersonnalCount for other type
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Several "Other" rows can land on the same index, so each count is added
                        // to the value already in the cell. The cell is read back through toString
                        // because the array holds Objects, which start as the zeros from
                        // fillWithZeros.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // For any type other than "Other", each row's count replaces the cell, so
                        // when two rows share an hourOrder only the last count is kept.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                series.setData(dataArray);
                seriesArray.add(series);
            }
        } else if (callListReportNuxtRequest.getDateType() == 1 || callListReportNuxtRequest.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getHour is used as the index unchanged, so hour 0 fills the first
                        // column.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                series.setData(dataArray);
                seriesArray.add(series);
            }
        } else if (callListReportNuxtRequest.getDateType() == 3 || callListReportNuxtRequest.getDateType() == 4) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getDayOfWeek is 1-based, so day 1 fills index 0 and day 7 fills index 6.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                series.setData(dataArray);
                seriesArray.add(series);
            }
        } else if (callListReportNuxtRequest.getDateType() == 5 || callListReportNuxtRequest.getDateType() == 6) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getDay is 1-based, so day 31 goes to index 30, which needs at least 31
                        // labels.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                series.setData(dataArray);
                seriesArray.add(series);
            }
        } else if (callListReportNuxtRequest.getDateType() == 7) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getMonth is 1-based, so month 12 fills index 11.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                series.setData(dataArray);
                seriesArray.add(series);
            }
        } else if ((isRelativeDate && minDiff <= 44641) || callListReportNuxtRequest.getDateType() == 10 || callListReportNuxtRequest.getDateType() == 11) {
            // This branch places by orderDays the relative dates up to 44641 and any dateType 10
            // or 11 that no earlier branch took.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getOrderDays is used directly as a 0-based index.
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                series.setData(dataArray);
                seriesArray.add(series);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            // This branch places by monthOrder the relative dates up to 527041 that were not
            // caught above. Like the hourly branch, it sums with Long.parseLong, while the other
            // branches use Integer.parseInt.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                series.setData(dataArray);
                seriesArray.add(series);
            }
        } else if (callListReportNuxtRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            // The branch above already takes relative dates with minDiff up to 527041, so a
            // relative date reaches this yearly branch only when minDiff is above 527041. Values
            // from 525600 to 527041 never depend on the ">= 525600" test.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> dataArray = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    series.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(dataArray.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString())
                                        + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        dataArray.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                series.setData(dataArray);
                seriesArray.add(series);
            }
        }

        //Bar Chart title with message source
        String chartTitle = messages.getString("Unique_personnel_count");
        // The same localized title is used for both the report and the y-axis.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(chartTitle)
                .yAxisTitle(chartTitle)
                .series(seriesArray)
                .build();
    }

    //sum the counts of the entities
    private int sumArrayListElementsBarChart(List<BarChartReportEntity> entityList) {
        // Adds up getCount over the list; an empty list gives 0.
        int sum = 0;
        for (int i = 0; i < entityList.size(); i++) {
            sum += entityList.get(i).getCount();
        }
        return sum;
    }
    /**
     * The dependencies are set only here, through the constructor, and never reassigned in this
     * class.
     */
    public CompanyBarBreakdownReportService(final BarChartUtility barChartUtility,
                                            final DateTimeUtility dateTimeUtility,
                                            final ICompanyBarBreakdownReportRepository companyBarBreakdownReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.companyBarBreakdownReportRepository = companyBarBreakdownReportRepository;
    }
}
