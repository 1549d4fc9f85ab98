/*
 * Turns a flat map of report parameters into a typed report request whose class is the subclass's
 * first type argument. map casts the form to a string map and hands it to mapBaseReportRequest,
 * which creates the request reflectively and then fills paging, filters, dates, times and display
 * options one key at a time; any failure surfaces as a BadRequestException with a localized
 * message. When a favourite report id or export type is present,
 * mapExportAndFavoriteReportParameters loads the saved report and builds a second request from its
 * stored query string by running a fresh mapper of the same subclass. mergeRequests lets
 * subclasses overlay an incoming request onto such a favourite request field by field. Everything
 * reads the current servlet request and the ContextManager user, so calls must happen on a thread
 * bound to an HTTP request.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.enums.DateTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.DateRangeParams;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.ExportDefinition;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.BaseReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * A concrete subclass must extend this class directly with T bound to a concrete request type, and
 * must declare a constructor taking exactly (IPermissionsService, MiscService,
 * IFavouriteReportService), because both are looked up reflectively on the runtime class.
 */
public abstract class BaseReportRequestMapper<T extends BaseReportRequest, K> implements Mapper<T, K>, LoggerSupport {

	/**
	 * These three collaborators are passed unchanged into the nested mapper that getFavDefinedReq
	 * builds, so the favourite request is parsed with the same services as the outer one.
	 */
	private IPermissionsService permissionsService;
	private MiscService miscService;
	private IFavouriteReportService favouriteReportService;

	/**
	 * A null form yields a null request; any other K is cast unchecked to a string map, and a
	 * non-map value fails here before the try block, so it escapes as a ClassCastException rather
	 * than a BadRequestException.
	 */
	@Override
	public T map(K mapForm) throws BadRequestException {
		if (mapForm == null)
			return null;

		Map<String, String> map = (Map<String, String>) mapForm;
		return mapBaseReportRequest(map);
	}

