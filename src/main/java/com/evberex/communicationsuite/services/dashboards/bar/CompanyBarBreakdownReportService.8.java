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
 * Builds the company fault-count bar chart: one series per row type, each holding one value per
 * column label.
 */
@Service
public class CompanyBarBreakdownReportService implements ICompanyBarBreakdownReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    private ICompanyBarBreakdownReportRepository companyBarBreakdownReportRepository;

    /**
     * The bucket kind comes from the request's date type and, for relative date types, from the
     * range length in minutes. The first matching branch wins, so branch order matters. If no
     * branch matches, the response still carries the labels but an empty series list.
     */
    @Override
    public BarReportResponse getCompanyFaultCountData(CallListReportNuxtRequest requestBody, User user) {
        // Series names and titles come from the "messages" bundle in the user's locale. A missing
        // key such as "Other" or "Fault_counts" throws MissingResourceException when it is read.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        boolean isByRelativeDate = Constants.Headers.RELATIVE_DATE_TYPES.contains(requestBody.getDateType());
        // The +1 makes the range count inclusive. The thresholds below carry the same +1, so a
        // relative range of exactly 1440 minutes gives 1441 and still takes the first branch.
        Long minsDiff = dateTimeUtility.minDfiff(requestBody.getDateStart(), requestBody.getDateEnd()) + 1L;

        List<BarChartReportEntity> reportEntities = companyBarBreakdownReportRepository.getCompanyCosts(requestBody, "isfault");

        ArrayList<BarChartSeriesEntity> dataArray = new ArrayList<>();
        // groupingBy creates a key only for a type with at least one row, so get(0) on a group is
        // never empty. The map is a HashMap, so series order follows hash order, not the order of
        // the rows.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = reportEntities.stream().collect(Collectors.groupingBy(w -> w.getType()));

        // The label count fixes the length of every data array. Each bucket index computed below
        // must be smaller than this size, or ArrayList.set throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(requestBody, messages, entityListGrouped);

        // Each branch picks the bucket index (hour, weekday, day, month, ...) matching the date granularity;
        // "Other" rows are summed into their bucket, named types overwrite it.
        if (isByRelativeDate && minsDiff <= 1440 + 1) {

            // keySet().toArray() is rebuilt on every access. The map is never modified here, so
            // index i names the same group throughout one iteration.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity cavt = new BarChartSeriesEntity();
                cavt.setStack("1");
                ArrayList<Object> mArr = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The match is exact and case-sensitive. Only rows typed exactly "Other" are
                // accumulated, and only their series name is localized. Other types keep their raw
                // type as the name.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    cavt.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        // The array holds Object, so the running total is read back through
                        // toString and parsed. This branch and the month-order branch parse as
                        // long; the others parse as int.
                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                Long.parseLong(mArr.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                } else {
                    // If two rows of a named type share a bucket, the later row replaces the
                    // earlier value instead of adding to it.
                    cavt.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHourOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                }
                cavt.setData(mArr);
                dataArray.add(cavt);

            }
        } else if (requestBody.getDateType() == 1 || requestBody.getDateType() == 2) {
            // Date types 1 and 2 index by getHour without an offset, so hours are taken as
            // zero-based.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity cavt = new BarChartSeriesEntity();
                cavt.setStack("1");
                ArrayList<Object> mArr = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    cavt.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                Integer.parseInt(mArr.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                } else {
                    cavt.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getHour(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                }
                cavt.setData(mArr);
                dataArray.add(cavt);

            }
        } else if (requestBody.getDateType() == 3 || requestBody.getDateType() == 4) {
            // Date types 3 and 4: getDayOfWeek is one-based, so day 1 lands in column 0.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity cavt = new BarChartSeriesEntity();
                cavt.setStack("1");
                ArrayList<Object> mArr = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    cavt.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                Integer.parseInt(mArr.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                } else {
                    cavt.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDayOfWeek() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                }
                cavt.setData(mArr);
                dataArray.add(cavt);

            }
        } else if (requestBody.getDateType() == 5 || requestBody.getDateType() == 6) {
            // Date types 5 and 6: getDay is one-based, so day 31 needs at least 31 labels.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity cavt = new BarChartSeriesEntity();
                cavt.setStack("1");
                ArrayList<Object> mArr = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    cavt.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                Integer.parseInt(mArr.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                } else {
                    cavt.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getDay() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                }
                cavt.setData(mArr);
                dataArray.add(cavt);

            }
        } else if (requestBody.getDateType() == 7) {
            // Date type 7: months 1 to 12 map to columns 0 to 11.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity cavt = new BarChartSeriesEntity();
                cavt.setStack("1");
                ArrayList<Object> mArr = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    cavt.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                Integer.parseInt(mArr.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                } else {
                    cavt.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                }
                cavt.setData(mArr);
                dataArray.add(cavt);

            }
        } else if (
                (isByRelativeDate && minsDiff <= 44640 + 1)
                        || requestBody.getDateType() == 10
                        || requestBody.getDateType() == 11
        ) {
            // 44640 is 31 × 1440. Relative ranges up to 31 days plus the inclusive minute, and
            // date types 10 and 11, index by getOrderDays, used as a zero-based position.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity cavt = new BarChartSeriesEntity();
                cavt.setStack("1");
                ArrayList<Object> mArr = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    cavt.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),

                                Integer.parseInt(mArr.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                } else {
                    cavt.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOrderDays(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                }
                cavt.setData(mArr);
                dataArray.add(cavt);

            }
        } else if (isByRelativeDate && minsDiff <= 527041) {
            // 527041 is 366 × 1440 + 1. Relative ranges reaching this point are longer than 44641
            // minutes and index by getMonthOrder.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity cavt = new BarChartSeriesEntity();
                cavt.setStack("1");
                ArrayList<Object> mArr = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    cavt.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                Long.parseLong(mArr.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                } else {
                    cavt.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                }
                cavt.setData(mArr);
                dataArray.add(cavt);

            }
        } else if (requestBody.getDateType() == 8 || (isByRelativeDate && minsDiff >= 525600)) {
            // Relative ranges up to 527041 minutes are taken by the branch above, so the relative
            // half of this test only matches ranges over 366 days (525600 is 365 × 1440). Date
            // type 8 reaches here only when no earlier branch matched.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity cavt = new BarChartSeriesEntity();
                cavt.setStack("1");
                ArrayList<Object> mArr = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    cavt.setName(messages.getString("Other"));
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                Integer.parseInt(mArr.get(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder()).toString()) + entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                } else {
                    cavt.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {

                        mArr.set(
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getFaultCount()
                        );
                    }
                }
                cavt.setData(mArr);
                dataArray.add(cavt);

            }
        }


        // Categories is the same list that sized every data array, so each series lines up with
        // the labels by index. The report title and the y-axis title share the "Fault_counts"
        // text.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("Fault_counts"))
                .yAxisTitle(messages.getString("Fault_counts"))
                .series(dataArray)
                .build();
    }
}
