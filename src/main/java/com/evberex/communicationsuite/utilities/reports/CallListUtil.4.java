package com.evberex.communicationsuite.utilities.reports;

import static java.util.Map.entry;

import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * This bean holds no instance state. All lookup tables are static and immutable, so concurrent
 * calls share them without copying.
 */
@Component
public class CallListUtil implements LoggerSupport {


	/**
	 * Keys listed here get the "string" format, but only when the request's durationType is 3; see
	 * setReportColumnFormat.
	 */
	public static final Map<String, String> CALL_REPORTS_DURATION_COLUMN_FORMAT =  Map.ofEntries(
			entry("duration", "string"),
			entry("avgResponseTime", "string"),
			entry("avgUnansweredTime", "string"),
			entry("avgDuration", "string")
	);

	/**
	 * Column names are padded with spaces so they can be concatenated straight into SQL text. Each
	 * map below is keyed by the same request-side names, so a new filter key has to be added to
	 * every map that should support it.
	 */
	public static final Map<String, String> CALL_DETAILS_INCULUDE_DETAIL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
			entry("callCount", " CALLCOUNT "),
			entry("legCount", " LEGCOUNT "),
			entry("answeredCallCount", " ANSWEREDCOUNT "),
			entry("answeredCallRatioStr", " SUMANSWEREDCALLRATIO "),
			entry("avgResponseTime", " AVGANSWERCALL "),
			entry("missedCallCount", " MISSEDCOUNT "),
			entry("missedCallRatioStr", " SUMMISSEDCALLRATIO "),
			entry("unansweredCallCount", " USERMISSED "),
			entry("unansweredCallRatioStr", " SUMUSERMISSEDRATIO "),
			entry("avgUnansweredTime", " NOTANSWERCALL "),
			entry("shortDurationCallCount", " SHORTDURATION "),
			entry("shortDurationCallRatioStr", " SUMSHORTDURATIONRATIO "),
			entry("busyCount", " BUSYCOUNT "),
			entry("busyRatioStr", " SUMBUSYRATIO "),
			entry("faultCount", " FAULTCOUNT "),
			entry("faultRatioStr", " SUMFAULTRATIO "),
			entry("duration", " DURATION "),
			entry("avgDuration", " SUMAVGDURATION "),
			entry("cost", " COST "),
			entry("avgCost", " SUMAVGCOST "),
			entry("uniquePersonnelCount", " UNIQUEPERSONCOUNTBYORGANIZATION "),
			entry("avgDurationPerPerson", "AVGDURATIONPERSONNELMAIN "),
			entry("optional1", " optional1 "),
			entry("optional2", " optional2 "),
			entry("optional3", " optional3 "),
			entry("optional4", " optional4 "),
			entry("optional5", " optional5 ")
	);

	/**
	 * Ratio values are SQL expressions, not plain column names, and are qualified with tmp, so the
	 * query they go into must expose its source under that alias. CAST to float avoids integer
	 * division: answeredcount 3 and LEGCOUNT 4 give 3.0/4 * 100 = 75.0, where 3/4 would give 0.
	 * NULLIF turns a zero LEGCOUNT into NULL instead of a division error.
	 */
	public static final Map<String, String>  CALL_DETAILS_ORG_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
			entry("callCount", " CALLCOUNT "),
			entry("legCount", " LEGCOUNT "),
			entry("answeredCallCount", " answeredcount "),
			entry("answeredCallRatioStr", " tmp.LEGCOUNT = 0 OR (CAST(tmp.answeredcount AS float)/NULLIF(tmp.LEGCOUNT,0) * 100) "),
			entry("avgResponseTime", " ANSWER10CALLSUM "),
			entry("missedCallCount", " missedcount "),
			entry("missedCallRatioStr", " tmp.LEGCOUNT = 0 OR (CAST(tmp.missedcount AS float)/NULLIF(tmp.LEGCOUNT,0) * 100) "),
			entry("unansweredCallCount", " usermissedcount "),
			entry("unansweredCallRatioStr", " tmp.LEGCOUNT = 0 OR (CAST(tmp.usermissedcount AS float)/NULLIF(tmp.LEGCOUNT,0) * 100) "),
			entry("avgUnansweredTime", " NOTANSWER10CALLSUM "),
			entry("shortDurationCallCount", " shortAnsweredCount "),
			entry("shortDurationCallRatioStr", " tmp.LEGCOUNT = 0 OR (CAST(tmp.shortAnsweredCount AS float)/NULLIF(tmp.LEGCOUNT,0) * 100) "),
			entry("busyCount", " busycount "),
			entry("busyRatioStr", " tmp.LEGCOUNT = 0 OR (CAST(tmp.busycount AS float)/NULLIF(tmp.LEGCOUNT,0) * 100) "),
			entry("faultCount", " faultcount "),
			entry("faultRatioStr", " tmp.LEGCOUNT = 0 OR (CAST(tmp.faultcount AS float)/NULLIF(tmp.LEGCOUNT,0) * 100) "),
			entry("duration", " duration "),
			entry("avgDuration", " avgduration "),
			entry("cost", " cost "),
			entry("avgCost", " avgcost "),
			entry("uniquePersonnelCount", " uniquePersonnelCount "),
			entry("avgDurationPerPerson", "avgDurationPersonnel "),
			entry("optional1", " optional1 "),
			entry("optional2", " optional2 "),
			entry("optional3", " optional3 "),
			entry("optional4", " optional4 "),
			entry("optional5", " optional5 ")
	);

	/**
	 * This map has no callCount or uniquePersonnelCount entries, so a lookup for either key in
	 * this map returns null.
	 */
	public static final Map<String, String>   CALL_DETAILS_PERSON_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
			entry("legCount", " LEGCOUNT "),
			entry("answeredCallCount", " answeredcount "),
			entry("answeredCallRatioStr", " tmp.LEGCOUNT = 0 OR (CAST(tmp.answeredcount AS float)/NULLIF(tmp.LEGCOUNT,0) * 100) "),
			entry("avgResponseTime", " ANSWER10CALLSUM "),
			entry("missedCallCount", " missedcount "),
			entry("missedCallRatioStr", " tmp.LEGCOUNT = 0 OR (CAST(tmp.missedcount AS float)/NULLIF(tmp.LEGCOUNT,0) * 100) "),
			entry("unansweredCallCount", " usermissedcount "),
			entry("unansweredCallRatioStr", " tmp.LEGCOUNT = 0 OR (CAST(tmp.usermissedcount AS float)/NULLIF(tmp.LEGCOUNT,0) * 100) "),
			entry("avgUnansweredTime", " NOTANSWER10CALLSUM "),
			entry("shortDurationCallCount", " shortAnsweredCount "),
			entry("shortDurationCallRatioStr", " tmp.LEGCOUNT = 0 OR (CAST(tmp.shortAnsweredCount AS float)/NULLIF(tmp.LEGCOUNT,0) * 100) "),
			entry("busyCount", " busycount "),
			entry("busyRatioStr", " tmp.LEGCOUNT = 0 OR (CAST(tmp.busycount AS float)/NULLIF(tmp.LEGCOUNT,0) * 100) "),
			entry("faultCount", " faultcount "),
			entry("faultRatioStr", " tmp.LEGCOUNT = 0 OR (CAST(tmp.faultcount AS float)/NULLIF(tmp.LEGCOUNT,0) * 100) "),
			entry("duration", " duration "),
			entry("avgDuration", " avgduration "),
			entry("cost", " cost "),
			entry("avgCost", " avgcost "),
			entry("optional1", " optional1 "),
			entry("optional2", " optional2 "),
			entry("optional3", " optional3 "),
			entry("optional4", " optional4 "),
			entry("optional5", " optional5 ")
	);

	/**
	 * These are the same expressions as the organization map but without the tmp qualifier, so
	 * they must be used where the columns are visible directly. avgDuration and avgCost are
	 * divided inline here: duration 600 over LEGCOUNT 4 gives 150.0.
	 */
	public static final Map<String, String>   CALL_DETAILS_GAUGE_GRAPH_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
			entry("callCount", " CALLCOUNT "),
			entry("legCount", " LEGCOUNT "),
			entry("answeredCallCount", " answeredcount "),
			entry("answeredCallRatioStr", " LEGCOUNT = 0 OR (CAST(answeredcount AS float)/NULLIF(LEGCOUNT,0) * 100) "),
			entry("avgResponseTime", " ANSWER10CALLSUM "),
			entry("missedCallCount", " missedcount "),
			entry("missedCallRatioStr", " LEGCOUNT = 0 OR (CAST(missedcount AS float)/NULLIF(LEGCOUNT,0) * 100) "),
			entry("unansweredCallCount", " usermissedcount "),
			entry("unansweredCallRatioStr", " LEGCOUNT = 0 OR (CAST(usermissedcount AS float)/NULLIF(LEGCOUNT,0) * 100) "),
			entry("avgUnansweredTime", " NOTANSWER10CALLSUM "),
			entry("shortDurationCallCount", " shortdurationcount "),
			entry("shortDurationCallRatioStr", " LEGCOUNT = 0 OR (CAST(shortdurationcount AS float)/NULLIF(LEGCOUNT,0) * 100) "),
			entry("busyCount", " bcount "),
			entry("busyRatioStr", " LEGCOUNT = 0 OR (CAST(bcount AS float)/NULLIF(LEGCOUNT,0) * 100) "),
			entry("faultCount", " isfault "),
			entry("faultRatioStr", " LEGCOUNT = 0 OR (CAST(isfault AS float)/NULLIF(LEGCOUNT,0) * 100) "),
			entry("duration", " duration "),
			entry("avgDuration", " LEGCOUNT = 0 OR (CAST(duration AS float)/NULLIF(LEGCOUNT,0)) "),
			entry("cost", " cost "),
			entry("avgCost", " LEGCOUNT = 0 OR (CAST(cost AS float)/NULLIF(LEGCOUNT,0)) "),
			entry("uniquePersonnelCount", " UNIQUEPERSONNELCOUNT "),
			entry("avgDurationPerPerson", "avgDurationPersonnel ")
	);

	/**
	 * Widths are looked up by attribute value in setReportColumnWidth and only fill widths that
	 * are still unset. Map.ofEntries throws IllegalArgumentException on a duplicate key, so a
	 * repeated entry in any of these tables fails when the class is initialised.
	 */
	public static final Map<String, Integer> CALL_LIST_ALL_COLUMN_WIDTHS = Map.ofEntries(
			Map.entry("callDirection", 150),
			Map.entry("note", 150),
			Map.entry("nameSurname", 240),
			Map.entry("callDate", 230),
			Map.entry("description", 200),
			Map.entry("number", 150),
			Map.entry("callTypeString", 150)
	);

	/**
	 * An attribute whose value is missing from this table keeps a null width.
	 */
	public static final Map<String, Integer> CALL_DETAILS_ALL_COLUMN_WIDTHS = Map.ofEntries(
			Map.entry("organization", 240),
			Map.entry("callDirection", 150),
			Map.entry("site", 240),
			Map.entry("callCount", 110),
			Map.entry("answeredCallCount", 150),
			Map.entry("answeredCallRatioStr", 170),
			Map.entry("missedCallCount", 190),
			Map.entry("missedCallRatioStr", 200),
			Map.entry("unansweredCallCount", 170),
			Map.entry("unansweredCallRatioStr", 190),
			Map.entry("avgUnansweredTime", 190),
			Map.entry("shortDurationCallCount", 170),
			Map.entry("shortDurationCallRatioStr", 180),
			Map.entry("duration", 150),
			Map.entry("avgDuration", 150),
			Map.entry("cost", 100),
			Map.entry("legCount", 140),
			Map.entry("avgCost", 130),
			Map.entry("avgResponseTime", 140),
			Map.entry("note", 150),
			Map.entry("nameSurname", 240),
			Map.entry("employeeRecordNo", 120),
			Map.entry("title", 240),
			Map.entry("department", 220),
			Map.entry("siteName", 200),
			Map.entry("description", 200),
			Map.entry("number", 150),
			Map.entry("callTypeString", 150),
			Map.entry("callDirectionType", 150),
			Map.entry("directionDesc", 250),
			Map.entry("tariff", 200),
			Map.entry("flatRateCalculation", 150),
			Map.entry("port", 150),
			Map.entry("portGroup", 200),
			Map.entry("portOwner", 150),
			Map.entry("starterDevice", 150),
			Map.entry("starterDeviceModel", 150),
			Map.entry("endDevice", 150),
			Map.entry("endDeviceModel", 150),
			Map.entry("callId",  150),
			Map.entry("pbx", 150),
			Map.entry("videoCodec",150),
			Map.entry("causeCode", 150),
			Map.entry("huntGroup", 200),
			Map.entry("busyCount", 130),
			Map.entry("faultCount", 100),
			Map.entry("faultRatioStr", 100),
			Map.entry("busyRatioStr", 100),
			Map.entry("a", 200),
			Map.entry("b", 200),
			Map.entry("c", 200),
			Map.entry("d", 200),
			Map.entry("e", 200),
			Map.entry("f", 200),
			Map.entry("g", 200),
			Map.entry("termination", 150),
			Map.entry("originalCalledNumber", 200),
			Map.entry("lastRedirectDn", 200),
			Map.entry("startDate", 150),
			Map.entry("startTime", 150),
			Map.entry("endDate", 150)

	);

	/**
	 * This table has only the columns of the organization call list. Attributes outside it keep
	 * their existing width.
	 */
	public static final Map<String, Integer> CALL_LIST_ORG_COLUMN_WIDTHS = Map.ofEntries(
			Map.entry("organization", 240),
			Map.entry("callCount", 110),
			Map.entry("legCount", 140),
			Map.entry("duration", 180),
			Map.entry("cost", 100)
	);

	public static final Map<String, Integer> CALL_LIST_PERSON_COLUMN_WIDTHS = Map.ofEntries(
			Map.entry("nameSurname", 240),
			Map.entry("employeeRecordNo", 120),
			Map.entry("title", 240),
			Map.entry("legCount", 140),
			Map.entry("duration", 180),
			Map.entry("cost", 100)
	);

	/**
	 * Keys here must match the attribute values exactly. Keys are case-sensitive, so a near match
	 * is not applied.
	 */
	public static final Map<String, Integer> CALL_DETAILS_PERSON_COLUMN_WIDTHS = Map.ofEntries(
			Map.entry("organization", 240),
			Map.entry("nameSurname", 240),
			Map.entry("extension", 140),
			Map.entry("employeeRecordNo", 120),
			Map.entry("title", 240),
			Map.entry("site", 240),
			Map.entry("department", 240),
			Map.entry("legCount", 100),
			Map.entry("answeredCallCount", 100),
			Map.entry("answeredCallRatioStr", 100),
			Map.entry("missedCallCount", 125),
			Map.entry("unansweredCallCount", 110),
			Map.entry("unansweredCallRatioStr", 110),
			Map.entry("avgUnansweredTime", 120),
			Map.entry("shortDurationCallCount", 120),
			Map.entry("shortDurationCallRatioStr", 120),
			Map.entry("duration", 110),
			Map.entry("avgDuration", 100),
			Map.entry("cost", 100),
			Map.entry("avgResponseTime", 100),
			Map.entry("avgCost", 120),
			Map.entry("busyCount", 100),
			Map.entry("faultCount", 100),
			Map.entry("faultRatioStr", 80),
			Map.entry("busyRatioStr", 80),
			Map.entry("missedCallRatioStr", 120)
	);

	public static final Map<String, Integer> CALL_DETAILS_ORG_COLUMN_WIDTHS = Map.ofEntries(
			Map.entry("organization", 240),
			Map.entry("callCount", 100),
			Map.entry("legCount", 100),
			Map.entry("answeredCallCount", 100),
			Map.entry("answeredCallRatioStr", 100),
			Map.entry("missedCallCount", 120),
			Map.entry("unansweredCallCount", 110),
			Map.entry("unansweredCallRatioStr", 110),
			Map.entry("avgUnansweredTime", 120),
			Map.entry("shortDurationCallCount", 120),
			Map.entry("shortDurationCallRatioStr", 120),
			Map.entry("busyCount", 100),
			Map.entry("faultCount", 100),
			Map.entry("faultRatioStr", 80),
			Map.entry("busyRatioStr", 80),
			Map.entry("duration", 110),
			Map.entry("avgDuration", 100),
			Map.entry("cost", 100),
			Map.entry("avgResponseTime", 100),
			Map.entry("uniquePersonnelCount", 80),
			Map.entry("avgDurationPerPerson", 110),
			Map.entry("avgCost", 120),
			Map.entry("missedCallRatioStr", 120)
	);

	/**
	 * These four tokens are the values of the filter-column maps below. Every value in those maps
	 * is one of these constants, so comparisons elsewhere can rely on this fixed set.
	 */
	public static final String ORGANIZATION_FILTER_COLUMN_VALUE = "organization";
	public static final String PERSONNEL_INFO_FILTER_COLUMN_VALUE = "personal-info";
	public static final String VALUE_FILTER_COLUMN_VALUE = "value-filters";
	public static final String EXTENSION_FILTER_COLUMN_VALUE = "extension";

	/**
	 * Each key is a column value and its entry is the kind of filter that column offers. A column
	 * that is absent has no entry, and get returns null for it.
	 */
	public static final Map<String, String> CALL_LIST_ORG_FILTER_COLUMN_VALUES = Map.ofEntries(
			Map.entry("organization", ORGANIZATION_FILTER_COLUMN_VALUE),
			Map.entry("callCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("legCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("duration", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("cost", VALUE_FILTER_COLUMN_VALUE)
	);

	public static final Map<String, String> CALL_LIST_PERSON_FILTER_COLUMN_VALUES = Map.ofEntries(
			Map.entry("nameSurname", ORGANIZATION_FILTER_COLUMN_VALUE),
			Map.entry("employeeRecordNo", PERSONNEL_INFO_FILTER_COLUMN_VALUE),
			Map.entry("title", PERSONNEL_INFO_FILTER_COLUMN_VALUE),
			Map.entry("legCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("duration", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("cost", VALUE_FILTER_COLUMN_VALUE)
	);

	/**
	 * This table lists the same metric keys as the organization SQL map, minus the optional
	 * columns, all as value filters.
	 */
	public static final Map<String, String> CALL_DETAILS_ORG_FILTER_COLUMN_VALUES = Map.ofEntries(
			Map.entry("organization", ORGANIZATION_FILTER_COLUMN_VALUE),
			Map.entry("callCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("legCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("answeredCallCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("answeredCallRatioStr", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("avgResponseTime", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("missedCallCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("missedCallRatioStr", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("unansweredCallCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("unansweredCallRatioStr", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("avgUnansweredTime", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("shortDurationCallCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("shortDurationCallRatioStr", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("busyCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("busyRatioStr", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("faultCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("faultRatioStr", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("duration", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("avgDuration", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("cost", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("avgCost", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("uniquePersonnelCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("avgDurationPerPerson", VALUE_FILTER_COLUMN_VALUE)
	);

	/**
	 * Here extension, employeeRecordNo and title each get their own filter kind. Site and
	 * department share the organization kind.
	 */
	public static final Map<String, String> CALL_DETAILS_PERSON_FILTER_COLUMN_VALUES = Map.ofEntries(
			Map.entry("organization", ORGANIZATION_FILTER_COLUMN_VALUE),
			Map.entry("extension", EXTENSION_FILTER_COLUMN_VALUE),
			Map.entry("employeeRecordNo", PERSONNEL_INFO_FILTER_COLUMN_VALUE),
			Map.entry("title", PERSONNEL_INFO_FILTER_COLUMN_VALUE),
			Map.entry("site", ORGANIZATION_FILTER_COLUMN_VALUE),
			Map.entry("department", ORGANIZATION_FILTER_COLUMN_VALUE),
			Map.entry("legCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("answeredCallCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("answeredCallRatioStr", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("avgResponseTime", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("missedCallCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("missedCallRatioStr", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("unansweredCallCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("unansweredCallRatioStr", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("avgUnansweredTime", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("shortDurationCallCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("shortDurationCallRatioStr", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("busyCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("busyRatioStr", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("faultCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("faultRatioStr", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("duration", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("avgDuration", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("cost", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("avgCost", VALUE_FILTER_COLUMN_VALUE)
	);

	/**
	 * Entries tag a column as "double" or "duration". A key absent here gets null from get, not a
	 * default type.
	 */
	public static final Map<String, String> CL_DATA_TYPE_MAP = Map.ofEntries(
			Map.entry("answeredCallRatioStr", "double"),
			Map.entry("avgResponseTime", "duration"),
			Map.entry("missedCallRatioStr", "double"),
			Map.entry("userUnansweredCallRatio", "double"),
			Map.entry("avgUnansweredTime", "duration"),
			Map.entry("shortDurationCallRatioStr", "duration"),
			Map.entry("busyRatioStr", "double"),
			Map.entry("faultRatioStr", "double"),
			Map.entry("duration", "duration"),
			Map.entry("avgDuration", "duration"),
			Map.entry("cost", "double"),
			Map.entry("avgCost", "double"),
			Map.entry("avgDurationPerPerson", "double")
	);

	/**
	 * This only fills attributes whose width is still null, so widths already set on the metadata
	 * are kept. Attributes whose value is not a key in customWidth also stay null. With the
	 * Map.ofEntries tables below, get never returns null after containsKey, because those maps
	 * reject null values.
	 */
	public void setReportColumnWidth(ReportMetaDataEntity reportMetaDataEntity, Map<String, Integer> customWidth) {
		reportMetaDataEntity.getAttributes().stream()
				.filter(attribute -> Objects.isNull(attribute.getWidth()) && customWidth.containsKey(attribute.getValue()))
				.forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
	}

	/**
	 * This sets each attribute's format in two passes over the same attribute list. The first pass
	 * always runs. The second pass runs only when durationType is 3 and overwrites the first pass
	 * for the keys it shares.
	 */
	public void setReportColumnFormat(ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request){
	reportMetaDataEntity.getAttributes().stream()
			.filter(attribute -> CALL_LIST_DETAILS_REPORTS_COLUMN_FORMAT.containsKey(attribute.getValue()))
	.forEach(attribute -> attribute.setFormat(CALL_LIST_DETAILS_REPORTS_COLUMN_FORMAT.get(attribute.getValue())));
	// The duration formats are applied after the general formats, so a key in both maps ends up
	// with the duration format. The null check comes first so that equals is never called on a
	// missing durationType.
	if(Objects.nonNull(request.getDurationType()) && request.getDurationType().equals(3)){
		reportMetaDataEntity.getAttributes().stream()
				.filter(attribute -> CALL_REPORTS_DURATION_COLUMN_FORMAT.containsKey(attribute.getValue()))
				.forEach(attribute -> attribute.setFormat(CALL_REPORTS_DURATION_COLUMN_FORMAT.get(attribute.getValue())));
	}
}
}