	protected T mapBaseReportRequest(Map<String, String> mapForm) throws BadRequestException {
		// The bundle is resolved before the try block so the catch at the end can still build its
		// localized message.
		ResourceBundle bundle = getResourceBundle();

		final var httpRequest = getHttpRequestObject();
		// The Authorization header decides how unmatched fields behave later in mergeRequests: a
		// service header can turn clearing off, while an update_parameters key turns it on.
		String authorizationHeader = httpRequest.getHeader("Authorization");
		String serviceKey = "service_uuid";
		String tenantServiceKey = "SERVICE_UUID_PLACEHOLDER";
		String pageId;
		try {
			// T is read from the runtime class's generic superclass, so this only yields T when
			// that superclass is this class parameterized with a concrete type; otherwise the cast
			// or lookup throws and the catch turns it into Invalid_Request.
			Class<T> clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
			// The request type needs an accessible no-argument constructor; every field starts at
			// its class default and is filled only from keys present in the form.
			T request = clazz.getDeclaredConstructor().newInstance();

			if (!Objects.nonNull(mapForm))
				return request;

			// The whole form is kept as a query string before any parsing, so the raw parameters
			// survive even when individual keys are later dropped or rewritten.
			request.setRequestQuery(ReportUtility.convertMapToQuery(mapForm));
			// The prefix length of "service_uuid" (12) is cut off and the rest trimmed, so
			// "service_uuid abc" leaves "abc"; only when that equals tenantServiceKey are
			// unmatched fields kept and pagination made strict. A header with the prefix but
			// another value changes neither flag, and only headers without the prefix reach the
			// update_parameters branch.
			if (StringUtils.hasLength(authorizationHeader) && StringUtils.startsWithIgnoreCase(authorizationHeader, serviceKey)) {
				final int lengthOfServicePrefix = serviceKey.length();
				String uuid = authorizationHeader.substring(lengthOfServicePrefix).trim();
				if (uuid.equals(tenantServiceKey)) {
					request.setRemoveNonMatchingRequest(false);
					request.setStrictPagination(true);
				}
			} else {
				// Any non-empty update_parameters value sets removeNonMatchingRequest, which
				// mergeRequests later uses to clear favourite fields the incoming request left
				// null.
				if (Objects.nonNull(mapForm.get("update_parameters")) &&
						StringUtils.hasLength(mapForm.get("update_parameters"))) {
					request.setRemoveNonMatchingRequest(true);
				}
			}

			// A leading "n." is stripped from the page id, so "n.sales" becomes "sales"; the
			// favourite and export mapping that follows runs after the page id is set.
			pageId = miscService.getPageId(httpRequest);
			if (pageId.startsWith("n.")){
				pageId = pageId.substring(2);
			}
			request.setPageId(pageId);

			//Map Export and Favorite Report Parameters
			mapExportAndFavoriteReportParameters(mapForm, clazz, request);

			// Page defaults to 1; a non-numeric value throws NumberFormatException, which the
			// catch reports as Invalid_Request.
			if (Objects.nonNull(mapForm.get("page")) && StringUtils.hasLength(mapForm.get("page")))
				request.setPage(Integer.parseInt(mapForm.get("page")));
			else
				request.setPage(1);

			// Absent per_page means all rows (Integer.MAX_VALUE); "0" also means all rows but
			// switches the request to counts and totals only; "25" gives 25 rows per page.
			if (Objects.nonNull(mapForm.get("per_page")) && StringUtils.hasLength(mapForm.get("per_page"))) {
				int perPage = Integer.parseInt(mapForm.get("per_page"));
				if (perPage != 0) {
					request.setPerPage(perPage);
				} else {
					request.setPerPage(Integer.MAX_VALUE);
					request.setOnlyCountsAndTotals(true);
				}
			} else
				request.setPerPage(Integer.MAX_VALUE);

			// Top stays unset when the key is missing, unlike page, per_page, sort and row, which
			// all receive defaults.
			if (Objects.nonNull(mapForm.get("top")) && StringUtils.hasLength(mapForm.get("top"))) {
				request.setTop(Integer.parseInt(mapForm.get("top")));
			}

			// Sort becomes an empty string rather than null when missing; mergeRequests treats an
			// empty sort as not supplied, so the favourite's sort survives a merge.
			if (Objects.nonNull(mapForm.get("sort")) && StringUtils.hasLength(mapForm.get("sort"))) {
				request.setSort(mapForm.get("sort"));
			} else {
				request.setSort("");  // Dont set a default sort value
			}

			// Row defaults to 5 when not given.
			if (Objects.nonNull(mapForm.get("row")) && StringUtils.hasLength(mapForm.get("row"))) {
				request.setRow(Integer.parseInt(mapForm.get("row")));
			} else {
				request.setRow(5);
			}

			// rangeParser must return at least three entries: minimum, maximum (which may be null)
			// and a "true"/other flag for notPattern. An empty result throws here, but the catch
			// below replaces that message with Invalid_Request.
			if (Objects.nonNull(mapForm.get("unitCount")) && StringUtils.hasLength(mapForm.get("unitCount"))) {
				request.setUnitCount(mapForm.get("unitCount"));
				List<String> data = ReportHelper.rangeParser(request.getUnitCount());
				if (CollectionUtils.isEmpty(data)) {
					throw new BadRequestException(bundle.getString("invalid_range_parser"));
				}
				// The minimum is clamped to at least 0 and the maximum to at least 1, stored as
				// double strings, so "-3" becomes "0.0" and "0.5" becomes "1.0"; a null maximum
				// stays null.
				request.setUnitMin(String.valueOf(Math.max(Double.parseDouble(data.get(0)), 0)));
				request.setUnitMax(Objects.isNull(data.get(1)) ? data.get(1) : String.valueOf(Math.max(Double.parseDouble(data.get(1)), 1)));
				request.setNotPattern(data.get(2).equals("true"));
			}
			// Reversed bounds are swapped, so min "10.0" and max "2.0" become min "2.0" and max
			// "10.0"; a null notPattern is normalized to false at the same time.
			if (request.getUnitMax() != null && request.getUnitMin() != null
					&& Double.parseDouble(request.getUnitMin()) > Double.parseDouble(request.getUnitMax())) {
				String tmp = request.getUnitMin();
				request.setUnitMin(request.getUnitMax());
				request.setUnitMax(tmp);
				request.setNotPattern(Objects.nonNull(request.getNotPattern()) && request.getNotPattern());
			}

			// Subscribers is parsed as a short; a value of 2 turns off the whole company, site,
			// department and user block below.
			if (Objects.nonNull(mapForm.get("subscribers")) && StringUtils.hasLength(mapForm.get("subscribers")))
				request.setSubscribers(Short.parseShort(mapForm.get("subscribers")));

			if (!Objects.nonNull(request.getSubscribers()) || request.getSubscribers() != 2) {//company, site, department and user filters are skipped when subscribers is 2
				// Id lists are comma separated and parsed without trimming, so "3,7" gives [3, 7]
				// while "3, 7" or a trailing empty element throws and ends as Invalid_Request.
				if (Objects.nonNull(mapForm.get("company")) && StringUtils.hasLength(mapForm.get("company"))) {
					String[] splittedCompanyList = mapForm.get("company").split(",");
					List<Integer> companyIdList = new ArrayList<>();
					for (var s : splittedCompanyList)
						companyIdList.add(Integer.parseInt(s));
					request.setCompanies(companyIdList);
				}
				if (Objects.nonNull(mapForm.get("company_src")) && StringUtils.hasLength(mapForm.get("company_src"))) {
					String[] splittedCompanySrcList = mapForm.get("company_src").split(",");
					List<String> companySrc = new ArrayList<>();
					for (var source: splittedCompanySrcList) {
						// Source patterns translate user wildcards into SQL LIKE form, "*" to "%"
						// and "?" to "_"; company sources alone also turn a straight apostrophe
						// into a typographic one, so "Ac*'s" becomes "Ac%’s".
						companySrc.add(source.replace("*", "%").replace("?", "_").replace("'", "’"));
					}
					request.setCompanySrc(companySrc);
				}
				if (Objects.nonNull(mapForm.get("site")) && StringUtils.hasLength(mapForm.get("site"))) {
					String[] splittedSiteList = mapForm.get("site").split(",");
					List<Integer> siteIdList = new ArrayList<>();
					for (var s : splittedSiteList)
						siteIdList.add(Integer.parseInt(s));
					request.setSites(siteIdList);
				}
				if (Objects.nonNull(mapForm.get("site_src")) && StringUtils.hasLength(mapForm.get("site_src"))) {
					String[] splittedSiteSrcList = mapForm.get("site_src").split(",");
					List<String> siteSrc = new ArrayList<>();
					for (var source: splittedSiteSrcList) {
						// Site, department and user sources get the same wildcard translation but
						// keep straight apostrophes unchanged.
						siteSrc.add(source.replace("*", "%").replace("?", "_"));
					}
					request.setSiteSrc(siteSrc);
				}
				if (Objects.nonNull(mapForm.get("department")) && StringUtils.hasLength(mapForm.get("department"))) {
					String[] splittedDepartmentList = mapForm.get("department").split(",");
					List<Integer> departmentIdList = new ArrayList<>();
					for (var s : splittedDepartmentList)
						departmentIdList.add(Integer.parseInt(s));
					request.setDepartments(departmentIdList);
				}
				if (Objects.nonNull(mapForm.get("department_src")) && StringUtils.hasLength(mapForm.get("department_src"))) {
					String[] splittedDepartmentSrcList = mapForm.get("department_src").split(",");
					List<String> departmentSrc = new ArrayList<>();
					for (var source: splittedDepartmentSrcList) {
						departmentSrc.add(source.replace("*", "%").replace("?", "_"));
					}
					request.setDepartmentSrc(departmentSrc);
				}
				if (Objects.nonNull(mapForm.get("user")) && StringUtils.hasLength(mapForm.get("user"))) {
					String[] splittedUserList = mapForm.get("user").split(",");
					List<Integer> userIdList = new ArrayList<>();
					for (var s : splittedUserList)
						userIdList.add(Integer.parseInt(s));
					request.setUsers(userIdList);
				}
				if (Objects.nonNull(mapForm.get("user_src")) && StringUtils.hasLength(mapForm.get("user_src"))) {
					String[] splittedUserSrcList = mapForm.get("user_src").split(",");
					List<String> userSrc = new ArrayList<>();
					for (var source: splittedUserSrcList) {
						userSrc.add(source.replace("*", "%").replace("?", "_"));
					}
					request.setUserSrc(userSrc);
				}
			}

			// The start/end type, delta and unit values are stored as raw integers and only matter
			// when a date_type later drives DateRangeParams.
			if (Objects.nonNull(mapForm.get("start_type")) && StringUtils.hasLength(mapForm.get("start_type")))
				request.setStartType(Integer.parseInt(mapForm.get("start_type")));
			if (Objects.nonNull(mapForm.get("end_type")) && StringUtils.hasLength(mapForm.get("end_type")))
				request.setEndType(Integer.parseInt(mapForm.get("end_type")));
			if (Objects.nonNull(mapForm.get("start_delta")) && StringUtils.hasLength(mapForm.get("start_delta")))
				request.setStartDelta(Integer.parseInt(mapForm.get("start_delta")));
			if (Objects.nonNull(mapForm.get("end_delta")) && StringUtils.hasLength(mapForm.get("end_delta"))) {
				request.setEndDelta(Integer.parseInt(mapForm.get("end_delta")));
			}
			if (Objects.nonNull(mapForm.get("start_unit")) && StringUtils.hasLength(mapForm.get("start_unit")))
				request.setStartUnit(Integer.parseInt(mapForm.get("start_unit")));
			if (Objects.nonNull(mapForm.get("end_unit")) && StringUtils.hasLength(mapForm.get("end_unit")))
				request.setEndUnit(Integer.parseInt(mapForm.get("end_unit")));

			// Explicit dates are used only when both date_start and date_end are present; with
			// just one of them neither is set, and the date_type logic below may compute both.
			if (Objects.nonNull(mapForm.get("date_start")) && StringUtils.hasLength(mapForm.get("date_start")) &&
					Objects.nonNull(mapForm.get("date_end")) && StringUtils.hasLength(mapForm.get("date_end"))){
				request.setDateStart(mapForm.get("date_start"));
				request.setDateEnd(mapForm.get("date_end"));

				//If exists time_type in dates
				if (Objects.nonNull(mapForm.get("time_type")) &&
						StringUtils.hasLength(mapForm.get("time_type"))) {
					//Both Start and End date have their own times
					if(mapForm.get("time_type").equals("0")){
						// With time_type "0" both dates take their own time keys, so date D and
						// time_start "08:00:00" give "D 08:00:00"; a missing time_start or
						// time_end makes concat throw, which ends as Invalid_Request.
						request.setDateStart(mapForm.get("date_start").
								concat(" ").concat(mapForm.get("time_start")));
						request.setDateEnd(mapForm.get("date_end").
								concat(" ").concat(mapForm.get("time_end")));
					}
					//Only the start date has its own time
					else if(mapForm.get("time_type").equals("-2")){
						// With time_type "-2" only the start takes time_start; the end gets
						// 23:59:59 unless it already contains a space-separated time part.
						if(request.getDateEnd().split(" ").length<2)
							request.setDateEnd(mapForm.get("date_end").concat(" ").concat("23:59:59"));
						request.setDateStart(mapForm.get("date_start")
								.concat(" ").concat(mapForm.get("time_start")));
					}
					//Everyday(include whole dates)
					else {
						// Any other time_type covers whole days: 00:00:00 at the start and
						// 23:59:59 at the end, unless a date already carries a time.
						if(request.getDateStart().split(" ").length<2)
							request.setDateStart(mapForm.get("date_start").concat(" ").concat("00:00:00"));
						if(request.getDateEnd().split(" ").length<2)
							request.setDateEnd(mapForm.get("date_end").concat(" ").concat("23:59:59"));
					}
				} else {
					//No time_type: include whole dates
					if (request.getDateStart().split(" ").length < 2)
						request.setDateStart(mapForm.get("date_start").concat(" ").concat("00:00:00"));
					// Splitting on a space tells whether a date already has a time, so "D
					// 10:00:00" is left as given.
					if (request.getDateEnd().split(" ").length < 2)
						request.setDateEnd(mapForm.get("date_end").concat(" ").concat("23:59:59"));
				}
			}

			// Each comma-separated range must have the form start/end; both halves are trimmed and
			// widened to whole days, and a range without "/" throws and ends as Invalid_Request.
			if (Objects.nonNull(mapForm.get("date_ranges")) &&
					StringUtils.hasLength(mapForm.get("date_ranges"))) {
				String[] dateRanges = String.valueOf(mapForm.get("date_ranges")).split(",");
				List<DateRange> dateRangeList = new ArrayList<>();
				for(var range: dateRanges){
					DateRange dateRange = new DateRange();
					dateRange.setStartDate(range.split("/")[0].trim().concat(" 00:00:00"));
					dateRange.setEndDate(range.split("/")[1].trim().concat(" 23:59:59"));
					dateRangeList.add(dateRange);
				}
				request.setDateRanges(dateRangeList);
			}

			// The delta parameter and time unit are stored first because the date_type block below
			// chooses its DateRangeParams form from whether they are present.
			if (Objects.nonNull(mapForm.get("delta_parameter")) &&
					StringUtils.hasLength(mapForm.get("delta_parameter")))
				request.setDeltaParameter(Integer.parseInt(mapForm.get("delta_parameter")));
			if (Objects.nonNull(mapForm.get("time_unit")) &&
					StringUtils.hasLength(mapForm.get("time_unit")))
				request.setTimeUnit(Integer.parseInt(mapForm.get("time_unit")));
			// Align start and exclude last period are passed straight into every DateRangeParams
			// built below.
			if (Objects.nonNull(mapForm.get("align_start")) &&
					StringUtils.hasLength(mapForm.get("align_start"))){
				request.setAlignStart(Integer.parseInt(mapForm.get("align_start")));
			}
			if (Objects.nonNull(mapForm.get("exclude_last_period")) &&
					StringUtils.hasLength(mapForm.get("exclude_last_period"))) {
				request.setExcludeLastPeriod(Integer.parseInt(mapForm.get("exclude_last_period")));
			}

			// Detail is stored as given; the value "quarters" sets the quarter flag of
			// DateRangeParams.
			if (Objects.nonNull(mapForm.get("detail")) && StringUtils.hasLength(mapForm.get("detail"))) {
				request.setDetail(mapForm.get("detail"));
			}

			//DATE TYPE
			if (Objects.nonNull(mapForm.get("date_type")) &&
					StringUtils.hasLength(mapForm.get("date_type"))) {

				// Date type 9 always hides the chart icon, and postMergeProcessing also treats 9
				// specially.
				request.setDateType(Integer.parseInt(mapForm.get("date_type")));
				if (request.getDateType().equals(9)){
					request.setHideChartIcon(true);
				}
				// Because explicit dates are set only in pairs, this recomputes dates when none
				// were given, or when a favourite id is present even though dates were given;
				// explicit dates without a favourite id are kept.
				if ((Objects.nonNull(mapForm.get("favouriteReportId")) &&
						StringUtils.hasLength(mapForm.get("favouriteReportId"))
						&& Objects.nonNull(request.getDateStart()) && Objects.nonNull(request.getDateEnd()))
						|| (Objects.isNull(request.getDateStart()) && Objects.isNull(request.getDateEnd()))) {
					DateRange dates;
					// The three branches differ only in which relative values reach
					// DateRangeParams: both delta and unit, delta alone, or neither. A time unit
					// without a delta parameter is therefore ignored.
					if (Objects.nonNull(request.getTimeUnit()) && Objects.nonNull(request.getDeltaParameter())) {
						DateRangeParams params = new DateRangeParams(
								request.getDateType(), null, null,
								request.getDeltaParameter(), request.getTimeUnit(),
								request.getStartType(), request.getEndType(),
								request.getStartDelta(), request.getEndDelta(), request.getStartUnit(), request.getEndUnit(),
								request.getAlignStart(), request.getExcludeLastPeriod(),
								(Objects.nonNull(request.getDetail()) && request.getDetail().equals("quarters")), false);

						dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
					} else if (Objects.nonNull(request.getDeltaParameter())) {
						DateRangeParams params = new DateRangeParams(
								request.getDateType(), null, null,
								request.getDeltaParameter(), null,
								request.getStartType(), request.getEndType(),
								request.getStartDelta(), request.getEndDelta(), request.getStartUnit(), request.getEndUnit(),
								request.getAlignStart(), request.getExcludeLastPeriod(),
								(Objects.nonNull(request.getDetail()) && request.getDetail().equals("quarters")), false);

						dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
					} else { //default
						DateRangeParams params = new DateRangeParams(
								request.getDateType(), null, null,
								null, null,
								request.getStartType(), request.getEndType(),
								request.getStartDelta(), request.getEndDelta(), request.getStartUnit(), request.getEndUnit(),
								request.getAlignStart(), request.getExcludeLastPeriod(),
								(Objects.nonNull(request.getDetail()) && request.getDetail().equals("quarters")), false);

						dates = ReportHelper.getStartAndEndDatesByDateTypes(params);
					}
					// Computed dates replace whatever was set from date_start and date_end.
					request.setDateStart(dates.getStartDate());
					request.setDateEnd(dates.getEndDate());
				}

			} else {
				// Without a date_type the request defaults to THIS_MONTH unless the favourite
				// branch already stored a favourite id on the request; the export branch keeps
				// that id only on the export definition, so exports still get the default.
				if (Objects.isNull(request.getFavouriteReportId()) && Objects.isNull(request.getDateType())) {
					request.setDateType(DateTypeEnums.THIS_MONTH.getValue());
				}
			}

			// Non-zero time types reset the start and end time fields to their defaults; type 0
			// keeps them empty until time_start and time_end are parsed. A missing time_type is
			// stored as -1.
			if (Objects.nonNull(mapForm.get("time_type")) && StringUtils.hasLength(mapForm.get("time_type"))) {
				request.setTimeType(Integer.parseInt(mapForm.get("time_type")));
				if(request.getTimeType() != 0) {
					request.setTimeStartDefaultValues();
					request.setTimeEndDefaultValues();
				}
			} else {
				request.setTimeType(-1);
				request.setTimeStartDefaultValues();
				request.setTimeEndDefaultValues();
			}
			// time_start must be "HH:mm:ss"; its parts are stored only for time types 0 and -2,
			// and out-of-range parts become 0, so "25:30:00" gives hour 0, minute 30. Fewer than
			// three parts throw and end as Invalid_Request.
			if (Objects.nonNull(mapForm.get("time_start")) && StringUtils.hasLength(mapForm.get("time_start"))) {
				request.setTimeStart(mapForm.get("time_start"));
				String[] arrayTimeStart = request.getTimeStart().split(":");
				if(request.getTimeType() == 0 || request.getTimeType() == -2) {
					// For type -2 with a date type other than 13 or 9, the time part of dateStart,
					// possibly a computed one, is replaced by time_start, keeping only the date
					// before the first space.
					if(request.getTimeType() == -2 && Objects.nonNull(request.getDateType()) && request.getDateType() != 13 && request.getDateType() != 9){
						String date = request.getDateStart();
						String[] time = date.split(" ");
						date = time[0] + " " + request.getTimeStart();
						request.setDateStart(date);
					}
					request.setTimeStartHour(Integer.parseInt(arrayTimeStart[0]));
					if ( request.getTimeStartHour() < 0 || request.getTimeStartHour() > 23 )
						request.setTimeStartHour(0);
					request.setTimeStartMinute(Integer.parseInt(arrayTimeStart[1]));
					if ( request.getTimeStartMinute() < 0 || request.getTimeStartMinute() > 59 )
						request.setTimeStartMinute(0);
					request.setTimeStartSecond(Integer.parseInt(arrayTimeStart[2]));
					if ( request.getTimeStartSecond() < 0 || request.getTimeStartSecond() > 59 )
						request.setTimeStartSecond(0);
				}
			}
			// time_end is parsed whatever the time type, and out-of-range parts fall back to the
			// end of the day, so "24:00:00" gives 23:00:00.
			if (Objects.nonNull(mapForm.get("time_end")) && StringUtils.hasLength(mapForm.get("time_end"))) {
				request.setTimeEnd(mapForm.get("time_end"));
				String[] arrayTimeEnd = request.getTimeEnd().split(":");
				request.setTimeEndHour(Integer.parseInt(arrayTimeEnd[0]));
				if ( request.getTimeEndHour() < 0 || request.getTimeEndHour() > 23 )
					request.setTimeEndHour(23);
				request.setTimeEndMinute(Integer.parseInt(arrayTimeEnd[1]));
				if ( request.getTimeEndMinute() < 0 || request.getTimeEndMinute() > 59 )
					request.setTimeEndMinute(59);
				request.setTimeEndSecond(Integer.parseInt(arrayTimeEnd[2]));
				if ( request.getTimeEndSecond() < 0 || request.getTimeEndSecond() > 59 )
					request.setTimeEndSecond(59);
			}

			// Duration format is stored as an integer duration type only when sent.
			if (Objects.nonNull(mapForm.get("duration_format")) && StringUtils.hasLength(mapForm.get("duration_format")))
				request.setDurationType(Integer.parseInt(mapForm.get("duration_format")));

			// Digits after the decimal point default to 2.
			if (Objects.nonNull(mapForm.get("decimal")) && StringUtils.hasLength(mapForm.get("decimal")))
				request.setDigitsAfterFloatPoint(Integer.parseInt(mapForm.get("decimal")));
			else
				request.setDigitsAfterFloatPoint(2);

			// Boolean.parseBoolean treats anything but "true" as false; a chart-only request is
			// turned off when there is no favourite id and either date is missing.
			if (Objects.nonNull(mapForm.get("only_chart")) && StringUtils.hasLength(mapForm.get("only_chart"))) {
				boolean onlyChart = Boolean.parseBoolean(mapForm.get("only_chart"));
				if(onlyChart && Objects.isNull(request.getFavouriteReportId()) && (request.getDateStart() == null || request.getDateEnd() == null)) {
					request.setOnlyChart(false);
				} else {
					request.setOnlyChart(onlyChart);
				}
			}

			// Values and keys must both be sent; they are split on commas into two separate
			// mutable lists and handed together to the helper.
			if (Objects.nonNull(mapForm.get("value_filter_values")) && StringUtils.hasLength(mapForm.get("value_filter_values")) &&
					Objects.nonNull(mapForm.get("value_filter_keys")) && StringUtils.hasLength(mapForm.get("value_filter_keys")) ) {
				request.setValueFilters(ReportHelper.convertNuxtValueFilters(
						Arrays.stream(mapForm.get("value_filter_values").split(","))
								.collect(Collectors.toCollection(ArrayList::new)),
						Arrays.stream(mapForm.get("value_filter_keys").split(","))
								.collect(Collectors.toCollection(ArrayList::new))));
			}

			// Visibility must be a JSON array of objects; malformed JSON ends as Invalid_Request.
			// Because this runs after the favourite mapping, it replaces any visibility copied
			// from a favourite report.
			if (Objects.nonNull(mapForm.get("visibility")) &&
					StringUtils.hasLength(mapForm.get("visibility"))) {
				ObjectMapper objectMapper = new ObjectMapper();
				List<LinkedHashMap<String,Object>> mapList = objectMapper.readValue(mapForm.get("visibility"),
						new TypeReference<List<LinkedHashMap<String,Object>>>() { });
				request.setOverrideVisibility(mapList);
			}

			// Profile ids are parsed like the other id lists, with no trimming, so a space around
			// a comma throws.
			if (Objects.nonNull(mapForm.get("profile_id")) &&
					!StringUtils.isEmpty(mapForm.get("profile_id"))){
				String[] splittedProfileIdList = String.valueOf(mapForm.get("profile_id")).split(",");
				List<Integer> profileList = new ArrayList<>();
				Arrays.stream(splittedProfileIdList).toList().forEach(profile-> profileList.add(Integer.parseInt(profile)));
				request.setProfiles(profileList);
			}
			if (Objects.nonNull(mapForm.get("user_notes")) &&
					StringUtils.hasLength(mapForm.get("user_notes"))){
				// User notes are kept as raw comma pieces, neither trimmed nor deduplicated.
				String[] splittedUserNoteList = mapForm.get("user_notes").split(",");
				request.setUserNotes(new ArrayList<>(Arrays.asList(splittedUserNoteList)));
			}

			// Duplicates are removed on the raw strings before parsing, so "4,4" gives [4] while
			// "04,4" still gives [4, 4].
			if (Objects.nonNull(mapForm.get("default_boss_id")) &&
					StringUtils.hasLength(mapForm.get("default_boss_id"))) {
				String[] splittedBossIdList = mapForm.get("default_boss_id").split(",");
				List<Integer> bossIdList = new ArrayList<>();
				Arrays.stream(splittedBossIdList).distinct().forEach(bossId-> bossIdList.add(Integer.parseInt(bossId)));
				request.setDefaultBossIds(bossIdList);
			}

			if (Objects.nonNull(mapForm.get("user_name")) &&
					StringUtils.hasLength(mapForm.get("user_name"))) {
				// Names, record numbers and titles are stripped of surrounding whitespace but
				// otherwise kept as sent, duplicates included.
				String[] splitUserNameList = mapForm.get("user_name").split(",");
				request.setUserNames(new ArrayList<>(Arrays.stream(splitUserNameList).map(String::strip).toList()));
			}
			if (Objects.nonNull(mapForm.get("record_number")) &&
					StringUtils.hasLength(mapForm.get("record_number"))) {
				String[] splitRecordNumberList = mapForm.get("record_number").split(",");
				request.setRecordNumbers(new ArrayList<>(Arrays.stream(splitRecordNumberList).map(String::strip).toList()));
			}
			if (Objects.nonNull(mapForm.get("title")) &&
					StringUtils.hasLength(mapForm.get("title"))) {
				String[] splitTitleList = mapForm.get("title").split(",");
				request.setTitles(new ArrayList<>(Arrays.stream(splitTitleList).map(String::strip).toList()));
			}
			if (Objects.nonNull(mapForm.get("logged_in")) &&
					StringUtils.hasLength(mapForm.get("logged_in"))) {
				// logged_in is parsed with Integer.valueOf, so a non-numeric value ends as
				// Invalid_Request.
				request.setLoggedIn(Integer.valueOf(mapForm.get("logged_in")));
			}

			// User types are deduplicated on their raw strings before parsing, like the default
			// boss ids.
			if (Objects.nonNull(mapForm.get("user_type")) &&
					!StringUtils.isEmpty(mapForm.get("user_type"))){
				String[] splittedUserTypeList = String.valueOf(mapForm.get("user_type")).split(",");
				List<Integer> userTypeList = new ArrayList<>();
				Arrays.stream(splittedUserTypeList).distinct().forEach(userType-> userTypeList.add(Integer.parseInt(userType)));
				request.setUserType(userTypeList);
			}

			if (Objects.nonNull(mapForm.get("hide_deleted")) &&
					!StringUtils.isEmpty(mapForm.get("hide_deleted"))) {
				// The hide_deleted key sets the hideSelected flag.
				request.setHideSelected(Boolean.parseBoolean(mapForm.get("hide_deleted")));
			}
			// Each comma piece has runs of spaces collapsed and is then split again on whitespace,
			// commas and semicolons, so "101 102;103" yields 101, 102 and 103; duplicates are
			// removed only within a piece, and a piece made only of separators, such as ";",
			// splits to nothing and is added unchanged.
			if (Objects.nonNull(mapForm.get("extension")) &&
					StringUtils.hasLength(mapForm.get("extension"))){
				String[] splittedExtensionList = String.valueOf(mapForm.get("extension")).split(",");
				List<String> extensions = new ArrayList<>();
				for(var extension : splittedExtensionList) {
					extension = extension.replaceAll("( +)", " ").trim();
					String[] ex = extension.split("[\\s,;]+");
					if (ex.length != 0) {
						extensions.addAll(Arrays.stream(ex).distinct().toList());
					} else {
						extensions.add(extension);
					}
				}
				request.setExtensions(extensions);
			}

			// Company name trimming is looked up for the logged-in user only; requests whose URI
			// contains "export" use the export page id instead of the normal one.
			if (ContextManager.get() != null && ContextManager.get().getUser() != null) {
				request.setCompanyNameTrim(permissionsService.companyNameTrim(ContextManager.get().getUser().getUserId(),
						httpRequest.getRequestURI().contains("export") ? miscService.getPageIdForExports(httpRequest) : miscService.getPageId(httpRequest)));
			}

			if (Objects.nonNull(mapForm.get("show_title")) &&
					StringUtils.hasLength(mapForm.get("show_title"))) {
				request.setShowTitle(Boolean.parseBoolean(mapForm.get("show_title")));
			}
			if (Objects.nonNull(mapForm.get("show_unit_code")) &&
					StringUtils.hasLength(mapForm.get("show_unit_code"))) {
				// show_unit_code counts as true only for "1", while show_title and show_record_no
				// expect "true".
				request.setShowUnitCode("1".equals(mapForm.get("show_unit_code")));
			}
			if (Objects.nonNull(mapForm.get("show_record_no")) &&
					StringUtils.hasLength(mapForm.get("show_record_no"))) {
				request.setShowRecordNo(Boolean.parseBoolean(mapForm.get("show_record_no")));
			}

			// Handle custom columns
			if (Objects.nonNull(mapForm.get("customColumnNames")) &&
					StringUtils.hasLength(mapForm.get("customColumnNames"))) {
				// Column names and formulas are split on commas and stripped; both lists stay null
				// when their key is missing.
				request.setCustomColumnNames(new ArrayList<>(Arrays.stream(mapForm.get("customColumnNames").split(",")).map(String::strip).toList()));
			}
			if (Objects.nonNull(mapForm.get("customFormulas")) &&
					StringUtils.hasLength(mapForm.get("customFormulas"))) {
				request.setCustomFormulas(new ArrayList<>(Arrays.stream(mapForm.get("customFormulas").split(",")).map(String::strip).toList()));
			}
			if (Objects.nonNull(mapForm.get("customTotals")) &&
					StringUtils.hasLength(mapForm.get("customTotals"))) {
				// Explicit totals must be integers; otherwise, when both names and formulas exist,
				// one zero total is created per formula, so three formulas give [0, 0, 0].
				request.setCustomTotals(new ArrayList<>(Arrays.stream(mapForm.get("customTotals").split(",")).map(String::strip).map(Integer::valueOf).collect(Collectors.toList())));
			} else if (Objects.isNull(request.getCustomTotals()) && Objects.nonNull(request.getCustomFormulas()) && Objects.nonNull(request.getCustomColumnNames())) {
				var customFormulasSize = request.getCustomFormulas().size();
				request.setCustomTotals(new ArrayList<>(Collections.nCopies(customFormulasSize, 0)));
			}
			// end of handle custom columns


			if (Objects.nonNull(mapForm.get("row_limit")) &&
					StringUtils.hasLength(mapForm.get("row_limit"))) {
				// Row limit stays unset when not given.
				request.setRowLimit(Integer.parseInt(mapForm.get("row_limit")));
			}

			return request;
		} catch (Exception e) {
			// Every failure inside the mapping, including the range parser's own
			// BadRequestException and failures while building the favourite request, is reported
			// with the single Invalid_Request message.
			throw new BadRequestException(bundle.getString("Invalid_Request"));
		}
	}

