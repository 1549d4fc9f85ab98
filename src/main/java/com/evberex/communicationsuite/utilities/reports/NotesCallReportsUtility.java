package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.reports.grid.detailed.DetailedNoteCallService;
import com.evberex.communicationsuite.services.reports.grid.summary.SummaryNoteCallService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Function;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import static com.evberex.communicationsuite.enums.ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS;
import static com.evberex.communicationsuite.enums.ExportCellFormatEnums.FLOAT;
import static com.evberex.communicationsuite.enums.ExportCellFormatEnums.INTEGER;
import static com.evberex.communicationsuite.enums.ExportCellFormatEnums.PERCENTAGE;
import static com.evberex.communicationsuite.utilities.ReportUtility.getValidValueFilters;
import static java.util.Map.entry;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

/**
 * Holds the column maps, SQL fragments and metadata adjustments shared by the notes call list grid
 * and the notes call details grid.
 */
@Component
public class NotesCallReportsUtility implements LoggerSupport {
    /**
     * Used only by setAppLevelAdjustmentsDetail for the organization and favorite visibility
     * overrides.
     */
    private ReportUtility reportUtility;

    /**
     * These SQL fragments carry their own surrounding spaces, so they can be concatenated directly
     * with column names and values.
     */
    private static final String WHERE = " WHERE ";
    private static final String BETWEEN = " BETWEEN ";
    private static final String NOT_BETWEEN = " NOT BETWEEN ";
    private static final String AND = " AND ";
    private static final String OR = " OR ";

    /**
     * Named column from {@link DetailedNoteCallService} as 'note'
     */
    public static final String NOTES_NAME = "note";
    /**
     * Named column from {@link DetailedNoteCallService} as 'callCount'
     */
    public static final String NOTES_CALLCOUNT = "callCount";
    /**
     * Named column from {@link DetailedNoteCallService} as 'legCount'
     */
    public static final String NOTES_LEGCOUNT = "legCount";
    /**
     * Named column from {@link DetailedNoteCallService} as 'duration'
     */
    public static final String NOTES_DURATION = "duration";
    /**
     * Named column from {@link DetailedNoteCallService} as 'cost'
     */
    public static final String NOTES_COST = "cost";
    /**
     * Named column from {@link DetailedNoteCallService} as 'answeredCallCount'
     */
    public static final String NOTES_ANSWERED_CALL_COUNT = "answeredCallCount";
    /**
     * Named column from {@link DetailedNoteCallService} as 'answeredCallRatio'
     */
    public static final String NOTES_ANSWERED_CALL_RATIO = "answeredCallRatio";
    /**
     * Named column from {@link DetailedNoteCallService} as 'avgResponseTime'
     */
    public static final String NOTES_AVG_RESPONSE_TIME = "avgResponseTime";
    /**
     * Named column from {@link DetailedNoteCallService} as 'missedCount'
     */
    public static final String NOTES_MISSED_CALL_COUNT = "missedCount";
    /**
     * Named column from {@link DetailedNoteCallService} as 'missedCallRatio'
     */
    public static final String NOTES_MISSED_CALL_RATIO = "missedCallRatio";
    /**
     * Named column from {@link DetailedNoteCallService} as
     * 'unansweredCallCount'
     */
    public static final String NOTES_UNANSWERED_CALL_COUNT = "unansweredCallCount";
    /**
     * Named column from {@link DetailedNoteCallService} as
     * 'unansweredCallRatio'
     */
    public static final String NOTES_USER_UNANSWERED_CALL_RATIO = "unansweredCallRatio";
    /**
     * Named column from {@link DetailedNoteCallService} as
     * 'avgUnansweredTime'
     */
    public static final String NOTES_AVG_UNANSWERED_TIME = "avgUnansweredTime";
    /**
     * Named column from {@link DetailedNoteCallService} as 'shortDurationCallCount'
     */
    public static final String NOTES_SHORT_DURATION_COUNT = "shortDurationCallCount";
    /**
     * Named column from {@link DetailedNoteCallService} as
     * 'shortDurationCallRatio'
     */
    public static final String NOTES_SHORT_DURATION_RATIO = "shortDurationCallRatio";
    /**
     * Named column from {@link DetailedNoteCallService} as 'busyCount'
     */
    public static final String NOTES_BUSY_COUNT = "busyCount";
    /**
     * Named column from {@link DetailedNoteCallService} as
     * 'busyRatio'
     */
    public static final String NOTES_BUSY_RATIO = "busyRatio";
    /**
     * Named column from {@link DetailedNoteCallService} as 'faultCount'
     */
    public static final String NOTES_FAULT_COUNT = "faultCount";
    /**
     * Named column from {@link DetailedNoteCallService} as
     * 'faultRatio'
     */
    public static final String NOTES_FAULT_RATIO = "faultRatio";
    /**
     * Named column from {@link DetailedNoteCallService} as 'avgDuration'
     */
    public static final String NOTES_AVG_DURATION = "avgDuration";
    /**
     * Named column from {@link DetailedNoteCallService} as 'avgCost'
     */
    public static final String NOTES_AVG_COST = "avgCost";
    /**
     * Named column from {@link DetailedNoteCallService} as 'uniquePersonnelCount'
     */
    public static final String NOTES_UNIQUE_PERSONNEL = "uniquePersonnelCount";
    /**
     * Named column from {@link DetailedNoteCallService} as 'avgDurationPerPerson'
     */
    public static final String NOTES_AVG_UNIQUE_PERSONNEL = "avgDurationPerPerson";

    /**
     * {@link List} of default hidden columns of {@link DetailedNoteCallService} grid
     */
    public static final List<String> DEFAULT_CLOSED_COLUMNS = List.of(NOTES_ANSWERED_CALL_RATIO, NOTES_MISSED_CALL_COUNT,
            NOTES_MISSED_CALL_RATIO, NOTES_USER_UNANSWERED_CALL_RATIO, NOTES_SHORT_DURATION_COUNT, NOTES_SHORT_DURATION_RATIO, NOTES_BUSY_COUNT,
            NOTES_BUSY_RATIO, NOTES_FAULT_COUNT, NOTES_FAULT_RATIO, NOTES_UNIQUE_PERSONNEL, NOTES_AVG_UNIQUE_PERSONNEL);

    /**
     * String value related to JS string data type
     */
    public static final String FORMAT_STRING_VALUE = "string";

    /**
     * String value related to JS Align Left
     */
    public static final String ALIGN_LEFT_VALUE = "left";

    /**
     * String value related to Column Filter Definitions
     */
    public static final String VALUE_FILTER_COLUMN_VALUE = "value-filters";

    /**
     * String value related to Content Filter Definitions
     */
    public static final String CONTENTS_COLUMN_VALUE = "content";

    /**
     * {@link Map} of Note Call Report Column Format
     */
    public static final Map<String, String> NOTES_CALL_REPORT_COLUMN_FORMAT =
            Map.ofEntries(
                    entry(NOTES_NAME, FORMAT_STRING_VALUE)
            );

