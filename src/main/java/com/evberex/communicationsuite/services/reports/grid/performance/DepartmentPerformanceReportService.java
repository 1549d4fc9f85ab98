/*
 * Builds the department performance grid report: one row of formatted counts and percentages per
 * department, a grand-totals row, a list of clickable-cell actions carrying encrypted department
 * descriptors, and per-column visibility flags. getDepartmentPerformance chooses its data source
 * from a stored property. When "WillAggregateWorkForDepartment" is "1", the aggregation repository
 * returns department rows plus a TOTAL row. Otherwise getReportResponse returns a map with "list",
 * "count" and an optional "message", served from the performance cache or by a direct repository
 * query. The action values are indexed by row, so data and entityList must stay in the same order
 * and size.
 */
package com.evberex.communicationsuite.services.reports.grid.performance;

import com.evberex.communicationsuite.models.entities.reports.grid.performance.DepartmentPerformanceReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportCounts;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.IDepartmentPerformanceReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.IPersonPerformanceReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.repositories.reports.grid.performance.PerformanceReportCacheRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.IDepartmentPerformanceReportService;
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
 * Spring service whose collaborators all arrive through the Lombok all-args constructor; its
 * fields hold only those collaborators, so each call builds its response from its own arguments.
 */
@Service
@AllArgsConstructor
public class DepartmentPerformanceReportService implements IDepartmentPerformanceReportService {

    /**
     * Encrypts each clickable cell's descriptor map before it is put into the action values.
     */
    private HashHelper helper;
    private HeaderUtility  headerUtility;
    /**
     * Read once per call to pick between the aggregation path and the cache/repository path.
     */
    private IPropertiesRepository propertiesRepository;
    private IReportOptionsService reportOptionsService;
    private PerformanceReportUtil performanceReportUtil;
    /**
     * Used only in getReportResponse to look up, fill and read cached report results by cache id.
     */
    private PerformanceReportCacheRepository performanceReportCacheRepository;
    /**
     * Supplies the unpaged rows that fill a new cache entry; the department rows are then read
     * back from that entry.
     */
    private IPersonPerformanceReportRepository personPerformanceReportRepository;
    private IDepartmentPerformanceReportRepository departmentPerformanceReportRepository;