	/**
	 * Overlays incomingRequest onto favRequest and returns favRequest itself, changed in place and
	 * cast to R; a null favourite gives null. Fields are visited from clazz upward through
	 * BaseReportRequest, since the loop stops at the first superclass not assignable to it.
	 */
	protected <R extends BaseReportRequest> R mergeRequests(BaseReportRequest favRequest, BaseReportRequest incomingRequest, Class<R> clazz) {
		if (Objects.isNull(favRequest))
			return null;

		try {
			Class<?> current = clazz;
			// Loop through the class hierarchy until we hit a class that doesn't extend BaseReportRequest
			while (current != null && BaseReportRequest.class.isAssignableFrom(current)) {
				for (Field field : current.getDeclaredFields()) {
					// Request fields are private, so access must be opened before reading or
					// writing them.
					field.setAccessible(true);

					field.get(favRequest);
					Object incomingValue = field.get(incomingRequest);

					// Check if field is 'sort' and handle empty string case
					boolean isDefaultEmptyString = "sort".equals(field.getName());
					// A non-null incoming value overrides, except that sort must also be a
					// non-empty string; primitive fields come back boxed and never null, so they
					// always override. Example: incoming sort "" keeps the favourite's sort unless
					// clearing is on, in which case it becomes "".
					boolean shouldOverride = isDefaultEmptyString
							? (incomingValue != null && incomingValue instanceof String && StringUtils.hasLength((String) incomingValue)) && isEditable(field)
							: (incomingValue != null) && isEditable(field);

					// If the incoming value is not null and the field is editable, override
					if (shouldOverride) {
						// Values are copied by reference, so lists in the result are the same
						// objects as in the incoming request.
						field.set(favRequest, incomingValue);
					} else if (isEditable(field)) {
						// If removeNonMatchingRequest is true, clear non-matching fields (empty strings stay empty)
						if (incomingRequest.isRemoveNonMatchingRequest()) {
							// Handle case where incomingValue is an empty string
							Object value = (incomingValue != null && incomingValue instanceof String && !StringUtils.hasLength((String) incomingValue)) ? "" : null;
							// When clearing is on, an editable field left unset by the incoming
							// request becomes null, or "" when the incoming value was an empty
							// string.
							field.set(favRequest, value);
						}
						// Otherwise, retain the favRequest's value (do nothing)
					}
				}
				// Moving to the superclass lets inherited BaseReportRequest fields take part in
				// the merge as well.
				current = current.getSuperclass();
			}

			// FavoriteReport specific merging logic
			postMergeProcessing(favRequest, incomingRequest);

			// The cast is unchecked; it only holds when favRequest is an instance of clazz.
			return (R) favRequest;
		} catch (Exception e) {
			// Reflection failures surface as an unchecked RuntimeException, not as
			// BadRequestException.
			throw new RuntimeException("Error merging BaseReportRequest", e);
		}
	}

