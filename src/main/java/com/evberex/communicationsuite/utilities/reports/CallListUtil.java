/*
 * Supplies the constants and helpers that call-list and call-detail report services use to shape
 * grid metadata, build SQL fragments and format exported cells. Report column keys map through
 * static tables to SQL column names, aggregate formulas, widths, alignments, filter kinds and
 * export formats. The WHERE-clause builders look up the request's value filters in those tables
 * and turn each one into a BETWEEN, NOT BETWEEN or != condition, joined by AND. Row-detail helpers
 * return the CASE expressions, joins and GROUP BY additions for each breakdown and call direction,
 * and the title helpers translate the labels those expressions produce through the current user's
 * message bundle. The nested CustomColumnBuilder validates user formulas, stores column metadata
 * on the request and later reads the optional result columns, so its validation must run before
 * any result reading that depends on hasCustomColumnDefinitions.
 */
package com.evberex.communicationsuite.utilities.reports;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import static java.util.Map.entry;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import java.util.Objects;
import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.utilities.ReportUtility;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.MissingResourceException;
import com.evberex.communicationsuite.enums.CallDirection;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.utilities.Formatter;
import java.util.Collections;
import java.util.stream.Collectors;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.CustomColumnMeta;
import com.evberex.communicationsuite.services.reports.grid.detailed.DetailedCompanyCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.detailed.DetailedDepartmentCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.detailed.DetailedPersonCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.detailed.DetailedSiteCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.summary.SummaryCompanyCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.summary.SummaryDepartmentCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.summary.SummaryPersonCallNuxtService;
import com.evberex.communicationsuite.services.reports.grid.summary.SummarySiteCallNuxtService;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import org.springframework.stereotype.Service;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * A Spring bean whose helpers keep no state of their own. Mutable state lives only in the
 * requests, metadata entities and report models passed in. Every static collection here is built
 * with Map.ofEntries, List.of or Stream.toList, all of which are unmodifiable, so a new column is
 * added by extending the relevant tables in source rather than by changing them at run time.
 */
@Component
public class CallListUtil implements LoggerSupport {
  /**
   * SQL keyword fragments padded with spaces on both sides, so they can sit between identifiers
   * and values without extra separators.
   */
  private static final String WHERE = " WHERE ";
  private static final String NOT_BETWEEN = " NOT BETWEEN ";
  private static final String AND = " AND ";
  private static final String OR = " OR ";

  /**
   * Padded like the keywords above. The condition builders below write the same padded text inline
   * in their format strings, which is why their output contains doubled spaces.
   */
  private static final String BETWEEN = " BETWEEN ";
  /**
   * Report attribute key of the organization column. The width tables use the same literal
   * "organization", so renaming it here alone would leave those lookups on the old text.
   */
  public static final String CALL_LIST_ORGANIZATION = "organization";
  /**
   * From here on, column keys are the attribute values carried by ReportMetaDataEntity attributes
   * and by ValueFilters.getColumn. Every table below is keyed by these strings, so a new key only
   * takes effect in the tables it is added to.
   */
  public static final String CL_CALLCOUNT = "callCount";
  public static final String CL_HUNTCOUNT = "huntCount";
  public static final String CL_LEGCOUNT = "legCount";
  /**
   * CL_NOTE and CL_TELNOTE both hold "note", so either constant addresses the same attribute and
   * the same table entries.
   */
  public static final String CL_NOTE = "note";
  public static final String CL_ENDDATE = "endDate";

  /**
   * Formatted as defaultDateTime in the column format table, while the start and end dates get
   * defaultDate.
   */
  public static final String CL_BILLDATE = "billDate";
  public static final String CL_TELNOTE = "note";
  public static final String CL_EXTENSION = "extension";
  public static final String CL_EMPLOYEERECORDNUMBER = "employeeRecordNo";
  public static final String CL_DURATION = "duration";

  public static final String CL_USERTITLE = "title";
  /**
   * CL_DEPARTMENTNAME and CL_DEPARTMENT both hold "department". The format and align tables list
   * only CL_DEPARTMENTNAME, because Map.ofEntries throws IllegalArgumentException for a second
   * entry with an equal key.
   */
  public static final String CL_DEPARTMENTNAME = "department";

  public static final String CL_SITENAME = "siteName";
  public static final String CL_SITE = "site";
  public static final String CL_DEPARTMENT = "department";
  public static final String CL_COST = "cost";

  /**
   * Ratio keys come in a numeric form and a Str form. The SQL formula, value filter and export
   * style tables mostly key ratios by the Str form, so that is the form a request filter must use
   * to be matched.
   */
  public static final String CL_ANSWERED_CALL_COUNT = "answeredCallCount";
  public static final String CL_ANSWERED_CALL_RATIO = "answeredCallRatio";
  public static final String CL_ANSWERED_CALL_RATIO_STR = "answeredCallRatioStr";
  public static final String CL_AVG_RESPONSE_TIME = "avgResponseTime";
  public static final String CL_MISSED_CALL_COUNT = "missedCallCount";
  public static final String CL_MISSED_CALL_RATIO = "missedCallRatio";
  public static final String CL_MISSED_CALL_RATIO_STR = "missedCallRatioStr";
  public static final String CL_USER_UNANSWERED_CALL_COUNT = "userUnansweredCallCount";
  public static final String CL_UNANSWERED_CALL_COUNT = "unansweredCallCount";
  public static final String CL_USER_UNANSWERED_CALL_RATIO = "userUnansweredCallRatio";
  public static final String CL_UNANSWERED_CALL_RATIO_STR = "unansweredCallRatioStr";
  public static final String CL_UNANSWERED_CALL_RATIO = "unansweredCallRatio";
  public static final String CL_AVG_UNANSWERED_TIME = "avgUnansweredTime";
  public static final String CL_SHORT_DURATION_COUNT = "shortDurationCount";
  public static final String CL_SHORT_DURATION_CALL_COUNT = "shortDurationCallCount";
  public static final String CL_SHORT_DURATION_RATIO = "shortDurationRatio";
  public static final String CL_SHORT_DURATION_RATIO_STR = "shortDurationCallRatioStr";
  public static final String CL_BUSY_COUNT = "busyCount";
  /**
   * Despite the constant's name, the key already carries the Str suffix, matching the busyRatioStr
   * entries in the SQL and export tables.
   */
  public static final String CL_BUSY_RATIO = "busyRatioStr";
  /**
   * CL_FAULT_COUNTS ("faultCounts") and CL_FAULT_COUNT ("faultCount") are different keys. A table
   * matches a filter only when it uses the same form as the request.
   */
  public static final String CL_FAULT_COUNTS = "faultCounts";
  public static final String CL_FAULT_COUNT = "faultCount";
  public static final String CL_FAULT_RATIO = "faultRatio";
  public static final String CL_TERMINATION = "termination";
  public static final String CL_FAULT_RATIO_STR = "faultRatioStr";
  public static final String CL_AVG_DURATION = "avgDuration";
  public static final String CL_AVG_COST = "avgCost";
  public static final String CL_STARTDATE = "startDate";
  public static final String CL_CALLDATE = "callDate";
  /**
   * Holds nameSurname, the key that the width and filter-trigger tables use for the person name
   * column.
   */
  public static final String CL_FIRSTNAME = "nameSurname";
  public static final String CL_DESCRIPTION = "description";
  public static final String CL_CALLTYPESTRING = "callTypeString";
  public static final String CL_CALLDIRTYPE = "callDirectionType";
  public static final String CL_CALLDIRECTION = "callDirection";
  public static final String CL_DIRECTIONDESC = "directionDesc";
  public static final String CL_USAGEDURATION = "usageDuration";
  public static final String CL_RINGDURATION = "ringDuration";
  public static final String CL_TARIFF = "tariff";
  public static final String CL_CALLCOST = "callCost";
  /**
   * Key flatRateCalculation. getCallDetailAllExportStyleMap exports it as FLOAT, and it is closed
   * by default in the all-calls report.
   */
  public static final String CL_FIXEDCOST = "flatRateCalculation";
  public static final String CL_PORT = "port";
  public static final String CL_CALLIDOBJ = "callIdObj";
  public static final String CL_PORTGROUP = "portGroup";
  public static final String CL_ORIGINALCALLEDNUMBER = "originalCalledNumber";
  public static final String CL_LASTREDIRECTDN = "lastRedirectDn";
  public static final String CL_PORTCOMPANY = "portOwner";
  public static final String CL_STARTERDEVICE = "starterDevice";
  public static final String CL_STARTERDEVICEMODEL = "starterDeviceModel";
  public static final String CL_ENDDEVICE = "endDevice";
  public static final String CL_ENDDEVICEMODEL = "endDeviceModel";
  public static final String CL_CALLID = "callId";
  public static final String CL_STATUS = "statusStr";
  public static final String CL_ANSWERSTATUS = "answerStatus";
  public static final String CL_PREFIX = "prefix";
  public static final String CL_PBXCID = "pbxCid";
  public static final String CL_PBX = "pbx";
  public static final String CL_CAUSECODE = "causeCode";
  public static final String CL_CAUSESOURCE = "causeSource";
  public static final String CL_VIDEOCODEC = "videoCodec";
  public static final String CL_HUNTGROUP = "huntGroup";
  /**
   * CL_CF1 to CL_CF7 hold single-letter column keys, used as they stand. CL_CF8 and CL_CF9 reuse
   * the values of CL_ORIGINALCALLEDNUMBER and CL_LASTREDIRECTDN, so those two columns are
   * addressed under either name.
   */
  public static final String CL_CF1 = "a";
  public static final String CL_CF2 = "b";
  public static final String CL_CF3 = "c";
  public static final String CL_CF4 = "d";
  public static final String CL_CF5 = "e";
  public static final String CL_CF6 = "f";
  public static final String CL_CF7 = "g";
  /**
   * This equals CL_ORIGINALCALLEDNUMBER, so the format and align tables can hold only one of the
   * two. They list CL_CF8; adding the other as well would make Map.ofEntries throw
   * IllegalArgumentException when the class loads.
   */
  public static final String CL_CF8 = "originalCalledNumber";
  public static final String CL_CF9 = "lastRedirectDn";
  public static final String CL_NUMBER = "number";
  public static final String CL_STARTTIME = "startTime";
  public static final String CL_ENDTIME = "endTime";
  public static final String CL_CITY_COUNTRY = "cityCountry";
  /**
   * Same value as CL_PORTCOMPANY. The format and align tables use this constant, so each of them
   * holds exactly one "portOwner" entry.
   */
  public static final String CL_PORT_OWNER = "portOwner";
  /**
   * Differs from CL_EMPLOYEERECORDNUMBER (employeeRecordNo). Both appear in the format and align
   * tables as separate entries, while the width and filter-trigger tables use only
   * employeeRecordNo.
   */
  public static final String CL_ALL_EMPLOYEERECORDNUMBER = "employeeRecordNumber";
  public static final String CL_UNIQUE_PERSONNEL = "uniquePersonnelCount";
  /**
   * Key whose detailed organization formula divides summed duration by the number of distinct
   * USERID values, returning 0 when there are none.
   */
  public static final String CL_AVG_UNIQUE_PERSONNEL = "avgDurationPerPerson";
  public static final String CL_ORGANIZATION_CODE = "organizationCode";
  /**
   * Keys of the five custom formula columns. The value filter tables map them to SQL columns of
   * the same name, and the export style builders give formats to exactly these five names.
   */
  public static final String CL_OPTIONAL_1_DETAIL_ORG = "optional1";
  public static final String CL_OPTIONAL_2_DETAIL_ORG = "optional2";
  public static final String CL_OPTIONAL_3_DETAIL_ORG = "optional3";
  public static final String CL_OPTIONAL_4_DETAIL_ORG = "optional4";
  public static final String CL_OPTIONAL_5_DETAIL_ORG= "optional5";
  /**
   * Format and alignment values that setReportColumnFormat and setReportColumnAlign write onto
   * matching attributes.
   */
  public static final String FORMAT_STRING_VALUE = "string";
  public static final String ALIGN_LEFT_VALUE = "left";
  public static final String FORMAT_DATE_VALUE = "defaultDate";
  public static final String FORMAT_DATETIME_VALUE = "defaultDateTime";
  /**
   * Values accepted in request.getDetail(). getRowDetailColumnName, getRowDetailTableJoin and
   * getRowDetailGroupByClause switch on the same literals, so a new breakdown needs a case in each
   * of them.
   */
  public static final String NOTE_HEADER_ROW_DETAIL_TYPE = "noteHeader";
  public static final String CALL_TYPE_ROW_DETAIL_TYPE = "callType";
  public static final String CALL_DIRECTION_ROW_DETAIL_TYPE = "callDir";
  public static final String DIR_LABEL_ROW_DETAIL_TYPE = "dirLabel";
  public static final String TITLE_ROW_DETAIL_TYPE = "title";
  public static final String USER_TYPE_ROW_DETAIL_TYPE = "userType";
  public static final String DURATION_ROW_DETAIL_TYPE = "duration";
  public static final String RING_DURATION_ROW_DETAIL_TYPE = "ringDuration";
  public static final String TOTAL_DURATION_ROW_DETAIL_TYPE = "totalDuration";
  public static final String HOURS_ROW_DETAIL_TYPE = "hours";
  public static final String DAYS_ROW_DETAIL_TYPE = "days";
  public static final String MONTHS_ROW_DETAIL_TYPE = "months";
  public static final String QUARTERS_ROW_DETAIL_TYPE = "quarters";
  public static final String YEARS_ROW_DETAIL_TYPE = "years";

  /**
   * Detail types that prepareBreakdownQueryStringForRowDetailColumn resolves from the request's
   * numeric breakdown ranges, writing one CASE branch per range.
   */
  public static final List<String> SUB_DETAILS_BY_NUMBER_RANGES = List.of(
          DURATION_ROW_DETAIL_TYPE,
          RING_DURATION_ROW_DETAIL_TYPE,
          TOTAL_DURATION_ROW_DETAIL_TYPE,
          HOURS_ROW_DETAIL_TYPE);

  /**
   * Calendar breakdowns. days resolves to the weekday name of STARTDATETIME; months and quarters
   * resolve to DATEPART of the joined d.Date.
   */
  public static final List<String> SUB_DETAILS_BY_DATE_RANGES = List.of(
          DAYS_ROW_DETAIL_TYPE
  );

  public static final List<String> SUB_DETAILS_BY_MONTH_RANGES = List.of(
          MONTHS_ROW_DETAIL_TYPE
  );

  public static final List<String> SUB_DETAILS_BY_QUARTERS_RANGES = List.of(
          QUARTERS_ROW_DETAIL_TYPE
  );

  /**
   * Single-element lists for the callType and callDir breakdowns, which getCallTypeBreakdown and
   * getCallDirectionBreakdown resolve per call direction.
   */
  public static final List<String> SUB_DETAILS_BY_CALL_TYPE = List.of(
          CALL_TYPE_ROW_DETAIL_TYPE
  );

  public static final List<String> SUB_DETAILS_BY_CALL_DIRECTION = List.of(
          CALL_DIRECTION_ROW_DETAIL_TYPE
  );

  /**
   * Columns that setHeaderGroup places under header group 1. This list object is also a key of
   * GROUP_TEXTS and GROUP_IDS.
   */
  public static final List<String> AVERAGES = List.of(
          CL_AVG_RESPONSE_TIME,
          CL_AVG_UNANSWERED_TIME,
          CL_AVG_DURATION,
          CL_AVG_COST,
          CL_AVG_UNIQUE_PERSONNEL
  );
  /**
   * Columns placed under header group 2. This list shares no element with AVERAGES, so
   * setHeaderGroup gives any attribute at most one of the two group ids.
   */
  public static final List<String> UNANSWERED_DETAILS = List.of(
          CL_UNANSWERED_CALL_COUNT,
          CL_UNANSWERED_CALL_RATIO,
          CL_UNANSWERED_CALL_RATIO_STR,
          CL_SHORT_DURATION_COUNT,
          CL_SHORT_DURATION_RATIO,
          CL_SHORT_DURATION_RATIO_STR,
          CL_BUSY_COUNT,
          CL_BUSY_RATIO,
          CL_FAULT_COUNT,
          CL_FAULT_RATIO,
          CL_FAULT_RATIO_STR,
          CL_SHORT_DURATION_CALL_COUNT
          );

  /**
   * Static fields initialize in declaration order, so AVERAGES and UNANSWERED_DETAILS must stay
   * above this line or the stream would read null. The filter drops averages that are also
   * unanswered details; the two lists share no element, so the result holds the same five keys as
   * AVERAGES, in the same order.
   */
  public static final List<String> DEFAULT_CLOSED_COLUMNS_LIST =
          CallListUtil.AVERAGES
          .stream().filter(e -> !CallListUtil.UNANSWERED_DETAILS.contains(e))
          .toList();

  /**
   * List keys are compared with List.equals, so a lookup must pass an equal list. Map.ofEntries
   * gives no iteration order, so the order of the groups built by createHeaderGroups is not fixed.
   * The values are message bundle keys.
   */
  public static final Map<List<String>, String> GROUP_TEXTS =
          Map.ofEntries(
                  Map.entry(CallListUtil.AVERAGES, "header_groups_header_averages"),
                  Map.entry(CallListUtil.UNANSWERED_DETAILS, "header_groups_header_unanswered_details")
                  );

  /**
   * Numeric group ids stored on attributes. createHeaderGroups pairs each id with the text stored
   * under the same list key, so both maps must keep identical key sets or the lookup yields a null
   * id.
   */
  public static final Map<List<String>, Integer> GROUP_IDS =
          Map.ofEntries(
                  Map.entry(CallListUtil.AVERAGES, 1),
                  Map.entry(CallListUtil.UNANSWERED_DETAILS, 2)
                  );

  /**
   * Columns of the all-calls report listed as closed by default. CL_CF9 is not in this list, so
   * lastRedirectDn stays open even though originalCalledNumber (CL_CF8) is closed.
   */
  public static final List<String> DEFAULT_CLOSED_COLUMNS_ALL_REPORT = List.of(
          CL_BILLDATE,
          CL_USAGEDURATION,
          CL_RINGDURATION,
          CL_TARIFF,
          CL_CALLCOST,
          CL_FIXEDCOST,
          CL_PORT,
          CL_PORTGROUP,
          CL_PORTCOMPANY,
          CL_STARTERDEVICE,
          CL_STARTERDEVICEMODEL,
          CL_ENDDEVICE,
          CL_ENDDEVICEMODEL,
          CL_PREFIX,
          CL_VIDEOCODEC,
          CL_CF1,
          CL_CF2,
          CL_CF3,
          CL_CF4,
          CL_CF5,
          CL_CF6,
          CL_CF7,
          CL_CF8
          );

  /**
   * Format for each column key in the call list and detail grids. Text-like columns get "string",
   * the start and end dates "defaultDate", and the bill date "defaultDateTime". Keys absent here
   * keep whatever format the attribute already has, because setReportColumnFormat touches only
   * matching attributes.
   */
  public static final Map<String,String> CALL_LIST_DETAILS_REPORTS_COLUMN_FORMAT = Map.ofEntries(
          entry(CALL_LIST_ORGANIZATION, FORMAT_STRING_VALUE),
          entry(CL_FIRSTNAME, FORMAT_STRING_VALUE),
          entry(CL_EMPLOYEERECORDNUMBER, FORMAT_STRING_VALUE),
          entry(CL_USERTITLE, FORMAT_STRING_VALUE),
          entry(CL_CALLDIRECTION, FORMAT_STRING_VALUE),
          entry(CL_NOTE, FORMAT_STRING_VALUE),
          entry(CL_DESCRIPTION, FORMAT_STRING_VALUE),
          entry(CL_ORGANIZATION_CODE, FORMAT_STRING_VALUE),
          entry(CL_NUMBER, FORMAT_STRING_VALUE),
          entry(CL_CALLTYPESTRING, FORMAT_STRING_VALUE),
          entry(CL_EXTENSION, FORMAT_STRING_VALUE),
          entry(CL_SITE, FORMAT_STRING_VALUE),
          entry(CL_DEPARTMENTNAME, FORMAT_STRING_VALUE),
          entry(CL_SITENAME, FORMAT_STRING_VALUE),
          entry(CL_STARTDATE, FORMAT_DATE_VALUE),
          entry(CL_STARTTIME, FORMAT_STRING_VALUE),
          entry(CL_ENDDATE, FORMAT_DATE_VALUE),
          entry(CL_ENDTIME, FORMAT_STRING_VALUE),
          entry(CL_BILLDATE, FORMAT_DATETIME_VALUE),
          entry(CL_CALLDIRTYPE, FORMAT_STRING_VALUE),
          entry(CL_CITY_COUNTRY, FORMAT_STRING_VALUE),
          entry(CL_TARIFF, FORMAT_STRING_VALUE),
          entry(CL_PORT, FORMAT_STRING_VALUE),
          entry(CL_PORTGROUP, FORMAT_STRING_VALUE),
          entry(CL_PORT_OWNER, FORMAT_STRING_VALUE),
          entry(CL_STARTERDEVICE, FORMAT_STRING_VALUE),
          entry(CL_STARTERDEVICEMODEL, FORMAT_STRING_VALUE),
          entry(CL_ENDDEVICE, FORMAT_STRING_VALUE),
          entry(CL_ENDDEVICEMODEL, FORMAT_STRING_VALUE),
          entry(CL_CALLID, FORMAT_STRING_VALUE),
          entry(CL_STATUS, FORMAT_STRING_VALUE),
          entry(CL_PREFIX, FORMAT_STRING_VALUE),
          entry(CL_CALLIDOBJ, FORMAT_STRING_VALUE),
          entry(CL_PBX, FORMAT_STRING_VALUE),
          entry(CL_CAUSECODE, FORMAT_STRING_VALUE),
          entry(CL_TERMINATION, FORMAT_STRING_VALUE),
          entry(CL_VIDEOCODEC, FORMAT_STRING_VALUE),
          entry(CL_HUNTGROUP, FORMAT_STRING_VALUE),
          entry(CL_CF1, FORMAT_STRING_VALUE),
          entry(CL_CF2, FORMAT_STRING_VALUE),
          entry(CL_CF3, FORMAT_STRING_VALUE),
          entry(CL_CF4, FORMAT_STRING_VALUE),
          entry(CL_CF5, FORMAT_STRING_VALUE),
          entry(CL_CF6, FORMAT_STRING_VALUE),
          entry(CL_CF7, FORMAT_STRING_VALUE),
          entry(CL_CF8, FORMAT_STRING_VALUE),
          entry(CL_CF9, FORMAT_STRING_VALUE),
          entry(CL_ALL_EMPLOYEERECORDNUMBER,FORMAT_STRING_VALUE)
  );

