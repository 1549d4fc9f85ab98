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
 * Builds stacked bar chart responses from department breakdown rows. Each distinct row type
 * becomes one series, and any "Other" series is always placed last.
 */
@Service
public class BillDepartmentDetailBreakdownBarReportService {

    private BillDepartmentDetailBreakdownBarReportRepository billDepartmentDetailBreakdownBarReportRepository;
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;

    /**
     * Builds the roaming SMS chart. Date types 5, 6 and 7 place rows in daily slots. Other date
     * types use yearly or monthly slots, depending on the range length and month count.
     */
    public BarReportResponse getRoamingSmsBar(BillListReportRequest request, User user){

        // The bundle for the user's locale supplies the column labels, the display name of "Other"
        // and the titles.
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added to the raw difference. So the yearly test below (minDiff > 527041) needs a
        // raw difference above 527040. A raw 527040 gives minDiff 527041 and stays on the monthly
        // view.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        // A month difference of exactly 12 keeps the monthly view even when minDiff passes the
        // yearly threshold.
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // The LinkedHashMap keeps types in the order the repository first returns them, so series
        // order follows row order. Collectors.groupingBy throws NullPointerException if any row
        // has a null type. Every group holds at least one row, which is why get(0) below always
        // finds an element.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Labels must be built before any series because every data array is sized to their count.
        // A row whose slot index is negative or at or past that count makes data.set throw
        // IndexOutOfBoundsException.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);

        // Daily views place each row at getMonth() - 1. A value of 1 lands in the first slot, and
        // 0 would throw.
        if (request.getDateType() == 7 ||request.getDateType()==6||request.getDateType() == 5 ) {
            // Week busket(7)-Daily view OR Day bucket(6) - daily view OR MTD day bucket(5) - daily view
            for ( int index = 0; index < entityListGrouped.keySet().size(); index++ ) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                // All series share stack "1", so they pile into a single bar per label.
                entity.setStack("1");
                // Each series starts from zeros, so a label with no row, or with only null values,
                // shows 0.
                ArrayList<Object> data = (ArrayList<Object>) barChartUtility.fillWithZeros(columnLabelArray.size());

                // "Other" is skipped here so it can be appended after every named type. That keeps
                // it on top of the stack whatever its position in the map.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).get(0).getType(), "Other")) {
                    continue;
                }

                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).size(); j++) {

                    // Null values are skipped and leave the zero in place. When two rows of one
                    // type share a slot, the later row overwrites the earlier one.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).get(j).getRoamingSms() != null) {
                        // The value passes through Formatter with the request's digit count before
                        // it is stored as a Double.
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[index]).get(j).getRoamingSms(),request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);

            }
            // The raw key "Other" is matched here, but the series is shown under the localized
            // "Other" message. getString throws MissingResourceException if the bundle lacks that
            // key.
            if (entityListGrouped.keySet().stream().anyMatch(item -> item.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = (ArrayList<Object>) barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {

                    if (entityListGrouped.get("Other").get(j).getRoamingSms() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingSms(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // Yearly view: rows are placed by getYearOrder, used directly as a zero-based index
            // with no offset.
            if (minDiff > 527041L && monthDiff != 12) {
                // More that 1 year - yearly view
                if (minDiff >= 527040L) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = (ArrayList<Object>) barChartUtility.fillWithZeros(columnLabelArray.size());

                        // As in the daily view, "Other" is left for the block after this loop.
                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            continue;
                        }
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {

                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i]).get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        entity.setData(data);
                        series.add(entity);
                    }

                    if (entityListGrouped.keySet().stream().anyMatch(item -> item.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = (ArrayList<Object>) barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {

                            if (entityListGrouped.get("Other").get(j).getRoamingSms() != null) {
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingSms(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(messages.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Month busket-monthly view
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    // Monthly view: rows are placed by getMonthOrder, used directly as the index
                    // with no offset.
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = (ArrayList<Object>) barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        continue;
                    }
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingSms() != null) {
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getRoamingSms(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
                // "Other" is appended last here as well, under its localized name.
                if (entityListGrouped.keySet().stream().anyMatch(item -> item.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = (ArrayList<Object>) barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {

                        if (entityListGrouped.get("Other").get(j).getRoamingSms() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingSms(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        // The title and the y-axis share one message key. The categories are the same labels the
        // data arrays were sized to.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_reports_common_header_roaming_sms"))
                .yAxisTitle(messages.getString("bill_reports_common_header_roaming_sms"))
                .series(series)
                .build();
    }

    /**
     * Mirrors getRoamingSmsBar step for step but reads getRoamingInternet. Any change to slot
     * placement, thresholds or "Other" handling must be made in both methods, or the two charts
     * will bucket the same request differently.
     */
    public BarReportResponse getRoamingInternetBar(BillListReportRequest request, User user){

        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // One is added here too, so the 527041 threshold below needs a raw difference above
        // 527040.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);

        List<BarChartReportEntity> entities = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<BarChartSeriesEntity>();
        // The same insertion-ordered grouping applies. Every group is non-empty, and a null type
        // throws NullPointerException.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entities.stream().collect(
                Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));

        // Labels fix the length of every data array built below.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);
        // The daily views again use getMonth() - 1 as the slot.
        if (request.getDateType() == 7 ||request.getDateType()==6||request.getDateType() == 5 ) {
            // Week busket(7)-Daily view OR Day bucket(6) - daily view OR MTD day bucket(5) - daily view
            for ( int index = 0; index < entityListGrouped.keySet().size(); index++ ) {

                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                entity.setStack("1");
                ArrayList<Object> data = (ArrayList<Object>) barChartUtility.fillWithZeros(columnLabelArray.size());

                // "Other" is deferred so it is always appended after the named types.
                if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).get(0).getType(), "Other")) {
                    continue;
                }

                entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).get(0).getType());
                for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).size(); j++) {

                    // Null internet values are skipped and leave zero in the slot. A later row for
                    // the same slot overwrites an earlier one.
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).get(j).getRoamingInternet() != null) {
                        data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[index]).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                .toArray()[index]).get(j).getRoamingInternet(),request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setData(data);
                series.add(entity);

            }
            // The raw "Other" key is matched, while the display name comes from the bundle.
            if (entityListGrouped.keySet().stream().anyMatch(item -> item.equals("Other"))) {
                BarChartSeriesEntity entity = new BarChartSeriesEntity();
                ArrayList<Object> data = (ArrayList<Object>) barChartUtility.fillWithZeros(columnLabelArray.size());

                for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {

                    if (entityListGrouped.get("Other").get(j).getRoamingInternet() != null) {
                        data.set(entityListGrouped.get("Other").get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingInternet(),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                entity.setStack("1");
                entity.setName(messages.getString("Other"));
                entity.setData(data);
                series.add(entity);
            }
        } else {
            // The yearly view needs minDiff above 527041 and a month difference other than 12.
            // Otherwise the monthly view is used.
            if (minDiff > 527041L && monthDiff != 12) {
                // More that 1 year - yearly view
                if (minDiff >= 527040L) {
                    for (int i = 0; i < entityListGrouped.keySet().size(); i++) {

                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        entity.setStack("1");
                        ArrayList<Object> data = (ArrayList<Object>) barChartUtility.fillWithZeros(columnLabelArray.size());

                        if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            continue;
                        }
                        entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());

                        for(int j=0; j<entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++)
                        {
                            if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {

                                // getYearOrder is the zero-based slot index here.
                                data.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                                .toArray()[i]).get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                            }
                        }

                        entity.setData(data);
                        series.add(entity);
                    }

                    if (entityListGrouped.keySet().stream().anyMatch(item -> item.equals("Other"))) {
                        BarChartSeriesEntity entity = new BarChartSeriesEntity();
                        ArrayList<Object> data = (ArrayList<Object>) barChartUtility.fillWithZeros(columnLabelArray.size());

                        for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {

                            if (entityListGrouped.get("Other").get(j).getRoamingInternet() != null) {
                                data.set(entityListGrouped.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingInternet(),
                                                request.getDigitsAfterFloatPoint())));
                            }
                        }
                        entity.setStack("1");
                        entity.setName(messages.getString("Other"));
                        entity.setData(data);
                        series.add(entity);
                    }
                }
            } else {
                // Month busket-monthly view
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    entity.setStack("1");
                    ArrayList<Object> data = (ArrayList<Object>) barChartUtility.fillWithZeros(columnLabelArray.size());

                    if (Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType(), "Other")) {
                        continue;
                    }
                    entity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getType());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingInternet() != null) {
                            // getMonthOrder is the slot index with no offset.
                            data.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet()
                                            .toArray()[i]).get(j).getRoamingInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    entity.setData(data);
                    series.add(entity);
                }
                if (entityListGrouped.keySet().stream().anyMatch(item -> item.equals("Other"))) {
                    BarChartSeriesEntity entity = new BarChartSeriesEntity();
                    ArrayList<Object> data = (ArrayList<Object>) barChartUtility.fillWithZeros(columnLabelArray.size());

                    for (int j = 0; j < entityListGrouped.get("Other").size(); j++) {

                        if (entityListGrouped.get("Other").get(j).getRoamingInternet() != null) {
                            data.set(entityListGrouped.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(j).getRoamingInternet(),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }

                    entity.setStack("1");
                    entity.setName(messages.getString("Other"));
                    entity.setData(data);
                    series.add(entity);
                }
            }
        }

        // Titles come from the roaming internet message key. The categories are the labels the
        // data arrays were sized to.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_reports_common_header_roaming_internet"))
                .yAxisTitle(messages.getString("bill_reports_common_header_roaming_internet"))
                .series(series)
                .build();
    }
}