	// Helper method to check if a field is editable based on its name
	private boolean isEditable(Field field) {
		String name = field.getName();
		// Fields are matched by name alone, whatever class declares them; these names are never
		// written during a merge, which also keeps serialVersionUID untouched.
		Set<String> safeFields = Set.of(
				"serialVersionUID", "hasTypeFilter", "hasType123Filter", "removeNonMatchingRequest", "showDetail"
		);
		return !safeFields.contains(name);
	}

	/**
	 * With a date type set, only one date form survives a merge: any type but 9 drops date ranges,
	 * type 9 drops dateStart and dateEnd. A null date type leaves both in place.
	 */
	private void postMergeProcessing(BaseReportRequest favRequest, BaseReportRequest incomingRequest) {
		// If the dateType isn't 9, the dateRanges are dropped
		if (Objects.nonNull(favRequest.getDateType()) && !favRequest.getDateType().equals(9)
				&& !CollectionUtils.isEmpty(favRequest.getDateRanges())) {
			favRequest.setDateRanges(null);
		}

		// If the dateType is 9 (Then we remove the dateStart and dateEnd)
		if (Objects.nonNull(favRequest.getDateType()) && favRequest.getDateType().equals(9)) {
			favRequest.setDateStart(null);
			favRequest.setDateEnd(null);
		}
	}

