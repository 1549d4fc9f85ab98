/*
 * Builds the company-level performance report grid, localized to the user's locale.
 * getCompanyPerformance drives the flow: it calls getReportModelGridResponse for the headers and
 * meta, then getReportResponse for the rows, totals and an optional warning. It then turns each
 * row's actionable count fields into text/value maps with an encrypted drill-down payload and adds
 * a grand-totals row. The data comes from a cache filled by the person repository, or straight
 * from the company repository when the request is not eligible for caching. On the cache path the
 * caller's request has its page and perPage changed for a while and then put back.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.ICompanyPerformanceReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.IPersonPerformanceReportNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.performance.PerformanceReportCacheNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.ICompanyPerformanceReportNuxtService;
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

import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

/**
 * Implemented methods for company-level performance reports Handled conversions and other jobs
 * between repositories and users This service class use conversions and edits that specifically for
 * "Company Performance Summary Report"
 */
@Service
public class CompanyPerformanceReportNuxtService implements
    ICompanyPerformanceReportNuxtService, LoggerSupport {

    private HashHelper helper;
    private ReportUtility reportUtility;
    private IPermissionsService permissionsService;
    private PerformanceReportNuxtUtil performanceReportUtil;
    private IPersonPerformanceReportNuxtRepository personPerformanceReportRepository;
    /**
     * Holds rows built from the person repository's full call list, so company figures on the
     * cache path come from that data, not from the company repository.
     */
    private PerformanceReportCacheNuxtRepository performanceReportCacheRepository;
    private ICompanyPerformanceReportNuxtRepository companyPerformanceReportRepository;

    /**
     * Mutates request and the returned rows in place: request is adjusted before the fetch, and
     * each row's action fields are replaced by maps, so rows must not be reused as raw values
     * afterwards.
     */
    @Override
    public GridResponse<ReportModel> getCompanyPerformance(HttpServletRequest httpRequest,
        CallListReportNuxtRequest request, User user, String pageId)
        throws UnprocessableEntityException {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Runs before the fetch and before any read of getTop, so every later step sees the
        // adjusted request.
        ReportHelper.setLengthWithTopParameter(request);
        GridResponse<ReportModel> gridResponse = getReportModelGridResponse(request, user, pageId);
        // The result map carries "list" (rows), "count" (totals) and, when set, "message".
        Map<String, Object> result = getReportResponse(httpRequest, request);
        List<PerformanceReportNuxtEntity> entityList =
            (List<PerformanceReportNuxtEntity>) result.get("list");
        PerformanceReportCounts totals = (PerformanceReportCounts) result.get("count");

        // A message from the data layer is shown in the grid as a warning.
        if (Objects.nonNull(result.get("message"))) {
            Map<String, Object> message = new HashMap<>();
            message.put("text", result.get("message"));
            message.put("type", "warning");
            gridResponse.setMessage(message);
        }

        for (PerformanceReportNuxtEntity entity : entityList) {
            Iterator<String> iterator =
                PerformanceReportNuxtUtil.PERFORMANCE_COMPANY_SITE_ACTION_KEY_SQL_COLUMN_NAME_MAP
                    .keySet().iterator();
            // The export check sits in the loop condition, so when an export definition is present
            // the loop body never runs and every field keeps its raw value.
            while (iterator.hasNext() && Objects.isNull(request.getExportDefinition())) {
                String entryKey = iterator.next();
                Map<String, Object> temp = new HashMap<>();
                try {
                    // Each map key is used as a field name on the row class, and keys with no
                    // matching field are skipped.
                    Field responseRef = ReflectionUtils.findField(entity.getClass(), entryKey);
                    if (Objects.nonNull(responseRef)) {
                        responseRef.setAccessible(true);
                        Object fieldValue = responseRef.get(entity);
                        ActionableData organization =
                            Objects.nonNull(entity.getOrganization())
                                ? (ActionableData) entity.getOrganization()
                                : null;
                        // A null field becomes "" for display, and any other value becomes its
                        // string form.
                        temp.put("text", Objects.isNull(fieldValue) ? "" : fieldValue.toString());
                        // Value is an encrypted map only when the field is non-null, non-empty and
                        // not "0", and the user's write level on "report.call.list.all" equals
                        // ADMINISTRATOR; otherwise it is null. For example, a field "12" for an
                        // admin encrypts unit_id = row id, unit_type = 4, description = the
                        // organization text with commas removed, and column = the key. A "0" gets
                        // no drill-down. The permission lookup runs once for each field of each
                        // row.
                        temp.put("value",
                            !Objects.isNull(fieldValue)
                                && !fieldValue.toString().isEmpty()
                                && !fieldValue.toString().equals("0")
                                && PermissionTypeEnums.ADMINISTRATOR.getValue() == permissionsService
                                .userPermissionByUserIdAndPageId(user.getUserId(),
                                    "report.call.list.all").getWrite()
                                ? helper.encrypt(Stream.of(
                                new AbstractMap.SimpleEntry<String, Object>("unit_id", entity.getId()),
                                new AbstractMap.SimpleEntry<String, Object>("unit_type", 4),
                                new AbstractMap.SimpleEntry<String, Object>("description",
                                    Objects.isNull(organization) ? ""
                                        : organization.getText().replace(",", "")),
                                new AbstractMap.SimpleEntry<String, Object>("column", entryKey))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
                                : null);
                        // Overwrites the numeric field with the map, so each field named in the
                        // map must be declared with a type that can hold a Map.
                        responseRef.set(entity, temp);
                    }
                } catch (IllegalAccessException e) {
                    // An inaccessible field is logged, and the loop goes on with the next key.
                    getLogger().error("Could not access field {} for entity with name value {}",
                        entryKey, entity.getOrganization(), e);
                }
            }
        }
        // The order is positional: the localized label, then counts and ratios in a fixed
        // sequence. Each ratio is formatted to the requested decimal digits with "%" added.
        List<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
            totals.getIncomingCallCount().toString(), totals.getContactCount().toString(),
            totals.getAnsweredContactCount().toString(),
            Formatter.formatFloatingPointPercentage(
                Double.toString(totals.getAnsweredContactRatio().doubleValue()),
                request.getDigitsAfterFloatPoint()).concat("%"),
            totals.getMissedCount().toString(),
            Formatter.formatFloatingPointPercentage(
                Double.toString(totals.getMissedRatio().doubleValue()),
                request.getDigitsAfterFloatPoint()).concat("%"),
            totals.getCallBackCount().toString(),
            Formatter.formatFloatingPointPercentage(
                Double.toString(totals.getCallBackRatio().doubleValue()),
                request.getDigitsAfterFloatPoint()).concat("%"),
            totals.getUnsuccessfullCallBack().toString(),
            totals.getShortCallBack().toString(),
            totals.getUnsuccessfulContactCount().toString(),
            Formatter.formatFloatingPointPercentage(
                Double.toString(totals.getUnsuccessfulContactRatio().doubleValue()),
                request.getDigitsAfterFloatPoint()).concat("%"),
            totals.getSuccessfulContactCount().toString(), totals.getEarnedCount().toString(),
            Formatter.formatFloatingPointPercentage(
                Double.toString(totals.getSuccessfulContactRatio().doubleValue()),
                request.getDigitsAfterFloatPoint()).concat("%")));

        if (request.isHasCustomColumnDefinitions()) {
            List<CustomColumnDefinition> customColumnDefinitions =
                request.getCustomColumnDefinitions();
            // Optional totals are capped at five, indexed from 1. With 7 definitions, totals 1 to
            // 5 are added; with 3, only 1 to 3.
            int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
            for (int i = 1; i <= numOptionalColumns; i++) {
                String optionalDetail =
                    PerformanceReportNuxtUtil.CustomColumnBuilder.getOptionalGrandTotal(totals, i);
                grandTotals.add(optionalDetail);
            }
        }
        // Set before the counts-only return so that response still carries the totals.
        gridResponse.setGrandTotals(grandTotals);
        // The total size is worked out from the row count and the top limit rather than from the
        // length of the list.
        gridResponse.getMeta()
            .setTotal(ReportHelper.delegateSizeOfReports(totals.getRowCount(), request.getTop()));
        // The null check keeps an unset flag from unboxing. When the flag is true, the rows and
        // detail lists are left unset.
        if (Objects.nonNull(request.getOnlyCountsAndTotals())
            && request.getOnlyCountsAndTotals()) {
            return gridResponse;
        }
        // A detail request returns empty data and an empty details list; otherwise all rows are
        // copied into the response.
        gridResponse.setData(
            Objects.isNull(request.getDetail()) ? new ArrayList<>(entityList) : new ArrayList<>());
        gridResponse.setDetails(Objects.isNull(request.getDetail()) ? null : new ArrayList<>());
        // When a top limit is given, the grand totals set above are cleared from the full
        // response.
        gridResponse.setGrandTotals(request.getTop() == null ? grandTotals : null);
        return gridResponse;
    }

    /**
     * Builds the response shell: metadata loaded for the page and user, given app-level
     * adjustments, with an organization column action added and meta fields filled from the
     * request.
     */
    @Override
    public GridResponse<ReportModel> getReportModelGridResponse(CallListReportNuxtRequest request,
        User user, String pageId) throws UnprocessableEntityException {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ReportMetaDataEntity reportMetaDataEntity =
            reportUtility.getReportMetaDataEntity(request, pageId, user);

        // Adjusts the request and metadata using the localized bundle and this service's class,
        // before the attributes are read below.
        performanceReportUtil.setAppLevelAdjustments(request, bundle, reportMetaDataEntity, this.getClass());
        // Looks for the attribute whose trimmed value is "organization". If none exists, a new
        // Attribute that is not in the list takes the action, so no header gets it.
        Attribute orgAttr = reportMetaDataEntity.getAttributes().stream()
            .filter(attr -> attr.getValue().strip().equals("organization")).findAny()
            .orElseGet(Attribute::new);
        // Clicking an organization applies a filter and redirects to the site performance list in
        // the same report.
        orgAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(true)
            .multipleAction(false).redirectToDifferentReport(false)
            .redirectUrl("/report/performance/list/site").build());

        return GridResponse.builder()
            .meta(Meta.builder()
                .type(PerformanceReportNuxtEntity.class)
                .name(bundle.getString("Company_performance_report"))
                .reportMetaDataEntity(reportMetaDataEntity)
                .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity
                    .getFixLeft() < reportMetaDataEntity.getAttributes().size()
                        ? reportMetaDataEntity.getFixLeft()
                        : null)
                .dateRange(ReportHelper.formattedDateRange(request, user))
                .styleMap(PerformanceReportNuxtUtil.getExcelFormat(request))
                .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint())
                    ? request.getDigitsAfterFloatPoint()
                    : 0)
                .build())
            .headers(reportMetaDataEntity.getAttributes())
            .build();
    }

    /**
     * Returns the raw report map, read from the cache when the sorted parameters allow it and from
     * the company repository otherwise.
     */
    private Map<String, Object> getReportResponse(HttpServletRequest httpServletRequest,
        CallListReportNuxtRequest request) {
        User user = ContextManager.get().getUser();
        String parameters =
            performanceReportUtil.sortParameters(httpServletRequest, request);
        boolean isEligibleForCache =
            performanceReportUtil.isEligibleForCache(request, parameters);
        // Leave days are excluded on every cache path, and otherwise only when dateType is 9.
        Boolean isLeaveDaysExcluded =
            isEligibleForCache || (request.getDateType() != null && request.getDateType().equals(9));
        Map<String, Object> result;
        if (isEligibleForCache) {
            // Looks for a cache entry for these parameters first, then for a global one.
            Long cacheId = performanceReportCacheRepository.doesExistInCache(parameters);
            cacheId = cacheId == null ? performanceReportCacheRepository.doesGlobalCacheExist(parameters) : cacheId;
            if (Objects.nonNull(cacheId)) {
                result = performanceReportCacheRepository.getCachedCompanyPerformanceReport(request, cacheId);
            } else {
                // Saves the caller's paging and asks for page 1 with Integer.MAX_VALUE rows per
                // page, so the whole list is fetched.
                int tmpPage = request.getPage();
                int tmpPerPage = request.getPerPage();
                request.setPage(1);
                request.setPerPage(Integer.MAX_VALUE);
                // The deep copy lets removeAuth work on its own request. It returns the parameter
                // key under which the full list is cached.
                CallListReportNuxtRequest globalReportInput = DeepCopyUtil.deepCopy(request, CallListReportNuxtRequest.class);
                parameters = performanceReportCacheRepository.removeAuth(globalReportInput, parameters);
                cacheId = performanceReportCacheRepository.addToCache(personPerformanceReportRepository.getCallList(globalReportInput, isLeaveDaysExcluded), parameters);
                // Paging is put back before reading the cache, so the result is cut to the
                // caller's page.
                request.setPage(tmpPage);
                request.setPerPage(tmpPerPage);
                result = performanceReportCacheRepository.getCachedCompanyPerformanceReport(request, cacheId);
            }

            // The time-related warning is checked only on the cache path, using the current
            // context user.
            PerformanceReportNuxtUtil.warningMessageForTimeConfusing(request, result, user);
        } else {
            // Requests not eligible for the cache go straight to the company repository with the
            // same leave-day flag.
            result = companyPerformanceReportRepository.getCallList(request, isLeaveDaysExcluded);
        }
        return result;
    }

    /**
     * Every collaborator comes in through this constructor, and the fields are set only here.
     */
    public CompanyPerformanceReportNuxtService(final HashHelper helper,
        final ReportUtility reportUtility, final IPermissionsService permissionsService,
        final PerformanceReportNuxtUtil performanceReportUtil,
        final IPersonPerformanceReportNuxtRepository personPerformanceReportRepository,
        final PerformanceReportCacheNuxtRepository performanceReportCacheRepository,
        final ICompanyPerformanceReportNuxtRepository companyPerformanceReportRepository) {
        this.helper = helper;
        this.reportUtility = reportUtility;
        this.permissionsService = permissionsService;
        this.performanceReportUtil = performanceReportUtil;
        this.personPerformanceReportRepository = personPerformanceReportRepository;
        this.performanceReportCacheRepository = performanceReportCacheRepository;
        this.companyPerformanceReportRepository = companyPerformanceReportRepository;
    }
}