    /**
     * {@link Map} of Note Call Report Duration Column Format
     */
    public static final Map<String, String> NOTES_CALL_REPORT_DURATION_COLUMN_FORMAT =
            Map.ofEntries(
                    entry(NOTES_DURATION, FORMAT_STRING_VALUE),
                    entry(NOTES_AVG_RESPONSE_TIME, FORMAT_STRING_VALUE),
                    entry(NOTES_AVG_UNANSWERED_TIME, FORMAT_STRING_VALUE),
                    entry(NOTES_AVG_DURATION, FORMAT_STRING_VALUE)
            );

    /**
     * {@link Map} of Note Call Report Column Align
     */
    public static final Map<String, String> NOTES_CALL_REPORT_COLUMN_ALIGN =
            Map.ofEntries(
                    entry(NOTES_NAME, ALIGN_LEFT_VALUE)
            );

    /**
     * {@link Map} of Note Call Report Column Filter Values
     */
    public static final Map<String, String> NOTES_CALL_FILTER_COLUMN_VALUES =
            Map.ofEntries(
                    entry(NOTES_NAME, CONTENTS_COLUMN_VALUE),
                    entry(NOTES_CALLCOUNT, VALUE_FILTER_COLUMN_VALUE),
                    entry(NOTES_LEGCOUNT, VALUE_FILTER_COLUMN_VALUE),
                    entry(NOTES_DURATION, VALUE_FILTER_COLUMN_VALUE),
                    entry(NOTES_COST, VALUE_FILTER_COLUMN_VALUE)
            );

    /**
     * {@link Map} of Note Call Report Column Width
     */
    public static final Map<String, Integer> NOTES_CALL_COLUMN_WIDTHS =
            Map.ofEntries(
                    entry(NOTES_NAME, 180),
                    entry(NOTES_CALLCOUNT, 140),
                    entry(NOTES_DURATION, 120),
                    entry(NOTES_LEGCOUNT, 140),
                    entry(NOTES_COST, 140)
            );

    /**
     * This map and the next two differ only in the format of NOTES_DURATION: INTEGER here, FLOAT
     * in the next, HH:MM:SS in the last. These are the same three choices durationType makes in
     * getCallDetailsNotesExportStyleMap.
     */
    public static final Map<String, ExportCellFormatEnums> NOTES_CALL_ALL_LIST_EXPORT_STYLE_MAP =
            Map.of(NOTES_CALLCOUNT, INTEGER,
                    NOTES_LEGCOUNT, INTEGER,
                    NOTES_DURATION, INTEGER,
                    NOTES_COST, FLOAT);

    /**
     * Duration is exported as FLOAT; the other three columns match the map above.
     */
    public static final Map<String, ExportCellFormatEnums> NOTES_CALL2_ALL_LIST_EXPORT_STYLE_MAP =
            Map.of(NOTES_CALLCOUNT, INTEGER,
                    NOTES_LEGCOUNT, INTEGER,
                    NOTES_DURATION, FLOAT,
                    NOTES_COST, FLOAT);

    /**
     * Duration is exported as HH:MM:SS; the other three columns match the map above.
     */
    public static final Map<String, ExportCellFormatEnums> NOTES_CALL3_ALL_LIST_EXPORT_STYLE_MAP =
            Map.of(NOTES_CALLCOUNT, INTEGER,
                    NOTES_LEGCOUNT, INTEGER,
                    NOTES_DURATION, DURATION_SEC_TO_HH_MM_SS,
                    NOTES_COST, FLOAT);

    /**
     * {@link Map} of Value Filter Definition Column to SQL Column Name
     */
    public static final Map<String, String> NOTES_CALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP =
            Map.of(
                    "callCount", " CALLCOUNT ",
                    "legCount", " LEGCOUNT ",
                    "duration", " DURATION ",
                    "cost", " COST ",
                    "optional1", "optional1",
                    "optional2", "optional2",
                    "optional3", "optional3",
                    "optional4", "optional4",
                    "optional5", "optional5"
            );

    /**
     * {@link Map} of Note Call Formula Column Definitions
     */
    public static final Map<String, String> NOTES_CALL_ALL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP =
            Map.ofEntries(
                    entry(NOTES_CALLCOUNT, " CAST(CALLCOUNT AS DECIMAL(19,2)) "),
                    entry(NOTES_LEGCOUNT, " CAST(LEGCOUNT AS DECIMAL(19,2)) "),
                    entry(NOTES_DURATION, " CAST(DURATION AS DECIMAL(19,2)) "),
                    entry(NOTES_COST, " CAST(COST AS DECIMAL(19,2)) ")
            );

    /**
     * {@link Map} of Note Call Grand Total Formula Column Definitions
     */
    public static final Map<String, String> NOTES_CALL_ALL_GRAND_TOTAL_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP =
            Map.ofEntries(
                    entry(NOTES_CALLCOUNT, " SUM(CALLCOUNT) OVER() "),
                    entry(NOTES_LEGCOUNT, " SUM(LEGCOUNT) OVER() "),
                    entry(NOTES_DURATION, " SUM(DURATION) OVER() "),
                    entry(NOTES_COST, " SUM(COST) OVER() ")
            );

    /**
     * {@link Map} of Note Details Type to Logic Data Type
     */
    public static final Map<String, String> NOTES_DATA_TYPE_MAP =
            Map.ofEntries(
                    entry("answeredCallRatio", "double"),
                    entry("avgResponseTime", "duration"),
                    entry("missedCallRatio", "double"),
                    entry("unansweredCallRatio", "double"),
                    entry("avgUnansweredTime", "duration"),
                    entry("shortDurationCallRatio", "duration"),
                    entry("busyRatio", "double"),
                    entry("faultRatio", "double"),
                    entry("duration", "duration"),
                    entry("avgDuration", "duration"),
                    entry("cost", "double"),
                    entry("avgCost", "double"),
                    entry("avgDurationPerPerson", "double")
            );

    /**
     * {@link Map} of NOTE Filter Definition Column to SQL Column Name
     */
    public static final Map<String, String> NOTES_DETAILS_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP =
            Map.ofEntries(
                    entry("callCount", " CALLCOUNT "),
                    entry("legCount", " LEGCOUNT "),
                    entry("answeredCallCount", " answeredcount "),
                    entry("answeredCallRatio", " answeredcallratio "),
                    entry("avgResponseTime", " ANSWER10CALLSUM "),
                    entry("missedCount", " missedcount "),
                    entry("missedCallRatio", " missedcallratio "),
                    entry("unansweredCallCount", " usermissedcount "),
                    entry("unansweredCallRatio", " usermissedcallratio "),
                    entry("avgUnansweredTime", " NOTANSWER10CALLSUM "),
                    entry("shortDurationCallCount", " shortAnsweredCount "),
                    entry("shortDurationCallRatio", " shortAnsweredRatio "),
                    entry("busyCount", " busycount "),
                    entry("busyRatio", " busyratio "),
                    entry("faultCount", " faultcount "),
                    entry("faultRatio", " faultratio "),
                    entry("duration", " duration "),
                    entry("avgDuration", " avgduration "),
                    entry("cost", " cost "),
                    entry("avgCost", " avgcost "),
                    entry("uniquePersonnelCount", " uniquePersonnelCount "),
                    entry("avgDurationPerPerson", "avgDurationPersonnel "),
                    entry("optional1", "optional1"),
                    entry("optional2", "optional2"),
                    entry("optional3", "optional3"),
                    entry("optional4", "optional4"),
                    entry("optional5", "optional5")
            );

