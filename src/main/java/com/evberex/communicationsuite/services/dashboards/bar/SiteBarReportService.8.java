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
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Builds bar chart reports per site, grouped by the requested date type.
 */
@Service
public class SiteBarReportService implements ISiteBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private ISiteBarReportRepository siteBarReportRepository;

    /**
     * Turns the short answered counts into one bar series per site, with one slot per column
     * label. Only the first matching branch below runs. When none matches, the response still
     * carries the labels but has an empty series list.
     */
    @Override
    public BarReportResponse getSiteShortAnsweredCountData(CallListReportRequest callListReportRequest, User user) {
        BarReportResponse barReportResponse;

        //get localized message bundle
        ResourceBundle messageBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Relative date types are routed by the length of the range, not by the date type itself.
        // The same type can therefore land in hour, day, month or year buckets.
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(callListReportRequest.getDateType());

        //calculate minute difference between start and end date
        Long minDiff = dateTimeUtility.minDfiff(callListReportRequest.getDateStart(), callListReportRequest.getDateEnd()) + 1;

        //get site short answered count data
        List<BarChartReportEntity> datas = siteBarReportRepository.getSiteCosts(callListReportRequest,"shortansweredcount");

        // Stays empty when the repository returns no rows, since every loop below runs once per
        // site key.
        ArrayList<BarChartSeriesEntity> barChartSeriesEntities = new ArrayList<>();

        //group report content by site
        Map<Object, List<BarChartReportEntity>> entityListGrouped = datas.stream()
                .collect(Collectors.groupingBy(w -> w.getSiteId()));

        // Every series is sized to this label count. A bucket index taken from a row must stay
        // below it, or set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(callListReportRequest, messageBundle, entityListGrouped);

        // The range minutes carry the +1 added above, so a full day of 24 * 60 = 1440 minutes
        // becomes 1441 and still passes. Branch order matters: date types 1 to 8 are tested before
        // the later relative thresholds, and the year test comes before the day and month tests.
        if (isRelativeDate && minDiff <= 1441) {
            //relative date range of at most one day is grouped by hour order
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {

                // The key for index j is read back from keySet().toArray() each time. Series order
                // follows the map's iteration order, which the grouping leaves unsorted. Each
                // grouped list holds at least one row, so get(0) below never meets an empty list.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // The same stack value on every series stacks all sites into one bar per column.
                barChartSeriesEntity.setStack("1");

                // Slots start at zero, so buckets with no rows still render as zero bars.
                ArrayList<Object> seriesDatas = barChartUtility.fillWithZeros(columnLabelArray.size());

                //if site id is -1 make other name
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteId() == -1) {
                    // Rows with site id -1 form one series under the localized "Other" label.
                    // getString throws MissingResourceException if the bundle lacks the key.
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        // Other rows are summed into the slot, reading the current value back
                        // through toString because the list holds Object. Hour order is used
                        // directly as a zero based index.
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getHourOrder(), Long.parseLong(seriesDatas.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                    //else set site name
                } else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteName());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        // For a named site each row writes its count into the slot, replacing what
                        // was there rather than adding to it.
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getHourOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                }

                barChartSeriesEntity.setData(seriesDatas);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }
            //date type 1 or 2 is grouped by hour
        } else if ((callListReportRequest.getDateType() == 1) || (callListReportRequest.getDateType() == 2)) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> seriesDatas = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteId() == -1) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        // Hour is used as a zero based slot, so hour 0 goes to the first column.
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getHour(), Integer.parseInt(seriesDatas.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getHour()).toString()) + (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount()));
                    }
                } else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteName());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getHour(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                }

                barChartSeriesEntity.setData(seriesDatas);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }
            //date type 3 or 4 is grouped by day of week
        } else if ((callListReportRequest.getDateType() == 3) || (callListReportRequest.getDateType() == 4)) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> seriesDatas = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteId() == -1) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        // Day of week is one based, hence the -1: day 1 goes to slot 0 and day 7
                        // to slot 6.
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getDayOfWeek() - 1, Integer.parseInt(seriesDatas.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getDayOfWeek() - 1).toString()) + (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount()));
                    }
                } else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteName());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getDayOfWeek() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                }

                barChartSeriesEntity.setData(seriesDatas);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }
            //date type 5 or 6 is grouped by day
        } else if ((callListReportRequest.getDateType() == 5) || (callListReportRequest.getDateType() == 6)) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> seriesDatas = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteId() == -1) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        // Day of month is one based, so day 31 lands in slot 30 and the label list
                        // needs at least 31 entries for such a row.
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getDay() - 1, Integer.parseInt(seriesDatas.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getDay() - 1).toString()) + (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount()));
                    }

                } else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteName());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getDay() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                }

                barChartSeriesEntity.setData(seriesDatas);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }
            //date type 7 is grouped by month
        } else if ((callListReportRequest.getDateType() == 7)) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> seriesDatas = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteId() == -1) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        // Month is one based, so month 12 lands in slot 11.
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getMonth() - 1, Integer.parseInt(seriesDatas.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getMonth() - 1).toString()) + (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount()));
                    }
                } else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteName());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getMonth() - 1, entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                }
                barChartSeriesEntity.setData(seriesDatas);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }
            //date type 8 or a relative range of a year or more is grouped by year order
        } else if ((callListReportRequest.getDateType() == 8) || (isRelativeDate && minDiff >= 525600)) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> seriesDatas = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteId() == -1) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        // Year order is taken as a zero based slot with no shift.
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getYearOrder(), Integer.parseInt(seriesDatas.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getYearOrder()).toString()) + (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount()));
                    }
                } else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteName());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getYearOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                }

                barChartSeriesEntity.setData(seriesDatas);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }
            //relative range of at most a month, or date type 10 or 11, is grouped by day order
        } else if ((isRelativeDate && minDiff <= 44641) || (callListReportRequest.getDateType() == 10) || (callListReportRequest.getDateType() == 11)) {
            // Relative ranges reach this branch only above 1441 and below 525600 minutes, because
            // the earlier branches take the rest. 44641 is 31 * 24 * 60 + 1, so a 31 day range
            // still fits here. Order days is a zero based slot.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> seriesDatas = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteId() == -1) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getOrderDays(), Integer.parseInt(seriesDatas.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getOrderDays()).toString()) + (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount()));
                    }
                } else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteName());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getOrderDays(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                }

                barChartSeriesEntity.setData(seriesDatas);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }

        } else if (isRelativeDate && minDiff <= 525601) {
            // Only relative ranges from 44642 to 525599 minutes reach this branch. 525600 and
            // 525601 are already taken by the year order branch above, so the upper bound here
            // never decides anything. Month order is a zero based slot.
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");

                ArrayList<Object> seriesDatas = barChartUtility.fillWithZeros(columnLabelArray.size());

                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteId() == -1) {
                    barChartSeriesEntity.setName(messageBundle.getString("Other"));
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getMonthOrder(), Long.parseLong(seriesDatas.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                } else {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getSiteName());
                    for (int i = 0; i < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); i++) {
                        seriesDatas.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getMonthOrder(), entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(i).getShortAnsweredCount());
                    }
                }

                barChartSeriesEntity.setData(seriesDatas);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }
        }
        // The report title and the y axis title use the same message key.
        barReportResponse = BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messageBundle.getString("Short_duration_count"))
                .yAxisTitle(messageBundle.getString("Short_duration_count"))
                .series(barChartSeriesEntities).build();
        return barReportResponse;
    }

}
