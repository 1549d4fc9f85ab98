/*
 * Builds the company performance grid report: getCompanyPerformance turns the map from
 * getReportResponse into a response with a totals row, formatted rows, drill-down actions and
 * column visibility. getReportResponse picks the data source and returns a map whose "list",
 * "count" and optional "message" entries the public method reads. When the request is eligible for
 * caching, it looks for a cache entry for the sorted request parameters and then a global one. On
 * a miss it stores the full unpaged person call list and reads the requested page back from the
 * cache. Otherwise it queries the company repository directly.
 */
package com.evberex.communicationsuite.services.reports.grid.performance;

import com.evberex.communicationsuite.models.entities.reports.grid.performance.CompanyPerformanceReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportCounts;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.ICompanyPerformanceReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.IPersonPerformanceReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.performance.PerformanceReportCacheRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.ICompanyPerformanceReportService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.DeepCopyUtil;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HashHelper;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.PerformanceReportUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Lombok generates a constructor taking every field below, which Spring uses to inject them.
 */
@Service
@AllArgsConstructor
public class CompanyPerformanceReportService implements ICompanyPerformanceReportService {

    /**
     * Encrypts the drill-down payload attached to each clickable nonzero cell.
     */
    private HashHelper helper;
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private PerformanceReportUtil performanceReportUtil;
    private IPersonPerformanceReportRepository personPerformanceReportRepository;
    private PerformanceReportCacheRepository performanceReportCacheRepository;
    private ICompanyPerformanceReportRepository companyPerformanceReportRepository;

    /**
     * The result's rows, actions and visibility all follow the same column order as the header
     * list, so a column added in one place must be added in all of them.
     */
    @Override
    public ReportResponse getCompanyPerformance(HttpServletRequest httpServletRequest, CallListReportRequest reportInput, User user) {
        ReportResponse reportResponse = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        // A zero length request only asks for totals and counts, not rows
        boolean isExecutive = false;
        if (reportInput.getLength() == 0) {
            // Length is raised to 1 before the query. The isExecutive flag then stops the method
            // before any rows, actions or visibility are built.
            reportInput.setLength(1);
            isExecutive = true;
        }
        // This runs after the zero-length check, so the executive decision is made on the caller's
        // original length.
        ReportHelper.setLengthWithTopParameter(reportInput);
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The map holds the entity page under "list", a PerformanceReportCounts under "count" and
        // an optional warning under "message".
        Map<String, Object> result = getReportResponse(httpServletRequest, reportInput);
        List<CompanyPerformanceReportEntity> entityList = (List<CompanyPerformanceReportEntity>) result.get("list");
        PerformanceReportCounts totals = (PerformanceReportCounts) result.get("count");
        if (Objects.nonNull(result.get("message"))) {
            reportResponse.setWarning(result.get("message").toString());
        }
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.COMPANY_PERFORMANCE_REPORT, bundle, reportInput.getDurationType());
        // The same report id is used for the visibility lookup and in the response, so the three
        // must stay equal.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "report-performance-company-list");

