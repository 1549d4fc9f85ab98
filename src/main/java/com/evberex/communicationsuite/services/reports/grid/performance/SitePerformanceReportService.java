/*
 * Builds the site performance grid report. Per-site rows and aggregate counts come either from the
 * shared performance cache or straight from the site repository. They are turned into localized
 * headers, a grand-totals row, string rows, encrypted drill-down actions for clickable count
 * columns, and per-column visibility flags. getSitePerformance drives the flow and calls
 * getReportResponse, which returns a map holding the entity list under "list", the counts under
 * "count" and an optional warning under "message". On a cache miss the request's start and length
 * are widened so the full list is computed and stored once, then put back before the requested
 * page is read from the cache.
 */
package com.evberex.communicationsuite.services.reports.grid.performance;

import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportCounts;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.SitePerformanceReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.IPersonPerformanceReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.ISitePerformanceReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.performance.PerformanceReportCacheRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.ISitePerformanceReportService;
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
 * Spring service whose collaborators are all supplied through the Lombok-generated constructor,
 * which takes every field below.
 */
@Service
@AllArgsConstructor
public class SitePerformanceReportService implements ISitePerformanceReportService {

    /**
     * Encrypts the payload attached to each clickable cell so the modal can be opened for that
     * site and column.
     */
    private HashHelper helper;
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private PerformanceReportUtil performanceReportUtil;
    private ISitePerformanceReportRepository sitePerformanceReportRepository;
    /**
     * Looks up, fills and reads the cache of performance results, keyed by the sorted request
     * parameters.
     */
    private PerformanceReportCacheRepository performanceReportCacheRepository;
    /**
     * Used only on a cache miss, to compute the full unpaged result that is then stored in the
     * cache.
     */
    private IPersonPerformanceReportRepository personPerformanceReportRepository;

