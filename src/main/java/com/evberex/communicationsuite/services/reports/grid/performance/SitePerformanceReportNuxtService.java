/*
 * Builds the site performance grid report for one user and page. getReportModelGridResponse
 * supplies headers and report metadata, and getReportResponse fetches rows and totals either from
 * the performance cache or straight from the site repository. getSitePerformance then turns
 * actionable columns into text/value maps, builds the grand-total row and sets paging totals.
 * getReportResponse briefly changes the request's page and perPage on a cache miss and puts them
 * back before reading the cached rows.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.IPersonPerformanceReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.ISitePerformanceReportNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.performance.PerformanceReportCacheNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.ISitePerformanceReportNuxtService;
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
 * Lombok's all-args constructor lets Spring inject every field below through constructor
 * injection.
 */
@Service
@AllArgsConstructor
public class SitePerformanceReportNuxtService implements ISitePerformanceReportNuxtService, LoggerSupport {

	/**
	 * Encrypts the drill-down payload stored in each actionable cell's value.
	 */
	private HashHelper helper;
	private ReportUtility reportUtility;
	private IPermissionsService permissionsService;
	private PerformanceReportNuxtUtil performanceReportUtil;
	/**
	 * Used only on a cache miss, to compute the full unpaged report that is then stored in the
	 * cache.
	 */
	private IPersonPerformanceReportNuxtRepository personPerformanceReportRepository;
	private PerformanceReportCacheNuxtRepository performanceReportCacheRepository;
	/**
	 * Serves requests that are not eligible for the cache.
	 */
	private ISitePerformanceReportNuxtRepository sitePerformanceReportRepository;


