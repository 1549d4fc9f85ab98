package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillDetailCompanyBarReportRepository;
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
 * Builds bar chart responses that break a bill detail metric down by company. Both methods group
 * repository rows by company id. They take the slot index from the date type and range: month - 1,
 * yearOrder or monthOrder.
 */
@Service
public class BillDetailCompanyBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDetailCompanyBarReportRepository billDetailCompanyBarReportRepository;

    /**
     * Builds the domestic internet chart, with one stacked series per company and a value per
     * category label. Rows with company id -1 form an "Other" series.
     */
    public BarReportResponse getDomesticInternetBar(BillListReportRequest request, User userEntity) {
        // getBundle throws MissingResourceException when no "messages" bundle resolves for the
        // user's locale, even after fallback.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(userEntity.getLocale()));
        Boolean searchByRelativeDate = false;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            searchByRelativeDate = true;
        }
        // One is added to what minDfiff returns before the comparisons below, so the yearly branch
        // needs the raw difference above 527040.
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + (long) 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // An empty result gives no groups and an empty series list, while the categories still
        // come from prepareLabelList.
        List<BarChartReportEntity> dataBase = billDetailCompanyBarReportRepository.getCompanyBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        // Collectors.groupingBy throws NullPointerException if any row has a null company id. The
        // LinkedHashMap keeps companies in the order their first row arrives from the repository,
        // and that order becomes the series order. Every group holds at least one row, so get(0)
        // below never meets an empty list.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = dataBase.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        // The labels are built before the branch is chosen, and their count fixes the length of
        // every data list.
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);
        // Search by YEAR
        if (request.getDateType() == (short) 7 || request.getDateType() == ((short) 6) || request.getDateType() == ((short) 5)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                // Every series, Other included, uses stack "1", so all companies share one stack
                // per category.
                barChartSeriesEntity.setStack("1");
                // Every series gets one slot per category label, each preset to zero. A slot with
                // no row, or whose row has a null value, stays zero.
                ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                // Rows with company id -1 are skipped here and gathered into one "Other" series
                // after the loop, so that series always comes last.
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped
                                .get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet() != null) {
                            // The calendar month becomes a zero-based slot, so month 1 fills slot
                            // 0 and month 12 fills slot 11. ArrayList.set throws
                            // IndexOutOfBoundsException if the month exceeds the label count, and
                            // a later row for the same month overwrites an earlier one. The value
                            // is formatted to request.getDigitsAfterFloatPoint() digits before it
                            // is stored as a Double.
                            barChartDataEntitiesList.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
                                            .get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    barChartSeriesEntity.setData(barChartDataEntitiesList);
                    series.add(barChartSeriesEntity);
                }
            }
            // If series has entity withOut company then it will be Other
            if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDomesticInternet() != null) {
                        barChartDataEntitiesList.set(entityListGrouped.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(barChartDataEntitiesList);
                series.add(barChartSeriesEntity);
            }
        }
        // Search by YEAR
        else if (minDiff > (long) 527041 && monthDiff != 12) {
            if (minDiff >= (long) 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet() != null) {
                                // yearOrder is used as the slot index with no offset, unlike month
                                // - 1 above, so it must lie between 0 and the label count minus
                                // one.
                                barChartDataEntitiesList.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
                                                .get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        barChartSeriesEntity.setData(barChartDataEntitiesList);
                        series.add(barChartSeriesEntity);
                    }
                }
                // If series has entity withOut company then it will be Other
                if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getDomesticInternet() != null) {
                            barChartDataEntitiesList.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(barChartDataEntitiesList);
                    series.add(barChartSeriesEntity);
                }
            }
        }
        // Search by MONTH
        else {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped
                                .get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet() != null) {
                            // monthOrder is used directly as the slot index, so it must lie
                            // between 0 and the label count minus one.
                            barChartDataEntitiesList.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped
                                            .get(entityListGrouped.keySet().toArray()[i]).get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    barChartSeriesEntity.setData(barChartDataEntitiesList);
                    series.add(barChartSeriesEntity);
                }
            }
            // If series has entity withOut company then it will be Other
            if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getDomesticInternet() != null) {
                        barChartDataEntitiesList.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(-1).get(j).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(barChartDataEntitiesList);
                series.add(barChartSeriesEntity);
            }
        }
        // The same bundle key titles both the report and the y axis.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_company_header_domestic_internet"))
                .yAxisTitle(resourceBundle.getString("bill_detail_company_header_domestic_internet"))
                .series(series)
                .build();
    }
    /**
     * This has the same structure and index rules as getDomesticInternetBar. It charts roaming
     * call values after passing each through DateTimeUtility.convertTimeToMinutes with the
     * request.
     */
    public BarReportResponse getRoamingCallBar(BillListReportRequest request, User userEntity) {
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(userEntity.getLocale()));
        Boolean searchByRelativeDate = false;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            searchByRelativeDate = true;
        }
        Long minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + (long) 1;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        List<BarChartReportEntity> dataBase = billDetailCompanyBarReportRepository.getCompanyBar(request);
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = dataBase.stream().collect(Collectors.groupingBy(BarChartReportEntity::getCompanyId, LinkedHashMap::new, Collectors.toList()));
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, resourceBundle, entityListGrouped);
        // Search by YEAR
        if (request.getDateType() == (short) 7 || request.getDateType() == ((short) 6) || request.getDateType() == ((short) 5)) {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped
                                .get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingCall() != null) {
                            // The roaming value goes through convertTimeToMinutes before
                            // formatting, then takes slot month - 1 as in the domestic chart.
                            barChartDataEntitiesList.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonth() - 1,
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            DateTimeUtility.convertTimeToMinutes(
                                                    entityListGrouped
                                                            .get(entityListGrouped.keySet().toArray()[i])
                                                            .get(j)
                                                            .getRoamingCall(), request),
                                            request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    barChartSeriesEntity.setData(barChartDataEntitiesList);
                    series.add(barChartSeriesEntity);
                }
            }
            // If series has entity withOut company then it will be Other
            if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getRoamingCall() != null) {
                        barChartDataEntitiesList.set(entityListGrouped.get(-1).get(j).getMonth() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getRoamingCall(), request),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(barChartDataEntitiesList);
                series.add(barChartSeriesEntity);
            }
        }
        // Search by YEAR
        else if (minDiff > (long) 527041 && monthDiff != 12) {
            if (minDiff >= (long) 527040) {
                for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    barChartSeriesEntity.setStack("1");
                    ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                        barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                        for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                            if (entityListGrouped
                                    .get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingCall() != null) {
                                // yearOrder is the slot index here too, so it must lie between 0
                                // and the label count minus one.
                                barChartDataEntitiesList.set(
                                        entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(
                                                DateTimeUtility.convertTimeToMinutes(
                                                        entityListGrouped
                                                                .get(entityListGrouped.keySet().toArray()[i])
                                                                .get(j)
                                                                .getRoamingCall(), request),
                                                request.getDigitsAfterFloatPoint()))
                                );
                            }
                        }
                        barChartSeriesEntity.setData(barChartDataEntitiesList);
                        series.add(barChartSeriesEntity);
                    }
                }
                // If series has entity withOut company then it will be Other
                if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                    BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                    ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                    for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                        if (entityListGrouped.get(-1).get(j).getRoamingCall() != null) {
                            barChartDataEntitiesList.set(entityListGrouped.get(-1).get(j).getYearOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getRoamingCall(), request),
                                            request.getDigitsAfterFloatPoint())));
                        }
                    }
                    barChartSeriesEntity.setStack("1");
                    barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                    barChartSeriesEntity.setData(barChartDataEntitiesList);
                    series.add(barChartSeriesEntity);
                }
            }
        }
        // Search by MONTH
        else {
            for (int i = 0; i < entityListGrouped.keySet().size(); i++) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                barChartSeriesEntity.setStack("1");
                ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyId() != -1) {
                    barChartSeriesEntity.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(0).getCompanyName());
                    for (int j = 0; j < entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).size(); j++) {
                        if (entityListGrouped
                                .get(entityListGrouped.keySet().toArray()[i]).get(j).getRoamingCall() != null) {
                            // monthOrder is the slot index here too, under the same range rule.
                            barChartDataEntitiesList.set(
                                    entityListGrouped.get(entityListGrouped.keySet().toArray()[i]).get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(
                                            DateTimeUtility.convertTimeToMinutes(
                                                    entityListGrouped
                                                            .get(entityListGrouped.keySet().toArray()[i])
                                                            .get(j)
                                                            .getRoamingCall(), request),
                                            request.getDigitsAfterFloatPoint()))
                            );
                        }
                    }
                    barChartSeriesEntity.setData(barChartDataEntitiesList);
                    series.add(barChartSeriesEntity);
                }
            }
            // If series has entity withOut company then it will be Other
            if (entityListGrouped.keySet().stream().anyMatch(i -> i.equals(-1))) {
                BarChartSeriesEntity barChartSeriesEntity = new BarChartSeriesEntity();
                ArrayList<Object> barChartDataEntitiesList = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int j = 0; j < entityListGrouped.get(-1).size(); j++) {
                    if (entityListGrouped.get(-1).get(j).getRoamingCall() != null) {
                        barChartDataEntitiesList.set(entityListGrouped.get(-1).get(j).getMonthOrder(),
                                Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(-1).get(j).getRoamingCall(), request),
                                        request.getDigitsAfterFloatPoint())));
                    }
                }
                barChartSeriesEntity.setStack("1");
                barChartSeriesEntity.setName(resourceBundle.getString("Other"));
                barChartSeriesEntity.setData(barChartDataEntitiesList);
                series.add(barChartSeriesEntity);
            }
        }
        // The same bundle key titles both the report and the y axis, and a missing key throws
        // MissingResourceException.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(resourceBundle.getString("bill_detail_company_header_roaming_call"))
                .yAxisTitle(resourceBundle.getString("bill_detail_company_header_roaming_call"))
                .series(series)
                .build();
    }
}
