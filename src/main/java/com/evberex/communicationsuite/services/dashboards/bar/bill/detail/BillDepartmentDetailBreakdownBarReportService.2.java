package com.evberex.communicationsuite.services.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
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
 * Holds no per-request state: each call builds its own bundle, grouping and series from the
 * request, so one instance can serve concurrent requests.
 */
@Service
public class BillDepartmentDetailBreakdownBarReportService {
    private BarChartUtility barChartUtility;
    private DateTimeUtility dateTimeUtility;
    private BillDepartmentDetailBreakdownBarReportRepository billDepartmentDetailBreakdownBarReportRepository;

    /**
     * Builds the stacked bar report for the optional3 field.
     *
     * @param billListReportRequest
     * Object that contains all necessary information for given report
     * @return
     * BarReportResponse object(categories/labels, title..)
     * */
    public BarReportResponse getOptional3Bar(BillListReportRequest billListReportRequest, User user){

        // The "messages" bundle supplies the category labels and the localized name of the "Other"
        // series. ResourceBundle falls back to a less specific locale or the base bundle when the
        // user's locale has no exact match.
        ResourceBundle bundle = ResourceBundle.getBundle(
                "messages",
                new Locale(user.getLocale())
        );
        // the result is not used; the differences below are always computed
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // The difference is the minDfiff result plus one, and the thresholds below are compared
        // against this inclusive value. For example, a raw result of 527040 becomes 527041, which
        // still takes the month-order layout.
        Long difference = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd())+1L;
        // Only the non-5/6/7 date types consult this value. Exactly 12 forces the month-order
        // layout even when the difference is above the threshold.
        int numberOfMonths = dateTimeUtility.getMonthDiff(billListReportRequest);
        // Row order matters: the LinkedHashMap grouping keeps first-seen type order, and that
        // becomes the series order (except "Other", which is moved last). Collectors.groupingBy
        // throws NullPointerException if any row has a null type, so one such row fails the whole
        // report.
        List<BarChartReportEntity> responseBillReportEntityLine = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> BillReportLineSeries = new ArrayList<>();
        //group result by type
        Map<Object, List<BarChartReportEntity>> usageReportEntityListGroupByType =
                responseBillReportEntityLine.stream()
                        .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        //prepare the category labels
        ArrayList<String> dateOptions = barChartUtility.prepareLabelList(billListReportRequest,bundle,usageReportEntityListGroupByType);

