/*
 * Builds the person performance grid report. getPersonPerformance first calls
 * getReportModelGridResponse for headers and metadata, then getReportResponse for rows, totals and
 * an optional warning, and combines them into one GridResponse. getReportResponse either reads
 * rows from the performance report cache, filling it with a full unpaged result on a miss, or
 * queries the person performance repository directly. Unless the request has an export definition,
 * the row fields named in the action-key map are replaced in place with text/value maps. Grand
 * totals are a fixed list of formatted counts and ratios, followed by up to five custom-column
 * totals.
 */
package com.evberex.communicationsuite.services.reports.grid.performance;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportCounts;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PersonPerformanceReportNuxtEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.IPersonPerformanceReportNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.performance.PerformanceReportCacheNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.IPersonPerformanceReportNuxtService;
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
 * Covers the unchecked casts of the "list" and "count" entries taken from the untyped result map
 * in getPersonPerformance.
 */
@SuppressWarnings("unchecked")
@Service
@AllArgsConstructor
public class PersonPerformanceReportNuxtService implements IPersonPerformanceReportNuxtService, LoggerSupport {
    /**
     * All collaborators are injected through the Lombok-generated all-args constructor, and the
     * service holds no per-request state of its own.
     */
    private HashHelper helper;
    private ReportUtility reportUtility;
    private IPermissionsService permissionsService;
    private PerformanceReportNuxtUtil performanceReportUtil;
    private PerformanceReportCacheNuxtRepository performanceReportCacheRepository;
    private IPersonPerformanceReportNuxtRepository personPerformanceReportRepository;