    /**
     * {@link Map} of Note Count Filter Definition Column to SQL Column Name
     */
    public static final Map<String, String> NOTES_DETAILS_ORG_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP =
            Map.ofEntries(
                    entry("callCount", " CALLCOUNT "),
                    entry("legCount", " LEGCOUNT "),
                    entry("answeredCallCount", " answeredcount "),
                    entry("answeredCallRatio", " tmp.COUNT = 0 OR (CAST(tmp.answeredcount AS float)/NULLIF(tmp.COUNT,0) * 100) "),
                    entry("avgResponseTime", " ANSWER10CALLSUM "),
                    entry("missedCount", " missedcount "),
                    entry("missedCallRatio", " tmp.COUNT = 0 OR (CAST(tmp.missedcount AS float)/NULLIF(tmp.COUNT,0) * 100) "),
                    entry("unansweredCallCount", " usermissedcount "),
                    entry("unansweredCallRatio", " tmp.COUNT = 0 OR (CAST(tmp.usermissedcount AS float)/NULLIF(tmp.COUNT,0) * 100) "),
                    entry("avgUnansweredTime", " NOTANSWER10CALLSUM "),
                    entry("shortDurationCallCount", " shortAnsweredCount "),
                    entry("shortDurationCallRatio", " tmp.COUNT = 0 OR (CAST(tmp.shortdurationcount AS float)/NULLIF(tmp.COUNT,0) * 100) "),
                    entry("busyCount", " busycount "),
                    entry("busyRatio", " tmp.COUNT = 0 OR (CAST(tmp.busycount AS float)/NULLIF(tmp.COUNT,0) * 100) "),
                    entry("faultCount", " faultcount "),
                    entry("faultRatio", " tmp.COUNT = 0 OR (CAST(tmp.faultcount AS float)/NULLIF(tmp.COUNT,0) * 100) "),
                    entry("duration", " duration "),
                    entry("avgDuration", " avgduration "),
                    entry("cost", " cost "),
                    entry("avgCost", " avgcost "),
                    entry("uniquePersonnelCount", " uniquePersonnelCount "),
                    entry("avgDurationPerPerson", "avgDurationPersonnel "),
                    entry("optional1", "optional1"),
                    entry("optional2", "optional2"),
                    entry("optional3", "optional3"),
                    entry("optional4", "optional4"),
                    entry("optional5", "optional5")
            );

