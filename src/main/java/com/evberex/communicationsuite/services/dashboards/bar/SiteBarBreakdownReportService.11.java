package com.evberex.communicationsuite.services.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ISiteBarBreakdownReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarBreakdownReportService;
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
 * Builds stacked bar reports of unique personnel counts, with one series per type the repository
 * returns for a site.
 */
@Service
public class SiteBarBreakdownReportService implements ISiteBarBreakdownReportService {

    /**
     * Set only by the constructor.
     */
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private ISiteBarBreakdownReportRepository siteBarBreakdownReportRepository;

    /**
     * Builds the unique personnel count bar report for a site.
     *
     * @param callListReportNuxtRequest the report request
     * @param user the user whose locale is used for the labels
     * @return the bar report
     */
    @Override
    public BarReportResponse getSitePersonnalData(CallListReportNuxtRequest callListReportNuxtRequest, User user) {

        // get loacle of user
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // handle relative date
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportNuxtRequest.getDateType());

        // minutes between start and end
        Long minDiff = dateTimeUtility.minDfiff(callListReportNuxtRequest.getDateStart(), callListReportNuxtRequest.getDateEnd()) + 1;
        //get the report data
        List<BarChartReportEntity> entity = siteBarBreakdownReportRepository.getSiteCosts(callListReportNuxtRequest, "UNIQUEPERSONCOUNTBYORGANIZATION");

        // new object for Bar Chart SeriesEntity
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        //group data by type
        Map<Object, List<BarChartReportEntity>> entityListGrouped = (Map) entity.stream().collect(Collectors.groupingBy(w -> w.getType()));
        // prepare column - labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportNuxtRequest, messages, entityListGrouped);
        //fill the data
        // handle relative date , by hour.
        if (isRelativeDate && minDiff <= 1441) {
            // Branch order matters. A relative range of at most 1441 minutes (1440 for one day,
            // plus 1 because minDiff adds 1) is charted by hour before any date type is checked.
            // For example, 00:00 to 23:59 gives 1439 + 1 = 1440, so it lands here. Groups come
            // from groupingBy, which never yields an empty list, so get(0) always has a row. The
            // map is a HashMap, so series order follows the type hash, not the repository order.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity tempObject = new BarChartSeriesEntity();
                // Every series shares stack "1", so the types stack into a single bar per column.
                tempObject.setStack("1");
                // Every index written below must fall within the list built for the label count;
                // otherwise ArrayList.set throws IndexOutOfBoundsException.
                ArrayList data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The "Other" group may hold several rows for the same slot, so their counts are
                // added to the slot's current value. Named types write directly, so the last row
                // for a slot wins.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    tempObject.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // hourOrder is used as a zero-based slot index with no offset.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    tempObject.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                tempObject.setData(data);
                series.add(tempObject);
            }
        } else if (callListReportNuxtRequest.getDateType() == 1 || callListReportNuxtRequest.getDateType() == 2) {
            // Date types 1 and 2 index by getHour directly, so the hour is a zero-based slot.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity tempObject = new BarChartSeriesEntity();
                tempObject.setStack("1");
                ArrayList data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    tempObject.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    tempObject.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                tempObject.setData(data);
                series.add(tempObject);


            }

        } else if (callListReportNuxtRequest.getDateType() == 3 || callListReportNuxtRequest.getDateType() == 4) {
            // day of week ...
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Date types 3 and 4 use getDayOfWeek, which is one-based, so 1 maps to slot 0.
                BarChartSeriesEntity tempObject = new BarChartSeriesEntity();
                tempObject.setStack("1");
                ArrayList data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    tempObject.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    tempObject.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                tempObject.setData(data);
                series.add(tempObject);
            }
        } else if (callListReportNuxtRequest.getDateType() == 5 || callListReportNuxtRequest.getDateType() == 6) {
            //day of month...
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Date types 5 and 6 use getDay, which is one-based, so day 1 maps to slot 0.
                BarChartSeriesEntity tempObject = new BarChartSeriesEntity();
                tempObject.setStack("1");

                ArrayList data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    tempObject.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    tempObject.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }

                tempObject.setData(data);
                series.add(tempObject);
            }


        } else if (callListReportNuxtRequest.getDateType() == 7) {
            // month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Date type 7 uses getMonth, which is one-based, so month 1 maps to slot 0.
                BarChartSeriesEntity tempObject = new BarChartSeriesEntity();
                tempObject.setStack("1");

                ArrayList data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    tempObject.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    tempObject.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                tempObject.setData(data);
                series.add(tempObject);
            }
        } else if (callListReportNuxtRequest.getDateType() == 10 || callListReportNuxtRequest.getDateType() == 11 || (isRelativeDate && minDiff <= 44641)) {
            // by day order, handle relative date ...
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // This branch handles date types 10 and 11, or a relative range of at most 44641
                // minutes (31 × 1440 + 1). Relative ranges of one day or less were already taken
                // by the hourly branch. getOrderDays is used as a zero-based index.
                BarChartSeriesEntity tempObject = new BarChartSeriesEntity();
                tempObject.setStack("1");

                ArrayList data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    tempObject.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    tempObject.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                tempObject.setData(data);
                series.add(tempObject);
            }
        } else if (isRelativeDate && minDiff <= 527041) {
            // handle relative date , by month.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // This branch takes relative ranges above 44641 and up to 527041 minutes (366 ×
                // 1440 + 1), indexed by the zero-based monthOrder.
                BarChartSeriesEntity tempObject = new BarChartSeriesEntity();
                tempObject.setStack("1");
                ArrayList data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    tempObject.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), Long.parseLong(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {
                    tempObject.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                tempObject.setData(data);
                series.add(tempObject);
            }
        } else if (callListReportNuxtRequest.getDateType() == 8 || (isRelativeDate && minDiff >= 525600)) {
            //year
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // This branch takes date type 8, or a relative range of at least 525600 minutes
                // (365 × 1440). Ranges up to 527041 were taken by the branch above, so only
                // relative ranges beyond 527041 reach here. getYearOrder is a zero-based index. A
                // request matching no branch returns the labels with an empty series list, and so
                // does an empty repository result.
                BarChartSeriesEntity tempObject = new BarChartSeriesEntity();
                tempObject.setStack("1");

                ArrayList data = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    tempObject.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), Integer.parseInt(data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                } else {

                    tempObject.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getUniquePersonnalCount());
                    }
                }
                tempObject.setData(data);
                series.add(tempObject);
            }
        }

        // The title and the y-axis share the "Unique_personnel_count" message key. A missing key
        // makes getString throw MissingResourceException.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("Unique_personnel_count"))
                .yAxisTitle(messages.getString("Unique_personnel_count"))
                .series(series)
                .build();
    }


    /**
     * Sums getCount over the rows. An empty list gives 0.
     */
    private int sumArrayListElementsBarChart(List<BarChartReportEntity> b) {
        int sum = 0;
        for (int i = 0; i < b.size(); i++)
            sum += b.get(i).getCount();
        return sum;
    }

    /**
     * The single constructor lets Spring inject all three dependencies.
     */
    public SiteBarBreakdownReportService(final BarChartUtility barChartUtility, final DateTimeUtility dateTimeUtility,
            final ISiteBarBreakdownReportRepository siteBarBreakdownReportRepository) {
        this.barChartUtility = barChartUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.siteBarBreakdownReportRepository = siteBarBreakdownReportRepository;
    }
}