    /**
     * The message bundle follows the locale of the context user, falling back to English when
     * there is no context.
     */
    private static ResourceBundle getResourceBundle() {
		ResourceBundle bundle;
		if (ContextManager.get() != null) {
		    User user = ContextManager.get().getUser();
		    bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		} else {
		    bundle = ResourceBundle.getBundle("messages", new Locale("en"));
		}
        return bundle;
    }

    /**
     * With exportType present, builds an ExportDefinition and, for a favourite id, attaches the
     * favourite request plus its visibility, name and description. With only a favourite id, puts
     * the favourite request, the report, its id, visibility and fixLeft on the request itself.
     * Without either key, it changes nothing.
     */
    private void mapExportAndFavoriteReportParameters(Map<String, String> mapForm, Class<T> clazz, T request) throws BadRequestException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, JsonProcessingException {
		FavouriteReport favouriteReport;
        ResourceBundle bundle = getResourceBundle();

        if (Objects.nonNull(mapForm.get("exportType")) && StringUtils.hasLength(mapForm.get("exportType"))){

			// "excel" maps to export type value 2; any other export type maps to 6.
			var exportDefinition = ExportDefinition.builder()
					.exportType(mapForm.get("exportType"))
					.exportTypeValue(mapForm.get("exportType").equals("excel") ? 2 : 6)
					.build();

			// In the export branch the favourite id goes only onto the export definition, not onto
			// the request.
			if(Objects.nonNull(mapForm.get("favouriteReportId")) && StringUtils.hasLength(mapForm.get("favouriteReportId"))){
				exportDefinition.setFavouriteReportId(Integer.parseInt(mapForm.get("favouriteReportId")));
				favouriteReport =  favouriteReportService.show(Integer.parseInt(mapForm.get("favouriteReportId")), false, null);
				if(Objects.nonNull(favouriteReport)) {
					// The favourite request is null when the saved report has no parameters.
					T requestFav = getFavDefinedReq(clazz, favouriteReport);
					request.setFavoriteReportRequest(requestFav);

					if (Objects.nonNull(favouriteReport.getParameters()) &&
							StringUtils.hasLength(favouriteReport.getParameters().toString())) {
						// Saved parameters must be a map whose "visibility" entry is a list of
						// maps; any other shape fails the cast and ends as Invalid_Request.
						List<LinkedHashMap<String, Object>> mapList = (List<LinkedHashMap<String, Object>>)
								((LinkedHashMap<String, Object>) favouriteReport.getParameters()).get("visibility");
						exportDefinition.setFVisibility(mapList);
					}

					if (StringUtils.hasLength(favouriteReport.getName())) {
						exportDefinition.setFName(favouriteReport.getName());
					}

					if (StringUtils.hasLength(favouriteReport.getDescription())) {
						exportDefinition.setFDescription(favouriteReport.getDescription());
					}
				}
			}

			// Recipient ids are stripped and parsed; sending to users requires a non-empty
			// emailSubject, and the body is optional.
			if (Objects.nonNull(mapForm.get("user2send")) &&
					StringUtils.hasLength(mapForm.get("user2send"))){
				String[] splitUserIdList = String.valueOf(mapForm.get("user2send")).split(",");
				exportDefinition.setUsersToSend(new ArrayList<>(Arrays.stream(splitUserIdList).map(String::strip).map (Integer::parseInt).toList()));
				if (!StringUtils.hasLength(mapForm.get("emailSubject"))) {
					throw new BadRequestException(bundle.getString("Invalid_Request"));
				}
				exportDefinition.setSubject(mapForm.get("emailSubject").trim());
				if (Objects.nonNull(mapForm.get("body")) &&
						StringUtils.hasLength(mapForm.get("body"))){
					exportDefinition.setBody(mapForm.get("body"));
				}
			}

			// Incoming visibility and the title and description overrides run after the favourite
			// values, so they replace them on the export definition.
			if (Objects.nonNull(mapForm.get("visibility")) &&
					StringUtils.hasLength(mapForm.get("visibility"))) {
				ObjectMapper objectMapper = new ObjectMapper();
				List<LinkedHashMap<String,Object>> mapList = objectMapper.readValue(mapForm.get("visibility"),
						new TypeReference<List<LinkedHashMap<String,Object>>>() { });
				exportDefinition.setFVisibility(mapList);
			}

			if (Objects.nonNull(mapForm.get("report_title_override")) &&
					StringUtils.hasLength(mapForm.get("report_title_override"))) {
				exportDefinition.setFName(mapForm.get("report_title_override"));
			}

			if (Objects.nonNull(mapForm.get("report_description_override")) &&
					StringUtils.hasLength(mapForm.get("report_description_override"))) {
				exportDefinition.setFDescription(mapForm.get("report_description_override"));
			}
			request.setExportDefinition(exportDefinition);
		}
		else if(Objects.nonNull(mapForm.get("favouriteReportId")) && StringUtils.hasLength(mapForm.get("favouriteReportId"))) {
			// Without an export type, a favourite id that finds no report leaves the request
			// untouched.
			favouriteReport =  favouriteReportService.show(Integer.parseInt(mapForm.get("favouriteReportId")), false, null);
			if(Objects.nonNull(favouriteReport)) {
				T requestFav = getFavDefinedReq(clazz, favouriteReport);

				request.setFavoriteReportRequest(requestFav);
				request.setFavouriteReport(favouriteReport);
				request.setFavouriteReportId(Integer.parseInt(mapForm.get("favouriteReportId")));

				if (Objects.nonNull(favouriteReport.getParameters()) &&
						StringUtils.hasLength(favouriteReport.getParameters().toString())) {
					List<LinkedHashMap<String,Object>> mapList = (List<LinkedHashMap<String,Object>>)
							((LinkedHashMap<String, Object>) favouriteReport.getParameters()).get("visibility");
					// defaults zero (0)
					Integer fixLeft = ((Integer) ((LinkedHashMap<String, Object>) favouriteReport.getParameters()).getOrDefault("fixLeft", 0));
					// fixLeft comes from the saved parameters and defaults to 0 when absent; a
					// non-integer value fails the cast.
					request.setOverrideVisibility(mapList);
					request.setFixLeft(fixLeft);
				}
			}
		}
    }

