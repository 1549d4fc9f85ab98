/*
 * Builds the all-levels concurrent usage grid: one row per concurrency level, a "no calls" row for
 * idle time, and a grand total row. getAllListData loads per-level entities from the repository.
 * setTotalUsageAndRate and setCarriedTotalUsageAndRate then fill derived fields on those same
 * entities, which the row loop reads afterwards, so both must run first. Each entity becomes a
 * list of display strings, and the rows are sorted by a number taken from their label. Column
 * visibility comes from saved options, or from a default that hides percentage columns.
 */
package com.evberex.communicationsuite.services.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageAllReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageAllReportService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.collections.CollectionUtils;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class ConcurrentlyUsageAllReportService implements IConcurrentlyUsageAllReportService {

    /**
     * Set once by the constructor; reportOptionsService supplies saved visibility, column order
     * and default visibility for the report id "concurrently-usage-all".
     */
    private IReportOptionsService reportOptionsService;
    private ReportUtility reportUtility;
    private HeaderUtility headerUtility;
    private IConcurrentlyUsageAllReportRepository concurrentlyUsageAllReportRepository;

    /**
     * Returns display-ready rows, a grand total row, headers and visibility flags; all labels come
     * from the "messages" bundle in the user's locale.
     */
    @Override
    public ReportResponse getAllListData(CallListReportRequest request, User user) throws BadRequestException {
        String locale = user.getLocale();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));

        // Only the single dateStart/dateEnd pair is used, so any non-empty dateRanges list is
        // rejected with a localized message.
        if (CollectionUtils.isNotEmpty(request.getDateRanges()))
            throw new BadRequestException(bundle.getString("concurrent_report_multiple_date_error"));

        ReportHelper.setLengthWithTopParameter(request);
        ReportResponse result = new ReportResponse();

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CONCURRENCY_LIST_ALL_HEADERS, bundle, request.getDurationType());
        List<ArrayList<String>> dataListTotal = new ArrayList<>();
        List<ArrayList<String>> dataList = new ArrayList<>();
        List<ConcurrentlyUsage> totalData = new ArrayList<>();
        // Each entity carries a lineCount (the concurrency level) and a secondTotal (the seconds
        // spent at that level); the level 0 entry, when present, becomes the idle row.
        totalData = concurrentlyUsageAllReportRepository.getConcurrentlyUsageAllTotal(request);

        // Order matters: these fill totalUsage and carriedTotalUsage on the entities, which the
        // grand total below and the row loop read.
        setTotalUsageAndRate(totalData);
        setCarriedTotalUsageAndRate(totalData);
        // Sum of carried usage over levels above zero, which equals the sum of lineCount times
        // secondTotal; with levels 1, 2 and 3 at 100, 50 and 10 seconds it is 160 + 60 + 10 = 230.
        long grandTotalUsage = totalData.stream().filter(o -> o.getLineCount() > 0).mapToLong(ConcurrentlyUsage::getCarriedTotalUsage).sum();

        for (ConcurrentlyUsage concurrentlyUsage : totalData) {
            ArrayList<String> dataEntityList = new ArrayList<>();

            // This is the zero-line row. Idle time is the range length minus the seconds that had
            // any call. It is passed through setDurationOfReports like the other usage cells.
            // Both dates must match "yyyy-MM-dd HH:mm:ss" or parsing throws.
            if (concurrentlyUsage.getLineCount() == 0) {
                LocalDateTime startDateTime = LocalDateTime.parse(request.getDateStart(), formatter);
                LocalDateTime endDateTime = LocalDateTime.parse(request.getDateEnd(), formatter);
                Duration duration = Duration.between(startDateTime, endDateTime);
                long diffAsSeconds = duration.getSeconds();
                // Summed over every non-zero level, e.g. 100 + 50 + 10 = 160 seconds, so a
                // one-hour range gives 3600 - 160 = 3440 idle seconds.
                int concurrentUsageSeconds = totalData.stream().filter(o -> o.getLineCount() > 0).mapToInt(ConcurrentlyUsage::getSecondTotal).sum();
                dataEntityList.add(bundle.getString("no_calls"));
                dataEntityList.add(DateTimeUtility.setDurationOfReports(diffAsSeconds - concurrentUsageSeconds, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                dataEntityList.add("");
                dataEntityList.add("");
                dataEntityList.add("");
                dataEntityList.add("");
            } else {
                // The label's ":value" placeholder is replaced by the level; the cells that follow
                // are the seconds at this level, carried usage, carried rate, total usage and its
                // share.
                dataEntityList.add(bundle.getString("only_concurrency_call").replaceAll(":value", concurrentlyUsage.getLineCount().toString()));
                dataEntityList.add(DateTimeUtility.setDurationOfReports(Long.parseLong(concurrentlyUsage.getSecondTotal().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                dataEntityList.add(DateTimeUtility.setDurationOfReports(concurrentlyUsage.getCarriedTotalUsage(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                dataEntityList.add(Formatter.formatRate(concurrentlyUsage.getCarriedTotalUsageRate().toString(), request.getDigitsAfterFloatPoint()) + "%");
                dataEntityList.add(DateTimeUtility.setDurationOfReports(concurrentlyUsage.getTotalUsage(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                // Long division against the carried grand total truncates the share before
                // formatting: level 1 in the example gives 70 * 100 / 230 = 30.
                dataEntityList.add(Formatter.formatRate(String.valueOf(concurrentlyUsage.getTotalUsage() * 100 / grandTotalUsage), request.getDigitsAfterFloatPoint()) + "%");
            }
            dataListTotal.add(dataEntityList);
        }
        dataList = dataListTotal;
        // Counted before sorting; sorting in place does not change the size.
        int countSize = dataList.size();
        // Orders rows by what reportUtility.extractNumericValueFromString returns for each row's
        // label cell.
        dataList.sort((list1, list2) -> reportUtility.extractNumericValueFromString(list1.get(0)).compareTo(reportUtility.extractNumericValueFromString(list2.get(0))));

        ArrayList<Boolean> visibility = new ArrayList<>();
        JSONObject columnVisibility;
        // Saved visibility is kept only if it has one entry per header; a mismatch is thrown so
        // that the same fallback handles it and any lookup failure.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "concurrently-usage-all");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            // The fallback starts from default visibility and hides every column whose header
            // contains "%".
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%")) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }
        // Reads keys "0" to size-1, so the JSON must hold each index as a string key.
        for (int i = 0; i < headers.size(); i++) {
            visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
        }

        // Six cells laid out like a data row; only the carried usage column holds the grand total.
        ArrayList<String> grandTotals = new ArrayList<>();
        grandTotals.add(bundle.getString("total_usage_time"));
        grandTotals.add("");
        grandTotals.add(DateTimeUtility.setDurationOfReports(grandTotalUsage, request.getDurationType(), request.getDigitsAfterFloatPoint()));
        grandTotals.add("");
        grandTotals.add("");
        grandTotals.add("");

        result.setRecordsFiltered(Long.parseLong(String.valueOf(countSize)));
        result.setRecordsTotal(Long.parseLong(String.valueOf(countSize)));
        result.setData(dataList);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "concurrently-usage-all"));
        result.setDraw(0);
        result.setReportId("concurrently-usage-all");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        // Keeps the first ten characters, the yyyy-MM-dd part, so each date string must be at
        // least that long.
        result.setStartDate(request.getDateStart().substring(0, 10) + " / ");
        result.setEndDate(request.getDateEnd().substring(0, 10));
        result.setVisibility(visibility);
        result.setReportTitle("Concurrent Usage");
        result.setGrandTotals(grandTotals);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());


        return result;
    }

    /**
     * For each level L, totalUsage sums (x - L) * secondTotal over every higher level x. With
     * levels 1, 2 and 3 at 100, 50 and 10 seconds, level 1 gets 1*50 + 2*10 = 70, level 2 gets 10
     * and level 3 gets 0. Each rate divides by the total over levels above zero (80), giving 87.5,
     * 12.5 and 0. A zero total gives NaN or Infinity under float division rather than an
     * exception.
     */
    public void setTotalUsageAndRate(List<ConcurrentlyUsage> totalData) {
        // TotalUsage
        for (ConcurrentlyUsage concurrentlyUsage : totalData) {
            Long totalUsage = totalData.stream().filter(o -> o.getLineCount() > concurrentlyUsage.getLineCount()).mapToLong(x -> (x.getLineCount() - concurrentlyUsage.getLineCount()) * (x.getSecondTotal())).sum();
            concurrentlyUsage.setTotalUsage(totalUsage);
        }
        // TotalUsagerate
        long grandTotalUsage = totalData.stream().filter(o -> o.getLineCount() > 0).mapToLong(ConcurrentlyUsage::getTotalUsage).sum();
        for (ConcurrentlyUsage concurrentlyUsage : totalData) {
            Long totalUsage = totalData.stream().filter(o -> o.getLineCount() > concurrentlyUsage.getLineCount()).mapToLong(x -> (x.getLineCount() - concurrentlyUsage.getLineCount()) * (x.getSecondTotal())).sum();
            concurrentlyUsage.setTotalUsageRate(totalUsage * 100F / grandTotalUsage);
        }
    }

    /**
     * For each level L, carriedTotalUsage is the number of seconds spent at L or any higher level:
     * the example gives 160, 60 and 10. Each rate divides by their sum over levels above zero
     * (230), so level 1 shows about 69.6. Level 0's own value covers its seconds plus every other
     * level's.
     */
    public void setCarriedTotalUsageAndRate(List<ConcurrentlyUsage> totalData) {
        // CarriedTotalUsage
        for (ConcurrentlyUsage concurrentlyUsage : totalData) {
            Long totalUsage = totalData.stream().filter(o -> o.getLineCount() >= concurrentlyUsage.getLineCount()).mapToLong(x -> x.getSecondTotal()).sum();
            concurrentlyUsage.setCarriedTotalUsage(totalUsage);
        }
        // CarriedTotalUsageRate
        long grandTotalUsage = totalData.stream().filter(o -> o.getLineCount() > 0).mapToLong(ConcurrentlyUsage::getCarriedTotalUsage).sum();
        for (ConcurrentlyUsage concurrentlyUsage : totalData) {
            Long totalUsage = concurrentlyUsage.getCarriedTotalUsage();
            concurrentlyUsage.setCarriedTotalUsageRate(totalUsage * 100F / grandTotalUsage);
        }
    }

    public ConcurrentlyUsageAllReportService(final IReportOptionsService reportOptionsService , final ReportUtility reportUtility , final HeaderUtility headerUtility ,final IConcurrentlyUsageAllReportRepository concurrentlyUsageAllReportRepository) {
        this.reportOptionsService = reportOptionsService;
        this.reportUtility = reportUtility;
        this.headerUtility = headerUtility;
        this.concurrentlyUsageAllReportRepository = concurrentlyUsageAllReportRepository;
    }
}
