/*
 * Helpers for performance reports. They decide whether a report request may be served from cache,
 * adjusting its end date along the way, and fill the leave-exclusion placeholders in a SQL query.
 * They also turn the HTTP parameters into a filtered JSON string, resolving the subscriber choice
 * into user ids, and build localized warnings for some date ranges. The repository is only used
 * when the subscriber choice needs a lookup of the current user's subscribers.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.enums.TimeUnitEnums;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.reports.grid.performance.PerformanceReportCacheRepository;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class PerformanceReportUtil {

	/**
	 * Supplied through the constructor; only filterParameters uses it.
	 */
	private PerformanceReportCacheRepository reportCacheRepository;

	// In Null Values for Dates, it is not cached. But for this_Year, this_Month,
	// and last_1_Month should be cached
	public boolean isEligibleForCache(CallListReportRequest request) {
		// Format for LocalDateTime
		DateTimeFormatter formatterDateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

		// Current Data
		LocalDateTime now = LocalDateTime.now();

		// Date types 5 and 7 (this month and this year, per the warning methods below) are
		// cacheable once their end is clamped to yesterday 23:59:59, so the current day's changing
		// data is never part of the cached range.
		if (Objects.nonNull(request.getDateType())
				&& (request.getDateType().equals(5) || request.getDateType().equals(7))) {
			// The end date is overwritten on the request itself, so callers see the clamped value
			// after this call.
			request.setDateEnd(formatterDateTime.format(LocalDateTime.of(now.minusDays(1).getYear(),
					now.minusDays(1).getMonth().getValue(), now.minusDays(1).getDayOfMonth(), 23, 59, 59)));
			// Because && binds tighter than ||, type 13 qualifies with a MONTH unit whatever the
			// delta, or with a DAY unit only when the delta exceeds 14; a DAY delta of 14 falls
			// through and ends as not cacheable.
			return true;
		} else if (Objects.nonNull(request.getDateType()) && request.getDateType().equals(13)
				&& Objects.nonNull(request.getTimeUnit())
				&& (request.getTimeUnit().equals(TimeUnitEnums.MONTH.getValue())
						|| (request.getTimeUnit().equals(TimeUnitEnums.DAY.getValue())) && request.getDeltaParameter() > 14)) {
			// Same clamp to the end of yesterday as for types 5 and 7.
			request.setDateEnd(formatterDateTime.format(LocalDateTime.of(now.minusDays(1).getYear(),
					now.minusDays(1).getMonth().getValue(), now.minusDays(1).getDayOfMonth(), 23, 59, 59)));
			return true;
		} else if (Objects.nonNull(request.getDateType()) && request.getDateType().equals(15)) {
			// Type 15 requires dateEnd in "yyyy-MM-dd HH:mm:ss"; a null or differently shaped
			// value throws here.
			LocalDateTime endDate = LocalDateTime.parse(request.getDateEnd(), formatterDateTime);
			// The comparison point is one hour before now with nanoseconds dropped, so an end 61
			// minutes ago is cacheable and one 59 minutes ago is not.
			return endDate.isBefore(LocalDateTime.of(now.minusHours(1).getYear(),
					now.minusHours(1).getMonth().getValue(), now.minusHours(1).getDayOfMonth(),
					now.minusHours(1).getHour(), now.minusHours(1).getMinute(), now.minusHours(1).getSecond()));
		} else if( Objects.nonNull( request.getDateType() ) && request.getDateType().equals( 9 ) ) {
			// Type 9 is never cached.
			return false;
		} else if(Objects.nonNull( request.getDateType() ) 
				&& ( !request.getDateType().equals( 1 ) && !request.getDateType().equals( 3 ) && !request.getDateType().equals( 8 ) && 
						!request.getDateType().equals( 13 ) && !request.getDateType().equals( 15 ) && !request.getDateType().equals( 9 ) ) ) {
			// Any other non-null type is cacheable except 1, 3 and 8, and 13 that missed its own
			// branch; a null type reaches the final false.
			return true;
		}
		return false;
	}

	/**
	 * isLeaveDaysExcluded is unboxed, so it must not be null; callers must use the returned
	 * builder, because the one passed in is left unchanged.
	 */
	public StringBuilder addLeaveExclusionIfRequired(StringBuilder query, Boolean isLeaveDaysExcluded) {
		if (isLeaveDaysExcluded) {
			String myQuery = query.toString();
			// The first two fragments check whether inc.STARTDATETIME falls inside a leave record,
			// matched on USERID and ENDUSERID respectively; the third skips rows whose
			// FirstDateTime or LastDateTime lies inside a leave.
			String incomingForPersPerf = " AND NOT EXISTS (SELECT 1 FROM EmployeeLeaveRecords elr WHERE elr.USERID = inc.USERID AND elr.STARTDATETIME <= inc.STARTDATETIME AND elr.ENDDATETIME >= inc.STARTDATETIME) ";
			String internalForPersPerf = " AND NOT EXISTS (SELECT 1 FROM EmployeeLeaveRecords elr WHERE elr.USERID = inc.ENDUSERID AND elr.STARTDATETIME <= inc.STARTDATETIME AND elr.ENDDATETIME >= inc.STARTDATETIME) ";
			String w4cbForPersPerf = " AND NOT EXISTS (SELECT 1 FROM EmployeeLeaveRecords elr WHERE elr.USERID = wcb.UnitID AND ((wcb.FirstDateTime >= elr.STARTDATETIME AND wcb.FirstDateTime <= elr.ENDDATETIME) OR (wcb.LastDateTime >= elr.STARTDATETIME AND wcb.LastDateTime <= elr.ENDDATETIME)))";
			// The placeholders are plain text to replaceAll's regex, and the fragments contain no
			// $ or backslash, so they are inserted literally.
			myQuery = myQuery.replaceAll(":removeLeave1",incomingForPersPerf);
			myQuery = myQuery.replaceAll(":removeLeave2",internalForPersPerf);
			myQuery = myQuery.replaceAll(":removeLeave3",w4cbForPersPerf);
			query = new StringBuilder(myQuery);
		} else {
			// The placeholders are still removed here so that no marker is left in the SQL.
			String myQuery = query.toString();
			myQuery = myQuery.replaceAll(":removeLeave1","");
			myQuery = myQuery.replaceAll(":removeLeave2","");
			myQuery = myQuery.replaceAll(":removeLeave3","");
			query = new StringBuilder(myQuery);
		}

		return query;
	}
	
	/**
	 * Each parameter becomes a JSON array of strings, so a single value arrives as ["2"]; if
	 * serialization fails the result is an empty string.
	 */
	public String sortParameters(HttpServletRequest httpRequest,CallListReportRequest request) {
		ObjectMapper objectMapper = new ObjectMapper();
		Map<String, String[]> map = httpRequest.getParameterMap();
		String json;
		String parameters;
		try {
			json = objectMapper.writeValueAsString(map);
			parameters =filterParameters(json,request);
		} catch (JsonProcessingException e) {
			parameters= "";
		}
		return parameters;
	}

	public String filterParameters(String parameters,CallListReportRequest request) {
		JSONObject params;
		try {
			params = new JSONObject(parameters);
		} catch (JSONException e) {
			params = new JSONObject();
		}
		// The compare against ["2"] or ["1"] matches only a single selected value; any other
		// subscribers value stays as it is and goes through the key filter.
		if (params.has("subscribers")) {
			if(params.get("subscribers").toString().equals("[\"2\"]")) {
				params.remove("subscribers");
				// For "2", user[] is set to the current user's id as one string and the request is
				// limited to that user.
				params.put("user[]",ContextManager.get().getUser().getUserId().toString());
				request.setUsers(Arrays.asList(ContextManager.get().getUser().getUserId()));
			}else if(params.get("subscribers").toString().equals("[\"1\"]")){
				params.remove("subscribers");
				List<Integer> subscribersUserList = reportCacheRepository
						.getSubscribersUserList(ContextManager.get().getUser().getUserId());
				// An empty subscriber list gets Integer.MIN_VALUE so the user list set on the
				// request is never empty.
				if(subscribersUserList.isEmpty()) {
					subscribersUserList.add(Integer.MIN_VALUE);
				}
				request.setUsers(subscribersUserList);
				List<String> userListAsString = new ArrayList<>();
				request.getUsers().stream().forEach( (id)->{ userListAsString.add(id.toString()); } );
				params.put("user[]", userListAsString);
			}
		}
		// Keys with the prefixes below are dropped by prefix, so a key such as "startDate" would
		// also be removed.
		final Map<String, Object> paraMap = params.toMap();
		final JSONObject filteredParams = new JSONObject();
		final List<String> filteredKeys = paraMap.keySet().stream()
				.filter(s -> !s.startsWith("columns") && !s.startsWith("search") && !s.startsWith("order")
						&& !s.startsWith("draw") && !s.startsWith("start") && !s.startsWith("length")
						&& !s.startsWith("report_title_override") && !s.startsWith("visibility_service"))
				.sorted().collect(Collectors.toList());
		for (final String key : filteredKeys) {
			filteredParams.put(key, paraMap.get(key));
		}
		return filteredParams.toString();
	}
	

	/**
	 * Uses the same type tests as isEligibleForCache, and writes the text under "message" only
	 * when one applies; otherwise result is left untouched.
	 */
	public static void  warningMessageForTimeConfusing( CallListReportRequest reportInput, Map<String, Object> result, User user) {
		// The user's locale string is passed to the Locale constructor as the language.
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		boolean thisMonth = Objects.nonNull(reportInput.getDateType()) && reportInput.getDateType().equals(5); // This Month
		boolean thisYear  = Objects.nonNull(reportInput.getDateType()) && reportInput.getDateType().equals(7); // This Year
		boolean lastNMonth= Objects.nonNull(reportInput.getDateType()) && reportInput.getDateType().equals(13) && Objects.nonNull(reportInput.getTimeUnit())
				&& reportInput.getTimeUnit().equals(TimeUnitEnums.MONTH.getValue()); // Last ..
		if (thisMonth)
			result.put("message", bundle.getString("this_month_error"));
		else if(thisYear)
			result.put("message", bundle.getString("this_year_error"));
		else if(lastNMonth)
			result.put("message", MessageFormat.format(bundle.getString("last_n_month_error"), reportInput.getDeltaParameter()));
	}
	
	/**
	 * Same choice as the map-based overload, but the text is returned, with null when no case
	 * applies; last_n_month_error has the delta parameter as its first argument.
	 */
	public static String  warningMessageForTimeConfusing( CallListReportRequest reportInput, User user) {
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
		boolean thisMonth = Objects.nonNull(reportInput.getDateType()) && reportInput.getDateType().equals(5); // This Month
		boolean thisYear  = Objects.nonNull(reportInput.getDateType()) && reportInput.getDateType().equals(7); // This Year
		boolean lastNMonth= Objects.nonNull(reportInput.getDateType()) && reportInput.getDateType().equals(13) && Objects.nonNull(reportInput.getTimeUnit())
				&& reportInput.getTimeUnit().equals(TimeUnitEnums.MONTH.getValue()); // Last ..
		if (thisMonth)
			return bundle.getString("this_month_error");
		else if(thisYear)
			return bundle.getString("this_year_error");
		else if(lastNMonth)
			return MessageFormat.format(bundle.getString("last_n_month_error"), reportInput.getDeltaParameter());
		else
			return null;
	}

	/**
	 * Spring passes the repository through this constructor as the class's only dependency.
	 */
	public PerformanceReportUtil(final PerformanceReportCacheRepository reportCacheRepository) {
		this.reportCacheRepository=reportCacheRepository;
	}
}
