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
 * Builds the stacked fault-count bar chart with one series per company, plus one "Other" series
 * for rows whose company id is -1. The first matching date branch decides which bucket field of
 * each row becomes its column index.
 */
@Service
public class CompanyBarReportService implements ICompanyBarReportService {

    private ICompanyBarReportRepository companyCountBarReportRepository;
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    /**
     * Gets the fault count data for the Company Bar Chart
     *
     * @param request details of the request payload
     * @param user    details of the logged in user
     * @return series for the chart
     */
    @Override
    public BarReportResponse getCompanyFaultCountData (final CallListReportRequest request, final User user) {
        // The "messages" bundle must contain the keys "Other" and "Fault_counts" for the user's
        // locale. Otherwise getString throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        boolean isRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1 shifts every threshold below by one. For example, a difference of 1440 becomes
        // 1441 and still passes the "<= 1441L" test of the first branch.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        List<BarChartReportEntity> entities = companyCountBarReportRepository.getCompanyCosts(request, "isfault");

        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Every group holds at least one row, so get(0) below never fails on an empty list.
        // groupingBy gives no ordering guarantee, so series may not follow the repository's row
        // order.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(Collectors.groupingBy(w -> w.getCompanyId()));

        // The label count sets the length of every data array below. Each bucket index a row
        // yields must be below that count, or data.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);

        // This branch is tested first, so a short relative range uses hour order even when its
        // date type is one of those checked below.
        if (isRelativeDate && minDiff <= 1441L) { // relative date up to one day, by hour order
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // All series share stack "1", so each column shows the companies stacked into a
                // single bar.
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //  -1 denotes 'other'
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    // Several "Other" rows can land in the same bucket, so their counts are added
                    // rather than overwritten.
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {// hour
                        // The slot is read back through toString so the sum works whatever numeric
                        // type fillWithZeros or an earlier sum left there. The fault count is cut
                        // to int before adding.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()
                                ) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    // A named company is expected to have at most one row per bucket. A later row
                    // for the same bucket replaces the earlier value instead of adding to it.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // hourly
        else if (request.getDateType() == 1 || request.getDateType() == 2) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //  -1 denotes 'other'
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {// hour
                        // The hour is used directly as a 0-based index, so hour 0 fills the first
                        // column.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()
                                ) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) { // by day of week
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //  -1 denotes 'other'
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of week is 1-based, so day 1 maps to index 0. The label list must be
                        // at least as long as the largest day value.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()
                                ) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 5 || request.getDateType() == 6) { // by day of month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //  -1 denotes 'other'
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Day of month is 1-based: day 1 goes to index 0 and day 31 to index 30.
                        // This needs at least 31 labels whenever a 31st appears.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()
                                ) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 7) { // by month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //  -1 denotes 'other'
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Month is 1-based, so months 1 to 12 map to indexes 0 to 11.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()
                                ) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (request.getDateType() == 8 || (isRelativeDate && minDiff >= 525600L)) { // by year order
            // Reached for date type 8, or for any relative range of at least 525600 after the +1.
            // This branch is tested before the two relative checks below, so they never see values
            // of 525600 or more.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //  -1 denotes 'other'
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()
                                ) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if ((isRelativeDate && minDiff <= 44641L) || request.getDateType() == 10 || request.getDateType() == 11) {
            //日のとき
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Reached for date types 10 and 11, or for relative ranges between 1442 and 44641
                // after the +1. The first branch has already taken 1441 and below. The day order
                // is a 0-based column index.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //  -1 denotes 'other'
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                Integer.parseInt(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()
                                ) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        } else if (isRelativeDate && minDiff <= 525601L) {//1ヶ月以上　　年
            // by month order
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                // Because the year-order branch catches 525600 and above, this month-order branch
                // only receives relative ranges from 44642 to 525599 after the +1. Its 525601
                // limit is therefore never the deciding test.
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                //  -1 denotes 'other'
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() == -1) {
                    entity.setName(bundle.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(
                                        data.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()
                                ) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount().intValue());
                    }
                } else {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount());
                    }
                }
                entity.setData(data);
                series.add(entity);
            }
        }
        // When no branch matches, or the repository returns no rows, the series list stays empty
        // but the categories from prepareLabelList are still returned.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("Fault_counts"))
                .yAxisTitle(bundle.getString("Fault_counts"))
                .series(series).build();

    }
}
