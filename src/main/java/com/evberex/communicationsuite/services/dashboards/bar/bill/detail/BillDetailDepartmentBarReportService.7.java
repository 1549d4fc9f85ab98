package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDetailDepartmentBarReportRepository;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Builds stacked bar charts of roaming SMS and roaming internet amounts per department. There is
 * one series per department and one shared "Other" series for rows whose department id is -1.
 */
@Service
public class BillDetailDepartmentBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDetailDepartmentBarReportRepository billDetailDepartmentBarReportRepository;

    /**
     * Each series has one slot per column label. Slots start at zero, and each non-null roaming
     * SMS value is rounded to req.getDigitsAfterFloatPoint() digits. The slot index comes from the
     * month, the month order or the year order, depending on the date type and the range length.
     */
    public BarReportResponse getRoamingSmsBar(BillListReportRequest req, User user) {

        // A null user locale makes the Locale constructor throw. If no "messages" bundle can be
        // found at all, getBundle throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(req.getDateType());

        // One minute is added to what minDfiff returns. So a raw difference of 527040 becomes
        // 527041 and still passes the "<= 527041" test below.
        Long minutesDiff = (dateTimeUtility.minDfiff(req.getDateStart(), req.getDateEnd())) + 1L;
        // A result of exactly 12 sends the request to month-order placement, even when minutesDiff
        // is above the limit.
        int yearAndTotalMonthsDiff = dateTimeUtility.getMonthDiff(req);

        List<BarChartReportEntity> scatterReports = billDetailDepartmentBarReportRepository.getDepartmentBar(req);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntities = new ArrayList<>();

        // LinkedHashMap keeps the groups in the order their first rows arrive from the repository,
        // and series are added in that order. groupingBy never makes an empty group, so get(0) on
        // any group always exists.
        Map<Object, List<BarChartReportEntity>> groupedByObject = scatterReports.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId,
                        LinkedHashMap::new,
                        Collectors.toList()));
        // The label count fixes the length of every series. Every month - 1, month order or year
        // order index must be below it, or set() throws IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(req, bundle, groupedByObject);

        // Date types 5, 6 and 7 are placed by calendar month
        if (req.getDateType() == 7 || req.getDateType() == 6 || req.getDateType() == 5) {
            // keySet().toArray() follows the LinkedHashMap insertion order, so index i always
            // points at the same group on each call within one pass.
            for(int i = 0; i < groupedByObject.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series uses stack "1", so all departments and "Other" pile into a single
                // bar per column.
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Rows for department -1 get no series here. They are collected once in the
                // "Other" block below, which keeps them from appearing twice.
                if( groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentId() != -1 ) {
                    // The series name is taken from the first row of the group. Rows within a
                    // group are expected to share one department name.
                    barChartSeriesEntity.setName(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentName());
                    for(int j = 0; j < groupedByObject.get(groupedByObject.keySet().toArray()[i]).size(); j++) {
                        // A null value leaves the zero from fillWithZeros in that slot.
                        if(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                            // Month is 1-based, so month 1 fills index 0 and month 12 fills index
                            // 11. If two rows map to the same slot, the later row overwrites the
                            // earlier one rather than adding to it.
                            seriesData.set(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingSms()
                                            , req.getDigitsAfterFloatPoint())));
                        }
                    }

                    // A department whose values are all null still gets a series, filled with
                    // zeros.
                    barChartSeriesEntity.setData(seriesData);
                    barChartSeriesEntities.add(barChartSeriesEntity);
                }
            }

            // Entries without a department (id -1) go into one "Other" series
            if(groupedByObject.keySet().stream().anyMatch(key -> key.equals(-1))) {
                // The key is compared with, and looked up by, Integer -1. This matches only when
                // getDepartmentId yields an Integer, since a Long -1 is not equal to Integer -1.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                for(int j = 0; j < groupedByObject.get(-1).size(); j++) {
                    if(groupedByObject.get(-1).get(j).getRoamingSms() != null) {
                        seriesData.set(groupedByObject.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        groupedByObject.get(-1).get(j).getRoamingSms()
                                        , req.getDigitsAfterFloatPoint())));
                    }
                }

                barChartSeriesEntity.setStack("1");
                // "Other" is appended after all named departments, so it is always the last
                // series. A missing "Other" key in the bundle throws MissingResourceException.
                barChartSeriesEntity.setName(bundle.getString("Other"));
                barChartSeriesEntity.setData(seriesData);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }

        } else {
            // Ranges up to about a year (or exactly twelve months) are placed by month order
            if(minutesDiff <= 527041L || yearAndTotalMonthsDiff == 12) {
                for(int i = 0; i < groupedByObject.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if( groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentId() != -1 ) {
                        barChartSeriesEntity.setName(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentName());
                        for(int j = 0; j < groupedByObject.get(groupedByObject.keySet().toArray()[i]).size(); j++) {
                            if(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                                // Month order is used directly as a 0-based index into the series.
                                seriesData.set(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingSms()
                                                , req.getDigitsAfterFloatPoint())));
                            }
                        }

                        barChartSeriesEntity.setData(seriesData);
                        barChartSeriesEntities.add(barChartSeriesEntity);
                    }
                }

                // Same "Other" handling as above, placed by month order instead of calendar month.
                if(groupedByObject.keySet().stream().anyMatch(key -> key.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for(int j = 0; j < groupedByObject.get(-1).size(); j++) {
                        if(groupedByObject.get(-1).get(j).getRoamingSms() != null) {
                            seriesData.set(groupedByObject.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedByObject.get(-1).get(j).getRoamingSms()
                                            , req.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    barChartSeriesEntity.setData(seriesData);
                    barChartSeriesEntities.add(barChartSeriesEntity);
                }

            } else {
                // Longer ranges are placed by year order
                if (minutesDiff >= 527040L) {
                    // This branch is reached only when minutesDiff is above 527041 and the month
                    // difference is not 12. That already satisfies the ">= 527040" check, so the
                    // check always passes here.
                    for(int i = 0; i < groupedByObject.keySet().size(); i++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                        if( groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentId() != -1 ) {
                            barChartSeriesEntity.setName(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentName());
                            for(int j = 0; j < groupedByObject.get(groupedByObject.keySet().toArray()[i]).size(); j++) {
                                if(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                                    // Year order is used directly as a 0-based index. The label
                                    // list must hold at least yearOrder + 1 columns.
                                    seriesData.set(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(
                                                    groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingSms()
                                                    , req.getDigitsAfterFloatPoint())));
                                }
                            }

                            barChartSeriesEntity.setData(seriesData);
                            barChartSeriesEntities.add(barChartSeriesEntity);
                        }
                    }

                    // Same "Other" handling, placed by year order.
                    if(groupedByObject.keySet().stream().anyMatch(key -> key.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for(int j = 0; j < groupedByObject.get(-1).size(); j++) {
                            if(groupedByObject.get(-1).get(j).getRoamingSms() != null) {
                                seriesData.set(groupedByObject.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                groupedByObject.get(-1).get(j).getRoamingSms()
                                                , req.getDigitsAfterFloatPoint())));
                            }
                        }

                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        barChartSeriesEntity.setData(seriesData);
                        barChartSeriesEntities.add(barChartSeriesEntity);
                    }
                }
            }
        }

        // The report title and the y-axis title both use the same bundle key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_department_header_roaming_sms"))
                .yAxisTitle(bundle.getString("bill_detail_department_header_roaming_sms"))
                .series(barChartSeriesEntities)
                .build();
    }

    /**
     * Same layout as getRoamingSmsBar, reading getRoamingInternet instead of getRoamingSms.
     * Changes to branch limits, indexing or the -1 handling need to be made in both methods to
     * keep the two charts aligned.
     */
    public BarReportResponse getRoamingInternetBar(BillListReportRequest req, User user) {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(req.getDateType());

        // One minute is added here too, so both charts switch placement mode at the same range
        // length.
        Long minutesDiff = (dateTimeUtility.minDfiff(req.getDateStart(), req.getDateEnd())) + 1L;
        int yearAndTotalMonthsDiff = dateTimeUtility.getMonthDiff(req);

        List<BarChartReportEntity> scatterReports = billDetailDepartmentBarReportRepository.getDepartmentBar(req);
        ArrayList<BarChartSeriesEntity> barChartSeriesEntities = new ArrayList<>();

        // Groups follow the order of first appearance in the repository rows. Each group holds at
        // least one row.
        Map<Object, List<BarChartReportEntity>> groupedByObject = scatterReports.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getDepartmentId,
                        LinkedHashMap::new,
                        Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(req, bundle, groupedByObject);

        // Date types 5, 6 and 7 are placed by calendar month
        if (req.getDateType() == 7 || req.getDateType() == 6 || req.getDateType() == 5) {
            for(int i = 0; i < groupedByObject.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                // Department -1 is skipped here and gathered into the single "Other" series below.
                if( groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentId() != -1 ) {
                    barChartSeriesEntity.setName(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentName());
                    for(int j = 0; j < groupedByObject.get(groupedByObject.keySet().toArray()[i]).size(); j++) {
                        // A null value leaves the slot at zero.
                        if(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                            // Month 1 fills index 0. If several rows share a month, the last one
                            // wins.
                            seriesData.set(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingInternet()
                                            , req.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeriesEntity.setData(seriesData);
                    barChartSeriesEntities.add(barChartSeriesEntity);
                }
            }

            // Entries without a department (id -1) go into one "Other" series
            if(groupedByObject.keySet().stream().anyMatch(key -> key.equals(-1))) {
                // The lookup by Integer -1 matches only when department ids are Integer values.
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                for(int j = 0; j < groupedByObject.get(-1).size(); j++) {
                    if(groupedByObject.get(-1).get(j).getRoamingInternet() != null) {
                        seriesData.set(groupedByObject.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        groupedByObject.get(-1).get(j).getRoamingInternet()
                                        , req.getDigitsAfterFloatPoint())));
                    }
                }

                barChartSeriesEntity.setStack("1");
                // "Other" is always added after the named departments.
                barChartSeriesEntity.setName(bundle.getString("Other"));
                barChartSeriesEntity.setData(seriesData);
                barChartSeriesEntities.add(barChartSeriesEntity);
            }

        } else {
            // Ranges up to about a year (or exactly twelve months) are placed by month order
            if(minutesDiff <= 527041L || yearAndTotalMonthsDiff == 12) {
                for(int i = 0; i < groupedByObject.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    if( groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentId() != -1 ) {
                        barChartSeriesEntity.setName(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentName());
                        for(int j = 0; j < groupedByObject.get(groupedByObject.keySet().toArray()[i]).size(); j++) {
                            if(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                                // Month order is a 0-based index into the series.
                                seriesData.set(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingInternet()
                                                , req.getDigitsAfterFloatPoint())));
                            }
                        }

                        barChartSeriesEntity.setData(seriesData);
                        barChartSeriesEntities.add(barChartSeriesEntity);
                    }
                }

                if(groupedByObject.keySet().stream().anyMatch(key -> key.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                    for(int j = 0; j < groupedByObject.get(-1).size(); j++) {
                        if(groupedByObject.get(-1).get(j).getRoamingInternet() != null) {
                            seriesData.set(groupedByObject.get(-1).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            groupedByObject.get(-1).get(j).getRoamingInternet()
                                            , req.getDigitsAfterFloatPoint())));
                        }
                    }

                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(bundle.getString("Other"));
                    barChartSeriesEntity.setData(seriesData);
                    barChartSeriesEntities.add(barChartSeriesEntity);
                }

            } else {
                // Longer ranges are placed by year order
                if (minutesDiff >= 527040L) {
                    // Reached only when minutesDiff is above 527041 and the month difference is
                    // not 12, so the enclosing check always passes.
                    for(int i = 0; i < groupedByObject.keySet().size(); i++) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        barChartSeriesEntity.setStack("1");
                        ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                        if( groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentId() != -1 ) {
                            barChartSeriesEntity.setName(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(0).getDepartmentName());
                            for(int j = 0; j < groupedByObject.get(groupedByObject.keySet().toArray()[i]).size(); j++) {
                                if(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                                    // Year order is a 0-based index and must be below the label
                                    // count.
                                    seriesData.set(groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(
                                                    groupedByObject.get(groupedByObject.keySet().toArray()[i]).get(j).getRoamingInternet()
                                                    , req.getDigitsAfterFloatPoint())));
                                }
                            }

                            barChartSeriesEntity.setData(seriesData);
                            barChartSeriesEntities.add(barChartSeriesEntity);
                        }
                    }

                    if(groupedByObject.keySet().stream().anyMatch(key -> key.equals(-1))) {
                        BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                        ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());

                        for(int j = 0; j < groupedByObject.get(-1).size(); j++) {
                            if(groupedByObject.get(-1).get(j).getRoamingInternet() != null) {
                                seriesData.set(groupedByObject.get(-1).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                groupedByObject.get(-1).get(j).getRoamingInternet()
                                                , req.getDigitsAfterFloatPoint())));
                            }
                        }

                        barChartSeriesEntity.setStack("1");
                        barChartSeriesEntity.setName(bundle.getString("Other"));
                        barChartSeriesEntity.setData(seriesData);
                        barChartSeriesEntities.add(barChartSeriesEntity);
                    }
                }
            }
        }

        // The report title and the y-axis title share one bundle key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_detail_department_header_roaming_internet"))
                .yAxisTitle(bundle.getString("bill_detail_department_header_roaming_internet"))
                .series(barChartSeriesEntities)
                .build();
    }

}
