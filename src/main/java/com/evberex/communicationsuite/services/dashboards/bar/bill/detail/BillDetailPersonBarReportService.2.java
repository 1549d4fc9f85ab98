package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDetailPersonBarReportRepository;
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

@Service
public class BillDetailPersonBarReportService {

    private BarChartUtility barChartUtility;

    private DateTimeUtility dateTimeUtility;

    private BillDetailPersonBarReportRepository billDetailPersonBarReportRepository;

    /**
     * Builds a stacked bar chart of each row's optional3 value, with one series per user id plus a
     * trailing "Other" series for rows whose user id is -1. The x-axis slots are calendar months,
     * month order or year order, depending on the date type and the range length.
     */
    public BarReportResponse getOptional3Bar(BillListReportRequest request, User loggedInUser) {
        // The user's locale selects the bundle used both for the category labels and for the
        // "Other" series name.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(loggedInUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // The +1 is added before both thresholds below are compared, so 527040 and 527041 are
        // measured against this adjusted value.
        Long minuteDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> entities = billDetailPersonBarReportRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // The LinkedHashMap keeps user groups in the order their first row arrives from the
        // repository, and that order becomes the series order. groupingBy never yields an empty
        // list, so get(0) on any group is valid.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors
                        .groupingBy(BarChartReportEntity::getUserId,
                                LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // date types 5, 6 and 7 are indexed by calendar month; other ranges by month order or,
        // when longer than a year, by year order
        if (request.getDateType() == 7
                || request.getDateType() == 6
                || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // All series share stack "1", so the users' bars pile into a single column per
                // category.
                entity.setStack("1");
                // The data list is sized to the label list, so every series has exactly one entry
                // per category.
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Groups with user id -1 are skipped here and merged into one "Other" series after
                // this loop, so that series always comes last. The entity built for that group in
                // this pass is discarded.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        // A null optional3 leaves the slot at the value it got from fillWithZeros,
                        // so gaps still keep the series aligned with the categories.
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                            // Calendar month 1–12 maps to slot 0–11, so month 3 lands in slot 2. A
                            // month past the label count makes ArrayList.set throw
                            // IndexOutOfBoundsException. When one user has two rows for the same
                            // month, the later row overwrites the earlier one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            // The -1 group collects the rows that are shown together under the localized "Other"
            // name rather than a user name.
            if (entityListGrouped.keySet().stream().anyMatch(obj -> obj.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get(-1).size(); i++) {
                    if (entityListGrouped.get(-1).get(i).getOptional3() != null) {
                        data.set(entityListGrouped.get(-1).get(i).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(i).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                // getString throws MissingResourceException if the "messages" bundle for this
                // locale has no "Other" key.
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minuteDiff <= 527041 || monthDiff == 12) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                            // Unlike the calendar-month branch, monthOrder is used as the slot
                            // index as it stands, with no -1, so it must already be zero-based and
                            // below the label count.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(obj -> obj.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get(-1).size(); i++) {
                    if (entityListGrouped.get(-1).get(i).getOptional3() != null) {
                        data.set(entityListGrouped.get(-1).get(i).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(i).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minuteDiff >= 527040) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3() != null) {
                            // yearOrder is used directly as a zero-based slot index and must stay
                            // below the label count that prepareLabelList produced for this range.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(obj -> obj.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get(-1).size(); i++) {
                    if (entityListGrouped.get(-1).get(i).getOptional3() != null) {
                        data.set(entityListGrouped.get(-1).get(i).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(i).getOptional3().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        // The title and the y-axis both use the column whose placeholder equals the sort with
        // every '-' removed and the surrounding whitespace stripped, so "-optional3" matches
        // "optional3". When no column matches, both read "Unknown". A null sort or placeholder
        // throws NullPointerException.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream()
                        .filter(
                                customColumnDefinition ->
                                        customColumnDefinition
                                                .getColumnPlaceholderName()
                                                .equals(request
                                                        .getSort()
                                                        .replace("-", "")
                                                        .strip()))
                        .findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream()
                        .filter(
                                customColumnDefinition ->
                                        customColumnDefinition
                                                .getColumnPlaceholderName()
                                                .equals(request
                                                        .getSort()
                                                        .replace("-", "")
                                                        .strip()))
                        .findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName())
                .series(series)
                .build();
    }


    /**
     * Same layout rules as getOptional3Bar, but the bar values come from optional4. Series order,
     * the "Other" series, slot indexing and the title lookup behave identically.
     */
    public BarReportResponse getOptional4Bar(BillListReportRequest request, User loggedInUser) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(loggedInUser.getLocale()));
        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minuteDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> entities = billDetailPersonBarReportRepository.getPersonBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors
                        .groupingBy(BarChartReportEntity::getUserId,
                                LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, bundle, entityListGrouped);
        // date types 5, 6 and 7 are indexed by calendar month; other ranges by month order or,
        // when longer than a year, by year order
        if (request.getDateType() == 7
                || request.getDateType() == 6
                || request.getDateType() == 5) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The -1 group is left out here and emitted once, last, as "Other".
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                            // Month 1–12 maps to slot 0–11. A later row for the same user and
                            // month overwrites the earlier one.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth().shortValue() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(obj -> obj.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get(-1).size(); i++) {
                    if (entityListGrouped.get(-1).get(i).getOptional4() != null) {
                        data.set(entityListGrouped.get(-1).get(i).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(i).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minuteDiff <= 527041 || monthDiff == 12) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(obj -> obj.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get(-1).size(); i++) {
                    if (entityListGrouped.get(-1).get(i).getOptional4() != null) {
                        data.set(entityListGrouped.get(-1).get(i).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(i).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else if (minuteDiff >= 527040) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserId() != -1) {
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getUserName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(obj -> obj.equals(-1))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int i = 0; i < entityListGrouped.get(-1).size(); i++) {
                    if (entityListGrouped.get(-1).get(i).getOptional4() != null) {
                        data.set(entityListGrouped.get(-1).get(i).getYearOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(i).getOptional4().toString(), request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(bundle.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        }
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(request.getCustomColumnDefinitions().stream()
                        .filter(
                                customColumnDefinition ->
                                        customColumnDefinition
                                                .getColumnPlaceholderName()
                                                .equals(request
                                                        .getSort()
                                                        .replace("-", "")
                                                        .strip()))
                        .findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName())
                .yAxisTitle(request.getCustomColumnDefinitions().stream()
                        .filter(
                                customColumnDefinition ->
                                        customColumnDefinition
                                                .getColumnPlaceholderName()
                                                .equals(request
                                                        .getSort()
                                                        .replace("-", "")
                                                        .strip()))
                        .findFirst()
                        .orElse(CustomColumnDefinition.builder().columnName("Unknown").build())
                        .getColumnName())
                .series(series)
                .build();
    }

}
