/*
 * Builds SQL WHERE fragments for sent-report queries and holds the column metadata those reports
 * use. A caller passes one of the four value-filter column lists to
 * unitMinMaxValueFilterWhereClause. That list picks the map from filter keys to padded SQL
 * aggregate names, and the same list goes on to getValueFilterCondition for each filter, so both
 * stay on the same layout. Every filter value passes through toSqlValue, which normalises numbers
 * and quotes text only for queueTime. The instance methods change column visibility from requested
 * send statuses, and they copy widths, formats and alignments from the constant maps onto
 * ReportMetaDataEntity attributes.
 */
package com.evberex.communicationsuite.utilities.reports;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.enums.SentFavouriteReportsEnums;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * The class holds no instance fields, so the instance methods below depend only on their
 * arguments. The static builders and constants can be used without the bean.
 */
@Component
public class SentReportsUtil {

    /**
     * Each keyword is padded with spaces so fragments can be joined without extra spacing;
     * dropDanglingCondition matches these exact padded strings, so changing the padding changes
     * what it strips.
     */
    private static final String WHERE = " WHERE ";
    private static final String BETWEEN = " BETWEEN ";
    private static final String NOT_BETWEEN = " NOT BETWEEN ";
    private static final String AND = " AND ";

    /**
     * Returns a possibly empty builder whose content starts with " WHERE " when not empty. It
     * holds the value-filter conditions joined by AND, then the DISTINCTCOUNT unit bounds.
     * definedValueFilterColumns must be non-null because equals is called on it.
     */
    public static StringBuilder unitMinMaxValueFilterWhereClause(SentFavouriteReportRequest request, List<String> definedValueFilterColumns) {

        StringBuilder whereClause = new StringBuilder();

        List<ValueFilters> valueFilters = new ArrayList<>();

        // List.equals compares element by element in order, so an equal list built elsewhere still
        // matches, but a reordered one matches no branch; then valueFilters stays empty and only
        // the unit bounds can add text.
        if (definedValueFilterColumns.equals(SENT_FAV_REPORTS_LIST_STATUS_ORG_VALUE_FILTER_COLUMNS)) {

            valueFilters = ReportUtility.getValidValueFilters(request, SENT_REPORTS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_AND_STATUS_MAP);

        } else if (definedValueFilterColumns.equals(SENT_FAV_REPORTS_LIST_DATE_VALUE_FILTER_COLUMNS)) {

            valueFilters = ReportUtility.getValidValueFilters(request, SENT_REPORTS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_DATE_MAP);

        } else if (definedValueFilterColumns.equals(SENT_FAV_REPORTS_LIST_SERVER_AND_SUBJECT_ORG_VALUE_FILTER_COLUMNS)) {

            valueFilters = ReportUtility.getValidValueFilters(request, SENT_REPORTS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_SERVER_AND_SUBJ_ORG_MAP);

        } else if (definedValueFilterColumns.equals(SENT_FAV_REPORTS_TYPE_ORG_VALUE_FILTER_COLUMNS)) {

            valueFilters = ReportUtility.getValidValueFilters(request, SENT_REPORTS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_TYPE_MAP);

        }

        // The first condition is preceded by WHERE and each later one by AND, giving " WHERE c1
        // AND c2".
        if (!valueFilters.isEmpty()) {
            whereClause.append(WHERE);
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(AND);
                }
                // The same column list is passed on so the condition is built from the same
                // key-to-SQL-name map that selected the filters.
                whereClause.append(getValueFilterCondition(valueFilter, definedValueFilterColumns));
            }
        }

        // The column is null here, so a non-numeric bound throws IllegalArgumentException instead
        // of being quoted; a numeric one is normalised, for example " 1e2" becomes "100".
        String unitMin = toSqlValue(null, request.getUnitMin());
        String unitMax = toSqlValue(null, request.getUnitMax());
        // Without a detail value in the request, the unit bounds are ignored even when set.
        if ((unitMin != null || unitMax != null) && request.getDetail() != null) {
            // AND is used only when the value filters already wrote text; with no filters, unitMin
            // "5" and unitMax "10.50" give " WHERE  DISTINCTCOUNT >= 5  AND  DISTINCTCOUNT <=
            // 10.50 ".
            whereClause.append((whereClause.length() > 0 ? AND : WHERE));
            if (unitMin != null) {
                whereClause.append(String.format(" DISTINCTCOUNT >= %s ", unitMin));
            }
            if (unitMax != null) {
                if (unitMin != null) {
                    whereClause.append(AND);
                }
                whereClause.append(String.format(" DISTINCTCOUNT <= %s ", unitMax));
            }
        }

        return whereClause;
    }


    /**
     * Drops the trailing AND, and then a bare WHERE, that a value filter with an unknown id leaves
     * when it stands last or alone in a repository's own filter chain.
     */
    public static void dropDanglingCondition(StringBuilder clause) {
        // The AND is stripped first so that " WHERE  AND " shrinks to " WHERE ", which the next
        // check then clears.
        if (clause.toString().endsWith(AND)) {
            clause.setLength(clause.length() - AND.length());
        }
        // Only a clause equal to the bare keyword is cleared; one with any condition left is kept
        // as it is.
        if (clause.toString().equals(WHERE)) {
            clause.setLength(0);
        }
    }

    /**
     * Returns one SQL condition for a single value filter, or "" when the column list or the
     * column matches no branch below.
     */
    public static String getValueFilterCondition(ValueFilters valueFilter, List<String> definedValueFilterColumns) {

        // The column must be non-null: the switch statements below throw NullPointerException on a
        // null String.
        String column = valueFilter.getColumn();
        // Only the queueTime column may carry text, which comes back quoted; any other non-numeric
        // min or max throws IllegalArgumentException here before any SQL is built.
        String min = toSqlValue(column, valueFilter.getMin());
        String max = toSqlValue(column, valueFilter.getMax());

        // The branch chosen mirrors the one in unitMinMaxValueFilterWhereClause, so each layout
        // resolves names from its own map.
        if (definedValueFilterColumns.equals(SENT_FAV_REPORTS_LIST_STATUS_ORG_VALUE_FILTER_COLUMNS)) {

            // The SQL name carries its own padding, and get returns null for a key the map lacks.
            String sqlColumnName = SENT_REPORTS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_AND_STATUS_MAP.get(column);

            switch (column) {
                case SR_PENDING:
                case SR_SENDING:
                case SR_TRYAGAINLATER:
                case SR_SUCCESSFUL:
                case SR_NODATA:
                case SR_FILETOOBIG:
                case SR_ERROR:
                case SR_ROWTOTAL:
                    // For totalError with min "1" and max "5" this yields " SUMOFTOTALERROR
                    // BETWEEN  1  AND  5"; with the not flag set and max exactly "", it yields "
                    // SUMOFTOTALERROR   !=  1".
                    if (!valueFilter.isNotPattern()) {
                        // Generate condition for BETWEEN operator
                        return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, min, AND, max);
                    } else {
                        // Generate condition for NOT BETWEEN operator
                        if (valueFilter.getMax().equals("")) {
                            // If max is empty, use operator !=
                            return String.format("%s %s %s", sqlColumnName, " != ", min);
                        } else {
                            // Otherwise, use operator NOT BETWEEN
                            return String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, min, AND, max);
                        }
                    }
            }

        } else if (definedValueFilterColumns.equals(SENT_FAV_REPORTS_LIST_DATE_VALUE_FILTER_COLUMNS)) {

            // This layout has no totalRowTotal case, so a filter on that key falls through and
            // returns "".
            String sqlColumnName = SENT_REPORTS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_DATE_MAP.get(column);

            switch (column) {
                case SR_PENDING:
                case SR_SENDING:
                case SR_TRYAGAINLATER:
                case SR_SUCCESSFUL:
                case SR_NODATA:
                case SR_FILETOOBIG:
                case SR_ERROR:
                    if (!valueFilter.isNotPattern()) {
                        // Generate condition for BETWEEN operator
                        return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, min, AND, max);
                    } else {
                        // Generate condition for NOT BETWEEN operator
                        if (valueFilter.getMax().equals("")) {
                            // If max is empty, use operator !=
                            return String.format("%s %s %s", sqlColumnName, " != ", min);
                        } else {
                            // Otherwise, use operator NOT BETWEEN
                            return String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, min, AND, max);
                        }
                    }
            }

        } else if (definedValueFilterColumns.equals(SENT_FAV_REPORTS_LIST_SERVER_AND_SUBJECT_ORG_VALUE_FILTER_COLUMNS)) {

            // Here queueTime may be quoted text, for example min "'a'" and max "'b'" give "
            // QUEUTIME   BETWEEN  'a'  AND  'b'"; sendingDuration is also handled although the
            // matching column list lacks it.
            String sqlColumnName = SENT_REPORTS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_SERVER_AND_SUBJ_ORG_MAP.get(column);

            switch (column) {
                case SR_QUEUETIME:
                case SR_SENDINGDURATION:
                case SR_PENDING:
                case SR_SENDING:
                case SR_TRYAGAINLATER:
                case SR_SUCCESSFUL:
                case SR_NODATA:
                case SR_FILETOOBIG:
                case SR_ERROR:
                    if (!valueFilter.isNotPattern()) {
                        // Generate condition for BETWEEN operator
                        return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, min, AND, max);
                    } else {
                        // Generate condition for NOT BETWEEN operator
                        if (valueFilter.getMax().equals("")) {
                            // If max is empty, use operator !=
                            return String.format("%s %s %s", sqlColumnName, " != ", min);
                        } else {
                            // Otherwise, use operator NOT BETWEEN
                            return String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, min, AND, max);
                        }
                    }
            }

        } else if (definedValueFilterColumns.equals(SENT_FAV_REPORTS_TYPE_ORG_VALUE_FILTER_COLUMNS)) {

            // The type layout accepts only the per-type totals and totalRowTotal; every other key
            // returns "".
            String sqlColumnName = SENT_REPORTS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_TYPE_MAP.get(column);

            switch (column) {
                case SR_SYSTEMALARM:
                case SR_NOTIFICATION:
                case SR_MISSEDCALL:
                case SR_SCHEDULED:
                case SR_EXPORT:
                case SR_ROWTOTAL:
                    if (!valueFilter.isNotPattern()) {
                        // Generate condition for BETWEEN operator
                        return String.format("%s %s %s %s %s", sqlColumnName, BETWEEN, min, AND, max);
                    } else {
                        // Generate condition for NOT BETWEEN operator
                        if (valueFilter.getMax().equals("")) {
                            // If max is empty, use operator !=
                            return String.format("%s %s %s", sqlColumnName, " != ", min);
                        } else {
                            // Otherwise, use operator NOT BETWEEN
                            return String.format("%s %s %s %s %s", sqlColumnName, NOT_BETWEEN, min, AND, max);
                        }
                    }
            }

        }

        // Default case (if column is not recognized)
        return "";
    }

    /**
     * Converts a raw filter value to a SQL literal: a plain number for numeric input, a
     * single-quoted string for text on the queueTime column, or an IllegalArgumentException
     * otherwise.
     */
    private static String toSqlValue(String column, String value) {
        // Null and blank input come back unchanged, so a blank string stays blank rather than
        // becoming null.
        if (value == null || value.isBlank()) {
            return value;
        }
        String trimmed = value.trim();
        try {
            // toPlainString keeps exponents out of the SQL: "1e2" gives "100", while "-0.50" keeps
            // its scale as "-0.50".
            return new BigDecimal(trimmed).toPlainString();
        } catch (NumberFormatException e) {
            // Only the queueTime column goes on to text handling; a null column, as used for the
            // unit bounds, throws.
            if (!SR_QUEUETIME.equals(column)) {
                throw new IllegalArgumentException("Invalid numeric filter value: " + value);
            }
            // One pair of outer single quotes is removed; the length check keeps a lone "'" from
            // being stripped to nothing.
            String text = (trimmed.length() > 1 && trimmed.startsWith("'") && trimmed.endsWith("'"))
                    ? trimmed.substring(1, trimmed.length() - 1) : trimmed;
            // Any backslash rejects the whole value rather than being escaped.
            if (text.indexOf('\\') >= 0) {
                throw new IllegalArgumentException("Invalid filter value: " + value);
            }
            // Inner quotes are doubled before wrapping: "'a'b'" becomes "'a''b'", and a lone "'"
            // becomes "''''".
            return "'" + text.replace("'", "''") + "'";
        }
    }

    /**
     * This holds the same string as SR_ORGANIZATION, so using both as keys in one Map.of or
     * Map.ofEntries map would throw IllegalArgumentException at class initialisation.
     */
    public static final String SENT_REPORT_ORGANIZATION = "organization";

    /**
     * These keys are compared with attribute values in ReportMetaDataEntity and with value-filter
     * column ids, so renaming one changes which columns and filters match.
     */
    public static final String SR_REPORTNAME = "reportName";
    public static final String SR_PENDING = "totalPending";
    public static final String SR_SENDING = "totalSending";
    public static final String SR_TRYAGAINLATER = "totalTryAgainLater";
    public static final String SR_SUCCESSFUL = "totalSuccess";
    public static final String SR_NODATA = "totalNoData";
    public static final String SR_FILETOOBIG = "totalFileTooBig";
    public static final String SR_ERROR = "totalError";
    public static final String SR_ROWTOTAL = "totalRowTotal";
    public static final String SR_SCHEDULETIME = "scheduleTime";
    public static final String SR_REPORTTYPE = "reportType";
    public static final String SR_QUEUETIME = "queueTime";
    public static final String SR_SENTTIME = "sentTime";
    public static final String SR_USERNAME = "userName";
    public static final String SR_SITENMAE = "siteName";
    public static final String SR_DEPARTMENTNAME = "departmentName";
    public static final String SR_PROFILENAME = "profileName";
    public static final String SR_EMAIL = "email";
    public static final String SR_STATUS = "statusName";
    public static final String SR_EMAILSTATUS = "emailStatus";
    public static final String SR_SERVERNAME = "serverName";
    public static final String SR_SENDINGDURATION = "sendingDuration";
    public static final String SR_SYSTEMALARM = "totalSystemAlarm";
    public static final String SR_NOTIFICATION = "totalSystemNotification";
    public static final String SR_MISSEDCALL = "totalMissedCallNotification";
    public static final String SR_SCHEDULED = "totalScheduled";
    public static final String SR_EXPORT = "totalExport";
    public static final String SR_COMPANYNAME = "companyName";
    public static final String SR_ORGANIZATION = "organization";


    /**
     * The width maps are passed to setReportColumnWidth as customWidth and fill only attributes
     * that have no width yet.
     */
    public static final Map<String, Integer> SENT_REPORTS_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(SENT_REPORT_ORGANIZATION, 400));

    public static final Map<String, Integer> SENT_REPORT_DATE_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(SR_REPORTNAME, 500),
            Map.entry(SR_SCHEDULETIME, 300),
            Map.entry(SR_REPORTTYPE, 300));

    public static final Map<String, Integer> SENT_REPORT_SERVER_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(SR_REPORTNAME, 500),
            Map.entry(SR_QUEUETIME, 200),
            Map.entry(SR_REPORTTYPE, 300));

    /**
     * Every key in these maps must be distinct; Map.ofEntries rejects duplicates when the class
     * loads.
     */
    public static final Map<String, Integer> SENT_REPORT_ALL_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(SR_REPORTNAME, 500),
            Map.entry(SR_REPORTTYPE, 200),
            Map.entry(SR_QUEUETIME, 300),
            Map.entry(SR_SENTTIME, 300),
            Map.entry(SR_USERNAME, 300),
            Map.entry(SR_SITENMAE, 200),
            Map.entry(SR_DEPARTMENTNAME, 200),
            Map.entry(SR_PROFILENAME, 200),
            Map.entry(SR_EMAIL, 250),
            Map.entry(SR_STATUS, 150),
            Map.entry(SR_SERVERNAME, 200));

    public static final Map<String, Integer> SENT_REPORT_SUBJECT_COLUMN_WIDTHS = Map.ofEntries(
            Map.entry(SR_REPORTNAME, 600),
            Map.entry(SR_QUEUETIME, 200),
            Map.entry(SR_REPORTTYPE, 300));

    /**
     * Maps each send-status enum value to its status column key. Map.of takes at most ten pairs
     * and fails at class load if two enum values are equal.
     */
    public static final Map<Integer, String> STATUS_COLUMN_MAP = Map.of(SentFavouriteReportsEnums.PENDING.getValue(), SR_PENDING,
            SentFavouriteReportsEnums.SENDING.getValue(), SR_SENDING,
            SentFavouriteReportsEnums.TRYAGAINLATER.getValue(), SR_TRYAGAINLATER,
            SentFavouriteReportsEnums.SUCCESFUL.getValue(), SR_SUCCESSFUL,
            SentFavouriteReportsEnums.NODATA.getValue(), SR_NODATA,
            SentFavouriteReportsEnums.FILETOOBIG.getValue(), SR_FILETOOBIG,
            SentFavouriteReportsEnums.ERROR.getValue(), SR_ERROR,
            SentFavouriteReportsEnums.TOTAL.getValue(), SR_ROWTOTAL);

    /**
     * FORMAT_DAILY_VALUE is used only for sentTime in the format map below; every other formatted
     * column gets FORMAT_STRING_VALUE.
     */
    public static final String FORMAT_STRING_VALUE = "string";
    public static final String FORMAT_DAILY_VALUE = "daily";
    public static final String ALIGN_LEFT_VALUE = "left";

    /**
     * setReportColumnFormat reads this map directly; queueTime is absent here, although it is in
     * the align map.
     */
    public static final Map<String, String> SENT_REPORT_COLUMN_FORMAT = Map.ofEntries(
            Map.entry(SR_USERNAME, FORMAT_STRING_VALUE),
            Map.entry(SENT_REPORT_ORGANIZATION, FORMAT_STRING_VALUE),
            Map.entry(SR_REPORTNAME, FORMAT_STRING_VALUE),
            Map.entry(SR_SENTTIME, FORMAT_DAILY_VALUE),
            Map.entry(SR_REPORTTYPE, FORMAT_STRING_VALUE),
            Map.entry(SR_SITENMAE, FORMAT_STRING_VALUE),
            Map.entry(SR_DEPARTMENTNAME, FORMAT_STRING_VALUE),
            Map.entry(SR_PROFILENAME, FORMAT_STRING_VALUE),
            Map.entry(SR_EMAIL, FORMAT_STRING_VALUE),
            Map.entry(SR_STATUS, FORMAT_STRING_VALUE),
            Map.entry(SR_COMPANYNAME, FORMAT_STRING_VALUE),
            Map.entry(SR_SERVERNAME, FORMAT_STRING_VALUE)
            );

    /**
     * Passed to setReportColumnAlign; every listed column is aligned left.
     */
    public static final Map<String, String> SENT_REPORT_COLUMN_ALIGN = Map.ofEntries(
            Map.entry(SR_USERNAME, ALIGN_LEFT_VALUE),
            Map.entry(SENT_REPORT_ORGANIZATION, ALIGN_LEFT_VALUE),
            Map.entry(SR_REPORTNAME, ALIGN_LEFT_VALUE),
            Map.entry(SR_QUEUETIME, ALIGN_LEFT_VALUE),
            Map.entry(SR_SENTTIME, ALIGN_LEFT_VALUE),
            Map.entry(SR_REPORTTYPE, ALIGN_LEFT_VALUE),
            Map.entry(SR_SITENMAE, ALIGN_LEFT_VALUE),
            Map.entry(SR_DEPARTMENTNAME, ALIGN_LEFT_VALUE),
            Map.entry(SR_PROFILENAME, ALIGN_LEFT_VALUE),
            Map.entry(SR_EMAIL, ALIGN_LEFT_VALUE),
            Map.entry(SR_STATUS, ALIGN_LEFT_VALUE),
            Map.entry(SR_COMPANYNAME, ALIGN_LEFT_VALUE),
            Map.entry(SR_SERVERNAME, ALIGN_LEFT_VALUE));

    /**
     * These four lists act as layout selectors and are compared with equals, so their order and
     * content must match what callers pass.
     */
    public static final List<String> SENT_FAV_REPORTS_LIST_STATUS_ORG_VALUE_FILTER_COLUMNS = List.of(
            SR_PENDING, SR_SENDING, SR_TRYAGAINLATER, SR_SUCCESSFUL, SR_NODATA, SR_FILETOOBIG,
            SR_ERROR, SR_ROWTOTAL
    );

    /**
     * The same as the status list without totalRowTotal.
     */
    public static final List<String> SENT_FAV_REPORTS_LIST_DATE_VALUE_FILTER_COLUMNS = List.of(
            SR_PENDING, SR_SENDING, SR_TRYAGAINLATER, SR_SUCCESSFUL, SR_NODATA, SR_FILETOOBIG,
            SR_ERROR
    );

    /**
     * queueTime comes first here, which keeps this list distinct from the date list under equals.
     */
    public static final List<String> SENT_FAV_REPORTS_LIST_SERVER_AND_SUBJECT_ORG_VALUE_FILTER_COLUMNS = List.of(
            SR_QUEUETIME, SR_PENDING, SR_SENDING, SR_TRYAGAINLATER, SR_SUCCESSFUL, SR_NODATA,
            SR_FILETOOBIG, SR_ERROR
    );


    /**
     * Lists the per-type totals plus totalRowTotal, matching the keys of the type SQL-name map.
     */
    public static final List<String> SENT_FAV_REPORTS_TYPE_ORG_VALUE_FILTER_COLUMNS = List.of(
            SR_SYSTEMALARM, SR_NOTIFICATION, SR_MISSEDCALL, SR_SCHEDULED, SR_EXPORT, SR_ROWTOTAL
    );

    /**
     * Values are padded SQL aggregate names inserted as-is into conditions; totalRowTotal maps to
     * SUMOFTOTAL.
     */
    public static final Map<String, String> SENT_REPORTS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_AND_STATUS_MAP = Map.of(
            SentReportsUtil.SR_PENDING, " SUMOFTOTALPENDING ",
            SentReportsUtil.SR_SENDING, " SUMOFTOTALSENDING ",
            SentReportsUtil.SR_TRYAGAINLATER, " SUMOFTOTALTRYAGAINLATER ",
            SentReportsUtil.SR_SUCCESSFUL, " SUMOFTOTALSUCCESSFUL ",
            SentReportsUtil.SR_NODATA, " SUMOFTOTALNODATA ",
            SentReportsUtil.SR_FILETOOBIG, " SUMOFTOTALFILETOOBIG ",
            SentReportsUtil.SR_ERROR, " SUMOFTOTALERROR ",
            SentReportsUtil.SR_ROWTOTAL, " SUMOFTOTAL ");

    /**
     * A key missing from this map resolves to null, and that null would then be formatted into the
     * condition.
     */
    public static final Map<String, String> SENT_REPORTS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_DATE_MAP = Map.of(
            SentReportsUtil.SR_PENDING, " SUMOFTOTALPENDING ",
            SentReportsUtil.SR_SENDING, " SUMOFTOTALSENDING ",
            SentReportsUtil.SR_TRYAGAINLATER, " SUMOFTOTALTRYAGAINLATER ",
            SentReportsUtil.SR_SUCCESSFUL, " SUMOFTOTALSUCCESSFUL ",
            SentReportsUtil.SR_NODATA, " SUMOFTOTALNODATA ",
            SentReportsUtil.SR_FILETOOBIG, " SUMOFTOTALFILETOOBIG ",
            SentReportsUtil.SR_ERROR, " SUMOFTOTALERROR ");

    /**
     * sendingDuration has a SQL name here although it is not in the server and subject column
     * list.
     */
    public static final Map<String, String> SENT_REPORTS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_SERVER_AND_SUBJ_ORG_MAP = Map.of(
            SentReportsUtil.SR_QUEUETIME, " QUEUTIME ",
            SentReportsUtil.SR_SENDINGDURATION, " SENDINGDURATION ",
            SentReportsUtil.SR_PENDING, " SUMOFTOTALPENDING ",
            SentReportsUtil.SR_SENDING, " SUMOFTOTALSENDING ",
            SentReportsUtil.SR_TRYAGAINLATER, " SUMOFTOTALTRYAGAINLATER ",
            SentReportsUtil.SR_SUCCESSFUL, " SUMOFTOTALSUCCESSFUL ",
            SentReportsUtil.SR_NODATA, " SUMOFTOTALNODATA ",
            SentReportsUtil.SR_FILETOOBIG, " SUMOFTOTALFILETOOBIG ",
            SentReportsUtil.SR_ERROR, " SUMOFTOTALERROR ");

    /**
     * The type-layout SQL names; its keys match the cases handled in the type branch of
     * getValueFilterCondition.
     */
    public static final Map<String, String> SENT_REPORTS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_TYPE_MAP = Map.of(
            SentReportsUtil.SR_SYSTEMALARM, " SUMOFTOTALSYSTEMALARM ",
            SentReportsUtil.SR_NOTIFICATION, " SUMOFTOTALSYSTEMNOTIFICATION ",
            SentReportsUtil.SR_MISSEDCALL, " SUMOFTOTALMISSEDCALLNOTIFICATION ",
            SentReportsUtil.SR_SCHEDULED, " SUMOFTOTALSCHEDULED ",
            SentReportsUtil.SR_EXPORT, " SUMOFTOTALEXPORT ",
            SentReportsUtil.SR_ROWTOTAL, " SUMOFTOTAL ");

    /**
     * Export cell formats by column key; every status total and the row total are exported as
     * integers.
     */
    public static final Map<String, ExportCellFormatEnums> SENT_FAV_REPORT_ORG_LIST_ORG_EXPORT_STYLE_MAP = Map.of(
            SentReportsUtil.SR_PENDING, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_SENDING, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_TRYAGAINLATER, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_SUCCESSFUL, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_NODATA, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_FILETOOBIG, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_ERROR, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_ROWTOTAL, ExportCellFormatEnums.INTEGER);

    /**
     * Matches the date column list: the status totals without totalRowTotal.
     */
    public static final Map<String, ExportCellFormatEnums> SENT_FAV_REPORT_QUEUE_LIST_EXPORT_STYLE_MAP = Map.of(
            SentReportsUtil.SR_PENDING, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_SENDING, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_TRYAGAINLATER, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_SUCCESSFUL, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_NODATA, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_FILETOOBIG, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_ERROR, ExportCellFormatEnums.INTEGER);

    /**
     * This variant exports sendingDuration as an integer and queueTime as a date-time.
     */
    public static final Map<String, ExportCellFormatEnums> SENT_FAV_REPORT_SERVER_LIST_SUBJECT_EXPORT_STYLE_MAP = Map.of(
            SentReportsUtil.SR_QUEUETIME, ExportCellFormatEnums.DATE_TIME,
            SentReportsUtil.SR_SENDINGDURATION, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_PENDING, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_SENDING, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_TRYAGAINLATER, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_SUCCESSFUL, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_NODATA, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_FILETOOBIG, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_ERROR, ExportCellFormatEnums.INTEGER);

    /**
     * The same as the previous map except that sendingDuration is exported as FLOAT.
     */
    public static final Map<String, ExportCellFormatEnums> SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D2_EXPORT_STYLE_MAP = Map.of(
            SentReportsUtil.SR_QUEUETIME, ExportCellFormatEnums.DATE_TIME,
            SentReportsUtil.SR_SENDINGDURATION, ExportCellFormatEnums.FLOAT,
            SentReportsUtil.SR_PENDING, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_SENDING, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_TRYAGAINLATER, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_SUCCESSFUL, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_NODATA, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_FILETOOBIG, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_ERROR, ExportCellFormatEnums.INTEGER);

    /**
     * The same again, but sendingDuration is exported as a seconds-to-HH:MM:SS duration.
     */
    public static final Map<String, ExportCellFormatEnums> SENT_FAV_REPORT_SERVER_LIST_SUBJECT_D3_EXPORT_STYLE_MAP = Map.of(
            SentReportsUtil.SR_QUEUETIME, ExportCellFormatEnums.DATE_TIME,
            SentReportsUtil.SR_SENDINGDURATION, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS,
            SentReportsUtil.SR_PENDING, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_SENDING, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_TRYAGAINLATER, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_SUCCESSFUL, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_NODATA, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_FILETOOBIG, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_ERROR, ExportCellFormatEnums.INTEGER);

    /**
     * Only the two time columns get an explicit export format in this map.
     */
    public static final Map<String, ExportCellFormatEnums> SENT_FAV_REPORT_ALL_EXPORT_STYLE_MAP = Map.of(
            SentReportsUtil.SR_QUEUETIME, ExportCellFormatEnums.DATE_TIME,
            SentReportsUtil.SR_SENTTIME, ExportCellFormatEnums.DATE_TIME);

    /**
     * The per-type totals and the row total are all exported as integers.
     */
    public static final Map<String, ExportCellFormatEnums> SENT_FAV_REPORT_TYPE_EXPORT_STYLE_MAP = Map.of(
            SentReportsUtil.SR_SYSTEMALARM, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_NOTIFICATION, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_MISSEDCALL, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_SCHEDULED, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_EXPORT, ExportCellFormatEnums.INTEGER,
            SentReportsUtil.SR_ROWTOTAL, ExportCellFormatEnums.INTEGER);


    /**
     * Hides the seven status columns that start at startIndex, then shows one for each requested
     * status; it mutates columnVisibility and returns that same object.
     */
    public JSONObject editVisibilityBySentStatus(JSONObject columnVisibility, List<Integer> sentStatusFilter, Integer startIndex) {
        if (sentStatusFilter != null && sentStatusFilter.size() > 0) {
            // Keys are the column positions as strings, so startIndex 3 covers keys "3" to "9".
            columnVisibility.put(startIndex + "", false);
            columnVisibility.put((startIndex + 1) + "", false);
            columnVisibility.put((startIndex + 2) + "", false);
            columnVisibility.put((startIndex + 3) + "", false);
            columnVisibility.put((startIndex + 4) + "", false);
            columnVisibility.put((startIndex + 5) + "", false);
            columnVisibility.put((startIndex + 6) + "", false);

            // Statuses 0 to 5 each show their own column; for example, startIndex 3 with filter
            // [1, 7] leaves "4" and "9" true and "3" and "5" to "8" false.
            if(sentStatusFilter.contains(0)){
                columnVisibility.put(startIndex + "", true);
            }

            if(sentStatusFilter.contains(1)){
                columnVisibility.put((startIndex + 1) + "", true);
            }

            if(sentStatusFilter.contains(2)){
                columnVisibility.put((startIndex + 2) + "", true);
            }

            if(sentStatusFilter.contains(3)){
                columnVisibility.put((startIndex + 3) + "", true);
            }

            if(sentStatusFilter.contains(4)){
                columnVisibility.put((startIndex + 4) + "", true);
            }

            if(sentStatusFilter.contains(5)){
                columnVisibility.put((startIndex + 5) + "", true);
            }

            // Statuses 6, 7 and 8 all share the last column, startIndex + 6.
            if(sentStatusFilter.contains(6) || sentStatusFilter.contains(7) || sentStatusFilter.contains(8)){
                columnVisibility.put((startIndex + 6) + "", true);
            }

        }
        // A null or empty filter returns the object untouched.
        return columnVisibility;
    }

    /**
     * Maps a status code to a localised label from the bundle; a null status throws
     * NullPointerException when the switch unboxes it.
     */
    public String getStatusName(Integer status, ResourceBundle bundle){
        switch (status){
            case 0:{
                return bundle.getString("Pending");
            }
            case 1:{
                return bundle.getString("In_progress");
            }
            case 2:{
                return bundle.getString("Try_again_later");
            }
            case 3:{
                return bundle.getString("Successful");
            }
            case 4:{
                return bundle.getString("No_data");
            }
            case 5:{
                return bundle.getString("File_too_big");
            }
            // Status 6 has no case and, like any unlisted code, falls to the default label.
            case 7:{
                return bundle.getString("No_permission");
            }
            case 8:{
                return bundle.getString("Timeout");
            }
            // ResourceBundle.getString throws MissingResourceException when the key is absent.
            default:
                return bundle.getString("Error");
        }
    }

    /**
     * Records first sightings: it returns true if the entity is already listed and otherwise
     * appends it and returns false.
     */
    public Boolean visited(String entity, ArrayList<String> entities){
        boolean found = false;
        // An empty list gives the same outcome as the loop would: the entity is added and false is
        // returned.
        if(entities.isEmpty()){
            entities.add(entity);
            return false;
        }
        for(String s:entities){
            if(entity.equals(s)){
                found = true;
                break;
            }
        }
        // Appending only on a miss keeps the list free of duplicates: with ["a"], "b" returns
        // false and the list becomes ["a","b"], and a second "b" returns true.
        if(!found)
        entities.add(entity);
        return found;
    }

    /**
     * Hides every status column and then shows those matching the requested send statuses,
     * changing the visibility list in place.
     */
    public void setVisOnSendStatusForStatusColumnReports(CallListReportRequest request, ArrayList<String> headers,
                                                         ArrayList<Boolean> visibility) {
        if (!CollectionUtils.isEmpty(request.getSendStatus())) {

            // Index 0 is never hidden; only positions 1 to headers.size() - 1 are reset.
            for (int i = 1; i < headers.size(); i++) {
                visibility.set(i, false);
            }

            for (int statusValue : request.getSendStatus()) {

                // Statuses 0 to 5 map to positions 1 to 6, and any other value, negative ones
                // included, maps to 7; for example, [2, 8] shows positions 3 and 7.
                int idx = (statusValue >= 0 && statusValue < 6) ? (statusValue + 1) : (7);

                // ArrayList.set throws IndexOutOfBoundsException unless visibility has at least
                // eight entries and as many as headers.
                visibility.set(idx, true);
            }

        }
    }

    /**
     * With any send status requested, it hides every header that is a status column and shows all
     * the rest, then shows back each status column named by STATUS_COLUMN_MAP.
     */
    public void setSendStatusForStatusColumnReportsNuxt(SentFavouriteReportRequest request, List<Attribute> headers) {
        if (!CollectionUtils.isEmpty(request.getSendStatus())) {
            // This overwrites every header's flag, so non-status columns become visible (1) even
            // if they were hidden before.
            headers.forEach(attribute -> attribute.setVisible(STATUS_COLUMN_MAP.containsValue(attribute.getValue()) ? 0 : 1));
            request.getSendStatus().forEach(status -> {
                // A status with no entry in STATUS_COLUMN_MAP is skipped and its column stays
                // hidden.
                String statusColumn = STATUS_COLUMN_MAP.get(status);
                if (statusColumn != null) {
                    headers.forEach(attribute -> {
                        if (attribute.getValue().equals(statusColumn)) {
                            attribute.setVisible(1);
                        }
                    });
                }
            });
        }
    }

    /**
     * Fills widths from the given map only for attributes whose width is still null, so widths
     * already set stay as they are.
     */
    public void setReportColumnWidth(ReportMetaDataEntity reportMetaDataEntity, Map<String, Integer> customWidth) {
        reportMetaDataEntity.getAttributes().stream().filter(attribute -> Objects.isNull(attribute.getWidth())
                        && customWidth.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setWidth(customWidth.get(attribute.getValue())));
    }

    /**
     * Overwrites the format of every attribute listed in SENT_REPORT_COLUMN_FORMAT, whatever it
     * held before.
     */
    public void setReportColumnFormat(ReportMetaDataEntity reportMetaDataEntity) {

        reportMetaDataEntity.getAttributes().stream().filter(attribute -> SENT_REPORT_COLUMN_FORMAT.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setFormat(SENT_REPORT_COLUMN_FORMAT.get(attribute.getValue())));
    }

    /**
     * The map passed as customWidth supplies alignment strings; a matching attribute's align is
     * overwritten and all other attributes are left unchanged.
     */
    public void setReportColumnAlign(ReportMetaDataEntity reportMetaDataEntity, Map<String, String> customWidth) {

        reportMetaDataEntity.getAttributes().stream().filter(attribute -> customWidth.containsKey(attribute.getValue()))
                .forEach(attribute -> attribute.setAlign(customWidth.get(attribute.getValue())));
    }
}
