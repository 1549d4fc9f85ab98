package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Builder;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * Builds SQL filter clauses from a call list report request: time, date, user
 * and source conditions.
 */
@Builder
public class FilterSelector extends Formatter implements LoggerSupport {

    /**
     * Adds a clause filtering by the start and end time of day.
     */
    private static boolean clauseStartAndEndTime(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {

        if (Objects.nonNull(request.getTimeStart())
                && Objects.nonNull(request.getTimeEnd())
                && Objects.nonNull(request.getTimeType())
                && request.getTimeType() != 0
                && request.getTimeType() != -2
        ) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(").append("CAST(").append(tableAlias.getValue()).append("STARTDATETIME AS TIME) ")
                    .append("BETWEEN '").append(sqlLiteral(request.getTimeStart())).append("' AND '").append(sqlLiteral(request.getTimeEnd())).append("') ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Returns the text of a value for use inside a quoted SQL string literal.
     */
    private static String sqlLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }


    protected static boolean clauseDateRanges(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
        if (!CollectionUtils.isEmpty(request.getDateRanges())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            for (int i = 0; i < request.getDateRanges().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(tableAlias.getValue()).append(columnName.trim()).append(" BETWEEN '").append(sqlLiteral(request.getDateRanges().get(i).getStartDate())).append("' AND '").append(sqlLiteral(request.getDateRanges().get(i).getEndDate())).append("'");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }


    /**
     * Adds a clause filtering by the date range; the concurrent reports also
     * match calls that overlap the range.
     */
    protected static boolean clauseDateTime(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
        if (Objects.nonNull(request.getDateStart()) && Objects.nonNull(request.getDateEnd())) {
            condition.append(addFirstAND ? " AND " : "");
            if (!StringUtils.isBlank(request.getReportId())
                    && (request.getReportId().equals("concurrent-report-all")
                    || request.getReportId().equals("concurrent-report-site")
                    || request.getReportId().equals("concurrent-report-company"))) {
                condition.append(" ((").append(tableAlias.getValue()).append("STARTDATETIME").append(" BETWEEN ").append("'").append(sqlLiteral(request.getDateStart())).append("' AND '").append(sqlLiteral(request.getDateEnd())).append("'")
                        .append(") OR (")
                        .append(tableAlias.getValue()).append("ENDDATETIME").append(" BETWEEN ").append("'").append(sqlLiteral(request.getDateStart())).append("' AND '").append(sqlLiteral(request.getDateEnd())).append("'")
                        .append(")").append(
                                "OR"
                        ).append(" (").append(tableAlias.getValue()).append("STARTDATETIME").append(" < ").append("'").append(sqlLiteral(request.getDateStart())).append("' AND ").append(tableAlias.getValue()).append("ENDDATETIME").append(" > ").append("'").append(sqlLiteral(request.getDateEnd())).append("'))");
                addFirstAND = Boolean.TRUE;

            } else {
                condition.append(" (").append(tableAlias.getValue()).append(columnName.trim()).append(" BETWEEN ").append("'").append(sqlLiteral(request.getDateStart())).append("' AND '").append(sqlLiteral(request.getDateEnd())).append("') ");
                addFirstAND = Boolean.TRUE;
            }
        }
        return addFirstAND;
    }


    /**
     * Adds the time-of-day filter chosen by the request's time type:
     * <p>
     * -2: from the start hour to the end of the day.
     * <p>
     * 0: a custom time range, which may wrap past midnight.
     * <p>
     * 1: hours 8 to 11 and 13 to 17 on week days 2 to 7.
     * <p>
     * 2: hours 0 to 7, 12 and 18 to 23 on every week day.
     * <p>
     * 3: whole days on week days 7 and 1.
     * <p>
     * Other values add no condition.
     */
    protected static boolean clauseTimeType(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND, String columnName) {
        if (Objects.nonNull(request.getTimeType()) && request.getTimeType() != -1) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (");
            switch (request.getTimeType()) {
                // Working hours on week days 2 to 7
                case 1:
                    for (var i = 2; i <= 7; i++) {
                        if (i != 2) {
                            condition.append(" OR ");
                        }
                        condition
                                .append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(i).append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 8 AND 11)")
                                .append(") OR ")
                                .append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(i).append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 13 AND 17)")
                                .append(")");

                    }
                    condition.append(" )");
                    break;

                // Off hours on every week day (i % 7 runs 2..6, 0, 1)
                case 2:
                    for (var i = 2; i <= 8; i++) {
                        if (i != 2) {
                            condition.append(" OR ");
                        }
                        condition
                                .append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(i % 7).append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 0 AND 7)")
                                .append(") OR ")
                                .append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(i % 7).append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 12 AND 12)")
                                .append(") OR ")
                                .append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(i % 7).append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 18 AND 23)")
                                .append(")");
                    }
                    condition.append(" )");
                    break;

                // Whole days on week days 7 and 1
                case 3:
                    condition
                            .append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(7).append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 0 AND 23))")
                            .append(" OR ")
                            .append("(dbo.getWeekDay(").append(tableAlias.getValue()).append(columnName.trim()).append(") = ").append(1).append(" AND (DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN 0 AND 23)))");
                    break;

                case -2:
                    condition.append("DATEPART(hh, ").append(tableAlias.getValue()).append(columnName.trim()).append(") BETWEEN ")
                            .append("'").append(request.getTimeStartHour().toString()).append("' AND ")
                            .append("'").append("23").append("')");
                    break;
                case 0:
                    var startTime = String.format("%02d:%02d:%02d", request.getTimeStartHour(), request.getTimeStartMinute(), request.getTimeStartSecond());
                    var endTime = String.format("%02d:%02d:%02d", request.getTimeEndHour(), request.getTimeEndMinute(), request.getTimeEndSecond());
                    if (request.getTimeStartHour() >= request.getTimeEndHour()
                            && !(request.getTimeStartHour().equals(request.getTimeEndHour()) && request.getTimeStartMinute() <= request.getTimeEndMinute())) {
                        // The range wraps past midnight
                        condition.append("(")
                                .append("CAST(").append(tableAlias.getValue()).append("STARTDATETIME AS TIME) ").append("BETWEEN '").append(startTime).append("' AND '23:59:59'")
                                .append(" OR ")
                                .append("CAST(").append(tableAlias.getValue()).append("STARTDATETIME AS TIME) ").append("BETWEEN '00:00:00' AND '").append(endTime).append("'")
                                .append("))");
                    } else {
                        condition.append("CAST(").append(tableAlias.getValue()).append("STARTDATETIME AS TIME) ").append("BETWEEN '").append(startTime).append("' AND '").append(endTime).append("')");
                    }
                    break;
                default:
                    break;
            }

            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }


    private static boolean clauseUserNote(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserNotes())) {
            condition.append(addFirstAND ? " AND (" : "(");
            condition.append(tableAlias.getValue() + ":USERID IN (( SELECT U2.USERID FROM Users U2 WHERE "); // Add a prefix to deal with the optional table alias
            var likeCondition = new StringBuilder("(");
            var notLikeCondition = new StringBuilder("(");
            for (int i = 0; i < request.getUserNotes().size(); i++) {
                if (request.getUserNotes().get(i).strip().startsWith("!")) {//modify notes filter: when user enter "!" char then use sql NOT LIKE instead of NOT + LIKE
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append(" (u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI NOT LIKE '").append(replaceParams(request.getUserNotes().get(i).substring(1))).append("' ");
                    if (request.getUserNotes().get(i).strip().equals("!?*")
                            || request.getUserNotes().get(i).strip().equals("!*?")
                    ) {
                        notLikeCondition.append(" OR u2.NOTES IS NULL) ");
                    } else {
                        notLikeCondition.append(") ");
                    }
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append(" u2.NOTES COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '").append(replaceParams(request.getUserNotes().get(i))).append("' ");
                }
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            condition.append(" )) ");
            // A negated note also matches calls without a user
            var notStartChar = request.getUserNotes().stream().anyMatch(s -> s.startsWith("!"));
            if (notStartChar) {
                condition.append(" OR ").append(tableAlias.getValue()).append(":USERID IS NULL");
                condition.append(" OR ").append(tableAlias.getValue()).append(":USERID = 0 ");
            }
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }


    private static boolean clauseUserTitle(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getTitles())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue() + ":USERID IN (( SELECT U2.USERID FROM Users U2 WHERE "); // Add a prefix to deal with the optional table alias
            for (int i = 0; i < request.getTitles().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '%").append(replaceParams(request.getTitles().get(i))).append("%' ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }


    private static boolean clauseUsername(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserNames())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue() + ":USERID IN (( SELECT U2.USERID FROM Users U2 WHERE "); // Add a prefix to deal with the optional table alias
            for (int i = 0; i < request.getUserNames().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.USERNAME COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '%").append(replaceParams(request.getUserNames().get(i))).append("%' ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    private static boolean clauseRecordNumber(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getRecordNumbers())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue() + ":USERID IN (( SELECT U2.USERID FROM Users U2 WHERE "); // Add a prefix to deal with the optional table alias
            for (int i = 0; i < request.getRecordNumbers().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.EMPLOYEERECORDNUMBER COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '%").append(replaceParams(request.getRecordNumbers().get(i))).append("%' ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    private static boolean clauseDefaultBossId(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDefaultBossIds())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue() + ":USERID IN (( SELECT U2.USERID FROM Users U2 WHERE "); // Add a prefix to deal with the optional table alias
            for (int i = 0; i < request.getDefaultBossIds().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.DEFAULTBOSSID IN (").append(request.getDefaultBossIds().get(i).toString() + " ) ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    private static boolean clauseLoggedIn(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (request.getLoggedIn() != null && (request.getLoggedIn().equals(1) || request.getLoggedIn().equals(0))) {
            if (request.getLoggedIn().equals(1)) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append(tableAlias.getValue() + ":USERID IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NULL)");
            }

            if (request.getLoggedIn().equals(0)) {
                condition.append(addFirstAND ? " AND " : "");
                condition.append(tableAlias.getValue() + ":USERID IN (SELECT USERID FROM UserLogin WHERE LOGOUTDATETIME IS NOT NULL)");
            }
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    private static String getAllExtensionsOrUsers(CallListReportRequest request) {
        List<String> filters = new ArrayList<>();

        if (request.getShowAllPersonnel() != null && request.getShowAllPersonnel() == 1) {
            filters.add("  ( u.UPDATETYPE !=0 AND not USERTYPE in (2,3)) ");
        }
        if (request.getShowAllExtensions() != null && request.getShowAllExtensions() == 1) {
            filters.add("  ( u.UPDATETYPE =0 AND not USERTYPE in (2,3)) ");
        }
        if (filters.size() == 2) {
            return " AND (" + String.join(" OR ", filters) + " ) ";
        } else {
            return "AND " + String.join(" AND ", filters);

        }

    }

    private static boolean clauseUserType(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserType())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue() + "USERID IN (( SELECT U2.USERID FROM Users U2 WHERE "); // Add a prefix to deal with the optional table alias
            for (int i = 0; i < request.getUserType().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.USERTYPE IN (").append(request.getUserType().get(i).toString() + " ) ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }

        return addFirstAND;
    }

    // Filters STARTERUSERID by the requested user types
    private static boolean clauseUserTypeInternalStarter(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserType())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue() + "STARTERUSERID IN (( SELECT U2.USERID FROM Users U2 WHERE "); // Add a prefix to deal with the optional table alias
            for (int i = 0; i < request.getUserType().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.USERTYPE IN (").append(request.getUserType().get(i).toString() + " ) ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    // Filters ENDUSERID by the requested user types
    private static boolean clauseUserTypeInternalEnd(CallListReportRequest request, TableAliasEnums tableAlias, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getUserType())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(tableAlias.getValue() + "ENDUSERID IN (( SELECT U2.USERID FROM Users U2 WHERE "); // Add a prefix to deal with the optional table alias
            for (int i = 0; i < request.getUserType().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" u2.USERTYPE IN (").append(request.getUserType().get(i).toString() + " ) ");
            }
            condition.append(" )) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Appends a LIKE clause matching the source by its name or code column.
     */
    protected static void appendSrcLikeCondition(StringBuilder condition, String srcString, String nameColumn, String codeColumn, boolean isCompanySrc) {
        if (condition.length() > 1) {
            condition.append(" OR ");
        }
        condition
                .append(nameColumn).append(" LIKE '").append(isCompanySrc ? "" : "%, ")
                .append(srcString).append("' COLLATE SQL_Latin1_General_CP1_CI_AI OR ").append(codeColumn)
                .append(" LIKE '").append(srcString).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
    }

    /**
     * Appends a NOT LIKE clause excluding the source by its name and code
     * columns; the leading negation character of the source string is dropped.
     */
    protected static void appendSrcNotLikeCondition(StringBuilder condition, String srcString, String nameColumn, String codeColumn, boolean isCompanySrc) {
        if (condition.length() > 1) {
            condition.append(" AND ");
        }
        srcString = srcString.substring(1);
        condition
                .append(" (").append(nameColumn).append(" NOT LIKE '")
                .append(isCompanySrc ? "" : "%, ").append(srcString)
                .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
        // Excluding any non-empty source also keeps rows whose source id is 0
        if (srcString.strip().equals("_%") || srcString.strip().equals("%_")) {
            condition.append(" OR ").append(nameColumn.replace("NAME", "ID")).append(" = 0 ");
        }
        condition.append(") AND ( ").append(codeColumn).append(" IS NULL OR ").append(codeColumn).append(" NOT LIKE '").append(srcString).append("' COLLATE SQL_Latin1_General_CP1_CI_AI) ");

    }


}