  /**
   * Left alignment for each column key, applied by setReportColumnAlign when a caller passes this
   * map. It also lists callDate, which has no entry in the format table.
   */
  public static final Map<String,String> CALL_LIST_REPORTS_COLUMN_ALIGN = Map.ofEntries(
          entry(CALL_LIST_ORGANIZATION, ALIGN_LEFT_VALUE),
          entry(CL_FIRSTNAME, ALIGN_LEFT_VALUE),
          entry(CL_EMPLOYEERECORDNUMBER, ALIGN_LEFT_VALUE),
          entry(CL_USERTITLE, ALIGN_LEFT_VALUE),
          entry(CL_CALLDIRECTION, ALIGN_LEFT_VALUE),
          entry(CL_NOTE, ALIGN_LEFT_VALUE),
          entry(CL_CALLDATE, ALIGN_LEFT_VALUE),
          entry(CL_ORGANIZATION_CODE, ALIGN_LEFT_VALUE),
          entry(CL_DESCRIPTION, ALIGN_LEFT_VALUE),
          entry(CL_NUMBER, ALIGN_LEFT_VALUE),
          entry(CL_CALLTYPESTRING, ALIGN_LEFT_VALUE),
          entry(CL_EXTENSION, ALIGN_LEFT_VALUE),
          entry(CL_SITE, ALIGN_LEFT_VALUE),
          entry(CL_DEPARTMENTNAME, ALIGN_LEFT_VALUE),
          entry(CL_SITENAME, ALIGN_LEFT_VALUE),
          entry(CL_STARTDATE, ALIGN_LEFT_VALUE),
          entry(CL_STARTTIME, ALIGN_LEFT_VALUE),
          entry(CL_ENDDATE, ALIGN_LEFT_VALUE),
          entry(CL_ENDTIME, ALIGN_LEFT_VALUE),
          entry(CL_BILLDATE, ALIGN_LEFT_VALUE),
          entry(CL_CALLDIRTYPE, ALIGN_LEFT_VALUE),
          entry(CL_CITY_COUNTRY, ALIGN_LEFT_VALUE),
          entry(CL_TARIFF, ALIGN_LEFT_VALUE),
          entry(CL_PORT, ALIGN_LEFT_VALUE),
          entry(CL_PORTGROUP, ALIGN_LEFT_VALUE),
          entry(CL_PORT_OWNER, ALIGN_LEFT_VALUE),
          entry(CL_STARTERDEVICE, ALIGN_LEFT_VALUE),
          entry(CL_STARTERDEVICEMODEL, ALIGN_LEFT_VALUE),
          entry(CL_ENDDEVICE, ALIGN_LEFT_VALUE),
          entry(CL_ENDDEVICEMODEL, ALIGN_LEFT_VALUE),
          entry(CL_CALLID, ALIGN_LEFT_VALUE),
          entry(CL_STATUS, ALIGN_LEFT_VALUE),
          entry(CL_PREFIX, ALIGN_LEFT_VALUE),
          entry(CL_CALLIDOBJ, ALIGN_LEFT_VALUE),
          entry(CL_PBX, ALIGN_LEFT_VALUE),
          entry(CL_CAUSECODE, ALIGN_LEFT_VALUE),
          entry(CL_TERMINATION, ALIGN_LEFT_VALUE),
          entry(CL_VIDEOCODEC, ALIGN_LEFT_VALUE),
          entry(CL_HUNTGROUP, ALIGN_LEFT_VALUE),
          entry(CL_CF1, ALIGN_LEFT_VALUE),
          entry(CL_CF2, ALIGN_LEFT_VALUE),
          entry(CL_CF3, ALIGN_LEFT_VALUE),
          entry(CL_CF4, ALIGN_LEFT_VALUE),
          entry(CL_CF5, ALIGN_LEFT_VALUE),
          entry(CL_CF6, ALIGN_LEFT_VALUE),
          entry(CL_CF7, ALIGN_LEFT_VALUE),
          entry(CL_CF8, ALIGN_LEFT_VALUE),
          entry(CL_CF9, ALIGN_LEFT_VALUE),
          entry(CL_ALL_EMPLOYEERECORDNUMBER,ALIGN_LEFT_VALUE)
  );

