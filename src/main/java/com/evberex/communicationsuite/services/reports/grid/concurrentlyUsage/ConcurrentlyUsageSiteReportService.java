/*
 * Builds the per-site concurrent usage grid by grouping the repository's usage rows by site id and
 * reducing each group to one row of seven formatted columns. setTotalUsageAndRate first fills in
 * each row's total usage. The main loop then derives three values per site: the channel count
 * needed to reach the requested coverage, the traffic above that count, and the remaining overflow
 * rate. checkValueFilter drops sites whose values fail the request's value filters. The kept rows
 * are sorted by the requested column, and their redirect actions are reordered to match through
 * syncActionsWithDatatable. Only after that is the page cut out and wrapped in a ReportResponse
 * with headers and column visibility.
 */
package com.evberex.communicationsuite.services.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageSiteReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageSiteReportService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ConcurrentlyUsageSiteReportService implements IConcurrentlyUsageSiteReportService {

    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;

    private IConcurrentlyUsageSiteReportRepository concurrentlyUsageSiteReportRepository;

    @Override
    public ReportResponse getSiteListData(final CallListReportRequest request, final User user) {
        String locale = user.getLocale();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
        ReportHelper.setLengthWithTopParameter(request);
        ReportResponse result = new ReportResponse();
        // Both request dates must be in this pattern or LocalDateTime.parse throws, and the start
        // and end date strings set on the result later take their first 10 characters as the date
        // part.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CONCURRENCY_LIST_HEADERS, bundle, request.getDurationType());
        // The placeholder in header 3 is filled with the coverage value, for example 80.0 gives
        // "80.0", before the site number header is inserted at index 0, so in the final header
        // list it sits at index 4.
        headers.set(3, headers.get(3).replaceAll(":percent", request.getCoverage().toString()));
        headers.add(0, bundle.getString("Site_Number"));

        List<ArrayList<String>> dataListTotal = new ArrayList<>();
        List<ArrayList<String>> dataList = new ArrayList<>();
        List<ConcurrentlyUsage> totalData = new ArrayList<>();
        float overflowThreshold = request.getCoverage();
        // setTotalUsageAndRate has to run before the per-site loop, because the overflow traffic
        // sum below reads the totalUsage it writes into each row.
        totalData = concurrentlyUsageSiteReportRepository.getConcurrentlyUsageSiteTotal(request);
        setTotalUsageAndRate(totalData);
        // Each list keeps the repository's row order within a site, but the order of the sites in
        // the map is not defined; the sort further down decides the final row order.
        final Map<Object, List<ConcurrentlyUsage>> entityListGroupedTotal = totalData
                .stream()
                .collect(Collectors.groupingBy(w -> w.getId()));
        for (Map.Entry<Object, List<ConcurrentlyUsage>> entry : entityListGroupedTotal.entrySet()) {
            ArrayList<String> dataEntityList = new ArrayList<>();
            Float overflowRate = Float.valueOf(0);
            Integer channelCount = 0;
            Float overflowRateTotal = Float.valueOf(0);
            Float overflowRateTotalVertical = Float.valueOf(0);
            boolean isOverflow = false;
            long totalUsage = 0;
            totalUsage = entry.getValue().stream().filter(o -> o.getLineCount() > 0).mapToInt(ConcurrentlyUsage::getSecondTotal).sum();
            LocalDateTime startDateTime = LocalDateTime.parse(request.getDateStart(), formatter);
            LocalDateTime endDateTime = LocalDateTime.parse(request.getDateEnd(), formatter);

            // Calculate the duration between the start and end times
            Duration duration = Duration.between(startDateTime, endDateTime);
            long dateTotalSecond = duration.getSeconds();
            // Walks the site's rows from last to first, adding each row's usage rate until the
            // running total reaches the coverage threshold; for example, rates 10, 30, 60 with
            // coverage 80 give 60 and then 90, so the loop stops with channelCount 2.
            for (int i = entry.getValue().size() - 1; i >= 0 && !isOverflow; i--) {

                overflowRate += entry.getValue().get(i).getTotalUsageRate();
                channelCount++;
                if (overflowRate >= overflowThreshold) {
                    isOverflow = true;
                }
            }

            long trafficOverflow = 0;
            // Overflow traffic is the sum of the precomputed totalUsage of every row whose line
            // count is above the channel count that met the coverage.
            for (ConcurrentlyUsage u : entry.getValue()) {
                if (u.getLineCount() > channelCount) {
                    trafficOverflow += u.getTotalUsage();
                }
            }
            int totalTraffic = entry.getValue()
                    .stream()
                    .mapToInt(ConcurrentlyUsage::getTotalTraffic)
                    .sum();

            // The maximum channel count and the usage seconds are both read from the group's last
            // row, so they depend on the order in which the repository returns the rows.
            int maxChannelCount = entry.getValue().get(entry.getValue().size() - 1).getLineCount();
            double usage = Double.parseDouble(entry.getValue()
                    .get(entry.getValue().size() - 1)
                    .getSecondTotal().toString());
            int channelCountValue = channelCount;
            long trafficOverflowValue = trafficOverflow;
            // The overflow rate shown is what the walk above did not cover; in the 10, 30, 60
            // example it is 100 - 90 = 10.
            float overflowRateValue = 100 - overflowRate;
            // The filter sees the same values that are shown in the row, and the site is only
            // added to the grid and to the actions when every filter passes.
            if (checkValueFilter(request, totalTraffic, maxChannelCount, usage,
                    channelCountValue,trafficOverflowValue,overflowRateValue)) {

                // The column order here must match the header order after the site number header
                // was prepended: site name, traffic, max channel count, usage, channel count,
                // overflow traffic and overflow rate.
                dataEntityList.add(entry.getValue().get(0).getOrganizationName());
                dataEntityList.add(String.valueOf(entry.getValue()
                        .stream()
                        .mapToInt(ConcurrentlyUsage::getTotalTraffic)
                        .sum()));
                dataEntityList.add(entry.getValue()
                        .get(entry.getValue().size() - 1)
                        .getLineCount()
                        .toString());
                dataEntityList.add(DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(entry.getValue()
                                .get(entry.getValue().size() - 1)
                                .getSecondTotal().toString())),
                        request.getDurationType(), request.getDigitsAfterFloatPoint()));
                dataEntityList.add(channelCount.toString());
                dataEntityList.add(DateTimeUtility.setDurationOfReports(trafficOverflow, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                dataEntityList.add(Formatter.formatRate(String.valueOf(100 - overflowRate), request.getDigitsAfterFloatPoint()) + "%");
                dataListTotal.add(dataEntityList);
                // Each kept site gets a redirect action holding its name and id, added in the same
                // order as its grid row so the two lists can be matched again after sorting.
                Map<String, Map<String, String>> actions = new HashMap<>();
                Map<String, String> site = new HashMap<>();
                site.put("text", entry.getValue().get(0).getOrganizationName());
                site.put("value", entry.getValue().get(0).getId().toString());
                actions.put("site", site);
                actionValues.add(actions);
            }
        }
        // A single redirect route to the all-sites concurrent usage report, whose column comes
        // from the user's saved order for this report with 0 passed as the fallback index.
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("concurrently-usage-all");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "concurrently-usage-site", 0));
        actions.add(routeDetail);
        dataList = dataListTotal;
        int countSize = dataList.size();
        int order = request.getOrderColumnIndex();
        // If the first row's sort cell parses as a number, rows are compared as doubles; any
        // exception, including a later cell that does not parse, a cell such as "10%" or an empty
        // list, falls back to plain string comparison.
        try {
            Float.parseFloat(dataList.get(0).get(order));
            if(request.getOrderSortKeyword().equals("asc")){
                dataList.sort((l1, l2) ->{
                    return Double.valueOf(l1.get(order)).compareTo(Double.valueOf(l2.get(order)));
                });
            }
            else{
                dataList.sort((l1, l2) -> {
                    return Double.valueOf(l2.get(order)).compareTo(Double.valueOf(l1.get(order)));
                });
            }
        } catch (Exception e) {
            if(request.getOrderSortKeyword().equals("asc")){
                dataList.sort((l1, l2) -> {
                    return l1.get(order).compareTo(l2.get(order));
                });
            }
            else{
                dataList.sort((l1, l2) -> {
                    return l2.get(order).compareTo(l1.get(order));
                });
            }
        }
        // Actions are realigned with the full sorted list, not with the page, so their order
        // follows the sorted rows before paging cuts the data down.
        actionValues = syncActionsWithDatatable(dataList,actionValues);
        routeDetail.setValues(actionValues);
        // A start past the row count yields an empty page; otherwise the end is clamped to the
        // list size, so start 20 with length 10 over 25 rows returns rows 20 to 24.
        int start = request.getStart();
        int end = request.getLength() + start;
        if(start > dataList.size()){
            dataList = new ArrayList<>();
        }else {
            dataList = dataList.subList(start, Math.max(0, Math.min(end, dataList.size())));
        }
        ArrayList<Boolean> visibility = new ArrayList<>();
        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(),"concurrently-usage-site");

            // A stored visibility whose entry count differs from the header count is treated like
            // a failed lookup, and the defaults below hide every column whose header contains a
            // percent sign.
            if(columnVisibility.length() != headers.size()){
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                if(headers.get(i).contains("%")){
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }
        for (int i = 0; i < headers.size(); i++) {
            visibility.add(Boolean.valueOf(Boolean.parseBoolean(columnVisibility.get(""+i).toString())));
        }
        // The filtered count is derived from the number of rows before paging and the request's
        // top value, while the total count is that number unchanged.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(countSize)),request.getTop());
        result.setRecordsFiltered(count);
       result.setRecordsTotal(Long.parseLong(String.valueOf(countSize)));
        result.setData(dataList);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user,"concurrently-usage-site"));
        result.setDraw(0);
        result.setReportId("concurrently-usage-site");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setStartDate(request.getDateStart().substring(0,10) + " / ");
        result.setEndDate(request.getDateEnd().substring(0,10));
        result.setVisibility(visibility);
        result.setReportTitle("Concurrent Usage");
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setActions(actions);
        return result;
    }

    /**
     * Sets each row's totalUsage to the seconds spent above its line count by the rows with higher
     * line counts, with rows matched by organization name rather than by id. For example, line
     * counts 1, 2, 3 with 100, 50, 20 seconds give the first row (2-1)*50 + (3-1)*20 = 90 and the
     * last row 0.
     */
    public void setTotalUsageAndRate(List<ConcurrentlyUsage> totalData){
        for(ConcurrentlyUsage u : totalData){
            Long totalUsage = totalData.stream()
                    .filter(o -> o.getLineCount() > u.getLineCount() &&
                            Objects.equals(o.getOrganizationName(), u.getOrganizationName()))
                    .mapToLong(x -> (x.getLineCount() - u.getLineCount()) *
                            x.getSecondTotal())
                    .sum();
            u.setTotalUsage(totalUsage);

        }

    }

    /**
     * Returns false as soon as any value filter rejects the site, and true when there are no
     * filters or all of them pass; a filter id outside 1 to 6 never rejects. Each filter's min and
     * max are expressions that can refer to the site's values.
     */
    public boolean checkValueFilter(final CallListReportRequest request,final int totalTraffic,final int maxChannelCount,
                                    final double usage,final int channelCountValue,final long trafficOverflowValue,
                                    final float overflowRateValue){

        ExpressionParser parser = new SpelExpressionParser();
        // Filter bounds are plain arithmetic; no type references or method calls are allowed
        EvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().build();
        if (CollectionUtils.isEmpty(request.getValueFilters())) {
            return true;
        }
        for(int i=0; i<request.getValueFilters().size(); i++) {
            String min = request.getValueFilters().get(i).getMin();
            String max = request.getValueFilters().get(i).getMax();

            // The placeholders [1] to [6] stand for total traffic, max channel count, usage,
            // channel count, overflow traffic and overflow rate, so a min of "[2]-1" with a max
            // channel count of 8 becomes "8-1" and evaluates to 7.
            min = min.replaceAll("\\[1]", String.valueOf(totalTraffic));
             min =  min.replaceAll("\\[2]", String.valueOf(maxChannelCount));
             min =  min.replaceAll("\\[3]", String.valueOf(usage));
             min =  min.replaceAll("\\[4]", String.valueOf(channelCountValue));
             min =  min.replaceAll("\\[5]", String.valueOf(trafficOverflowValue));
            min =  min.replaceAll("\\[6]", String.valueOf(overflowRateValue));
            // A blank max is left unchanged, and that blankness is what selects the exclusion
            // branch below.
            if(!StringUtils.isBlank(max)) {
                max = max.replaceAll("\\[1]", String.valueOf(totalTraffic));
                max = max.replaceAll("\\[2]", String.valueOf(maxChannelCount));
                max = max.replaceAll("\\[3]", String.valueOf(usage));
                max = max.replaceAll("\\[4]", String.valueOf(channelCountValue));
                max = max.replaceAll("\\[5]", String.valueOf(trafficOverflowValue));
                max = max.replaceAll("\\[6]", String.valueOf(overflowRateValue));
            }

            // With a max present the filter is an inclusive range: the value must lie between the
            // evaluated min and max, both ends included, or the site is rejected.
            if(!StringUtils.isBlank(max)) {
                if (request.getValueFilters().get(i).getId() == 1 &&
                        (totalTraffic < parser.parseExpression(min).getValue(context, Integer.class) || totalTraffic > parser.parseExpression(max).getValue(context, Integer.class))) {
                    return false;
                }
                if (request.getValueFilters().get(i).getId() == 2 &&
                        (maxChannelCount < parser.parseExpression(min).getValue(context, Integer.class) || maxChannelCount > parser.parseExpression(max).getValue(context, Integer.class))) {
                    return false;
                }

                if (request.getValueFilters().get(i).getId() == 3 &&
                        (!(usage >= parser.parseExpression(min).getValue(context, Double.class)) || !(usage <= parser.parseExpression(max).getValue(context, Double.class)))) {
                    return false;
                }

                if (request.getValueFilters().get(i).getId() == 4 &&
                        (channelCountValue < parser.parseExpression(min).getValue(context, Integer.class) || channelCountValue > parser.parseExpression(max).getValue(context, Integer.class))) {
                    return false;
                }

                if (request.getValueFilters().get(i).getId() == 5 &&
                        (trafficOverflowValue < parser.parseExpression(min).getValue(context, Long.class) || trafficOverflowValue > parser.parseExpression(max).getValue(context, Long.class))) {
                    return false;
                }

                if (request.getValueFilters().get(i).getId() == 6 &&
                        (!(overflowRateValue >= parser.parseExpression(min).getValue(context, Float.class)) || !(overflowRateValue <= parser.parseExpression(max).getValue(context, Float.class)))) {
                    return false;
                }

            }
            else {
                // Without a max the filter works as an exclusion: the site is rejected only when
                // its value equals the evaluated min, which is converted to an Integer here even
                // for the usage and rate values.
                if (request.getValueFilters().get(i).getId() == 1 && totalTraffic == parser.parseExpression(min).getValue(context, Integer.class)) {
                    return false;

                }
                if (request.getValueFilters().get(i).getId() == 2 && maxChannelCount == parser.parseExpression(min).getValue(context, Integer.class)) {
                    return false;
                }

                if (request.getValueFilters().get(i).getId() == 3 && usage == parser.parseExpression(min).getValue(context, Integer.class)) {
                    return false;
                }

                if (request.getValueFilters().get(i).getId() == 4 && channelCountValue == parser.parseExpression(min).getValue(context, Integer.class)) {
                    return false;
                }

                if (request.getValueFilters().get(i).getId() == 5 && trafficOverflowValue == parser.parseExpression(min).getValue(context, Integer.class)) {
                    return false;
                }

                if (request.getValueFilters().get(i).getId() == 6 && overflowRateValue == parser.parseExpression(min).getValue(context, Integer.class)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Rebuilds the action list in the order of the given rows by matching each row's first cell,
     * the site name, against the action's site text without regard to case; a name shared by
     * several actions adds all of them for each matching row.
     */
    public ArrayList<Map<String, Map<String, String>>> syncActionsWithDatatable(
            final List<ArrayList<String>> dataList,final ArrayList<Map<String, Map<String, String>>> actionValues){

        ArrayList<Map<String, Map<String, String>>> newActionValues = new ArrayList<>();
        for (ArrayList<String>data : dataList){
            String site = data.get(0);
            for (Map<String, Map<String, String>> action: actionValues){
                if(action.get("site").get("text").equalsIgnoreCase(site)){
                    newActionValues.add(action);
                }
            }
        }

        return newActionValues;
    }

    /**
     * Spring supplies the report options service, header utility and site repository through this
     * constructor.
     */
    public ConcurrentlyUsageSiteReportService(final IReportOptionsService reportOptionsService,
                                              final HeaderUtility headerUtility,
                                              final IConcurrentlyUsageSiteReportRepository concurrentlyUsageSiteReportRepository){
        this. reportOptionsService = reportOptionsService;
        this. headerUtility = headerUtility;
        this. concurrentlyUsageSiteReportRepository = concurrentlyUsageSiteReportRepository;
    }
}
