/*
 * Builds the department performance grid: headers and metadata, a grand-totals row, and per-row
 * cells that can open a drill-down. getDepartmentPerformance first gets a response skeleton from
 * getReportModelGridResponse, then fills it from one of two data paths chosen by the stored
 * property WillAggregateWorkForDepartment. The aggregation path reads a single list in which one
 * row labelled TOTAL carries the totals. The other path goes through getReportResponse, which
 * serves a cached report or queries the department repository and returns a map with list, count
 * and message entries. Afterwards, action-key fields of each row are replaced by text/value maps,
 * and the response is trimmed according to onlyCountsAndTotals, detail and top.
 */
package com.evberex.communicationsuite.services.reports.grid.performance;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportCounts;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportNuxtEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.IDepartmentPerformanceReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.IPersonPerformanceReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.repositories.reports.grid.performance.PerformanceReportCacheNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.IDepartmentPerformanceReportNuxtService;
import com.evberex.communicationsuite.utilities.DeepCopyUtil;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HashHelper;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.PerformanceReportNuxtUtil;

import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

/**
 * Lombok builds a constructor over all final fields, so Spring injects every dependency below
 * through it.
 */
@Service
@AllArgsConstructor
public class DepartmentPerformanceReportNuxtService implements IDepartmentPerformanceReportNuxtService, LoggerSupport {

    /**
     * Encrypts the drill-down payload stored as the value of each action cell.
     */
    private final HashHelper helper;
    private final ReportUtility reportUtility;
    /**
     * Queried once for every action field of every row to decide whether that cell gets an
     * encrypted value.
     */
    private final IPermissionsService permissionsService;
    /**
     * Supplies the WillAggregateWorkForDepartment switch that picks the data path.
     */
    private final IPropertiesRepository propertiesRepository;
    private final PerformanceReportNuxtUtil performanceReportUtil;
    /**
     * Looks up, stores and reads cached performance results keyed by the sorted request
     * parameters.
     */
    private final PerformanceReportCacheNuxtRepository performanceReportCacheRepository;
    /**
     * Used only on a cache miss, to compute the list that is stored in the cache.
     */
    private final IPersonPerformanceReportNuxtRepository personPerformanceReportRepository;
    private final IDepartmentPerformanceReportNuxtRepository departmentPerformanceReportRepository;


