package com.evberex.communicationsuite.utilities.reports;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import static java.util.Map.entry;

/**
 * Spring bean holding only constants: report column keys, columns closed by default, header
 * groups, per-column format and alignment, and the SQL column fragments each key resolves to. All
 * collections are immutable and built with List.of and Map.ofEntries, which reject null keys and
 * values.
 */
@Component
public class CallListUtil implements LoggerSupport {
  /**
   * Keyword constants carry a leading and trailing space so they can be joined to column names and
   * values without extra separators. For example, "DURATION" + BETWEEN + "10" + AND + "20" gives
   * "DURATION BETWEEN 10 AND 20".
   */
  private static final String WHERE = " WHERE ";
  private static final String NOT_BETWEEN = " NOT BETWEEN ";
  private static final String AND = " AND ";
  private static final String OR = " OR ";

  private static final String BETWEEN = " BETWEEN ";
  public static final String CALL_LIST_ORGANIZATION = "organization";
  public static final String CL_CALLCOUNT = "callCount";
  public static final String CL_HUNTCOUNT = "huntCount";
  public static final String CL_LEGCOUNT = "legCount";
  public static final String CL_NOTE = "note";
  public static final String CL_ENDDATE = "endDate";

  public static final String CL_BILLDATE = "billDate";
  /**
   * Same value as CL_NOTE. Map.ofEntries throws IllegalArgumentException on a duplicate key, so
   * only one of the two may appear as a key in any map built below, or class initialisation fails.
   */
  public static final String CL_TELNOTE = "note";
  public static final String CL_EXTENSION = "extension";
  public static final String CL_EMPLOYEERECORDNUMBER = "employeeRecordNo";
  public static final String CL_DURATION = "duration";

  public static final String CL_USERTITLE = "title";
  public static final String CL_DEPARTMENTNAME = "department";

  public static final String CL_SITENAME = "siteName";
  public static final String CL_SITE = "site";
  /**
   * Same value as CL_DEPARTMENTNAME, so the duplicate-key rule noted at CL_TELNOTE applies.
   */
  public static final String CL_DEPARTMENT = "department";
  public static final String CL_COST = "cost";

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
  public static final String CL_BUSY_RATIO = "busyRatioStr";
  public static final String CL_FAULT_COUNTS = "faultCounts";
  public static final String CL_FAULT_COUNT = "faultCount";
  public static final String CL_FAULT_RATIO = "faultRatio";
  public static final String CL_TERMINATION = "termination";
  public static final String CL_FAULT_RATIO_STR = "faultRatioStr";
  public static final String CL_AVG_DURATION = "avgDuration";
  public static final String CL_AVG_COST = "avgCost";
  public static final String CL_STARTDATE = "startDate";
  public static final String CL_CALLDATE = "callDate";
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
  public static final String CL_FIXEDCOST = "flatRateCalculation";
  public static final String CL_PORT = "port";
  public static final String CL_CALLIDOBJ = "callIdObj";
  public static final String CL_PORTGROUP = "portGroup";
  public static final String CL_ORIGINALCALLEDNUMBER = "originalCalledNumber";
  public static final String CL_LASTREDIRECTDN = "lastRedirectDn";
  /**
   * Same value as CL_PORT_OWNER. The maps below use CL_PORT_OWNER, so adding this constant beside
   * it would be a duplicate key.
   */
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
  public static final String CL_CF1 = "a";
  public static final String CL_CF2 = "b";
  public static final String CL_CF3 = "c";
  public static final String CL_CF4 = "d";
  public static final String CL_CF5 = "e";
  public static final String CL_CF6 = "f";
  public static final String CL_CF7 = "g";
  /**
   * CL_CF8 and CL_CF9 share their values with CL_ORIGINALCALLEDNUMBER and CL_LASTREDIRECTDN. Each
   * pair therefore counts as one key in the maps and lists below.
   */
  public static final String CL_CF8 = "originalCalledNumber";
  public static final String CL_CF9 = "lastRedirectDn";
  public static final String CL_NUMBER = "number";
  public static final String CL_STARTTIME = "startTime";
  public static final String CL_ENDTIME = "endTime";
  public static final String CL_CITY_COUNTRY = "cityCountry";
  public static final String CL_PORT_OWNER = "portOwner";
  public static final String CL_ALL_EMPLOYEERECORDNUMBER = "employeeRecordNumber";
  public static final String CL_UNIQUE_PERSONNEL = "uniquePersonnelCount";
  public static final String CL_AVG_UNIQUE_PERSONNEL = "avgDurationPerPerson";
  public static final String CL_ORGANIZATION_CODE = "organizationCode";
  public static final String CL_OPTIONAL_1_DETAIL_ORG = "optional1";
  public static final String CL_OPTIONAL_2_DETAIL_ORG = "optional2";
  public static final String CL_OPTIONAL_3_DETAIL_ORG = "optional3";
  public static final String CL_OPTIONAL_4_DETAIL_ORG = "optional4";
  public static final String CL_OPTIONAL_5_DETAIL_ORG= "optional5";
  public static final String FORMAT_STRING_VALUE = "string";
  public static final String ALIGN_LEFT_VALUE = "left";
  public static final String FORMAT_DATE_VALUE = "defaultDate";
  public static final String FORMAT_DATETIME_VALUE = "defaultDateTime";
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
   * These lists group row-detail types by the kind of range they split on. "duration" and "title"
   * are also column keys (CL_DURATION, CL_USERTITLE), so a string alone does not tell a row-detail
   * type from a column key.
   */
  public static final List<String> SUB_DETAILS_BY_NUMBER_RANGES = List.of(
          DURATION_ROW_DETAIL_TYPE,
          RING_DURATION_ROW_DETAIL_TYPE,
          TOTAL_DURATION_ROW_DETAIL_TYPE,
          HOURS_ROW_DETAIL_TYPE);

