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
 * Builds stacked bar chart data for the department bill breakdown. Rows are grouped by type into
 * one series per type, all on stack "1", with "Other" placed last under a localized name.
 */
@Service
public class BillDepartmentDetailBreakdownBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDepartmentDetailBreakdownBarReportRepository billDepartmentDetailBreakdownBarReportRepository;

    /**
     * Abroad call values are passed through DateTimeUtility.convertTimeToMinutes with the request
     * before rounding. The SMS method uses its values as they are.
     */
    public BarReportResponse getAbroadCallBar(BillListReportRequest request, User user) {
        // The bundle is chosen from the user's locale string. ResourceBundle falls back to the
        // default locale and then to the base "messages" bundle, and throws
        // MissingResourceException if none exists.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());

        // minDiff is one more than what minDfiff returns. It is used only to choose the branch
        // below.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // months is used only in the branch test, together with minDiff.
        int months = dateTimeUtility.getMonthDiff(request);
        // If the repository returns no rows, there are no series, but the categories still come
        // from prepareLabelList.
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // LinkedHashMap keeps the types in the order the repository first returns them, so the
        // series come out in row order. Collectors.groupingBy throws NullPointerException on a row
        // whose type is null. It never makes an empty group, so the get(0) calls below always find
        // a row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        // The labels are built before any series, because their count sets the length of every
        // data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                // The data list is sized by the label count, so every slot index used below must
                // stay under columnLabelArray.size().
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Only the first row of a group is checked, since every row in a group shares the
                // same type. The "Other" group is skipped here and built after the loop, so
                // "Other" is always the last series wherever it sits in the map. The entity made
                // above is simply dropped for that group.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    // The series name is the raw type value. Only "Other" is looked up in the
                    // message bundle.
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // Rows with a null value are skipped, so their slot keeps the value
                        // fillWithZeros gave it. If two rows of one group map to the same slot,
                        // the later row replaces the earlier one.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                            // In date types 5, 6 and 7 the slot is the month number minus one, so
                            // month 3 lands in slot 2. The label list must have a slot for every
                            // month returned, or ArrayList.set throws IndexOutOfBoundsException.
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            DateTimeUtility.convertTimeToMinutes(
                                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // The group keys come from getType and are never null, so calling key.equals here
            // cannot throw.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getAbroadCall() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        DateTimeUtility.convertTimeToMinutes(
                                                entityListGrouped.get("Other").get(j).getAbroadCall(), request),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // ResourceBundle.getString throws MissingResourceException if the "Other" key is
                // absent from the bundle.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else if (minDiff > 527041 && months != 12) {
            if (minDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                                // getYearOrder is used as the slot index as it stands, so each
                                // value must be below the label count.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                DateTimeUtility.convertTimeToMinutes(
                                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getAbroadCall() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            DateTimeUtility.convertTimeToMinutes(
                                                    entityListGrouped.get("Other").get(j).getAbroadCall(), request),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            // Here slots are indexed by month order. This also covers long spans whose month
            // difference is exactly 12.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall() != null) {
                            // getMonthOrder is used as the slot index as it stands, with no
                            // offset, so it must lie in 0 to labels minus one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            DateTimeUtility.convertTimeToMinutes(
                                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadCall(), request),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getAbroadCall() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        DateTimeUtility.convertTimeToMinutes(
                                                entityListGrouped.get("Other").get(j).getAbroadCall(), request),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // The report title and the y-axis title use the same message key.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_abroad_call"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_abroad_call"))
                .series(series)
                .build();
    }

    /**
     * Same layout and branch rules as getAbroadCallBar, but abroad SMS values are only rounded to
     * the request's digits and never converted to minutes.
     */
    public BarReportResponse getAbroadSmsBar(BillListReportRequest request, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int months = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // Month numbers map to slots as month minus one, so month 12 needs at least 12 labels.
        if (request.getDateType() == 7 || request.getDateType() == 6 || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                            data.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // Built after the named series so that "Other" is always the last stack segment.
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getAbroadSms() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        entityListGrouped.get("Other").get(j).getAbroadSms(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }

        } else if (minDiff > 527041 && months != 12) {
            // Slots come from getYearOrder without an offset, in the same way as the call report.
            if (minDiff >= 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setData(data);
                        series.add(entity);
                    }
                }
                if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                        if (entityListGrouped.get("Other").get(j).getAbroadSms() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            entityListGrouped.get("Other").get(j).getAbroadSms(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setStack("1");
                    entity.setName(bundle.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        } else {
            // Slots come from getMonthOrder in this branch, matching the call report's default
            // case.
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getAbroadSms(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {
                    if (entityListGrouped.get("Other").get(j).getAbroadSms() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(
                                        entityListGrouped.get("Other").get(j).getAbroadSms(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // The SMS title key is used for both the report title and the y-axis title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(bundle.getString("bill_reports_common_header_abroad_sms"))
                .yAxisTitle(bundle.getString("bill_reports_common_header_abroad_sms"))
                .series(series)
                .build();
    }

}