	/**
	 * Rebuilds a request from the favourite's saved query_string. page and per_page are removed so
	 * the rebuilt request gets the defaults 1 and all rows; removing favouriteReportId keeps the
	 * nested mapping from loading the same favourite again, which would otherwise recurse without
	 * end.
	 */
	private T getFavDefinedReq(Class<T> clazz, FavouriteReport favouriteReport) throws BadRequestException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (Objects.nonNull(favouriteReport.getParameters()) &&
				StringUtils.hasLength(favouriteReport.getParameters().toString())) {

			String queryString = (String) ((LinkedHashMap<String, Object>) favouriteReport.getParameters()).get("query_string");
			Map<String, String> params = ReportUtility.convertQueryParamToMap(queryString);
			// Remove paging and favourite report params
			params.remove("page");
			params.remove("per_page");
			params.remove("favouriteReportId");
			// A new mapper of the same runtime class is created with this mapper's collaborators
			// and reads the same HTTP request, so header and page-id handling match the outer
			// mapping.
			Constructor<?> constructor = getClass().getDeclaredConstructor(IPermissionsService.class, MiscService.class, IFavouriteReportService.class);
			return  clazz.cast(((BaseReportRequestMapper<?, Map<String, String>>) constructor.newInstance(
					permissionsService, miscService, favouriteReportService)).map(params));
		}
		// Returns null when the favourite has no saved parameters.
		return null;
	}

    private HttpServletRequest getHttpRequestObject() {
		// RequestContextHolder throws IllegalStateException when no request is bound to the
		// current thread, so every mapping call needs an active servlet request.
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
	}

	/**
	 * The parameter types here are the ones getFavDefinedReq looks up on the subclass's declared
	 * constructor.
	 */
	public BaseReportRequestMapper(final IPermissionsService permissionsService, final MiscService miscService, final IFavouriteReportService favouriteReportService) {
		this.permissionsService = permissionsService;
		this.miscService = miscService;
		this.favouriteReportService = favouriteReportService;
	}
}
