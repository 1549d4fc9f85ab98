package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDepartmentDetailBreakdownBarReportRepository;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Builds the bar chart reports for bill counts and inter-company figures,
 * grouping the breakdown entities by type and filling a series per group.
 */
@Service
public class BillDepartmentDetailBreakdownBarReportService {

    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDepartmentDetailBreakdownBarReportRepository billDepartmentDetailBreakdownBarReportRepository;
    /**
     * Returns one stacked series per bill type, with bill counts placed against the labels from
     * prepareLabelList. Series follow the order of the repository rows, except "Other", which is
     * always added last. An empty result gives an empty series list but still returns the labels
     * and titles.
     */
    public BarReportResponse getBillCountBar(BillListReportRequest request, User user) {

        // The locale comes from the user. getString throws MissingResourceException when a key
        // such as "Other" or the title key is missing from the bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        //data processing
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // This total is tested against the 527041 and 527040 minute limits below. The +1 is added
        // before both tests, so removing it changes which spans use month order.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // groupingBy throws NullPointerException on a null type, so every row needs a type. The
        // LinkedHashMap keeps types in the order they first appear in the rows, and that becomes
        // the series order. Each group holds at least one row, so get(0) below always finds a row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Its size sets the length of every data array. An order or month index at or past that
        // size makes ArrayList.set throw IndexOutOfBoundsException, so the labels must cover every
        // index the rows carry.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        ArrayList<Object> data;
        // getDateType() must not be null. Date types 5, 6 and 7 skip the minute and month tests
        // entirely.
        if (!request.getDateType().equals(7) && !request.getDateType().equals(6) && !request.getDateType().equals(5)){
            //indexed by month order up to 527041 minutes or a 12 month span, by year order beyond
            if (minDiff <= 527041L || monthDiff == 12) {
                // This branch covers spans up to 527041 minutes and spans whose month difference
                // is exactly 12. Any value that falls through is above 527041, so the else-if
                // below always takes the rest.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    // Every series, "Other" included, shares stack "1", so all types stack into
                    // one bar per label.
                    entity.setStack("1");
                    //fill zeros
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    // "Other" is skipped here and built after the loop, so it always ends up as
                    // the last series.
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getType(), "Other")) {
                        // Ordinary types are named by their raw type value, not through the
                        // bundle.
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                .getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // A null count leaves its slot at zero. When two rows of one type
                            // share an index, the later row overwrites the earlier one.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null){
                                // The count is rounded to digitsAfterFloatPoint and parsed back.
                                // The formatted text must use '.' as the decimal separator, or
                                // Double.valueOf throws NumberFormatException.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                .getBillCount(), request.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                // This check runs once, after all other types, so "Other" is appended last even
                // when its rows came first.
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    //fill zeros
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getBillCount() != null) {
                            data.set(
                                    entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other")
                                            .get(j).getBillCount(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setStack("1");
                    // Unlike the other types, "Other" is named through the bundle, so its label
                    // follows the user's locale.
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (minDiff >= 527040L){
                // Here each slot is the row's year order instead of its month order. Year orders
                // must stay below the number of labels prepareLabelList returned.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    //fill zeros
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                .getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null)
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                .getBillCount(), request.getDigitsAfterFloatPoint()))
                                );
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    //fill zeros
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getBillCount() != null) {
                            data.set(
                                    entityListGrouped.get("Other").get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other")
                                            .get(j).getBillCount(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            //date types 5, 6 and 7 are indexed by month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                //fill zeros
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                        .getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getMonth() is 1-based. Month 1 fills slot 0 and month 12 fills slot 11,
                        // so a month of 0 gives index -1 and throws.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getBillCount() != null)
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                            .getBillCount(), request.getDigitsAfterFloatPoint()))
                            );
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //fill zeros
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    // The same 1-based month mapping applies to "Other", so its bars line up with
                    // the other types.
                    if (entityListGrouped.get("Other").get(j).getBillCount() != null)
                        data.set(
                                entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other")
                                        .get(j).getBillCount(), request.getDigitsAfterFloatPoint()))
                        );
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }

        // The report title and the y-axis title use the same bundle key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_billCount"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_billCount"))
                .series(series)
                .build();
    }

    /**
     * Same layout as getBillCountBar, but plots the inter-company value. Each value is passed
     * through convertTimeToMinutes with the request and then rounded. Rows with a null
     * inter-company value leave their slot at zero, and "Other" is still added last under its
     * translated name.
     */
    public BarReportResponse getInterCompanyBar(BillListReportRequest request, User user) {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        //data processing
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        ArrayList<Object> data;
        if (!request.getDateType().equals(7) && !request.getDateType().equals(6) && !request.getDateType().equals(5)){
            //indexed by month order up to 527041 minutes or a 12 month span, by year order beyond
            if (minDiff <= 527041L || monthDiff == 12) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    //fill zeros
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                .getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            // Null is tested before the conversion, so convertTimeToMinutes only
                            // ever receives a value.
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null){
                                // The conversion happens before rounding, so digitsAfterFloatPoint
                                // applies to the converted figure. For example, 2 digits turns a
                                // converted 90.456 into 90.46.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                .getInterCompany(), request), request.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    //fill zeros
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getInterCompany() != null) {
                            data.set(
                                    entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other")
                                            .get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            } else if (minDiff >= 527040L){
                // Spans over 527041 minutes whose month difference is not 12 use year order, the
                // same as in getBillCountBar.
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    //fill zeros
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                                .getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null)
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                .getInterCompany(), request), request.getDigitsAfterFloatPoint()))
                                );
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    //fill zeros
                    data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getInterCompany() != null) {
                            data.set(
                                    entityListGrouped.get("Other").get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other")
                                            .get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            //date types 5, 6 and 7 are indexed by month
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                //fill zeros
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                        .getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0)
                            .getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // getMonth() - 1 applies here too, so months must lie between 1 and the
                        // number of labels.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getInterCompany() != null)
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j)
                                                    .getInterCompany(), request), request.getDigitsAfterFloatPoint()))
                            );
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                //fill zeros
                data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getInterCompany() != null)
                        data.set(
                                entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other")
                                        .get(j).getInterCompany(), request), request.getDigitsAfterFloatPoint()))
                        );
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // Both titles use the inter-company key, which must exist in the user's bundle.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_inter_company"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_inter_company"))
                .series(series)
                .build();
    }
}