        // Date types 5, 6 and 7 place values by calendar month, so month 1 goes to slot 0.
        // getMonth must be between 1 and dateOptions.size(); otherwise data.set throws
        // IndexOutOfBoundsException. A null month throws NullPointerException.
        if(billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6 || billListReportRequest.getDateType() == 5){
            for(int i = 0; i < usageReportEntityListGroupByType.keySet().size();i++){
                BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                // Every series shares stack "1", so all types pile into a single bar per category
                // instead of standing side by side.
                busageReportLineSeries.setStack("1");
                //fill in months, find right month and set
                ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                // groupingBy never creates an empty group, so get(0) always exists, and its type
                // equals the group key. "Other" is skipped here and added after the loop so that
                // it is always the last series.
                if(!Objects.equals(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType(), "Other")){
                    busageReportLineSeries.setName(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType());
                    for(int j=0;j<usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).size();j++){
                        if(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional3()!=null){
                            // data.set overwrites rather than adds. When two rows of one type
                            // share a month, the later row wins. A null value leaves the slot at
                            // its prefilled value. The value is formatted to the requested digits
                            // and parsed back to a Double so the chart gets a number. Formatter
                            // must return text that Double.valueOf can parse, or a
                            // NumberFormatException ends the call.
                            data.set(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getMonth().shortValue() -1,
                                    Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    busageReportLineSeries.setData(data);
                    BillReportLineSeries.add(busageReportLineSeries);
                }
            }
            // Runs after all named types so that "Other" is appended last. The key is matched
            // exactly, so "other" or "OTHER" are treated as ordinary named types.
            if(usageReportEntityListGroupByType.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                for (int j = 0; j < usageReportEntityListGroupByType.get("Other").size(); j++) {
                    if(usageReportEntityListGroupByType.get("Other").get(j).getOptional3()!=null) {
                        data.set(usageReportEntityListGroupByType.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get("Other").get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                busageReportLineSeries.setStack("1");
                // Only runs when "Other" rows exist. bundle.getString throws
                // MissingResourceException if the bundle has no "Other" key.
                busageReportLineSeries.setName(bundle.getString("Other"));
                busageReportLineSeries.setData(data);
                BillReportLineSeries.add(busageReportLineSeries);
            }
        } else {
            // The thresholds overlap: a difference of 527040 or 527041 satisfies both this test
            // and the year test below, and this branch takes it.
            if(difference <= 527041L || numberOfMonths==12){
                    for(int i = 0; i < usageReportEntityListGroupByType.keySet().size();i++){
                        BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                        busageReportLineSeries.setStack("1");
                        //fill in months, find right month and set
                        ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                        if(!Objects.equals(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType(), "Other")){
                            busageReportLineSeries.setName(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType());
                            for(int j=0;j<usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).size();j++){
                                if(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional3()!=null){
                                    // getMonthOrder is used as a zero-based index with no -1,
                                    // unlike the calendar-month branch. It must lie in [0,
                                    // dateOptions.size()). Duplicate type/slot rows overwrite, as
                                    // above.
                                    data.set(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getMonthOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }
                            }
                            busageReportLineSeries.setData(data);
                            BillReportLineSeries.add(busageReportLineSeries);
                        }
                    }
                    if(usageReportEntityListGroupByType.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                        for (int j = 0; j < usageReportEntityListGroupByType.get("Other").size(); j++) {
                            if(usageReportEntityListGroupByType.get("Other").get(j).getOptional3()!=null) {
                                // Same zero-based getMonthOrder rule for the "Other" series.
                                data.set(usageReportEntityListGroupByType.get("Other").get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get("Other").get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        busageReportLineSeries.setStack("1");
                        busageReportLineSeries.setName(bundle.getString("Other"));
                        busageReportLineSeries.setData(data);
                        BillReportLineSeries.add(busageReportLineSeries);
                    }
            } else {
                // This is reached only when the difference is above 527041 and numberOfMonths is
                // not 12, so the check always passes. Every remaining request gets the year
                // layout.
                if(difference >= 527040L) {
                    for (int i = 0; i < usageReportEntityListGroupByType.keySet().size(); i++) {
                        BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                        busageReportLineSeries.setStack("1");
                        //fill in years, find right year and set
                        ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());

                        if(!Objects.equals(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            busageReportLineSeries.setName(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).size(); j++) {
                                if(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional3()!=null){
                                    // getYearOrder is a zero-based index into the year categories
                                    // and must lie in [0, dateOptions.size()). Later rows for the
                                    // same type and year overwrite earlier ones.
                                    data.set(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }

                            }
                            busageReportLineSeries.setData(data);
                            BillReportLineSeries.add(busageReportLineSeries);
                        }
                    }
                    if(usageReportEntityListGroupByType.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                        for (int j = 0; j < usageReportEntityListGroupByType.get("Other").size(); j++) {
                            if(usageReportEntityListGroupByType.get("Other").get(j).getOptional3()!=null) {
                                // Same zero-based getYearOrder rule for the "Other" series.
                                data.set(usageReportEntityListGroupByType.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get("Other").get(j).getOptional3().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }

                        }
                        busageReportLineSeries.setStack("1");
                        busageReportLineSeries.setName(bundle.getString("Other"));
                        busageReportLineSeries.setData(data);
                        BillReportLineSeries.add(busageReportLineSeries);
                    }
                }
            }
        }


        // The title and the y-axis title come from the same lookup. The sort key has every '-'
        // removed and is then stripped (for example "-optional3 " becomes "optional3"). It is
        // matched against the column placeholder names, and the first match's columnName is used,
        // or "Unknown" when none matches. A null sort or null placeholder name throws
        // NullPointerException. With no rows, the series list is empty but categories from
        // prepareLabelList are still returned.
        return BarReportResponse.builder()
                .categories(dateOptions)
                .reportTitle(
                        billListReportRequest
                                .getCustomColumnDefinitions()
                                .stream()
                                .filter(customColumnDefinition ->
                                        customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip()))
                                .findFirst()
                                .orElse(
                                        CustomColumnDefinition
                                                .builder()
                                                .columnName("Unknown")
                                                .build()
                                )
                                .getColumnName()
                )
                .yAxisTitle(
                        billListReportRequest
                                .getCustomColumnDefinitions()
                                .stream()
                                .filter(customColumnDefinition ->
                                        customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip()))
                                .findFirst()
                                .orElse(
                                        CustomColumnDefinition
                                                .builder()
                                                .columnName("Unknown")
                                                .build()
                                )
                                .getColumnName()
                )
                .series(BillReportLineSeries)
                .build();
    }
    /**
     * Builds the stacked bar report for the optional4 field.
     *
     * @param billListReportRequest
     * Object that contains all necessary information for given report
     * @return
     * BarReportResponse object(categories/labels, title..)
     * */
    public BarReportResponse getOptional4Bar(BillListReportRequest billListReportRequest, User user){

        // Mirrors getOptional3Bar but reads optional4. The branch thresholds, index rules and
        // "Other" handling are identical, so a change to one method needs the same change in the
        // other.
        ResourceBundle bundle = ResourceBundle.getBundle(
                "messages",
                new Locale(user.getLocale())
        );
        // the result is not used; the differences below are always computed
        Constants.Headers.RELATIVE_DATE_TYPES.contains(billListReportRequest.getDateType());
        // Inclusive difference as in getOptional3Bar: the raw minDfiff result plus one.
        Long difference = dateTimeUtility.minDfiff(billListReportRequest.getDateStart(), billListReportRequest.getDateEnd())+1L;
        int numberOfMonths = dateTimeUtility.getMonthDiff(billListReportRequest);
        // Row order sets series order through the LinkedHashMap grouping, and a null type fails
        // the grouping with NullPointerException.
        List<BarChartReportEntity> responseBillReportEntityLine = billDepartmentDetailBreakdownBarReportRepository.getBreakdownBar(billListReportRequest);
        ArrayList<BarChartSeriesEntity> BillReportLineSeries = new ArrayList<>();
        //group result by type
        Map<Object, List<BarChartReportEntity>> usageReportEntityListGroupByType =
                responseBillReportEntityLine.stream()
                        .collect(Collectors.groupingBy(BarChartReportEntity::getType, LinkedHashMap::new, Collectors.toList()));
        //prepare the category labels
        ArrayList<String> dateOptions = barChartUtility.prepareLabelList(billListReportRequest,bundle,usageReportEntityListGroupByType);
        // Calendar-month placement: month 1 goes to slot 0, and months outside
        // 1..dateOptions.size() throw IndexOutOfBoundsException.
        if(billListReportRequest.getDateType() == 7 || billListReportRequest.getDateType() == 6 || billListReportRequest.getDateType() == 5){
            for(int i = 0; i < usageReportEntityListGroupByType.keySet().size();i++){
                BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                busageReportLineSeries.setStack("1");
                //fill in months, find right month and set
                ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                // Groups are never empty, so get(0) exists. "Other" is skipped here and appended
                // last after the loop.
                if(!Objects.equals(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType(), "Other")){
                    busageReportLineSeries.setName(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType());
                    for(int j=0;j<usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).size();j++){
                        if(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional4()!=null){
                            // Overwrites on duplicate type and month; a null optional4 leaves the
                            // prefilled slot.
                            data.set(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getMonth().shortValue() -1,
                                    Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    busageReportLineSeries.setData(data);
                    BillReportLineSeries.add(busageReportLineSeries);
                }
            }
            // Only when "Other" rows exist. The bundle must then contain an "Other" key.
            if(usageReportEntityListGroupByType.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                for (int j = 0; j < usageReportEntityListGroupByType.get("Other").size(); j++) {
                    if(usageReportEntityListGroupByType.get("Other").get(j).getOptional4()!=null) {
                        data.set(usageReportEntityListGroupByType.get("Other").get(j).getMonth().shortValue() - 1,
                                Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get("Other").get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                    }
                }
                busageReportLineSeries.setStack("1");
                busageReportLineSeries.setName(bundle.getString("Other"));
                busageReportLineSeries.setData(data);
                BillReportLineSeries.add(busageReportLineSeries);
            }
        } else {
            // The thresholds overlap at 527040 and 527041, and this branch takes both.
            // numberOfMonths equal to 12 also forces the month layout.
            if(difference <= 527041L || numberOfMonths==12){
                for(int i = 0; i < usageReportEntityListGroupByType.keySet().size();i++){
                    BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                    busageReportLineSeries.setStack("1");
                    //fill in months, find right month and set
                    ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                    if(!Objects.equals(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType(), "Other")){
                        busageReportLineSeries.setName(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType());
                        for(int j=0;j<usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).size();j++){
                            if(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional4()!=null){
                                // getMonthOrder is used directly as a zero-based index, with no
                                // -1.
                                data.set(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getMonthOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }
                        }
                        busageReportLineSeries.setData(data);
                        BillReportLineSeries.add(busageReportLineSeries);
                    }
                }
                if(usageReportEntityListGroupByType.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                    BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                    ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                    for (int j = 0; j < usageReportEntityListGroupByType.get("Other").size(); j++) {
                        if(usageReportEntityListGroupByType.get("Other").get(j).getOptional4()!=null) {
                            data.set(usageReportEntityListGroupByType.get("Other").get(j).getMonthOrder(),
                                    Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get("Other").get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                        }
                    }
                    busageReportLineSeries.setStack("1");
                    busageReportLineSeries.setName(bundle.getString("Other"));
                    busageReportLineSeries.setData(data);
                    BillReportLineSeries.add(busageReportLineSeries);
                }
            } else {
                // Always true here, since the difference is already above 527041 in this branch.
                if(difference >= 527040L) {
                    for (int i = 0; i < usageReportEntityListGroupByType.keySet().size(); i++) {
                        BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                        busageReportLineSeries.setStack("1");
                        //fill in years, find right year and set
                        ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());

                        if(!Objects.equals(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType(), "Other")) {
                            busageReportLineSeries.setName(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(0).getType());
                            for (int j = 0; j < usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).size(); j++) {
                                if(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional4()!=null){
                                    // getYearOrder is used as a zero-based index; later rows for
                                    // the same type and year overwrite earlier ones.
                                    data.set(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getYearOrder(),
                                            Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get(usageReportEntityListGroupByType.keySet().toArray()[i]).get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                                }

                            }
                            busageReportLineSeries.setData(data);
                            BillReportLineSeries.add(busageReportLineSeries);
                        }
                    }
                    if(usageReportEntityListGroupByType.keySet().stream().anyMatch(key -> key.equals("Other"))) {
                        BarChartSeriesEntity busageReportLineSeries = new BarChartSeriesEntity();
                        ArrayList<Object> data = barChartUtility.fillWithZeros(dateOptions.size());
                        for (int j = 0; j < usageReportEntityListGroupByType.get("Other").size(); j++) {
                            if(usageReportEntityListGroupByType.get("Other").get(j).getOptional4()!=null) {
                                data.set(usageReportEntityListGroupByType.get("Other").get(j).getYearOrder(),
                                        Double.valueOf(Formatter.formatFloatingPoint(usageReportEntityListGroupByType.get("Other").get(j).getOptional4().toString(), billListReportRequest.getDigitsAfterFloatPoint())));
                            }

                        }
                        busageReportLineSeries.setStack("1");
                        busageReportLineSeries.setName(bundle.getString("Other"));
                        busageReportLineSeries.setData(data);
                        BillReportLineSeries.add(busageReportLineSeries);
                    }
                }
            }
        }


        // Same title lookup and "Unknown" fallback as getOptional3Bar.
        return BarReportResponse.builder()
                .categories(dateOptions)
                .reportTitle(
                        billListReportRequest
                                .getCustomColumnDefinitions()
                                .stream()
                                .filter(customColumnDefinition ->
                                        customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip()))
                                .findFirst()
                                .orElse(
                                        CustomColumnDefinition
                                                .builder()
                                                .columnName("Unknown")
                                                .build()
                                )
                                .getColumnName()
                )
                .yAxisTitle(
                        billListReportRequest
                                .getCustomColumnDefinitions()
                                .stream()
                                .filter(customColumnDefinition ->
                                        customColumnDefinition.getColumnPlaceholderName().equals(billListReportRequest.getSort().replace("-", "").strip()))
                                .findFirst()
                                .orElse(
                                        CustomColumnDefinition
                                                .builder()
                                                .columnName("Unknown")
                                                .build()
                                )
                                .getColumnName()
                )
                .series(BillReportLineSeries)
                .build();
    }
}
