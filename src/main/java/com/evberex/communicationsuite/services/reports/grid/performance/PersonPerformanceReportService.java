/*
 * Builds the per-person performance report grid. It fetches per-person counts and overall totals
 * either from a result cache or straight from the repository, then turns each person into a row of
 * strings, formatting every ratio to the requested number of decimals. It packages headers, a
 * grand-total row, record counts, column visibility flags and clickable-cell actions into a
 * ReportResponse. getPersonPerformance drives the whole flow: it calls getReportResponse for the
 * data, then rearrangeName and rearrangeDepartmentName for the name and department cells. On a
 * cache miss, the cached path stores the full unpaged result first and then pages from the cache
 * with the caller's own start and length; deleteAllPerformanceReportCache empties that cache.
 */
package com.evberex.communicationsuite.services.reports.grid.performance;

import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportCounts;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PersonPerformanceReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.IPersonPerformanceReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.performance.PerformanceReportCacheRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.IPersonPerformanceReportService;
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

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class PersonPerformanceReportService implements IPersonPerformanceReportService {
    /**
     * Encrypts the payload attached to each clickable cell, so the modal request carries the
     * person id and column only in encrypted form.
     */
    private HashHelper helper;
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    /**
     * Decides whether a request may use the cache and builds the sorted parameter string that
     * serves as the cache key.
     */
    private PerformanceReportUtil performanceReportUtil;
    /**
     * Looks up, stores and pages cached result sets keyed by that parameter string, in both a
     * request-specific and a global form.
     */
    private PerformanceReportCacheRepository performanceReportCacheRepository;
    private IPersonPerformanceReportRepository personPerformanceReportRepository;

    /**
     * Returns one page of person rows plus totals for the requested period. The order matters: the
     * length and top adjustments come first, then the data fetch, totals, rows, actions and
     * visibility, and finally the UI-only fields, which API callers skip.
     */
    @Override
    public ReportResponse getPersonPerformance(HttpServletRequest httpServletRequest, CallListReportRequest reportInput, User user) {
        ReportResponse reportResponse = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        boolean isExecutive = false;

        // A zero length only asks for the totals
        if(reportInput.getLength() == 0){
            // A single row is fetched, and isExecutive then makes the method return once totals
            // and record counts are set, so no headers, rows, actions or visibility are attached.
            reportInput.setLength(1);
            isExecutive = true;
        }
        // Runs after the zero-length check, so the totals-only case is judged on the caller's
        // original length, not on any value set from top.
        ReportHelper.setLengthWithTopParameter(reportInput);

        // Get The values from the repositories
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The map holds "list" (row entities), "count" (a PerformanceReportCounts with the totals
        // and the row count) and, when present, "message", which becomes the response warning.
        Map<String, Object> result = this.getReportResponse(httpServletRequest, reportInput);
        List<PersonPerformanceReportEntity> entityList = (List<PersonPerformanceReportEntity>) result.get("list");
        PerformanceReportCounts totals = (PerformanceReportCounts) result.get("count");

        if(Objects.nonNull(result.get("message"))) reportResponse.setWarning(result.get("message").toString());

        // Setting Headers & Grand Totals
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.PERSON_PERFORMANCE_REPORT, bundle, reportInput.getDurationType());
        // This final header list also sizes the visibility array below, so its length must match
        // the stored visibility settings.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(),"report-performance-person-list");

        // The total row lines up with the data columns: a label, three blanks for notes,
        // department and site, then counts and ratios in the same order as each data row. Unlike
        // the data rows, a zero ratio here is still printed as a formatted number with "%", not as
        // "-".
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),"","","",
                totals.getIncomingCallCount().toString(), totals.getContactCount().toString(), totals.getAnsweredContactCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getAnsweredContactRatio()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                totals.getMissedCount().toString(), Formatter.formatFloatingPointPercentage(Double.toString(totals.getMissedRatio()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                totals.getCallBackCount().toString(), Formatter.formatFloatingPointPercentage(Double.toString(totals.getCallBackRatio()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                totals.getUnsuccessfullCallBack().toString(), totals.getShortCallBack().toString(), totals.getUnsuccessfulContactCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getUnsuccessfulContactRatio()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                totals.getSuccessfulContactCount().toString(), totals.getEarnedCount().toString(), Formatter.formatFloatingPointPercentage(Double.toString(totals.getSuccessfulContactRatio()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getTotalSuccessRatio()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getInteractionRate()), reportInput.getDigitsAfterFloatPoint()).concat("%")
                ));

        // Set No of Records
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(((PerformanceReportCounts) result.get("count")).getRowCount().toString()), reportInput.getTop());

        // Grand totals are sent only when no top limit is given; otherwise the field is null. The
        // record count comes from the total row count passed through delegateSizeOfReports with
        // top, and is used for both total and filtered counts.
        reportResponse.setGrandTotals(reportInput.getTop() == null ? grandTotals : null);
        reportResponse.setRecordsTotal(count);
        reportResponse.setRecordsFiltered(count);

        // Totals-only requests stop here, before any row or action is built.
        if(isExecutive) return reportResponse;
        // Start Data Building
        for (PersonPerformanceReportEntity entity : entityList) {
            ArrayList<String> personalPerformance = new ArrayList<>();
            // Column 0 is the display name; the action payload later reuses it, with commas
            // removed, as the modal description.
            personalPerformance.add(this.rearrangeName(reportInput, entity));
            personalPerformance.add(entity.getNotes());
            personalPerformance.add(this.rearrangeDepartmentName(reportInput, entity));
            personalPerformance.add(entity.getSiteName());
            personalPerformance.add(entity.getIncomingCallCount().toString());

            personalPerformance.add(entity.getContactCount().toString());

            personalPerformance.add(entity.getAnsweredCallCount().toString());
            // Each ratio cell shows "-" when the rate is exactly 0; otherwise it shows the
            // formatted value plus "%". For example, a rate of 0.0 gives "-", while a nonzero rate
            // is formatted with digitsAfterFloatPoint decimals and suffixed with "%".
            personalPerformance.add(entity.getAnsweredCallRate() == 0 ? "-" : Formatter.formatFloatingPointPercentage(entity.getAnsweredCallRate().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%"));
            personalPerformance.add(entity.getMissedCallCount().toString());
            personalPerformance.add(entity.getMissedCallRate() == 0 ? "-" : Formatter.formatFloatingPointPercentage(entity.getMissedCallRate().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%"));
            personalPerformance.add(entity.getCallbackCount().toString());
            personalPerformance.add(entity.getCallbackRate() == 0 ? "-" : Formatter.formatFloatingPointPercentage(entity.getCallbackRate().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%"));
            personalPerformance.add(entity.getUnsuccessfullCallBack().toString());
            personalPerformance.add(entity.getShortCallBack().toString());
            personalPerformance.add(entity.getUnsuccessContactCount().toString());
            personalPerformance.add(entity.getUnsuccessContactRate() == 0 ? "-" : Formatter.formatFloatingPointPercentage(entity.getUnsuccessContactRate().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%"));
            personalPerformance.add(entity.getSuccessContactCount().toString());
            personalPerformance.add(entity.getEarnedCommunication().toString());
            personalPerformance.add(entity.getSuccessContactRate() == 0 ? "-" : Formatter.formatFloatingPointPercentage(entity.getSuccessContactRate().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%"));
            personalPerformance.add(entity.getGeneralSuccessRate() == 0 ? "-" : Formatter.formatFloatingPointPercentage(entity.getGeneralSuccessRate().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%"));

            personalPerformance.add(entity.getInteractionRate() == 0 ? "-" : Formatter.formatFloatingPointPercentage(entity.getInteractionRate().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%"));

            // Adding Extracted Row
            data.add(personalPerformance);
        }

        // Builds one ActionRouteDetail per clickable column index. Its values list runs parallel
        // to data: entry i belongs to row i, and entityList.get(i) is the same person because rows
        // were appended in entity order.
        for (int j = 0; j < ContactReportUtil.CLICKABLE_COLUMNS_FOR_PERSON.size(); j++) {
            ActionRouteDetail callStatistics = new ActionRouteDetail();

            callStatistics.setAction("show-modal");
            callStatistics.setColumn(ContactReportUtil.CLICKABLE_COLUMNS_FOR_PERSON.get(j));
            callStatistics.setTarget("performance-report-modal");

            ArrayList<Object> encryptedUserIds = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                // The cell at the clickable index is parsed as an integer, so these indices must
                // point at count columns, not at name or percentage cells. A zero count adds null,
                // which keeps positions aligned while attaching no payload.
                if(Integer.parseInt(data.get(i).get(ContactReportUtil.CLICKABLE_COLUMNS_FOR_PERSON.get(j))) == 0){
                    encryptedUserIds.add(null);
                    continue;
                }

                String tempUserId = entityList.get(i).getUserId().toString();
                Map<Object, Object> temp = new HashMap<>();
                String column = ContactReportUtil.CLICKABLE_COLUMNS_FOR_PERSON.get(j).toString();
                // The encrypted map carries unit_id (the person's user id as a string), unit_type
                // 1, the comma-free display name as description, and the column index as a string.
                // All four keys are distinct, so toMap meets no duplicate key.
                temp.put("encrypted_data", helper.encrypt(Stream.of(new AbstractMap.SimpleEntry<>("unit_id", tempUserId),
                        new AbstractMap.SimpleEntry<>("unit_type", 1),
                        new AbstractMap.SimpleEntry<>("description", data.get(i).get(0).replace(",", "")),
                        new AbstractMap.SimpleEntry<>("column", column)
                ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))));

                encryptedUserIds.add(temp);
            }
            callStatistics.setValues(encryptedUserIds);

            actions.add(callStatistics);
        }

        ArrayList<Boolean> visibility = new ArrayList<>();
        JSONObject columnVisibility;
        try{
            // Saved visibility for this report id is used only if it has exactly one entry per
            // header. A mismatch throws on purpose, so the catch block, which also handles any
            // lookup failure, falls back to default visibility sized to the headers.
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(),"report-performance-person-list");
            if(columnVisibility.length() != headers.size()){
                throw new Exception();
            }
        }catch (Exception e){
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        for (int i = 0; i < headers.size(); i++) {
            // A "-" header marks a column that is always hidden, whatever is saved. Any other
            // column reads the entry keyed by its index as a string; only the text "true" (in any
            // case) yields true.
            if(headers.get(i).equals("-")){
                visibility.add(false);
            }else{
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i+"").toString()));
            }
        }

        reportResponse.setHeaders(headers);
        reportResponse.setData(data);

        // API callers (api == 1) get headers, data, grand totals and counts, but no draw, dates,
        // title, visibility or actions.
        if(Objects.nonNull(reportInput.getApi()) && reportInput.getApi() == 1){
            return reportResponse;
        }

        reportResponse.setDraw(0);
        // The start date ends with " | " as a separator before the end date that follows it.
        reportResponse.setStartDate(ReportHelper.getLocalizedDateTime(reportInput.getDateStart(), new Locale(user.getLocale())) + " | ");
        reportResponse.setEndDate(ReportHelper.getLocalizedDateTime(reportInput.getDateEnd(),new Locale(user.getLocale())));
        reportResponse.setReportId("report-performance-person-list");
        reportResponse.setReportTitle(bundle.getString("Person_performance_report"));
        reportResponse.setVisibility(visibility);
        reportResponse.setActions(actions);

        return reportResponse;
    }

    /**
     * Chooses between the cached and the direct repository path, and returns the same map shape to
     * getPersonPerformance either way.
     */
    private Map<String, Object> getReportResponse(HttpServletRequest httpServletRequest, CallListReportRequest reportInput) {
        User user = ContextManager.get().getUser();
        Map<String, Object> result;
        boolean isEligibleForCache = performanceReportUtil.isEligibleForCache(reportInput);
        // Leave days are excluded whenever the cache is used, and also on the direct path when
        // dateType is 9.
        Boolean isLeaveDaysExcluded = isEligibleForCache || (reportInput.getDateType() != null && reportInput.getDateType().equals(9));

        if (isEligibleForCache) {

            String parameters = performanceReportUtil.sortParameters(httpServletRequest, reportInput);
            // The request-specific entry is looked up first; the global entry is tried only when
            // that returns null.
            Long cacheId = performanceReportCacheRepository.doesExistInCache(parameters);
            cacheId = cacheId == null ? performanceReportCacheRepository.doesGlobalCacheExist(parameters) : cacheId;

            if (Objects.nonNull(cacheId)) {
                result = performanceReportCacheRepository.getCachedPersonPerformanceReport(reportInput, cacheId);

            } else {
                // Cache the full result set, then page it from the cache
                int tmpStart = reportInput.getStart();
                // The caller's paging is saved and then widened to start 0 and Integer.MAX_VALUE,
                // so that the query returns every row for the cache. It is restored below, so the
                // cached read returns only the requested page.
                int tmpLength = reportInput.getLength();
                reportInput.setStart(0);
                reportInput.setLength(Integer.MAX_VALUE);

                // removeAuth and the query both work on this copy, so anything they change on it
                // cannot reach reportInput, which is restored and reused just below.
                CallListReportRequest globalReportInput = DeepCopyUtil.deepCopy(reportInput, CallListReportRequest.class);
                parameters = performanceReportCacheRepository.removeAuth(globalReportInput, parameters);
                cacheId = performanceReportCacheRepository.addToCache(personPerformanceReportRepository.getCallList(globalReportInput, isLeaveDaysExcluded), parameters);

                reportInput.setStart(tmpStart);
                reportInput.setLength(tmpLength);
                result = performanceReportCacheRepository.getCachedPersonPerformanceReport(reportInput, cacheId);
            }
            // Runs only on the cached path, with the request, the result map and the current user
            // from the context.
            PerformanceReportUtil.warningMessageForTimeConfusing(reportInput, result, user);
        } else {
            // The direct path queries with the caller's own start and length, with no cache
            // involved.
            result = personPerformanceReportRepository.getCallList(reportInput, isLeaveDaysExcluded);
        }

        return result;
    }

    /**
     * Builds the name cell from the showTitle and showRecordNo flags, treating a null flag as
     * false. For example, with name "Ann", record number "42" and title "Lead", both flags give
     * "Ann (42 - Lead)", and showTitle alone gives "Ann (Lead)". With both flags on, a missing
     * value is left out, and if both are empty the cell is just "Ann".
     */
    private String rearrangeName(CallListReportRequest request, PersonPerformanceReportEntity entity){
        if(Objects.nonNull(request.getShowTitle()) && request.getShowTitle() && Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo()) {
            if (!StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getName().concat(" (").concat(entity.getRecordNo()).concat(" - ").concat(entity.getTitle()).concat(")");
            } else if (!StringUtils.isEmpty(entity.getTitle()) && StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getName().concat(" (").concat(entity.getTitle()).concat(")");
            } else if (StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getName().concat(" (").concat(entity.getRecordNo()).concat(")");
            }
            return entity.getName();
        }

        // Cases with both flags on have already returned, so this branch and the next cover a
        // single flag. When that flag's value is empty, the result falls through to the bare name.
        if(Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo() && !StringUtils.isEmpty(entity.getRecordNo())) {
            return entity.getName().concat(" (").concat(entity.getRecordNo()).concat(")");
        }

        if(Objects.nonNull(request.getShowTitle()) && request.getShowTitle() && !StringUtils.isEmpty(entity.getTitle())) {
            return entity.getName().concat(" (").concat(entity.getTitle()).concat(")");
        }

        return entity.getName();
    }

    /**
     * Appends the department code in parentheses only when showDepartmentCode is true and the code
     * is non-empty, for example "Sales (S1)"; otherwise the cell is the bare department name.
     */
    private String rearrangeDepartmentName(CallListReportRequest request, PersonPerformanceReportEntity entity){
        if(Objects.nonNull(request.getShowDepartmentCode()) && request.getShowDepartmentCode() && !StringUtils.isEmpty(entity.getDepartmentCode()))
            return entity.getDepartmentName().concat(" (").concat(entity.getDepartmentCode()).concat(")");
        return entity.getDepartmentName();
    }

    @Override
    public void deleteAllPerformanceReportCache(){
        // The cache repository does the clearing, with no filter applied here.
        performanceReportCacheRepository.deleteAllCache();

    }

    /**
     * Spring supplies all six collaborators through this constructor, and none of the fields is
     * reassigned afterwards.
     */
    public PersonPerformanceReportService(final HashHelper helper,
                                          final HeaderUtility headerUtility,
                                          final IReportOptionsService reportOptionsService,
                                          final PerformanceReportUtil performanceReportUtil,
                                          final PerformanceReportCacheRepository performanceReportCacheRepository,
                                          final IPersonPerformanceReportRepository personPerformanceReportRepository) {
        this.helper = helper;
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.performanceReportUtil = performanceReportUtil;
        this.performanceReportCacheRepository = performanceReportCacheRepository;
        this.personPerformanceReportRepository = personPerformanceReportRepository;
    }
}
