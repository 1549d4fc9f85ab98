/*
 * Builds the company-level concurrent usage grid. Per-line-count usage rows from the repository
 * get a weighted overflow usage, are grouped by company id and reduced to one row of seven cells
 * per company, then filtered by the user's value filters, sorted, paged and wrapped in a
 * ReportResponse with headers, visibility and redirect actions. getCompanyListData drives the
 * flow: it calls setTotalUsageAndRate before grouping, checkValueFilter once per company, and
 * syncActionsWithDatatable after sorting so the action list follows the row order. The repository
 * rows are changed in place by setTotalUsageAndRate and then read back by the main method.
 */
package com.evberex.communicationsuite.services.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageCompanyReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageCompanyReportService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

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
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service whose three collaborators are set only by the constructor; no method stores
 * per-request state in fields.
 */
@Service
public class ConcurrentlyUsageCompanyReportService implements IConcurrentlyUsageCompanyReportService {
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private IConcurrentlyUsageCompanyReportRepository concurrentlyUsageCompanyReportRepository;
    /**
     * Returns one page of company rows. For each company, the channel count is how many rows,
     * counted from the last, it takes for their summed rate to reach the coverage. Traffic
     * overflow is the summed totalUsage of rows whose line count is above that channel count. The
     * last cell is 100 minus the rate that was reached.
     */
    @Override
    public ReportResponse getCompanyListData(CallListReportRequest request, User user) {
        String locale = user.getLocale();
        // This bundle supplies the translated header names and the Company header.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
        // Runs before the paging at the end reads the request's length.
        ReportHelper.setLengthWithTopParameter(request);
        ReportResponse result = new ReportResponse();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CONCURRENCY_LIST_HEADERS, bundle, request.getDurationType());
        // The coverage fills the :percent placeholder while the list still has its original
        // indexes; once Company is inserted at index 0, this header sits at index 4 and every
        // header lines up with the row cells.
        headers.set(3,headers.get(3).replaceAll(":percent",request.getCoverage().toString()));
        headers.add(0,  bundle.getString("Company_h"));
        List<ArrayList<String>> dataListTotal = new ArrayList<>();
        List<ArrayList<String>> dataList = new ArrayList<>();
        List<ConcurrentlyUsage> totalData = new ArrayList<>();
        float overflowThreshold = request.getCoverage();
        // The backward walk below depends on the order in which the repository returns each
        // company's rows.
        totalData = concurrentlyUsageCompanyReportRepository.getConcurrentlyUsageCompanyTotal(request);
        setTotalUsageAndRate(totalData);
        // groupingBy keeps each company's rows in repository order, but the map is a HashMap, so
        // company order is unspecified until the sort below.
        var entityListGroupedTotal = totalData.stream().collect(Collectors.groupingBy(w -> w.getId()));
        for (var entry : entityListGroupedTotal.entrySet()) {
            ArrayList<String> dataEntityList = new ArrayList<>();
            Float overflowRate = 0f;
            Integer channelCount = 0;
            boolean isOverflow = false;
            LocalDateTime.parse(request.getDateStart(), formatter);
            LocalDateTime.parse(request.getDateEnd(), formatter);
            // count channels from the last entry backwards until the accumulated rate reaches the coverage
            for (int i = entry.getValue().size() - 1; i >= 0; i--) {
                // The flag is checked before adding, so the row that pushes the sum to the
                // threshold is still counted. With coverage 90 and last three rates 50, 30 and 15,
                // the sums are 50, 80 and 95, giving channelCount 3 and an overflow cell of 100 -
                // 95 = 5%. If the sum never reaches the coverage, every row is counted.
                if (isOverflow) {
                    break;
                }
                overflowRate += entry.getValue().get(i).getTotalUsageRate();
                channelCount++;
                if (overflowRate >= overflowThreshold) {
                    isOverflow = true;
                }
            }
            // With rows at line counts 1, 2 and 3 whose totalUsage is 90, 20 and 0 and
            // channelCount 1, the overflow is 20 + 0 = 20.
            long trafficOverflow = 0l;
            for (var concurrentlyUsage : entry.getValue()) {
                if (concurrentlyUsage.getLineCount() > channelCount) {
                    trafficOverflow = trafficOverflow +
                            (concurrentlyUsage.getTotalUsage());
                }
            }
            // These six values become placeholders [1] to [6] in the filter; the max channel count
            // and usage come from the group's last row.
            int totalTraffic = entry.getValue().stream().mapToInt(ConcurrentlyUsage::getTotalTraffic).sum();
            int maxChannelCount = entry.getValue().get(entry.getValue().size() - 1).getLineCount();
            // secondTotal is read through its text form, so whatever numeric type it holds becomes
            // a double.
            double usage = Double.parseDouble(entry.getValue().get(entry.getValue().size() - 1).getSecondTotal().toString());
            int channelCountValue = channelCount;
            long trafficOverflowValue = trafficOverflow;
            float overflowRateValue = 100 - overflowRate;
            if (checkValueFilter(request, totalTraffic, maxChannelCount, usage, channelCountValue, trafficOverflowValue, overflowRateValue)) {
                // Seven cells in header order with Company first; the request's order column index
                // points into these cells.
                dataEntityList.add(entry.getValue().get(0).getOrganizationName());
                dataEntityList.add(String.valueOf(entry.getValue().stream().mapToInt(ConcurrentlyUsage::getTotalTraffic).sum()));
                dataEntityList.add(entry.getValue().get(entry.getValue().size() - 1).getLineCount().toString());
                // secondTotal is truncated to a long before it is formatted as a duration.
                dataEntityList.add(DateTimeUtility.setDurationOfReports(Long.valueOf((long) Double.parseDouble(entry.getValue().get(entry.getValue().size() - 1).getSecondTotal().toString())), request.getDurationType(),request.getDigitsAfterFloatPoint()));
                dataEntityList.add(channelCount.toString());
                dataEntityList.add(DateTimeUtility.setDurationOfReports(Long.valueOf(trafficOverflow), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                dataEntityList.add(Formatter.formatRate(String.valueOf(100 - overflowRate), request.getDigitsAfterFloatPoint())+"%");
                dataListTotal.add(dataEntityList);
                // One action per kept row, with the company name as text and its id as value,
                // built in the same order as the rows.
                Map<String, Map<String, String>> actions = new HashMap<>();
                Map<String, String> company = new HashMap<>();
                company.put("text", entry.getValue().get(0).getOrganizationName());
                company.put("value", entry.getValue().get(0).getId().toString());
                actions.put("company", company);
                actionValues.add(actions);
            }
        }
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("concurrently-usage-site");
        // Clicking a row redirects to the site report; the values set here are replaced once the
        // rows are sorted.
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "concurrently-usage-company", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);
        dataList = dataListTotal;
        // Taken before paging, so the totals count every row that passed the filter.
        int countSize = dataList.size();
        int order = request.getOrderColumnIndex();
        try {
            // Probes the first row's cell: if it parses as a number, rows are compared as doubles,
            // otherwise as text. An empty list makes get(0) throw, and the catch then sorts the
            // empty list with no effect.
            Float.parseFloat(dataList.get(0).get(order));
            if (request.getOrderSortKeyword().equals("asc")) {
                dataList.sort((l1, l2) -> Double.valueOf(l1.get(order)).compareTo(Double.valueOf(l2.get(order))));
            } else
                dataList.sort((l1, l2) -> Double.valueOf(l2.get(order)).compareTo(Double.valueOf(l1.get(order))));
        } catch (Exception e) {
            if (request.getOrderSortKeyword().equals("asc")) {
                dataList.sort((l1, l2) -> l1.get(order).compareTo(l2.get(order)));
            } else
                dataList.sort((l1, l2) -> l2.get(order).compareTo(l1.get(order)));
        }
        // Reorders the actions to match the sorted rows; the action list is not paged, so it
        // covers every filtered row.
        actionValues = syncActionsWithDatatable(dataList, actionValues);
        routeDetail.setValues(actionValues);
        int start = request.getStart();
        int end = request.getLength() + start;
        // A start past the end gives an empty page instead of a subList exception.
        if (start > dataList.size()) {
            dataList = new ArrayList<>();
        } else {
            // The end is capped at the list size. With start 0 and length 10, rows 0 to 9 are returned.
            // A start equal to the size gives an empty page.
            dataList = dataList.subList(start, Math.max(0, Math.min(end, dataList.size())));
        }
        ArrayList<Boolean> visibility = new ArrayList<>();
        JSONObject columnVisibility;
        try {
            // Falls back to defaults when stored visibility can't be read or its column count
            // differs from the header count.
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "concurrently-usage-company");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                // In the defaults, columns whose header text contains % are hidden.
                if (headers.get(i).contains("%")) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }
        for (int i = 0; i < headers.size(); i++) {
            // Keys are column indexes as text; a value whose text is "true" in any case shows the
            // column, anything else hides it.
            visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }
        // recordsFiltered is the count of rows that passed the value filter, taken before paging and
        // adjusted for top. recordsTotal is that same count before paging.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(countSize)), request.getTop());
        result.setRecordsFiltered(count);
        result.setRecordsTotal(Long.parseLong(String.valueOf(countSize)));
        result.setData(dataList);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "concurrently-usage-company"));
        result.setDraw(0);
        result.setReportId("concurrently-usage-company");
        // One column is pinned on the left and none on the right.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        // Only the first ten characters, the yyyy-MM-dd part of each request date, are shown,
        // joined with " / ".
        result.setStartDate(request.getDateStart().substring(0, 10) + " / ");
        result.setEndDate(request.getDateEnd().substring(0, 10));
        result.setVisibility(visibility);
        result.setReportTitle("Concurrent Usage");
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setActions(actions);
        return result;
    }

    /**
     * Sets each row's totalUsage from the same organization's rows at higher line counts: each
     * adds (its line count minus this row's) times its secondTotal as an int. For line counts 1, 2
     * and 3 with secondTotal 100, 50 and 20, row 1 gets 1×50 + 2×20 = 90, row 2 gets 1×20 = 20 and
     * row 3 gets 0. Rows are matched by organization name, not id, and the whole list is scanned
     * once per row.
     */
    public void setTotalUsageAndRate(List<ConcurrentlyUsage> totalData){
        // usage of the same organization above this line count, weighted by the number of extra lines
        for (var concurrentlyUsage : totalData) {
            Long totalUsage = totalData.stream().filter(o -> o.getLineCount() > concurrentlyUsage.getLineCount()
                    && Objects.equals(o.getOrganizationName(), concurrentlyUsage.getOrganizationName())).
                    mapToLong(x -> (x.getLineCount() - concurrentlyUsage.getLineCount()) * x.getSecondTotal().intValue()).sum();
            concurrentlyUsage.setTotalUsage(totalUsage);
        }
    }
    /**
     * Returns true when the company passes every value filter, and at once when the filter list is
     * null or empty. Each filter's min and max are SpEL expressions where [1] to [6] stand for
     * total traffic, max channel count, usage, channel count, traffic overflow and overflow rate.
     * The filter id picks which of those values is tested; ids outside 1 to 6 are skipped.
     */
    public boolean checkValueFilter(CallListReportRequest request, int totalTraffic, int maxChannelCount, double usage,
                                    int channelCountValue, long trafficOverflowValue, float overflowRateValue){
        var parser = new SpelExpressionParser();
        // The read-only simple context allows literals and arithmetic in the expressions but no
        // type references, constructors or bean references.
        EvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().build();
        if(CollectionUtils.isEmpty(request.getValueFilters())){
            return true;
        }
        for (int i = 0; i < request.getValueFilters().size(); i++) {
            String min = request.getValueFilters().get(i).getMin();
            String max = request.getValueFilters().get(i).getMax();
            // The bracket is escaped so the literal token [1] is matched rather than a character
            // class; numbers are inserted as Java prints them, so a double such as usage carries a
            // decimal point.
            min = min.replaceAll("\\[1]",String.valueOf(totalTraffic));
            min = min.replaceAll("\\[2]",String.valueOf(maxChannelCount));
            min = min.replaceAll("\\[3]",String.valueOf(usage));
            min = min.replaceAll("\\[4]",String.valueOf(channelCountValue));
            min = min.replaceAll("\\[5]",String.valueOf(trafficOverflowValue));
            min = min.replaceAll("\\[6]",String.valueOf(overflowRateValue));
            if (!StringUtils.isBlank(max)) {
                // For example, with max channel count 10 and a max of "[2]-1", the expression
                // becomes "10-1" and evaluates to 9.
                max = max.replaceAll("\\[1]",String.valueOf(totalTraffic));
                max = max.replaceAll("\\[2]",String.valueOf(maxChannelCount));
                max = max.replaceAll("\\[3]",String.valueOf(usage));
                max = max.replaceAll("\\[4]",String.valueOf(channelCountValue));
                max = max.replaceAll("\\[5]",String.valueOf(trafficOverflowValue));
                max = max.replaceAll("\\[6]",String.valueOf(overflowRateValue));
            }
            if (!StringUtils.isBlank(max)) {
                // With a max, the value must lie in the inclusive range from min to max, or the
                // company is dropped.
                if (request.getValueFilters().get(i).getId() == 1) {
                    if (totalTraffic < parser.parseExpression(min).getValue(context, Integer.class) || totalTraffic > parser.parseExpression(max).getValue(context, Integer.class))
                        return false;
                }
                else if (request.getValueFilters().get(i).getId() == 2) {
                    if (maxChannelCount < parser.parseExpression(min).getValue(context, Integer.class) || maxChannelCount > parser.parseExpression(max).getValue(context, Integer.class))
                        return false;
                }
                else if (request.getValueFilters().get(i).getId() == 3) {
                    // Ids 3 and 6 apply the same inclusive range, written as a pass test.
                    if (usage >= parser.parseExpression(min).getValue(context, Double.class) && usage <= parser.parseExpression(max).getValue(context, Double.class))
                        continue;
                    else
                        return false;
                }
                else if (request.getValueFilters().get(i).getId() == 4) {
                    if (channelCountValue < parser.parseExpression(min).getValue(context, Integer.class) || channelCountValue > parser.parseExpression(max).getValue(context, Integer.class))
                        return false;
                }
                else if (request.getValueFilters().get(i).getId() == 5) {
                    if (trafficOverflowValue < parser.parseExpression(min).getValue(context, Long.class) || trafficOverflowValue > parser.parseExpression(max).getValue(context, Long.class))
                        return false;
                }
                else if (request.getValueFilters().get(i).getId() == 6) {
                    if (overflowRateValue >= parser.parseExpression(min).getValue(context, Float.class) && overflowRateValue <= parser.parseExpression(max).getValue(context, Float.class))
                        continue;
                    else
                        return false;
                }
            }
            else {
                // Without a max, the company is dropped when the value equals min. The six checks
                // are separate ifs, but only the one matching the id can fire. For ids 3, 5 and 6,
                // min is converted to an Integer before the comparison.
                if (request.getValueFilters().get(i).getId() == 1)
                    if (totalTraffic == parser.parseExpression(min).getValue(context, Integer.class))
                        return false;
                if (request.getValueFilters().get(i).getId() == 2)
                    if (maxChannelCount == parser.parseExpression(min).getValue(context, Integer.class))
                        return false;
                if (request.getValueFilters().get(i).getId() == 3)
                    if (usage == parser.parseExpression(min).getValue(context, Integer.class))
                        return false;
                if (request.getValueFilters().get(i).getId() == 4)
                    if (channelCountValue == parser.parseExpression(min).getValue(context, Integer.class))
                        return false;
                if (request.getValueFilters().get(i).getId() == 5)
                    if (trafficOverflowValue == parser.parseExpression(min).getValue(context, Integer.class))
                        return false;
                if (request.getValueFilters().get(i).getId() == 6)
                    if (overflowRateValue == parser.parseExpression(min).getValue(context, Integer.class))
                        return false;
            }
        }
        return true;
    }
    /**
     * Rebuilds the action list in row order: for each row, every action whose company text matches
     * the row's first cell, ignoring case, is added. With distinct names this gives one action per
     * row in the same order. If two companies share a name, each of their rows adds both actions.
     */
    public ArrayList<Map<String, Map<String, String>>> syncActionsWithDatatable(List<ArrayList<String>> dataList,
                                                                                ArrayList<Map<String, Map<String, String>>> actionValues) {
        ArrayList<Map<String, Map<String, String>>> newActionValues = new ArrayList<>();
        for (var data : dataList) {
            String company = data.get(0);
            for (var action : actionValues) {
                if (action.get("company").get("text").equalsIgnoreCase(company))
                    newActionValues.add(action);
            }
        }
        return newActionValues;
    }

    /**
     * Spring passes the three collaborators through this constructor.
     */
    public ConcurrentlyUsageCompanyReportService(final IReportOptionsService reportOptionsService,
                                                 final HeaderUtility headerUtility,
                                                 final IConcurrentlyUsageCompanyReportRepository concurrentlyUsageCompanyReportRepository) {
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.concurrentlyUsageCompanyReportRepository = concurrentlyUsageCompanyReportRepository;
    }
}
