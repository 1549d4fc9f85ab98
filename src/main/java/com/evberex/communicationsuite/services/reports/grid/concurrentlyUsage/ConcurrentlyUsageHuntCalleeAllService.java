/*
 * Builds the hunt-group concurrent-usage grid. It fetches usage rows per line count, fills each
 * row's cumulative usage with setTotalUsageAndRate, then groups rows by id. Each group becomes one
 * table row holding the channel count needed to reach the requested coverage and the traffic above
 * it. Rows that pass checkValueFilter are sorted by the requested column, paged by start and
 * length, and returned in a ReportResponse with headers, column visibility and counts.
 * setTotalUsageAndRate must run before the grouping loop, because the loop reads the totals it
 * writes; syncActionsWithDatatable separately keeps only the action entries whose company appears
 * in a set of rows.
 */
package com.evberex.communicationsuite.services.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageHuntCalleeAllRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageHuntCalleeAllService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ConcurrentlyUsageHuntCalleeAllService
        implements
            IConcurrentlyUsageHuntCalleeAllService {
    private HeaderUtility headerUtility;

    private IReportOptionsService reportOptionsService;

    private IConcurrentlyUsageHuntCalleeAllRepository
            concurrentlyUsageHuntCalleeAllRepository;

    @Override
    public ReportResponse getConcurrentHuntData(CallListReportRequest request, User user) {
        String locale = user.getLocale();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
        // Runs before anything reads the request, so the length used for paging at the end of this
        // method is whatever this call leaves on the request.
        ReportHelper.setLengthWithTopParameter(request);
        ReportResponse result = new ReportResponse();
        ArrayList<String> headers =
                headerUtility.prepareHeaderNames(Constants.Headers.CONCURRENCY_HUNT_CALLEE_LIST_HEADERS, bundle,
                        request.getDurationType());
        // The fourth header carries a ":percent" placeholder that is replaced with the coverage
        // value, e.g. coverage 80.0 puts "80.0" into that header; the prepared list must have at
        // least four entries.
        headers.set(3, headers.get(3).replaceAll(":percent", request.getCoverage().toString()));
        List<ArrayList<String>> dataList;
        List<ArrayList<String>> dataListTotal = new ArrayList<>();
        // Coverage is the cumulative usage-rate target that the per-group channel count below must
        // reach, compared directly against summed getTotalUsageRate values.
        float overflowThreshold = request.getCoverage();

        List<ConcurrentlyUsage> totalData = concurrentlyUsageHuntCalleeAllRepository.getConcurrentlyUsageHuntTotal(request);
        // Must run before the grouping loop: it writes each row's totalUsage, which the
        // traffic-overflow sum reads.
        setTotalUsageAndRate(totalData);
        // Group iteration order is unspecified, which is harmless because rows are sorted later;
        // inside a group the repository order is kept, and the code treats the last element as the
        // one with the highest line count.
        Map<Object, List<ConcurrentlyUsage>> entityListGroupedTotal =
                totalData.stream().collect(Collectors.groupingBy(w -> w.getId()));

        for (Map.Entry<Object, List<ConcurrentlyUsage>> entry : entityListGroupedTotal.entrySet()) {
            ArrayList<String> dataEntityList = new ArrayList<>();
            Float overflowRate = 0f;
            Integer channelCount = 0;
            boolean isOverflow = false;
            // Walks the group's rates from the last row backward, counting one channel per row
            // until the running sum reaches the threshold; e.g. tail rates 50, 30, 15 with
            // threshold 80 stop after two rows with channelCount 2 and overflowRate 80. If the
            // threshold is never reached, every row in the group is counted.
            for (int i = entry.getValue().size() - 1; i >= 0 && !isOverflow; i--) {
                overflowRate += entry.getValue().get(i).getTotalUsageRate();
                channelCount++;
                if (overflowRate >= overflowThreshold) {
                    isOverflow = true;
                }
            }
            long trafficOverflow = 0L;
            // Sums the precomputed totalUsage of only those rows whose line count is above the
            // channel count found above.
            for (ConcurrentlyUsage concurrentlyUsage : entry.getValue()) {
                if (concurrentlyUsage.getLineCount() > channelCount) {
                    trafficOverflow += concurrentlyUsage.getTotalUsage();
                }
            }

            int totalTraffic = entry.getValue().stream().mapToInt(ConcurrentlyUsage::getTotalTraffic).sum();
            int maxChannelCount = entry.getValue().get(entry.getValue().size() - 1).getLineCount();
            double usage = Double.parseDouble(
                    entry.getValue().get((entry.getValue().size() - 1)).getSecondTotal().toString());
            int channelCountValue = channelCount;
            long trafficOverflowValue = trafficOverflow;
            // The shown rate is the uncovered share: with overflowRate 80 it is 20.
            float overflowRateValue = 100f - overflowRate;
            // Rows that fail any value filter are dropped before sorting and counting, so they
            // affect neither the record counts nor paging.
            if (checkValueFilter(request, totalTraffic, maxChannelCount, usage, channelCountValue, trafficOverflowValue,
                    overflowRateValue)) {
                // The list positions built here are what the sort column index refers to, and
                // syncActionsWithDatatable matches on position 0, the organization name taken from
                // the group's first row.
                dataEntityList.add(entry.getValue().get(0).getOrganizationName());
                dataEntityList.add(String.valueOf(
                        entry.getValue().stream().mapToInt(ConcurrentlyUsage::getTotalTraffic).sum()));
                dataEntityList.add(entry.getValue().get((entry.getValue().size() - 1)).getLineCount().toString());
                dataEntityList.add(DateTimeUtility.setDurationOfReports(
                                (long) Double.parseDouble(
                                        entry.getValue().get((entry.getValue().size() - 1)).getSecondTotal().toString()),
                                request.getDurationType(),
                                request.getDigitsAfterFloatPoint()
                        )
                );
                dataEntityList.add(channelCount.toString());
                dataEntityList.add(DateTimeUtility.setDurationOfReports(trafficOverflow, request.getDurationType(),
                        request.getDigitsAfterFloatPoint()));
                dataEntityList.add(Formatter.formatRate(String.valueOf(100f - overflowRate), request.getDigitsAfterFloatPoint()) + "%");
                // For date types 1, 3, 5, 7, 8 and 13 an eighth column with the first row's hunt
                // subscribers is added; for any other date type the row has seven entries.
                if (request.getDateType() == 1 || request.getDateType() == 3 || request.getDateType() == 5 || request.getDateType() == 7 || request.getDateType() == 8 ||
                        request.getDateType() == 13) {
                    dataEntityList.add(entry.getValue().get(0).getHuntSubcribers().toString());
                }

                dataListTotal.add(dataEntityList);

            }
        }

        dataList = dataListTotal;
        // Taken before paging, so both counts reflect every row that passed the filters.
        int countSize = dataList.size();
        int order = request.getOrderColumnIndex();
        try {
            // Probes the first row's sort column: if it parses as a number, rows are sorted
            // numerically, descending unless the keyword is "asc". Any failure falls into the
            // catch and sorts as plain strings; this includes an empty list (get(0) throws), a
            // later non-numeric value hit during the numeric sort, and a rate ending in "%".
            Float.parseFloat(dataList.get(0).get(order));
            if (request.getOrderSortKeyword().equals("asc"))
                dataList.sort((l1, l2) -> Double.valueOf(l1.get(order)).compareTo(
                        Double.valueOf(l2.get(order))));
            else
                dataList.sort((l1, l2) -> Double.valueOf(l2.get(order)).compareTo(
                        Double.valueOf(l1.get(order))));
        } catch (Exception e) {
            if (request.getOrderSortKeyword().equals("asc"))
                dataList.sort((l1, l2) -> l1.get(order).compareTo(l2.get(order)));
            else
                dataList.sort((l1, l2) -> l2.get(order).compareTo(l1.get(order)));
        }

        int start = request.getStart();
        int end = request.getLength() + start;
        // A start past the end gives an empty page; otherwise the end is clamped to the size, e.g.
        // 25 rows with start 20 and length 10 give rows 20 to 24, and a start equal to the size
        // gives an empty sublist.
        if (start > dataList.size())
            dataList = new ArrayList<>();

        else
            dataList =
                    dataList.subList(start,
                            Math.max(0, Math.min(end, dataList.size())));

        ArrayList<Boolean> visibility = new ArrayList<>();
        JSONObject columnVisibility;
        try {
            // The saved visibility is used only if it has exactly one entry per header; a size
            // mismatch or any failure in the lookup falls back to the defaults.
            columnVisibility =
                    reportOptionsService.getColumnVisibility(user.getUserId(), "concurrently-hunt-group-all");
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            // In the default visibility, any column whose header text contains "%" starts hidden.
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%"))
                    columnVisibility.put(String.valueOf(i), false);
            }
        }
        // Keys are column indexes as strings, "0" up to headers.size()-1, and each value becomes a
        // boolean through its text form.
        for (int i = 0; i < headers.size(); i++)
            visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));

        // The pre-paging row count is passed through the request's top limit.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(countSize)), request.getTop());
        result.setRecordsFiltered(count);
        // The total is the filtered row count before paging. The filtered count uses the same
        // count before paging and top.
        result.setRecordsTotal(Long.parseLong(String.valueOf(countSize)));
        result.setData(dataList);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user,
                "concurrently-hunt-group-all"));
        result.setDraw(0);
        result.setReportId("concurrently-hunt-group-all");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        // Uses the first ten characters of each date, so both strings must be at least that long;
        // the start gets " / " appended so the two read as a range.
        result.setStartDate(request.getDateStart().substring(0, 10) + " / ");
        result.setEndDate(request.getDateEnd().substring(0, 10));
        result.setVisibility(visibility);
        result.setReportTitle("Concurrent Usage");
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setActions(new ArrayList<>());
        return result;
    }

    /**
     * For each row, sums over rows with the same organization name and a higher line count the
     * extra lines times that row's whole-second total. E.g. line counts 1, 2 and 3 with second
     * totals 100, 40 and 10 give the line-1 row (2-1)*40 + (3-1)*10 = 60, and the line-3 row 0.
     * Matching is by name through Objects.equals, so null names match each other, while the caller
     * groups by id.
     */
    public void setTotalUsageAndRate(List<ConcurrentlyUsage> totalData) {
        for (ConcurrentlyUsage concurrentlyUsage : totalData) {
            Long totalUsage = totalData.stream().filter(o -> o.getLineCount() > concurrentlyUsage.getLineCount() && Objects.equals(o.getOrganizationName(), concurrentlyUsage.getOrganizationName())).mapToLong(x -> (x.getLineCount() - concurrentlyUsage.getLineCount()) * x.getSecondTotal().intValue()).sum();
            concurrentlyUsage.setTotalUsage(totalUsage);
        }
    }


    /**
     * Returns true for a null or empty filter list; otherwise every filter must hold. Ids 1 to 6
     * check total traffic, max channel count, usage, channel count, overflow traffic and uncovered
     * rate against inclusive min and max values parsed from strings, and unknown ids are ignored.
     * A non-numeric bound throws NumberFormatException to the caller; e.g. id 4 with min "2" and
     * max "5" rejects channelCount 6.
     */
    public boolean checkValueFilter(CallListReportRequest request, int totalTraffic, int maxChannelCount, double usage,
                                    int channelCountValue, long trafficOverflowValue, float overflowRateValue) {
        if (CollectionUtils.isEmpty(request.getValueFilters()))
            return true;
        else {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    if (!(totalTraffic >= Integer.parseInt(request.getValueFilters().get(i).getMin()) &&
                            totalTraffic <= Integer.parseInt(request.getValueFilters().get(i).getMax())))
                        return false;
                }
                if (request.getValueFilters().get(i).getId() == 2) {
                    if (!(maxChannelCount >= Integer.parseInt(request.getValueFilters().get(i).getMin()) &&
                            maxChannelCount <= Integer.parseInt(request.getValueFilters().get(i).getMax())))
                        return false;
                }
                if (request.getValueFilters().get(i).getId() == 3) {
                    if (!(usage >= Double.parseDouble(request.getValueFilters().get(i).getMin()) &&
                            usage <= Double.parseDouble(request.getValueFilters().get(i).getMax())))
                        return false;
                }
                if (request.getValueFilters().get(i).getId() == 4) {
                    if (!(channelCountValue >= Integer.parseInt(request.getValueFilters().get(i).getMin()) &&
                            channelCountValue <= Integer.parseInt(request.getValueFilters().get(i).getMax())))
                        return false;
                }
                if (request.getValueFilters().get(i).getId() == 5) {
                    if (!(trafficOverflowValue >= Long.parseLong(request.getValueFilters().get(i).getMin()) &&
                            trafficOverflowValue <= Long.parseLong(request.getValueFilters().get(i).getMax())))
                        return false;
                }
                if (request.getValueFilters().get(i).getId() == 6) {
                    if (!(overflowRateValue >= Float.parseFloat(request.getValueFilters().get(i).getMin()) &&
                            overflowRateValue <= Float.parseFloat(request.getValueFilters().get(i).getMax())))
                        return false;
                }

            }
        }

        return true;
    }

    /**
     * Walks the rows in order and keeps each action whose "company" entry's "text" equals the
     * row's first column, ignoring case. An action matching several rows is added once per row,
     * and an action without a "company" entry fails with NullPointerException.
     */
    public ArrayList<Map<String, Map<String, String>>> syncActionsWithDatatable(List<ArrayList<String>> dataList,
                                                                                ArrayList<Map<String, Map<String, String>>> actionValues) {
        ArrayList<Map<String, Map<String, String>>> newActionValues = new ArrayList<>();
        for (ArrayList<String> data : dataList) {
            String company = data.get(0);
            for (Map<String, Map<String, String>> action : actionValues) {
                if (action.get("company").get("text").equalsIgnoreCase(company)) {
                    newActionValues.add(action);
                }
            }
        }
        return newActionValues;
    }

    /**
     * Constructor injection; this is the only place the three fields are set.
     */
    public ConcurrentlyUsageHuntCalleeAllService(
            final HeaderUtility headerUtility,
            final IReportOptionsService reportOptionsService,
            final IConcurrentlyUsageHuntCalleeAllRepository concurrentlyUsageHuntCalleeAllRepository
    ) {
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.concurrentlyUsageHuntCalleeAllRepository = concurrentlyUsageHuntCalleeAllRepository;
    }
}