  public static final List<String> SUB_DETAILS_BY_DATE_RANGES = List.of(
          DAYS_ROW_DETAIL_TYPE
  );

  public static final List<String> SUB_DETAILS_BY_MONTH_RANGES = List.of(
          MONTHS_ROW_DETAIL_TYPE
  );

  public static final List<String> SUB_DETAILS_BY_QUARTERS_RANGES = List.of(
          QUARTERS_ROW_DETAIL_TYPE
  );

  public static final List<String> SUB_DETAILS_BY_CALL_TYPE = List.of(
          CALL_TYPE_ROW_DETAIL_TYPE
  );

  public static final List<String> SUB_DETAILS_BY_CALL_DIRECTION = List.of(
          CALL_DIRECTION_ROW_DETAIL_TYPE
  );

  public static final List<String> AVERAGES = List.of(
          CL_AVG_RESPONSE_TIME,
          CL_AVG_UNANSWERED_TIME,
          CL_AVG_DURATION,
          CL_AVG_COST,
          CL_AVG_UNIQUE_PERSONNEL
  );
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
   * Built from AVERAGES and UNANSWERED_DETAILS, so it must stay below both. Static fields
   * initialise in textual order, and moving it above them would stream a null list and fail class
   * loading with a NullPointerException. The two lists share no key today, so the filter keeps all
   * five averages. It only drops a key once that key is added to both lists.
   */
  public static final List<String> DEFAULT_CLOSED_COLUMNS_LIST =
          CallListUtil.AVERAGES
          .stream().filter(e -> !CallListUtil.UNANSWERED_DETAILS.contains(e))
          .toList();

  /**
   * Keys are whole lists, and List equality and hashing go by content and order. A lookup
   * therefore only hits with a list holding the same keys in the same order, such as the AVERAGES
   * constant itself. Both key lists must be declared above this map, since Map.entry rejects a
   * null key.
   */
  public static final Map<List<String>, String> GROUP_TEXTS =
          Map.ofEntries(
                  Map.entry(CallListUtil.AVERAGES, "header_groups_header_averages"),
                  Map.entry(CallListUtil.UNANSWERED_DETAILS, "header_groups_header_unanswered_details")
                  );

  /**
   * Uses the same keying rule as GROUP_TEXTS. Keep the key sets of the two maps in step, so every
   * group that has a text also has an id.
   */
  public static final Map<List<String>, Integer> GROUP_IDS =
          Map.ofEntries(
                  Map.entry(CallListUtil.AVERAGES, 1),
                  Map.entry(CallListUtil.UNANSWERED_DETAILS, 2)
                  );