    /**
     * {@link Map} of NOTE Formula Definition Column to SQL Column Name
     */
    public static final Map<String, String> NOTES_DETAILS_ORG_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP =
            Map.ofEntries(
                    entry("callCount", " SUM(CALLCOUNT) "),
                    entry("legCount", " SUM(LEGCOUNT) "),
                    entry("answeredCallCount", " SUM(answeredcount) "),
                    entry("answeredCallRatio", " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
                    entry("avgResponseTime", " CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) end "),
                    entry("missedCount", " SUM(missedcount) "),
                    entry("missedCallRatio", " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
                    entry("unansweredCallCount", " SUM(usermissedcount) "),
                    entry("unansweredCallRatio", " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
                    entry("avgUnansweredTime", " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float) end "),
                    entry("shortDurationCallCount", " SUM(shortAnsweredCount) "),
                    entry("shortDurationCallRatio", " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(shortAnsweredCount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
                    entry("busyCount", " SUM(busycount) "),
                    entry("busyRatio", " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
                    entry("faultCount", " SUM(faultcount) "),
                    entry("faultRatio", " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
                    entry("duration", " SUM(duration) "),
                    entry("avgDuration", " CASE WHEN SUM(LEGCOUNT) - SUM(missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT) - SUM(missedcount) AS DECIMAL(19, 4)) END "),
                    entry("cost", " SUM(cost) "),
                    entry("avgCost", " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END "),
                    entry("uniquePersonnelCount", " COUNT(DISTINCT USERID) "),
                    entry("avgDurationPerPerson", " CASE WHEN COUNT(DISTINCT USERID) = 0 THEN 0 ELSE SUM(duration) / CAST(COUNT(DISTINCT USERID) AS DECIMAL(19, 4)) END ")
            );

    /**
     * {@link Map} of NOTE Count Formula Definition Column to SQL Column Name
     */
    public static final Map<String, String> NOTES_DETAILS_ORG_COUNT_FORMULA_KEY_SQL_COLUMN_NAME_LIST_MAP =
            Map.ofEntries(
                    entry("callCount", " SUM(CALLCOUNT) "),
                    entry("legCount", " SUM(LEGCOUNT) "),
                    entry("answeredCallCount", " SUM(answeredcount) "),
                    entry("answeredCallRatio", " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
                    entry("avgResponseTime", " CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) end "),
                    entry("missedCount", " SUM(missedcount) "),
                    entry("missedCallRatio", " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
                    entry("unansweredCallCount", " SUM(usermissedcount) "),
                    entry("unansweredCallRatio", " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
                    entry("avgUnansweredTime", " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float) end "),
                    entry("shortDurationCallCount", " SUM(shortAnsweredCount) "),
                    entry("shortDurationCallRatio", " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(shortAnsweredCount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
                    entry("busyCount", " SUM(busycount) "),
                    entry("busyRatio", " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
                    entry("faultCount", " SUM(faultcount) "),
                    entry("faultRatio", " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "),
                    entry("duration", " SUM(duration) "),
                    entry("avgDuration", " CASE WHEN SUM(LEGCOUNT) - SUM(missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT) - SUM(missedcount) AS DECIMAL(19, 4)) END "),
                    entry("cost", " SUM(cost) "),
                    entry("avgCost", " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END "),
                    entry("uniquePersonnelCount", " SUM(uniquePersonnelCount) "),
                    entry("avgDurationPerPerson", " CASE WHEN SUM(uniquePersonnelCount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(uniquePersonnelCount) AS DECIMAL(19, 4)) END ")
            );

    /**
     * {@link Map} of Note Details Column Width
     */
    public static final Map<String, Integer> CALL_NOTES_DETAILS_COLUMN_WIDTHS =
            Map.ofEntries(
                    entry(NOTES_NAME, 240),
                    entry(NOTES_CALLCOUNT, 110),
                    entry(NOTES_ANSWERED_CALL_COUNT, 150),
                    entry(NOTES_ANSWERED_CALL_RATIO, 170),
                    entry(NOTES_MISSED_CALL_COUNT, 190),
                    entry(NOTES_MISSED_CALL_RATIO, 200),
                    entry(NOTES_UNANSWERED_CALL_COUNT, 170),
                    entry(NOTES_USER_UNANSWERED_CALL_RATIO, 190),
                    entry(NOTES_AVG_UNANSWERED_TIME, 190),
                    entry(NOTES_SHORT_DURATION_COUNT, 170),
                    entry(NOTES_SHORT_DURATION_RATIO, 180),
                    entry(NOTES_DURATION, 150),
                    entry(NOTES_AVG_DURATION, 150),
                    entry(NOTES_COST, 100),
                    entry(NOTES_LEGCOUNT, 140),
                    entry(NOTES_AVG_COST, 130),
                    entry(NOTES_AVG_RESPONSE_TIME, 140),
                    entry(NOTES_BUSY_COUNT, 130),
                    entry(NOTES_FAULT_COUNT, 100),
                    entry(NOTES_FAULT_RATIO, 100),
                    entry(NOTES_BUSY_RATIO, 100)
            );

    /**
     * Call Note Details Grid - {@link Map} of Note Details column to filter type
     */
    public static final Map<String, String> CALL_NOTE_DETAILS_ORG_FILTER_COLUMN_VALUES = Map.ofEntries(
            entry(NOTES_NAME, CONTENTS_COLUMN_VALUE),
            entry(NOTES_CALLCOUNT, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_LEGCOUNT, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_ANSWERED_CALL_COUNT, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_ANSWERED_CALL_RATIO, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_AVG_RESPONSE_TIME, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_MISSED_CALL_COUNT, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_MISSED_CALL_RATIO, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_UNANSWERED_CALL_COUNT, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_USER_UNANSWERED_CALL_RATIO, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_AVG_UNANSWERED_TIME, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_SHORT_DURATION_COUNT, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_SHORT_DURATION_RATIO, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_BUSY_COUNT, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_BUSY_RATIO, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_FAULT_COUNT, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_FAULT_RATIO, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_DURATION, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_AVG_DURATION, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_COST, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_AVG_COST, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_UNIQUE_PERSONNEL, VALUE_FILTER_COLUMN_VALUE),
            entry(NOTES_AVG_UNIQUE_PERSONNEL, VALUE_FILTER_COLUMN_VALUE)
    );

    /**
     * Builds a new mutable map on each call, so callers may change the result without touching the
     * shared constants. Entries put later replace earlier ones for the same key.
     */
    public static Map<String, ExportCellFormatEnums> getCallDetailsNotesExportStyleMap(CallListReportNuxtRequest request) {
        Map<String, ExportCellFormatEnums> mapExportCell = new HashMap<>();
        mapExportCell.put(NOTES_CALLCOUNT, INTEGER);
        mapExportCell.put(NOTES_LEGCOUNT, INTEGER);
        mapExportCell.put(NOTES_ANSWERED_CALL_COUNT, INTEGER);
        mapExportCell.put(NOTES_ANSWERED_CALL_RATIO, PERCENTAGE);
        mapExportCell.put(NOTES_AVG_RESPONSE_TIME, INTEGER);
        mapExportCell.put(NOTES_MISSED_CALL_COUNT, INTEGER);
        mapExportCell.put(NOTES_MISSED_CALL_RATIO, PERCENTAGE);
        mapExportCell.put(NOTES_UNANSWERED_CALL_COUNT, INTEGER);
        mapExportCell.put(NOTES_USER_UNANSWERED_CALL_RATIO, PERCENTAGE);
        mapExportCell.put(NOTES_AVG_UNANSWERED_TIME, INTEGER);
        mapExportCell.put(NOTES_AVG_DURATION, INTEGER);
        mapExportCell.put(NOTES_DURATION, INTEGER);
        mapExportCell.put(NOTES_SHORT_DURATION_COUNT, INTEGER);
        mapExportCell.put(NOTES_SHORT_DURATION_RATIO, PERCENTAGE);
        mapExportCell.put(NOTES_BUSY_COUNT, INTEGER);
        mapExportCell.put(NOTES_BUSY_RATIO, PERCENTAGE);
        mapExportCell.put(NOTES_FAULT_COUNT, INTEGER);
        mapExportCell.put(NOTES_FAULT_RATIO, PERCENTAGE);
        mapExportCell.put(NOTES_UNIQUE_PERSONNEL, INTEGER);
        // A null durationType gets the same INTEGER formats as any value other than 2 or 3.
        if (Objects.nonNull(request.getDurationType())){
            if (request.getDurationType().equals(2)) {
                // Each durationType branch writes the same five keys. Here they overwrite the
                // INTEGER values put above for NOTES_AVG_RESPONSE_TIME, NOTES_AVG_UNANSWERED_TIME,
                // NOTES_AVG_DURATION and NOTES_DURATION, and add NOTES_AVG_UNIQUE_PERSONNEL.
                mapExportCell.put(NOTES_AVG_RESPONSE_TIME, FLOAT);
                mapExportCell.put(NOTES_AVG_UNANSWERED_TIME, FLOAT);
                mapExportCell.put(NOTES_AVG_DURATION, FLOAT);
                mapExportCell.put(NOTES_DURATION, FLOAT);
                mapExportCell.put(NOTES_AVG_UNIQUE_PERSONNEL, FLOAT);
            } else if (request.getDurationType().equals(3)) {
                // durationType 3 exports these columns as HH:MM:SS. setReportColumnFormat and
                // formatDuration treat 3 as a special case as well.
                mapExportCell.put(NOTES_AVG_RESPONSE_TIME, DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put(NOTES_AVG_UNANSWERED_TIME, DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put(NOTES_AVG_DURATION, DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put(NOTES_DURATION, DURATION_SEC_TO_HH_MM_SS);
                mapExportCell.put(NOTES_AVG_UNIQUE_PERSONNEL, DURATION_SEC_TO_HH_MM_SS);
            } else {
                mapExportCell.put(NOTES_AVG_RESPONSE_TIME, INTEGER);
                mapExportCell.put(NOTES_AVG_UNANSWERED_TIME, INTEGER);
                mapExportCell.put(NOTES_AVG_DURATION, INTEGER);
                mapExportCell.put(NOTES_DURATION, INTEGER);
                mapExportCell.put(NOTES_AVG_UNIQUE_PERSONNEL, INTEGER);
            }
        } else {
            mapExportCell.put(NOTES_AVG_RESPONSE_TIME, INTEGER);
            mapExportCell.put(NOTES_AVG_UNANSWERED_TIME, INTEGER);
            mapExportCell.put(NOTES_AVG_DURATION, INTEGER);
            mapExportCell.put(NOTES_DURATION, INTEGER);
            mapExportCell.put(NOTES_AVG_UNIQUE_PERSONNEL, INTEGER);
        }
        // The cost columns are FLOAT for every durationType.
        mapExportCell.put(NOTES_COST, FLOAT);
        mapExportCell.put(NOTES_AVG_COST, FLOAT);

        return mapExportCell;
    }

    /**
     * Add Report Column-wise Width value
     *
     * @param reportMetaDataEntity {@link ReportMetaDataEntity} for data filtering
     * @param customWidth          {@link Map} of custom columns to set Width
     */
    public void setReportColumnWidth(ReportMetaDataEntity reportMetaDataEntity,
                                     Map<String, Integer> customWidth) {
        // Widths come from the map only for attributes that have no width yet, so a width already
        // in the metadata takes precedence.
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> Objects.isNull(attribute.getWidth())
                        && customWidth.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
    }

    /**
     * Set column filters for {@link ReportMetaDataEntity}
     *
     * @param reportMetaDataEntity {@link ReportMetaDataEntity} for data filtering
     */
    public void setColumnFilterTriggers(ReportMetaDataEntity reportMetaDataEntity) {
        // Both maps are applied in turn, so for a key present in both, the second map's filter is
        // the one kept. For the keys they share, both maps currently give the same value.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if (NOTES_CALL_FILTER_COLUMN_VALUES.containsKey(attribute.getValue()))
                attribute.setFilter(NOTES_CALL_FILTER_COLUMN_VALUES.get(attribute.getValue()));

            if (CALL_NOTE_DETAILS_ORG_FILTER_COLUMN_VALUES.containsKey(attribute.getValue()))
                attribute.setFilter(CALL_NOTE_DETAILS_ORG_FILTER_COLUMN_VALUES.get(attribute.getValue()));
        });
    }

    /**
     * Set Report column value format
     *
     * @param reportMetaDataEntity {@link ReportMetaDataEntity} for data filtering
     */
    public void setReportColumnFormat(ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request) {
        // The note column always gets the "string" format.
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> NOTES_CALL_REPORT_COLUMN_FORMAT.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setFormat(NOTES_CALL_REPORT_COLUMN_FORMAT.get(attribute.getValue())));
        if (Objects.nonNull(request.getDurationType())) {
            // Only durationType 3 marks the duration columns as "string"; any other type leaves
            // their format as it was.
            if (request.getDurationType().equals(3)) {
                reportMetaDataEntity.getAttributes().stream()
                        .filter(attribute -> NOTES_CALL_REPORT_DURATION_COLUMN_FORMAT.containsKey(attribute.getValue()))
                        .forEach(attribute -> attribute.setFormat(NOTES_CALL_REPORT_DURATION_COLUMN_FORMAT.get(attribute.getValue())));
            }
        }

    }

    /**
     * Set Report column Alignment
     *
     * @param reportMetaDataEntity {@link ReportMetaDataEntity} for data filtering
     */
    public void setReportColumnAlign(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> customAlign) {
        // Only attributes whose value appears in customAlign are changed.
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> customAlign.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setAlign(customAlign.get(attribute.getValue())));
    }

    /**
     * Set Duration Headers of the supplied {@link ReportMetaDataEntity}
     *
     * @param bundle               {@link ResourceBundle} depending on locale
     * @param reportMetaDataEntity {@link ReportMetaDataEntity} for data filtering
     */
    public void formatDuration(CallListReportNuxtRequest request, ResourceBundle bundle,
                               ReportMetaDataEntity reportMetaDataEntity, boolean isDetail) {

        // Holds the bundle key of the unit suffix appended to the duration headers: minutes for
        // type 2, seconds otherwise.
        String DURATION_TYPE;
        if (Objects.nonNull(request.getDurationType())) {
            switch (request.getDurationType()) {
                case 2 -> DURATION_TYPE = "Short_minute";
                // durationType 3 returns here, so the duration headers keep the text they already
                // had and no unit suffix is added.
                case 3 -> {
                    return;
                }
                default -> DURATION_TYPE = "Short_second";
            }
        } else {
            DURATION_TYPE = "Short_second";
        }

        // A missing duration column resolves to a new detached Attribute. The writes below then
        // change nothing in the metadata and cannot throw NullPointerException.
        Attribute duration = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> attribute.getValue().equals(NOTES_DURATION))
                .findFirst()
                .orElse(new Attribute());
        try {
            if (isDetail) {
                formatDetailReportDurations(bundle, reportMetaDataEntity, DURATION_TYPE);
                // The header becomes the localized header, then "(", the localized unit, and ".)".
                // A header H with unit U reads "H(U.)".
                duration.setText(bundle.getString("call_details_notes_header_duration") + "(" + bundle.getString(DURATION_TYPE) + ".)");
            } else {
                duration.setText(bundle.getString("call_list_notes_header_duration") + "(" + bundle.getString(DURATION_TYPE) + ".)");
                duration.setTooltip(bundle.getString("call_list_notes_tooltip_duration") + "(" + bundle.getString(DURATION_TYPE) + ".)");
            }
        } catch (MissingResourceException ignore) {
            // Logs whatever text and tooltip the duration attribute held when the key lookup
            // failed.
            getLogger().warn(String.format("Either %s or %s resource missing.", duration.getText(), duration.getTooltip()));
        }
    }

    /**
     * Applies the same unit suffix to the four averaged columns of the detail grid. Any column
     * that is absent falls back to a detached Attribute.
     */
    private void formatDetailReportDurations(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, String DURATION_TYPE) {
        Attribute avgDuration = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> attribute.getValue().equals(NOTES_AVG_DURATION))
                .findFirst()
                .orElse(new Attribute());
        Attribute avgResponseTime = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> attribute.getValue().equals(NOTES_AVG_RESPONSE_TIME))
                .findFirst()
                .orElse(new Attribute());
        Attribute avgUnansweredTime = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> attribute.getValue().equals(NOTES_AVG_UNANSWERED_TIME))
                .findFirst()
                .orElse(new Attribute());
        Attribute avgPersonnelDuration = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> attribute.getValue().equals(NOTES_AVG_UNIQUE_PERSONNEL))
                .findFirst()
                .orElse(new Attribute());

        // The lookups run in order, so one missing key skips every assignment after it in this
        // block. The ones before it stay applied.
        try {
            avgDuration.setText(bundle.getString("call_details_notes_header_avgDuration") + "(" + bundle.getString(DURATION_TYPE) + ".)");
            avgResponseTime.setText(bundle.getString("call_details_notes_header_avgResponseTime") + "(" + bundle.getString(DURATION_TYPE) + ".)");
            avgResponseTime.setTooltip(bundle.getString("call_details_notes_tooltip_avgResponseTime") + "(" + bundle.getString(DURATION_TYPE) + ".)");
            avgUnansweredTime.setText(bundle.getString("call_details_notes_header_avgUnansweredTime") + "(" + bundle.getString(DURATION_TYPE) + ".)");
            avgUnansweredTime.setTooltip(bundle.getString("call_details_notes_tooltip_avgUnansweredTime") + "(" + bundle.getString(DURATION_TYPE) + ".)");
            avgPersonnelDuration.setText(bundle.getString("call_details_notes_header_avgDurationPersonnel") + "(" + bundle.getString(DURATION_TYPE) + ".)");
            avgPersonnelDuration.setTooltip(bundle.getString("call_details_notes_tooltip_avgDurationPersonnel") + "(" + bundle.getString(DURATION_TYPE) + ".)");
        } catch (MissingResourceException ignore) {
            getLogger().warn("Missing Resource in Report Metadata Entity!");
        }
    }


    /**
     * Call Notes Details Grid - This code constructs a WHERE clause for filtering call notes details
     * based on {@link CallListReportNuxtRequest} attributes.
     * It uses {@link ReportUtility} to retrieve column-wise value filters and appends
     * logical conditions using WHERE and AND.
     *
     * @param request {@link CallListReportNuxtRequest} The request object containing value filters and range limits.
     * @param isCount whether the count column mappings are used
     * @return {@link StringBuilder} The constructed SQL WHERE clause as a string.
     */
    public static StringBuilder callDetailsOrgValueFilterWhereClause(CallListReportNuxtRequest request, boolean isCount) {
        // A new builder is created on each call. It is returned empty when no filter applies, so
        // callers can append it as is.
        StringBuilder whereClause = new StringBuilder();
        // isCount selects which column map is used. In the count map the ratio columns are whole
        // expressions, not plain columns. A ratio filter of 10 to 20 therefore becomes "tmp.COUNT
        // = 0 OR (ratio * 100) BETWEEN 10 AND 20". BETWEEN binds tighter than OR, so rows with
        // COUNT 0 pass any ratio filter, and the bounds are read as percentages: 3 answered out of
        // 12 gives 25.
        List<ValueFilters> valueFilters = isCount ?
                getValidValueFilters(request, NOTES_DETAILS_ORG_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP) :
                getValidValueFilters(request, NOTES_DETAILS_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP);
        // With no valid value filters, no WHERE is opened here. The unit range below may still
        // open one.
        if (!valueFilters.isEmpty()) {
            whereClause.append(WHERE); // Start the WHERE clause

            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                // AND goes before every condition except the first.
                if (i > 0) {
                    whereClause.append(AND); // Add AND between conditions
                }
                // Append the condition for the current filter
                whereClause.append(getValueFilterConditionCallDetailsNotes(request, valueFilter, isCount));
            }
        }

        // detail and offset hold the unit min and max after numericLiteral; null or blank input
        // stays null or blank.
        String detail = numericLiteral(request.getUnitMin());
        String offset = numericLiteral(request.getUnitMax());
        // The unit range is applied only when the request has a detail value. If both unit bounds
        // are null or blank, nothing is appended.
        if ((detail != null || offset != null) && request.getDetail() != null) {
            // This opens the clause with WHERE when no value filter did, and joins with AND
            // otherwise. The returned builder is then either empty or a complete WHERE clause.
            whereClause.append(!whereClause.isEmpty() ? AND : WHERE);
            // NOT pattern means the rows outside the unit range are kept. With unit min 2 and unit
            // max 5 this appends "(DISTINCTCOUNT < 2 OR DISTINCTCOUNT > 5)". With only one bound,
            // only that one side is emitted.
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                whereClause.append(" (");
                if (detail != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT < %s ", detail));
                }
                if (offset != null) {
                    if (detail != null) {
                        whereClause.append(OR);
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", offset));
                }
                whereClause.append(") ");
            } else {
                // A lone unit min produces the lower bound "DISTINCTCOUNT >= min". With both bounds
                // the range is inclusive on both ends. Min 2 and max 5 gives
                // "DISTINCTCOUNT >= 2 AND DISTINCTCOUNT <= 5".
                if (detail != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", detail));
                }
                if (offset != null) {
                    if (detail != null) {
                        whereClause.append(AND);
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", offset));
                }
            }
        }
        return whereClause; // Return the constructed WHERE clause
    }

    /**
     * This method generates a SQL condition string based on the filter parameters.
     * It considers the column name, value range (min/max), and whether it's a NOT pattern.
     *
     * @param request     {@link CallListReportNuxtRequest} The request object containing value filter conditions.
     * @param valueFilter A {@link ValueFilters} object representing a single filter condition with column, min, max, and notPattern.
     * @return {@link String} A SQL condition string like "column BETWEEN min AND max" or "column NOT BETWEEN min AND max"
     */
    public static String getValueFilterConditionCallDetailsNotes(CallListReportNuxtRequest request, ValueFilters valueFilter, boolean isCount) {
        // Extract details from valueFilter object
        String column = valueFilter.getColumn();
        // Both bounds are normalised before formatting, so " 1e2 " arrives as "100".
        String min = numericLiteral(valueFilter.getMin());
        String max = numericLiteral(valueFilter.getMax());

        // Map logical column name to actual SQL column name
        String sqlColumnName = isCount ? NOTES_DETAILS_ORG_COUNT_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column)
                : NOTES_DETAILS_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(column);

        // A helper lambda to build condition based on NOT pattern
        Function<Boolean, String> buildCondition = isNotPattern -> {
            // With no NOT pattern this always emits BETWEEN min AND max, e.g. " cost  BETWEEN  5
            // AND  10". With the NOT pattern it emits NOT BETWEEN when max has text, and "!= min"
            // when max is null or empty. Both bounds arrive normalised by numericLiteral.
            if (!isNotPattern) {
                // Standard condition: BETWEEN min AND max
                return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, min, AND, max);
            } else if (max != null && !max.isEmpty()) {
                // If max is provided, use NOT BETWEEN
                return String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, min, AND, max);
            } else {
                // If max is empty, use NOT EQUAL
                return String.format("%s %s %s", sqlColumnName, " != ", min);
            }
        };

        // A switch-case block could be used to handle column-specific logic
        return switch (column) {
            // For numerical column, we apply same condition-generation logic
            case NOTES_CALLCOUNT, NOTES_LEGCOUNT, NOTES_ANSWERED_CALL_COUNT, NOTES_ANSWERED_CALL_RATIO, NOTES_AVG_RESPONSE_TIME,
                    NOTES_MISSED_CALL_RATIO, NOTES_MISSED_CALL_COUNT, NOTES_UNANSWERED_CALL_COUNT, NOTES_USER_UNANSWERED_CALL_RATIO,
                    NOTES_AVG_UNANSWERED_TIME, NOTES_SHORT_DURATION_COUNT, NOTES_SHORT_DURATION_RATIO, NOTES_BUSY_COUNT, NOTES_BUSY_RATIO,
                    NOTES_FAULT_COUNT, NOTES_FAULT_RATIO, NOTES_DURATION, NOTES_AVG_DURATION, NOTES_COST, NOTES_AVG_COST,
                    NOTES_UNIQUE_PERSONNEL, NOTES_AVG_UNIQUE_PERSONNEL -> buildCondition.apply(valueFilter.isNotPattern());

            // Default case returns a generic always-true condition
            default -> {
                // If custom column definitions are present and the current column is an optional field,
                // apply the same filter logic as numerical columns
                if (request.isHasCustomColumnDefinitions() && column.startsWith("optional")) {
                    // An optional column is filtered only when the request declares custom column
                    // definitions. Any other column outside the case list yields "1=1", which
                    // keeps the AND chain well formed without narrowing the rows.
                    yield buildCondition.apply(valueFilter.isNotPattern());
                }
                // Fallback condition – always true
                yield "1=1";
            }

        };
    }

    /**
     * Call Notes Grid - This method builds an SQL WHERE clause for filtering call details based on {@link CallListReportNuxtRequest}
     *
     * @param request {@link CallListReportNuxtRequest} The request object that contains filter parameters like value filters, range limits,
     * @return {@link StringBuilder} A StringBuilder containing the constructed WHERE clause
     */
    public static StringBuilder unitMinMaxValueFilterWhereClause(CallListReportNuxtRequest request) {
        // Returned empty when neither value filters nor a unit range apply.
        StringBuilder whereClause = new StringBuilder();
        // The list grid validates filters against its own small map: four base columns plus
        // optional1 to optional5.
        List<ValueFilters> valueFilters = getValidValueFilters(request, NOTES_CALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);
        if (!valueFilters.isEmpty()) {
            whereClause.append(WHERE); // Start the WHERE clause

            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(AND); // Add AND between conditions
                }
                // Append the condition for the current filter
                whereClause.append(getValueFilterCondition(request, valueFilter));
            }
        }

        // Same unit-range handling as in callDetailsOrgValueFilterWhereClause, including ">= min"
        // when only the min is given.
        String detail = numericLiteral(request.getUnitMin());
        String offset = numericLiteral(request.getUnitMax());
        if ((detail != null || offset != null) && request.getDetail() != null) {
            whereClause.append(!whereClause.isEmpty() ? AND : WHERE);
            // NOT pattern keeps the rows outside the unit range: min 2 and max 5 gives "(< 2 OR >
            // 5)".
            if (Objects.nonNull(request.getNotPattern()) && request.getNotPattern()) {
                whereClause.append(" (");
                if (detail != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT < %s ", detail));
                }
                if (offset != null) {
                    if (detail != null) {
                        whereClause.append(OR);
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT > %s ", offset));
                }
                whereClause.append(") ");
            } else {
                if (detail != null) {
                    whereClause.append(String.format(" DISTINCTCOUNT >= %s ", detail));
                }
                if (offset != null) {
                    if (detail != null) {
                        whereClause.append(AND);
                    }
                    whereClause.append(String.format(" DISTINCTCOUNT <= %s ", offset));
                }
            }
        }
        return whereClause; // Return the constructed WHERE clause
    }

    /**
     * This method generates a SQL condition string based on the filter parameters.
     * It considers the column name, value range (min/max), and whether it's a NOT pattern.
     *
     * @param request     {@link CallListReportNuxtRequest} The request object containing value filter conditions.
     * @param valueFilter A {@link ValueFilters} object representing a single filter condition with column, min, max, and notPattern.
     * @return {@link String} A SQL condition string like "column BETWEEN min AND max" or "column NOT BETWEEN min AND max"
     */
    public static String getValueFilterCondition(CallListReportNuxtRequest request, ValueFilters valueFilter) {
        // Extract details from valueFilter object
        String column = valueFilter.getColumn();
        // Same normalisation as in getValueFilterConditionCallDetailsNotes.
        String min = numericLiteral(valueFilter.getMin());
        String max = numericLiteral(valueFilter.getMax());

        // Map logical column name to actual SQL column name
        String sqlColumnName = NOTES_CALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(column);

        // A helper lambda to build condition based on NOT pattern
        Function<Boolean, String> buildCondition = isNotPattern -> {
            if (!isNotPattern) {
                // Standard condition: BETWEEN min AND max
                return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, min, AND, max);
            } else if (max != null && !max.isEmpty()) {
                // If max is provided, use NOT BETWEEN
                return String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, min, AND, max);
            } else {
                // If max is empty, use NOT EQUAL
                return String.format("%s %s %s", sqlColumnName, " != ", min);
            }
        };