    /**
     * Grand totals are a flat list of strings: the localized Overall_total label, 15 fixed metric
     * values, then at most five custom columns. They are set on the response before the early
     * return, so callers asking only for counts and totals still receive them.
     */
    @Override
    public GridResponse<ReportModel> getDepartmentPerformance(final HttpServletRequest httpRequest,
                                                              final CallListReportNuxtRequest request,
                                                              final User user,
                                                              final String pageId) throws UnprocessableEntityException {
        // The messages bundle in the user's locale provides the Overall_total label for the first
        // cell of the totals row.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Runs first so that metadata building and both data paths see the request after this
        // helper has handled the top parameter.
        ReportHelper.setLengthWithTopParameter(request);
        final GridResponse<ReportModel> gridResponse = getReportModelGridResponse(request, user, pageId);
        // Calculating grand totals manually
        List<String> grandTotals = new ArrayList<>();

        // Starts empty; the aggregation branch fills it with the non-TOTAL rows, and the other
        // branch replaces it with the repository list.
        List<PerformanceReportNuxtEntity> entityList = new ArrayList<>();

        // Only the exact value "1" selects the aggregation path; any other value falls through to
        // the cached or direct query path.
        if(propertiesRepository.findByKey("WillAggregateWorkForDepartment").getValue().equals("1"))
        {
            final String parameters = performanceReportUtil.sortParameters(httpRequest, request);
            final List<PerformanceReportNuxtEntity> entities = departmentPerformanceReportRepository.getCallListForDepartmentAggregation(request, parameters);
            // This two-argument overload returns the warning text, or null when there is nothing
            // to warn about.
            final String warning = PerformanceReportNuxtUtil.warningMessageForTimeConfusing(request, user);
            if (!Objects.isNull(warning)) {
                final Map<String, Object> message = new HashMap<>();
                message.put("text", warning);
                message.put("type", "warning");
                gridResponse.setMessage(message);
            }
            for (PerformanceReportNuxtEntity call : entities) {
                // The totals row is recognised by its organization text equalling TOTAL, ignoring
                // case, and it is kept out of the data rows. If several rows match, the last one
                // wins. If none match, grandTotals stays an empty list.
                if (!Objects.isNull(call.getOrganization()) && call.getOrganization().toString().equalsIgnoreCase("TOTAL")) {
                    // Rates are taken as the strings the entity holds, with no formatting here,
                    // unlike the other branch.
                    grandTotals = new ArrayList<>(Arrays.asList(
                            bundle.getString("Overall_total"),
                            call.getIncomingCallCount().toString(),
                            call.getContactCount().toString(),
                            call.getAnsweredCallCount().toString(),
                            call.getAnsweredCallRate(),
                            call.getMissed().toString(),
                            call.getMissedRate(),
                            call.getCallBackCount().toString(),
                            call.getCallBackRate(),
                            call.getUnsuccessfulCallBack().toString(),
                            call.getFraudCallBack().toString(),
                            call.getUnsuccessfulContactCount().toString(),
                            call.getUnsuccessfulContactRate(),
                            call.getSuccessfulContactCount().toString(),
                            call.getEarnedCommunication().toString(),
                            call.getSuccessfulContactRate()
                    ));
                    if (request.isHasCustomColumnDefinitions()) {
                        final List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        // Custom columns are capped at five. For example, seven definitions append
                        // optional values 1 to 5, giving 21 entries after the 16 fixed ones.
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                        for (int i = 1; i <= numOptionalColumns; i++) {
                            // The index is 1-based and selects the matching optional value from
                            // the totals row.
                            final String optionalDetail = PerformanceReportNuxtUtil.CustomColumnBuilder.getOptional(call, i);
                            grandTotals.add(optionalDetail);
                        }
                    }
                } else {
                    entityList.add(call);
                }
            }
            gridResponse.setGrandTotals(grandTotals);
            // Counts the rows with a non-null organization that does not equal the string TOTAL,
            // and lets the helper combine that count with top.
            gridResponse.getMeta().setTotal(ReportHelper.delegateSizeOfReports(
                    (long) entities.stream().filter(e -> !Objects.isNull(e.getOrganization()) && !e.getOrganization().equals("TOTAL")
                    ).toList().size(), request.getTop()));
        }
        else
        {
            final Map<String, Object> result = getReportResponse(httpRequest, request);
            // Unchecked cast: the map's list entry must hold performance entities.
            entityList = (List<PerformanceReportNuxtEntity>) result.get("list");
            // The count entry must be present, because every totals getter below is dereferenced
            // without a null check.
            final PerformanceReportCounts totals = (PerformanceReportCounts) result.get("count");
            // The warning text arrives inside the result map and is rewrapped into the same
            // text/type shape used by the aggregation branch.
            if (!Objects.isNull(result.get("message"))) {
                final Map<String, Object> message = new HashMap<>();
                message.put("text", result.get("message"));
                message.put("type", "warning");
                gridResponse.setMessage(message);
            }
            // Each ratio is turned into a string, rounded by digitsAfterFloatPoint, and given a
            // "%" suffix.
            grandTotals = new ArrayList<>(Arrays.asList(
                    bundle.getString("Overall_total"),
                    totals.getIncomingCallCount().toString(), // Total count of incoming calls
                    totals.getContactCount().toString(), // Total contact numbers
                    totals.getAnsweredContactCount().toString(), // Answered contact
                    Formatter.formatFloatingPointPercentage(Double.toString(totals.getAnsweredContactRatio().doubleValue()), request.getDigitsAfterFloatPoint()).concat("%"), // Answered call percent
                    totals.getMissedCount().toString(), // Missed contact
                    Formatter.formatFloatingPointPercentage(Double.toString(totals.getMissedRatio().doubleValue()), request.getDigitsAfterFloatPoint()).concat("%"), // Missed percent
                    totals.getCallBackCount().toString(),// Total count of call-backs
                    Formatter.formatFloatingPointPercentage(Double.toString(totals.getCallBackRatio().doubleValue()), request.getDigitsAfterFloatPoint()).concat("%"), // Call-back percent
                    totals.getUnsuccessfullCallBack().toString(), // Total count of unsuccessful call-Back
                    totals.getShortCallBack().toString(), // short-call-Back
                    totals.getUnsuccessfulContactCount().toString(), // Unsuccessful contact
                    Formatter.formatFloatingPointPercentage(Double.toString(totals.getUnsuccessfulContactRatio().doubleValue()), request.getDigitsAfterFloatPoint()).concat("%"), // Unsuccessful contact percent
                    totals.getSuccessfulContactCount().toString(), // Successful Contact
                    totals.getEarnedCount().toString(), // Earned Communication
                    Formatter.formatFloatingPointPercentage(Double.toString(totals.getSuccessfulContactRatio().doubleValue()), request.getDigitsAfterFloatPoint()).concat("%") // Successful contact percent
            ));
            if (request.isHasCustomColumnDefinitions()) {
                final List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                for (int i = 1; i <= numOptionalColumns; i++) {
                    // Same five-column cap as the aggregation branch, but values come from the
                    // totals object through getOptionalGrandTotal.
                    final String optionalDetail = PerformanceReportNuxtUtil.CustomColumnBuilder.getOptionalGrandTotal(totals, i);
                    grandTotals.add(optionalDetail);
                }
            }
            gridResponse.setGrandTotals(grandTotals);
            // The row count comes from the totals object rather than from the list size, so it can
            // exceed the rows returned for one page.
            gridResponse.getMeta().setTotal(ReportHelper.delegateSizeOfReports(totals.getRowCount(), request.getTop()));
        }

        for (final PerformanceReportNuxtEntity entity : entityList) {
            // Only fields named by the keys of this map are turned into action cells; any other
            // entity field keeps its raw value.
            final Iterator<String> iterator = PerformanceReportNuxtUtil.PERFORMANCE_DEPT_PERSON_ACTION_KEY_SQL_COLUMN_NAME_MAP.keySet().iterator();
            // Export requests skip the whole conversion, so exported rows keep their plain field
            // values.
            while (iterator.hasNext() && Objects.isNull(request.getExportDefinition())) {
                final String entryKey = iterator.next();
                final Map<String, Object> temp = new HashMap<>();
                try {
                    // findField also searches superclasses; a key with no matching field returns
                    // null and is silently skipped.
                    final Field responseRef = ReflectionUtils.findField(entity.getClass(), entryKey);
                    if (!Objects.isNull(responseRef)) {
                        responseRef.setAccessible(true);
                        final Object fieldValue = responseRef.get(entity);
                        // When organization is non-null it must be an ActionableData, otherwise
                        // the cast throws ClassCastException.
                        ActionableData organization = !Objects.isNull(entity.getOrganization()) ? (ActionableData) entity.getOrganization() : null;
                        temp.put("text", Objects.isNull(fieldValue) ? "" : fieldValue.toString());
                        // A drill-down value is produced only when the cell is non-null, non-empty
                        // and not "0", and the user's write permission on report.call.list.all
                        // equals the ADMINISTRATOR value. For example, a count of 0 or a non-admin
                        // user gives a null value. The encrypted map carries the row id, unit_type
                        // 2, the organization text with commas removed, and the column key.
                        temp.put("value",
                                !Objects.isNull(fieldValue) && !fieldValue.toString().isEmpty() && !fieldValue.toString().equals("0") &&
                                        PermissionTypeEnums.ADMINISTRATOR.getValue() ==
                                                permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "report.call.list.all").getWrite() ?
                                        helper.encrypt(
                                                Stream.of(
                                                                new AbstractMap.SimpleEntry<>("unit_id", entity.getId()),
                                                                new AbstractMap.SimpleEntry<>("unit_type", 2),
                                                                new AbstractMap.SimpleEntry<>("description", Objects.isNull(organization) ? "" : organization.getText().replace(",", "")),
                                                                new AbstractMap.SimpleEntry<>("column", entryKey))
                                                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
                                        : null
                        );
                        // Replaces the raw value with the map, so the field's declared type must
                        // accept a Map. Otherwise Field.set throws IllegalArgumentException, which
                        // the catch below does not handle.
                        responseRef.set(entity, temp);
                    }
                } catch (final IllegalAccessException e) {
                    // Access failures are logged and the loop moves on to the next key, so one bad
                    // field does not stop the report.
                    getLogger().error("Could not access field {} for entity with name value {}", entryKey, entity.getOrganization(), e);
                }
            }
        }

        // Returns without data rows; grand totals and the meta total set above are still returned,
        // even when top is set.
        if (!Objects.isNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) return gridResponse;
        // A detail request returns an empty data list plus an empty details list; otherwise data
        // is a copy of the processed rows and details is null.
        gridResponse.setData(Objects.isNull(request.getDetail()) ? new ArrayList<>(entityList) : new ArrayList<>());
        gridResponse.setDetails(Objects.isNull(request.getDetail()) ? null : new ArrayList<>());
        // Grand totals are dropped whenever a top limit is requested.
        gridResponse.setGrandTotals(request.getTop() == null ? grandTotals : null);
        return gridResponse;
    }