  /**
   * In this list, CL_CF8 is the same key as CL_ORIGINALCALLEDNUMBER.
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
   * Maps a column key to a format name. Keys are unique by value, not by constant name, so each
   * new key must differ from the values already listed. The map is immutable, and a lookup on an
   * absent key returns null. Date columns use FORMAT_DATE_VALUE and the bill date uses
   * FORMAT_DATETIME_VALUE, while start and end times stay strings.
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
   * Holds the same keys as the format map plus CL_CALLDATE. Keep both maps in step when adding a
   * column.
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

  public static final Map<String, String> CALL_REPORTS_DURATION_COLUMN_FORMAT = Map.ofEntries(
          entry(CL_DURATION, FORMAT_STRING_VALUE),
          entry(CL_AVG_RESPONSE_TIME, FORMAT_STRING_VALUE),
          entry(CL_AVG_UNANSWERED_TIME, FORMAT_STRING_VALUE),
          entry(CL_AVG_DURATION, FORMAT_STRING_VALUE)
  );
  /**
   * SQL column names are padded with spaces like the keyword constants, so they can be spliced
   * between other fragments. Several keys map to a column of a different name, e.g.
   * CL_UNANSWERED_CALL_COUNT to USERMISSED, so a key cannot stand in for its column name.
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
   * The person variants of these lists and maps leave out CL_CALLCOUNT, so looking up that key in
   * a person map returns null.
   */
  public static final List<String> ORG_CALL_ALL_VALUE_FILTER_COLUMNS = List.of(
          CL_CALLCOUNT,
          CL_LEGCOUNT,
          CL_DURATION,
          CL_COST
  );
  public static final List<String> ORG_CALL_PERSON_VALUE_FILTER_COLUMNS = List.of(
          CL_LEGCOUNT,
          CL_DURATION,
          CL_COST
  );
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
   * Besides the measures, the optional keys map to columns of the same name. Keep each key and its
   * column in a matching pair.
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
   * Aggregated forms of the same columns, for queries where rows are grouped.
   */
  public static final Map<String,String> CALL_LIST_ORG_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry(CL_CALLCOUNT, " SUM(CALLCOUNT) "),
            Map.entry(CL_LEGCOUNT, " SUM(LEGCOUNT) "),
            Map.entry(CL_DURATION, " SUM(DURATION) "),
            Map.entry(CL_COST, " SUM(COST) ")
  );
  public static final Map<String,String> CALL_LIST_ORG_ROW_DETAILS_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
          Map.entry(CL_CALLCOUNT, " CALLCOUNT "),
          Map.entry(CL_LEGCOUNT, " LEGCOUNT "),
          Map.entry(CL_DURATION, " DURATION "),
          Map.entry(CL_COST, " COST ")
  );
  /**
   * Same keys as the map above, pointing at the per-detail columns that the grand-total map sums.
   */
  public static final Map<String,String> CALL_LIST_ORG_ROW_DETAILS_DETIAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
          Map.entry(CL_CALLCOUNT, " CALLCOUNTDETAIL "),
          Map.entry(CL_LEGCOUNT, " LEGCOUNTDETAIL "),
          Map.entry(CL_DURATION, " DURATIONDETAIL "),
          Map.entry(CL_COST, " COSTDETAIL ")
  );
  /**
   * The empty OVER() makes each sum a window over the whole result, so every row carries the grand
   * total. For example, rows with COSTDETAIL 3 and 5 both get 8. These sums read the DETAIL
   * columns named in the map above.
   */
  public static final Map<String,String> CALL_LIST_ORG_ROW_DETAILS_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
          Map.entry(CL_CALLCOUNT, " SUM(CALLCOUNTDETAIL) OVER() "),
          Map.entry(CL_LEGCOUNT, " SUM(LEGCOUNTDETAIL) OVER() "),
          Map.entry(CL_DURATION, " SUM(DURATIONDETAIL) OVER() "),
          Map.entry(CL_COST, " SUM(COSTDETAIL) OVER() ")
  );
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
   * Person form of CALL_LIST_ORG_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP, without the call count.
   */
  public static final Map<String,String> CALL_LIST_PERSON_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP = Map.ofEntries(
            Map.entry(CL_LEGCOUNT, " SUM(LEGCOUNT) "),
            Map.entry(CL_DURATION, " SUM(DURATION) "),
            Map.entry(CL_COST, " SUM(COST) ")
  );

}