    @Override
    public GridResponse<ReportModel> getPersonPerformance(HttpServletRequest httpRequest, CallListReportNuxtRequest request, User user, String pageId) throws UnprocessableEntityException {
        // Messages resolve by the user's locale, so the report name and the "Overall_total" label
        // follow the user's language.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Runs before both the metadata lookup and the data fetch, so any change it makes to the
        // request is seen by both.
        ReportHelper.setLengthWithTopParameter(request);
        GridResponse<ReportModel> gridResponse = getReportModelGridResponse(request, user, pageId);
        Map<String, Object> result = getReportResponse(httpRequest, request);
        // The map must hold a list of entities under "list" and a PerformanceReportCounts under
        // "count", otherwise these casts fail with ClassCastException.
        List<PersonPerformanceReportNuxtEntity> entityList = (List<PersonPerformanceReportNuxtEntity>) result.get("list");
        PerformanceReportCounts totals = (PerformanceReportCounts) result.get("count");
        // A "message" entry, such as the one the cache path can add, is sent to the client as a
        // warning-typed message.
        if (Objects.nonNull(result.get("message"))) {
            Map<String, Object> message = new HashMap<>();
            message.put("text", result.get("message"));
            message.put("type", "warning");
            gridResponse.setMessage(message);
        }
        for (PersonPerformanceReportNuxtEntity entity : entityList) {
            Iterator<String> iterator = PerformanceReportNuxtUtil.PERFORMANCE_DEPT_PERSON_ACTION_KEY_SQL_COLUMN_NAME_MAP.keySet().iterator();
            // The export-definition check is part of the loop condition, so exported reports keep
            // their raw field values and no row is rewritten.
            while (iterator.hasNext() && Objects.isNull(request.getExportDefinition())) {
                String entryKey = iterator.next();
                Map<String, Object> temp = new HashMap<>();
                try {
                    // Keys without a matching field on the entity are skipped silently.
                    Field responseRef = ReflectionUtils.findField(entity.getClass(), entryKey);
                    if (Objects.nonNull(responseRef)) {
                        responseRef.setAccessible(true);
                        Object fieldValue = responseRef.get(entity);
                        temp.put("text", Objects.isNull(fieldValue) ? "" : fieldValue.toString());
                        // A drill-down token is produced only for a non-empty, non-"0" value when
                        // the user's write permission on "report.call.list.all" equals the
                        // administrator value. For example, a count of 0 gives {text:"0",
                        // value:null}, while 12 for an administrator gives text "12" and an
                        // encrypted map of unit_id, unit_type 1, the name with commas stripped,
                        // and the column key. The permission is looked up again for each field of
                        // each row.
                        temp.put("value", !Objects.isNull(fieldValue) && !fieldValue.toString().isEmpty() && !fieldValue.toString().equals("0") && PermissionTypeEnums.ADMINISTRATOR.getValue() == permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "report.call.list.all").getWrite() ?
                                helper.encrypt(Stream.of(
                                                new AbstractMap.SimpleEntry<>("unit_id", entity.getUserId()),
                                                new AbstractMap.SimpleEntry<>("unit_type", 1),
                                                new AbstractMap.SimpleEntry<>("description", entity.getName().replace(",", "")),
                                                new AbstractMap.SimpleEntry<>("column", entryKey))
                                        .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue))) : null);
                        // The field now holds a Map instead of its fetched value, so it must be
                        // able to accept a Map or the reflective set fails.
                        responseRef.set(entity, temp);
                    }
                }
                catch (IllegalAccessException e) {
                    // Only IllegalAccessException is caught and logged, and the loop continues
                    // with the next key.
                    getLogger().error("Could not access field {} for entity with name value {}", entryKey, entity.getName(), e);
                }
            }
        }
        // The label and five blank cells fill the first six positions, so the first count lands in
        // the seventh cell. Ratios are formatted with the request's digit count and given a "%"
        // suffix.
        List<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "", "", "", "", "",
                totals.getIncomingCallCount().toString(),
                totals.getContactCount().toString(),
                totals.getAnsweredContactCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getAnsweredContactRatio().doubleValue()), request.getDigitsAfterFloatPoint()).concat("%"),
                totals.getMissedCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getMissedRatio().doubleValue()), request.getDigitsAfterFloatPoint()).concat("%"),
                totals.getCallBackCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getCallBackRatio().doubleValue()), request.getDigitsAfterFloatPoint()).concat("%"),
                totals.getUnsuccessfullCallBack().toString(),
                totals.getShortCallBack().toString(),
                totals.getUnsuccessfulContactCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getUnsuccessfulContactRatio().doubleValue()), request.getDigitsAfterFloatPoint()).concat("%"),
                totals.getSuccessfulContactCount().toString(),
                totals.getEarnedCount().toString(),
                Formatter.formatFloatingPointPercentage(Double.toString(totals.getSuccessfulContactRatio().doubleValue()), request.getDigitsAfterFloatPoint()).concat("%")
        ));
        if (request.isHasCustomColumnDefinitions()) {
            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
            // At most five custom-column totals are appended, indexed from 1. For example, seven
            // definitions still give indexes 1 to 5.
            int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
            for (int i = 1; i <= numOptionalColumns; i++) {
                String optionalDetail = PerformanceReportNuxtUtil.CustomColumnBuilder.getOptionalGrandTotal(totals, i);
                grandTotals.add(optionalDetail);
            }
        }
        gridResponse.setGrandTotals(grandTotals);
        // The reported total comes from the row count together with the request's top value, not
        // from the size of the returned page.
        gridResponse.getMeta().setTotal(ReportHelper.delegateSizeOfReports(totals.getRowCount(), request.getTop()));
        // The counts-only early return keeps the grand totals even when top is set, and it leaves
        // data and details unset.
        if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
            return gridResponse;
        }
        // With a detail request, data and details are both empty lists. Without one, data is a
        // copy of the rewritten entities and details is null.
        gridResponse.setData(Objects.isNull(request.getDetail()) ? new ArrayList<>(entityList) : new ArrayList<>());
        gridResponse.setDetails(Objects.isNull(request.getDetail()) ? null : new ArrayList<>());
        // A non-null top clears the grand totals in the full response.
        gridResponse.setGrandTotals(request.getTop() == null ? grandTotals : null);
        return gridResponse;
    }

    @Override
    public GridResponse<ReportModel> getReportModelGridResponse(CallListReportNuxtRequest request, User user, String pageId) throws UnprocessableEntityException {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // Adjusts the request and the metadata before the builder reads them, so the headers and
        // fixLeft below reflect those adjustments.
        performanceReportUtil.setAppLevelAdjustments(request, bundle, reportMetaDataEntity, this.getClass());
        return GridResponse.builder()
                .meta(Meta.builder()
                        .type(PersonPerformanceReportNuxtEntity.class)
                        .name(bundle.getString("Person_performance_report"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(PerformanceReportNuxtUtil.getExcelFormat(request))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    @Override
    public void deleteAllPerformanceReportCache() {
    }

    private Map<String, Object> getReportResponse(HttpServletRequest httpServletRequest, CallListReportNuxtRequest request){
        // The user comes from the context holder, not from a parameter, and the cache path's
        // warning helper uses it.
        User user = ContextManager.get().getUser();
        String parameters = performanceReportUtil.sortParameters(httpServletRequest, request);
        boolean isEligibleForCache = performanceReportUtil.isEligibleForCache(request, parameters);
        // Leave days are excluded for every cache-eligible request, and otherwise only when the
        // date type equals 9.
        Boolean isLeaveDaysExcluded = isEligibleForCache || (request.getDateType() != null && request.getDateType().equals(9));
        Map<String, Object> result;
        if (isEligibleForCache) {
            Long cacheId = performanceReportCacheRepository.doesExistInCache(parameters);
            // A request-specific cache entry is looked up first, and the global entry is used only
            // when none exists.
            cacheId = cacheId == null ? performanceReportCacheRepository.doesGlobalCacheExist(parameters) : cacheId;
            if (Objects.nonNull(cacheId)) {
                result = performanceReportCacheRepository.getCachedPersonPerformanceReport(request, cacheId);
            }
            else {
                // On a miss, the full result is computed and cached once with page 1 and an
                // unbounded page size. The caller's paging is then restored so the cached read
                // below returns the page that was asked for.
                int tmpPage = request.getPage();
                int tmpPerPage = request.getPerPage();
                request.setPage(1);
                request.setPerPage(Integer.MAX_VALUE);
                // The copy is taken while paging is widened, so the cached query covers every row.
                CallListReportNuxtRequest globalReportInput = DeepCopyUtil.deepCopy(request, CallListReportNuxtRequest.class);
                // The cache key is replaced by removeAuth's result before the new entry is stored.
                parameters = performanceReportCacheRepository.removeAuth(globalReportInput, parameters);
                cacheId = performanceReportCacheRepository.addToCache(personPerformanceReportRepository.getCallList(globalReportInput, isLeaveDaysExcluded), parameters);
                request.setPage(tmpPage);
                request.setPerPage(tmpPerPage);
                result = performanceReportCacheRepository.getCachedPersonPerformanceReport(request, cacheId);
            }
            // Applied only on the cache path, and it may add the "message" entry that
            // getPersonPerformance turns into a warning.
            PerformanceReportNuxtUtil.warningMessageForTimeConfusing(request, result, user);
        }
        else {
            // Uncached requests query the repository with their own paging, and no warning is
            // added.
            result = personPerformanceReportRepository.getCallList(request, isLeaveDaysExcluded);
        }
        return result;
    }
}