	/**
	 * The result map from getReportResponse is read under the keys "list", "count" and optionally
	 * "message", and the grand-total row reads every ratio and count from the "count" entry.
	 */
	@Override
	public GridResponse<ReportModel> getSitePerformance(HttpServletRequest httpRequest, CallListReportNuxtRequest request, User user, String pageId) throws UnprocessableEntityException {
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		// Called before metadata and data are fetched, so whatever it changes on the request is
		// seen by both.
		ReportHelper.setLengthWithTopParameter(request);
		GridResponse<ReportModel> gridResponse = getReportModelGridResponse(request, user, pageId);
		Map<String, Object> result = getReportResponse(httpRequest, request);
		List<PerformanceReportNuxtEntity> entityList = (List<PerformanceReportNuxtEntity>) result.get("list");
		PerformanceReportCounts totals = (PerformanceReportCounts) result.get("count");
		// A message from the data layer reaches the client as a warning map with "text" and "type"
		// keys.
		if (Objects.nonNull(result.get("message"))) {
			Map<String, Object> message = new HashMap<>();
			message.put("text", result.get("message"));
			message.put("type", "warning");
			gridResponse.setMessage(message);
		}
		// Replace each actionable column value with a text/value map; the value carries an encrypted drill-down key for administrators
		for (PerformanceReportNuxtEntity entity : entityList) {
			// A new iterator is made for each entity. The loop condition also checks the export
			// definition, so export requests keep the raw field values.
			Iterator<String> iterator = PerformanceReportNuxtUtil.PERFORMANCE_COMPANY_SITE_ACTION_KEY_SQL_COLUMN_NAME_MAP.keySet().iterator();
			while (iterator.hasNext() && Objects.isNull(request.getExportDefinition())) {
				String entryKey = iterator.next();
				Map<String, Object> temp = new HashMap<>();
				try {
					// Keys with no matching field on the entity class give null and are skipped.
					Field responseRef = ReflectionUtils.findField(entity.getClass(), entryKey);
					if (Objects.nonNull(responseRef)) {
						responseRef.setAccessible(true);
						Object fieldValue = responseRef.get(entity);
						ActionableData organization = Objects.nonNull(entity.getOrganization()) ? (ActionableData) entity.getOrganization() : null;
						temp.put("text", Objects.isNull(fieldValue) ? "" : fieldValue.toString());
						// A value is produced only for a non-empty field that is not "0" and only
						// when the user's write permission on "report.call.list.all" equals the
						// administrator value; otherwise it is null. The permission is looked up
						// again for every key of every entity. For example, an admin with a field
						// value of 12 gets text "12" and an encrypted map of unit_id, unit_type 3,
						// the organization text without commas and the column name. A field value
						// of 0 gives text "0" with a null value.
						temp.put("value", !Objects.isNull(fieldValue) && !fieldValue.toString().isEmpty() && !fieldValue.toString().equals("0") && PermissionTypeEnums.ADMINISTRATOR.getValue() == permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), "report.call.list.all").getWrite() ? helper.encrypt(Stream.of(new AbstractMap.SimpleEntry<>("unit_id", entity.getId()),
								new AbstractMap.SimpleEntry<>("unit_type", 3),
								new AbstractMap.SimpleEntry<>("description", Objects.isNull(organization) ? "" : organization.getText().replace(",", "")),
								new AbstractMap.SimpleEntry<>("column", entryKey))
										  .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue))) : null);
						// The field's declared type must accept a Map. Otherwise Field.set throws
						// IllegalArgumentException, which this catch block does not handle.
						responseRef.set(entity, temp);
					}
				} catch (IllegalAccessException e) {
					// The field is left unchanged and the loop goes on with the next key.
					getLogger().error("Could not access field {} for entity with name value {}", entryKey, entity.getOrganization(), e);
				}
			}
		}
		// The first cell is the localized overall-total label. Each ratio is formatted with the
		// request's digits after the decimal point and gets a "%" appended.
		List<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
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
				Formatter.formatFloatingPointPercentage(Double.toString(totals.getSuccessfulContactRatio().doubleValue()), request.getDigitsAfterFloatPoint()).concat("%")));
		if (request.isHasCustomColumnDefinitions()) {
			List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
			// At most five custom-column totals are added, indexed from 1. For example, seven
			// definitions add the totals for indexes 1 through 5.
			int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
			for (int i = 1; i <= numOptionalColumns; i++) {
				String optionalDetail = PerformanceReportNuxtUtil.CustomColumnBuilder.getOptionalGrandTotal(totals, i);
				grandTotals.add(optionalDetail);
			}
		}
		gridResponse.setGrandTotals(grandTotals);
		// The total row count comes from the counts, not from the size of the entity list, and is
		// passed through together with the request's top value.
		gridResponse.getMeta().setTotal(ReportHelper.delegateSizeOfReports(totals.getRowCount(), request.getTop()));
		// A counts-only request returns metadata and grand totals without any row data.
		if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
			return gridResponse;
		}
		// When a detail is requested, both data and details are empty lists. Otherwise data holds
		// a copy of the rows and details is null.
		gridResponse.setData(Objects.isNull(request.getDetail()) ? new ArrayList<>(entityList) : new ArrayList<>());
		gridResponse.setDetails(Objects.isNull(request.getDetail()) ? null : new ArrayList<>());
		// This overrides the earlier assignment, so any top value removes the grand-total row from
		// the response.
		gridResponse.setGrandTotals(request.getTop() == null ? grandTotals : null);

		return gridResponse;
	}

	/**
	 * Builds only the grid skeleton (metadata, headers, date range, style map); it loads no rows.
	 */
	@Override
	public GridResponse<ReportModel> getReportModelGridResponse(CallListReportNuxtRequest request, User user, String pageId) throws UnprocessableEntityException {
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
		// Runs before the attributes are read, so the headers below reflect any changes it makes
		// to the metadata.
		performanceReportUtil.setAppLevelAdjustments(request, bundle, reportMetaDataEntity, getClass());
		// The match is made on the stripped attribute value. If there is no organization
		// attribute, the new Attribute is not part of the headers, so the action set below has no
		// visible effect.
		Attribute orgAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().strip().equals("organization")).findAny().orElseGet(Attribute::new);
		// Clicking an organization applies a filter and redirects within the same report scope to
		// the department performance list.
		orgAttr.setAction(ActionAttr.builder().type("filter")
								.scopeRedirect(true)
								.multipleAction(false)
								.redirectToDifferentReport(false)
								.redirectUrl("/report/performance/list/department").build());
		// fixLeft is kept only when it is less than the number of attributes, and
		// digitsAfterFloatPoint falls back to 0 when the request gives none.
		return GridResponse.<ReportModel>builder()
					   .meta(Meta.builder()
									 .type(PerformanceReportNuxtEntity.class)
									 .name(bundle.getString("Site_performance_report")).reportMetaDataEntity(reportMetaDataEntity)
									 .fixLeft((Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()) ? reportMetaDataEntity.getFixLeft() : null)
									 .dateRange(ReportHelper.formattedDateRange(request, user))
									 .styleMap(PerformanceReportNuxtUtil.getExcelFormat(request))
									 .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
									 .build())
					   .headers(reportMetaDataEntity.getAttributes())
					   .build();
	}

	private Map<String, Object> getReportResponse(HttpServletRequest httpServletRequest, CallListReportNuxtRequest request) {
		// The user is read from the context here rather than passed in, and is used only for the
		// cache-path warning.
		User user = ContextManager.get().getUser();
		String parameters = performanceReportUtil.sortParameters(httpServletRequest, request);
		boolean isEligibleForCache = performanceReportUtil.isEligibleForCache(request, parameters);
		// && binds tighter than ||, so leave days are excluded for every cacheable request, or
		// else only when dateType is 9. For example, a non-cacheable request with dateType 9 gives
		// true, and one with dateType 3 gives false.
		Boolean isLeaveDaysExcluded = isEligibleForCache || request.getDateType() != null && request.getDateType().equals(9);
		Map<String, Object> result;
		if (isEligibleForCache) {
			Long cacheId = performanceReportCacheRepository.doesExistInCache(parameters);
			// The parameter-keyed cache lookup comes first, and the global cache is the fallback.
			cacheId = (cacheId == null ? performanceReportCacheRepository.doesGlobalCacheExist(parameters) : cacheId);
			if (Objects.nonNull(cacheId)) {
				result = performanceReportCacheRepository.getCachedSitePerformanceReport(request, cacheId);
			} else {
				// Cache the full unpaged report, then restore the caller's paging for the cached read
				int tmpPage = request.getPage();
				int tmpPerPage = request.getPerPage();
				request.setPage(1);
				request.setPerPage(Integer.MAX_VALUE);
				// removeAuth is given this copy, and its returned string becomes the cache key in
				// place of the original parameters.
				CallListReportNuxtRequest globalReportInput = DeepCopyUtil.deepCopy(request, CallListReportNuxtRequest.class);
				parameters = performanceReportCacheRepository.removeAuth(globalReportInput, parameters);
				// The cache is filled from the person performance repository, and the site view is
				// read from the cached data afterwards.
				cacheId = performanceReportCacheRepository.addToCache(personPerformanceReportRepository.getCallList(globalReportInput, isLeaveDaysExcluded), parameters);
				request.setPage(tmpPage);
				request.setPerPage(tmpPerPage);
				result = performanceReportCacheRepository.getCachedSitePerformanceReport(request, cacheId);
			}
			// Only the cached path calls this; the non-cached path returns the repository map as
			// it came.
			PerformanceReportNuxtUtil.warningMessageForTimeConfusing(request, result, user);
		} else {
			// On this path the repository is called with the caller's own paging.
			result = sitePerformanceReportRepository.getCallList(request, isLeaveDaysExcluded);
		}
		return result;
	}

}