    /**
     * Produces the whole grid response; in executive mode (request length 0) it returns right
     * after the grand totals are set, without rows, actions, visibility, dates or title.
     */
    @Override
    public ReportResponse getDepartmentPerformance(HttpServletRequest httpServletRequest, CallListReportRequest reportInput, User user) {
        ReportResponse reportResponse = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        boolean isExecutive = false;
        // A length of 0 marks an executive request: length becomes 1 so the queries stay small,
        // and the flag makes the method return once totals are known.
        if(reportInput.getLength() == 0) {
            reportInput.setLength(1);
            isExecutive =  true;
        }
        // Runs after the executive check, so it sees the length of 1 set above rather than 0.
        ReportHelper.setLengthWithTopParameter(reportInput);
        // The user's locale bundle supplies the header names, the overall-total label and the
        // report title.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.DEPARTMENT_PERFORMANCE_REPORT, bundle, reportInput.getDurationType());
        // The report id string here must match the one used for column visibility and for
        // setReportId, or saved visibility would be read for another report.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "report-performance-department-list");
        List<DepartmentPerformanceReportEntity> entityList;
        // Only the exact value "1" selects the aggregation path; any other value uses
        // getReportResponse.
        if(propertiesRepository.findByKey("WillAggregateWorkForDepartment").getValue().equals("1")) {
            entityList = departmentPerformanceReportRepository.getCallListForDepartmentAggregation(reportInput);
            // In this path the warning comes from the request and user alone, and it is set only
            // when one is returned.
            String warning = PerformanceReportUtil.warningMessageForTimeConfusing(reportInput, user);
            if (Objects.nonNull(warning)) {
                reportResponse.setWarning(warning);
            }
            for (DepartmentPerformanceReportEntity call : entityList) {
                ArrayList<String> entity = new ArrayList<>();
                // The totals row is recognised by its name, case-insensitively; a row with a null
                // name is treated as an ordinary department row.
                if(Objects.nonNull(call.getDepartmentName()) && call.getDepartmentName().equalsIgnoreCase("TOTAL")) {
                    // Unlike department rows, totals always show formatted percentages, even for
                    // zero; the 17th cell is "-" because this path has no overall success ratio.
                    ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                            bundle.getString("Overall_total"),
                            call.getGelenCagriSayisi().toString(),
                            call.getIletisimSayisi().toString(),
                            call.getCevaplamaSayisi().toString(),
                            Formatter.formatFloatingPointPercentage(Double.toString(call.getCevaplananCagriOrani()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                            call.getIlkAndaCevaplanamayan().toString(),
                            Formatter.formatFloatingPointPercentage(Double.toString(call.getIlkAndaCevaplanamayanOrani()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                            call.getGeriDonusSayisi().toString(),
                            Formatter.formatFloatingPointPercentage(Double.toString(call.getGeriDonusOrani()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                            call.getUnsuccessfullCallBack().toString(),
                            call.getShortCallBack().toString(),
                            call.getBasarisizIletisimSayisi().toString(),
                            Formatter.formatFloatingPointPercentage(Double.toString(call.getBasarisizIletisimOrani()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                            call.getIletisimBasariSayisi().toString(),
                            call.getKazanilan().toString(),
                            Formatter.formatFloatingPointPercentage(Double.toString(call.getIletisimBasariOrani()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                            "-",
                            Formatter.formatFloatingPointPercentage(Double.toString(call.getInteractionRate()), reportInput.getDigitsAfterFloatPoint()).concat("%")
                    ));
                    // Totals are attached only when no top limit is requested; with a top value
                    // the grand totals are null.
                    reportResponse.setGrandTotals(reportInput.getTop() == null ? grandTotals : null);
                    // The executive return happens when the TOTAL row is reached, so department
                    // rows built earlier are dropped; if no TOTAL row arrives, the executive call
                    // runs through to the full response.
                    if (isExecutive) {
                        return reportResponse;
                    }
                } else {
                    entity.add(call.getDepartmentName());
                    entity.add(call.getGelenCagriSayisi().toString());
                    entity.add(call.getIletisimSayisi().toString());
                    entity.add(call.getCevaplamaSayisi().toString());
                    // A zero ratio is shown as "-"; otherwise it is formatted to the requested
                    // digits with "%" appended, e.g. 0.0 gives "-" while 12.5 gives the formatted
                    // 12.5 followed by "%".
                    entity.add(((call.getCevaplananCagriOrani() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getCevaplananCagriOrani().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%"))));
                    entity.add(call.getIlkAndaCevaplanamayan().toString());
                    entity.add((call.getIlkAndaCevaplanamayanOrani() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getIlkAndaCevaplanamayanOrani().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%")));
                    entity.add(call.getGeriDonusSayisi().toString());
                    entity.add((call.getGeriDonusOrani() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getGeriDonusOrani().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%")));
                    entity.add(call.getUnsuccessfullCallBack().toString());
                    entity.add(call.getShortCallBack().toString());
                    entity.add(call.getBasarisizIletisimSayisi().toString());
                    entity.add(call.getBasarisizIletisimOrani() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getBasarisizIletisimOrani().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%"));
                    entity.add(call.getIletisimBasariSayisi().toString());
                    entity.add(call.getKazanilan().toString());
                    entity.add(call.getIletisimBasariOrani() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getIletisimBasariOrani().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%"));
                    // This slot holds the overall success ratio in the other path; here it is a
                    // fixed "-".
                    entity.add("-");
                    entity.add((call.getInteractionRate() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getInteractionRate().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%")));

                    // Only department rows are added, so data keeps one entry per non-TOTAL
                    // entity, in the same order.
                    data.add(entity);
                }
            }
            // Drops TOTAL rows so that index i in entityList names the same department as data row
            // i, which the action loop relies on when reading department ids.
            entityList = entityList.stream()
                    .filter(call -> !(Objects.nonNull(call.getDepartmentName()) && call.getDepartmentName().equalsIgnoreCase("TOTAL")))
                    .collect(Collectors.toList());
        }else {
            // The map carries "list" (department rows), "count" (totals and row count) and,
            // optionally, "message" (a warning).
            Map<String, Object> result = getReportResponse(httpServletRequest, reportInput);
            if (Objects.nonNull(result.get("message"))) {
                reportResponse.setWarning(result.get("message").toString());
            }
            // Unchecked casts: the map values must be the list and counts types, or a
            // ClassCastException is thrown here.
            entityList = (List<DepartmentPerformanceReportEntity>) result.get("list");
            PerformanceReportCounts totals = (PerformanceReportCounts) result.get("count");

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
                    totals.getUnsuccessfullCallBack().toString(),
                    totals.getShortCallBack().toString(),
                    totals.getUnsuccessfulContactCount().toString(),
                    Formatter.formatFloatingPointPercentage(Double.toString(totals.getUnsuccessfulContactRatio()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                    totals.getSuccessfulContactCount().toString(),
                    totals.getEarnedCount().toString(),
                    Formatter.formatFloatingPointPercentage(Double.toString(totals.getSuccessfulContactRatio()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                    Formatter.formatFloatingPointPercentage(Double.toString(totals.getTotalSuccessRatio()), reportInput.getDigitsAfterFloatPoint()).concat("%"),
                    Formatter.formatFloatingPointPercentage(Double.toString(totals.getInteractionRate()), reportInput.getDigitsAfterFloatPoint()).concat("%")
            ));
            // The row count goes through its string form to a Long and is adjusted with the top
            // value; the same number is used for total and filtered records.
            Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(((PerformanceReportCounts) result.get("count")).getRowCount().toString()), reportInput.getTop());
            reportResponse.setGrandTotals(reportInput.getTop() == null ? grandTotals : null);
            reportResponse.setRecordsTotal(count);
            reportResponse.setRecordsFiltered(count);
            // Here the executive return comes before any department row is built.
            if (isExecutive) {
                return reportResponse;
            }
            for (DepartmentPerformanceReportEntity call : entityList) {
                ArrayList<String> entity = new ArrayList<>();

                entity.add(call.getDepartmentName());
                entity.add(call.getGelenCagriSayisi().toString());
                entity.add(call.getIletisimSayisi().toString());
                entity.add(call.getCevaplamaSayisi().toString());
                entity.add(((call.getCevaplananCagriOrani() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getCevaplananCagriOrani().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%"))));
                entity.add(call.getIlkAndaCevaplanamayan().toString());
                entity.add((call.getIlkAndaCevaplanamayanOrani() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getIlkAndaCevaplanamayanOrani().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%")));
                entity.add(call.getGeriDonusSayisi().toString());
                entity.add((call.getGeriDonusOrani() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getGeriDonusOrani().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%")));
                entity.add(call.getUnsuccessfullCallBack().toString());
                entity.add(call.getShortCallBack().toString());
                entity.add(call.getBasarisizIletisimSayisi().toString());
                entity.add(call.getBasarisizIletisimOrani() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getBasarisizIletisimOrani().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%"));
                entity.add(call.getIletisimBasariSayisi().toString());
                entity.add(call.getKazanilan().toString());
                entity.add(call.getIletisimBasariOrani() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getIletisimBasariOrani().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%"));
                // In this path the 17th cell is the overall success ratio, with the same "-" for
                // zero.
                entity.add(call.getGenelBasariOrani() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getGenelBasariOrani().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%"));
                entity.add((call.getInteractionRate() == 0 ? "-" : Formatter.formatFloatingPointPercentage(call.getInteractionRate().toString(), reportInput.getDigitsAfterFloatPoint()).concat("%")));

                data.add(entity);
            }
        }

        // One action is built per clickable column; its values list has one entry per data row,
        // either an encrypted descriptor or null.
        for (int j = 0; j < ContactReportUtil.CLICKABLE_COLUMNS_FOR_DEPARTMENT.size(); j++) {
            ActionRouteDetail callStatistics = new ActionRouteDetail();
            callStatistics.setAction("show-modal");
            callStatistics.setColumn(ContactReportUtil.CLICKABLE_COLUMNS_FOR_DEPARTMENT.get(j));
            callStatistics.setTarget("performance-report-modal");
            ArrayList<Object> encryptedDepartmentIds = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                // Clickable columns must hold plain integer text or "-", because a cell that is
                // not "-" in a named row is read with Integer.parseInt.
                if ((data.get(i).get(0) != null) && (!Boolean.FALSE.equals(data.get(i).get(ContactReportUtil.CLICKABLE_COLUMNS_FOR_DEPARTMENT.get(j)).trim().equals("-")) ||  Integer.parseInt(data.get(i).get(ContactReportUtil.CLICKABLE_COLUMNS_FOR_DEPARTMENT.get(j))) != 0)) {
                    // Reads the department id from entityList at the data row's index, which holds
                    // only while both lists line up row by row.
                    String tempDepartmentId = entityList.get(i).getDepartmentId().toString();
                    Map<Object, Object> temp = new HashMap<>();
                    String column = ContactReportUtil.CLICKABLE_COLUMNS_FOR_DEPARTMENT.get(j).toString();

                    // The descriptor map holds the department id, unit type 2, the row's first
                    // cell with commas changed to spaces, and the column index as text; the four
                    // keys are distinct, so toMap cannot hit a duplicate.
                    temp.put("encrypted_data", helper.encrypt(Stream
                            .of(
                                    new AbstractMap.SimpleEntry<>("unit_id", tempDepartmentId),
                                    new AbstractMap.SimpleEntry<>("unit_type", 2),
                                    new AbstractMap.SimpleEntry<>("description", Boolean.FALSE.equals(data.get(i).isEmpty()) && data.get(i).get(0) != null ? data.get(i).get(0).replace(",", " ") : ""),
                                    new AbstractMap.SimpleEntry<>("column", column)
                                )
                            .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue))
                            ));

                    encryptedDepartmentIds.add(temp);
                } else {
                    // A null entry keeps the values list the same length as data, so the client
                    // can match values to rows by position.
                    encryptedDepartmentIds.add((String) null);
                }
            }
            callStatistics.setValues(encryptedDepartmentIds);
            actions.add(callStatistics);
        }

        ArrayList<Boolean> visibility = new ArrayList<Boolean>();
        JSONObject columnVisibility;
        try {
            // Saved visibility is used only when it has exactly one entry per header; a size
            // mismatch or any failure falls back to the default for that many columns.
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "report-performance-department-list");
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        for (int i = 0; i < headers.size(); i++) {
            // A header of "-" is always hidden, whatever the saved setting says.
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                // Visibility entries are keyed by the column index as a string ("0", "1", ...),
                // and each value is parsed as a boolean.
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
            }
        }

        reportResponse.setData(data);
        reportResponse.setDraw(0);
        // The start date ends with " | " so that the start and end dates read as one range when
        // shown together.
        reportResponse.setStartDate(ReportHelper.getLocalizedDateTime(reportInput.getDateStart(), new Locale(user.getLocale())) + " | ");
        reportResponse.setEndDate(ReportHelper.getLocalizedDateTime(reportInput.getDateEnd(), new Locale(user.getLocale())));
        reportResponse.setReportId("report-performance-department-list");
        reportResponse.setReportTitle(bundle.getString("Department_performance_report"));
        reportResponse.setHeaders(headers);
        reportResponse.setVisibility(visibility);
        reportResponse.setActions(actions);
        return reportResponse;
    }

    /**
     * Returns the non-aggregated report as a map; cache-eligible requests are served from a cache
     * entry, filling it first when none exists, and other requests query the department repository
     * directly.
     */
    private Map<String, Object> getReportResponse(HttpServletRequest httpServletRequest, CallListReportRequest reportInput) {
        // The user comes from the request context rather than a parameter and is used only for the
        // cache-path warning.
        User user = ContextManager.get().getUser();
        boolean isEligibleForCache = performanceReportUtil.isEligibleForCache(reportInput);
        // Leave days are excluded for every cache-eligible request and for date type 9.
        Boolean isLeaveDaysExcluded = isEligibleForCache || (reportInput.getDateType() != null && reportInput.getDateType().equals(9));
        Map<String, Object> result;

        if(isEligibleForCache){
            // The sorted parameter string serves as the cache lookup key.
            String parameters = performanceReportUtil.sortParameters(httpServletRequest, reportInput);
            Long cacheId = performanceReportCacheRepository.doesExistInCache(parameters);
            // The doesGlobalCacheExist lookup runs only when the first lookup returns null.
            cacheId = cacheId != null ? cacheId : performanceReportCacheRepository.doesGlobalCacheExist(parameters);

            if(Objects.nonNull(cacheId)){ // if report is cached and isEligible is true
                result = performanceReportCacheRepository.getCachedDepartmentPerformanceReport(reportInput, cacheId);
            } else { // if report isnt cached but isEligible is true
                // The cache entry must hold the full result, so paging is widened to start 0 and
                // length Integer.MAX_VALUE for the fill, then restored; e.g. start 20 and length
                // 10 fill with 0 and MAX_VALUE, then read back rows 20 to 29.
                int tmpStart = reportInput.getStart();
                int tmpLength = reportInput.getLength();

                reportInput.setStart(0);
                reportInput.setLength(Integer.MAX_VALUE);

                CallListReportRequest globalReportInput = DeepCopyUtil.deepCopy(reportInput, CallListReportRequest.class);
                // removeAuth receives the copied request and the key string, and its return value
                // becomes the key the new entry is stored under.
                parameters = performanceReportCacheRepository.removeAuth(globalReportInput, parameters);
                // The cache is filled with the person-level rows, and addToCache returns the id
                // used to read the department result.
                cacheId = performanceReportCacheRepository.addToCache(personPerformanceReportRepository.getCallList(globalReportInput, isLeaveDaysExcluded), parameters);

                reportInput.setStart(tmpStart);
                reportInput.setLength(tmpLength);

                // Reads with the restored paging, so the caller gets only the requested page plus
                // the counts.
                result = performanceReportCacheRepository.getCachedDepartmentPerformanceReport(reportInput, cacheId);
            }

            // This overload also receives the result map, from which the caller later reads the
            // "message" entry.
            PerformanceReportUtil.warningMessageForTimeConfusing(reportInput, result, user);

        } else { // if isEligible is false
            // Requests that are not cache-eligible never read or write the cache.
            result = departmentPerformanceReportRepository.getCallList(reportInput, isLeaveDaysExcluded);
        }
        return result;
    }

}
