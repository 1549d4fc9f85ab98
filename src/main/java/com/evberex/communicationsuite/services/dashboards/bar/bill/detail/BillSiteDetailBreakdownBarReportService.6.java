package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail.BillSiteDetailBreakdownBarReportRepository;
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
 * Service that builds bar report responses for bill site detail breakdowns,
 * grouping entities by type and filling monthly or yearly series.
 */
@Service
public class BillSiteDetailBreakdownBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillSiteDetailBreakdownBarReportRepository billSiteDetailBreakdownBarReportRepository;

    /**
     * Builds a stacked bar of domestic internet values per type across the request's date range.
     * Labels and the series title are translated through the user's locale.
     */
    public BarReportResponse getDomesticInternetBar(BillListReportRequest request, User user) {
        //set language for correct translation
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        //necessary time info
        boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // diff adds 1 to the minDfiff result, so a range that gives 527040 there compares as
        // 527041 below.
        Long diff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        //prep data
        List<BarChartReportEntity> entityList = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> seriesList = new ArrayList<>();
        // LinkedHashMap keeps the groups in the order the repository first returns each type,
        // which becomes the legend and stack order. A row with a null type makes groupingBy throw
        // NullPointerException, so the report fails instead of dropping that row.
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entityList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        //prep time labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);

        // Date types 7, 6 and 5 index by calendar month, so month 1 lands in slot 0 and month 12
        // in slot 11. A month of 0 or one past the label count throws IndexOutOfBoundsException,
        // as there is no bounds check.
        if (request.getDateType().intValue() == 7 || (request.getDateType().intValue() == 6) || (request.getDateType().intValue() == 5)) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                // Every series shares stack "1", so all types pile up in one bar per label rather
                // than standing side by side.
                series.setStack("1");
                // Slots with no row, or whose value is null, keep the zero from fillWithZeros, so
                // gaps show as zero-height bars, not missing points.
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                // The "Other" group is skipped here and added once below. Its series object is
                // still created and filled with zeros but never added to seriesList. get(0) cannot
                // fail, because groupingBy never makes an empty group.
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    // The raw type value is the series name, untranslated; only "Other" goes
                    // through the bundle.
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int p = 0; p < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); p++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getDomesticInternet() != null)
                            seriesData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                    series.setData(seriesData);
                    seriesList.add(series);
                }
            }
            // "Other" is built after the loop, so it is always the last series whatever position
            // the repository returned it in. Unlike the other series, its name comes from the
            // message bundle, and a bundle without the "Other" key makes getString throw
            // MissingResourceException.
            if (entityListGrouped.keySet().stream().anyMatch(entity -> entity.equals("Other"))) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int p = 0; p < entityListGrouped.get("Other").size(); p++) {
                    if (entityListGrouped.get("Other").get(p).getDomesticInternet() != null)
                        seriesData.set(entityListGrouped.get("Other").get(p).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(p).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                }
                series.setStack("1");
                series.setName(messages.getString("Other"));
                series.setData(seriesData);
                seriesList.add(series);
            }
        } else if (diff <= 527041L || monthDiff == 12) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int p = 0; p < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); p++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getDomesticInternet() != null)
                            seriesData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                    series.setData(seriesData);
                    seriesList.add(series);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(entity -> entity.equals("Other"))) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int p = 0; p < entityListGrouped.get("Other").size(); p++) {
                    if (entityListGrouped.get("Other").get(p).getDomesticInternet() != null)
                        seriesData.set(entityListGrouped.get("Other").get(p).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(p).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                }
                series.setStack("1");
                series.setName(messages.getString("Other"));
                series.setData(seriesData);
                seriesList.add(series);
            }
        } else if (diff >= 527040L) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int p = 0; p < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); p++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getDomesticInternet() != null)
                            seriesData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                    }
                    series.setData(seriesData);
                    seriesList.add(series);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(entity -> entity.equals("Other"))) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int p = 0; p < entityListGrouped.get("Other").size(); p++) {
                    if (entityListGrouped.get("Other").get(p).getDomesticInternet() != null)
                        seriesData.set(entityListGrouped.get("Other").get(p).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(entityListGrouped.get("Other").get(p).getDomesticInternet(), request.getDigitsAfterFloatPoint())));
                }
                series.setStack("1");
                series.setName(messages.getString("Other"));
                series.setData(seriesData);
                seriesList.add(series);
            }
        }


        // Title and y-axis share one message key, so both change together when the translation
        // changes.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_reports_common_header_domestic_internet"))
                .yAxisTitle(messages.getString("bill_reports_common_header_domestic_internet"))
                .series(seriesList).build();
    }

    /**
     * Same layout and branch rules as the domestic internet bar, but charts roaming call values
     * converted by convertTimeToMinutes. Changes to the slot or "Other" handling must be made in
     * both methods to keep the two charts aligned.
     */
    public BarReportResponse getRoamingCallBar(BillListReportRequest request, User user) {
        //set language for correct translation
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        //necessary time info
        boolean isRelative = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long diff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        //prep data
        List<BarChartReportEntity> entityList = billSiteDetailBreakdownBarReportRepository.getBreakdownBar(request);
        ArrayList<BarChartSeriesEntity> seriesList = new ArrayList<>();
        Map<Object, List<BarChartReportEntity>> entityListGrouped = entityList.stream()
                .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        //prep time labels
        ArrayList<String> columnLabelArray = barChartUtility.prepareLabelList(request, messages, entityListGrouped);

        // Calendar-month slot, month minus one; months outside the label range throw as in the
        // domestic internet bar.
        if (request.getDateType().intValue() == 7 || (request.getDateType().intValue() == 6) || (request.getDateType().intValue() == 5)) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int p = 0; p < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); p++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getRoamingCall() != null)
                            seriesData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                    series.setData(seriesData);
                    seriesList.add(series);
                }
            }
            // Added last and given a translated name, so the legend ends with "Other" when that
            // type is present.
            if (entityListGrouped.keySet().stream().anyMatch(entity -> entity.equals("Other"))) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int p = 0; p < entityListGrouped.get("Other").size(); p++) {
                    if (entityListGrouped.get("Other").get(p).getRoamingCall() != null)
                        seriesData.set(entityListGrouped.get("Other").get(p).getMonth().shortValue() - 1, Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(p).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                }
                series.setStack("1");
                series.setName(messages.getString("Other"));
                series.setData(seriesData);
                seriesList.add(series);
            }
        } else if (diff <= 527041L || monthDiff == 12) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int p = 0; p < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); p++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getRoamingCall() != null)
                            seriesData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                    series.setData(seriesData);
                    seriesList.add(series);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(entity -> entity.equals("Other"))) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int p = 0; p < entityListGrouped.get("Other").size(); p++) {
                    if (entityListGrouped.get("Other").get(p).getRoamingCall() != null)
                        seriesData.set(entityListGrouped.get("Other").get(p).getMonthOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(p).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                }
                series.setStack("1");
                series.setName(messages.getString("Other"));
                series.setData(seriesData);
                seriesList.add(series);
            }
        } else if (diff >= 527040L) {
            for (int j = 0; j < entityListGrouped.keySet().size(); j++) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                series.setStack("1");
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                if (!Objects.equals(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType(), "Other")) {
                    series.setName(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(0).getType());
                    for (int p = 0; p < entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).size(); p++) {
                        if (entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getRoamingCall() != null)
                            seriesData.set(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get(entityListGrouped.keySet().toArray()[j]).get(p).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                    }
                    series.setData(seriesData);
                    seriesList.add(series);
                }
            }
            if (entityListGrouped.keySet().stream().anyMatch(entity -> entity.equals("Other"))) {
                BarChartSeriesEntity series = new BarChartSeriesEntity();
                ArrayList<Object> seriesData = barChartUtility.fillWithZeros(columnLabelArray.size());
                for (int p = 0; p < entityListGrouped.get("Other").size(); p++) {
                    if (entityListGrouped.get("Other").get(p).getRoamingCall() != null)
                        seriesData.set(entityListGrouped.get("Other").get(p).getYearOrder(), Double.valueOf(Formatter.formatFloatingPoint(DateTimeUtility.convertTimeToMinutes(entityListGrouped.get("Other").get(p).getRoamingCall(), request), request.getDigitsAfterFloatPoint())));
                }
                series.setStack("1");
                series.setName(messages.getString("Other"));
                series.setData(seriesData);
                seriesList.add(series);
            }
        }


        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .reportTitle(messages.getString("bill_reports_common_header_roaming_call"))
                .yAxisTitle(messages.getString("bill_reports_common_header_roaming_call"))
                .series(seriesList).build();
    }
}