        // A switch-case block could be used to handle column-specific logic
        return switch (column) {
            // For numerical column, we apply same condition-generation logic
            case NOTES_CALLCOUNT, NOTES_LEGCOUNT,NOTES_DURATION, NOTES_COST -> buildCondition.apply(valueFilter.isNotPattern());

            // Default case returns a generic always-true condition
            default -> {
                // If custom column definitions are present and the current column is an optional field,
                // apply the same filter logic as numerical columns
                if (request.isHasCustomColumnDefinitions() && column.startsWith("optional")) {
                    // Same rule as in getValueFilterConditionCallDetailsNotes. Here only the four
                    // list columns and the optional columns get a real condition.
                    yield buildCondition.apply(valueFilter.isNotPattern());
                }
                // Fallback condition – always true
                yield "1=1";
            }

        };
    }


    /**
     * Set App level visibility for Notes Call List Report Grid
     *
     * @param bundle  {@link ResourceBundle} for global localization
     * @param request {@link CallListReportNuxtRequest} containing the report request params
     * @throws UnprocessableEntityException custom exception
     */
    public void setAppLevelAdjustments(ResourceBundle bundle,
                                       ReportMetaDataEntity reportMetaDataEntity,
                                       CallListReportNuxtRequest request) throws UnprocessableEntityException {
        var subDetails = List.of("title", "duration", "ringDuration", "totalDuration",
                "userType", "companies", "departments", "personnel", "sites", "days", "months", "quarters", "hours");
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // An absent dateStart falls back to the first entry of dateRanges. A null or empty
        // dateRanges list then throws before any metadata is touched. The same applies to dateEnd
        // on the next line.
        String startDate = isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();

        // The text must match "yyyy-MM-dd HH:mm:ss" in full, including the time, or
        // DateTimeParseException is thrown. Only the date part is kept.
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);

        // This is a month count that ignores days. Start in March and end in May of the same year
        // gives 2. Start in November and end in February of the next year gives (2 + 12) - 11 = 3.
        // A start and end in the same month gives 0.
        int monthDiff = started.getYear() == ended.getYear() ? ended.getMonthValue() - started.getMonthValue() : (ended.getMonthValue() + 12) - started.getMonthValue(); // check if report request spans more than a month

        // subDetails.get(10) is "months". This test holds when detail is not one of the listed
        // values, or when it is "months" and monthDiff is 0 or less.
        if ((StringUtils.hasLength(request.getDetail()) && (subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail))
                || (StringUtils.hasLength(request.getDetail()) && request.getDetail().equals(subDetails.get(10)) && monthDiff <= 0)))) {
            request.setDetail(null);
        }
        request.setDetail(null);

        // The column setup runs in this order: widths, formats, alignment, duration headers,
        // filter types. The localization loop below runs after all of them.
        this.setReportColumnWidth(reportMetaDataEntity, NOTES_CALL_COLUMN_WIDTHS);
        this.setReportColumnFormat(reportMetaDataEntity, request);
        this.setReportColumnAlign(reportMetaDataEntity, NOTES_CALL_REPORT_COLUMN_ALIGN);
        this.formatDuration(request, bundle, reportMetaDataEntity, false);
        this.setColumnFilterTriggers(reportMetaDataEntity);
        // The note column gets a filter action that redirects to the list report. If no attribute
        // has value "note", the action is set on a detached Attribute and has no effect.
        Attribute action = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().strip().equals(NOTES_NAME))
                .findAny()
                .orElseGet(Attribute::new);
        // The redirect target here is the call list page.
        action.setAction(ActionAttr
                .builder()
                .type("filter")
                .scopeRedirect(true)
                .redirectUrl("/report/call/list/all")
                .build()
        );

        // On entry, text and tooltip hold bundle keys. The tooltip is replaced first, so a missing
        // tooltip key also leaves the text untranslated. The loop then continues with the next
        // attribute.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });

        // The summary service class is passed here; the detail grid passes the detailed service
        // class.
        var customColumnBuilder = new CustomColumnBuilder(request, SummaryNoteCallService.class);
        customColumnBuilder.transmuteCustomColumnFilters();
        if (request.isHasCustomColumnDefinitions()) {
            List<Attribute> attributes = new ArrayList<>();
            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
            // At most five custom columns are turned into attributes; any further definitions are
            // ignored. Five matches the optional1 to optional5 keys in the value-filter column
            // maps.
            for (int j = 0; j < Math.min(customColumnDefinitions.size(), 5); j++) {
                var attribute = new Attribute();
                // A custom column built on callCount takes the visibility of the callCount
                // attribute. Any other custom column gets 4.
                attribute.setVisible(customColumnDefinitions.get(j).getBaseColumns().contains("callCount") ?
                        reportMetaDataEntity.getAttributes().stream()
                                .filter(attr -> attr.getValue().strip().equals("callCount"))
                                .findAny()
                                .orElseGet(Attribute::new)
                                .getVisible() : 4);
                attribute.setTooltip(customColumnDefinitions.get(j).getColumnTooltip());
                attribute.setText(customColumnDefinitions.get(j).getColumnName());
                attribute.setSortable(true);
                // j = 0 yields "optional1". Filtering depends on this prefix: only values starting
                // with "optional" reach the custom-column branch of the filter builders.
                attribute.setValue("optional" + (j + 1));
                attribute.setWidth(customColumnDefinitions.get(j).getCustomColumnWidth());
                attribute.setValueFilter(1);
                attribute.setExcludeVisibility(true);
                attributes.add(attribute);
            }
            reportMetaDataEntity.getAttributes().addAll(attributes);
        }
    }

    /**
     * Set App level visibility for Notes CallDetails Report Grid
     *
     * @param bundle  {@link ResourceBundle} for global localization
     * @param request {@link CallListReportNuxtRequest} containing the report request params
     * @throws UnprocessableEntityException custom exception
     */
    public void setAppLevelAdjustmentsDetail(ResourceBundle bundle,
                                             ReportMetaDataEntity reportMetaDataEntity,
                                             CallListReportNuxtRequest request) throws UnprocessableEntityException {
        // The current user is read from the request context and used only by the two visibility
        // overrides below.
        User user = ContextManager.get().getUser();
        var subDetails = List.of("title", "duration", "ringDuration", "totalDuration",
                "userType", "companies", "departments", "personnel", "sites", "days", "months", "quarters", "hours");
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Falls back to the first date range when no start date is given. An empty list throws
        // here.
        String startDate = isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();

        // The date text must include the time part to parse. Only the date is kept.
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);

        // This is a substring test against "note", so it matches every attribute whose value is
        // contained in that string, including the note column itself.
        if (nonNull(request.getSubscribers()) && request.getSubscribers() == 2)
            reportMetaDataEntity.getAttributes().stream().filter(attribute -> NOTES_NAME.contains(attribute.getValue())).forEach(attribute -> attribute.setVisible(1));

        // Columns listed in DEFAULT_CLOSED_COLUMNS get default value 0 unless their visibility is
        // 3. This runs before the organization and favorite visibility overrides.
        reportMetaDataEntity.getAttributes().stream().filter(attribute -> DEFAULT_CLOSED_COLUMNS.contains(attribute.getValue()) &&
                attribute.getVisible() != 3).forEach(attribute -> attribute.setDefaultValue(0));

        // Organization-level visibility is applied before favorite-report visibility.
        reportUtility.organizationVisibilityOverride(request, user, reportMetaDataEntity);
        reportUtility.favoriteReportVisibilityOverride(request, user, reportMetaDataEntity);
        // Same month count as in setAppLevelAdjustments: March to May gives 2, November to
        // February gives 3.
        int monthDiff = started.getYear() == ended.getYear() ? ended.getMonthValue() - started.getMonthValue() : (ended.getMonthValue() + 12) - started.getMonthValue(); // check if report request spans more than a month

        if ((StringUtils.hasLength(request.getDetail()) && (subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail))
                || (StringUtils.hasLength(request.getDetail()) && request.getDetail().equals(subDetails.get(10)) && monthDiff <= 0)))) {
            request.setDetail(null);
        }
        request.setDetail(null);

        // The detail grid uses its own width table; alignment is shared with the list grid.
        this.setReportColumnWidth(reportMetaDataEntity, CALL_NOTES_DETAILS_COLUMN_WIDTHS);
        this.setReportColumnFormat(reportMetaDataEntity, request);
        this.setReportColumnAlign(reportMetaDataEntity, NOTES_CALL_REPORT_COLUMN_ALIGN);
        // isDetail true also relabels the averaged duration columns.
        this.formatDuration(request, bundle, reportMetaDataEntity, true);
        this.setColumnFilterTriggers(reportMetaDataEntity);
        Attribute action = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().strip().equals(NOTES_NAME))
                .findAny()
                .orElseGet(Attribute::new);
        // Same as the list grid, but the note column redirects to the details report.
        action.setAction(ActionAttr
                .builder()
                .type("filter")
                .scopeRedirect(true)
                .redirectUrl("/report/call/details/all")
                .build()
        );

        // Same localization step as in setAppLevelAdjustments: tooltip first, and a missing key
        // leaves the rest of that attribute unchanged.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });

        // The detailed service class is passed here, unlike the list grid, which uses the summary
        // service.
        var customColumnBuilder = new CustomColumnBuilder(request, DetailedNoteCallService.class);
        customColumnBuilder.transmuteCustomColumnFilters();

        if (request.isHasCustomColumnDefinitions()) {
            List<Attribute> attributes = new ArrayList<>();
            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
            for (int j = 0; j < Math.min(customColumnDefinitions.size(), 5); j++) {
                var attribute = new Attribute();
                attribute.setVisible(customColumnDefinitions.get(j).getBaseColumns().contains(NOTES_CALLCOUNT) ?
                        reportMetaDataEntity.getAttributes().stream()
                                .filter(attr -> attr.getValue().strip().equals(NOTES_CALLCOUNT))
                                .findAny()
                                .orElseGet(Attribute::new)
                                .getVisible() : 4);
                attribute.setTooltip(customColumnDefinitions.get(j).getColumnTooltip());
                attribute.setText(customColumnDefinitions.get(j).getColumnName());
                attribute.setSortable(true);
                attribute.setValue("optional" + (j + 1));
                attribute.setWidth(customColumnDefinitions.get(j).getCustomColumnWidth());
                attribute.setValueFilter(1);
                attribute.setExcludeVisibility(true);
                attributes.add(attribute);
            }
            reportMetaDataEntity.getAttributes().addAll(attributes);
        }
    }

    /**
     * ReportUtility is supplied through the constructor when Spring creates this component.
     */
    public NotesCallReportsUtility(final ReportUtility reportUtility) {
        this.reportUtility = reportUtility;
    }

    /**
     * Returns null or a blank value unchanged. Any other value is trimmed and parsed as a
     * BigDecimal, so text that is not a number throws NumberFormatException here, before it can
     * reach the SQL. toPlainString never uses exponent notation: "1E+3" becomes "1000" and "
     * 007.50 " becomes "7.50". Every min, max and unit bound spliced into the WHERE clauses in
     * this class passes through this method first.
     */
    private static String numericLiteral(String value) {
        if (value == null || value.isBlank()) {
            return value;
        }
        return new BigDecimal(value.trim()).toPlainString();
    }


}