	/**
	 * Overrides that setReportColumnFormat applies only when durationType is 3, so these duration
	 * columns are formatted as text. None of these keys is in the general format table, so the
	 * override adds entries rather than replacing them.
	 */
	public static final Map<String, String> CALL_REPORTS_DURATION_COLUMN_FORMAT =  Map.ofEntries(
			entry("duration", "string"),
			entry("avgResponseTime", "string"),
			entry("avgUnansweredTime", "string"),
			entry("avgDuration", "string")
	);
  /**
   * Report keys mapped to the uppercase, space-padded column names of the pivot query. The padding
   * lets a name be spliced between SQL tokens directly.
   */
  public static final Map<String,String> CALL_DETAIL_ORG_PIVOT_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
          Map.entry(CL_CALLCOUNT, " CALLCOUNT "),
          Map.entry(CL_LEGCOUNT, " LEGCOUNT "),
          Map.entry(CL_DURATION, " DURATION "),
          Map.entry(CL_COST, " COST "),
          Map.entry(CL_ANSWERED_CALL_COUNT, " ANSWEREDCOUNT "),
          Map.entry(CL_MISSED_CALL_COUNT, " MISSEDCOUNT "),
          Map.entry(CL_UNANSWERED_CALL_COUNT, " USERMISSED "),
          Map.entry(CL_SHORT_DURATION_CALL_COUNT, " SHORTDURATION "),
          Map.entry(CL_BUSY_COUNT, " BUSYCOUNT "),
          Map.entry(CL_FAULT_COUNT, " FAULTCOUNT ")
  );
  /**
   * Metric columns of the organization call list. pivotValueFilter excludes filters on these keys
   * when called with isDetailReport false, and getCallMetaName accepts them as list metrics for
   * non-person levels.
   */
  public static final List<String> ORG_CALL_ALL_VALUE_FILTER_COLUMNS = List.of(
          CL_CALLCOUNT,
          CL_LEGCOUNT,
          CL_DURATION,
          CL_COST
  );
    /**
     * Person list metrics accepted by getCallMetaName. There is no callCount, matching the person
     * list tables below, which have none.
     */
    public static final List<String> ORG_CALL_PERSON_VALUE_FILTER_COLUMNS = List.of(
        "legCount", "duration", "cost");
  /**
   * Metric columns of the detailed organization report. pivotValueFilter, when called with
   * isDetailReport true, treats every filtered column outside this list as a pivot column.
   */
  public static final List<String> ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS = List.of(
          CL_CALLCOUNT,
          CL_LEGCOUNT,
          CL_DURATION,
          CL_COST,
          CL_ANSWERED_CALL_COUNT,
          CL_MISSED_CALL_COUNT,
          CL_UNANSWERED_CALL_COUNT,
          CL_SHORT_DURATION_CALL_COUNT,
          CL_BUSY_COUNT,
          CL_FAULT_COUNT
  );
  /**
   * Detailed person metrics that getCallMetaName accepts when isList is false.
   */
  public static final List<String> ORG_CALL_DETAIL_PERSON_VALUE_FILTER_COLUMNS = List.of(
          CL_LEGCOUNT,
          CL_DURATION,
          CL_COST,
          CL_ANSWERED_CALL_COUNT,
          CL_MISSED_CALL_COUNT,
          CL_UNANSWERED_CALL_COUNT,
          CL_SHORT_DURATION_CALL_COUNT,
          CL_BUSY_COUNT,
          CL_FAULT_COUNT
  );
  /**
   * A longer list that adds the ratio, average and personnel keys to the detailed organization
   * metrics.
   */
  public static final List<String> ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS_CLOSED = List.of(
          CL_CALLCOUNT,
          CL_LEGCOUNT,
          CL_DURATION,
          CL_COST,
          CL_ANSWERED_CALL_COUNT,
          CL_MISSED_CALL_COUNT,
          CL_UNANSWERED_CALL_COUNT,
          CL_SHORT_DURATION_CALL_COUNT,
          CL_BUSY_COUNT,
          CL_FAULT_COUNT,
          CL_ANSWERED_CALL_RATIO_STR,
          CL_AVG_RESPONSE_TIME,
          CL_MISSED_CALL_RATIO_STR,
          CL_UNANSWERED_CALL_RATIO_STR,
          CL_AVG_UNANSWERED_TIME,
          CL_SHORT_DURATION_RATIO_STR,
          CL_BUSY_RATIO,
          CL_AVG_DURATION,
          CL_FAULT_RATIO_STR,
          CL_AVG_COST,
          CL_UNIQUE_PERSONNEL,
          CL_AVG_UNIQUE_PERSONNEL
  );
  /**
   * Person list value filter columns. callListPersonValueFilterWhereClause passes this map to
   * ReportUtility.getValidValueFilters when isCount is false.
   */
  public static final Map<String,String> CALL_LIST_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
          Map.entry(CL_LEGCOUNT, " LEGCOUNT "),
          Map.entry(CL_DURATION, " DURATION "),
          Map.entry(CL_COST, " COST "),
          Map.entry(CL_OPTIONAL_1_DETAIL_ORG, " optional1 "),
          Map.entry(CL_OPTIONAL_2_DETAIL_ORG, " optional2 "),
          Map.entry(CL_OPTIONAL_3_DETAIL_ORG, " optional3 "),
          Map.entry(CL_OPTIONAL_4_DETAIL_ORG, " optional4 "),
          Map.entry(CL_OPTIONAL_5_DETAIL_ORG, " optional5 ")
  );
  /**
   * Organization list value filter columns, used when isCount is false. The count variant further
   * below has identical entries.
   */
  public static final Map<String,String> CALL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry(CL_CALLCOUNT, " CALLCOUNT "),
            Map.entry(CL_LEGCOUNT, " LEGCOUNT "),
            Map.entry(CL_DURATION, " DURATION "),
            Map.entry(CL_COST, " COST "),
            Map.entry(CL_OPTIONAL_1_DETAIL_ORG, " optional1 "),
            Map.entry(CL_OPTIONAL_2_DETAIL_ORG, " optional2 "),
            Map.entry(CL_OPTIONAL_3_DETAIL_ORG, " optional3 "),
            Map.entry(CL_OPTIONAL_4_DETAIL_ORG, " optional4 "),
            Map.entry(CL_OPTIONAL_5_DETAIL_ORG, " optional5 ")
  );
  /**
   * Aggregate expressions for organization list custom formulas when there is no breakdown.
   * customColumnMetaFactory also uses this map as the grand-total map for these reports in every
   * case.
   */
  public static final Map<String,String> CALL_LIST_ORG_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry(CL_CALLCOUNT, " SUM(CALLCOUNT) "),
            Map.entry(CL_LEGCOUNT, " SUM(LEGCOUNT) "),
            Map.entry(CL_DURATION, " SUM(DURATION) "),
            Map.entry(CL_COST, " SUM(COST) ")
  );
  /**
   * Unaggregated column names that customColumnMetaFactory chooses for organization list custom
   * formulas when the request has a detail.
   */
  public static final Map<String,String> CALL_LIST_ORG_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
          Map.entry(CL_CALLCOUNT, " CALLCOUNT "),
          Map.entry(CL_LEGCOUNT, " LEGCOUNT "),
          Map.entry(CL_DURATION, " DURATION "),
          Map.entry(CL_COST, " COST ")
  );
  /**
   * Detail-level column names, suffixed DETAIL, given to CustomColumnMeta as
   * detailCustomColumnSqlNames.
   */
  public static final Map<String,String> CALL_LIST_ORG_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
          Map.entry(CL_CALLCOUNT, " CALLCOUNTDETAIL "),
          Map.entry(CL_LEGCOUNT, " LEGCOUNTDETAIL "),
          Map.entry(CL_DURATION, " DURATIONDETAIL "),
          Map.entry(CL_COST, " COSTDETAIL ")
  );
  /**
   * Window sums over the DETAIL columns. SUM(...) OVER() with an empty window repeats the total of
   * all result rows on every row, which yields a grand total without a second query.
   */
  public static final Map<String,String> CALL_LIST_ORG_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
          Map.entry(CL_CALLCOUNT, " SUM(CALLCOUNTDETAIL) OVER() "),
          Map.entry(CL_LEGCOUNT, " SUM(LEGCOUNTDETAIL) OVER() "),
          Map.entry(CL_DURATION, " SUM(DURATIONDETAIL) OVER() "),
          Map.entry(CL_COST, " SUM(COSTDETAIL) OVER() ")
  );
  /**
   * Count-query variant for the organization list, with the same entries as the non-count map.
   */
  public static final Map<String,String> CALL_LIST_ORG_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry(CL_CALLCOUNT, " CALLCOUNT "),
            Map.entry(CL_LEGCOUNT, " LEGCOUNT "),
            Map.entry(CL_DURATION, " DURATION "),
            Map.entry(CL_COST, " COST "),
            Map.entry(CL_OPTIONAL_1_DETAIL_ORG, " optional1 "),
            Map.entry(CL_OPTIONAL_2_DETAIL_ORG, " optional2 "),
            Map.entry(CL_OPTIONAL_3_DETAIL_ORG, " optional3 "),
            Map.entry(CL_OPTIONAL_4_DETAIL_ORG, " optional4 "),
            Map.entry(CL_OPTIONAL_5_DETAIL_ORG, " optional5 ")
  );
  /**
   * Count-query variant for the person list, with the same entries as the non-count person map.
   */
  public static final Map<String,String> CALL_LIST_PERSON_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry(CL_LEGCOUNT, " LEGCOUNT "),
            Map.entry(CL_DURATION, " DURATION "),
            Map.entry(CL_COST, " COST "),
            Map.entry(CL_OPTIONAL_1_DETAIL_ORG, " optional1 "),
            Map.entry(CL_OPTIONAL_2_DETAIL_ORG, " optional2 "),
            Map.entry(CL_OPTIONAL_3_DETAIL_ORG, " optional3 "),
            Map.entry(CL_OPTIONAL_4_DETAIL_ORG, " optional4 "),
            Map.entry(CL_OPTIONAL_5_DETAIL_ORG, " optional5 ")
  );
    /**
     * Person list aggregates, limited to legCount, duration and cost.
     */
    public static final Map<String, String> CALL_LIST_PERSON_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("legCount", " SUM(LEGCOUNT) "),
            Map.entry("duration", " SUM(DURATION) "),
            Map.entry("cost", " SUM(COST) ")
    );

    /**
     * Person list row columns used for custom formulas when the request has a detail.
     */
    public static final Map<String, String> CALL_LIST_PERSON_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(

            Map.entry("legCount", " LEGCOUNT "),
            Map.entry("duration", " DURATION "),
            Map.entry("cost", " COST ")
    );

	/**
	 * Person detail-level columns, suffixed DETAIL.
	 */
	public static final Map<String, String> CALL_LIST_PERSON_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map
			.ofEntries(Map.entry("legCount", " LEGCOUNTDETAIL "), Map.entry("duration", " DURATIONDETAIL "),
					Map.entry("cost", " COSTDETAIL "));

	/**
	 * Person grand totals as window sums over the DETAIL columns, repeated on every row.
	 */
	public static final Map<String, String> CALL_LIST_PERSON_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map
			.ofEntries(Map.entry("legCount", " SUM(LEGCOUNTDETAIL) OVER() "),
					Map.entry("duration", " SUM(DURATIONDETAIL) OVER() "), Map.entry("cost", " SUM(COSTDETAIL) OVER() "));

    /**
     * Detailed organization value filter columns, used when the request has no detail and isCount
     * is false. Averages map to raw columns, for example avgResponseTime to ANSWER10CALLSUM, so a
     * filter on them compares against those columns.
     */
    public static final Map<String, String> CALL_DETAILS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(Map.entry("callCount", " CALLCOUNT "),
            Map.entry("legCount", " LEGCOUNT "), Map.entry("answeredCallCount", " answeredcount "),
            Map.entry("answeredCallRatioStr", " answeredcallratio "), Map.entry("avgResponseTime", " ANSWER10CALLSUM "),
            Map.entry("missedCallCount", " missedcount "), Map.entry("missedCallRatioStr", " missedcallratio "),
            Map.entry("unansweredCallCount", " usermissedcount "),
            Map.entry("unansweredCallRatio", " usermissedcallratio "),
            Map.entry("avgUnansweredTime", " NOTANSWER10CALLSUM "),
            Map.entry("shortDurationCallCount", " shortAnsweredCount "),
            Map.entry("shortDurationCallRatioStr", " shortAnsweredRatio "), Map.entry("busyCount", " busycount "),
            Map.entry("busyRatioStr", " busyratio "), Map.entry("faultCounts", " faultcount "),
            Map.entry("faultRatioStr", " faultratio "), Map.entry("duration", " duration "),
            Map.entry("avgDuration", " avgduration "), Map.entry("cost", " cost "), Map.entry("avgCost", " avgcost "),
            Map.entry("uniquePersonnelCount", " uniquePersonnelCount "),
            Map.entry("avgDurationPerPerson", "avgDurationPersonnel "), Map.entry("optional1", " optional1 "),
            Map.entry("optional2", " optional2 "), Map.entry("optional3", " optional3 "),
            Map.entry("optional4", " optional4 "), Map.entry("optional5", " optional5 "));

    /**
     * Detailed organization aggregates for custom formulas. Each ratio guards a zero denominator
     * with CASE and returns 0 there. For example, 30 answered of 40 legs gives CAST(0.75 AS
     * DECIMAL(19, 4)), that is 0.7500. avgDuration divides duration by legs minus missed, so 600
     * over 10 legs with 4 missed gives 100.
     */
    public static final Map<String, String> CALL_DETAILS_ORG_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("callCount", " SUM(CALLCOUNT) "), Map.entry("legCount", " SUM(LEGCOUNT) "),
            Map.entry("answeredCallCount", " SUM(answeredcount) "),
            Map.entry("answeredCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("avgResponseTime",
                    " CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) end "),
            Map.entry("missedCallCount", " SUM(missedcount) "),
            Map.entry("missedCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("unansweredCallCount", " SUM(usermissedcount) "),
            Map.entry("unansweredCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("avgUnansweredTime",
                    " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float) end "),
            Map.entry("shortDurationCallCount", " SUM(shortAnsweredCount) "),
            Map.entry("shortDurationCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(shortAnsweredCount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("busyCount", " SUM(busycount) "),
            Map.entry("busyRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("faultCount", " SUM(faultcount) "),
            Map.entry("faultRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("duration", " SUM(duration) "),
            Map.entry("avgDuration",
                    " CASE WHEN SUM(LEGCOUNT) - SUM(missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT) - SUM(missedcount) AS DECIMAL(19, 4)) END "),
            Map.entry("cost", " SUM(cost) "),
            Map.entry("avgCost",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END "),
            Map.entry("uniquePersonnelCount", " COUNT(DISTINCT USERID) "),
            Map.entry("avgDurationPerPerson",
                    " CASE WHEN COUNT(DISTINCT USERID) = 0 THEN 0 ELSE SUM(duration) / CAST(COUNT(DISTINCT USERID) AS DECIMAL(19, 4)) END "));

    /**
     * Grand-total aggregates for the detailed organization report. It matches the map above,
     * except that the personnel entries sum a precomputed uniquePersonnelCount column instead of
     * using COUNT(DISTINCT USERID).
     */
    public static final Map<String, String> CALL_DETAILS_ORG_COUNT_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("callCount", " SUM(CALLCOUNT) "), Map.entry("legCount", " SUM(LEGCOUNT) "),
            Map.entry("answeredCallCount", " SUM(answeredcount) "),
            Map.entry("answeredCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("avgResponseTime",
                    " CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) end "),
            Map.entry("missedCallCount", " SUM(missedcount) "),
            Map.entry("missedCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("unansweredCallCount", " SUM(usermissedcount) "),
            Map.entry("unansweredCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("avgUnansweredTime",
                    " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float) end "),
            Map.entry("shortDurationCallCount", " SUM(shortAnsweredCount) "),
            Map.entry("shortDurationCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(shortAnsweredCount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("busyCount", " SUM(busycount) "),
            Map.entry("busyRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("faultCount", " SUM(faultcount) "),
            Map.entry("faultRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("duration", " SUM(duration) "),
            Map.entry("avgDuration",
                    " CASE WHEN SUM(LEGCOUNT) - SUM(missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT) - SUM(missedcount) AS DECIMAL(19, 4)) END "),
            Map.entry("cost", " SUM(cost) "),
            Map.entry("avgCost",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END "),
            Map.entry("uniquePersonnelCount", " SUM(uniquePersonnelCount) "),
            Map.entry("avgDurationPerPerson",
                    " CASE WHEN SUM(uniquePersonnelCount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(uniquePersonnelCount) AS DECIMAL(19, 4)) END "));

	/**
	 * Row values for detailed organization formulas when there is a detail. Each named column is
	 * cast to DECIMAL(19, 2), so a stored 0.7533 arrives as 0.75.
	 */
	public static final Map<String, String> CALL_DETAILS_ORG_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map
			.ofEntries(Map.entry("callCount", " CAST(CALLCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("legCount", " CAST(LEGCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("answeredCallCount", " CAST(ANSWEREDCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("answeredCallRatioStr", " CAST(SUMANSWEREDCALLRATIO AS DECIMAL (19, 2)) "),
					Map.entry("avgResponseTime", " CAST(AVGANSWERCALL AS DECIMAL (19, 2)) "),
					Map.entry("missedCallCount", " CAST(MISSEDCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("missedCallRatioStr", " CAST(SUMMISSEDCALLRATIO AS DECIMAL (19, 2)) "),
					Map.entry("unansweredCallCount", " CAST(USERMISSED AS DECIMAL (19, 2)) "),
					Map.entry("unansweredCallRatioStr", " CAST(SUMUSERMISSEDRATIO AS DECIMAL (19, 2)) "),
					Map.entry("avgUnansweredTime", " CAST(NOTANSWERCALL AS DECIMAL (19, 2)) "),
					Map.entry("shortDurationCallCount", " CAST(SHORTDURATION AS DECIMAL (19, 2)) "),
					Map.entry("shortDurationCallRatioStr", " CAST(SUMSHORTDURATIONRATIO AS DECIMAL (19, 2)) "),
					Map.entry("busyCount", " CAST(BUSYCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("busyRatioStr", " CAST(SUMBUSYRATIO AS DECIMAL (19, 2)) "),
					Map.entry("faultCount", " CAST(FAULTCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("faultRatioStr", " CAST(SUMFAULTRATIO AS DECIMAL (19, 2)) "),
					Map.entry("duration", " CAST(DURATION AS DECIMAL (19, 2)) "),
					Map.entry("avgDuration", " CAST(SUMAVGDURATION AS DECIMAL (19, 2)) "),
					Map.entry("cost", " CAST(COST AS DECIMAL (19, 2)) "),
					Map.entry("avgCost", " CAST(SUMAVGCOST AS DECIMAL (19, 2)) "),
					Map.entry("uniquePersonnelCount", " CAST(UNIQUEPERSONCOUNTBYORGANIZATION AS DECIMAL (19, 2)) "),
					Map.entry("avgDurationPerPerson", " CAST(AVGDURATIONPERSONNELMAIN AS DECIMAL (19, 2)) "));

	/**
	 * The same casts applied to the DETAIL-suffixed and per-detail ratio columns, passed as
	 * detailCustomColumnSqlNames.
	 */
	public static final Map<String, String> CALL_DETAILS_ORG_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map
			.ofEntries(Map.entry("callCount", " CAST(CALLCOUNTDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("legCount", " CAST(LEGCOUNTDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("answeredCallCount", " CAST(ANSWEREDCOUNTDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("answeredCallRatioStr", " CAST(ANSWEREDCALLRATIO AS DECIMAL (19, 2)) "),
					Map.entry("avgResponseTime", " CAST(AVGANSWERCALLDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("missedCallCount", " CAST(MISSEDCOUNTDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("missedCallRatioStr", " CAST(MISSEDCALLRATIO AS DECIMAL (19, 2)) "),
					Map.entry("unansweredCallCount", " CAST(USERMISSEDDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("unansweredCallRatioStr", " CAST(USERMISSEDRATIO AS DECIMAL (19, 2)) "),
					Map.entry("avgUnansweredTime", " CAST(NOTANSWERCALLDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("shortDurationCallCount", " CAST(SHORTDURATIONDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("shortDurationCallRatioStr", " CAST(SHORTDURATIONRATIO AS DECIMAL (19, 2)) "),
					Map.entry("busyCount", " CAST(BUSYCOUNTDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("busyRatioStr", " CAST(BUSYRATIO AS DECIMAL (19, 2)) "),
					Map.entry("faultCount", " CAST(FAULTCOUNTDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("faultRatioStr", " CAST(FAULTRATIO AS DECIMAL (19, 2)) "),
					Map.entry("duration", " CAST(DURATIONDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("avgDuration", " CAST(AVGDURATION AS DECIMAL (19, 2)) "),
					Map.entry("cost", " CAST(COSTDETAIL AS DECIMAL (19, 2)) "),
					Map.entry("avgCost", " CAST(AVGCOST AS DECIMAL (19, 2)) "),
					Map.entry("uniquePersonnelCount", " CAST(USERIDCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("avgDurationPerPerson", " CAST(AVGDURATIONPERSONNEL AS DECIMAL (19, 2)) "));

	/**
	 * Grand-total row values. Count and average keys read GRANDTOTAL columns, and each Str ratio
	 * is recomputed from the grand-total counts behind the same zero-leg CASE guard used by the
	 * aggregate maps.
	 */
	public static final Map<String, String> CALL_DETAILS_ORG_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map
			.ofEntries(Map.entry("callCount", " CAST(GRANDTOTALCALLCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("legCount", " CAST(GRANDTOTALLEGCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("answeredCallCount", " CAST(GRANDTOTALANSWEREDCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("answeredCallRatioStr",
							" CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(CAST(GRANDTOTALANSWEREDCOUNT AS float) / CAST(GRANDTOTALLEGCOUNT AS float) AS DECIMAL(19, 4)) END "),
					Map.entry("avgResponseTime",
							" CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(GRANDTOTALANSWEREDCOUNT AS float) / CAST(GRANDTOTALLEGCOUNT AS float) end "),
					Map.entry("missedCallCount", " CAST(GRANDTOTALMISSEDCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("missedCallRatioStr",
							" CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(CAST(GRANDTOTALMISSEDCOUNT AS float) / CAST(GRANDTOTALLEGCOUNT AS float) AS DECIMAL(19, 4)) END "),
					Map.entry("unansweredCallCount", " CAST(GRANDTOTALUSERMISSED AS DECIMAL (19, 2)) "),
					Map.entry("unansweredCallRatioStr",
							" CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(CAST(GRANDTOTALUSERMISSED AS float) / CAST(GRANDTOTALLEGCOUNT AS float) AS DECIMAL(19, 4)) END "),
					Map.entry("avgUnansweredTime",
							" CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(GRANDTOTALUSERMISSED AS float) / CAST(GRANDTOTALLEGCOUNT AS float) end "),
					Map.entry("shortDurationCallCount", " CAST(GRANDTOTALSHORTDURATION AS DECIMAL (19, 2)) "),
					Map.entry("shortDurationCallRatioStr",
							" CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(CAST(GRANDTOTALSHORTDURATION AS float) / CAST(GRANDTOTALLEGCOUNT AS float) AS DECIMAL(19, 4)) END "),
					Map.entry("busyCount", " CAST(GRANDTOTALBUSYCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("busyRatioStr",
							" CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(CAST(GRANDTOTALBUSYCOUNT AS float) / CAST(GRANDTOTALLEGCOUNT AS float) AS DECIMAL(19, 4)) END "),
					Map.entry("faultCount", " CAST(GRANDTOTALFAULTCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("faultRatioStr",
							" CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(CAST(GRANDTOTALFAULTCOUNT AS float) / CAST(GRANDTOTALLEGCOUNT AS float) AS DECIMAL(19, 4)) END "),
					Map.entry("duration", " CAST(GRANDTOTALDURATION AS DECIMAL (19, 2)) "),
					Map.entry("avgDuration", " CAST(GRANDTOTALAVGDURATION AS DECIMAL (19, 2)) "),
					Map.entry("cost", " CAST(GRANDTOTALCOST AS DECIMAL (19, 2)) "),
					Map.entry("avgCost", " CAST(GRANDTOTALAVGCOST AS DECIMAL (19, 2)) "),
					Map.entry("uniquePersonnelCount", " CAST(GRANDTOTALPERSONNELCOUNT AS DECIMAL (19, 2)) "),
					Map.entry("avgDurationPerPerson", " CAST(GRANDTOTALAVGDURATIONPERSONNEL AS DECIMAL (19, 2)) "));

    /**
     * Detailed person value filter columns, used when there is no detail and isCount is false.
     * There are no callCount or personnel keys.
     */
    public static final Map<String, String> CALL_DETAILS_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("legCount", " LEGCOUNT "),
            Map.entry("answeredCallCount", " answeredcount "),
            Map.entry("answeredCallRatioStr", " answeredcallratio "),
            Map.entry("avgResponseTime", " ANSWER10CALLSUM "),
            Map.entry("missedCallCount", " missedcount "),
            Map.entry("missedCallRatioStr", " missedcallratio "),
            Map.entry("unansweredCallCount", " usermissedcount "),
            Map.entry("unansweredCallRatioStr", " usermissedcallratio "),
            Map.entry("avgUnansweredTime", " NOTANSWER10CALLSUM "),

            Map.entry("shortDurationCallCount", " shortAnsweredCount "),
            Map.entry("shortDurationCallRatioStr", " shortdurationratio "),
            Map.entry("busyCount", " busycount "),
            Map.entry("busyRatioStr", " busyratio" + " "),
            Map.entry("faultCount", " faultcount "),
            Map.entry("faultRatioStr", " faultratio" + " "),

            Map.entry("duration", " duration" + " "),
            Map.entry("avgDuration", " avgduration" + " "),
            Map.entry("cost", " cost" + " "),
            Map.entry("avgCost", " avgcost" + " "),
            Map.entry("optional1", " optional1" + " "),
            Map.entry("optional2", " optional2" + " "),
            Map.entry("optional3", " optional3" + " "),
            Map.entry("optional4", " optional4" + " "),
            Map.entry("optional5", " optional5" + " ")
    );

    // AVOID DIVISION BY ZERO ERRORS
    public static final Map<String, String> CALL_DETAILS_PERSON_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("legCount", " SUM(LEGCOUNT) "),
            Map.entry("answeredCallCount", " SUM(answeredcount) "),
            Map.entry("answeredCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("avgResponseTime",
                    " CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) end "),
            Map.entry("missedCallCount", " SUM(missedcount) "),
            Map.entry("missedCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("unansweredCallCount", " SUM(usermissedcount) "),
            Map.entry("unansweredCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("avgUnansweredTime",
                    " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float) end "),

            Map.entry("shortDurationCallCount", " SUM(scount) "),
            Map.entry("shortDurationCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(scount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("busyCount", " SUM(busycount) "),
            Map.entry("busyRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("faultCount", " SUM(faultcount) "),
            Map.entry("faultRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),

            Map.entry("duration", " SUM(duration) "),
            Map.entry("avgDuration",
                    " CASE WHEN SUM(LEGCOUNT) - SUM(missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT) - SUM(missedcount) AS DECIMAL(19, 4)) END "),
            Map.entry("cost", " SUM(cost) "),
            Map.entry("avgCost",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END ")

    );

    /**
     * Grand-total aggregates for the detailed person report. Unlike the non-count person map, it
     * counts short calls from shortAnsweredCount rather than from scount.
     */
    public static final Map<String, String> CALL_DETAILS_PERSON_COUNT_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("legCount", " SUM(LEGCOUNT) "),
            Map.entry("answeredCallCount", " SUM(answeredcount) "),
            Map.entry("answeredCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("avgResponseTime",
                    " CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) end "),
            Map.entry("missedCallCount", " SUM(missedcount) "),
            Map.entry("missedCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("unansweredCallCount", " SUM(usermissedcount) "),
            Map.entry("unansweredCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("avgUnansweredTime",
                    " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float) end "),

            Map.entry("shortDurationCallCount", " SUM(shortAnsweredCount) "),
            Map.entry("shortDurationCallRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(shortAnsweredCount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("busyCount", " SUM(busycount) "),
            Map.entry("busyRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("faultCount", " SUM(faultcount) "),
            Map.entry("faultRatioStr",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),

            Map.entry("duration", " SUM(duration) "),
            Map.entry("avgDuration",
                    " CASE WHEN SUM(LEGCOUNT) - SUM(missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT) - SUM(missedcount) AS DECIMAL(19, 4)) END "),
            Map.entry("cost", " SUM(cost) "),
            Map.entry("avgCost",
                    " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END ")
    );

    /**
     * Detailed person row values when there is a detail, each cast to DECIMAL(19, 2).
     */
    public static final Map<String, String> CALL_DETAILS_PERSON_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("legCount", " CAST(LEGCOUNT AS DECIMAL (19, 2)) "),
            Map.entry("answeredCallCount", " CAST(ANSWEREDCOUNT AS DECIMAL (19, 2)) "),
            Map.entry("answeredCallRatioStr", " CAST(SUMANSWEREDCALLRATIO AS DECIMAL (19, 2)) "),
            Map.entry("avgResponseTime", " CAST(AVGANSWERCALL AS DECIMAL (19, 2)) "),
            Map.entry("missedCallCount", " CAST(MISSEDCOUNT AS DECIMAL (19, 2)) "),
            Map.entry("missedCallRatioStr", " CAST(SUMMISSEDCALLRATIO AS DECIMAL (19, 2)) "),
            Map.entry("unansweredCallCount", " CAST(USERMISSED AS DECIMAL (19, 2)) "),
            Map.entry("unansweredCallRatioStr", " CAST(SUMUSERMISSEDRATIO AS DECIMAL (19, 2)) "),
            Map.entry("avgUnansweredTime", " CAST(NOTANSWERCALL AS DECIMAL (19, 2)) "),

            Map.entry("shortDurationCallCount", " CAST(SHORTDURATION AS DECIMAL (19, 2)) "),
            Map.entry("shortDurationCallRatioStr", " CAST(SUMSHORTDURATIONRATIO AS DECIMAL (19, 2)) "),
            Map.entry("busyCount", " CAST(BUSYCOUNT AS DECIMAL (19, 2)) "),
            Map.entry("busyRatioStr", " CAST(SUMBUSYRATIO AS DECIMAL (19, 2)) "),
            Map.entry("faultCount", " CAST(FAULTCOUNT AS DECIMAL (19, 2)) "),
            Map.entry("faultRatioStr", " CAST(SUMFAULTRATIO AS DECIMAL (19, 2)) "),

            Map.entry("duration", " CAST(DURATION AS DECIMAL (19, 2)) "),
            Map.entry("avgDuration", " CAST(SUMAVGDURATION AS DECIMAL (19, 2)) "),
            Map.entry("cost", " CAST(COST AS DECIMAL (19, 2)) "),
            Map.entry("avgCost", " CAST(SUMAVGCOST AS DECIMAL (19, 2)) ")

    );

    /**
     * Detailed person DETAIL-level columns, each cast to DECIMAL(19, 2).
     */
    public static final Map<String, String> CALL_DETAILS_PERSON_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("legCount", " CAST(LEGCOUNTDETAIL AS DECIMAL (19, 2)) "),
            Map.entry("answeredCallCount", " CAST(ANSWEREDCOUNTDETAIL AS DECIMAL (19, 2)) "),
            Map.entry("answeredCallRatioStr", " CAST(ANSWEREDCALLRATIO AS DECIMAL (19, 2)) "),
            Map.entry("avgResponseTime", " CAST(AVGANSWERCALLDETAIL AS DECIMAL (19, 2)) "),
            Map.entry("missedCallCount", " CAST(MISSEDCOUNTDETAIL AS DECIMAL (19, 2)) "),
            Map.entry("missedCallRatioStr", " CAST(MISSEDCALLRATIO AS DECIMAL (19, 2)) "),
            Map.entry("unansweredCallCount", " CAST(USERMISSEDDETAIL AS DECIMAL (19, 2)) "),
            Map.entry("unansweredCallRatioStr", " CAST(USERMISSEDRATIO AS DECIMAL (19, 2)) "),
            Map.entry("avgUnansweredTime", " CAST(NOTANSWERCALLDETAIL AS DECIMAL (19, 2)) "),

            Map.entry("shortDurationCallCount", " CAST(SHORTDURATIONDETAIL AS DECIMAL (19, 2)) "),
            Map.entry("shortDurationCallRatioStr", " CAST(SHORTDURATIONRATIO AS DECIMAL (19, 2)) "),
            Map.entry("busyCount", " CAST(BUSYCOUNTDETAIL AS DECIMAL (19, 2)) "),
            Map.entry("busyRatioStr", " CAST(BUSYRATIO AS DECIMAL (19, 2)) "),
            Map.entry("faultCount", " CAST(FAULTCOUNTDETAIL AS DECIMAL (19, 2)) "),
            Map.entry("faultRatioStr", " CAST(FAULTRATIO AS DECIMAL (19, 2)) "),

            Map.entry("duration", " CAST(DURATIONDETAIL AS DECIMAL (19, 2)) "),
            Map.entry("avgDuration", " CAST(AVGDURATION AS DECIMAL (19, 2)) "),
            Map.entry("cost", " CAST(COSTDETAIL AS DECIMAL (19, 2)) "),
            Map.entry("avgCost", " CAST(AVGCOST AS DECIMAL (19, 2)) ")

    );

    /**
     * Detailed person grand-total row values. Str ratios are recomputed from the GRANDTOTAL counts
     * behind a zero-leg guard.
     */
    public static final Map<String, String> CALL_DETAILS_PERSON_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("legCount", " CAST(GRANDTOTALLEGCOUNT AS DECIMAL (19, 2)) "),
            Map.entry("answeredCallCount", " CAST(GRANDTOTALANSWEREDCOUNT AS DECIMAL (19, 2)) "),
            Map.entry("answeredCallRatioStr",
                    " CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(CAST(GRANDTOTALANSWEREDCOUNT AS float) / CAST(GRANDTOTALLEGCOUNT AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("avgResponseTime",
                    " CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(GRANDTOTALANSWEREDCOUNT AS float) / CAST(GRANDTOTALLEGCOUNT AS float) end "),
            Map.entry("missedCallCount", " CAST(GRANDTOTALMISSEDCOUNT AS DECIMAL (19, 2)) "),
            Map.entry("missedCallRatioStr",
                    " CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(CAST(GRANDTOTALMISSEDCOUNT AS float) / CAST(GRANDTOTALLEGCOUNT AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("unansweredCallCount", " CAST(GRANDTOTALUSERMISSED AS DECIMAL (19, 2)) "),
            Map.entry("unansweredCallRatioStr",
                    " CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(CAST(GRANDTOTALUSERMISSED AS float) / CAST(GRANDTOTALLEGCOUNT AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("avgUnansweredTime",
                    " CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(GRANDTOTALUSERMISSED AS float) / CAST(GRANDTOTALLEGCOUNT AS float) end "),

            Map.entry("shortDurationCallCount", " CAST(GRANDTOTALSHORTDURATION AS DECIMAL (19, 2)) "),
            Map.entry("shortDurationCallRatioStr",
                    " CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(CAST(GRANDTOTALSHORTDURATION AS float) / CAST(GRANDTOTALLEGCOUNT AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("busyCount", " CAST(GRANDTOTALBUSYCOUNT AS DECIMAL (19, 2)) "),
            Map.entry("busyRatioStr",
                    " CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(CAST(GRANDTOTALBUSYCOUNT AS float) / CAST(GRANDTOTALLEGCOUNT AS float) AS DECIMAL(19, 4)) END "),
            Map.entry("faultCount", " CAST(GRANDTOTALFAULTCOUNT AS DECIMAL (19, 2)) "),
            Map.entry("faultRatioStr",
                    " CASE WHEN GRANDTOTALLEGCOUNT = 0 THEN 0 ELSE CAST(CAST(GRANDTOTALFAULTCOUNT AS float) / CAST(GRANDTOTALLEGCOUNT AS float) AS DECIMAL(19, 4)) END "),

            Map.entry("duration", " CAST(GRANDTOTALDURATION AS DECIMAL (19, 2)) "),
            Map.entry("avgDuration", " CAST(GRANDTOTALAVGDURATION AS DECIMAL (19, 2)) "),
            Map.entry("cost", " CAST(GRANDTOTALCOST AS DECIMAL (19, 2)) "),
            Map.entry("avgCost", " CAST(GRANDTOTALAVGCOST AS DECIMAL (19, 2)) ")

    );

    /**
     * Graph value filter columns at the main level. legCount maps to COUNT, and the busy and fault
     * keys map to bcount and isfault, so the graph query exposes names different from the grid's.
     */
    public static final Map<String, String> CALL_DETAILS_GRAPH_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("callCount", " CALLCOUNT "),
            Map.entry("legCount", " COUNT "),
            Map.entry("answeredCallCount", " answeredcount "),
            Map.entry("missedCallCount", " unansweredcount "),
            Map.entry("userUnansweredCallCount", " notansweredcount "),
            Map.entry("shortDurationCount", " shortansweredcount "),
            Map.entry("busyCount", " bcount" + " "),
            Map.entry("faultCounts", " isfault" + " "),
            Map.entry("duration", " duration" + " "),
            Map.entry("cost", " cost" + " "),
            Map.entry("uniquePersonnelCount", " UNIQUEPERSONCOUNTBYORGANIZATION" + " ")
    );

    /**
     * Graph columns used when the request has a detail. Names carry a sum prefix, except
     * uniquePersonnelCount, which keeps its main-level column.
     */
    public static final Map<String, String> CALL_DETAILS_GRAPH_SUBDETAIL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("callCount", " sumcallCount "),
            Map.entry("legCount", " sumCOUNT "),
            Map.entry("answeredCallCount", " sumansweredcount "),
            Map.entry("missedCallCount", " sumunansweredcount "),
            Map.entry("userUnansweredCallCount", " sumnotansweredcount "),
            Map.entry("shortDurationCount", " sumshortansweredcount "),
            Map.entry("busyCount", " sumbcount" + " "),
            Map.entry("faultCounts", " sumisfault" + " "),
            Map.entry("duration", " sumduration" + " "),
            Map.entry("cost", " sumcost" + " "),
            Map.entry("uniquePersonnelCount", " UNIQUEPERSONCOUNTBYORGANIZATION" + " ")
    );

    /**
     * Person graph columns at the main level. Every shared key maps to the same name as in the
     * organization graph table.
     */
    public static final Map<String, String> CALL_DETAILS_GRAPH_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("legCount", " COUNT "),
            Map.entry("answeredCallCount", " answeredcount "),
            Map.entry("missedCallCount", " unansweredcount "),
            Map.entry("userUnansweredCallCount", " notansweredcount "),
            Map.entry("shortDurationCount", " shortansweredcount "),
            Map.entry("busyCount", " bcount" + " "),
            Map.entry("faultCounts", " isfault" + " "),
            Map.entry("duration", " duration" + " "),
            Map.entry("cost", " cost" + " ")
    );

    /**
     * Person graph columns used with a detail, using the same sum-prefixed names as the
     * organization subdetail table.
     */
    public static final Map<String, String> CALL_DETAILS_GRAPH_PERSON_SUBDETAIL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry("legCount", " sumCOUNT "),
            Map.entry("answeredCallCount", " sumansweredcount "),
            Map.entry("missedCallCount", " sumunansweredcount "),
            Map.entry("userUnansweredCallCount", " sumnotansweredcount "),
            Map.entry("shortDurationCount", " sumshortansweredcount "),
            Map.entry("busyCount", " sumbcount" + " "),
            Map.entry("faultCounts", " sumisfault" + " "),
            Map.entry("duration", " sumduration" + " "),
            Map.entry("cost", " sumcost" + " ")
    );

	/**
	 * Used by both detailed value filter builders when the request has a detail and isCount is
	 * false. The names point at computed outer columns such as SUMANSWEREDCALLRATIO and
	 * AVGANSWERCALL.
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
	 * Count-query filter columns. Ratio entries are whole expressions: placed into "X BETWEEN min
	 * AND max" they read "tmp.LEGCOUNT = 0 OR (ratio * 100) BETWEEN min AND max". Rows with no
	 * legs therefore always pass, and other rows compare as percentages; 15 answered of 60 legs
	 * gives 25, which a 20 to 30 filter keeps. The filtered relation must be aliased tmp.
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
	 * Person count variant, with the same tmp-aliased percentage expressions and without the
	 * organization-only keys.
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
	 * Gauge filter columns, used for every gauge request whether or not it has a detail. The
	 * expressions carry no tmp prefix. avgDuration and avgCost are computed inline as duration or
	 * cost per leg, without the multiplication by 100 used for ratios.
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
	 * Default widths for the all-calls list grid. setReportColumnWidth applies them only to
	 * attributes whose width is still null.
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
	 * Default widths for the all-calls detail grid, keyed by the literal column values.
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
	 * Default widths for the organization call list.
	 */
	public static final Map<String, Integer> CALL_LIST_ORG_COLUMN_WIDTHS = Map.ofEntries(
			Map.entry("organization", 240),
			Map.entry("callCount", 110),
			Map.entry("legCount", 140),
			Map.entry("duration", 180),
			Map.entry("cost", 100)
	);

	/**
	 * Default widths for the person call list.
	 */
	public static final Map<String, Integer> CALL_LIST_PERSON_COLUMN_WIDTHS = Map.ofEntries(
			Map.entry("nameSurname", 240),
			Map.entry("employeeRecordNo", 120),
			Map.entry("title", 240),
			Map.entry("legCount", 140),
			Map.entry("duration", 180),
			Map.entry("cost", 100)
	);

	/**
	 * Default widths for the detailed person grid.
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

	/**
	 * Default widths for the detailed organization grid, including the two personnel columns.
	 */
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
	 * Filter kind values that setColumnFilterTriggers stores on attributes through the tables
	 * below.
	 */
	public static final String ORGANIZATION_FILTER_COLUMN_VALUE = "organization";

	public static final String PERSONNEL_INFO_FILTER_COLUMN_VALUE = "personal-info";

	public static final String VALUE_FILTER_COLUMN_VALUE = "value-filters";

	public static final String EXTENSION_FILTER_COLUMN_VALUE = "extension";

	/**
	 * Filter kinds for organization list columns. setColumnFilterTriggers checks this table first,
	 * so its entries win for shared keys such as legCount.
	 */
	public static final Map<String, String> CALL_LIST_ORG_FILTER_COLUMN_VALUES = Map.ofEntries(
			Map.entry("organization", ORGANIZATION_FILTER_COLUMN_VALUE),
			Map.entry("callCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("legCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("duration", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("cost", VALUE_FILTER_COLUMN_VALUE)
	);

	/**
	 * Person list filter kinds. nameSurname is given the organization kind rather than
	 * personal-info.
	 */
	public static final Map<String, String> CALL_LIST_PERSON_FILTER_COLUMN_VALUES = Map.ofEntries(
			Map.entry("nameSurname", ORGANIZATION_FILTER_COLUMN_VALUE),
			Map.entry("employeeRecordNo", PERSONNEL_INFO_FILTER_COLUMN_VALUE),
			Map.entry("title", PERSONNEL_INFO_FILTER_COLUMN_VALUE),
			Map.entry("legCount", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("duration", VALUE_FILTER_COLUMN_VALUE),
			Map.entry("cost", VALUE_FILTER_COLUMN_VALUE)
	);

	/**
	 * Filter kinds for the detailed organization grid; every metric, including both personnel
	 * columns, uses value filters.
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
	 * Filter kinds for the detailed person grid. site and department use the organization kind,
	 * and extension has its own kind.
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
	 * Base data types per metric key, handed to CustomColumnMeta as customColumnDataTypes. The
	 * values match case labels of the switch in resolveOptionalColumnValues.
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
	 * Fills in default widths from customWidth only for attributes that have no width yet and
	 * whose value is a key of the map, so widths already set are never overwritten. For example,
	 * an attribute "cost" with a null width gets 100 from CALL_LIST_ORG_COLUMN_WIDTHS.
	 */
	public void setReportColumnWidth(ReportMetaDataEntity reportMetaDataEntity, Map<String, Integer> customWidth) {
		reportMetaDataEntity.getAttributes().stream()
				.filter(attribute -> Objects.isNull(attribute.getWidth()) && customWidth.containsKey(attribute.getValue()))
				.forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
	}

	/**
	 * Assigns formats from the general table first and then, for duration type 3, gives the
	 * duration columns the string format. Attributes not listed in either table keep their
	 * existing format.
	 */
	public void setReportColumnFormat(ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request){
	reportMetaDataEntity.getAttributes().stream()
			.filter(attribute -> CALL_LIST_DETAILS_REPORTS_COLUMN_FORMAT.containsKey(attribute.getValue()))
	.forEach(attribute -> attribute.setFormat(CALL_LIST_DETAILS_REPORTS_COLUMN_FORMAT.get(attribute.getValue())));
	// Null is checked first because equals(3) needs a non-null receiver. Any other duration type
	// leaves the general pass as the final result.
	if(Objects.nonNull(request.getDurationType()) && request.getDurationType().equals(3)){
		reportMetaDataEntity.getAttributes().stream()
				.filter(attribute -> CALL_REPORTS_DURATION_COLUMN_FORMAT.containsKey(attribute.getValue()))
				.forEach(attribute -> attribute.setFormat(CALL_REPORTS_DURATION_COLUMN_FORMAT.get(attribute.getValue())));
	}
}

    /**
     * Applies an alignment table such as CALL_LIST_REPORTS_COLUMN_ALIGN to matching attributes,
     * overwriting any alignment they had.
     */
    public void setReportColumnAlign(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> align) {
        reportMetaDataEntity.getAttributes().stream().filter(i -> align.containsKey(i.getValue())).forEach(i -> i.setAlign(align.get(i.getValue())));
    }

    /**
     * Returns whether entity was already present, and records it as a side effect. Set.add returns
     * false for an existing element, so with an empty set the first call for "x" returns false and
     * a second call returns true. The caller's set is mutated.
     */
    public boolean isVisited(String entity, Set<String> entities) {
        return !entities.add(entity);
    }

    /**
     * Normalizes a bound before it is written into SQL. null stays null, so callers can test for
     * an absent bound. Otherwise the text is trimmed and parsed by BigDecimal, which throws
     * NumberFormatException for non-numeric or blank text; toPlainString removes exponent
     * notation, turning "1E+3" into "1000".
     */
    private static String sqlNumber(String value) {
        return value == null ? null : new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Set style of columns in call list all report
     */
    public static Map<String, ExportCellFormatEnums> getCallListAllExportStyleMap(CallListReportNuxtRequest request) {
        // Starts with the columns whose format does not depend on the request: callDate with
        // weekday here and, below, cost as FLOAT.
        Map<String, ExportCellFormatEnums> mapExportCell = new HashMap<>();
        mapExportCell.put("callDate", ExportCellFormatEnums.DATE_TIME_WITH_WEEKDAY);
        // Duration type 2 exports duration as a decimal, type 3 converts seconds to HH:MM:SS, and
        // any other or missing type keeps whole numbers.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                mapExportCell.put("duration", ExportCellFormatEnums.FLOAT);
            } else if (request.getDurationType().equals(3)) {
                mapExportCell.put("duration", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
            } else {
                mapExportCell.put("duration", ExportCellFormatEnums.INTEGER);
            }
        } else {
            mapExportCell.put("duration", ExportCellFormatEnums.INTEGER);
        }
        mapExportCell.put("cost", ExportCellFormatEnums.FLOAT);
        return mapExportCell;
    }

    /**
     * Set style of columns in call detail all report
     */
    public static Map<String, ExportCellFormatEnums> getCallDetailAllExportStyleMap(CallListReportNuxtRequest request) {
        // startTime and endTime start as TIME cells. The duration type 3 branch below overwrites
        // them, so the order of the puts decides the final format.
        Map<String, ExportCellFormatEnums> mapExportCell = new HashMap<>();
        mapExportCell.put("startDate", ExportCellFormatEnums.DATE);
        mapExportCell.put("startTime", ExportCellFormatEnums.TIME);
        mapExportCell.put("endDate", ExportCellFormatEnums.DATE);
        mapExportCell.put("endTime", ExportCellFormatEnums.TIME);
        mapExportCell.put("billDate", ExportCellFormatEnums.DATE_TIME);
        // Without a duration type, the three duration columns export as FLOAT here, whereas
        // getCallListAllExportStyleMap uses INTEGER in that case.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                mapExportCell.put("duration", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("usageDuration", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("ringDuration", ExportCellFormatEnums.FLOAT);
            } else if (request.getDurationType().equals(3)) {
                // These two puts replace the TIME formats set above with the HH:MM:SS duration
                // format.
                mapExportCell.put("startTime", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("endTime", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("duration", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("usageDuration", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("ringDuration", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
            } else {
                mapExportCell.put("duration", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("usageDuration", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("ringDuration", ExportCellFormatEnums.INTEGER);
            }
        } else {
            mapExportCell.put("duration", ExportCellFormatEnums.FLOAT);
            mapExportCell.put("usageDuration", ExportCellFormatEnums.FLOAT);
            mapExportCell.put("ringDuration", ExportCellFormatEnums.FLOAT);
        }
        // Money columns are FLOAT whatever the duration type.
        mapExportCell.put("cost", ExportCellFormatEnums.FLOAT);
        mapExportCell.put("callCost", ExportCellFormatEnums.FLOAT);
        mapExportCell.put("flatRateCalculation", ExportCellFormatEnums.FLOAT);
        return mapExportCell;
    }

    /**
     * Builds the WHERE clause for the detailed organization grid. isCount selects the count-query
     * table; otherwise the presence of a detail chooses between the plain and include-detail
     * tables. Each valid value filter becomes one condition joined by AND, and DISTINCTCOUNT
     * bounds from unitMin and unitMax are appended only when the request has a detail. An empty
     * builder means no filtering.
     */
    public static StringBuilder callDetailsOrgValueFilterWhereClause(CallListReportNuxtRequest request, boolean isCount) {
        StringBuilder whereClause = new StringBuilder();
        // Passed to the condition builder so it reads the SQL name from the same plain or
        // include-detail table that validated the filters.
        boolean isNotDetail = Objects.isNull(request.getDetail());
        // The same isCount and detail tests choose the table here and in
        // getValueFilterConditionCallDetailsOrg, so validation and SQL naming stay aligned.
        List<ValueFilters> valueFilters = isCount ? ReportUtility.getValidValueFilters(request, CALL_DETAILS_ORG_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP) : Objects.isNull(request.getDetail()) ? ReportUtility.getValidValueFilters(request, CALL_DETAILS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP) : ReportUtility.getValidValueFilters(request, CALL_DETAILS_INCULUDE_DETAIL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP);

        // WHERE is written once, before the first condition, and later conditions are prefixed
        // with AND, so the result is " WHERE c1 AND c2" or empty.
        if (!valueFilters.isEmpty()) {
            whereClause.append(" WHERE ");
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append(getValueFilterConditionCallDetailsOrg(request, valueFilter, isCount, isNotDetail));
            }
        }
        // Bounds pass through sqlNumber, so a missing bound is null and a present one is a plain
        // decimal literal.
        String unitMin = sqlNumber(request.getUnitMin());
        String unitMax = sqlNumber(request.getUnitMax());
        // Unit bounds apply only to reports with a detail, and only when at least one bound is
        // given.
        if ((unitMin != null || unitMax != null) && request.getDetail() != null) {
            // length() > 0 tells whether a WHERE has already been written, so the bounds either
            // continue the clause with AND or open it.
            whereClause.append(whereClause.length() > 0 ? " AND " : " WHERE ");
            // With notPattern the range is excluded. For example, min 2 and max 5 give " (
            // DISTINCTCOUNT < 2  OR  DISTINCTCOUNT > 5 ) ". With one bound, only that side is
            // written.
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                whereClause.append(" (");
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT < %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" OR ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", unitMax));
                }
                whereClause.append(") ");
            } else {
                // Without notPattern, min alone gives ">= min", both bounds give an inclusive
                // range (min 2, max 5 gives ">= 2 AND <= 5"), and max alone gives "<= max".
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", unitMax));
                }
            }
        }
        return whereClause;
    }

    /**
     * Graph clause for organization-level requests: delegates with isPersonRequest false, which
     * selects the non-person graph tables.
     */
    public static StringBuilder callDetailsGraphsValueFilterWhereClause(CallListReportNuxtRequest request) {
        return callDetailsGraphsValueFilterWhereClause(request, false);
    }

    /**
     * Person graph clause: the same builder with the person tables, which lack callCount and
     * uniquePersonnelCount.
     */
    public static StringBuilder callDetailsGraphsPersonValueFilterWhereClause(CallListReportNuxtRequest request) {
        return callDetailsGraphsValueFilterWhereClause(request, true);
    }

    /**
     * Builds the graph WHERE clause. A detail selects the sum-prefixed subdetail tables, and
     * isPersonRequest selects the person variants. Conditions come from
     * getValueFilterConditionCallDetailsGraphs with isGauge false, and DISTINCTCOUNT bounds follow
     * the same rules as in callDetailsOrgValueFilterWhereClause.
     */
    public static StringBuilder callDetailsGraphsValueFilterWhereClause(CallListReportNuxtRequest request, boolean isPersonRequest) {
        StringBuilder whereClause = new StringBuilder();
        List<ValueFilters> valueFilters = Objects.isNull(request.getDetail()) ? ReportUtility.getValidValueFilters(request, isPersonRequest ? CALL_DETAILS_GRAPH_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP : CALL_DETAILS_GRAPH_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP) : ReportUtility.getValidValueFilters(request, isPersonRequest ? CALL_DETAILS_GRAPH_PERSON_SUBDETAIL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP : CALL_DETAILS_GRAPH_SUBDETAIL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP);
        if (!valueFilters.isEmpty()) {
            whereClause.append(" WHERE ");
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(" AND ");
                }
                // The detail flag makes the condition builder read the subdetail table. For person
                // requests it still reads the non-person graph tables, whose shared keys map to
                // the same names as the person tables.
                whereClause.append(getValueFilterConditionCallDetailsGraphs(valueFilter, Objects.nonNull(request.getDetail()), false));
            }
        }
        String unitMin = sqlNumber(request.getUnitMin());
        String unitMax = sqlNumber(request.getUnitMax());
        if ((unitMin != null || unitMax != null) && request.getDetail() != null) {
            whereClause.append(whereClause.length() > 0 ? " AND " : " WHERE ");
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                whereClause.append(" (");
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT < %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" OR ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", unitMax));
                }
                whereClause.append(") ");
            } else {
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", unitMax));
                }
            }
        }
        return whereClause;
    }

    /**
     * Builds the gauge WHERE clause from the gauge table only. The detail flag is passed on, but
     * isGauge takes precedence in the condition builder, so the gauge table supplies every SQL
     * name.
     */
    public static StringBuilder callDetailsGaugeValueFilterWhereClause(CallListReportNuxtRequest request) {
        StringBuilder whereClause = new StringBuilder();
        List<ValueFilters> valueFilters = ReportUtility.getValidValueFilters(request, CALL_DETAILS_GAUGE_GRAPH_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP);
        if (!valueFilters.isEmpty()) {
            whereClause.append(" WHERE ");
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append(getValueFilterConditionCallDetailsGraphs(valueFilter, Objects.nonNull(request.getDetail()), true));
            }
        }
        String unitMin = sqlNumber(request.getUnitMin());
        String unitMax = sqlNumber(request.getUnitMax());
        if ((unitMin != null || unitMax != null) && request.getDetail() != null) {
            whereClause.append(whereClause.length() > 0 ? " AND " : " WHERE ");
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                whereClause.append(" (");
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT < %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" OR ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", unitMax));
                }
                whereClause.append(") ");
            } else {
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", unitMax));
                }
            }
        }
        return whereClause;
    }

    /**
     * Builds the organization call-list WHERE clause: value filter conditions first, then
     * pivot-column conditions from pivotValueFilter, then DISTINCTCOUNT bounds. The order matters
     * because each later part chooses between WHERE and AND from whether the builder is already
     * non-empty.
     */
    public static StringBuilder callListOrgValueFilterWhereClause(CallListReportNuxtRequest request, boolean isCount) {
        StringBuilder whereClause = new StringBuilder();
        List<ValueFilters> valueFilters = isCount ? ReportUtility.getValidValueFilters(request, CALL_LIST_ORG_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP) : ReportUtility.getValidValueFilters(request, CALL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP);
        if (!valueFilters.isEmpty()) {
            whereClause.append(" WHERE ");
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(" AND ");
                }
                // Uses the organization list condition builder with the same isCount flag, so it
                // reads the same count or plain table that validated the filters.
                whereClause.append(getValueFilterConditionCallListOrg(valueFilter, isCount, request));
            }
        }
        // isDetailReport is true here, so every filter whose column is outside
        // ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS is treated as a pivot column.
        pivotValueFilter(request, whereClause, true);

        String unitMin = sqlNumber(request.getUnitMin());
        String unitMax = sqlNumber(request.getUnitMax());
        if ((unitMin != null || unitMax != null) && request.getDetail() != null) {
            // isEmpty on the builder plays the same role as length() > 0 in the other clause
            // builders.
            whereClause.append((!whereClause.isEmpty()) ? " AND " : " WHERE ");
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                whereClause.append(" (");
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT < %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" OR ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", unitMax));
                }
                whereClause.append(") ");
            } else {
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", unitMax));
                }
            }
        }
        return whereClause;
    }

    /**
     * Turns filters on pivot columns into conditions. A filter counts as a pivot filter when its
     * column is not a standard metric for the report kind. The block runs only when a custom date
     * column and a detail are set and every pivot filter column appears in the request's raw date
     * column list; if any one is missing, no pivot condition is written at all.
     */
    private static void pivotValueFilter(CallListReportNuxtRequest request, StringBuilder whereClause, boolean isDetailReport) {
        // Every branch builds a fresh ArrayList, so the request's own filter list is never
        // modified.
        List<ValueFilters> pivotValueFilters = !CollectionUtils.isEmpty(request.getValueFilters()) ?
                isDetailReport ? new ArrayList<>(request.getValueFilters().stream().filter(valueFilter -> !ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(valueFilter.getColumn())).toList()) :
                        new ArrayList<>(request.getValueFilters().stream().filter(valueFilter -> !ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(valueFilter.getColumn())).toList()) :
                new ArrayList<>();
        if (StringUtils.hasLength(request.getCustomDateColumn()) && Objects.nonNull(request.getDetail())
                && !CollectionUtils.isEmpty(request.getCustomRawDateColumnList()) && !CollectionUtils.isEmpty(pivotValueFilters) &&
                new HashSet<>(request.getCustomRawDateColumnList()).containsAll(pivotValueFilters.stream().map(ValueFilters::getColumn).toList())) {
            // Continues after any value filter conditions already written, or opens the clause.
            whereClause.append((!whereClause.isEmpty()) ? " AND " : " WHERE ");
            for (int i = 0; i < pivotValueFilters.size(); i++) {
                ValueFilters valueFilter = pivotValueFilters.get(i);
                String rawColumn = valueFilter.getColumn();
                // The column name comes from the request, so it is bracket-quoted with any ]
                // doubled, and ISNULL turns a missing pivot cell into 0. A column named Q1]x
                // becomes ISNULL([Q1]]x], 0).
                String column = "ISNULL([" + String.valueOf(rawColumn).replace("]", "]]") + "], 0)";
                // Bounds go through sqlNumber, so they are written as plain decimal literals.
                String min = sqlNumber(valueFilter.getMin());
                String max = sqlNumber(valueFilter.getMax());
                if (i > 0) {
                    whereClause.append(" AND ");
                }
                String clause;
                // Without notPattern the inclusive range is kept. With notPattern and no max, a
                // single value is excluded with !=; otherwise the range is excluded. For example,
                // column Q1 with min 5 and max 10 and no notPattern gives "ISNULL([Q1], 0)
                // BETWEEN  5  AND  10".
                if (!valueFilter.isNotPattern()) {
                    clause = String.format("%s %s %s %s %s", column, " BETWEEN ", min, " AND ", max);
                } else if (Objects.isNull(valueFilter.getMax())) {
                    clause = String.format("%s %s %s", column, " != ", min);
                } else {
                    clause = String.format("%s %s %s %s %s", column, " NOT BETWEEN ", min, " AND ", max);
                }
                whereClause.append(clause);
            }
        }
    }

    /**
     * Detailed person counterpart of callDetailsOrgValueFilterWhereClause. It uses the person
     * count and plain tables and the shared include-detail table.
     */
    public static StringBuilder callDetailsPersonValueFilterWhereClause(CallListReportNuxtRequest request, boolean isCount) {
        StringBuilder whereClause = new StringBuilder();
        boolean isNotDetail = Objects.isNull(request.getDetail());
        List<ValueFilters> valueFilters = isCount ? ReportUtility.getValidValueFilters(request, CALL_DETAILS_PERSON_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP) : Objects.isNull(request.getDetail()) ? ReportUtility.getValidValueFilters(request, CALL_DETAILS_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP) : ReportUtility.getValidValueFilters(request, CALL_DETAILS_INCULUDE_DETAIL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP);

        if (!valueFilters.isEmpty()) {
            whereClause.append(" WHERE ");
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append(getValueFilterConditionCallDetailsPerson(request, valueFilter, isCount, isNotDetail));
            }
        }
        String unitMin = sqlNumber(request.getUnitMin());
        String unitMax = sqlNumber(request.getUnitMax());
        if ((unitMin != null || unitMax != null) && request.getDetail() != null) {
            whereClause.append(whereClause.length() > 0 ? " AND " : " WHERE ");
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                whereClause.append(" (");
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT < %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" OR ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", unitMax));
                }
                whereClause.append(") ");
            } else {
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", unitMax));
                }
            }
        }
        return whereClause;
    }

    /**
     * Person call-list WHERE clause. It reuses the organization list condition builder: the person
     * keys legCount, duration, cost and optional1 to optional5 map to the same SQL names in the
     * organization tables, so the lookups agree. No pivot conditions are added here.
     */
    public static StringBuilder callListPersonValueFilterWhereClause(CallListReportNuxtRequest request, boolean isCount) {
        StringBuilder whereClause = new StringBuilder();
        List<ValueFilters> valueFilters = isCount ? ReportUtility.getValidValueFilters(request, CALL_LIST_PERSON_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP) : ReportUtility.getValidValueFilters(request, CALL_LIST_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP);
        if (!valueFilters.isEmpty()) {
            whereClause.append(" WHERE ");
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append(getValueFilterConditionCallListOrg(valueFilter, isCount, request));
            }
        }
        String unitMin = sqlNumber(request.getUnitMin());
        String unitMax = sqlNumber(request.getUnitMax());
        if ((unitMin != null || unitMax != null) && request.getDetail() != null) {
            whereClause.append(whereClause.length() > 0 ? " AND " : " WHERE ");
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                whereClause.append(" (");
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT < %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" OR ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", unitMax));
                }
                whereClause.append(") ");
            } else {
                if (unitMin != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", unitMin));
                }
                if (unitMax != null) {
                    if (unitMin != null) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", unitMax));
                }
            }
        }
        return whereClause;
    }

    /**
     * Turns one value filter into a SQL condition for the detailed organization grid. Bounds go
     * through toNumericLiteral, the SQL name comes from the table picked by isCount and
     * isNotDetail, and unknown columns yield "1=1" so the caller's AND chain stays valid. For
     * example, cost with min 10, max 20 and no notPattern gives " cost   BETWEEN  10  AND  20".
     */
    public static String getValueFilterConditionCallDetailsOrg(CallListReportNuxtRequest request, ValueFilters valueFilter, boolean isCount, boolean isNotDetail) {
        String column = valueFilter.getColumn();
        // Unlike sqlNumber, toNumericLiteral passes blank text through unchanged, which lets the
        // notPattern branch below treat an empty max as absent.
        String min = toNumericLiteral(valueFilter.getMin());
        String max = toNumericLiteral(valueFilter.getMax());
        String sqlColumnName = isCount ? CALL_DETAILS_ORG_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column)
                : isNotDetail ? CALL_DETAILS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column)
                : CALL_DETAILS_INCULUDE_DETAIL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column);

        // Helper function to generate between or not between conditions
        Function<Boolean, String> buildCondition = isNotPattern -> {
            // With notPattern and no usable max, the filter excludes exactly min with !=; with
            // both bounds it excludes the inclusive range through NOT BETWEEN.
            if (!isNotPattern) {
                return String.format("%s %s %s %s %s", sqlColumnName, " BETWEEN ", min, " AND ", max);
            } else {
                if (max != null && !max.isEmpty()) {
                    return String.format("%s %s %s %s %s", sqlColumnName, " NOT BETWEEN ", min, " AND ", max);
                } else {
                    return String.format("%s %s %s", sqlColumnName, " != ", min);
                }
            }
        };

        // Listed metric keys always get a condition. Any other column gets one only if it is an
        // optional column and the request already holds validated custom column definitions.
        switch (column) {
            case "callCount", "legCount", "answeredCallCount", "answeredCallRatioStr", "avgResponseTime", "missedCallRatioStr", "missedCallCount",
                    "unansweredCallCount", "unansweredCallRatioStr", "avgUnansweredTime", "shortDurationCount",
                    "shortDurationCallCount", "shortDurationCallRatioStr", "busyCount", "busyRatioStr", "faultCount",
                    "faultRatioStr", "duration", "avgDuration", "cost", "avgCost", "uniquePersonnelCount", "avgDurationPerPerson" -> {
                return buildCondition.apply(valueFilter.isNotPattern());
            }
            default -> {
                // hasCustomColumnDefinitions is set by
                // CustomColumnBuilder.transmuteCustomColumnFilters, so optional-column filters
                // apply only after that validation has run.
                if (request.isHasCustomColumnDefinitions() && column.startsWith("optional")) {
                    return buildCondition.apply(valueFilter.isNotPattern());
                }
                // 1=1 is a neutral condition that keeps the " AND " joins well formed when a
                // filter has no SQL meaning here.
                return "1=1";
            }
        }
    }

    /**
     * Person variant of the condition builder. It differs only in the three tables it reads the
     * SQL name from.
     */
    public static String getValueFilterConditionCallDetailsPerson(CallListReportNuxtRequest request, ValueFilters valueFilter, boolean isCount, boolean isNotDetail) {
        String column = valueFilter.getColumn();
        String min = toNumericLiteral(valueFilter.getMin());
        String max = toNumericLiteral(valueFilter.getMax());
        String sqlColumnName = isCount ? CALL_DETAILS_PERSON_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column)
                : isNotDetail ? CALL_DETAILS_PERSON_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column)
                : CALL_DETAILS_INCULUDE_DETAIL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column);

        // Helper function to generate between or not between conditions
        Function<Boolean, String> buildCondition = isNotPattern -> {
            if (!isNotPattern) {
                return String.format("%s %s %s %s %s", sqlColumnName, " BETWEEN ", min, " AND ", max);
            } else {
                if (max != null && !max.isEmpty()) {
                    return String.format("%s %s %s %s %s", sqlColumnName, " NOT BETWEEN ", min, " AND ", max);
                } else {
                    return String.format("%s %s %s", sqlColumnName, " != ", min);
                }
            }
        };

        switch (column) {
            case "callCount", "legCount", "answeredCallCount", "answeredCallRatioStr", "avgResponseTime","missedCallRatioStr", "missedCallCount",
                    "unansweredCallCount", "unansweredCallRatioStr", "avgUnansweredTime", "shortDurationCount",
                    "shortDurationCallCount", "shortDurationCallRatioStr", "busyCount", "busyRatioStr", "faultCount",
                    "faultRatioStr", "duration", "avgDuration", "cost", "avgCost", "uniquePersonnelCount", "avgDurationPerPerson" -> {
                return buildCondition.apply(valueFilter.isNotPattern());
            }
            default -> {
                if (request.isHasCustomColumnDefinitions() && column.startsWith("optional")) {
                    return buildCondition.apply(valueFilter.isNotPattern());
                }
                return "1=1";
            }
        }
    }

    /**
     * Condition builder for graphs and gauges. isGauge wins over isDetail when the table is
     * chosen. There is no optional-column case, so custom columns always yield 1=1 here.
     */
    public static String getValueFilterConditionCallDetailsGraphs(ValueFilters valueFilter, boolean isDetail, boolean isGauge) {
        String column = valueFilter.getColumn();
        String min = toNumericLiteral(valueFilter.getMin());
        String max = toNumericLiteral(valueFilter.getMax());
        String sqlColumnName = isGauge ? CALL_DETAILS_GAUGE_GRAPH_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column)
                : isDetail ? CALL_DETAILS_GRAPH_SUBDETAIL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column)
                : CALL_DETAILS_GRAPH_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column);

        switch (column) {
            case "callCount", "legCount", "answeredCallCount", "answeredCallRatioStr", "avgResponseTime", "missedCallRatioStr", "missedCallCount",
                    "unansweredCallCount", "unansweredCallRatioStr", "avgUnansweredTime", "shortDurationCount",
                    "shortDurationCallRatioStr", "busyCount", "busyRatioStr", "faultCount",
                    "faultRatioStr", "duration", "avgDuration", "cost", "avgCost", "uniquePersonnelCount", "avgDurationPerPerson" -> {
                // Here the != branch is chosen when the raw max equals an empty string, rather
                // than by checking the normalized max as the grid builders do.
                if (!valueFilter.isNotPattern()) {
                    return String.format("%s %s %s %s %s", sqlColumnName, " BETWEEN ", min, " AND ", max);
                } else if (valueFilter.getMax().equals("")) {
                    return String.format("%s %s %s", sqlColumnName, " != ", min);

                }
                return String.format("%s %s %s %s %s", sqlColumnName, " NOT BETWEEN ", min, " AND ", max);
            }
            default -> {
                return "1=1";
            }
        }
    }

    /**
     * Condition builder for organization and person call lists. Only the four list metrics and
     * validated optional columns produce a real condition; everything else yields 1=1.
     */
    public static String getValueFilterConditionCallListOrg(ValueFilters valueFilter, boolean isCount, CallListReportNuxtRequest request) {
        String column = valueFilter.getColumn();
        String min = toNumericLiteral(valueFilter.getMin());
        String max = toNumericLiteral(valueFilter.getMax());
        String sqlColumnName = isCount ? CALL_LIST_ORG_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column)
                : CALL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column);

        // Helper function to generate between or not between conditions
        Function<Boolean, String> buildCondition = isNotPattern -> {
            if (!isNotPattern) {
                return String.format("%s %s %s %s %s", sqlColumnName, " BETWEEN ", min, " AND ", max);
            } else {
                if (max != null && !max.isEmpty()) {
                    return String.format("%s %s %s %s %s", sqlColumnName, " NOT BETWEEN ", min, " AND ", max);
                } else {
                    return String.format("%s %s %s", sqlColumnName, " != ", min);
                }
            }
        };

        switch (column) {
            case "callCount", "legCount", "duration", "cost"-> {
                return buildCondition.apply(valueFilter.isNotPattern());
            }
            default -> {
                if (request.isHasCustomColumnDefinitions() && column.startsWith("optional")) {
                    return buildCondition.apply(valueFilter.isNotPattern());
                }
                return "1=1";
            }
        }
    }

    /**
     * Builds the header group descriptors for the grid: one map per GROUP_TEXTS entry, holding the
     * translated text and the numeric id from GROUP_IDS. The bundle follows the locale of the user
     * in the current ContextManager context, and getString throws MissingResourceException if a
     * group key is absent. Map.of makes each descriptor unmodifiable.
     */
    public List<Map<String, Object>> createHeaderGroups() {
        final User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final List<Map<String, Object>> headerGroups = new ArrayList<>();

        GROUP_TEXTS.forEach((group, translationID) -> headerGroups.add(Map.of("text", bundle.getString(translationID), "value", GROUP_IDS.get(group))));

        return headerGroups;
    }

    /**
     * Tags each attribute with the id of every group list that contains its value. For example, an
     * attribute "avgCost" gets id 1 and "busyCount" gets id 2.
     */
    public void setHeaderGroup(ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> GROUP_IDS.forEach((key, value) -> {
            if (key.contains(attribute.getValue())) {
                addHeaderGroup(attribute, value);
            }
        }));
    }

    /**
     * Creates the attribute's group list on first use and adds each id only once, so calling
     * setHeaderGroup twice on the same entity leaves no duplicates.
     */
    private void addHeaderGroup(Attribute attribute, int headerGroup) {
        List<Integer> headerGroups = attribute.getHeaderGroups();
        if (headerGroups == null) {
            headerGroups = new ArrayList<>();
            attribute.setHeaderGroups(headerGroups);
        }
        if (!headerGroups.contains(headerGroup)) {
            headerGroups.add(headerGroup);
        }
    }

    /**
     * Normalizes a filter bound like sqlNumber, but returns null and blank input unchanged instead
     * of failing. Any other text must parse as a BigDecimal, or NumberFormatException is thrown.
     */
    private static String toNumericLiteral(String value) {
        if (value == null || value.isBlank()) {
            return value;
        }
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Marks the four organization list metrics as value-filterable by setting valueFilter to 1.
     * Other attributes are left as they were.
     */
    public static void avtivateValueFilterListOrg(CallListReportNuxtRequest request, ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if (attribute.getValue().equals("callCount") || attribute.getValue().equals("legCount") || attribute.getValue().equals("duration") || attribute.getValue().equals("cost")) {
                attribute.setValueFilter(1);
            }
        });
    }

    /**
     * Marks the detailed organization metrics as value-filterable. The personnel columns
     * uniquePersonnelCount and avgDurationPerPerson are not in the list and keep their current
     * setting.
     */
    public static void avtivateValueFilterDetailsOrg(CallListReportNuxtRequest request, ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if (attribute.getValue().equals("callCount") || attribute.getValue().equals("legCount")
                    || attribute.getValue().equals("answeredCallCount")
                    || attribute.getValue().equals("answeredCallRatioStr")
                    || attribute.getValue().equals("avgResponseTime")
                    || attribute.getValue().equals("missedCallCount")
                    || attribute.getValue().equals("missedCallRatioStr")
                    || attribute.getValue().equals("unansweredCallCount")
                    || attribute.getValue().equals("unansweredCallRatioStr")
                    || attribute.getValue().equals("shortDurationCallCount")
                    || attribute.getValue().equals("shortDurationCallRatioStr")
                    || attribute.getValue().equals("avgUnansweredTime")
                    || attribute.getValue().equals("busyCount")
                    || attribute.getValue().equals("busyRatioStr")
                    || attribute.getValue().equals("faultCount")
                    || attribute.getValue().equals("faultRatioStr")
                    || attribute.getValue().equals("duration")
                    || attribute.getValue().equals("avgDuration")
                    || attribute.getValue().equals("cost")
                    || attribute.getValue().equals("avgCost")
            ) {
                attribute.setValueFilter(1);
            }
        });
    }

    /**
     * Builds the export cell formats for the organization call list. Fixed entries come first,
     * then percentage overrides for custom columns, then the duration format, so later puts win
     * over earlier ones. cost is always FLOAT.
     */
    public static Map<String, ExportCellFormatEnums> getCallListOrgExportStyleMap(final CallListReportNuxtRequest request, ReportMetaDataEntity reportMetaDataEntity) {
        Map<String, ExportCellFormatEnums> mapExportCell = new HashMap<>();


        // Optional columns default to FLOAT; the loop below changes some of them to PERCENTAGE.
        mapExportCell.put("callCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("legCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("optional1" , ExportCellFormatEnums.FLOAT);
        mapExportCell.put("optional2" , ExportCellFormatEnums.FLOAT);
        mapExportCell.put("optional3" , ExportCellFormatEnums.FLOAT);
        mapExportCell.put("optional4" , ExportCellFormatEnums.FLOAT);
        mapExportCell.put("optional5" , ExportCellFormatEnums.FLOAT);

        if (!Objects.isNull(request.getCustomColumnNames())) {
            // The counter advances for every name, so the name at position n maps to optionalN.
            // Example: names ["A", "B %", "C %"] make optional2 and optional3 PERCENTAGE. limit(5)
            // matches the five optional slots set above.
            AtomicInteger index = new AtomicInteger(1);
            request.getCustomColumnNames()
                    .stream()
                    .limit(5)
                    .forEach(originalPlaceholder ->{
                        String targetPlaceholder = "optional" + index.getAndIncrement();
                        if (originalPlaceholder.contains("%")) {
                            mapExportCell.put(targetPlaceholder, ExportCellFormatEnums.PERCENTAGE);
                        }
                    });
        }
        // Duration type 2 gives FLOAT, type 3 gives HH:MM:SS, and any other or missing type gives
        // INTEGER.
        if(!Objects.isNull(request.getDurationType())){
            if (request.getDurationType().equals(2)){
                mapExportCell.put("duration" , ExportCellFormatEnums.FLOAT);
            }
            else if (request.getDurationType().equals(3)){
                mapExportCell.put("duration" , ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                // When the custom date column is duration, every attribute without an entry yet,
                // such as a pivot column, also gets the HH:MM:SS format. computeIfAbsent keeps the
                // entries already set above.
                if(!Objects.isNull(request.getCustomDateColumn()) && request.getCustomDateColumn().equals("duration")) {
                    reportMetaDataEntity.getAttributes().forEach(attribute -> mapExportCell.computeIfAbsent(attribute.getValue(), key -> ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS));
                }
            }else{
                mapExportCell.put("duration" , ExportCellFormatEnums.INTEGER);
            }
        }else{
            mapExportCell.put("duration" , ExportCellFormatEnums.INTEGER);
        }
        mapExportCell.put("cost" , ExportCellFormatEnums.FLOAT);

        return mapExportCell;
    }

    /**
     * Uses the same layering as the call list map. The duration type switches all time-related
     * columns together; missedCallCount and busyCount stay INTEGER.
     */
    public static Map<String, ExportCellFormatEnums> getCallDetailsOrgExportStyleMap(final CallListReportNuxtRequest request, ReportMetaDataEntity reportMetaDataEntity) {
        Map<String, ExportCellFormatEnums> mapExportCell = new HashMap<>();

        // Counts default to INTEGER and ratio strings to PERCENTAGE before the request-specific
        // overrides below.
        mapExportCell.put("callCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("legCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("answeredCallCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("answeredCallRatioStr" , ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put("missedCallCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("missedCallRatioStr" , ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put("unansweredCallCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("unansweredCallRatioStr" , ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put("avgDuration" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("duration" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("shortDurationCallCount", ExportCellFormatEnums.INTEGER);
        mapExportCell.put("shortDurationCallRatioStr", ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put("busyCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("busyRatioStr" , ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put("faultCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("faultRatioStr" , ExportCellFormatEnums.PERCENTAGE);
        mapExportCell.put("uniquePersonnelCount" , ExportCellFormatEnums.INTEGER);
        mapExportCell.put("optional1" , ExportCellFormatEnums.FLOAT);
        mapExportCell.put("optional2" , ExportCellFormatEnums.FLOAT);
        mapExportCell.put("optional3" , ExportCellFormatEnums.FLOAT);
        mapExportCell.put("optional4" , ExportCellFormatEnums.FLOAT);
        mapExportCell.put("optional5" , ExportCellFormatEnums.FLOAT);

        // Same rule as in getCallListOrgExportStyleMap: a custom column whose name contains %
        // makes the matching optional slot a PERCENTAGE.
        if (!Objects.isNull(request.getCustomColumnNames())) {
            AtomicInteger index = new AtomicInteger(1);
            request.getCustomColumnNames()
                    .stream()
                    .limit(5)
                    .forEach(originalPlaceholder ->{
                        String targetPlaceholder = "optional" + index.getAndIncrement();
                        if (originalPlaceholder.contains("%")) {
                            mapExportCell.put(targetPlaceholder, ExportCellFormatEnums.PERCENTAGE);
                        }
                    });
        }
        // Type 2 selects FLOAT, type 3 HH:MM:SS, and any other type INTEGER for duration,
        // avgDuration, avgDurationPerPerson, avgUnansweredTime and avgResponseTime.
        if(!Objects.isNull(request.getDurationType())){
            if (request.getDurationType().equals(2)){
                mapExportCell.put("missedCallCount" , ExportCellFormatEnums.INTEGER);
                mapExportCell.put("busyCount" , ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgDuration" , ExportCellFormatEnums.FLOAT);
                mapExportCell.put("duration" , ExportCellFormatEnums.FLOAT);
                mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("avgUnansweredTime" , ExportCellFormatEnums.FLOAT);
                mapExportCell.put("avgResponseTime" , ExportCellFormatEnums.FLOAT);
            }else if (request.getDurationType().equals(3)){
                mapExportCell.put("missedCallCount" , ExportCellFormatEnums.INTEGER);
                mapExportCell.put("busyCount" , ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgDuration" , ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("duration" , ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("avgUnansweredTime" , ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("avgResponseTime" , ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                // As in the list map, when the custom date column is duration, every
                // still-unmapped attribute gets HH:MM:SS.
                if(!Objects.isNull(request.getCustomDateColumn()) && request.getCustomDateColumn().equals("duration")) {
                    reportMetaDataEntity.getAttributes().forEach(attribute -> mapExportCell.computeIfAbsent(attribute.getValue(), key -> ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS));
                }
            }else{
                mapExportCell.put("missedCallCount" , ExportCellFormatEnums.INTEGER);
                mapExportCell.put("busyCount" , ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgDuration" , ExportCellFormatEnums.INTEGER);
                mapExportCell.put("duration" , ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgUnansweredTime" , ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgResponseTime" , ExportCellFormatEnums.INTEGER);
            }
        }else{
            mapExportCell.put("missedCallCount" , ExportCellFormatEnums.INTEGER);
            mapExportCell.put("busyCount" , ExportCellFormatEnums.INTEGER);
            mapExportCell.put("avgDuration" , ExportCellFormatEnums.INTEGER);
            mapExportCell.put("duration" , ExportCellFormatEnums.INTEGER);
            mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("avgUnansweredTime" , ExportCellFormatEnums.INTEGER);
            mapExportCell.put("avgResponseTime" , ExportCellFormatEnums.INTEGER);
        }
        // Money columns are set last and stay FLOAT in every case.
        mapExportCell.put("cost" , ExportCellFormatEnums.FLOAT);
        mapExportCell.put("avgCost" , ExportCellFormatEnums.FLOAT);

        return mapExportCell;
    }

    /**
     * Export formats for the call direction grid. With showPercentages equal to 1, the count
     * columns and duration get no entry, so only ratios, money, personnel and averages are
     * formatted. Otherwise counts are INTEGER, and duration follows the duration type together
     * with the averages.
     */
    public static Map<String, ExportCellFormatEnums> getCallDirectionOrgExportStyleMap(CallListReportNuxtRequest request) {
        Map<String, ExportCellFormatEnums> mapExportCell = new HashMap<>();
        // Null is ruled out before intValue() is read.
        if (Objects.nonNull(request.getShowPercentages()) && request.getShowPercentages().intValue() == 1) {
            mapExportCell.put("answeredCallRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("missedCallRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("unansweredCallRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("shortDurationCallRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("busyRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("faultRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("cost", ExportCellFormatEnums.FLOAT);
            mapExportCell.put("avgCost", ExportCellFormatEnums.FLOAT);
            mapExportCell.put("uniquePersonnelCount", ExportCellFormatEnums.INTEGER);
            if (Objects.nonNull(request.getDurationType()) && request.getDurationType().equals(2)) {
                mapExportCell.put("avgResponseTime", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("avgUnansweredTime", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("avgDuration", ExportCellFormatEnums.FLOAT);
            } else if (Objects.nonNull(request.getDurationType()) && request.getDurationType().equals(3)) {
                mapExportCell.put("avgResponseTime", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("avgUnansweredTime", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("avgDuration", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
            } else {
                mapExportCell.put("avgResponseTime", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgUnansweredTime", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgDuration", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.INTEGER);
            }
        } else {
            mapExportCell.put("callCount", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("legCount", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("answeredCallCount", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("answeredCallRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("missedCallCount", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("missedCallRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("unansweredCallCount", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("unansweredCallRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("shortDurationCallCount", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("shortDurationCallRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("busyCount", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("busyRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("faultCount", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("faultRatioStr", ExportCellFormatEnums.PERCENTAGE);
            mapExportCell.put("uniquePersonnelCount", ExportCellFormatEnums.INTEGER);
            mapExportCell.put("cost", ExportCellFormatEnums.FLOAT);
            mapExportCell.put("avgCost", ExportCellFormatEnums.FLOAT);
            if (Objects.nonNull(request.getDurationType()) && request.getDurationType().equals(2)) {
                mapExportCell.put("avgResponseTime", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("avgUnansweredTime", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("avgDuration", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("duration", ExportCellFormatEnums.FLOAT);
                mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.FLOAT);
            } else if (Objects.nonNull(request.getDurationType()) && request.getDurationType().equals(3)) {
                mapExportCell.put("avgResponseTime", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("avgUnansweredTime", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("avgDuration", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("duration", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS);
            } else {
                mapExportCell.put("avgResponseTime", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgUnansweredTime", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgDuration", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("duration", ExportCellFormatEnums.INTEGER);
                mapExportCell.put("avgDurationPerPerson", ExportCellFormatEnums.INTEGER);
            }
        }
        return mapExportCell;
    }

    /**
     * Gives each attribute a filter kind from the first table that contains its value, in the
     * order organization list, person list, detailed organization, detailed person. For example,
     * legCount takes the organization list entry, title the person list entry, and extension,
     * found only in the detailed person table, gets the extension kind.
     */
    public void setColumnFilterTriggers(ReportMetaDataEntity reportMetaDataEntity) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if (CALL_LIST_ORG_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                attribute.setFilter(CALL_LIST_ORG_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            } else if (CALL_LIST_PERSON_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                attribute.setFilter(CALL_LIST_PERSON_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            } else if (CALL_DETAILS_ORG_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                attribute.setFilter(CALL_DETAILS_ORG_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            } else if (CALL_DETAILS_PERSON_FILTER_COLUMN_VALUES.containsKey(attribute.getValue())) {
                attribute.setFilter(CALL_DETAILS_PERSON_FILTER_COLUMN_VALUES.get(attribute.getValue()));
            }
        });
    }

    /**
     * Appends the localized duration unit to the duration header and, for non-detail grids, to its
     * tooltip. Detail grids also relabel the four average columns through
     * formatDetailReportDurations. Headers read "<header>(<unit>.)". A missing attribute is
     * replaced by a new Attribute that nothing keeps, so the setters then have no effect on the
     * entity.
     */
    public void formatDuration(CallListReportNuxtRequest request, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, boolean isDetail) {
        // Seconds is the unit when the request has no duration type; type 2 switches to minutes.
        String durationType = "Short_second";
        if (Objects.nonNull(request.getDurationType())) {
            switch (request.getDurationType()) {
                case 2 -> durationType = "Short_minute";
                // HH:MM:SS durations carry no unit suffix in their headers
                case 3 -> {
                    return;
                }
                default -> durationType = "Short_second";
            }
        }

        final String formattedDuration = durationType;
        // orElse supplies a placeholder so the setters below need no null checks.
        Attribute durationAttr = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals("duration")).findFirst().orElse(new Attribute());
        try {
            if (isDetail) {
                // The detail averages are relabelled before the duration header. That helper
                // catches its own missing-resource errors, so a missing average key does not stop
                // the duration header.
                formatDetailReportDurations(bundle, reportMetaDataEntity, formattedDuration);
                durationAttr.setText(bundle.getString("call_details_company_header_duration") + "(" + bundle.getString(formattedDuration) + ".)");
            } else {
                durationAttr.setText(bundle.getString("call_list_company_header_duration") + "(" + bundle.getString(formattedDuration) + ".)");
                durationAttr.setTooltip(bundle.getString("call_list_company_tooltip_duration") + "(" + bundle.getString(formattedDuration) + ".)");
            }

        } catch (MissingResourceException ignore) {
            // A missing bundle key stops the remaining setters. The warning prints whatever text
            // and tooltip the duration attribute holds at that moment.
            getLogger().warn(String.format("Either %s or %s resource missing.", durationAttr.getText(), durationAttr.getTooltip()));
        }
    }

    /**
     * Call direction variant. It relabels the text and tooltip of duration, avgResponseTime,
     * avgUnansweredTime and avgDurationPerPerson with the same unit suffix, and type 3 again
     * leaves the headers unchanged.
     */
    public void formatDurationCallDirection(CallListReportNuxtRequest request, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity) {
        String durationType = "Short_second";
        if (Objects.nonNull(request.getDurationType())) {
            switch (request.getDurationType()) {
                case 2 -> durationType = "Short_minute";
                case 3 -> {
                    return;
                }
                default -> durationType = "Short_second";
            }
        }

        final String formattedDuration = durationType;
        Attribute durationAttr = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals("duration")).findFirst().orElse(new Attribute());
        Attribute avgResponseTimeAttr = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals("avgResponseTime")).findFirst().orElse(new Attribute());
        Attribute avgUnansweredTimeAttr = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals("avgUnansweredTime")).findFirst().orElse(new Attribute());
        Attribute avgPersonnelDurationAttr = reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals("avgDurationPerPerson")).findFirst().orElse(new Attribute());
        // All eight setters share one try block, so the first missing key leaves the following
        // headers unchanged.
        try {

            durationAttr.setText(bundle.getString("call_direction_company_header_duration") + "(" + bundle.getString(formattedDuration) + ".)");
            durationAttr.setTooltip(bundle.getString("call_direction_company_tooltip_duration") + "(" + bundle.getString(formattedDuration) + ".)");

            avgResponseTimeAttr.setText(bundle.getString("call_direction_company_header_avgResponseTime") + "(" + bundle.getString(formattedDuration) + ".)");
            avgResponseTimeAttr.setTooltip(bundle.getString("call_direction_company_tooltip_avgResponseTime") + "(" + bundle.getString(formattedDuration) + ".)");

            avgUnansweredTimeAttr.setText(bundle.getString("call_direction_company_header_avgUnansweredTime") + "(" + bundle.getString(formattedDuration) + ".)");
            avgUnansweredTimeAttr.setTooltip(bundle.getString("call_direction_company_tooltip_avgUnansweredTime") + "(" + bundle.getString(formattedDuration) + ".)");

            avgPersonnelDurationAttr.setText(bundle.getString("call_direction_company_header_avgDurationPersonnel") + "(" + bundle.getString(formattedDuration) + ".)");
            avgPersonnelDurationAttr.setTooltip(bundle.getString("call_direction_company_tooltip_avgDurationPersonnel") + "(" + bundle.getString(formattedDuration) + ".)");


        } catch (MissingResourceException ignore) {
            getLogger().warn(String.format("Either %s or %s resource missing.", durationAttr.getText(), durationAttr.getTooltip()));
        }
    }

    /**
     * Relabels the average columns of detail grids. avgDuration receives only header text; the
     * other three get text and tooltip.
     */
    private void formatDetailReportDurations(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, final String formattedDuration) {
        Attribute avgDurationAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals("avgDuration"))
                .findFirst().orElse(new Attribute());
        Attribute avgResponseTimeAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals("avgResponseTime"))
                .findFirst().orElse(new Attribute());
        Attribute avgUnansweredTimeAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals("avgUnansweredTime"))
                .findFirst().orElse(new Attribute());
        Attribute avgPersonnelDurationAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> attribute.getValue().equals("avgDurationPerPerson"))
                .findFirst().orElse(new Attribute());

        // The setters run in order and a missing key ends the sequence; only a generic warning is
        // logged.
        try {
            avgDurationAttr.setText(bundle.getString("call_details_company_header_avgDuration") + "(" + bundle.getString(formattedDuration) + ".)");
            avgResponseTimeAttr.setText(bundle.getString("call_details_company_header_avgResponseTime") + "(" + bundle.getString(formattedDuration) + ".)");
            avgResponseTimeAttr.setTooltip(bundle.getString("call_details_company_tooltip_avgResponseTime") + "(" + bundle.getString(formattedDuration) + ".)");
            avgUnansweredTimeAttr.setText(bundle.getString("call_details_company_header_avgUnansweredTime") + "(" + bundle.getString(formattedDuration) + ".)");
            avgUnansweredTimeAttr.setTooltip(bundle.getString("call_details_company_tooltip_avgUnansweredTime") + "(" + bundle.getString(formattedDuration) + ".)");
            avgPersonnelDurationAttr.setText(bundle.getString("call_details_company_header_avgDurationPersonnel") + "(" + bundle.getString(formattedDuration) + ".)");
            avgPersonnelDurationAttr.setTooltip(bundle.getString("call_details_company_tooltip_avgDurationPersonnel") + "(" + bundle.getString(formattedDuration) + ".)");
        } catch (MissingResourceException ignore) {
            getLogger().warn("Missing Resource in Report Metadata Entity!");
        }
    }

    /**
     * Returns the SQL expression whose value labels each breakdown row, chosen by
     * request.getDetail(). With no detail it falls back to the title expression. noteHeader, and
     * any other detail without its own case, reaches the final note-header expression, which
     * labels rows without a note as without_call_note.
     */
    public static String getRowDetailColumnName(CallListReportNuxtRequest request, String direction) {
        if (request.getDetail() == null) {
            // Blank or null titles are shown as "-", so they group under one label.
            return " CASE WHEN u.TITLE IS NULL OR u.TITLE = '' THEN '-' ELSE u.TITLE END ";
        }
        switch (request.getDetail()) {
            case "title" -> {
                return " CASE WHEN u.TITLE IS NULL OR u.TITLE = '' THEN '-' ELSE u.TITLE END ";
            }
            case "userType" -> {
                return "CASE WHEN UT.TYPENAME IS NULL OR UT.TYPENAME = '' THEN '-' ELSE UT.TYPENAME END ";
            }
            // The three numeric range details and hours build a CASE expression over the request's
            // breakdown list.
            case "duration" -> {
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "duration");
            }
            case "ringDuration" -> {
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "ringDuration");
            }
            case "totalDuration" -> {
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "totalDuration");
            }
            case "days" -> {
                // DATENAME returns the weekday name of the call start, so rows group by weekday;
                // calls without a start time get "-".
                return " CASE WHEN STARTDATETIME IS NULL THEN '-' ELSE DATENAME(weekday, STARTDATETIME) END ";
            }
            case "months" -> {
                // months and quarters read d.Date, so the surrounding query must join a date
                // source under alias d; getRowDetailGroupByClause groups by the matching DATEPART.
                return " DATEPART(MONTH, d.Date) ";
            }
            case "quarters" -> {
                return " DATEPART(QUARTER, d.Date) ";
            }
            case "hours" -> {
                return prepareBreakdownQueryStringForRowDetailColumn(request.getBreakdownList(), "hours");
            }
            case "callType" -> {
                // callType and callDir depend on which call table is being queried, so they take
                // the direction.
                return getCallTypeBreakdown(direction);
            }
            case "callDir" -> {
                return getCallDirectionBreakdown(request, direction);
            }
        }
        return " CASE WHEN nn.NOTEID IS NULL OR nn.NOTEID = 0 THEN 'without_call_note' ELSE nh.HEADER END ";
    }

    /**
     * Returns the LEFT JOINs a breakdown needs for the call table of the given direction, using
     * the aliases oc, ic, ints and inte that the OUTGOING, INCOMING, STARTERINTERNAL and
     * ENDINTERNAL queries use for their call table.
     */
    public static String getRowDetailTableJoin(String detail, String direction) {
        if (detail == null) {
            // No detail means no extra join.
            return "";
        }
        // Arrow-form switches do not fall through. A detail that needs no join, such as duration,
        // leaves the inner switch unmatched and reaches the final empty return.
        switch (direction) {
            case "OUTGOING" -> {
                switch (detail) {
                    case "noteHeader" -> {
                        // The note header id is stored in nn.TITLE, so it is cast to BIGINT to
                        // compare with nh.ID.
                        return " LEFT JOIN NewNotes nn ON nn.NOTEID = oc.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ";
                    }
                    case "title" -> {
                        return " LEFT JOIN Users u ON u.USERID = oc.USERID ";
                    }
                    case "userType" -> {
                        return " LEFT JOIN Users U on U.USERID = oc.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ";
                    }
                }
            }
            case "INCOMING" -> {
                switch (detail) {
                    case "noteHeader" -> {
                        return " LEFT JOIN NewNotes nn ON nn.NOTEID = ic.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ";
                    }
                    case "title" -> {
                        return " LEFT JOIN Users u ON u.USERID = ic.USERID ";
                    }
                    case "userType" -> {
                        return " LEFT JOIN Users U on U.USERID = ic.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ";
                    }
                }
            }
            // Internal calls join users on the starter user here and on the end user for
            // ENDINTERNAL, matching the user column that getRowDetailGroupByClause groups by.
            case "STARTERINTERNAL" -> {
                switch (detail) {
                    case "noteHeader" -> {
                        return " LEFT JOIN NewNotes nn ON nn.NOTEID = ints.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ";
                    }
                    case "title" -> {
                        return " LEFT JOIN Users u ON u.USERID = ints.STARTERUSERID ";
                    }
                    case "userType" -> {
                        return " LEFT JOIN Users U on U.USERID = ints.STARTERUSERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ";
                    }
                }
            }
            case "ENDINTERNAL" -> {
                switch (detail) {
                    case "noteHeader" -> {
                        return " LEFT JOIN NewNotes nn ON nn.NOTEID = inte.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ";
                    }
                    case "title" -> {
                        return " LEFT JOIN Users u ON u.USERID = inte.ENDUSERID ";
                    }
                    case "userType" -> {
                        return " LEFT JOIN Users U on U.USERID = inte.ENDUSERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ";
                    }
                }
            }
        }
        return "";
    }

    /**
     * Returns the call type expression for a direction, cast to text like the string indices
     * getCallTypeDetailTitle accepts. Internal calls have no stored type: the same starter and end
     * company gives 3, different companies give 5, and a NULL company matches neither WHEN, so the
     * value is NULL.
     */
    public static String getCallTypeBreakdown(String direction) {
        switch (direction) {
            case "OUTGOING" -> {
                return " CAST(oc.CALLTYPE AS NVARCHAR) ";
            }
            case "INCOMING" -> {
                return " CAST(ic.CALLTYPE AS NVARCHAR) ";
            }
            case "STARTERINTERNAL", "ENDINTERNAL" -> {
                return " CAST(CASE WHEN STARTERCOMPANYID = ENDCOMPANYID THEN 3 WHEN STARTERCOMPANYID != ENDCOMPANYID THEN 5 END AS VARCHAR(20))  ";
            }
        }
        return "";
    }

    /**
     * Returns the SQL value that labels a call direction row. With allCallDirections, external
     * calls produce "<CALLDIRTYPE> Incoming" or "<CALLDIRTYPE> Outgoing", for example "3
     * Outgoing", and internal calls produce '6' or '7'; getCallDirectionDetailTitle later splits
     * these. The other modes return quoted bundle keys such as 'Incoming_external'. Combinations
     * without a match return an empty string.
     */
    public static String getCallDirectionBreakdown(CallListReportNuxtRequest request, String direction){
        switch (direction){
            case "INCOMING":
                // allCallDirections joins the stored type code with the side, the internal mode
                // returns the external key only when internal calls are shown, and noDetails
                // returns the plain side key.
                if("allCallDirections".equals(request.getCallDirectionDetail())) return "CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Incoming')";
                else if("internal".equals(request.getCallDirectionDetail()) && request.isShowInternalCalls()) return "'Incoming_external'";
                else if("noDetails".equals(request.getCallDirectionDetail())) return "'Incoming'";
                break;
             case "OUTGOING":
                if("allCallDirections".equals(request.getCallDirectionDetail())) return "CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Outgoing')";
                else if("internal".equals(request.getCallDirectionDetail()) && request.isShowInternalCalls())  return "'Outgoing_external'";
                else if("noDetails".equals(request.getCallDirectionDetail())) return "'Outgoing'";
                break;
            case "ENDINTERNAL":
                // Internal call rows get a label only when internal calls are shown.
                if(request.isShowInternalCalls()){
                    if("allCallDirections".equals(request.getCallDirectionDetail())) return "'7'";
                    else if("internal".equals(request.getCallDirectionDetail())) return "'Incoming_Internal'";
                    else if("noDetails".equals(request.getCallDirectionDetail())) return "'Incoming'";
                }
                break;
            case "STARTERINTERNAL":
                if(request.isShowInternalCalls()){
                    if("allCallDirections".equals(request.getCallDirectionDetail())) return "'6'";
                    else if("internal".equals(request.getCallDirectionDetail())) return "'Outgoing_Internal'";
                    else if("noDetails".equals(request.getCallDirectionDetail())) return "'Outgoing'";
                }
                break;
            default: return  "";
        }
        return  "";
    }

    /**
     * Builds a CASE expression that maps a measured value to the index of the first breakdown
     * range containing it. Ranges are tested in list order and are inclusive at both ends, so a
     * value on a shared boundary goes to the earlier range. duration uses DURATION, ringDuration
     * the elapsed seconds minus DURATION, and totalDuration the elapsed seconds; unmatched values
     * get 'DIGER'.
     */
    private static String prepareBreakdownQueryStringForRowDetailColumn(List<Breakdown> breakdownList,String detail){
         StringBuilder query = new StringBuilder(" CASE ");
         switch (detail){
            case "duration": {
                // Bounds pass through numericLiteral and the index through stringLiteral before
                // being written into SQL. For min 0, max 60 and index 1 the branch is " WHEN
                // DURATION BETWEEN 0 AND 60 THEN '1' ".
                breakdownList.forEach(breakdown -> query.append(" WHEN DURATION BETWEEN ")
                        .append(numericLiteral(breakdown.getMin())).append(" AND ").append(numericLiteral(breakdown.getMax()))
                        .append(" THEN '").append(stringLiteral(breakdown.getIndex())).append("' "));
                query.append(" ELSE 'DIGER' END ");
                break;
            }
            case "ringDuration":{
                // Ring time is total elapsed seconds minus DURATION. A call spanning 70 seconds
                // with DURATION 55 therefore has 15 seconds of ring time.
                breakdownList.forEach(breakdown -> query.append(" WHEN DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME) - DURATION BETWEEN ")
                        .append(numericLiteral(breakdown.getMin())).append(" AND ").append(numericLiteral(breakdown.getMax()))
                        .append(" THEN '").append(stringLiteral(breakdown.getIndex())).append("' "));
                query.append(" ELSE 'DIGER' END ");
                break;
            }
            case "totalDuration":{
                breakdownList.forEach(breakdown -> query.append(" WHEN DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME) BETWEEN ")
                        .append(numericLiteral(breakdown.getMin())).append(" AND ").append(numericLiteral(breakdown.getMax()))
                        .append(" THEN '").append(stringLiteral(breakdown.getIndex())).append("' "));
                query.append(" ELSE 'DIGER' END ");
                break;
            }
            case "hours": {
                // Hour ranges use only each breakdown's max. Each range starts at the previous
                // max, beginning at 0, which is held in an AtomicInteger because the lambda cannot
                // reassign a local variable.
                AtomicInteger previousMax = new AtomicInteger();
                breakdownList.forEach(breakdown -> {
                    String min = String.format("%02d:00:00",previousMax.get());
                    // Integer.parseInt needs an integer max, and %02d pads it, so 8 becomes
                    // 08:00:00.
                    String max = String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                    // 24:00:00 is not a valid TIME, so the last range ends at 23:59:59. Maxes 8,
                    // 12 and 24 give 00:00:00-08:00:00, 08:00:00-12:00:00 and 12:00:00-23:59:59.
                    if(max.equals("24:00:00") ) max = "23:59:59" ;

                    query.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN '").append(min).append("' AND '")
                            .append(max).append("'").append(" THEN '").append(stringLiteral(breakdown.getIndex())).append("' ");

                    // Stored after the branch is written, so the next range starts where this one
                    // ended.
                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                });
                // Hours use 'Other' as the fallback label instead of 'DIGER'.
                query.append(" ELSE 'Other' END ");
                break;
            }
            default: break;
        }
         return query.toString();
    }

    /**
     * Writes a value as a plain decimal literal. String.valueOf turns null into "null", which
     * BigDecimal rejects with NumberFormatException, as it does any non-numeric text.
     */
    private static String numericLiteral(Object value) {
        return new BigDecimal(String.valueOf(value).trim()).toPlainString();
    }

    /**
     * Escapes a value for a single-quoted SQL string by doubling quotes, so a'b becomes a''b; null
     * becomes the text null.
     */
    private static String stringLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns extra GROUP BY columns, each string starting with a comma so it can follow the
     * caller's own grouping. The user column matches the direction's table, and the columns mirror
     * what getRowDetailColumnName and getRowDetailTableJoin reference; for example, INCOMING with
     * title gives ", ic.USERID, TITLE ".
     */
    public static String getRowDetailGroupByClause(String rowDetail,String direction) {
        if(Objects.isNull(rowDetail))
            return "";
        switch (direction){
            case "INCOMING":
                 switch (rowDetail){
                 case "noteHeader": return ", ic.USERID, nn.NOTEID, HEADER ";
                 case "title":  return ", ic.USERID, TITLE ";
                 case "userType":  return ", ic.USERID, TYPENAME ";
                 case "duration": return ", ic.USERID, DURATION ";
                 // hours and days both group by the raw STARTDATETIME, since their label
                 // expressions are computed from it.
                 case "hours":
                 case "days": return ", ic.USERID,STARTDATETIME ";
                 // Ring and total duration labels use DURATION, STARTDATETIME and ENDDATETIME, so
                 // all three are grouped.
                 case "ringDuration":
                 case "totalDuration": return ", ic.USERID, DURATION, STARTDATETIME, ENDDATETIME ";
                 // Months and quarters also group by Year, which the caller's query must provide.
                 case "months": return ", ic.USERID,DATEPART(MM, D.[Date]),Year ";
                 case "quarters": return ", ic.USERID,DATEPART(QQ, D.[Date]),Year ";
                 case "callType": return ", ic.CALLTYPE,ic.USERID ";
                 case "callDir": return ", ic.USERID,CALLDIRTYPE ";
                 default: return "";
             }
            case "STARTERINTERNAL":
                switch (rowDetail){
                    case "noteHeader": return ", ints.STARTERUSERID, nn.NOTEID, HEADER ";
                    case "title":  return ", ints.STARTERUSERID, TITLE ";
                    case "userType":  return ", ints.STARTERUSERID, TYPENAME ";
                    case "duration": return ", ints.STARTERUSERID, DURATION ";
                    case "hours":
                    case "days": return ", ints.STARTERUSERID,STARTDATETIME ";
                    case "ringDuration":
                    case "totalDuration": return ", ints.STARTERUSERID, DURATION, STARTDATETIME, ENDDATETIME ";
                    case "months": return ", ints.STARTERUSERID, DATEPART(MM, D.[Date]),Year ";
                    case "quarters": return ", ints.STARTERUSERID, DATEPART(QQ, D.[Date]),Year ";
                    // Internal calls are grouped by the company ids that getCallTypeBreakdown
                    // compares, instead of a CALLTYPE column.
                    case "callType": return ", STARTERCOMPANYID,ENDCOMPANYID,ints.STARTERUSERID  ";
                    case "callDir": return ", ints.STARTERUSERID,CALLDIRTYPE ";
                    default: return "";
                }
            case "ENDINTERNAL":
                    switch (rowDetail){
                    case "noteHeader": return ", inte.ENDUSERID, nn.NOTEID, HEADER ";
                    case "title":  return ", inte.ENDUSERID, TITLE ";
                    case "userType":  return ", inte.ENDUSERID, TYPENAME ";
                    case "duration": return ", inte.ENDUSERID, DURATION ";
                    case "hours":
                    case "days": return ", inte.ENDUSERID,STARTDATETIME ";
                    case "ringDuration":
                    case "totalDuration": return ", inte.ENDUSERID, DURATION, STARTDATETIME, ENDDATETIME ";
                    case "months": return ", inte.ENDUSERID,DATEPART(MM, D.[Date]),Year ";
                    case "quarters": return ", inte.ENDUSERID,DATEPART(QQ, D.[Date]),Year ";
                    case "callType": return ", STARTERCOMPANYID,ENDCOMPANYID,inte.ENDUSERID  ";
                    case "callDir": return ",inte.ENDUSERID,CALLDIRTYPE ";
                    default: return "";
                }
            case "OUTGOING":
                switch (rowDetail){
                    case "noteHeader": return ", oc.USERID, nn.NOTEID, HEADER ";
                    case "title":  return ", oc.USERID, TITLE ";
                    case "userType":  return ", oc.USERID, TYPENAME ";
                    case "duration": return ", oc.USERID, DURATION ";
                    case "hours":
                    case "days": return ", oc.USERID,STARTDATETIME ";
                    case "ringDuration":
                    case "totalDuration": return ", oc.USERID, DURATION, STARTDATETIME, ENDDATETIME ";
                    case "months": return ", oc.USERID,DATEPART(MM, D.[Date]),Year ";
                    case "quarters": return ", oc.USERID,DATEPART(QQ, D.[Date]),Year ";
                    case "callType": return ", oc.CALLTYPE,oc.USERID ";
                    case "callDir": return ", oc.USERID,CALLDIRTYPE ";
                    default: return "";
                }
            default: return "";
        }
    }

    /**
     * Translates a direction label produced by getCallDirectionBreakdown. In allCallDirections
     * mode the label is split on a space: the code picks the CallDirection distance type, and the
     * second part is a bundle key, so "3 Outgoing" gives the Outgoing translation followed by the
     * MOBILE label. Codes 6 and 7 are internal; anything else gives Other. In other modes the
     * label itself is the key. A null or blank label yields null.
     */
    public static String getCallDirectionDetailTitle(String detail,CallListReportNuxtRequest request){
        User user = ContextManager.get().getUser();
        // The bundle follows the current user's locale, and getString throws
        // MissingResourceException for a label that is not a key.
        ResourceBundle BUNDLE = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        if(Objects.nonNull(detail) && !detail.isBlank()){
            if("allCallDirections".equals(request.getCallDirectionDetail())){
                String[] callDirection = detail.split(" ");
                String directionCode = callDirection[0].trim();
                String countryOrLabel = callDirection.length > 1 ? callDirection[1] : "";
                 switch (directionCode) {
                   case "0": return BUNDLE.getString(countryOrLabel)+" "+BUNDLE.getString(CallDirection.UNKNOWN.getValue());
                   case "1": return BUNDLE.getString(countryOrLabel)+" "+ BUNDLE.getString(CallDirection.SHORT_DISTANCE.getValue());
                   case "2": return BUNDLE.getString(countryOrLabel)+" "+ BUNDLE.getString(CallDirection.LONG_DISTANCE.getValue());
                   case "3": return BUNDLE.getString(countryOrLabel)+" "+ BUNDLE.getString(CallDirection.MOBILE.getValue());
                   case "4": return BUNDLE.getString(countryOrLabel)+" "+ BUNDLE.getString(CallDirection.INTERNATIONAL.getValue());
                   case "5": return BUNDLE.getString(countryOrLabel)+" "+ BUNDLE.getString(CallDirection.SERVICE.getValue());
                   case "6": return BUNDLE.getString("Outgoing_Internal");
                   case "7": return BUNDLE.getString("Incoming_Internal");
                   default: return  BUNDLE.getString("Other");
               }
            }
            else return BUNDLE.getString(detail);
        }
        return null;
    }

    /**
     * Maps a call type index to a fixed display label. Indices outside 0 to 8 share the label of
     * index 0.
     */
    public static String getCallTypeDetailTitle(String index) {
        switch (index){
            case "0": return "Tan\u0131ms\u0131z";
            case "1": return "\u0130\u015f Numaralar\u0131";
            case "2": return "\u015eube";
            case "3": return "Personel";
            case "4": return "Grup \u015eirket";
            case "5": return "Grup Personel";
            case "6": return "\u00d6zel";
            case "7": return "Yasak Numara";
            case "8": return "Bilinmeyen";
            default: return "Tan\u0131ms\u0131z";
        }
    }

    /**
     * Formats value as a percentage of baseValue with digit decimals and a "%" suffix. The
     * division is done in float, and a zero base gives 0 instead of dividing by zero; for example,
     * 25 of 200 gives 12.5 before formatting.
     */
    public static String percentFormat( long value,  float baseValue, int digit) {
        float percentage = 0;
        if (baseValue != 0)
            percentage = (value / baseValue) * 100f;
        String percentString = Formatter.formatFloatingPointPercentage(Float.toString(percentage),digit);
        percentString = percentString.concat("%");
        return percentString;
    }

    /**
     * Converts user wildcards to SQL LIKE wildcards after trimming: * becomes % and ? becomes _,
     * so " 05*?" becomes "05%_". null becomes an empty string.
     */
    public static String replaceParams(String value) {
        String newValue ="";
        if(Objects.nonNull(value))
            newValue = value.trim().replace("*","%").replace("?","_");
        return newValue;
    }

    /**
     * Appends a zero-filled row for every expected direction label that no row carries in its
     * first cell. Matching is by exact text, so the labels must come from the same bundle that
     * built the rows. New rows are added at the end rather than sorted in.
     */
    public void fillEmptyCallDirections(CallListReportNuxtRequest request, ResourceBundle bundle, List<List<String>> entityDetail, boolean isPerson, boolean isDetails) {
        // Gerçekte var olan alanların isimlerini al (örneğin; Outgoing İçeride, Outgoing Dahilinde, ...)
        List<String> expectedDirections = getExpectedDirections(request, bundle);
        // entityDetail listesindeki alanların isimlerini al
        List<String> foundDirections = entityDetail.stream().map(detail -> detail.get(0)).collect(Collectors.toList());
        // Var olmayan alanların isimlerini belirle
        List<String> missingDirections = expectedDirections.stream().filter(dir -> !foundDirections.contains(dir)).collect(Collectors.toList());
        // Var olmayan alanları kontrol et, eğer yok ise 0 ile doldur
        if (!missingDirections.isEmpty()) {
            // The filler width depends on the report kind and must equal the number of value cells
            // in the existing rows.
            String[] defaultValues = getDefaultValues(isPerson, isDetails);
            missingDirections.forEach(dir -> {
                List<String> newEntry = new ArrayList<>();
                newEntry.add(dir);
                // Each new row is the label followed by the defaults; a person list row, for
                // example, becomes the label plus five cells.
                Collections.addAll(newEntry, defaultValues);
                entityDetail.add(newEntry);
            });
        }
    }

    /**
     * Date-breakdown variant, with a fixed filler of two empty cells and four zeros after the
     * label.
     */
    public void fillEmptyCallDirectionsForDate(CallListReportNuxtRequest request, ResourceBundle bundle, List<List<String>> entityDetail) {
            // Gerçekte var olan alanların isimlerini al (örneğin; Outgoing İçeride, Outgoing Dahilinde, ...)
            List<String> expectedDirections = getExpectedDirections(request, bundle);
            // entityDetail listesindeki alanların isimlerini al
            List<String> foundDirections = entityDetail.stream().map(detail -> detail.get(0)).collect(Collectors.toList());
            // Var olmayan alanların isimlerini belirle
            List<String> missingDirections = expectedDirections.stream().filter(dir -> !foundDirections.contains(dir)).collect(Collectors.toList());
            // Var olmayan alanları kontrol et, eğer yok ise 0 ile doldur
            if (!missingDirections.isEmpty()) {
                String[] defaultValues = {"","","0","0","0", "0"};
                missingDirections.forEach(dir -> {
                    List<String> newEntry = new ArrayList<>();
                    newEntry.add(dir);
                    Collections.addAll(newEntry, defaultValues);
                    entityDetail.add(newEntry);
                });
            }
    }

    /**
     * Lists the translated direction labels a report should show. Direction 1 means outgoing only,
     * 2 incoming only, and anything else both, incoming first. allCallDirections lists every
     * distance type per side; internal splits each side into external and internal when internal
     * calls are shown; other modes give only Incoming or Outgoing.
     */
    private List<String> getExpectedDirections(CallListReportNuxtRequest request, ResourceBundle bundle) {
        Integer direction = request.getDirection();
        boolean showInternal = request.isShowInternalCalls();
        String showDetails = request.getCallDirectionDetail();
        List<String> directions = new ArrayList<>();
        // Gerçekte var olan alanların isimlerini al (örneğin; Outgoing İçeride, Outgoing Dahilinde, ...)
        switch (showDetails){
            case "allCallDirections":{
                if(direction == 1){
                    directions.addAll(getOutgoingDirections(bundle,showInternal));
                }
                else if(direction == 2){
                    directions.addAll(getIncomingDirections(bundle,showInternal));
                }
                else {
                    directions.addAll(getIncomingDirections(bundle,showInternal));
                    directions.addAll(getOutgoingDirections(bundle,showInternal));
                }
                break;
            }
            case "internal" :{
                // When internal calls are not shown, the internal mode falls back to the plain
                // side label.
                if(direction == 1 ) {
                    if(showInternal) {
                        directions.add(bundle.getString("Outgoing_external"));
                        directions.add(bundle.getString("Outgoing_Internal"));
                    }else directions.add(bundle.getString("Outgoing"));
                }
                else if(direction == 2 ){
                    if(showInternal){
                        directions.add(bundle.getString("Incoming_external"));
                        directions.add(bundle.getString("Incoming_Internal"));
                    }else directions.add(bundle.getString("Incoming"));
                }
                else {
                    if(showInternal){
                        directions.add(bundle.getString("Incoming_external"));
                        directions.add(bundle.getString("Incoming_Internal"));
                        directions.add(bundle.getString("Outgoing_external"));
                        directions.add(bundle.getString("Outgoing_Internal"));
                    }else {
                        directions.add(bundle.getString("Incoming"));
                        directions.add(bundle.getString("Outgoing"));
                    }
                }
                break;
            }
            default:{
                if(direction == 1 ) {
                    directions.add(bundle.getString("Outgoing"));
                }
                else if(direction == 2 ) {
                    directions.add(bundle.getString("Incoming"));
                }
                else {
                    directions.add(bundle.getString("Incoming"));
                    directions.add(bundle.getString("Outgoing"));
                }
            }
        }
        return directions;
    }

    /**
     * Six labels, one per CallDirection distance type, each "Incoming <type>", plus
     * Incoming_Internal when internal calls are included. They are built the same way
     * getCallDirectionDetailTitle builds its titles, so the exact-text comparison in
     * fillEmptyCallDirections can find them.
     */
    private List<String> getIncomingDirections(ResourceBundle bundle,boolean internal) {
        List<String> directions = new ArrayList<>();
        // Gerçekte var olan alanların isimlerini al (örneğin; Outgoing İçeride, Outgoing Dahilinde, ...)
        directions.add(bundle.getString("Incoming")+" "+bundle.getString(CallDirection.UNKNOWN.getValue()) );
        directions.add(bundle.getString("Incoming")+" "+bundle.getString(CallDirection.SHORT_DISTANCE.getValue()));
        directions.add(bundle.getString("Incoming")+" "+bundle.getString(CallDirection.LONG_DISTANCE.getValue()));
        directions.add(bundle.getString("Incoming")+" "+bundle.getString(CallDirection.MOBILE.getValue()));
        directions.add(bundle.getString("Incoming")+" "+bundle.getString(CallDirection.INTERNATIONAL.getValue()));
        directions.add(bundle.getString("Incoming")+" "+bundle.getString(CallDirection.SERVICE.getValue()));
        if(internal) directions.add(bundle.getString("Incoming_Internal"));
        return directions;
    }

    /**
     * Outgoing counterpart, with the same six distance types and Outgoing_Internal when internal
     * calls are included.
     */
    private List<String> getOutgoingDirections(ResourceBundle bundle,boolean internal) {
        List<String> directions = new ArrayList<>();
        // Gerçekte var olan alanların isimlerini al (örneğin; Outgoing İçeride, Outgoing Dahilinde, ...)
        directions.add(bundle.getString("Outgoing")+" "+bundle.getString(CallDirection.UNKNOWN.getValue()) );
        directions.add(bundle.getString("Outgoing")+" "+ bundle.getString(CallDirection.SHORT_DISTANCE.getValue()));
        directions.add(bundle.getString("Outgoing")+" "+ bundle.getString(CallDirection.LONG_DISTANCE.getValue()));
        directions.add(bundle.getString("Outgoing")+" "+ bundle.getString(CallDirection.MOBILE.getValue()));
        directions.add(bundle.getString("Outgoing")+" "+ bundle.getString(CallDirection.INTERNATIONAL.getValue()));
        directions.add(bundle.getString("Outgoing")+" "+bundle.getString(CallDirection.SERVICE.getValue()));
        if(internal) directions.add(bundle.getString("Outgoing_Internal"));
        return directions;
    }

    /**
     * Filler cells for a missing direction row: 5 for person lists, 4 for organization lists, 24
     * for detailed person reports and 23 for detailed organization reports, with empty strings,
     * zeros and "-" in fixed positions. These counts must follow the column layout of the rows
     * produced for each report.
     */
    private String[] getDefaultValues(boolean isPerson, boolean isDetails) {
        // Eksik alanlar için, kişi ve detay durumuna göre doldurulacak varsayılan değerleri belirle
        if(isPerson){
            if(!isDetails) return new String[]{"", "","0", "0", "0"};
            return new String[]{"", "", "","","", "0", "0", "-", "0", "0", "-", "0", "-", "0", "0", "-", "0", "-", "0", "-", "0", "0", "0", "0"};
        }else {
            if(!isDetails) return new String[]{ "0", "0", "0", "0"};
            return new String[]{"","0", "0", "0", "-", "0", "0", "-", "0", "-", "0", "0", "-", "0", "-", "0", "-", "0", "0", "0", "0", "0", "0"};
        }
    }

    /**
     * Returns the translated title of a company breakdown report for request.getDetail(). Unknown
     * details give an empty title, and a missing bundle key throws MissingResourceException.
     */
    public String getCompanyMetaName(CallListReportNuxtRequest request, ResourceBundle bundle) {
        return switch (request.getDetail()) {
            case "noteHeader" ->  bundle.getString("company_note_header_breakdown");
            case "callType" -> bundle.getString("company_call_type_breakdown");
            case "callDir"-> bundle.getString("company_call_dir_breakdown");
            case "dirLabel" ->bundle.getString("company_dir_label_breakdown");
            case "duration" -> bundle.getString("company_duration_breakdown");
            case "title" ->bundle.getString("company_title_breakdown");
            case "userType" ->bundle.getString("company_user_type_breakdown");
            case "ringDuration" ->bundle.getString("company_ring_duration_breakdown");
            case "totalDuration" ->bundle.getString("company_total_duration_breakdown");
            case "hours" ->bundle.getString("company_hours_breakdown");
            case "days" ->bundle.getString("company_days_breakdown");
            case "months" ->bundle.getString("company_months_breakdown");
            case "quarters" ->bundle.getString("company_quarters_breakdown");
            case "years" ->bundle.getString("company_years_breakdown");
            default ->  "";
        };
    }

    /**
     * Site counterpart, reading site_ keys.
     */
    public String getSiteMetaName(CallListReportNuxtRequest request, ResourceBundle bundle) {
        return switch (request.getDetail()) {
            case "noteHeader" ->  bundle.getString("site_note_header_breakdown");
            case "callType" -> bundle.getString("site_call_type_breakdown");
            case "callDir"-> bundle.getString("site_call_dir_breakdown");
            case "dirLabel" ->bundle.getString("site_dir_label_breakdown");
            case "duration" -> bundle.getString("site_duration_breakdown");
            case "title" ->bundle.getString("site_title_breakdown");
            case "userType" ->bundle.getString("site_user_type_breakdown");
            case "ringDuration" ->bundle.getString("site_ring_duration_breakdown");
            case "totalDuration" ->bundle.getString("site_total_duration_breakdown");
            case "hours" ->bundle.getString("site_hours_breakdown");
            case "days" ->bundle.getString("site_days_breakdown");
            case "months" ->bundle.getString("site_months_breakdown");
            case "quarters" ->bundle.getString("site_quarters_breakdown");
            case "years" ->bundle.getString("site_years_breakdown");
            default ->  "";
        };
    }

    /**
     * Department counterpart, reading department_ keys.
     */
    public String getDepartmentMetaName(final CallListReportNuxtRequest request, final ResourceBundle bundle) {

            return switch (request.getDetail()) {
                case "noteHeader" -> bundle.getString("department_note_header_breakdown");
                case "callType" -> bundle.getString("department_call_type_breakdown");
                case "callDir" -> bundle.getString("department_call_dir_breakdown");
                case "dirLabel" -> bundle.getString("department_dir_label_breakdown");
                case "duration" -> bundle.getString("department_duration_breakdown");
                case "title" -> bundle.getString("department_title_breakdown");
                case "userType" -> bundle.getString("department_user_type_breakdown");
                case "ringDuration" -> bundle.getString("department_ring_duration_breakdown");
                case "totalDuration" -> bundle.getString("department_total_duration_breakdown");
                case "hours" -> bundle.getString("department_hours_breakdown");
                case "days" -> bundle.getString("department_days_breakdown");
                case "months" -> bundle.getString("department_months_breakdown");
                case "quarters" -> bundle.getString("department_quarters_breakdown");
                case "years" -> bundle.getString("department_years_breakdown");
                default -> "";

            };

    }

    /**
     * Person counterpart. It has no title or userType case, so those details give an empty title.
     */
    public String getPersonMetaName(final CallListReportNuxtRequest request, final ResourceBundle bundle) {

            return switch (request.getDetail()) {
                case "noteHeader" -> bundle.getString("person_note_header_breakdown");
                case "callType" -> bundle.getString("person_call_type_breakdown");
                case "callDir" -> bundle.getString("person_call_dir_breakdown");
                case "dirLabel" -> bundle.getString("person_dir_label_breakdown");
                case "duration" -> bundle.getString("person_duration_breakdown");
                case "ringDuration" -> bundle.getString("person_ring_duration_breakdown");
                case "totalDuration" -> bundle.getString("person_total_duration_breakdown");
                case "hours" -> bundle.getString("person_hours_breakdown");
                case "days" -> bundle.getString("person_days_breakdown");
                case "months" -> bundle.getString("person_months_breakdown");
                case "quarters" -> bundle.getString("person_quarters_breakdown");
                case "years" -> bundle.getString("person_years_breakdown");
                default -> "";
            };


    }

    /**
     * Chooses the report title. The base title depends on the organization level. A breakdown
     * without a custom date column returns the level's breakdown name; a breakdown with a custom
     * date column builds a metric title when the column is a valid metric for the level and list
     * kind. Every other combination returns the base title.
     */
    public String getCallMetaName(
        final CallListReportNuxtRequest request,
        final ResourceBundle bundle,
        final String organization,
        final boolean isList) {

        String baseKey;
        if ("person".equalsIgnoreCase(organization)) {
            baseKey = bundle.getString("call_report_name_person");
        } else if ("department".equalsIgnoreCase(organization)) {
            baseKey = bundle.getString("call_report_name_department");
        } else if ("site".equalsIgnoreCase(organization)) {
            baseKey = bundle.getString("call_report_name_site");
        } else {
            baseKey = bundle.getString("call_report_name_company");
        }

        final var column = request.getCustomDateColumn();
        final var detail = request.getDetail();

        // Checked first: a detail with no custom date column is a plain breakdown, named by the
        // level-specific helper.
        if (!StringUtils.hasLength(column) && StringUtils.hasLength(detail)) {
            return switch (organization.toLowerCase()) {
                case "person" -> getPersonMetaName(request, bundle);
                case "department" -> getDepartmentMetaName(request, bundle);
                case "site" -> getSiteMetaName(request, bundle);
                default -> getCompanyMetaName(request, bundle);
            };
        }

        if (StringUtils.hasLength(column) && StringUtils.hasLength(detail)) {
            final List<String> validColumns;

            if ("person".equalsIgnoreCase(organization)) {

                // Person reports use the person metric lists, and isList picks the call-list list
                // over the detailed one.
                validColumns = isList ? ORG_CALL_PERSON_VALUE_FILTER_COLUMNS : ORG_CALL_DETAIL_PERSON_VALUE_FILTER_COLUMNS;
            } else {
                validColumns = isList ? ORG_CALL_ALL_VALUE_FILTER_COLUMNS: ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS;
            }


            // A custom date column that is not a metric for this level keeps the base title.
            if (!validColumns.contains(column)) return baseKey;

            final var metricKey = "metric_" + column;
            final var metricName = bundle.containsKey(metricKey) ? bundle.getString(metricKey) : "";

            final var orgKey = "organization_" + organization.toLowerCase();
            final var orgName = bundle.containsKey(orgKey) ? bundle.getString(orgKey) : "";

            final var detailKey = "detail_" + detail.toLowerCase();
            final var detailName = bundle.containsKey(detailKey) ? bundle.getString(detailKey) : "";

            // All three parts must be translated before the pattern is used. For example, the
            // translations of metric_duration, organization_site and detail_days replace
            // __metric__, __organization__ and __detail__ in distribution_title_pattern.
            if (StringUtils.hasLength(metricName) && StringUtils.hasLength(orgName) && StringUtils.hasLength(detailName)) {
                String pattern = bundle.getString("distribution_title_pattern");
                return pattern.replace("__metric__", metricName)
                    .replace("__organization__", orgName)
                    .replace("__detail__", detailName);
            }

            String metaName = null;
            // Fallback when a part has no translation: a per-metric title keyed by the detail
            // unit, or the base title when none applies.
            switch (column) {
                case "callCount" -> metaName = getMetaByDetail(bundle, detail, "call_count_meta_name_by_");
                case "legCount" -> metaName = getMetaByDetail(bundle, detail, "leg_count_meta_name_by_");
                case "duration" -> metaName = getMetaByDetail(bundle, detail, "duration_meta_name_by_");
                case "cost" -> metaName = getMetaByDetail(bundle, detail, "cost_meta_name_by_");
                case "answeredCallCount" -> metaName = getMetaByDetail(bundle, detail, "answered_call_count_meta_name_by_");
                case "missedCallCount" -> metaName = getMetaByDetail(bundle, detail, "missed_call_count_meta_name_by_");
                case "unansweredCallCount" -> metaName = getMetaByDetail(bundle, detail, "unanswered_call_count_meta_name_by_");
                case "shortDurationCallCount" -> metaName = getMetaByDetail(bundle, detail, "short_duration_call_count_meta_name_by_");
                case "busyCount" -> metaName = getMetaByDetail(bundle, detail, "busy_count_meta_name_by_");
                case "faultCount" -> metaName = getMetaByDetail(bundle, detail, "fault_count_meta_name_by_");
                default -> {
                }
            }
            return StringUtils.hasLength(metaName) ? metaName : baseKey;
        }
        return baseKey;
    }

    /**
     * Resolves a per-detail title by appending day, hour or month to baseKey. Other details give
     * null, which makes getCallMetaName fall back to its base title. Unlike the containsKey checks
     * above, getString here throws if the key is missing.
     */
    private String getMetaByDetail(ResourceBundle bundle, String detail, String baseKey) {
        return switch (detail) {
            case "days" -> bundle.getString(baseKey + "day");
            case "hours" -> bundle.getString(baseKey + "hour");
            case "months" -> bundle.getString(baseKey + "month");
            default -> null;
        };
    }

    /**
     * Validates custom formula columns and stores their definitions and SQL metadata on the
     * request. The static helpers read the resulting optional values from query results into
     * ReportModel. Instance methods need the request and caller given to the two-argument
     * constructor.
     */
    @Service
    public static class CustomColumnBuilder {

        /**
         * The request being validated, which is also where the builder writes its results.
         */
        private CallListReportNuxtRequest request;
        /**
         * The report service class that decides which SQL tables customColumnMetaFactory chooses.
         */
        private Class<?> caller;

        /**
         * True when both lists are absent or have the same size. && binds tighter than ||, so this
         * reads (both null) || (sizes equal). transmuteCustomColumnFilters calls it only after
         * checking that both lists are non-empty.
         */
        private boolean doesCustomColumnIndicesMatch() {
            return request.getCustomColumnNames() == null && request.getCustomFormulas() == null
                    || request.getCustomColumnNames().size() == request.getCustomFormulas().size();
        }

        /**
         * True when there are no names or when every name is non-blank after strip; [" A ", "  "]
         * fails because the second name strips to nothing.
         */
        private boolean isColumnNameNonEmpty() {
            return CollectionUtils.isEmpty(request.getCustomColumnNames())
                    || request.getCustomColumnNames().stream().map(String::strip).noneMatch(String::isEmpty);
        }

        /**
         * The same rule applied to the formulas.
         */
        private boolean isColumnFormulaNonEmpty() {
            return CollectionUtils.isEmpty(request.getCustomFormulas())
                    || request.getCustomFormulas().stream().map(String::strip).noneMatch(String::isEmpty);
        }

        // Picks the SQL column maps that match the calling report service
        private void customColumnMetaFactory() {
            // Summary organization services get the list tables. Without a detail the custom
            // formula reads aggregates and the count query is separate; with a detail it reads row
            // columns. The grand total always uses the aggregate table.
            if (this.caller.equals(SummaryCompanyCallNuxtService.class) ||
                    this.caller.equals(SummarySiteCallNuxtService.class) ||
                    this.caller.equals(SummaryDepartmentCallNuxtService.class)) {
                this.request.setCustomColumnMeta(CustomColumnMeta.builder()
                        .caller(this.caller)
                        .customColumnDataTypes(CL_DATA_TYPE_MAP)
                        .customColumnSqlNames((Objects.isNull(this.request.getDetail()))
                                ? CALL_LIST_ORG_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP
                                : CALL_LIST_ORG_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .grandTotalCustomColumnSqlNames(CALL_LIST_ORG_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .detailCustomColumnSqlNames(CALL_LIST_ORG_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .detailGrandTotalCustomColumnSqlNames(CALL_LIST_ORG_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .isCountQuerySeparate(Objects.isNull(this.request.getDetail()))
                        .build()
                );
            }
            // The summary person service gets the person list tables under the same detail rule.
            if (this.caller.equals(SummaryPersonCallNuxtService.class)) {
                this.request.setCustomColumnMeta(CustomColumnMeta.builder()
                        .caller(this.caller)
                        .customColumnDataTypes(CL_DATA_TYPE_MAP)
                        .customColumnSqlNames((Objects.isNull(this.request.getDetail()))
                                ? CALL_LIST_PERSON_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP
                                : CALL_LIST_PERSON_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .grandTotalCustomColumnSqlNames(CALL_LIST_PERSON_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .detailCustomColumnSqlNames(CALL_LIST_PERSON_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .detailGrandTotalCustomColumnSqlNames(CALL_LIST_PERSON_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .isCountQuerySeparate(Objects.isNull(this.request.getDetail()))
                        .build()
                );
            }
            // Detailed organization services get the detailed tables, with the count-query
            // aggregates for grand totals.
            if (this.caller.equals(DetailedCompanyCallNuxtService.class) ||
                    this.caller.equals(DetailedSiteCallNuxtService.class) ||
                    this.caller.equals(DetailedDepartmentCallNuxtService.class)) {
                this.request.setCustomColumnMeta(CustomColumnMeta.builder()
                        .caller(this.caller)
                        .customColumnDataTypes(CL_DATA_TYPE_MAP)
                        .customColumnSqlNames((Objects.isNull(this.request.getDetail()))
                                ? CALL_DETAILS_ORG_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP
                                : CALL_DETAILS_ORG_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .grandTotalCustomColumnSqlNames(CALL_DETAILS_ORG_COUNT_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .detailCustomColumnSqlNames(CALL_DETAILS_ORG_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .detailGrandTotalCustomColumnSqlNames(CALL_DETAILS_ORG_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .isCountQuerySeparate(Objects.isNull(this.request.getDetail()))
                        .build()
                );
            }
            // A caller outside these eight services leaves the request's custom column meta unset.
            if (this.caller.equals(DetailedPersonCallNuxtService.class)) {
                this.request.setCustomColumnMeta(CustomColumnMeta.builder()
                        .caller(this.caller)
                        .customColumnDataTypes(CL_DATA_TYPE_MAP)
                        .customColumnSqlNames((Objects.isNull(this.request.getDetail()))
                                ? CALL_DETAILS_PERSON_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP
                                : CALL_DETAILS_PERSON_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .grandTotalCustomColumnSqlNames(CALL_DETAILS_PERSON_COUNT_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .detailCustomColumnSqlNames(CALL_DETAILS_PERSON_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .detailGrandTotalCustomColumnSqlNames(CALL_DETAILS_PERSON_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP)
                        .isCountQuerySeparate(Objects.isNull(this.request.getDetail()))
                        .build()
                );
            }
        }

        /**
         * Validates the request's custom columns and, if they are valid, installs their
         * definitions. Checks run in order: no blank name or formula, equal list sizes, no
         * comparison characters in a formula, and a non-empty parse by ReportHelper.rangeParser.
         * Each failure throws UnprocessableEntityException with a message in the user's locale.
         * Only then are the definitions built, the SQL metadata chosen and the final definitions
         * resolved by ReportUtility.
         */
        public void transmuteCustomColumnFilters() throws UnprocessableEntityException {

            var bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));

            final List<CustomColumnDefinition> initialColumnDefinitions = new ArrayList<>();
            // Blank entries are rejected before anything else, even when the other list is
            // missing.
            if (!this.isColumnNameNonEmpty() || !this.isColumnFormulaNonEmpty()) {
                throw new UnprocessableEntityException(bundle.getString("empty_column_name_or_formula"));
            }

            if (!CollectionUtils.isEmpty(this.request.getCustomColumnNames()) && !CollectionUtils.isEmpty(this.request.getCustomFormulas())
                    && !this.doesCustomColumnIndicesMatch()) {
                throw new UnprocessableEntityException(bundle.getString("column_formula_index_mismatch"));
            }

            // Nothing is installed when either list is empty, and hasCustomColumnDefinitions keeps
            // its previous value.
            if (!CollectionUtils.isEmpty(this.request.getCustomColumnNames()) && !CollectionUtils.isEmpty(this.request.getCustomFormulas())) {
                for (int i = 0; i < this.request.getCustomColumnNames().size(); i++) {
                    String rawFormula = this.request.getCustomFormulas().get(i);

                    // Any >, < or = in a formula rejects it, and the error message repeats the raw
                    // formula.
                    if (rawFormula.contains(">") || rawFormula.contains("<") || rawFormula.contains("=") || rawFormula.contains("!=")) {
                        throw new UnprocessableEntityException(String.format("%s %s",
                                bundle.getString("invalid_formula"), rawFormula));
                    }
                    // Only the first parsed formula is kept for each column; an empty parse result
                    // is rejected like a comparison.
                    final List<String> formulas = ReportHelper.rangeParser(this.request.getCustomFormulas().get(i));
                    if (CollectionUtils.isEmpty(formulas)) {
                        throw new UnprocessableEntityException(String.format("%s %s",
                                bundle.getString("invalid_formula"), rawFormula));
                    }
                    // Names and formulas are paired by index, which the size check above makes
                    // possible.
                    initialColumnDefinitions.add(
                            CustomColumnDefinition.builder()
                                    .columnName(this.request.getCustomColumnNames().get(i))
                                    .columnFormula(formulas.get(0))
                                    .build()
                    );
                }

                // The initial definitions and the meta must be on the request before
                // ReportUtility.getCustomColumnDefinitions is called, because it receives only the
                // request.
                this.request.setCustomColumnDefinitions(initialColumnDefinitions);
                this.customColumnMetaFactory();

                final List<CustomColumnDefinition> finalCustomColumnDefinitions = ReportUtility.getCustomColumnDefinitions(this.request);


                // If any final definition is invalid, the first invalid formula is reported and
                // the request is not flagged.
                if (!finalCustomColumnDefinitions.isEmpty() &&
                        finalCustomColumnDefinitions.stream().anyMatch(CustomColumnDefinition::isInvalid)) {
                    final var invalidFormula = finalCustomColumnDefinitions.stream().filter(CustomColumnDefinition::isInvalid)
                            .map(CustomColumnDefinition::getColumnFormula)
                            .findFirst().orElse("");

                    throw new UnprocessableEntityException(
                            String.format("%s %s", bundle.getString("invalid_column_name"), invalidFormula));
                }

                // The flag turns on optional-column filters and result reading later, so it is set
                // only together with the validated definitions.
                if (!finalCustomColumnDefinitions.isEmpty()) {
                    this.request.setHasCustomColumnDefinitions(true);
                    this.request.setCustomColumnDefinitions(finalCustomColumnDefinitions);
                }
            }
        }

        // Reads up to five custom columns: the plain column, its "GRANDTOTAL"-prefixed total and its "DETAIL"-suffixed value.
        public static void resolveOptionalColumnValues(CallListReportNuxtRequest request, ReportModel report, ResultSet resultSet, boolean isAllTogether, boolean isCount) throws SQLException {
            // Without validated custom columns there is nothing to read, and the report's optional
            // collectors are left untouched.
            if (!request.isHasCustomColumnDefinitions()) {
                return;
            }
            // A missing digit setting means zero decimals for percentages and durations;
            // formatFloatingPoint below still receives the raw, possibly null, setting.
            Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;
            // At most five values are read, matching the five optional slots of ReportModel.
            int numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
            boolean hasDetail = Objects.nonNull(request.getDetail());

            Object[] optionalValues = new Object[numOptionalColumns];
            Object[] optionalDetailValues = new Object[numOptionalColumns];
            Object[] grandTotalOptionalValues = new Object[numOptionalColumns];

            // For each column, isAllTogether reads every kind of value; otherwise a count row
            // reads only the GRANDTOTAL value and a data row only the plain value. The DETAIL
            // value is read whenever the request has a detail.
            for (int j = 0; j < numOptionalColumns; j++) {
                String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                // A % in the column name marks a rate, which is shown as a percentage of the
                // stored fraction.
                boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                // customTotalType 0 hides empty grand totals: a null or zero total becomes null
                // instead of zero.
                boolean isHideGrandTotals = Objects.nonNull(request.getCustomColumnDefinitions().get(j).getCustomTotalType())
                        && request.getCustomColumnDefinitions().get(j).getCustomTotalType().equals(0);

                // A switch on a null String throws NullPointerException, so a missing base type is
                // replaced by an empty string, which reaches the default case. The request's
                // definition is changed in place.
                if(Objects.isNull(request.getCustomColumnDefinitions().get(j).getBaseColumnDataType())){
                    request.getCustomColumnDefinitions().get(j).setBaseColumnDataType("");
                }

                switch (request.getCustomColumnDefinitions().get(j).getBaseColumnDataType()) {
                    case "double":
                        if (isAllTogether || !isCount) {
                            // Both null and 0.0 give 0.0. getObject is checked first because
                            // getDouble returns 0 for SQL NULL.
                            optionalValues[j] = (resultSet.getObject(columnPlaceholderName) == null || resultSet.getDouble(columnPlaceholderName) == 0.0)
                                    ? 0.0
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)),
                                    request.getDigitsAfterFloatPoint());
                            if (optionalValues[j] != null && isRate) {
                                // The rate is scaled from the unrounded value, so rounding happens
                                // only after the multiplication by 100. For example, 0.125 becomes
                                // 12.5 before the percentage formatting and the "%" suffix.
                                optionalValues[j] = Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble(columnPlaceholderName) * 100), digit) + "%";
                            }
                        }

                        if (isAllTogether || isCount) {
                            // Grand totals follow the same rule, except that a hidden total stays
                            // null and is not turned into a percentage.
                            grandTotalOptionalValues[j] = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null || resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0.0)
                            ? isHideGrandTotals ? null : 0.0
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)),
                                    request.getDigitsAfterFloatPoint());
                            if (grandTotalOptionalValues[j] != null && isRate) {
                                grandTotalOptionalValues[j] = Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) * 100), digit) + "%";
                            }
                        }

                        if (hasDetail) {
                            // The DETAIL column is read only when the request has a detail.
                            optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") == null || resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0.0)
                                    ? 0.0
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName + "DETAIL")),
                                    request.getDigitsAfterFloatPoint());
                            if (optionalDetailValues[j] != null && isRate) {
                                optionalDetailValues[j] = Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble(columnPlaceholderName + "DETAIL") * 100), digit) + "%";
                            }
                        }
                        break;

                    case "duration":
                        if (isAllTogether || !isCount) {
                            // Duration values are rounded to digit decimals and then rendered by
                            // DateTimeUtility.setDurationOfReports for the request's duration
                            // type; null and zero both render as a zero duration.
                            optionalValues[j] = (resultSet.getObject(columnPlaceholderName) == null || resultSet.getDouble(columnPlaceholderName) == 0.0)
                                    ? DateTimeUtility.setDurationOfReports(
                                    Double.valueOf(Formatter.formatFloatingPoint(Double.toString(0), digit)),
                                    request.getDurationType(),
                                    digit)
                                    : DateTimeUtility.setDurationOfReports(
                                    Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble(columnPlaceholderName)), digit)),
                                    request.getDurationType(),
                                    digit);
                        }

                        if (isAllTogether || isCount) {
                            grandTotalOptionalValues[j] = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null || resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0.0)
                                    ? isHideGrandTotals ? null : DateTimeUtility.setDurationOfReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(0), digit)),
                                    request.getDurationType(),
                                    digit)
                                    : DateTimeUtility.setDurationOfReports(
                                    Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), digit)),
                                    request.getDurationType(),
                                    digit);
                        }

                        if (hasDetail) {
                            optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") == null || resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0.0)
                                    ? DateTimeUtility.setDurationOfReports(
                                    Double.valueOf(Formatter.formatFloatingPoint(Double.toString(0), digit)),
                                    request.getDurationType(),
                                    digit)
                                    : DateTimeUtility.setDurationOfReports(
                                    Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble(columnPlaceholderName + "DETAIL")), digit)),
                                    request.getDurationType(),
                                    digit);
                        }
                        break;

                    case "byte":
                        if (isAllTogether || !isCount) {
                            // Byte sizes use null rather than zero for empty cells and are scaled
                            // by ReportUtility.readableInternetSize to the request's data unit.
                            optionalValues[j] = (resultSet.getObject(columnPlaceholderName) == null || resultSet.getDouble(columnPlaceholderName) == 0.0)
                                    ? null
                                    : ReportUtility.readableInternetSize(resultSet.getDouble(columnPlaceholderName), request.getDataUnit(), request.getDigitsAfterFloatPoint());
                        }

                        if (isAllTogether || isCount) {
                            grandTotalOptionalValues[j] = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null || resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0.0)
                                    ? null
                                    : ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName), request.getDataUnit(), request.getDigitsAfterFloatPoint());
                        }

                        if (hasDetail) {
                            optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") == null || resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0.0)
                                    ? null
                                    : ReportUtility.readableInternetSize(resultSet.getDouble(columnPlaceholderName + "DETAIL"), request.getDataUnit(), request.getDigitsAfterFloatPoint());
                        }
                        break;

                    default:
                        if (isAllTogether || !isCount) {
                            // Other types are read as integers: null or 0 gives the Integer 0, and
                            // anything else gives its decimal text.
                            optionalValues[j] = (resultSet.getObject(columnPlaceholderName) == null || resultSet.getInt(columnPlaceholderName) == 0)
                                    ? 0
                                    : String.valueOf(resultSet.getInt(columnPlaceholderName));
                            if (optionalValues[j] != null && isRate) {
                                // For rates the integer is multiplied by 100, so a stored 1 is
                                // formatted from 100.0; a zero value is also turned into a
                                // percentage string.
                                optionalValues[j] = Formatter.formatFloatingPointPercentage(String.valueOf(Double.parseDouble(optionalValues[j].toString()) * 100), digit) + "%";
                            }
                        }

                        if (isAllTogether || isCount) {
                            // Grand totals follow the same integer rule, with hidden totals left
                            // null.
                            grandTotalOptionalValues[j] = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null || resultSet.getInt("GRANDTOTAL" + columnPlaceholderName) == 0)
                            ? isHideGrandTotals ? null : 0
                                    : String.valueOf(resultSet.getInt("GRANDTOTAL" + columnPlaceholderName));
                            if (grandTotalOptionalValues[j] != null && isRate) {
                                grandTotalOptionalValues[j] = Formatter.formatFloatingPointPercentage(String.valueOf(Double.parseDouble(grandTotalOptionalValues[j].toString()) * 100), digit) + "%";
                            }
                        }

                        if (hasDetail) {
                            optionalDetailValues[j] = (resultSet.getObject(columnPlaceholderName + "DETAIL") == null || resultSet.getInt(columnPlaceholderName + "DETAIL") == 0)
                                    ? 0
                                    : String.valueOf(resultSet.getInt(columnPlaceholderName + "DETAIL"));
                            if (optionalDetailValues[j] != null && isRate) {
                                optionalDetailValues[j] = Formatter.formatFloatingPointPercentage(String.valueOf(Double.parseDouble(optionalDetailValues[j].toString()) * 100), digit) + "%";
                            }
                        }
                        break;
                }
            }

            // The three arrays are stored even when some slots are null, so each index keeps its
            // column position.
            report.setOptionalValueCollector(optionalValues);
            report.setOptionalDetailValueCollector(optionalDetailValues);
            report.setGrandTotalOptionalValueCollector(grandTotalOptionalValues);
        }

        /**
         * Returns the grand total of optional column 1 to 5 as text. Other numbers and null totals
         * give an empty string.
         */
        public static String getOptionalGrandTotal(ReportModel report, int columnNumber) {
            Object grandTotal = null;

            switch (columnNumber) {
                case 1:
                    grandTotal = report.getGrandTotalOptional1();
                    break;
                case 2:
                    grandTotal = report.getGrandTotalOptional2();
                    break;
                case 3:
                    grandTotal = report.getGrandTotalOptional3();
                    break;
                case 4:
                    grandTotal = report.getGrandTotalOptional4();
                    break;
                case 5:
                    grandTotal = report.getGrandTotalOptional5();
                    break;
                default:
                    break;
            }

            return grandTotal == null ? "" : grandTotal.toString();
        }

        /**
         * The same lookup for the detail values of the optional columns.
         */
        public static String getOptionalDetail(ReportModel reportModel, int columnNumber) {
            Object detail = null;

            switch (columnNumber) {
                case 1:
                    detail = reportModel.getOptional1Detail();
                    break;
                case 2:
                    detail = reportModel.getOptional2Detail();
                    break;
                case 3:
                    detail = reportModel.getOptional3Detail();
                    break;
                case 4:
                    detail = reportModel.getOptional4Detail();
                    break;
                case 5:
                    detail = reportModel.getOptional5Detail();
                    break;
                default:
                    break;
            }

            return detail == null ? "" : detail.toString();
        }

        /**
         * Fills the detail slot of a 1-based optional column with a zero of its base type: 0.0 for
         * double, a formatted zero duration for duration, and 0 otherwise. columnNumber indexes
         * the definitions list at columnNumber - 1, so it must be between 1 and the number of
         * definitions.
         */
        public static void setEmptyOptionalDetail(CallListReportNuxtRequest request, ReportModel reportModel, int columnNumber) {
            int digit = Optional.ofNullable(request.getDigitsAfterFloatPoint()).orElse(0);
            String baseType = request.getCustomColumnDefinitions().get(columnNumber - 1).getBaseColumnDataType();

            // Built lazily, so the duration is formatted only when the base type needs it.
            Supplier<Object> durationSupplier = () -> DateTimeUtility.setDurationOfReports(
                    Double.valueOf(Formatter.formatFloatingPoint("0", digit)),
                    request.getDurationType(),
                    digit
            );

            Object value;
            // The base type must not be null; resolveOptionalColumnValues replaces null with an
            // empty string when it reads the same definition.
            switch (baseType) {
                case "double":
                    value = 0.0;
                    break;
                case "duration":
                    value = durationSupplier.get();
                    break;
                default:
                    value = 0;
                    break;
            }

            // Numbers outside 1 to 5 have no setter and leave the model unchanged.
            BiConsumer<ReportModel, Object> setter = getOptionalSetter(columnNumber);
            if (setter != null) {
                setter.accept(reportModel, value);
            }
        }

        /**
         * Maps a 1-based optional column number to its ReportModel detail setter, or to null for
         * any other number.
         */
        private static BiConsumer<ReportModel, Object> getOptionalSetter(int columnNumber) {
            switch (columnNumber) {
                case 1: return ReportModel::setOptional1Detail;
                case 2: return ReportModel::setOptional2Detail;
                case 3: return ReportModel::setOptional3Detail;
                case 4: return ReportModel::setOptional4Detail;
                case 5: return ReportModel::setOptional5Detail;
                default: return null;
            }
        }

        /**
         * Leaves request and caller null, so instance methods need the other constructor.
         */
        public CustomColumnBuilder() {}

        /**
         * Binds the request to validate and the service class that decides the SQL tables.
         */
        public CustomColumnBuilder(final CallListReportNuxtRequest request, final Class<?> caller) {
            this.request = request;
            this.caller = caller;
        }






    }

}