    /**
     * Builds the response skeleton shared by both data paths: metadata, localized report name,
     * headers and display settings, with no rows.
     */
    @Override
    public GridResponse<ReportModel> getReportModelGridResponse(final CallListReportNuxtRequest request, final User user, final String pageId) throws UnprocessableEntityException {
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // Called after the metadata is loaded and before the organization attribute is configured,
        // so it works on the same metadata object that becomes the headers.
        performanceReportUtil.setAppLevelAdjustments(request, bundle, reportMetaDataEntity, getClass());
        // If no attribute's stripped value is organization, a fresh Attribute is created and the
        // action set below goes onto an object that is not in the headers.
        final Attribute orgAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().strip().equals("organization"))
                .findAny()
                .orElseGet(Attribute::new);
        // Organization cells become a single filter action that redirects within scope to the
        // person performance list.
        orgAttr.setAction(ActionAttr.builder()
                .type("filter")
                .scopeRedirect(true)
                .multipleAction(false)
                .redirectToDifferentReport(false)
                .redirectUrl("/report/performance/list/person")
                .build());
        // fixLeft is kept only when it is below the number of attributes; for example, 3 with 10
        // attributes stays, while 12 with 10 becomes null. digitsAfterFloatPoint defaults to 0
        // when the request leaves it unset.
        return GridResponse.builder()
                .meta(Meta.builder()
                        .type(PerformanceReportNuxtEntity.class)
                        .name(bundle.getString("Department_performance_report"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(!Objects.isNull(reportMetaDataEntity.getFixLeft()) &&
                                reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(PerformanceReportNuxtUtil.getExcelFormat(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Returns the map the caller unpacks under the keys list, count and message, either from the
     * cache or from a direct department query.
     */
    private Map<String, Object> getReportResponse(final HttpServletRequest httpServletRequest,
                                                  final CallListReportNuxtRequest request) {
        // The user comes from the request context, and here is used only for the warning check on
        // the cache path.
        final User user = ContextManager.get().getUser();
        String parameters = performanceReportUtil.sortParameters(httpServletRequest, request);
        final boolean isEligibleForCache = performanceReportUtil.isEligibleForCache(request, parameters);
        // Leave days are excluded whenever the request is cache-eligible, and otherwise only when
        // dateType equals 9.
        final Boolean isLeaveDaysExcluded = isEligibleForCache || (!Objects.isNull(request.getDateType()) &&
                request.getDateType().equals(9));
        final Map<String, Object> result;
        if (isEligibleForCache) {
            Long cacheId = performanceReportCacheRepository.doesExistInCache(parameters);
            // A missing request-specific entry falls back to the global cache lookup with the same
            // parameters.
            cacheId = Objects.isNull(cacheId) ? performanceReportCacheRepository.doesGlobalCacheExist(parameters) : cacheId;
            if (!Objects.isNull(cacheId)) { result = performanceReportCacheRepository.getCachedDepartmentPerformanceReport(request, cacheId); }
            else {
                // On a miss, paging is widened to page 1 with Integer.MAX_VALUE rows so the stored
                // list is complete, then restored afterwards.
                final int tmpPage = request.getPage();
                final int tmpPerPage = request.getPerPage();
                request.setPage(1);
                request.setPerPage(Integer.MAX_VALUE);
                // The deep copy is taken while paging is widened, so the copy keeps the full-range
                // paging even after the original request is restored.
                final CallListReportNuxtRequest globalReportInput = DeepCopyUtil.deepCopy(request, CallListReportNuxtRequest.class);
                // The entry is stored under the key returned by removeAuth on the copy, not under
                // the original parameters.
                parameters = performanceReportCacheRepository.removeAuth(globalReportInput, parameters);
                // The cache is filled from the person-level call list, while the read below asks
                // the cache for the department report.
                cacheId = performanceReportCacheRepository.addToCache(personPerformanceReportRepository.getCallList(globalReportInput, isLeaveDaysExcluded), parameters);
                request.setPage(tmpPage);
                request.setPerPage(tmpPerPage);
                // Paging has been restored by now, so the cached read applies the caller's
                // original page and page size.
                result = performanceReportCacheRepository.getCachedDepartmentPerformanceReport(request, cacheId);
            }
            // This overload receives the result map and is called only on the cache path; the
            // caller then reads any warning from the map's message entry.
            PerformanceReportNuxtUtil.warningMessageForTimeConfusing(request, result, user);
        } else { result = departmentPerformanceReportRepository.getCallList(request, isLeaveDaysExcluded); }
        return result;
    }


}