        // The cells follow the row layout built in the loop below. Unlike row cells, a zero ratio
        // here is still printed as a percentage rather than "-".
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                totals.getIncomingCallCount().toString(),
                totals.getContactCount().toString(),
                totals.getAnsweredContactCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getAnsweredContactRatio()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                totals.getMissedCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getMissedRatio()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                totals.getCallBackCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getCallBackRatio()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                totals.getUnsuccessfulContactCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getUnsuccessfulContactRatio()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                totals.getSuccessfulContactCount().toString(),
                totals.getEarnedCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getSuccessfulContactRatio()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getTotalSuccessRatio()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getInteractionRate()), reportInput.getDigitsAfterFloatPoint()).concat("%")
        ));
        // The row count is converted to a string and parsed as a Long before ReportHelper adjusts
        // it for the top parameter. That value fills both recordsTotal and recordsFiltered.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong((((PerformanceReportCounts) result.get("count")).getRowCount()).toString()), reportInput.getTop());
        // A top-N request gets no grand totals row, because the totals cover all rows rather than
        // just the top ones.
        reportResponse.setGrandTotals(reportInput.getTop() == null ? grandTotals : null);
        reportResponse.setRecordsTotal(count);
        reportResponse.setRecordsFiltered(count);
        // An executive request returns only the totals and counts, with no data, headers,
        // visibility or actions.
        if (isExecutive) return reportResponse;
        // Rows are added in entityList order, so data row i and entity i describe the same
        // company; the action loop depends on this.
        for (CompanyPerformanceReportEntity call : entityList) {
            ArrayList<String> entity = new ArrayList<>();
            entity.add(call.getCompanyName());
            entity.add(call.getGelenCagriSayisi().toString());
            entity.add(call.getIletisimSayisi().toString());
            entity.add(call.getCevaplamaSayisi().toString());
            // A ratio of exactly 0 is shown as "-" instead of a formatted "0%". Every ratio column
            // below follows the same rule.
            entity.add(call.getCevaplananCagriOrani() == 0 ? "-" : (Formatter.formatFloatingPointPercentage(call.getCevaplananCagriOrani().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%")));
            entity.add(call.getIlkAndaCevaplanamayan().toString());
            entity.add(call.getIlkAndaCevaplanamayanOrani() == 0 ? "-" : (Formatter.formatFloatingPointPercentage(call.getIlkAndaCevaplanamayanOrani().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%")));
            entity.add(call.getGeriDonusSayisi().toString());
            entity.add(call.getGeriDonusOrani() == 0 ? "-" : (Formatter.formatFloatingPointPercentage(call.getGeriDonusOrani().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%")));
            entity.add(call.getBasarisizIletisimSayisi().toString());
            entity.add(call.getBasarisizIletisimOrani() == 0 ? "-" : (Formatter.formatFloatingPointPercentage(call.getBasarisizIletisimOrani().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%")));
            entity.add(call.getIletisimBasariSayisi().toString());
            entity.add(call.getKazanilan().toString());
            entity.add(call.getIletisimBasariOrani() == 0 ? "-" : (Formatter.formatFloatingPointPercentage(call.getIletisimBasariOrani().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%")));
            entity.add(call.getGenelBasariOrani() == 0 ? "-" : (Formatter.formatFloatingPointPercentage(call.getGenelBasariOrani().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%")));
            entity.add(call.getInteractionRate() == 0 ? "-" : (Formatter.formatFloatingPointPercentage(call.getInteractionRate().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%")));
            data.add(entity);
        }

        // Each clickable column gets one show-modal action whose values list is aligned row by row
        // with data.
        for (int j = 0; j < ContactReportUtil.CLICKABLE_COLUMNS_FOR_COMPANY.size(); j++) {
            ActionRouteDetail callStatistics = new ActionRouteDetail();
            callStatistics.setAction("show-modal");
            callStatistics.setColumn(ContactReportUtil.CLICKABLE_COLUMNS_FOR_COMPANY.get(j));
            callStatistics.setTarget("performance-report-modal");
            ArrayList<Object> encryptedUserIds = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                // The cell is parsed as an integer, so every listed column must hold a plain
                // count. A ratio cell such as "-" or "12.5%" would throw NumberFormatException. A
                // zero count gets null, meaning that cell opens no modal.
                if (Integer.parseInt(data.get(i).get(ContactReportUtil.CLICKABLE_COLUMNS_FOR_COMPANY.get(j))) == 0) {
                    encryptedUserIds.add(null);
                } else {
                    // Indexing entityList by the data row index relies on both lists having the
                    // same order and length.
                    String tempUserId = entityList.get(i).getCompanyId().toString();
                    Map<Object, Object> temp = new HashMap<>();
                    String column = ContactReportUtil.CLICKABLE_COLUMNS_FOR_COMPANY.get(j).toString();
                    // The payload has the company id, unit type 4, the company name with commas
                    // replaced by spaces, and the column index as a string.
                    temp.put("encrypted_data", helper.encrypt(Stream.of(
                            new AbstractMap.SimpleEntry<>("unit_id", tempUserId),
                            new AbstractMap.SimpleEntry<>("unit_type", 4),
                            new AbstractMap.SimpleEntry<>("description", data.get(i).get(0).replace(",", " ")),
                            new AbstractMap.SimpleEntry<>("column", column))
                            .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue))));
                    encryptedUserIds.add(temp);
                }
            }
            callStatistics.setValues(encryptedUserIds);
            actions.add(callStatistics);
        }
        ArrayList<Boolean> visibility = new ArrayList<>();
        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "report-performance-company-list");
            // A saved setting whose length differs from the header count is forced into the catch,
            // so stale settings fall back to defaults. Any failure during the lookup falls back in
            // the same way.
            if (columnVisibility.length() != headers.size()) throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        for (int i = 0; i < headers.size(); i++) {
            // A "-" header is always hidden, whatever the saved setting says. Other columns read
            // their flag under the string key of their index, "0", "1" and so on.
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }
        reportResponse.setData(data);
        reportResponse.setDraw(0);
        // The start date ends with " | " so that start and end display as one range.
        reportResponse.setStartDate(ReportHelper.getLocalizedDateTime(reportInput.getDateStart(), new Locale(user.getLocale())) + " | ");
        reportResponse.setEndDate(ReportHelper.getLocalizedDateTime(reportInput.getDateEnd(), new Locale(user.getLocale())));
        reportResponse.setReportId("report-performance-company-list");
        reportResponse.setReportTitle(bundle.getString("Company_performance_report"));
        reportResponse.setHeaders(headers);
        reportResponse.setVisibility(visibility);
        reportResponse.setActions(actions);

        return reportResponse;
    }

    /**
     * Returns the result map read by getCompanyPerformance, with paging taken from reportInput.
     */
    private Map<String, Object> getReportResponse(HttpServletRequest httpServletRequest, CallListReportRequest reportInput) {
        User user = ContextManager.get().getUser();
        boolean isEligibleForCache = performanceReportUtil.isEligibleForCache(reportInput);
        // Leave days are excluded whenever the cache path is used, or when the date type is 9.
        Boolean isLeaveDaysExcluded = (isEligibleForCache) || ((reportInput.getDateType() != null) && reportInput.getDateType().equals(9));

        Map<String, Object> result;
        if (isEligibleForCache) {
            String parameters = performanceReportUtil.sortParameters(httpServletRequest, reportInput);
            // An entry for these exact parameters is tried first, and a global entry only when
            // that lookup returns null.
            Long cacheId = performanceReportCacheRepository.doesExistInCache(parameters);
            cacheId = cacheId == null ? performanceReportCacheRepository.doesGlobalCacheExist(parameters) : cacheId;
            if (Objects.nonNull(cacheId)) {
                result = performanceReportCacheRepository.getCachedCompanyPerformanceReport(reportInput, cacheId);
            } else {
                // Cache the full unpaged result, then restore paging for the requested page
                int tmpStart = reportInput.getStart();
                int tmpLength = reportInput.getLength();
                reportInput.setStart(0);
                reportInput.setLength(Integer.MAX_VALUE);
                // The copy is made while start is 0 and length is Integer.MAX_VALUE, so the cached
                // list holds every row rather than just the current page.
                CallListReportRequest globalReportInput = DeepCopyUtil.deepCopy(reportInput, CallListReportRequest.class);
                // removeAuth recomputes the cache key from the copy, and that key is the one
                // stored with the new entry.
                parameters = performanceReportCacheRepository.removeAuth(globalReportInput, parameters);
                cacheId = performanceReportCacheRepository.addToCache(personPerformanceReportRepository.getCallList(globalReportInput, isLeaveDaysExcluded), parameters);
                // Start and length must be restored before the cached read, so the caller gets the
                // requested page. Without this, the caller's request would stay unpaged.
                reportInput.setStart(tmpStart);
                reportInput.setLength(tmpLength);
                result = performanceReportCacheRepository.getCachedCompanyPerformanceReport(reportInput, cacheId);
            }
            // The warning check runs only on the cache path. Any message it produces reaches the
            // response as a warning through the "message" entry.
            PerformanceReportUtil.warningMessageForTimeConfusing(reportInput, result, user);
        } else {
            // Without caching, the company repository returns the requested page and counts
            // directly.
            result = companyPerformanceReportRepository.getCallList(reportInput, isLeaveDaysExcluded);
        }
        return result;
    }
}