    /**
     * Builds the grid response. When the request length is 0 it returns after setting totals,
     * record counts and any warning, leaving data, headers, visibility and actions unset.
     */
    @Override
    public ReportResponse getSitePerformance(HttpServletRequest httpServletRequest, final CallListReportRequest reportInput, final User user) {
        ReportResponse reportResponse = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        // a length of 0 asks only for totals and counts
        boolean isExecutive = false;
        // Length 1 keeps the query paged to a single row, and the flag makes the method return
        // before rows, actions and visibility are built.
        if(reportInput.getLength() == 0) {
            reportInput.setLength(1);
            isExecutive = true;
        }
        ReportHelper.setLengthWithTopParameter(reportInput);
        // The bundle for the user's locale supplies header labels, the "Overall_total" label and
        // the report title.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> result = getReportResponse(httpServletRequest,reportInput);
        // The casts rely on getReportResponse filling "list" and "count" on both the cache and the
        // repository paths.
        List<SitePerformanceReportEntity> entityList = (List<SitePerformanceReportEntity>) result.get("list");
        PerformanceReportCounts totals = (PerformanceReportCounts) result.get("count");
        if (Objects.nonNull(result.get("message"))) {
            reportResponse.setWarning(result.get("message").toString());
        }
        //headers
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.SITE_PERFORMANCE_REPORT, bundle,reportInput.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "report-performance-site-list");
        // The totals row follows the same column order as each data row. It has the label, then
        // counts and percentages formatted with the requested decimal digits plus a "%" suffix.
        // Unlike data rows, a zero ratio here is still formatted rather than shown as "-".
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                totals.getIncomingCallCount().toString(),
                totals.getContactCount().toString(),
                totals.getAnsweredContactCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getAnsweredContactRatio().doubleValue()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                totals.getMissedCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getMissedRatio().doubleValue()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                totals.getCallBackCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getCallBackRatio().doubleValue()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                totals.getUnsuccessfulContactCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getUnsuccessfulContactRatio().doubleValue()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                totals.getSuccessfulContactCount().toString(),
                totals.getEarnedCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getSuccessfulContactRatio().doubleValue()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getTotalSuccessRatio().doubleValue()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getInteractionRate().doubleValue()), reportInput.getDigitsAfterFloatPoint()).concat("%")));
        // The record count is the row count from the totals, passed with the top parameter through
        // delegateSizeOfReports. The same value fills both total and filtered counts.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(((PerformanceReportCounts) result.get("count")).getRowCount().toString()),reportInput.getTop());
        // Grand totals are sent only when no top limit is requested.
        reportResponse.setGrandTotals(reportInput.getTop() == null ? grandTotals : null);
        reportResponse.setRecordsTotal(count);
        reportResponse.setRecordsFiltered(count);
        if (isExecutive) {
            return reportResponse;
        }
        //prepare data
        for (SitePerformanceReportEntity call : entityList) {
            ArrayList<String> entity = new ArrayList<>();
            entity.add(call.getSiteName());
            entity.add(call.getGelenCagriSayisi().toString());
            entity.add(call.getIletisimSayisi().toString());
            entity.add(call.getCevaplamaSayisi().toString());
            // Every ratio column shows "-" when its value is exactly 0, and otherwise the
            // formatted value followed by "%".
            entity.add(call.getCevaplananCagriOrani().doubleValue() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getCevaplananCagriOrani().toString(),reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(call.getIlkAndaCevaplanamayan().toString());
            entity.add(call.getIlkAndaCevaplanamayanOrani().doubleValue() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getIlkAndaCevaplanamayanOrani().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(call.getGeriDonusSayisi().toString());
            entity.add(call.getGeriDonusOrani().doubleValue() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getGeriDonusOrani().toString(),reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(call.getBasarisizIletisimSayisi().toString());
            entity.add(call.getBasarisizIletisimOrani().doubleValue() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getBasarisizIletisimOrani().toString(),reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(call.getIletisimBasariSayisi().toString());
            entity.add(call.getKazanilan().toString());
            entity.add(call.getIletisimBasariOrani().doubleValue() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getIletisimBasariOrani().toString(),reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(call.getGenelBasariOrani().doubleValue() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getGenelBasariOrani().toString(),reportInput.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(call.getInteractionRate().doubleValue() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getInteractionRate().toString(),reportInput.getDigitsAfterFloatPoint()).concat("%"));
            data.add(entity);
        }
        //prepare clickable columns
        for (int j = 0; j < ContactReportUtil.CLICKABLE_COLUMNS_FOR_SITE.size(); j++) {
            ActionRouteDetail callStatistics = new ActionRouteDetail();
            callStatistics.setAction("show-modal");
            callStatistics.setColumn(ContactReportUtil.CLICKABLE_COLUMNS_FOR_SITE.get(j));
            callStatistics.setTarget("performance-report-modal");
            ArrayList<Object> encryptedUserIds = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                // A zero count gets a null entry, so the values list stays aligned one-to-one with
                // the rows while that cell opens nothing.
                if (Integer.parseInt(data.get(i).get(ContactReportUtil.CLICKABLE_COLUMNS_FOR_SITE.get(j))) == 0) {
                    encryptedUserIds.add(null);
                } else {
                    String tempUserId = entityList.get(i).getSiteId().toString();
                    Map<Object, Object> temp = new HashMap<Object, Object>();
                    String column = ContactReportUtil.CLICKABLE_COLUMNS_FOR_SITE.get(j).toString();
                    // The encrypted map carries the site id, unit type 3, the site name with
                    // commas removed and the column index as a string. Collectors.toMap throws on
                    // duplicate keys, but these four keys are distinct.
                    temp.put("encrypted_data", helper.encrypt(Stream.of(
                            new AbstractMap.SimpleEntry("unit_id", tempUserId),
                            new AbstractMap.SimpleEntry("unit_type", 3),
                            new AbstractMap.SimpleEntry("description", data.get(i).get(0).replace(",","")),
                            new AbstractMap.SimpleEntry("column", column))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))));
                    encryptedUserIds.add(temp);
                }
            }
            callStatistics.setValues(encryptedUserIds);
            actions.add(callStatistics);
        }
        //prepare visibility
        ArrayList<Boolean> visibility = new ArrayList<>();
        JSONObject columnVisibility;
        // Stored visibility is used only when it has one entry per header. The deliberate throw
        // sends a size mismatch into the same default fallback as any lookup failure.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "report-performance-site-list");
            if (columnVisibility.length() != headers.size()) throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        for (int i = 0; i < headers.size(); i++) {
            // Headers that are "-" are always hidden, whatever the stored settings say.
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                // Visibility entries are keyed by column index as a string, for example "0" for
                // the site name column.
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }
        reportResponse.setData(data);
        reportResponse.setDraw(0);
        // The start date carries a trailing " | " separator placed before the end date.
        reportResponse.setStartDate(ReportHelper.getLocalizedDateTime(reportInput.getDateStart(), new Locale(user.getLocale())) + " | ");
        reportResponse.setEndDate(ReportHelper.getLocalizedDateTime(reportInput.getDateEnd(), new Locale(user.getLocale())));
        reportResponse.setReportId("report-performance-site-list");
        reportResponse.setReportTitle(bundle.getString("Site_performance_report"));
        reportResponse.setHeaders(headers);
        reportResponse.setVisibility(visibility);
        reportResponse.setActions(actions);
        return reportResponse;
    }

    /**
     * Returns the raw report map: from the cache when performanceReportUtil deems the request
     * eligible, and from the site repository otherwise.
     */
    private Map<String,Object> getReportResponse(HttpServletRequest httpServletRequest, final CallListReportRequest reportInput) {
        // Reads the user from the request context, not the user passed to getSitePerformance.
        User user = ContextManager.get().getUser();
        boolean isEligibleForCache = performanceReportUtil.isEligibleForCache(reportInput);
        // Leave days are excluded for every cache-eligible request, and otherwise only when the
        // date type equals 9.
        Boolean isLeaveDaysExcluded = isEligibleForCache || (reportInput.getDateType() != null && reportInput.getDateType().equals(9));
        Map<String,Object> result;
        if (isEligibleForCache) {
            String parameters = performanceReportUtil.sortParameters(httpServletRequest,reportInput);
            // Tries a cache entry for these exact parameters first, then a global entry for the
            // same parameters.
            Long cacheId = performanceReportCacheRepository.doesExistInCache(parameters);
            cacheId = cacheId == null ? performanceReportCacheRepository.doesGlobalCacheExist(parameters) : cacheId;
            if (Objects.nonNull(cacheId))
                result = performanceReportCacheRepository.getCachedSitePerformanceReport(reportInput, cacheId);
            else {
                // On a miss the paging values are saved and widened to start 0 and
                // Integer.MAX_VALUE length, so the whole list is computed and cached once rather
                // than only the requested page.
                int tmpStart = reportInput.getStart();
                int tmpLength = reportInput.getLength();
                reportInput.setStart(0); reportInput.setLength(Integer.MAX_VALUE);
                // The copy is taken while paging is widened, so the cached computation keeps the
                // unpaged values even after the original request is restored.
                CallListReportRequest globalReportInput = DeepCopyUtil.deepCopy(reportInput, CallListReportRequest.class);
                // The key stored with the new entry is derived by removeAuth from the copied
                // request and the current parameter string, and it is then used for the global
                // lookup above.
                parameters = performanceReportCacheRepository.removeAuth(globalReportInput,parameters);
                // addToCache stores the full result under the derived key and returns the id used
                // to read it back.
                cacheId = performanceReportCacheRepository.addToCache(personPerformanceReportRepository.getCallList(globalReportInput, isLeaveDaysExcluded), parameters);
                // Paging must be restored before the read below. Otherwise the page served from
                // the cache would use start 0 and the maximum length instead of the requested
                // window, for example start 20 and length 10.
                reportInput.setStart(tmpStart); reportInput.setLength(tmpLength);
                result = performanceReportCacheRepository.getCachedSitePerformanceReport(reportInput,cacheId);
            }
            // Only cached results pass through warningMessageForTimeConfusing, called with the
            // request, the result map and the context user.
            PerformanceReportUtil.warningMessageForTimeConfusing(reportInput, result, user);
        }
        else
            result = sitePerformanceReportRepository.getCallList(reportInput, isLeaveDaysExcluded);
        // On the repository path the map is returned exactly as the site repository built it, with
        // no warning check.
        return result;
    }
}
